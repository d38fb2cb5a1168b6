/*
 * Binds each post, a fastjson JSONObject, into a recycled row showing the author, the formatted
 * creation time, the text, a shared link and a topic tag. The text, link and tag views are hidden
 * when their values are empty. The only listener call here is onTopicHuaTiClick, made when the tag
 * of a post that has a topic is tapped.
 */
package com.valdavio.littleant.ui.adapter;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.modle.Topic;
import com.valdavio.littleant.teacher.R;

import java.util.List;

/**
 * 蚁巢动态列表。每条动态（JSONObject）：userName、createTime（毫秒）、content、分享的链接 title / url、
 * 所属话题 topic（Topic，点“#话题#”回调 onTopicHuaTiClick）。
 */
public class TopicAdapter extends EXBaseAdapter<JSONObject> {

    public interface OnTopicItemClickListener {
        /**
         * 点了动态里图片 address 中的第 position 张。
         */
        void onTopicItemClick(List<String> address, int position);

        void onTopicHuaTiClick(Topic topic);
    }

    private OnTopicItemClickListener mListener;

    public void setOnTopicItemClickListener(OnTopicItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below, including its visibility, is set on each bind to
        // clear what a previous post left there.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_topicadapter, parent, false);
        }
        JSONObject item = getItem(position);
        ((TextView) convertView.findViewById(R.id.topic_user)).setText(item.getString("userName"));
        ((TextView) convertView.findViewById(R.id.topic_time)).setText(
                DateFormat.format("yyyy-MM-dd HH:mm", item.getLongValue("createTime")));
        TextView content = (TextView) convertView.findViewById(R.id.topic_content);
        content.setText(item.getString("content"));
        content.setVisibility(TextUtils.isEmpty(item.getString("content")) ? View.GONE : View.VISIBLE);
        String url = item.getString("url");
        TextView link = (TextView) convertView.findViewById(R.id.topic_link);
        link.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        // With title "Lesson" and url "u", the link reads "Lesson", a line break, then "u"; with
        // no title it shows just "u".
        link.setText(TextUtils.isEmpty(item.getString("title")) ? url : item.getString("title") + "\n" + url);
        final Topic topic = item.getObject("topic", Topic.class);
        TextView huati = (TextView) convertView.findViewById(R.id.topic_huati);
        huati.setVisibility(topic == null ? View.GONE : View.VISIBLE);
        huati.setText(topic == null ? "" : "#" + topic.getTitle() + "#");
        // The listener is set again on each bind so a recycled row opens its current topic.
        // mListener is read at click time, so it may be set after binding.
        huati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && topic != null) {
                    mListener.onTopicHuaTiClick(topic);
                }
            }
        });
        return convertView;
    }
}
