/*
 * Biu list page: a pager with a single child list, and opening it clears the Biu badge. No server
 * is called. requestData answers at once with Biu entries parsed from locally stored chat
 * messages, and these go through RequestFragment's usual response handling. Tapping a row opens
 * the detail page for that Biu's id.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valdavio.littleant.modle.Biu;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.SaveBadgeUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 收到的 Biu（消息 socket 上 command 为 biu_message 的消息，存在本地库），新的在前；打开即清掉 Biu 角标，
 * 点一条看详情。
 */
public class BiuListPagerFragment extends PagerFragment {

    @Override
    public String getTitle(Context context) {
        return "Biu";
    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        // Cleared when the page opens, before anything loads, so the badge clears even if the list
        // turns out empty.
        SaveBadgeUtils.getInstance(getActivity()).clearBiu();
        addFragment(new BiuListFragment());
    }

    /** 本地库里的 Biu，新的在前，同一 id 只留一条。 */
    static List<Biu> loadBius(Context context) {
        List<Biu> bius = new ArrayList<Biu>();
        Set<Long> seen = new HashSet<Long>();
        for (Message m : ChatFragment.loadStoredMessages(context)) {
            // Only biu_message entries that have content are parsed; messages with other commands
            // in the same store are skipped.
            if ("biu_message".equals(m.getCommand()) && m.getContent() != null) {
                Biu biu = JSON.parseObject(m.getContent(), Biu.class);
                // Set.add returns false for an id already seen, so the first stored copy is kept.
                // Inserting at index 0 reverses storage order, so later-stored messages come
                // first.
                if (biu != null && seen.add(biu.getId())) {
                    bius.add(0, biu);
                }
            }
        }
        return bius;
    }

    public static class BiuListFragment extends RequestFragment<Biu> {
        private ExSwipeRefreshLayout mPullView;
        private ListView mListView;

        @Override
        public String getTitle(Context context) {
            return "收到的Biu";
        }

        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
            mPullView = new ExSwipeRefreshLayout(inflater.getContext());
            mListView = new ListView(inflater.getContext());
            mPullView.addView(mListView);
            return mPullView;
        }

        @Override
        protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
            return mPullView;
        }

        @Override
        protected View onCreateAbsListView() {
            return mListView;
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }

        @Override
        protected boolean hasFooterView() {
            return false;
        }

        @Override
        protected String onCreateEmptyMessage() {
            return "暂无Biu";
        }

        @Override
        protected void onActivityPrepared(Bundle savedInstanceState) {
            super.onActivityPrepared(savedInstanceState);
            final EXBaseAdapter<Biu> adapter = new EXBaseAdapter<Biu>() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                    }
                    Biu biu = getItem(position);
                    ((TextView) convertView.findViewById(android.R.id.text1)).setText(biu.getUser() == null ? "" : "来自" + biu.getUser().getName());
                    // A non-empty attachment list adds an [图片] marker after the text.
                    boolean images = biu.getAttachments() != null && !biu.getAttachments().isEmpty();
                    ((TextView) convertView.findViewById(android.R.id.text2)).setText(biu.getContent() + (images ? "  [图片]" : ""));
                    return convertView;
                }
            };
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on positions past the adapter's items are ignored.
                    if (position < adapter.getCount()) {
                        startFragment(new DetailsBiuFragment(adapter.getItem(position).getId()));
                    }
                }
            });
            // Starts the first request once the adapter and click handler are in place, which
            // calls requestData below.
            requestFirstData();
        }

        @Override
        protected void requestData(ObjectRequest<Biu, QXResponse<List<Biu>>> request, Pagination pagination) {
            // Pagination is ignored: each request returns the whole local list in one synchronous
            // response.
            request.onResponse(new QXResponse<List<Biu>>(loadBius(getActivity())));
        }
    }
}
