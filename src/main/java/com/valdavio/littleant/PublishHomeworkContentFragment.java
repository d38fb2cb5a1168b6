/*
 * Shows a web page for choosing homework questions and passes the chosen list to onClickSure.
 * onActivityPrepared builds the page URL from the logged-in user's uid with fileId -1, embeds it
 * in a PublishHomeworkWebFragment, and closes this fragment when the inner page reports a handled
 * back or the user confirms.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.PushSubject;

import java.util.List;

public class PublishHomeworkContentFragment extends BaseFragment{


    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view=inflater.inflate(R.layout.publish_homework_content_layout,container,false);
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        setTitle("选择题目");
        String uid = App.getInstance(getActivity()).getLoginUsers().getColUid()+"";
        String url = App.ASSIGNMENT__SUBJECT +"?ident="+uid+"&fileId=-1";
        PublishHomeworkWebFragment wf = new PublishHomeworkWebFragment(url){
            @Override
            public boolean back() {
                // When the web fragment's own back returns true, this fragment finishes too.
                boolean b=super.back();
                if(b){
                    PublishHomeworkContentFragment.this.finish();
                }
                return b;
            }
        };


        wf.setOnClickSureListener(new PublishHomeworkWebFragment.OnClickSureListener() {
            @Override
            public void onSure(List<PushSubject> pushSubjects) {
                // finish runs before onClickSure hands the picks on.
                finish();
                onClickSure(pushSubjects);
            }
        });
        addContentFragment(wf);
    }

    @Override
    public boolean back() {
        boolean b=super.back();
        Log.d("kk", "PublishHomeworkContentFragment back: "+b);
        return b;
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Empty by default; subclasses override it to receive the confirmed questions.
     */
    public void onClickSure(List<PushSubject> pushSubjects) {

    }

}
