/*
 * Shows homework pages in a WebView and passes subject choices made in the page back to native
 * code through an OnClickSureListener. The page calls in through a
 * TeacherPublishHomeworkJsInterface. openNewPager pushes another instance of this fragment for a
 * given url and hands it the same listener. arrangementWork parses the chosen subjects and
 * notifies the listener on the UI thread.
 */
package com.valdavio.littleant;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.PushSubject;

import java.util.List;

public class PublishHomeworkWebFragment extends WebViewFragment {
    private OnClickSureListener onClickSureListener;
    @Override
    protected boolean hasActionBar() {
        return false;
    }

    public PublishHomeworkWebFragment(String url) {
        super(url);
    }

    @Override
    public boolean back() {
        // Returns the base class's result unchanged; the override only adds a debug log.
        boolean b = super.back();
        Log.d("kk", "back "+" PublishHomeworkWebFragment: "+b);
        return b;
    }

    @Override
    protected JSInterface onCreateJsInterface() {
        TeacherPublishHomeworkJsInterface js=new TeacherPublishHomeworkJsInterface(this);
       return js;
    }
    public class TeacherPublishHomeworkJsInterface extends JSInterface {

        public TeacherPublishHomeworkJsInterface(BaseFragment fragment) {
            super(fragment);
        }

        @Override
        protected void callBackSubjectsId() {

        }

        @Override
        protected void openNewPager(JSONObject data) {
            String url=data.getString("url");
            // The nested fragment builds its own interface bound to itself rather than to this
            // fragment; copying the listener lets a choice made several pages deep still reach the
            // first caller.
            PublishHomeworkWebFragment fragment=new PublishHomeworkWebFragment(url){
                @Override
                protected JSInterface onCreateJsInterface() {
                   JSInterface face= new TeacherPublishHomeworkJsInterface(this);
                    return face;
                }
            };

            if(onClickSureListener!=null){
                fragment.setOnClickSureListener(onClickSureListener);
            }
            PublishHomeworkWebFragment.this.addContentFragment(fragment);
        }

        @Override
        protected void arrangementWork(JSONObject data) {
            // The "subjects" field holds a JSON array string that fastjson turns into PushSubject
            // objects.
            final String model=data.getString("subjects");
            final List<PushSubject> pushSubjects= JSON.parseArray(model,PushSubject.class);
            if(model!=null){
                // The listener is called through runOnUiThread, so it can update views directly.
                PublishHomeworkWebFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifClickSure(pushSubjects);
                    }
                });
            }
        }
    }

    public interface OnClickSureListener {
        public void onSure(List<PushSubject> pushSubjects);
    }
    public void setOnClickSureListener(OnClickSureListener onClickSureListener) {
       this.onClickSureListener= onClickSureListener;
    }
    private void notifClickSure(List<PushSubject> pushSubjects){
        if(onClickSureListener!=null){
            onClickSureListener.onSure(pushSubjects);
        }
    }
}
