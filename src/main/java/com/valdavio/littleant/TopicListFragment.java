/*
 * Shows the feed stored on this device for the logged-in user through the RequestFragment paging
 * flow: requestData reads SharedPreferences synchronously and hands the filtered list straight to
 * the request. publish prepends an item and writes the whole list back; the PUBLISHED broadcast
 * then makes an open list reload from its first page. Subclasses narrow the list with accept and
 * can hide the publish button with hasPublish.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Topic;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.ui.adapter.TopicAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 蚁巢动态列表。服务器没有动态的接口，动态存在本机（按登录用户），由 TopicSendFragment 发布；
 * 发布后收到应用内广播 PUBLISHED 即刷新。点一条打开它分享的链接（setClick(false) 时不打开），
 * 点“#话题#”进入该话题的动态。
 */
public class TopicListFragment extends RequestFragment<JSONObject> implements BaseFragment.OnBroadcastRecieverListener,
        AdapterView.OnItemClickListener {

    /**
     * Command shared by the broadcast TopicSendFragment sends and the check in onReceive.
     */
    public static final String PUBLISHED = "topicPublished";
    /**
     * Name of the preferences file; each user's feed is one key inside it.
     */
    private static final String PREFS = "topic_feed";

    protected TopicAdapter mAdapter;
    private ExSwipeRefreshLayout mRefreshLayout;
    private ListView mListView;
    /**
     * When false, row taps are ignored; the hashtag callback still opens the topic.
     */
    private boolean mClick = true;

    protected boolean hasPublish() {
        return true;
    }

    public void setClick(boolean click) {
        mClick = click;
    }

    /**
     * 列表里留下哪些动态。
     */
    protected boolean accept(JSONObject item) {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return "蚁巢";
    }

    @Override
    protected boolean hasFooterView() {
        return false;
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无动态";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Reuses the contacts layout and hides its search box, keeping only the refresh layout and
        // the list.
        View root = inflater.inflate(R.layout.fragment_usercontactsfragment, container, false);
        root.findViewById(R.id.usercontacts_search).setVisibility(View.GONE);
        mRefreshLayout = (ExSwipeRefreshLayout) root.findViewById(R.id.usercontacts_refresh);
        mListView = (ListView) root.findViewById(R.id.usercontacts_list);
        return root;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mRefreshLayout;
    }

    @Override
    protected View onCreateAbsListView() {
        return mListView;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // mRefreshLayout and mListView are set in onCreateContentView, which must have run before
        // this.
        mRefreshLayout.setCanRefresh(true);
        mAdapter = new TopicAdapter();
        mAdapter.setOnTopicItemClickListener(new TopicAdapter.OnTopicItemClickListener() {
            @Override
            public void onTopicItemClick(List<String> address, int position) {
            }

            @Override
            public void onTopicHuaTiClick(Topic topic) {
                startFragment(new HuatiDetailListFragment(topic));
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        if (hasPublish()) {
            setRightText("发布");
            getRightText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All-null arguments open a plain post with no shared link.
                    startFragment(new TopicSendFragment(null, null, null));
                }
            });
        }
        addOnBroadcastRecieverListener(this);
        requestFirstData();
    }

    @Override
    protected void requestData(ObjectRequest<JSONObject, QXResponse<List<JSONObject>>> request, Pagination pagination) {
        // Pagination is ignored: every call returns the whole stored feed, filtered by accept and
        // in stored order with the newest first, and responds before returning.
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : loadFeed(getActivity())) {
            if (accept(item)) {
                list.add(item);
            }
        }
        request.onResponse(new QXResponse<List<JSONObject>>(list));
    }

    @Override
    public void onReceive(JsonProtocol data) {
        // mAdapter is null until onActivityPrepared, so a broadcast that arrives earlier is
        // ignored.
        if (PUBLISHED.equals(data.getCommand()) && mAdapter != null) {
            requestFirstData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count are ignored, so getItem is only called with an
        // index the adapter holds.
        if (!mClick || position >= mAdapter.getCount()) {
            return;
        }
        String url = mAdapter.getItem(position).getString("url");
        // Items without a url, such as plain posts, open nothing.
        if (!TextUtils.isEmpty(url)) {
            startFragment(new WebViewFragment(url));
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(Context ctx) {
        LoginUser user = App.getInstance(ctx).getLoginUsers();
        // One key per uid, e.g. uid 7 uses feed_7; with nobody logged in the data goes under
        // feed_0.
        return "feed_" + (user == null ? 0 : user.getColUid());
    }

    /**
     * 本机保存的动态，新的在前。
     */
    static List<JSONObject> loadFeed(Context ctx) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // A missing key parses the default empty array, giving an empty list.
        JSONArray array = JSON.parseArray(prefs(ctx).getString(key(ctx), "[]"));
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static void publish(Context ctx, JSONObject item) {
        // Loads the full list, inserts at index 0 so the newest item comes first and writes the
        // whole list back with commit, which writes synchronously; a Topic inside the item is
        // stored as nested JSON and loads back as a JSONObject.
        List<JSONObject> list = loadFeed(ctx);
        list.add(0, item);
        prefs(ctx).edit().putString(key(ctx), JSON.toJSONString(list)).commit();
    }
}
