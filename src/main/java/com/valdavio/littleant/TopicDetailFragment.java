/*
 * A subclass of HuatiDetailListFragment that only forwards the topic to its constructor and adds
 * no behavior.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

import com.valdavio.littleant.modle.Topic;

/**
 * 话题详情（通知打开）：该话题下的动态，同 HuatiDetailListFragment。
 */
@SuppressLint("ValidFragment")
public class TopicDetailFragment extends HuatiDetailListFragment {

    public TopicDetailFragment(Topic topic) {
        super(topic);
    }
}
