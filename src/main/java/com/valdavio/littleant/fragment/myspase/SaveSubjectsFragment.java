/*
 * Lets the user pick one teaching schedule from the inherited list and copies content into it on
 * the server. The content is either a single material or a set of checked subjects. onAttach reads
 * material_id from the fragment arguments before any click, and onItemClick branches on it. A
 * non-empty id sends copyMaterial; otherwise copySubjects sends the keys of the map passed to the
 * two-argument constructor. Both requests show loading when they start and hide it when they end.
 * They toast only on a TRUE result, and always call finish, so the screen closes on success,
 * failure or a false result.
 */
package com.valdavio.littleant.fragment.myspase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.TeachScheduleFragment_my_all_subject;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.utils.UiUtils;

import java.util.Map;

/**
 * Suppresses Android lint's ValidFragment check, which this class would otherwise trip because
 * every constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class SaveSubjectsFragment extends TeachScheduleFragment_my_all_subject {

    /**
     * Bundle key shared by newInstance, which writes it, and onAttach, which reads it.
     */
    public static final String MATERIAL_ID = "material_id";

    /**
     * Chooses the click action: null or empty means copy subjects, anything else means copy this
     * material.
     */
    private String material_id;

    /**
     * Builds a SaveSubjectsFragment for the logged-in user's id and puts the material id in
     * the arguments, so onAttach can read it back as material_id.
     */
    public static SaveSubjectsFragment newInstance(String material_id) {
        SaveSubjectsFragment fragment = new SaveSubjectsFragment(UiUtils.getContext().getLoginUsers().getColUid());
        Bundle bundle = new Bundle();
        bundle.putString(MATERIAL_ID, material_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Checked subjects keyed by subject id; only the keys are sent. It stays null when the
     * fragment is built through newInstance or the one-argument constructor, and copySubjects then
     * just closes.
     */
    private Map<Long, PushSubject> mChechedSubjects;

    public SaveSubjectsFragment(long requestUserId) {
        super(requestUserId);
    }

    public SaveSubjectsFragment(long requestUserId, Map<Long, PushSubject> mChechedSubjects) {
        super(requestUserId);
        this.mChechedSubjects = mChechedSubjects;
    }

    /**
     * Fills material_id before the list can be clicked; without arguments it stays null and clicks
     * take the subject path.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            material_id = bundle.getString(MATERIAL_ID);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "请选择备课计划";
    }

    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Concatenating with "" turns the clicked item's numeric id into the string both requests
        // expect.
        String scheduleId = "" + getItem(position).getColTsId();
        if (TextUtils.isEmpty(material_id))
            copySubjects(scheduleId);
        else
            copyMaterial(scheduleId);
    }

    /**
     * Sends the user's ident, material_id and the chosen schedule id. An error toasts the error
     * message and a null or false result closes silently.
     */
    private void copyMaterial(String scheduleId) {
        WebService.getInsance(getActivity()).copyMaterialToSchedule(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
            @Override
            public void onRequestStart() {
                showLoading();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
                finish();
            }

            @Override
            public void onResponse(QXResponse<Boolean> response) {
                dismissLoading();
                // Boolean.TRUE.equals treats a null result as failure without throwing.
                if (Boolean.TRUE.equals(response.getResult()))
                    ToastUtils.getInstance(getActivity()).show("保存成功,您可以去教学进度下面查看");
                finish();
            }
        }, UiUtils.getContext().getIdent(), material_id, scheduleId);
    }

    private void copySubjects(String scheduleId) {
        // With no subjects checked, the fragment closes without sending any request.
        if (mChechedSubjects == null || mChechedSubjects.keySet().size() == 0) {
            finish();
            return;
        }
        // Joins the keys in the map's iteration order, e.g. keys 5 and 9 give "5,9," and then
        // "5,9" after the trim below.
        String sids = "";
        for (Long key : mChechedSubjects.keySet()) {
            sids += key + ",";
        }
        // The map is non-empty here, so the trailing comma is always present and the trim always
        // runs.
        if (sids.endsWith(",")) {
            sids = sids.substring(0, sids.lastIndexOf(","));
        }
        // Sends the schedule id and the comma list; the callbacks mirror copyMaterial.
        WebService.getInsance(getActivity()).copySubjects(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
            @Override
            public void onRequestStart() {
                showLoading();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
                finish();
            }

            @Override
            public void onResponse(QXResponse<Boolean> response) {
                dismissLoading();
                if (Boolean.TRUE.equals(response.getResult()))
                    ToastUtils.getInstance(getActivity()).show("保存成功,您可以去教学进度下面查看");
                finish();
            }
        }, scheduleId + "", sids);
    }

    /**
     * 创建TeachSchedule<br>
     * <br>
     * 方法名称：createTeachSchedule<br>
     * <p>
     * 棄用
     */
    private void createTeachSchedule() {
        // Asks for a name in an EditText dialog and creates a schedule from it. A non-null result
        // is handed to the inherited addTeachSchedule with false as its second argument.
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = build.create();
        dialog.setTitle("请输入进度名称");
        final EditText edit = new EditText(getActivity());
        dialog.setView(edit);
        // The confirm action sits in the negative-button slot, so it shows where the platform
        // places negative buttons.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Trimming makes a whitespace-only entry count as empty, so it gets the
                        // warning toast instead of a request.
                        String title = edit.getText().toString().trim();
                        if (title.equals("")) {
                            ToastUtils.getInstance(getActivity()).show("请输入内容");
                        } else {
                            WebService.getInsance(getActivity()).addTeachSchedule(
                                    new ObjectRequest<TeachSchedule, QXResponse<TeachSchedule>>() {
                                        @Override
                                        public void onRequestStart() {
                                            // The dialog closes only once the request starts; the
                                            // empty-title branch leaves no request running.
                                            dialog.dismiss();
                                            showLoading();
                                        }

                                        @Override
                                        public void onResponse(QXResponse<TeachSchedule> response) {
                                            dismissLoading();
                                            // A null result just hides the loading view and adds
                                            // nothing to the list.
                                            if (response.getResult() != null) {
                                                addTeachSchedule(response.getResult(), false);
                                            }
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dismissLoading();
                                            ToastUtils.getInstance(getActivity()).show(error.getMessage());
                                        }

                                    }, App.getInstance(getActivity())
                                            .getIdent(), title);
                        }
                    }

                }
        );

        dialog.show();
    }
}
