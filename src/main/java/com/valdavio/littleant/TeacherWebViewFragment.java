/*
 * Web page screen for the teacher side: it hands its starting link to the WebViewFragment parent
 * and, when that parent asks for a JavaScript bridge, supplies a new TeacherJsInterface built
 * around this fragment.
 */
package com.valdavio.littleant;

import android.os.Bundle;

import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.js.TeacherJsInterface;

public class TeacherWebViewFragment extends WebViewFragment {

    /**
     * @param linkAddress 默认连接
     */
    public TeacherWebViewFragment(String linkAddress) {
        super(linkAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected JSInterface onCreateJsInterface() {
        TeacherJsInterface jsInterface = new TeacherJsInterface(this);
        return jsInterface;
    }
}
