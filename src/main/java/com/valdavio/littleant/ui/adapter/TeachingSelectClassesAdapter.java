/*
 * Lists class choices given as strings, showing the part after the first '#' beside a fixed
 * select-class icon. The row layout is shared with the homework list, with its date view hidden.
 */
package com.valdavio.littleant.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.littleant.teacher.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class TeachingSelectClassesAdapter extends EXBaseAdapter<String> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            ViewUtils.inject(holder, convertView);
            // This runs only at inflation. The date view stays hidden for the life of the row,
            // because nothing here shows it again.
            holder.date.setVisibility(View.GONE);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // For "12#Class 3", split gives ["12", "Class 3"] and the row shows "Class 3". With more
        // than one '#', only the second piece shows. A string without '#' has no index 1 and
        // throws ArrayIndexOutOfBoundsException.
        String clazz = getItem(position);
        // Items are "id#name"; show the name part
        holder.title.setText(clazz.split("#")[1]);
        holder.image.setImageResource(com.valdavio.littleant.R.drawable.icon_select_clas);
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(org.webrtc.R.id.title)
        private TextView title;
        @ViewInject(org.webrtc.R.id.image)
        private ImageView image;
        @ViewInject(R.id.date)
        private TextView date;
    }
}
