/*
 * Fetches the students of one class by vid and shows a count line above a list of their names. The
 * view is built in code, and onActivityPrepared sends getStudentsByVid. The response refills the
 * adapter and sets the count from the adapter's size.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;

import java.util.List;

/**
 * 一堂课的学生人数和名单（getStudentsByVid）。
 */
@SuppressLint("ValidFragment")
public class ClassStudentNumber extends PagerItemFragment {

    private final String mVid;
    private TextView mCount;
    private ArrayAdapter<String> mAdapter;

    public ClassStudentNumber(String vid) {
        mVid = vid;
    }

    @Override
    public String getTitle(Context context) {
        return "学生人数";
    }

    @Override
    protected boolean hasActionBar() {
        // The action bar is hidden when this screen is a page inside a PagerFragment and shown
        // when it is opened on its own.
        return !(getParentFragment() instanceof PagerFragment);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        mCount = new TextView(inflater.getContext());
        // Converts 12dp to pixels; at density 2.0 this gives 24 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        mCount.setPadding(pad, pad, pad, pad);
        mCount.setText("加载中...");
        root.addView(mCount);
        ListView list = new ListView(inflater.getContext());
        mAdapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        // Height 0 with weight 1 makes the list fill all the space left below the count line.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        WebService.getInsance(getActivity()).getStudentsByVid(new ObjectRequest<Users, QXResponse<List<Users>>>() {
            @Override
            public void onResponse(QXResponse<List<Users>> response) {
                List<Users> users = response.getResult();
                // Clearing first keeps a repeated response from adding the names twice.
                mAdapter.clear();
                if (users != null) {
                    for (Users u : users) {
                        mAdapter.add(u.getName());
                    }
                }
                // The count comes from the adapter, so a null result list shows 0.
                mCount.setText("学生人数：" + mAdapter.getCount() + "人");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the error's own message when it has one, otherwise a generic failure text.
                mCount.setText(error.getMessage() == null ? "加载失败" : error.getMessage());
            }
        }, mVid);
    }
}
