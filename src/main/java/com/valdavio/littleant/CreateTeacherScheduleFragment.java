/*
 * A form with a single name field. Tapping the "保存" text on the right of the title bar validates
 * the trimmed name and sends addTeachSchedule with the app's ident. On success it shows a toast
 * and finishes; on failure the form stays open so the user can try again.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.TeachSchedule;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;

/**
 * 新建教学进度：输入名称后 addTeachSchedule，成功即关闭（打开者在 finish 里刷新列表）。
 */
public class CreateTeacherScheduleFragment extends BaseFragment implements View.OnClickListener {

    private EditText mTitle;

    @Override
    public String getTitle(Context context) {
        return "新建教学进度";
    }

    @Override
    protected boolean hasCreateNotes() {
        return false;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        mTitle = new EditText(inflater.getContext());
        mTitle.setHint("请输入教学进度名称");
        mTitle.setSingleLine(true);
        root.addView(mTitle, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // The save action is the title bar's right-hand text, wired to this fragment's onClick.
        setRightText("保存");
        getRightText().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimming makes a name of only spaces count as empty, so "  " becomes "" and the prompt
        // toast is shown.
        String title = mTitle.getText().toString().trim();
        if (title.length() == 0) {
            ToastUtils.getInstance(getActivity()).show("请输入教学进度名称");
            return;
        }
        WebService.getInsance(getActivity()).addTeachSchedule(new ObjectRequest<TeachSchedule, QXResponse<TeachSchedule>>() {
            @Override
            public void onRequestStart() {
                showLoadingDialog(false);
            }

            @Override
            public void onResponse(QXResponse<TeachSchedule> response) {
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show("创建成功");
                // Finishing returns to the opener without passing any result.
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                // Shows the server's message when there is one, otherwise a generic failure text.
                ToastUtils.getInstance(getActivity()).show(error.getMessage() == null ? "创建失败" : error.getMessage());
            }
        }, App.getInstance(getActivity()).getIdent(), title);
    }
}
