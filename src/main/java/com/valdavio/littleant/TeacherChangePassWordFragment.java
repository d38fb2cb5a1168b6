/*
 * Opens the password page of the phone service in a web view, with the device UUID in the path and
 * findType=teacher in the query.
 */
package com.valdavio.littleant;

import android.content.Context;

/**
 * 修改密码：打开服务器的找回/修改密码网页（与登录页“忘记密码”同一地址）。返回键先在网页里后退。
 */
public class TeacherChangePassWordFragment extends WebViewFragment {

    public TeacherChangePassWordFragment() {
        super(App.PHONE_SERVICE_ROOT + "/pass/findPass/"
                + App.getInstance(App.getContext()).getDeviceUUID(App.getContext()) + "?findType=teacher");
    }

    @Override
    public String getTitle(Context context) {
        return "修改密码";
    }

    /**
     * MainActivity 在本界面在最上层时把返回键交给这里。
     */
    public void onBackPressed() {
        // When back() returns false the fragment finishes; otherwise nothing more happens here.
        if (!back()) {
            finish();
        }
    }
}
