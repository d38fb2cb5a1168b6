/*
 * Receives calls from page script on the WebView's binding thread, parses each JSON call, and
 * moves the rest of the work onto the main thread through one shared Handler. There, onJsHandler
 * maps the method name to one of the protected hooks. A reply callback tied to the call's
 * callbackId is kept as mLastCallback, so the fragment can answer later through responseCallBack.
 * Replies go back as a javascript: URL loaded into the WebView given to setWebView, so setWebView
 * must run before any reply can be delivered.
 */
package com.valdavio.littleant.javascript.inf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.WebViewFragment;
import com.valdavio.littleant.base.BaseFragment;

/**
 * 网页与原生界面之间的桥，以 "phone" 之名注册到网页。网页调用
 * phone.callHandler('{"method":"startExamFragment","callbackId":"cb1",...}')，
 * 整个 JSON 作为参数交给同名的方法（在主线程执行）；callbackId 存在时，
 * 原生用 responseCallBack 回复，网页收到 Bridge.cb.&lt;callbackId&gt;(回复文字)。
 * 各 start... 方法默认什么也不做，由子类按页面需要实现。
 */
public class JSInterface {

    public interface JsHandlerCallback {
        void onResponse(String response);
    }

    /**
     * Shared by every instance. Dispatch and replies are both posted through it because the hooks
     * touch views and WebView calls must run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected final BaseFragment mFragment;
    private WebView mWebView;
    /**
     * Reply target of the newest call that carried a callbackId; calls without one leave it
     * unchanged.
     */
    private JsHandlerCallback mLastCallback;

    public JSInterface(BaseFragment fragment) {
        mFragment = fragment;
    }

    /**
     * 回调时执行脚本的 WebView（WebViewFragment 注册时设置）。
     */
    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void callHandler(String data) {
        final JSONObject object;
        // Text that fastjson cannot parse, or that parses to null, ends the call here without any
        // reply.
        try {
            object = JSON.parseObject(data);
        } catch (RuntimeException e) {
            return;
        }
        if (object == null) {
            return;
        }
        // Read on the calling thread; the whole object, method and callbackId included, is later
        // handed to the hook.
        final String method = object.getString("method");
        final String callbackId = object.getString("callbackId");
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                JsHandlerCallback callback = new JsHandlerCallback() {
                    @Override
                    public void onResponse(String response) {
                        answer(callbackId, response);
                    }
                };
                // Only calls with a callbackId become the one that responseCallBack answers.
                // Without one, the callback passed on still exists, but answer drops its replies.
                if (callbackId != null) {
                    mLastCallback = callback;
                }
                try {
                    onJsHandler(method, object, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void answer(final String callbackId, final String response) {
        if (callbackId == null || mWebView == null) {
            return;
        }
        // Posted again because answer can be reached from any thread through responseCallBack.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // JSON.toJSONString quotes and escapes the reply as a script string: callbackId
                // cb1 and reply ok give javascript:Bridge.cb.cb1("ok");.
                mWebView.loadUrl("javascript:Bridge.cb." + callbackId + "(" + JSON.toJSONString(response) + ");");
            }
        });
    }

    /**
     * 回复网页最近一次带 callbackId 的调用。
     */
    public void responseCallBack(String response) {
        // Does nothing until a call with a callbackId has arrived; the same callback can be
        // answered more than once.
        if (mLastCallback != null) {
            mLastCallback.onResponse(response);
        }
    }

