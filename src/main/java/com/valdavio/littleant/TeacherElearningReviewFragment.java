/*
 * Pages over three views of one finished lesson identified by vid, added in this order: a resource
 * review, a web page of exercise statistics and the handout detail. The first two have their own
 * action bars turned off, and the title comes from the name given to the constructor.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;

/**
 * 网上课堂已上完的一节课的回顾：用过的资源、习题统计、讲义。
 */
@SuppressLint("ValidFragment")
public class TeacherElearningReviewFragment extends PagerFragment {

    private final long mVid;
    private final String mName;

    public TeacherElearningReviewFragment(long vid, String name) {
        mVid = vid;
        mName = name;
    }

    @Override
    public String getTitle(Context context) {
        // A null or empty name falls back to a generic title.
        return mName == null || mName.length() == 0 ? "课堂回顾" : mName;
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        addFragment(new ResouceReviewFragment(mVid) {
            @Override
            protected boolean hasActionBar() {
                return false;
            }
        });
        // The statistics address carries the logged-in user's uid and the lesson vid, e.g. vid 42
        // ends the query with &vid=42, so a logged-in user must be present here.
        addFragment(new WebViewFragment(App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid="
                + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&vid=" + mVid) {
            @Override
            public String getTitle(Context context) {
                return "习题统计";
            }

            @Override
            protected boolean hasActionBar() {
                return false;
            }
        });
        // Concatenating with an empty string turns the vid into the string the handout screen
        // takes.
        addFragment(HandOutDetailFragment.newInstance("" + mVid, false));
    }
}
