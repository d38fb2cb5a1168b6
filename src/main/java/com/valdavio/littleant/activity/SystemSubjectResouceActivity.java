/*
 * Teacher screen with two states in one layout: a list of teaching schedules loaded for the app's
 * ident, and a WebView showing the subjects of the chosen schedule. mScheduleIds holds ids
 * parallel to the adapter's names, so a clicked position maps to its id. The back button steps
 * through web history and then returns to the list, while any other click closes the activity. The
 * page reaches native code through the "android" bridge, whose push calls become an in-app
 * broadcast sent on the main thread.
 */
package com.valdavio.littleant.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 课堂里的题库：教学进度 → 该进度题目的网页；网页里选题推送（android.pushSubjects(sids)）时发应用内广播
 * clazz_push_cloud_subject {subjectIds}，由课堂界面推给学生。
 */
public class SystemSubjectResouceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mScheduleList;
    private WebView mWebView;
    private View mEmpty;
    private TextView mTitle;
    /**
     * Schedule ids in the same order as the names in mAdapter; index i of both lists is one
     * schedule.
     */
    private final List<String> mScheduleIds = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_white_board_pop_layout);
        mTitle = (TextView) findViewById(R.id.title);
        mScheduleList = (ListView) findViewById(R.id.listview_teachplan);
        mWebView = (WebView) findViewById(R.id.webView);
        mEmpty = findViewById(R.id.emptyLayout);
        findViewById(R.id.back_pop).setOnClickListener(this);
        findViewById(R.id.delete_layout).setOnClickListener(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new SubjectJsInterface(), "android");
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mScheduleList.setAdapter(mAdapter);
        mScheduleList.setOnItemClickListener(this);
        // The list state is shown before the request, so the empty view is visible until results
        // arrive.
        showSchedules();
        WebService.getInsance(this).getTeachScheduleByIdent(new ObjectRequest<String, QXResponse<List<String>>>() {
            @Override
            public void onRequestStart() {
                showLoadingDialog(true);
            }

            @Override
            public void onResponse(QXResponse<List<String>> response) {
                dismissLoadingDialog();
                if (response.getResult() != null) {
                    for (String s : response.getResult()) {
                        // Each result is "id#name". Entries without a second part, such as "12" or
                        // "12#", are skipped, and text after a second "#" is dropped: "12#Unit
                        // 1#x" gives id "12" and name "Unit 1".
                        String[] parts = s.split("#");
                        if (parts.length > 1) {
                            mScheduleIds.add(parts[0]);
                            mAdapter.add(parts[1]);
                        }
                    }
                }
                // The empty view is updated only while the list is showing, so a late response
                // does not cover an open web page.
                if (mScheduleList.getVisibility() == View.VISIBLE) {
                    mEmpty.setVisibility(mScheduleIds.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                ToastUtils.getInstance(SystemSubjectResouceActivity.this).show(error.getMessage());
            }
        }, App.getInstance(this).getIdent());
    }

    private void showSchedules() {
        mTitle.setText("题库");
        mWebView.setVisibility(View.GONE);
        mScheduleList.setVisibility(View.VISIBLE);
        mEmpty.setVisibility(mScheduleIds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mTitle.setText(mAdapter.getItem(position));
        mScheduleList.setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        // The page URL carries the login user's uid as ident and the chosen schedule's id, and
        // always starts at page 1.
        mWebView.loadUrl(App.ANT_SERVICE_ROOT + "/vclass/teachschedule_subjects?ident="
                + App.getInstance(this).getLoginUsers().getColUid() + "&teachScheduleId=" + mScheduleIds.get(position) + "&pageNo=1");
    }

    @Override
    public void onClick(View v) {
        // With the web page open, back_pop goes back in its history, or returns to the list from
        // the first page. back_pop on the list and delete_layout both finish the activity.
        if (v.getId() == R.id.back_pop && mWebView.getVisibility() == View.VISIBLE) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                showSchedules();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView after super.onDestroy and resets App's start-plan flag to false.
        mWebView.destroy();
        App.getInstance(App.getContext()).setStartPlanActivity(false);
    }

    private class SubjectJsInterface {
        @JavascriptInterface
        public void pushSubjects(final String sids) {
            // 网页的调用不在主线程
            post(new Runnable() {
                @Override
                public void run() {
                    // The ids string goes into the broadcast unchanged under "subjectIds", in
                    // whatever format the page sent.
                    JsonProtocol protocol = new JsonProtocol("clazz_push_cloud_subject");
                    protocol.put("subjectIds", sids);
                    sendBroadcast(protocol);
                }
            });
        }
    }
}
