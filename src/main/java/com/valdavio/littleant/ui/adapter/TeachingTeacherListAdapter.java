/*
 * Lists VirtualClass entries as rows with a fixed class icon, a title from the class and course
 * names, and the start and finish times. It reuses the homework row layout. Views are bound once
 * per inflated row through an injected ViewHolder kept in the tag.
 */
package com.valdavio.littleant.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.DateUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class TeachingTeacherListAdapter extends EXBaseAdapter<VirtualClass> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        VirtualClass clazz = getItem(position);
        holder.image.setImageResource(R.drawable.icon_class);
        // The class name and cname are joined without a separator before the suffix.
        holder.title.setText(clazz.getClazzName() + clazz.getCname() + " 课堂");
        // Start and finish are each formatted with formatPretty(..., true) and joined by two
        // spaces, with no range marker between them.
        holder.date.setText(DateUtil.formatPretty(clazz.getColStartTime(), true) + "  " + DateUtil.formatPretty(clazz.getColFinishTime(), true));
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
