/*
 * Hosts a web page for the logged-in teacher in a WebViewFragment with no action bar or progress
 * indicator, giving the page a TeacherJsInterface. The page address is built once in the
 * constructor from App.MOBILE_DOMAIN and the user's getColUid, so it keeps the user logged in when
 * the fragment was created.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Intent;

import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.js.TeacherJsInterface;

public class PersonallNewNewIndexWebViewFragment extends  WebViewFragment {

    public PersonallNewNewIndexWebViewFragment() {
        super("http://" + App.MOBILE_DOMAIN + ":8091/#/teachingSpaceTeacher?access_user=" + App.getInstance().getLoginUsers().getColUid());
    }

    @Override
    protected boolean hasActionBar() {
        return  false;
    }

    @Override
    public boolean hasProgress() {
        return false;
    }

    @Override
    public boolean refreshable() {
        return true;
    }

    @Override
    public boolean back() {
        return super.back();
    }

    @Override
    protected JSInterface onCreateJsInterface() {
        TeacherJsInterface jsInterface = new TeacherJsInterface(this);
        return jsInterface;
    }

    /**
     * 开启课堂返回后，按结果码进入视频课堂或录播课堂
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. RESULT_OK opens TeacherVideoClassNewFragment and result code
        // 10 opens RecordClassTabHostFragmentImpl, each given the returned Intent; any other
        // result, including a cancel, starts nothing.
        if (resultCode == Activity.RESULT_OK) {
            data.getStringExtra("fmUrl");
            data.getStringExtra("content");
            startFragment(new TeacherVideoClassNewFragment(data));
        } else if (resultCode == 10) {
            startFragment(new RecordClassTabHostFragmentImpl(data));
        }
    }

    @Override
    public boolean isCanShouldOverride() {
        return false;
    }
}
