/*
 * Answers calls from the teacher web pages by overriding the JSInterface hooks. Most hooks read
 * fields from the JSON payload and push a new fragment onto the hosting BaseFragment. A few launch
 * an activity or a network login instead. The four question-editor hooks differ only in the type
 * code passed to NewAddSubjectsPagerFragment. Each one tells the host page to refresh when the
 * editor closes with isRefresh set. The error-book path reuses a cached secondary user when one
 * exists; otherwise it logs in first and then opens the page.
 */
package com.valdavio.littleant.js;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valdavio.littleant.NewAddSubjectsPagerFragment;
import com.valdavio.littleant.App;
import com.valdavio.littleant.ArDistinguishFragment;
import com.valdavio.littleant.DiscussFragment;
import com.valdavio.littleant.ElearningVideoTeacherNewFragment;
import com.valdavio.littleant.ExamFragment;
import com.valdavio.littleant.HomeworkDoneListFragment;
import com.valdavio.littleant.HomeworkForCorrentFragment;
import com.valdavio.littleant.KSYRecordScreenFragment;
import com.valdavio.littleant.KnowledgeMaterialPagerFragment;
import com.valdavio.littleant.KnowledgePointMaintenanceFragment;
import com.valdavio.littleant.KnowledgeRecourseMoveFragment;
import com.valdavio.littleant.NewKnowledgePointFragment;
import com.valdavio.littleant.PagerFragment;
import com.valdavio.littleant.PrepareLiveActivity_JS;
import com.valdavio.littleant.PublishedHomeworkListFragment;
import com.valdavio.littleant.R;
import com.valdavio.littleant.SiftTeacherFragment;
import com.valdavio.littleant.TeachScheduleFragment_my_all_subject;
import com.valdavio.littleant.TeacherOutdoorShouhuanFragment;
import com.valdavio.littleant.TeacherVideoClassNewFragment;
import com.valdavio.littleant.TeacherWebViewFragment;
import com.valdavio.littleant.TeacherZuJuanListFragment;
import com.valdavio.littleant.TeachingSelectClassesFragment;
import com.valdavio.littleant.WebViewFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.modle.LittleVideoUser;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.List;

public class TeacherJsInterface extends JSInterface {
    /**
     * Host fragment that every hook navigates from and that receives the refresh callbacks; it is
     * set only in the constructor.
     */
    private BaseFragment tBaseFragment;// 基础fragment
    private AlertDialog dialog;

    public TeacherJsInterface(BaseFragment baseFragment) {
        super(baseFragment);
        tBaseFragment = baseFragment;
    }

    /**
     * Opens KnowledgeRecourseMoveFragment for one subject id; the other arguments are null, two
     * empty strings and 1.
     */
    private void enterUseFragment(String subjectsId) {
        KnowledgeRecourseMoveFragment recourseMoveFragment = new KnowledgeRecourseMoveFragment(null, subjectsId,
                "", "", 1);
        tBaseFragment.startFragment(recourseMoveFragment);
    }