    /**
     * 按 method 分发；子类可重写以处理别的方法名。
     */
    protected void onJsHandler(String method, JSONObject data, JsHandlerCallback jsCallback) throws Exception {
        // A missing method name ends here; unknown names fall through the switch and are ignored.
        if (method == null) {
            return;
        }
        // jsCallback is not used by this switch; overriding subclasses receive it for their own
        // replies.
        switch (method) {
            case "startSingleChoice": startSingleChoice(data); break;
            case "startJudgeSubject": startJudgeSubject(data); break;
            case "startMultipleChoice": startMultipleChoice(data); break;
            case "startShortAnswer": startShortAnswer(data); break;
            case "startTeachingSelectClassesFragment": startTeachingSelectClassesFragment(data); break;
            case "startNewTeachingVideoClass": startNewTeachingVideoClass(data); break;
            case "startTeachingVideoClass": startTeachingVideoClass(data); break;
            case "startTeacherOpenElearningClassPagerFragment": startTeacherOpenElearningClassPagerFragment(data); break;
            case "startTeachScheduleFragment_my_all_subject": startTeachScheduleFragment_my_all_subject(data); break;
            case "startEnterResouce": startEnterResouce(data); break;
            case "startenterSubject": startenterSubject(data); break;
            case "startKnowledgePointMaintenanceFragment": startKnowledgePointMaintenanceFragment(data); break;
            case "startDiscussFragment": startDiscussFragment(data); break;
            case "startTeacherOutdoorShouhuanFragment": startTeacherOutdoorShouhuanFragment(data); break;
            case "startSiftTeacherFragment": startSiftTeacherFragment(data); break;
            case "startKSYRecordScreenFragment": startKSYRecordScreenFragment(data); break;
            case "startPublishedHomeworkListFragment": startPublishedHomeworkListFragment(data); break;
            case "startHomeworkForCorrentFragment": startHomeworkForCorrentFragment(data); break;
            case "startHomeworkDoneListFragment": startHomeworkDoneListFragment(data); break;
            case "startTeacherZuJuanListFragment": startTeacherZuJuanListFragment(data); break;
            case "startExamFragment": startExamFragment(data); break;
            case "startWebViewFragment": startWebViewFragment(data); break;
            case "startARVideoFragment": startARVideoFragment(data); break;
            case "startTeacherErrorBookFragment": startTeacherErrorBookFragment(data); break;
            // The only hook called without the call's data.
            case "callBackSubjectsId": callBackSubjectsId(); break;
            case "openNewPager": openNewPager(data); break;
            case "arrangementWork": arrangementWork(data); break;
            default: break;
        }
    }

    /**
     * 网页点开一张图片：默认在新页面里打开图片地址。
     */
    @JavascriptInterface
    public void showImage(final String url) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when no fragment was given or the page passed no url.
                if (mFragment != null && url != null) {
                    mFragment.startFragment(new WebViewFragment(url));
                }
            }
        });
    }

    /**
     * Each hook gets the whole parsed call object, so its fields sit beside method and callbackId.
     */
    protected void startSingleChoice(JSONObject jsonStr) {
    }

    protected void startJudgeSubject(JSONObject jsonStr) {
    }

    protected void startMultipleChoice(JSONObject jsonStr) {
    }

    protected void startShortAnswer(JSONObject jsonStr) {
    }

    protected void startTeachingSelectClassesFragment(JSONObject jsonStr) {
    }

    protected void startNewTeachingVideoClass(JSONObject jsonStr) {
    }

    protected void startTeachingVideoClass(JSONObject jsonStr) {
    }

    protected void startTeacherOpenElearningClassPagerFragment(JSONObject jsonStr) {
    }

    protected void startTeachScheduleFragment_my_all_subject(JSONObject jsonStr) {
    }

    protected void startEnterResouce(JSONObject jsonStr) {
    }

    protected void startenterSubject(JSONObject jsonStr) {
    }

    protected void startKnowledgePointMaintenanceFragment(JSONObject jsonStr) {
    }

    protected void startDiscussFragment(JSONObject jsonStr) {
    }

    protected void startTeacherOutdoorShouhuanFragment(JSONObject jsonStr) {
    }

    protected void startSiftTeacherFragment(JSONObject jsonStr) {
    }

    protected void startKSYRecordScreenFragment(JSONObject jsonStr) {
    }

    protected void startPublishedHomeworkListFragment(JSONObject jsonStr) {
    }

    protected void startHomeworkForCorrentFragment(JSONObject jsonStr) {
    }

    protected void startHomeworkDoneListFragment(JSONObject jsonStr) {
    }

    protected void startTeacherZuJuanListFragment(JSONObject jsonStr) {
    }

    protected void startExamFragment(JSONObject jsonStr) {
    }

    protected void startWebViewFragment(JSONObject jsonStr) {
    }

    protected void startARVideoFragment(JSONObject jsonStr) {
    }

    protected void startTeacherErrorBookFragment(JSONObject jsonStr) {
    }

    /**
     * 网页选好题目后的通知（无参数）。
     */
    protected void callBackSubjectsId() {
    }

    /**
     * 网页要求再开一页：data.url。
     */
    protected void openNewPager(JSONObject data) {
    }

    /**
     * 网页确认布置：data.subjects（题目 JSON 数组）。
     */
    protected void arrangementWork(JSONObject data) {
    }
}
