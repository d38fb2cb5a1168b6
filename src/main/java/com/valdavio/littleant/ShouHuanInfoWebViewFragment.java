/*
 * Shows a web page through a bridge that lets the page report chosen subjects back to native code.
 * When the page calls arrangementWork, its subjects JSON array is parsed into PushSubject objects
 * and handed, on the UI thread, to the registered OnClickSureListener. When the page calls
 * openNewPager, a nested fragment for the new url is added with no action bar, the same bridge
 * type and the same listener, so a choice made in any nested page reaches that one listener.
 */
package com.valdavio.littleant;

import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.PushSubject;

import java.util.List;

public class ShouHuanInfoWebViewFragment extends WebViewFragment {


    private OnClickSureListener onClickSureListener;

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public boolean back() {
        boolean handled = super.back();
        // Logs whether the parent's back handling consumed the event; the result is passed through
        // unchanged.
        Log.d("kk", "back  PublishHomeworkWebFragment: " + handled);
        return handled;
    }

    public ShouHuanInfoWebViewFragment(String url) {
        super(url);
        Log.d("zgc", "url" + url);

    }

    public interface OnClickSureListener {
        public void onSure(List<PushSubject> subject);
    }

    @Override
    protected JSInterface onCreateJsInterface() {
        TeacherPublishHomeworkJsInterface js = new TeacherPublishHomeworkJsInterface(this);
        return js;
    }


    public void setOnClickSureListener(OnClickSureListener onClickSureListener) {
        this.onClickSureListener = onClickSureListener;
    }

    public class TeacherPublishHomeworkJsInterface extends JSInterface {

        public TeacherPublishHomeworkJsInterface(BaseFragment fragment) {
            super(fragment);
        }

        @Override
        protected void callBackSubjectsId() {

        }

        @Override
        protected void arrangementWork(JSONObject data) {
            String subjects = data.getString("subjects");
            final List<PushSubject> pushSubjects = JSON.parseArray(subjects, PushSubject.class);
            if (subjects != null) {
                // The listener is called through runOnUiThread so it can touch views whatever
                // thread the page's call arrives on.
                ShouHuanInfoWebViewFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifClickSure(pushSubjects);
                    }
                });
            }
        }

        @Override
        protected void openNewPager(JSONObject data) {
            String url = data.getString("url");
            ShouHuanInfoWebViewFragment fragment = new ShouHuanInfoWebViewFragment(url) {
                @Override
                protected JSInterface onCreateJsInterface() {
                    return new TeacherPublishHomeworkJsInterface(this);
                }

                @Override
                protected boolean hasActionBar() {
                    return false;
                }

                @Override
                public void setRightLogo(int res) {
                    getRightLogo().setVisibility(View.GONE);

                }
            };

            // Passing the listener on lets a choice made in the nested page reach the same
            // receiver as this page.
            if (onClickSureListener != null)
                fragment.setOnClickSureListener(onClickSureListener);
            ShouHuanInfoWebViewFragment.this.addContentFragment(fragment);
        }
    }

    private void notifClickSure(List<PushSubject> pushSubjects) {
        if (onClickSureListener != null)
            onClickSureListener.onSure(pushSubjects);
    }

    @Override
    public void setRightLogo(int res) {
        // The logo is hidden whatever resource is passed.
        getRightLogo().setVisibility(View.GONE);
    }
}
