/*
 * Collects a homework assignment from a teacher and sends it to the server: a due date, one or
 * more classes and one or more subjects. The three picker widgets are found when the view is
 * created. The teacher's classes are loaded into the class picker once the activity is ready.
 * Subjects come from a PublishHomeworkContentFragment opened by the add row. Tapping the publish
 * text in the action bar checks the pickers, joins the selected ids into comma-separated strings
 * and calls publishHomeworkSubject; a true result closes the fragment through
 * finishForResult(null).
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ClassLinearView;
import com.valdavio.littleant.widget.DateLinearView;
import com.valdavio.littleant.widget.SubjectsLinearView;

import java.util.List;

public class PublishHomeworkInputFragment extends BaseFragment implements View.OnClickListener {

    private SubjectsLinearView subjectsView;
    private ClassLinearView classesView;
    private DateLinearView dateView;
    private WebViewFragment webViewFragment;
    private RelativeLayout rlChoiceClass;
    private RelativeLayout rlChoiceSubject;
    private RelativeLayout rlChoiceData;
    private LinearLayout llData;
    private LinearLayout llClass;
    private LinearLayout llSubject;
    private LinearLayout llAddSubject;



    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the root is returned unattached and the container only
        // supplies layout params.
        ViewGroup root = (ViewGroup)inflater.inflate(com.valdavio.littleant.teacher.R.layout.new_ex_homowork_publish_inout_layout,container,false);

        subjectsView = (SubjectsLinearView)root.findViewById(com.valdavio.littleant.teacher.R.id.subjects);
        classesView = (ClassLinearView)root.findViewById(com.valdavio.littleant.teacher.R.id.classes);
        dateView = (DateLinearView)root.findViewById(com.valdavio.littleant.teacher.R.id.dates);
        initView(root);
        return root;
    }

    /**
     * Finds the three choice headers, the three panels they toggle and the add-subject row, and
     * sends the clicks of the headers and the add row to onClick on this fragment.
     */
    private void initView(View v) {
        rlChoiceData = (RelativeLayout)v.findViewById(com.valdavio.littleant.teacher.R.id.rl_choice_data);
        rlChoiceClass = (RelativeLayout)v.findViewById(com.valdavio.littleant.teacher.R.id.rl_choice_class);
        rlChoiceSubject = (RelativeLayout)v.findViewById(com.valdavio.littleant.teacher.R.id.rl_choice_subject);
        llData = (LinearLayout)v.findViewById(com.valdavio.littleant.teacher.R.id.ll_data);
        llClass = (LinearLayout)v.findViewById(com.valdavio.littleant.teacher.R.id.ll_class);
        llSubject = (LinearLayout)v.findViewById(com.valdavio.littleant.teacher.R.id.ll_subject);
        llAddSubject = (LinearLayout) v.findViewById(com.valdavio.littleant.teacher.R.id.ll_tianjia);
        rlChoiceData.setOnClickListener(this);
        rlChoiceClass.setOnClickListener(this);
        rlChoiceSubject.setOnClickListener(this);
        llAddSubject.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the class and date pickers to redraw each time the fragment resumes.
        classesView.notifyDataSetChanged();
        dateView.notifyDataSetChanged();
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The right-hand action-bar text becomes the publish button; onClick recognises it by
        // comparing against getRightText().
        setRightText(getActivity().getString(com.valdavio.littleant.teacher.R.string.publish));
        getRightText().setOnClickListener(this);
        // Loads the teacher's classes using the logged-in user's uid as a string and hands the
        // resulting list to the class picker.
        WebService.getInsance(getActivity()).getTeacherClasses(
                new ObjectRequest<String, QXResponse<List<String>>>() {
                    @Override
                    public void onResponse(QXResponse<List<String>> response) {
                        super.onResponse(response);
                        classesView.addClass(response.getResult());
                    }
                }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.publish_homework);
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The subject chooser is an anonymous subclass, so subjects confirmed there are appended
        // to this fragment's subject picker through the outer instance.
        if(v == llAddSubject) {
            PublishHomeworkContentFragment publishHomeworkContentFragment = new PublishHomeworkContentFragment() {
                @Override
                public void onClickSure(List<PushSubject> pushSubjects) {
                    PublishHomeworkInputFragment.this.subjectsView.addSubjects(pushSubjects);
                }
            };
            startFragment(publishHomeworkContentFragment);
        }  else if (v == rlChoiceSubject) {
            // Each choice header shows its own panel and hides the other two, so at most one of
            // the subject, date and class panels is visible after a tap.
            llSubject.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
            llClass.setVisibility(View.GONE);
        } else if (v == rlChoiceData) {
            llData.setVisibility(View.VISIBLE);
            llSubject.setVisibility(View.GONE);
            llClass.setVisibility(View.GONE);
        } else if (v == rlChoiceClass) {
            llClass.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
            llSubject.setVisibility(View.GONE);
        } else if (v == getRightText()) {
            // Checks run in the order date, class, subject; the first one missing shows a toast
            // and returns, so nothing is sent until all three are chosen.
            if (dateView.getSelectedDate() == null) {
                ToastUtils.getInstance(getActivity()).show("请选择日期");
                return;
            }
            if (classesView.getSelectedClass().size() == 0) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.select_class);
                return;
            }
            if (subjectsView.getSelectedSubjects().size() == 0) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.select_subjects);
                return;
            }
             /**
             * 老师-提交布置作业的题目
             */
            String sids = "";
            String clazzIds = "";
            // Joins subject ids with commas and no trailing comma: ids 3, 7, 9 give "3,7,9", and a
            // single id 5 gives "5".
            List<PushSubject> subjects = subjectsView.getSelectedSubjects();
            for (int i = 0; i < subjects.size(); i++) {
                if (i == subjects.size() - 1) {
                    sids+=subjects.get(i).getId();
                } else {
                    sids+=subjects.get(i).getId() + ",";
                }
            }
            // Class ids are joined the same way; an empty list cannot reach this point because of
            // the size check above.
            List<Integer> clazzes = classesView.getSelectedClass();
            for (int i = 0; i < clazzes.size(); i++) {
                if (i == clazzes.size() - 1) {
                    clazzIds+=String.valueOf(clazzes.get(i));
                } else {
                    clazzIds+=String.valueOf(clazzes.get(i)) + ",";
                }
            }

            // Sends the uid, the joined subject ids, the joined class ids and the selected date's
            // getTime() value, all as strings.
            WebService.getInsance(getActivity()).publishHomeworkSubject(
                    new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                        @Override
                        public void onRequestStart() {
                            // The loading indicator shown here is dismissed in both onResponse and
                            // onErrorResponse.
                            showLoading();
                        }

                        @Override
                        public void onResponse(QXResponse<Boolean> response) {
                            dismissLoading();
                            // Only a true result shows success and closes the fragment; a false
                            // result just hides the loading indicator and leaves the form as it
                            // is.
                            if (response.getResult()) {
                                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.publish_success);
                                finishForResult(null);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoading();
                            // The error message is shown as a toast and the form stays open for
                            // another try.
                            ToastUtils.getInstance(getActivity()).show(error.getMessage());
                        }
                    }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid()
                    , sids, clazzIds, dateView.getSelectedDate().getTime() + "");

        }
    }
}
