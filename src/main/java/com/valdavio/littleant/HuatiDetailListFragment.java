/*
 * Topic post list narrowed to the posts of one topic, with publishing turned off and the topic
 * title shown between # marks.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.modle.Topic;

/**
 * 一个话题下的动态（按话题 id 或标题匹配）。
 */
@SuppressLint("ValidFragment")
public class HuatiDetailListFragment extends TopicListFragment {

    private final Topic mTopic;

    public HuatiDetailListFragment(Topic topic) {
        mTopic = topic;
    }

    @Override
    protected boolean hasPublish() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return "#" + mTopic.getTitle() + "#";
    }

    @Override
    protected boolean accept(JSONObject item) {
        Topic topic = item.getObject("topic", Topic.class);
        // Ids are compared only when the chosen topic's id is nonzero, with title equality as the
        // fallback; a topic with id 0 and title X accepts every post whose topic title is X.
        return topic != null && ((mTopic.getId() != 0 && topic.getId() == mTopic.getId())
                || (mTopic.getTitle() != null && mTopic.getTitle().equals(topic.getTitle())));
    }
}
