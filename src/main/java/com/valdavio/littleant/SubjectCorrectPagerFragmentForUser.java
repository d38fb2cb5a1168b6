/*
 * Shows one student's homework answers for a course session as pages to correct, filtered by a
 * correction state. The answers are fetched when the pager is ready and turned into one
 * SubjectCorrentFragment each, in server order, with the final page flagged as last. Callers read
 * the student with getUsers and the per-page results with getCorrectResultList. batchCorrect,
 * reached through the right-text click, joins non-null results with commas and submits them. It
 * finishes with finishForResult(null) on success or error.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.modle.SubjectAnswer;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SubjectCorrectPagerFragmentForUser extends DirectionPagerFragment implements
        View.OnClickListener {

    /**
     * State codes sent to the server as strings to select corrected or uncorrected answers.
     */
    public static final int STATE_CORRECTED=1;
    public static final int STATE_UNCORRECT=2;


    /**
     * Null until a non-empty answer list arrives; the readers below treat null as no pages.
     */
    private List<SubjectCorrentFragment> fragments;
    private Users mToCorrectUsers;
    private int mState;


    public Users getUsers() {
        return mToCorrectUsers;
    }

    /**
     * Returns one entry per non-null page, in order, keeping null results, unlike batchCorrect,
     * which drops them; it is empty before the answers load.
     */
    public List<String> getCorrectResultList(){
        List<String> list = new ArrayList<String>();
        if (fragments != null && fragments.size() > 0) {
            for (SubjectCorrentFragment fg : fragments) {
               if(fg!=null){
                   list.add(fg.getCorrectResult());
               }
            }
        }
        return list;
    }

    private Course mCourse;
    /**
     * courseTeam is the student whose answers are shown; state is passed through as the request's
     * filter, so 2 is sent as "2".
     */
    public SubjectCorrectPagerFragmentForUser(Users courseTeam,Course course,int state) {
        mToCorrectUsers = courseTeam;
        mCourse = course;
        mState = state;
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        // The request takes every argument as a string, so ids, the use date and the state are
        // converted with + "".
        String clazzId = mCourse.getColClazzId() + "";

        String courseId = mCourse.getColCid() + "";
        String useDate = mCourse.getUseDate() + "";
        WebService.getInsance(getActivity()).getHomeworkSubjectAnswersByUserIdAndState(new ObjectRequest<SubjectAnswer, QXResponse<List<SubjectAnswer>>>() {

            @Override
            public void onRequestStart() {
                showLoading();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
            }

            @Override
            public void onResponse(QXResponse<List<SubjectAnswer>> response) {
                dismissLoading();
                // A missing or empty result leaves the pager with no pages and fragments null.
                if (response.getResult() == null || response.getResult().size() <= 0) {
                    return;
                }
                fragments = new ArrayList<SubjectCorrentFragment>();
                List<SubjectAnswer> answers = response.getResult();
                for(int i=0;i<answers.size();i++){
                    SubjectCorrentFragment subjectCorrentFragment = new SubjectCorrentFragment(answers.get(i)) {
                        @Override
                        protected boolean hasActionBar() {
                            return false;
                        }
                    };
                    // Example: with 3 answers only index 2 is marked as the last one.
                    if(i == answers.size()-1){
                        subjectCorrentFragment.setIsLastOne(true);
                    }
                    fragments.add(subjectCorrentFragment);
                }
                addFragment(fragments);
            }
        }, mToCorrectUsers.getColUid() + "", clazzId + "", courseId + "", useDate + "",mState+"");


    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return mToCorrectUsers.getUserName();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == getRightText()) {
            batchCorrect();
        }
    }

    private void batchCorrect() {
        String batch = "";
        if (fragments != null && fragments.size() > 0) {
            for (SubjectCorrentFragment f : fragments) {
                String correctResult = f.getCorrectResult();
                if(correctResult!=null){
                    batch += f.getCorrectResult() + ",";
                }
            }
        }
        // Same join as in getCorrectResultList but skipping nulls; "a", null, "b" becomes "a,b"
        // after the trailing comma is cut.
        if (!batch.trim().equals("")) {
            if (batch.endsWith(",")) {
                batch = batch.substring(0, batch.lastIndexOf(","));
            }

            WebService.getInsance(getActivity()).batchCorretHomework(new ObjectRequest<Boolean, QXResponse<Boolean>>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();
                    finishForResult(null);
                }

                @Override
                public void onRequestStart() {
                    showLoadingDialog(false);
                }

                @Override
                public void onResponse(QXResponse<Boolean> response) {
                    dismissLoadingDialog();
                    finishForResult(null);
                }
            }, batch);
        } else {
            // No page has a non-null result: nothing is sent and the screen stays open.
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.not_correcting_any_questions));
        }
    }

}
