/*
 * Hosts a web page that can ask the app to start homework correction for one subject. The page
 * calls correctHomeSubject through a JavaScript bridge. That call loads the submitted answers from
 * WebService and, if any exist, opens SubjectCorrectPagerFragment on them. When that pager
 * finishes for a result, this page is reloaded with autoRefresh. Sharing is switched off for this
 * page.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.android.volley.VolleyError;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.SubjectAnswer;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.List;

@SuppressLint("ValidFragment")
public class SubjectCorrectInfoFragment extends WebViewFragment {

    public SubjectCorrectInfoFragment(String url) {
        super(url);
    }

    @Override
    protected boolean shareAble() {
        return false;
    }

    @Override
    protected void addJavascriptInterface(Object itf, String name) {
        super.addJavascriptInterface(new JSInterface(this) {
            // The annotation lets a WebView expose this method to page JavaScript on newer Android
            // versions; without it scripts cannot see the call.
            @JavascriptInterface
            public void correctHomeSubject(long subjectId, long courseId, long clazzId, long dateTime) {
                // All four ids go out as decimal strings, and the request takes subject, class,
                // course, date, an order different from this method's parameters.
                WebService.getInsance(SubjectCorrectInfoFragment.this.getActivity()).getHomeworkSubjectAnswers(new ObjectRequest<SubjectAnswer, QXResponse<List<SubjectAnswer>>>() {
                                                                                   @Override
                                                                                   public void onRequestStart() {
                                                                                       showLoading();
                                                                                   }

                                                                                   @Override
                                                                                   public void onErrorResponse(VolleyError error) {
                                                                                       // On error only the spinner is cleared; the page
                                                                                       // gets no callback and no message.
                                                                                       dismissLoading();
                                                                                   }

                                                                                   @Override
                                                                                   public void onResponse(
                                                                                           QXResponse<List<SubjectAnswer>> response) {
                                                                                       dismissLoading();
                                                                                       // A null response, a null result or an empty list
                                                                                       // all fall through to the toast below.
                                                                                       if (response != null&&response.getResult() != null&&response.getResult().size()>0) {

                                                                                           SubjectCorrectInfoFragment.this.startFragment(new SubjectCorrectPagerFragment(response.getResult()) {
                                                                                               @Override
                                                                                               protected void finishForResult(Bundle bundle) {
                                                                                                   super.finishForResult(bundle);
                                                                                                   SubjectCorrectInfoFragment.this.autoRefresh();
                                                                                               }
                                                                                           });
                                                                                       } else {
                                                                                           // Tells the teacher there is no homework to correct.
                                                                                           ToastUtils.getInstance(SubjectCorrectInfoFragment.this.getActivity()).show("没有要批改的作业");
                                                                                       }
                                                                                   }
                                                                               }, subjectId + "", clazzId + "", courseId + "", dateTime + ""
                );

            }
        }, name);
    }

}
