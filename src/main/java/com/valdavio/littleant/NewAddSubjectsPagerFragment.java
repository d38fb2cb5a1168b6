/*
 * Builds one batch of new questions of a single kind (single choice, multiple choice, true/false
 * or short answer), chosen by type, as pages of a pager. Pressing the right-hand "save" text runs
 * canSubmit over every page, then packs all pages into one multipart POST in which each field key
 * is prefixed with that page's UUID. The server reply decides the ending. An empty reply finishes
 * with an "isRefresh" result. A non-empty reply is taken as a subjects id string and goes to
 * onCreateSubjectsSuccess, which gets or creates a teaching schedule; copyToSchedule then copies
 * the subjects into it before finishing. The loading dialog opened in onStart stays up through
 * this whole chain and is dismissed only at its end.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.VolleyError;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.EXToastUtils;
import com.keyboard.utils.ToastUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * 新的出题界面
 */
public class NewAddSubjectsPagerFragment extends PagerFragment implements View.OnClickListener {
    /**
     * Type codes: each one picks which editing page onPagerPrepared adds and which title the
     * action bar shows.
     */
    public static final int TYPE_DANXUAN = 1;
    public static final int TYPE_DUOXUAN = 2;
    public static final int TYPE_PANDUAN = 3;
    public static final int TYPE_JIANDA = 4;
    /**
     * Fixed at construction; a value outside 1 to 4 adds no page and gets the short-answer title.
     */
    private int type;
    /**
     * Sent with every question, under the key suffix "_knowledgePoint" when branchtype equals
     * KNOWLEDGEPOINT, else "_teachschedule".
     */
    private long mTeachscheduleId;
    public static final String KNOWLEDGEPOINT = "_knowledgePoint";//判断是知识点
    private String branchtype;//看是不是从知识总结来定制的，是的话值是_knowledgePoint

    /**
     * When set, its description is the schedule title passed to getOrCreateTeachSchedule, ahead of
     * knowledgeTitle.
     */
    private KnowledgePoint point;
    private String knowledgeTitle;//进入知识总结和知识的概念内容

    public NewAddSubjectsPagerFragment(int type, long teachscheduleId) {
        this.type = type;
        mTeachscheduleId = teachscheduleId;
    }

    public NewAddSubjectsPagerFragment(String branchtype, int subjectstype, long subjectId) {
        this.branchtype = branchtype;
        this.type = subjectstype;
        this.mTeachscheduleId = subjectId;
    }

    public NewAddSubjectsPagerFragment(String branchtype, int subjectstype, long subjectId, KnowledgePoint point) {
        this.point = point;
        this.branchtype = branchtype;
        this.type = subjectstype;
        this.mTeachscheduleId = subjectId;
    }

    public NewAddSubjectsPagerFragment(String branchtype, int subjectstype, long subjectId, String knowledgeTitle) {
        this.knowledgeTitle = knowledgeTitle;
        this.branchtype = branchtype;
        this.type = subjectstype;
        this.mTeachscheduleId = subjectId;
    }

    public NewAddSubjectsPagerFragment(String branchtype, int subjectstype, long subjectId, String knowledgeTitle, String isPractive) {
        // Fills the same four fields as the four-argument constructor.
        this(branchtype, subjectstype, subjectId, knowledgeTitle);
    }

    @Override
    public void onPagerPrepared(Bundle savedInstanceState) {
        // The right text is the only submit trigger; onClick compares the clicked view against it.
        setRightText("保存");
        getRightText().setOnClickListener(this);
        // Adds the first editing page for the type; an unknown type adds nothing here, so
        // canSubmit would find no pages and report that questions must be added first.
        if (type == TYPE_DANXUAN) {
            addFragment(new AddDanxuanSubjectFragment());
        } else if (type == TYPE_DUOXUAN) {
            addFragment(new AddDuoxuanSubjectFragment());
        } else if (type == TYPE_PANDUAN) {
            addFragment(new AddPuanduanSubjectFragment());
        } else if (type == TYPE_JIANDA) {
            addFragment(new AddJiandaSubjectFragment());
        }
    }

    @Override
    protected boolean hasIndicator() {
        return false;
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        // Nested ternary: types 1 to 3 get their own titles, and any other value falls through to
        // the short-answer title.
        return type == TYPE_DANXUAN ? "添加单选题" : (type == TYPE_DUOXUAN ? "添加多选题" : (type == TYPE_PANDUAN ? "添加判断题" : "添加简答题"));
    }

