/*
 * Lets the user write a post, optionally tagged with a topic and carrying a shared link, and saves
 * it as a JSON item in the local feed through TopicListFragment.publish. shareUrl decides the
 * mode: when it is null the link row is hidden, the title names a plain post and text is required;
 * with a shareUrl empty text is allowed. Publishing then broadcasts PUBLISHED so open lists
 * reload, shows a toast and closes the screen.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Topic;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * 发布到蚁巢：一段文字、可选的话题，以及分享进来的链接（path 为原地址，shareUrl 为带 agent 的分享地址，
 * 没有时为普通动态）。发布后存入本机动态并发 TopicListFragment.PUBLISHED 广播。
 */
@SuppressLint("ValidFragment")
public class TopicSendFragment extends BaseFragment {

    private final String mPath;
    private final String mTitle;
    private final String mShareUrl;
    private EditText mContent;
    private EditText mTopic;

    public TopicSendFragment(String path, String title, String shareUrl) {
        mPath = path;
        mTitle = title;
        mShareUrl = shareUrl;
    }

    @Override
    public String getTitle(Context context) {
        return mShareUrl == null ? "发布动态" : "分享到蚁巢";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_topicsendfragment, container, false);
        mContent = (EditText) root.findViewById(R.id.topicsend_content);
        mTopic = (EditText) root.findViewById(R.id.topicsend_topic);
        TextView link = (TextView) root.findViewById(R.id.topicsend_link);
        link.setVisibility(mShareUrl == null ? View.GONE : View.VISIBLE);
        // Without a title only the path is shown; otherwise the trimmed title and the path go on
        // two lines, e.g. title " Lesson " and path p give "Lesson\np".
        link.setText(TextUtils.isEmpty(mTitle) ? mPath : mTitle.trim() + "\n" + mPath);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens shareUrl, not path.
                startFragment(new WebViewFragment(mShareUrl));
            }
        });
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setRightText("发布");
        getRightText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    private void publish() {
        String content = mContent.getText().toString().trim();
        String topicTitle = mTopic.getText().toString().trim();
        // Only a post with blank text and no shareUrl is stopped; a share with blank text passes
        // and stores an empty content string.
        if (content.length() == 0 && mShareUrl == null) {
            ToastUtils.getInstance(getActivity()).show("请输入内容");
            return;
        }
        LoginUser user = App.getInstance(getActivity()).getLoginUsers();
        JSONObject item = new JSONObject();
        // Epoch milliseconds from the device clock.
        item.put("createTime", System.currentTimeMillis());
        item.put("userName", user.getName());
        item.put("content", content);
        // title and url are null for a plain post.
        item.put("title", mTitle == null ? null : mTitle.trim());
        item.put("url", mShareUrl);
        if (topicTitle.length() > 0) {
            Topic topic = new Topic();
            // Every # is stripped, so "#math#" becomes "math"; input made only of # signs passes
            // the length check and leaves an empty title.
            topic.setTitle(topicTitle.replace("#", ""));
            item.put("topic", topic);
        }
        // The item is stored before the broadcast, so a list that reloads on PUBLISHED already
        // finds it.
        TopicListFragment.publish(getActivity(), item);
        sendBroadcast(new JsonProtocol(TopicListFragment.PUBLISHED));
        ToastUtils.getInstance(getActivity()).show("发布成功");
        finish();
    }
}
