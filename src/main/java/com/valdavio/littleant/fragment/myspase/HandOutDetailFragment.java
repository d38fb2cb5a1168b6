/*
 * Shows one lesson's handout in a web view. Once the activity is ready, it asks WebService for the
 * open-info of lesson mVid and loads the returned pptUrl, or shows a toast when there is no
 * address or the request fails. The superclass starts with no URL, so the page stays blank until
 * that reply arrives.
 */
package com.valdavio.littleant.fragment.myspase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.valdavio.littleant.WebViewFragment;
import com.valdavio.littleant.modle.PPTOpenInfo;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;

/**
 * 一堂课的讲义：这堂课打开的课件页面（getVclassPPTOpenInfo 的 pptUrl）。
 */
@SuppressLint("ValidFragment")
public class HandOutDetailFragment extends WebViewFragment {

    private final String mVid;
    private boolean mShowActionBar;

    public HandOutDetailFragment(String vid) {
        // No address is known yet; loadUrl in onActivityPrepared supplies it once the server
        // answers.
        super((String) null);
        mVid = vid;
    }

    /**
     * showActionBar 为 false 时只在单独打开（不在其它界面里）时显示标题栏。
     */
    public static HandOutDetailFragment newInstance(String vid, boolean showActionBar) {
        HandOutDetailFragment fragment = new HandOutDetailFragment(vid);
        fragment.mShowActionBar = showActionBar;
        return fragment;
    }

    @Override
    public String getTitle(Context context) {
        return "讲义";
    }

    @Override
    protected boolean hasActionBar() {
        return mShowActionBar || getParentFragment() == null;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        WebService.getInsance(getActivity()).getVclassPPTOpenInfo(new ObjectRequest<PPTOpenInfo, QXResponse<PPTOpenInfo>>() {
            @Override
            public void onResponse(QXResponse<PPTOpenInfo> response) {
                PPTOpenInfo info = response == null ? null : response.getResult();
                // A null response, a null result and an empty pptUrl all count as a lesson without
                // a handout.
                if (info != null && !TextUtils.isEmpty(info.getPptUrl())) {
                    loadUrl(info.getPptUrl());
                } else if (getActivity() != null) {
                    ToastUtils.getInstance(getActivity()).show("这堂课没有讲义");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    // Volley may give no message, so a fixed failure text stands in.
                    ToastUtils.getInstance(getActivity()).show(error.getMessage() == null ? "加载失败" : error.getMessage());
                }
            }
        }, mVid);
    }
}
