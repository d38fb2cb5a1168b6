/*
 * Renders each homework Course as a plain row with a formatted summary title, the use date and a
 * subject icon, without date grouping. Views are injected once per inflated row into a ViewHolder
 * held in the tag. The three holder setters fill every bound view on each call, so recycled rows
 * show only the current item.
 */
package com.valdavio.littleant.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.DateUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Date;

public class HomeworkListAdapter extends EXBaseAdapter<Course> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Course course = getItem(position);
        holder.setTitle(course, parent.getContext());
        holder.setDate(course.getUseDate());
        holder.setImage(course);
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(org.webrtc.R.id.title)
        private TextView title;
        @ViewInject(org.webrtc.R.id.image)
        private ImageView image;
        @ViewInject(R.id.date)
        private TextView date;

        public void setTitle(Course course, Context context) {
            // The homewrk_info string is formatted with the class name, homework count and course
            // name as arguments, in that order. Its placeholders must match those three positions
            // and types.
            title.setText(context.getString(com.valdavio.littleant.R.string.homewrk_info, course.getClazzName(), course.getHcount(), course.getColCourse()));
        }

        public void setDate(long time) {
            // time is read as epoch milliseconds.
            date.setText(DateUtil.formatPretty(new Date(time), false));

        }

        /**
         * Matching is exact after trimming. A course name outside the nine listed falls through to
         * the qita drawable, and a null name throws at trim.
         */
        public void setImage(Course course){
            String colCourse=course.getColCourse().trim();
            if(colCourse.equals("语文")){
                image.setImageResource(R.drawable.icon_yuwen);
            }else if(colCourse.equals("数学")){
                image.setImageResource(R.drawable.icon_shuxue);
            }else if(colCourse.equals("英语")){
                image.setImageResource(R.drawable.icon_yingyu);
            }else if(colCourse.equals("历史")){
                image.setImageResource(R.drawable.icon_lishi);
            }else if(colCourse.equals("地理")){
                image.setImageResource(R.drawable.icon_dili);
            }else if(colCourse.equals("政治")){
                image.setImageResource(R.drawable.icon_zhengzhi);
            }else if(colCourse.equals("物理")){
                image.setImageResource(R.drawable.icon_wuli);
            }else if(colCourse.equals("化学")){
                image.setImageResource(R.drawable.icon_huaxue);
            }else if(colCourse.equals("生物")){
                image.setImageResource(R.drawable.icon_shengwu);
            }else {
                image.setImageResource(R.drawable.qita);
            }

       }
    }
}
