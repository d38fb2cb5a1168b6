/*
 * Renders each VirtualClass as a timeline row with a label, a start date, and either a start-end
 * time range or the having_class string when a time is missing. Views are found once per inflated
 * row by xUtils injection into a ViewHolder, which is kept in the row's tag and reused. Each row
 * compares its start date with the previous item's. showToDiff or hideToSame then sets the date,
 * icon, connector line and top margin together, so a recycled row never keeps the layout of the
 * item it last showed.
 */
package com.valdavio.littleant.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.VirtualClass;
import com.valdavio.littleant.utils.DateUtil;
import com.valdavio.littleant.utils.ResUtils;
import com.keyboard.view.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClasshuiguListAdapter extends EXBaseAdapter<VirtualClass> {
    /**
     * Grouping only compares adjacent items. Two same-day classes separated by another day
     * therefore each start their own group.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.R.layout.class_huigu_list_item_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        final VirtualClass clazz = getItem(position);

        holder.title.setText("课堂: " + clazz.getClazzName() + clazz.getCname());
        // This is the initial date text. When both times are present, the branch below replaces it
        // with the formatPretty(..., false) form.
        holder.date.setText(DateUtil.formatPretty(clazz.getColStartTime(), true));
        // HH:mm is a 24-hour pattern, so a class from 8:30 to 14:05 reads "08:30-14:05".
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");

        Date startTime = clazz.getColStartTime();
        Date endTime = clazz.getColFinishTime();
        // A range needs both ends. If either is null, the row shows the having_class string
        // instead, and the date keeps the formatPretty(..., true) text. The text color is set in
        // both branches because recycled rows would otherwise keep the previous color.
        if (startTime != null && endTime != null) {
            holder.time.setText(f.format(startTime) + "-" + f.format(endTime));
            holder.date.setText(DateUtil.formatPretty(startTime, false));
            holder.time.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.time.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.having_class));
            holder.time.setTextColor(Color.parseColor("#F56A55"));
        }


        // Items on the same day as the previous one share its date header
        if (position > 0) {
            VirtualClass proItem = getItem(position - 1);
            VirtualClass afItem = getItem(position);
            String proTime = DateUtil.formatPretty(proItem.getColStartTime(), false);
            String afTime = DateUtil.formatPretty(afItem.getColStartTime(), false);
            // Grouping rests on equality of the formatted strings. It therefore follows whatever
            // granularity formatPretty(..., false) produces.
            if (afTime.equals(proTime)) {
                holder.view_head.setVisibility(View.GONE);
                hideToSame(holder);
            } else {
                holder.view_head.setVisibility(View.GONE);
                showToDiff(holder);
            }
        } else {
            // The first row always starts a group. It is the only row that shows view_head, since
            // both later branches hide it.
            holder.view_head.setVisibility(View.VISIBLE);
            showToDiff(holder);
        }

        return convertView;
    }

    /**
     * Collapses the date block for a row continuing the previous date: the date and icon are gone,
     * the connector line is shown, and the content moves up to a zero top margin.
     */
    private void hideToSame(ViewHolder holder) {
        holder.date.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.content_line.setVisibility(View.VISIBLE);
        // The cast assumes rl_content's parent is a RelativeLayout. setLayoutParams is called
        // again so that the changed margin triggers a relayout.
        RelativeLayout.LayoutParams clickParams = (RelativeLayout.LayoutParams) holder.rl_content.getLayoutParams();
        clickParams.topMargin = 0;
        holder.rl_content.setLayoutParams(clickParams);
    }

    private void showToDiff(ViewHolder holder) {
        holder.content_line.setVisibility(View.GONE);

        holder.date.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams clickParams = (RelativeLayout.LayoutParams) holder.rl_content.getLayoutParams();
        // Restores the space for the date block, using the dp_70_80 dimension converted to whole
        // pixels.
        clickParams.topMargin = App.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_70_80);
        holder.rl_content.setLayoutParams(clickParams);
    }


    /**
     * ViewUtils.inject fills these fields from the ids in each annotation. It runs right after
     * inflation, so the ids resolve against the new row.
     */
    private class ViewHolder {
        @ViewInject(org.webrtc.R.id.title)
        private TextView title;
        @ViewInject(org.webrtc.R.id.image)
        private ImageView image;
        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_date)
        private TextView date;

        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_time)
        private TextView time;
        @ViewInject(com.valdavio.littleant.teacher.R.id.view_head)
        private View view_head;
        @ViewInject(com.valdavio.littleant.teacher.R.id.rl_content)
        private RelativeLayout rl_content;
        @ViewInject(com.valdavio.littleant.teacher.R.id.content_line)
        private View content_line;

    }
}
