/*
 * Shows each homework Course as a grouped timeline row: a title from the class and course names,
 * the use date, a subject icon and the homework count. Views are bound once per inflated row by
 * xUtils injection into a ViewHolder stored in the tag. Each row formats its own use date and the
 * previous item's as yyyy-MM-dd. When they match, hideToSame folds the row under the previous
 * date; otherwise showToDiff restores the date icon, date text and top margin. Both helpers set
 * the same views, so recycled rows carry no stale layout.
 */
package com.valdavio.littleant.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.utils.DateUtil;
import com.keyboard.view.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeWorkTongJiListAdapter extends EXBaseAdapter<Course> {
    /**
     * Grouping compares only adjacent items, so the caller's ordering decides which rows share a
     * date.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.R.layout.homowork_tongji_list_item_layout_new, parent, false);
            ViewHolder holder = new ViewHolder();
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Course course = getItem(position);
        holder.setTitle(course, parent.getContext());
        holder.setDate(course.getUseDate());
        holder.setImage(course);
        String courseName = course.getColCourse();
        int hcount = course.getHcount();
        // Appending an empty string turns the int count into text. Passing the int directly to
        // setText would be read as a resource id.
        holder.tv_num.setText(hcount + "");
        // Items on the same day as the previous one share its date header
        if (position > 0) {

            Course proItem = getItem(position - 1);
            Course afItem = getItem(position);
            Long useDate = proItem.getUseDate();


            // The format uses the device's default time zone. Two timestamps on the same local
            // calendar day give equal strings whatever their hours, while timestamps on either
            // side of local midnight do not.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Log.d("kk", "useDate" + useDate);
            // The Date constructor reads getUseDate as epoch milliseconds.
            String proTime = format.format(new Date(proItem.getUseDate()));
            String afTime = format.format(new Date(afItem.getUseDate()));
            if (afTime.equals(proTime)) {
                holder.view_head.setVisibility(View.GONE);
                hideToSame(holder);
            } else {
                holder.view_head.setVisibility(View.GONE);
                showToDiff(holder);
            }
        } else {
            // Only the first row shows view_head; every later row hides it in both branches.
            holder.view_head.setVisibility(View.VISIBLE);
            showToDiff(holder);
        }
        return convertView;
    }

    /**
     * A row continuing the previous date hides its date icon and date text, shows the connector
     * line and drops its top margin to 0.
     */
    private void hideToSame(ViewHolder holder) {
        holder.im_date.setVisibility(View.GONE);
        holder.date.setVisibility(View.GONE);
        holder.content_line.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.rl_content.getLayoutParams();
        lp.topMargin = 0;
        holder.rl_content.setLayoutParams(lp);
    }

    private void showToDiff(ViewHolder holder) {

        holder.content_line.setVisibility(View.GONE);
        holder.im_date.setVisibility(View.VISIBLE);
        holder.date.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.rl_content.getLayoutParams();
        // The top margin comes back from the dp_70_80 dimension in whole pixels, which makes room
        // for the date block again.
        lp.topMargin = App.getContext().getResources().getDimensionPixelOffset(R.dimen.dp_70_80);
        holder.rl_content.setLayoutParams(lp);
    }

    private class ViewHolder {
        @ViewInject(org.webrtc.R.id.title)
        private TextView title;
        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_num)
        private TextView tv_num;
        @ViewInject(com.valdavio.littleant.teacher.R.id.im_kemu)
        private ImageView image;
        @ViewInject(com.valdavio.littleant.teacher.R.id.tv_date)
        private TextView date;
        @ViewInject(com.valdavio.littleant.teacher.R.id.rl_content)
        private RelativeLayout rl_content;
        @ViewInject(com.valdavio.littleant.teacher.R.id.content_line)
        private View content_line;
        @ViewInject(com.valdavio.littleant.teacher.R.id.view_head)
        private View view_head;
        @ViewInject(com.valdavio.littleant.R.id.im_date)
        private ImageView im_date;

        /**
         * context is not read. The title joins the class name, course name and a fixed suffix
         * without separators.
         */
        public void setTitle(Course course, Context context) {
            title.setText(course.getClazzName() + course.getColCourse() + "作业");
        }

        /**
         * The shown date comes from formatPretty, while grouping uses yyyy-MM-dd. The header text
         * and the grouping rule therefore come from different formatters.
         */
        public void setDate(long time) {
            date.setText(DateUtil.formatPretty(new Date(time), false));

        }

        /**
         * The course name is trimmed before matching, so surrounding whitespace still finds the
         * icon. Nine exact names map to their own drawables, and anything else, including an empty
         * string, falls back to qita. A null course name throws NullPointerException at trim.
         */
        public void setImage(Course course) {
            String colCourse = course.getColCourse().trim();
            if (colCourse.equals("语文")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_yuwen);
            } else if (colCourse.equals("数学")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_shuxue);
            } else if (colCourse.equals("英语")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_yingyu);
            } else if (colCourse.equals("历史")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_lishi);
            } else if (colCourse.equals("地理")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_dili);
            } else if (colCourse.equals("政治")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_zhengzhi);
            } else if (colCourse.equals("物理")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_wuli);
            } else if (colCourse.equals("化学")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_huaxue);
            } else if (colCourse.equals("生物")) {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_shengwu);
            } else {
                image.setImageResource(com.valdavio.littleant.teacher.R.drawable.qita);
            }

        }
    }
}