    @Override
    protected void startSingleChoice(JSONObject jsonStr) {
        // 单选题
        String isPractive = jsonStr.getString("isPractive");
        // pointId must parse as a long; a missing or non-numeric value makes Long.parseLong throw
        // before any fragment opens.
        String pointIdString = jsonStr.getString("pointId");
        jsonStr.getString("parentCloudFileId");
        long pointId = Long.parseLong(pointIdString);
        String title = jsonStr.getString("title");
        // The second argument is the question type code. It is 1 here and 2, 3 and 4 in the
        // multiple-choice, judgement and short-answer hooks, matching each hook's comment.
        tBaseFragment.startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 1, pointId, title, isPractive) {
            @Override
            public void onCreateSubjectsSuccess(String subjectsId) {
                // Only delegates, so success handling is whatever the editor fragment does itself.
                super.onCreateSubjectsSuccess(subjectsId);
            }

            @Override
            protected void finishForResult(Bundle data) {
                super.finishForResult(data);
                // A missing isRefresh key defaults to false. The instanceof check means only a
                // TeacherWebViewFragment host gets the "refresh" callback, and any other host
                // skips it.
                boolean isRefresh = data.getBoolean("isRefresh", false);
                if (isRefresh && tBaseFragment instanceof TeacherWebViewFragment) {
                    ((TeacherWebViewFragment) tBaseFragment).responseJSCallBack("refresh");
                }
            }
        });
    }

    @Override
    protected void startJudgeSubject(JSONObject jsonStr) {
        // 判断题
        String isPractive = jsonStr.getString("isPractive");
        String pointIdString = jsonStr.getString("pointId");
        jsonStr.getString("parentCloudFileId");
        long pointId = Long.parseLong(pointIdString);
        String title = jsonStr.getString("title");
        // Same flow as startSingleChoice with type code 3.
        tBaseFragment.startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 3, pointId, title, isPractive) {
            @Override
            public void onCreateSubjectsSuccess(String subjectsId) {
                super.onCreateSubjectsSuccess(subjectsId);
            }

            @Override
            protected void finishForResult(Bundle data) {
                super.finishForResult(data);
                boolean isRefresh = data.getBoolean("isRefresh", false);
                if (isRefresh && tBaseFragment instanceof TeacherWebViewFragment) {
                    ((TeacherWebViewFragment) tBaseFragment).responseJSCallBack("refresh");
                }
            }
        });
    }

    @Override
    protected void startMultipleChoice(JSONObject jsonStr) {
        // 多选题
        String isPractive = jsonStr.getString("isPractive");
        String pointIdString = jsonStr.getString("pointId");
        jsonStr.getString("parentCloudFileId");
        long pointId = Long.parseLong(pointIdString);
        String title = jsonStr.getString("title");
        // Same flow as startSingleChoice with type code 2.
        tBaseFragment.startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 2, pointId, title, isPractive) {
            @Override
            public void onCreateSubjectsSuccess(String subjectsId) {
                super.onCreateSubjectsSuccess(subjectsId);
            }

            @Override
            protected void finishForResult(Bundle data) {
                super.finishForResult(data);
                boolean isRefresh = data.getBoolean("isRefresh", false);
                if (isRefresh && tBaseFragment instanceof TeacherWebViewFragment) {
                    ((TeacherWebViewFragment) tBaseFragment).responseJSCallBack("refresh");
                }
            }
        });
    }

    @Override
    protected void startShortAnswer(JSONObject jsonStr) {
        // 简答题
        String isPractive = jsonStr.getString("isPractive");
        String pointIdString = jsonStr.getString("pointId");
        jsonStr.getString("parentCloudFileId");
        long pointId = Long.parseLong(pointIdString);
        String title = jsonStr.getString("title");
        // Same flow as startSingleChoice with type code 4.
        tBaseFragment.startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint", 4, pointId, title, isPractive) {
            @Override
            public void onCreateSubjectsSuccess(String subjectsId) {
                super.onCreateSubjectsSuccess(subjectsId);
            }

            @Override
            protected void finishForResult(Bundle data) {
                super.finishForResult(data);
                boolean isRefresh = data.getBoolean("isRefresh", false);
                if (isRefresh && tBaseFragment instanceof TeacherWebViewFragment) {
                    ((TeacherWebViewFragment) tBaseFragment).responseJSCallBack("refresh");
                }
            }
        });
    }

    @Override
    protected void startTeachingSelectClassesFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new TeachingSelectClassesFragment());
    }

    @Override
    protected void startNewTeachingVideoClass(JSONObject jsonStr) {
        // Drops the first and last characters of clazzIds, e.g. "[3,5]" becomes "3,5", before
        // passing it on.
        String clazzIds = jsonStr.getString("clazzIds");
        clazzIds = clazzIds.substring(1, clazzIds.length() - 1);
        String title = jsonStr.getString("title");
        String userId = jsonStr.getString("userId");
        String livePassword = jsonStr.getString("livePassword");
        // The Intent only carries extras to the fragment constructor; no activity is started with
        // it.
        Intent intent = new Intent();
        intent.putExtra("content", title);
        intent.putExtra("userId", userId);
        intent.putExtra("clazzIds", clazzIds);
        intent.putExtra("livePassword", livePassword);
        tBaseFragment.startFragment(new TeacherVideoClassNewFragment(intent));
    }

    @Override
    protected void startTeachingVideoClass(JSONObject jsonStr) {
        // Ignores the payload and opens the live-preparation activity through showPopupWindow.
        showPopupWindow();
    }

    @Override
    protected void startTeacherOpenElearningClassPagerFragment(JSONObject jsonStr) {
        String clazzIds = jsonStr.getString("clazzIds");
        // Same bracket stripping as startNewTeachingVideoClass, e.g. "[12]" becomes "12".
        clazzIds = clazzIds.substring(1, clazzIds.length() - 1);
        String title = jsonStr.getString("title");
        String userId = jsonStr.getString("userId");
        String livePassword = jsonStr.getString("livePassword");
        Intent intent = new Intent();
        intent.putExtra("content", title);
        intent.putExtra("userId", userId);
        // Besides the page's fields, this class type always gets a fixed "C" class type, an empty
        // password and "-1" for both target type and target id.
        intent.putExtra("classType", "C");
        intent.putExtra("password", "");
        intent.putExtra("targetType", "-1");
        intent.putExtra("targetId", "-1");
        intent.putExtra("clazzIds", clazzIds);
        intent.putExtra("livePassword", livePassword);
        tBaseFragment.startFragment(new ElearningVideoTeacherNewFragment(intent));
    }

    @Override
    protected void startTeachScheduleFragment_my_all_subject(JSONObject jsonStr) {
        // Opens the schedule list for the logged-in user's colUid, with the action bar shown and
        // deleting enabled.
        tBaseFragment.startFragment(new TeachScheduleFragment_my_all_subject(App.getInstance(tBaseFragment.getActivity()).getLoginUsers().getColUid()) {
            @Override
            protected boolean hasActionBar() {
                return true;
            }

            @Override
            protected boolean isShowDelete() {
                return true;
            }
        });
    }

    @Override
    protected void startEnterResouce(JSONObject jsonStr) {
        enterResouce();
    }

    @Override
    protected void startenterSubject(JSONObject jsonStr) {
        enterSubject();
    }

    @Override
    protected void startKnowledgePointMaintenanceFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new KnowledgePointMaintenanceFragment());
    }

    /**
     * Two-step flow: first a knowledge-point picker, then, when a point is chosen, a material
     * pager for that point's id (as a string) and description.
     */
    private void enterResouce() {
        NewKnowledgePointFragment knowledgePointFragment = new NewKnowledgePointFragment(false);
        knowledgePointFragment.setOnSelectListener(new NewKnowledgePointFragment.onSelectListener() {
            @Override
            public void onSelect(KnowledgePoint knowledgePoint) {
                tBaseFragment.startFragment(new KnowledgeMaterialPagerFragment("" + knowledgePoint.getId(), knowledgePoint.getDescription()));
            }
        });
        tBaseFragment.startFragment(knowledgePointFragment);
    }

    private void enterSubject() {
        // Same picker as enterResouce, but choosing a point opens the mobile subject web page for
        // it.
        NewKnowledgePointFragment knowledgePointFragment = new NewKnowledgePointFragment(false);
        knowledgePointFragment.setOnSelectListener(new NewKnowledgePointFragment.onSelectListener() {
            @Override
            public void onSelect(KnowledgePoint knowledgePoint) {
                // Query uses the user's colUid as ident and the point's encoded description as title,
                // e.g. "?ident=7&pointId=3&title=Algebra&phoneType=0".
                String mobile_subject = App.MOBILE_SUBJECT + "?ident=" + App.getInstance(tBaseFragment.getActivity()).getLoginUsers().getColUid()
                        + "&pointId=" + knowledgePoint.getId() + "&title=" + Uri.encode(knowledgePoint.getDescription()) + "&phoneType=" + 0;
                Log.d("xgw2", "mobile_______________" + mobile_subject);
                // Refreshing is turned off for this page.
                TeacherWebViewFragment fragment = new TeacherWebViewFragment(mobile_subject) {
                    @Override
                    public boolean refreshable() {
                        return false;
                    }
                };
                tBaseFragment.startFragment(fragment);
            }
        });
        tBaseFragment.startFragment(knowledgePointFragment);
    }

    @Override
    protected void startDiscussFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new DiscussFragment() {
            @Override
            protected boolean hasActionBar() {
                return true;
            }

            @Override
            public String getTitle(Context context) {
                return ResUtils.getString(R.string.my_investigation);
            }
        });
    }

    @Override
    protected void startTeacherOutdoorShouhuanFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new TeacherOutdoorShouhuanFragment());
    }

    @Override
    protected void startSiftTeacherFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new SiftTeacherFragment());
    }

    @Override
    protected void startKSYRecordScreenFragment(JSONObject jsonStr) {
        // Looks for RecordScreenService by full class name among up to 30 running services
        // returned by getRunningServices. If it is found, the user gets a toast and no second
        // recorder fragment opens.
        ActivityManager activityManager = (ActivityManager) tBaseFragment.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> mServiceList = activityManager.getRunningServices(30);
        for (int i = 0; i < mServiceList.size(); i++) {
            if (mServiceList.get(i).service.getClassName().equals("com.valdavio.littleant.service.RecordScreenService")) {
                ToastUtils.getInstance(tBaseFragment.getActivity()).show(ResUtils.getString(R.string.classroom_is_not_open_again));
                return;
            }
        }
        tBaseFragment.startFragment(new KSYRecordScreenFragment());
    }

    @Override
    protected void startPublishedHomeworkListFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new PublishedHomeworkListFragment());
    }

    @Override
    protected void startHomeworkForCorrentFragment(JSONObject jsonStr) {
        // Pager with two tabs: HomeworkForCorrentFragment(0), titled not corrected, and (1),
        // titled corrected. The tabs hide their own action bars so that only the pager's bar
        // shows.
        tBaseFragment.startFragment(new PagerFragment() {
            @Override
            public void onPagerPrepared(Bundle bundle) {
                addFragment(new HomeworkForCorrentFragment(0) {
                    @Override
                    protected boolean hasActionBar() {
                        return false;
                    }

                    @Override
                    public String getTitle(Context context) {
                        return ResUtils.getString(R.string.not_corrected);
                    }
                });
                addFragment(new HomeworkForCorrentFragment(1) {
                    @Override
                    protected boolean hasActionBar() {
                        return false;
                    }

                    @Override
                    public String getTitle(Context context) {
                        return ResUtils.getString(R.string.corrected);
                    }
                });
            }

            @Override
            public String getTitle(Context context) {
                return ResUtils.getString(com.valdavio.littleant.teacher.R.string.correcting_homework);
            }

            @Override
            protected boolean hasActionBar() {
                return true;
            }
        });
    }

    @Override
    protected void startHomeworkDoneListFragment(JSONObject jsonStr) {
        // Homework statistics list for the logged-in user's colUid.
        tBaseFragment.startFragment(new HomeworkDoneListFragment(App.getInstance(tBaseFragment.getActivity()).getLoginUsers().getColUid()) {
            @Override
            public String getTitle(Context context) {
                return ResUtils.getString(com.valdavio.littleant.teacher.R.string.homework_statistics);
            }

            @Override
            protected boolean hasActionBar() {
                return true;
            }
        });
    }

    @Override
    protected void startTeacherZuJuanListFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new TeacherZuJuanListFragment() {
            @Override
            protected boolean hasActionBar() {
                return true;
            }

            @Override
            public String getTitle(Context context) {
                return ResUtils.getString(R.string.my_paper);
            }
        });
    }

    @Override
    protected void startExamFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new ExamFragment() {

            @Override
            protected boolean hasActionBar() {
                return true;
            }

            @Override
            public String getTitle(Context context) {
                return ResUtils.getString(com.valdavio.littleant.teacher.R.string.my_exam);
            }

        });
    }

    @Override
    protected void startWebViewFragment(JSONObject jsonStr) {
        // Opens the function-tab page, whose address ends with the logged-in user's colUid.
        tBaseFragment.startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/permission/functionTabList/"
                + App.getInstance(tBaseFragment.getActivity()).getLoginUsers().getColUid()));
    }

    @Override
    protected void startARVideoFragment(JSONObject jsonStr) {
        tBaseFragment.startFragment(new ArDistinguishFragment());
    }

    @Override
    protected void startTeacherErrorBookFragment(JSONObject jsonStr) {
        // The error-book page needs the secondary user's uid, so it goes through login first.
        login();
    }

    /**
     * With a cached mLittleVideoUser, the page opens at once with userId and uid in its query.
     * Otherwise it logs in with the stored account and password, opens the page with the returned
     * uid, and then saves that user.
     */
    private void login() {
        if (App.getInstance().mLittleVideoUser != null) {
            tBaseFragment.startFragment(new WebViewFragment(App.WRONGSUBJECT_TOPICWRONGLIST + "?userId=" + App.getInstance().getLoginUsers().getColUid() + "&uid=" + App.getInstance().mLittleVideoUser.getUid()));
        } else {
            String un = App.getInstance().getLoginUsers().getColAccount();
            String pw = App.getInstance().getLoginUsers().getColPasswd();
            WebService.getInsance(tBaseFragment.getActivity()).LittleAntLogin(new ObjectRequest<LittleVideoUser, QXResponse<LittleVideoUser>>() {
                @Override
                public void onRequestStart() {
                }

                @Override
                public void onResponse(QXResponse<LittleVideoUser> response) {
                    // The web page is pushed before the user is saved, so it relies only on the
                    // uid in this response.
                    LittleVideoUser api = response.getResult();
                    tBaseFragment.startFragment(new WebViewFragment(App.WRONGSUBJECT_TOPICWRONGLIST + "?userId=" + App.getInstance().getLoginUsers().getColUid() + "&uid=" + api.getUid()));
                    saveUserAndStartMainActivity(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A null or blank error message falls back to a fixed network-failure text.
                    if (error.getMessage() != null && !error.getMessage().trim().equals("")) {
                        Toast.makeText(tBaseFragment.getActivity(), error.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(tBaseFragment.getActivity(), "对不起,网络连接失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, un, pw);
        }
    }

    private void saveUserAndStartMainActivity(QXResponse<LittleVideoUser> response) {
        // App.getDatabaseLittleVideoUser() is called and its return value is not used; then the
        // response's user is stored through saveLittleVideoUser.
        App.getDatabaseLittleVideoUser();
        App.getInstance(tBaseFragment.getActivity()).saveLittleVideoUser(response.getResult());
    }

    /**
     * Starts PrepareLiveActivity_JS from the host fragment with request code 0, passing a fixed
     * image address under "fmUrl". Its result arrives in the host's onActivityResult under that
     * code.
     */
    private void showPopupWindow() {
        Intent intent = new Intent();
        intent.setClass(tBaseFragment.getActivity(), PrepareLiveActivity_JS.class);
        intent.putExtra("fmUrl", "https://media.example/upload5/2020-01-29/13/b0673601-9d05-4715-8f32-1d9d2c761c21.jpg");
        tBaseFragment.startActivityForResult(intent, 0);

    }
}
