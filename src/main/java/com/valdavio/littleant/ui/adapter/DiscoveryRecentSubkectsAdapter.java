/*
 * Renders a RecentSubjects entry as a row with the teacher's avatar and name, the course category,
 * the first schedule title, an upload count and a relative creation time. Views are looked up with
 * findViewById once per inflated row and kept in a ViewHolder in the row's tag. The type given to
 * the constructor only changes the wording of the count line.
 */
package com.valdavio.littleant.ui.adapter;

import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.RecentSubjects;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.teacher.R;

public class DiscoveryRecentSubkectsAdapter extends EXBaseAdapter<RecentSubjects> {

    /**
     * A value of 0 selects the first count label; any other value selects the second.
     */
    private int mType;

    public DiscoveryRecentSubkectsAdapter(int type) {
        mType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder holder = null;
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_discovory_recent_subjects_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.course = (TextView) convertView.findViewById(R.id.course);
            holder.fenlei = (TextView) convertView.findViewById(R.id.fenlei);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.count = (TextView) convertView.findViewById(com.keyboard.view.R.id.count);
            convertView.setTag(holder);
        }
        RecentSubjects recent = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The avatar value goes to the app-wide BitmapUtils, which displays it in the recycled
        // ImageView.
        App.getInstance(parent.getContext()).getBitmapUtils().display(
                holder.avatar, recent.getTeacher().getAvatar());
        holder.name.setText(recent.getTeacher().getName() + "老师");
        // Html.fromHtml turns the font tags into colored spans, so each text line carries its own
        // color.
        String course = "<font color='#FB6E50'>课程分类：" + recent.getCourse().getColCourse() + "</font>";
        holder.course.setText(Html.fromHtml(course));
        // Only the first schedule is shown, and it is cast to TeachSchedule. An empty schedule
        // list throws IndexOutOfBoundsException here.
        String jindu = "<font color='#56C076'>教学进度："
                + ((TeachSchedule) recent.getSchedules().get(0)).getColTitle() + "</font>";
        holder.fenlei.setText(Html.fromHtml(jindu));
        String count;
        if (mType == 0) {
            count = "<font color='#CEA0FC'>上传题目：" + recent.getCount() + "个</font>";
        } else {
            count = "<font color='#CEA0FC'>上传教案：" + recent.getCount() + "个</font>";
        }
        holder.count.setText(Html.fromHtml(count));
        // The text is relative to the current time, such as "3 hours ago". It can change on the
        // next rebind even for the same item.
        holder.date.setText(DateUtils.getRelativeTimeSpanString(parent.getContext(), recent.getCreateDate().getTime()));
        return convertView;
    }

    private class ViewHolder {
        public ImageView avatar;
        public TextView name, course, fenlei, count, date;
    }
}