    @Override
    protected void onPageSelected(int position) {
        super.onPageSelected(position);
        // Appends the 1-based position and the page total, e.g. current item 0 of 3 pages gives
        // "(1/3)". An unknown type leaves the title as it was.
        if (type == TYPE_DANXUAN) {
            setTitle("添加单选题" + "(" + (getCurrentItem() + 1) + "/" + getTotleItem() + ")");
        } else if (type == TYPE_DUOXUAN) {
            setTitle("添加多选题" + "(" + (getCurrentItem() + 1) + "/" + getTotleItem() + ")");
        } else if (type == TYPE_JIANDA) {
            setTitle("添加简答题" + "(" + (getCurrentItem() + 1) + "/" + getTotleItem() + ")");
        } else if (type == TYPE_PANDUAN) {
            setTitle("添加判断题" + "(" + (getCurrentItem() + 1) + "/" + getTotleItem() + ")");
        }

    }

    /**
     * Walks the pages in order and stops at the first failing one, moving the pager to it and
     * showing a toast. A page fails if it has neither stem text nor stem images, neither answer
     * text nor answer images, or a negative score.
     */
    private boolean canSubmit() {
        if (mAdapter.getDatas().size() > 0) {
            for (int i = 0; i < mAdapter.getDatas().size(); i++) {
                // Every page is assumed to be an AddSubjectFragment; any other page type would
                // throw ClassCastException here and in onClick.
                AddSubjectFragment sFragment = (AddSubjectFragment) mAdapter.getDatas().get(i);
                // Only null text counts as missing here, so whitespace-only text passes; onClick
                // later skips such a page rather than rejecting it.
                if (sFragment.getTextTigan() == null && (sFragment.getImageTigan() == null || sFragment.getImageTigan().size() == 0)) {
                    setCurrentItem(i);
                    ToastUtils.getInstance(getActivity()).show("请先添加本道题题干!");
                    return false;
                }
                if (sFragment.getTextAnswer() == null && (sFragment.getImageAnswer() == null || sFragment.getImageAnswer().size() == 0)) {
                    setCurrentItem(i);
                    ToastUtils.getInstance(getActivity()).show("请添加本道题答案!");
                    return false;
                }
                // A negative score means none was picked. Zero passes this check, but onClick then
                // sends no "_score" field for that page.
                if (sFragment.getSelectedScore() < 0) {
                    setCurrentItem(i);
                    ToastUtils.getInstance(getActivity()).show("请选择本道题分数!");
                    return false;
                }
            }
        } else {
            // This toast comes from the project's own ToastUtils class, not the keyboard library
            // one imported at the top.
            com.valdavio.littleant.utils.ToastUtils.getInstance(getActivity()).show("请先添加题目!");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == getRightText()) {
            if (canSubmit()) {
                RequestParams params = new RequestParams();
                // Collects every page's UUID followed by a comma, e.g. pages "a" and "b" give
                // "a,b,". Pages skipped below are still listed.
                String uuids = "";
                loop1:
                for (PagerItemFragment fragment : mAdapter.getDatas()) {
                    AddSubjectFragment sFragment = (AddSubjectFragment) fragment;
                    List<String> imageTigan = sFragment.getImageTigan();
                    List<String> imageAnser = sFragment.getImageAnswer();
                    String textTigai = sFragment.getTextTigan();
                    String textAnswer = sFragment.getTextAnswer();
                    String uuid = sFragment.getSubjectUUID();
                    uuids += uuid + ",";
                    // A stem or answer made of blanks and no images makes the page contribute only
                    // its UUID to "uuids".
                    if ((imageTigan == null || imageTigan.size() == 0) && (textTigai == null || textTigai.trim().equals(""))) {
                        continue loop1;
                    }
                    if ((imageAnser == null || imageAnser.size() == 0) && (textAnswer == null || textAnswer.trim().equals(""))) {
                        continue loop1;
                    }

                    if (!TextUtils.isEmpty(branchtype) && KNOWLEDGEPOINT.equals(branchtype)) {
                        params.addBodyParameter(uuid + KNOWLEDGEPOINT, mTeachscheduleId + "");
                    } else {
                        params.addBodyParameter(uuid + "_teachschedule", mTeachscheduleId + "");
                    }
                    // The UUID prefix keeps the fields of different pages apart, e.g.
                    // "<uuid>_user" and "<uuid>_score" belong to one question.
                    params.addBodyParameter(uuid + "_user", App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
                    if (sFragment.getSelectedScore() > 0) {
                        params.addBodyParameter(uuid + "_score", sFragment.getSelectedScore() + "");
                    }
                    if (sFragment.getSubjectType() != null) {
                        params.addBodyParameter(uuid + "_type", sFragment.getSubjectType());
                    }
                    if (textTigai != null && !textTigai.trim().equals("")) {
                        params.addBodyParameter(uuid + "_textTigan", textTigai);
                    }
                    if (imageTigan != null && imageTigan.size() > 0) {
                        File file;
                        String image;
                        // Each image path becomes a file part keyed "<uuid>_imageTigan_<i>", with
                        // i counted from 0 and ".jpg" appended as the file name.
                        for (int i = 0; i < imageTigan.size(); i++) {
                            image = imageTigan.get(i);
                            file = new File(image);
                            params.addBodyParameter(uuid + "_imageTigan_" + i, file, uuid + "_imageTigan_" + i + ".jpg");
                        }
                    }
                    if (textAnswer != null && !textAnswer.trim().equals("")) {
                        params.addBodyParameter(uuid + "_textAnswer", textAnswer);
                    }
                    if (imageAnser != null && imageAnser.size() > 0) {
                        File file;
                        String image;
                        // Answer images follow the same naming, using "_imageAnswer_" in place of
                        // "_imageTigan_".
                        for (int i = 0; i < imageAnser.size(); i++) {
                            image = imageAnser.get(i);
                            file = new File(image);
                            params.addBodyParameter(uuid + "_imageAnswer_" + i, file, uuid + "_imageAnswer_" + i + ".jpg");
                        }
                    }
                }
                // The server-facing list of every UUID, built in the loop above.
                params.addBodyParameter("uuids", uuids);
                try {
                    // Adds the bundled asset "test.jpg" as part "test" under a random file name;
                    // an IOException is only printed and the upload still goes ahead.
                    InputStream in = getResources().getAssets().open("test.jpg");
                    params.addBodyParameter("test", in, in.available(), UUID.randomUUID().toString() + ".jpg");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                HttpUtils http = new HttpUtils();
                String url = App.PHONE_SERVICE_ROOT + "/subjects/batchAddSubjects";
                // xUtils sends the request asynchronously and reports back through these
                // callbacks.
                http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {


                    @Override
                    public void onStart() {
                        NewAddSubjectsPagerFragment.this.showLoadingDialog(false);
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        NewAddSubjectsPagerFragment.this.dismissLoadingDialog();
                        // The error dialog shows the exception code joined directly to the failure
                        // message.
                        showMessageDialog(e.getExceptionCode() + s);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // A null or empty body ends the flow here; any other body is passed on as
                        // the subjects id, and the dialog stays open.
                        final String subjectId = responseInfo.result;
                        if (subjectId == null || subjectId.equals("")) {
                            ToastUtils.getInstance(getActivity()).show("题目上传成功!");
                            NewAddSubjectsPagerFragment.this.dismissLoadingDialog();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isRefresh", true);
                            finishForResult(bundle);
                        } else {
                            onCreateSubjectsSuccess(subjectId);
                        }


                    }
                });
            }
        }
    }

    /**
     * Asks the web service for the current user's teaching schedule, getting or creating it. A
     * non-null result leads on to copyToSchedule. A null result finishes with the refresh flag,
     * and an error finishes with no result bundle.
     */
    public void onCreateSubjectsSuccess(final String subjectsId) {
        String userId = App.getInstance(getActivity()).getLoginUsers().getColUid() + "";
        WebService.getInsance(App.getContext()).getOrCreateTeachSchedule(new ObjectRequest<TeachSchedule, QXResponse<TeachSchedule>>() {

            @Override
            public void onRequestStart() {
                super.onRequestStart();
            }

            @Override
            public void onResponse(QXResponse<TeachSchedule> response) {
                super.onResponse(response);
                TeachSchedule result = response.getResult();
                if (result != null) {
                    long colTsId = result.getColTsId();
                    copyToSchedule(colTsId, subjectsId);
                } else {
                    NewAddSubjectsPagerFragment.this.dismissLoadingDialog();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isRefresh", true);
                    finishForResult(bundle);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                NewAddSubjectsPagerFragment.this.dismissLoadingDialog();
                Log.d("kk", "error:" + error.toString());
                finish();
            }
        }, userId, point != null ? point.getDescription() : knowledgeTitle);
    }

    /**
     * Copies the subjects identified by subjectsId into schedule id, which is sent as a decimal
     * string. Any response finishes with the refresh flag, whatever Boolean it carries.
     */
    private void copyToSchedule(long id, String subjectsId) {
        WebService.getInsance(getActivity()).copySubjects(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
            @Override
            public void onRequestStart() {
                super.onRequestStart();
            }

            @Override
            public void onResponse(QXResponse<Boolean> response) {
                super.onResponse(response);
                EXToastUtils.getInstance(getActivity()).show("题目上传成功,已创建对应的教学进度");
                NewAddSubjectsPagerFragment.this.dismissLoadingDialog();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isRefresh", true);
                finishForResult(bundle);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                NewAddSubjectsPagerFragment.this.dismissLoadingDialog();
                // Plain finish() returns no "isRefresh" bundle, unlike the success paths.
                finish();
            }
        }, id + "", subjectsId);
    }
}
