/*
 * Finds the logged-in teacher's class that was never closed, shows its class code and class
 * number, and closes it on request. load calls getDisconnectedClass with the user's colUid and
 * stores the result in mClass. That field decides whether the close button shows and supplies the
 * ids sent to closeVirtureClass. After a successful close, load runs again, so the screen follows
 * the server's new answer.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.DisconnectedVclass;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ToastUtils;

/**
 * 关闭课堂：显示老师还没有结束的课堂，可以把它关掉。
 */
public class CloseVideoClassFragment extends BaseFragment implements View.OnClickListener {

    private TextView mInfo;
    private Button mClose;
    /**
     * Null before the first response and when the server reports no open class. onClick does
     * nothing while it is null.
     */
    private DisconnectedVclass mClass;

    @Override
    public String getTitle(Context context) {
        return "关闭课堂";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        mInfo = new TextView(inflater.getContext());
        mInfo.setTextSize(16);
        root.addView(mInfo);
        mClose = new Button(inflater.getContext());
        mClose.setText("关闭课堂");
        // Hidden until a response reports an open class.
        mClose.setVisibility(View.GONE);
        mClose.setOnClickListener(this);
        root.addView(mClose);
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        load();
    }

    private void load() {
        WebService.getInsance(getActivity()).getDisconnectedClass(new ObjectRequest<DisconnectedVclass, QXResponse<DisconnectedVclass>>() {
            @Override
            public void onRequestStart() {
                showLoadingDialog();
            }

            @Override
            public void onResponse(QXResponse<DisconnectedVclass> response) {
                dismissLoadingDialog();
                // A null result means there is no open class, so the button is hidden again.
                mClass = response.getResult();
                if (mClass == null) {
                    mInfo.setText("没有未关闭的课堂");
                    mClose.setVisibility(View.GONE);
                } else {
                    mInfo.setText("未关闭的课堂：班级 " + mClass.getClassCode() + "，课堂编号 " + vid(mClass));
                    mClose.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                mInfo.setText("获取课堂失败");
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
            }
        }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid());
    }

    /**
     * Uses the live info's vid when live info exists and the class's own vid otherwise. For
     * example, with live info vid 7 and class vid 5 the result is 7.
     */
    private static long vid(DisconnectedVclass c) {
        return c.getLiveInfo() == null ? c.getVid() : c.getLiveInfo().getVid();
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks that arrive before a class has been loaded.
        if (mClass == null) {
            return;
        }
        WebService.getInsance(getActivity()).closeVirtureClass(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
            @Override
            public void onRequestStart() {
                showLoadingDialog();
            }

            @Override
            public void onResponse(QXResponse<Boolean> response) {
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show("课堂已关闭");
                // Reloading refreshes the text and the button's visibility from the server's state
                // after the close.
                load();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
            }
        }, "" + mClass.getUserId(), "" + vid(mClass));
    }
}
