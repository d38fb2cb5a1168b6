/*
 * Pages through a given list of homework answers, one SubjectCorrentFragment each, with an
 * "n/total" title and an action-bar button that ends correction. Ending correction gathers every
 * page's result into one comma-separated string and sends it with batchCorretHomework. It then
 * calls finishForResult(null) whether the request succeeds or fails, and callers can override that
 * method to react.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.SubjectAnswer;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SubjectCorrectPagerFragment extends PagerFragment implements
        View.OnClickListener {

    private List<SubjectAnswer> answers;
    private List<SubjectCorrentFragment> fragments;

    public SubjectCorrectPagerFragment(List<SubjectAnswer> answers) {
        this.answers = answers;
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        setRightText("结束批改");
        getRightText().setOnClickListener(this);

        // Kept in page order so batchCorrect can later read each page's result.
        fragments = new ArrayList<SubjectCorrentFragment>();
        for (SubjectAnswer as : answers) {
            fragments.add(new SubjectCorrentFragment(as) {
                @Override
                protected boolean hasActionBar() {
                    return false;
                }
            });
        }
        addFragment(fragments);
    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }

    @Override
    protected void onPageSelected(int position) {
        // position is zero-based, so the first of 5 pages shows "1/5".
        setTitle((position + 1) + "/" + getTotleItem());
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == getRightText()) {
            batchCorrect();
        }
    }

    private void batchCorrect() {
        // Example: results "a", null, "b" build "a,b,", and the trailing comma is then cut to give
        // "a,b"; null results add nothing.
        String batch = "";
        if (fragments != null && fragments.size() > 0) {
            for (SubjectCorrentFragment f : fragments) {
                String correctResult = f.getCorrectResult();
                if(correctResult!=null){
                    batch += f.getCorrectResult() + ",";
                }
            }
        }
        // If no page produced a result, nothing is sent and only a toast appears; the fragment
        // stays open.
        if (!batch.trim().equals("")) {
            if (batch.endsWith(",")) {
                batch = batch.substring(0, batch.lastIndexOf(","));
            }
            WebService.getInsance(getActivity()).batchCorretHomework(new ObjectRequest<Boolean, QXResponse<Boolean>>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();
                    // Errors end the same way as success, so the screen closes even if the batch
                    // was not stored.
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
            ToastUtils.getInstance(getActivity()).show("没有批改任何题目!");
        }
    }

}
