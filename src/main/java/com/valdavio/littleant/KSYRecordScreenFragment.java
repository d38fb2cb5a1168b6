/*
 * Starts a screen-recording lesson. The entered name goes into a class login on the classroom
 * WebSocket connection, and the fragment listens for the server's teacherLiveClass reply. The push
 * URL from that reply is handed to RecordScreenService in a start intent, and then the screen
 * closes. The listener is added on click and removed on the reply, on an error, or when the
 * fragment is destroyed.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.service.RecordScreenService;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.clazz.VideoTeachLoginProtocol;

/**
 * 录屏微课：填写微课名称后开一节录屏直播课（课堂连接 B1），拿到推流地址后由 RecordScreenService
 * 在后台把屏幕推上去；结束录制在通知栏里点。
 */
public class KSYRecordScreenFragment extends BaseFragment implements View.OnClickListener, OnWSListener {

    private EditText mTitle;

    @Override
    public String getTitle(Context context) {
        return "录屏微课";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; at density 2 this is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        mTitle = new EditText(inflater.getContext());
        mTitle.setHint("请输入微课名称");
        mTitle.setSingleLine(true);
        root.addView(mTitle);
        Button start = new Button(inflater.getContext());
        start.setText("开始录制");
        start.setOnClickListener(this);
        root.addView(start);
        return root;
    }

    @Override
    public void onClick(View v) {
        String title = mTitle.getText().toString().trim();
        if (title.length() == 0) {
            ToastUtils.getInstance(getActivity()).show("请输入微课名称");
            return;
        }
        showLoadingDialog();
        ClazzConnection connection = ClazzConnection.getInstance(getActivity());
        // Added before connecting, so a reply that comes right after the connect is not missed.
        connection.addWSListener(this);
        connection.connect(App.WS_URL, new VideoTeachLoginProtocol(App.getInstance(getActivity()).getLoginUsers(),
                0, title, "", "B1", "", ""));
    }

    @Override
    public void onMessage(JsonProtocol protocol) {
        // Other commands on the shared connection are ignored, and so are replies that arrive
        // after the fragment has left its activity, since the code below needs getActivity().
        if (!"teacherLiveClass".equals(protocol.getCommand()) || getActivity() == null) {
            return;
        }
        dismissLoadingDialog();
        // One reply is enough, so listening stops before the URL is checked; a missing URL ends
        // the attempt rather than waiting for another message.
        ClazzConnection.getInstance(getActivity()).removeWSListener(this);
        String pushUrl = protocol.getString("push_url");
        if (pushUrl == null || pushUrl.length() == 0) {
            ToastUtils.getInstance(getActivity()).show("没有拿到推流地址，无法录制");
            return;
        }
        Intent intent = new Intent(getActivity(), RecordScreenService.class).setAction("recordScreen");
        intent.putExtra("start", true);
        // The push URL travels under the extra key "mid", together with action recordScreen and
        // start=true.
        intent.putExtra("mid", pushUrl);
        getActivity().startService(intent);
        ToastUtils.getInstance(getActivity()).show("开始录制微课，在通知栏点击结束录制");
        finish();
    }

    @Override
    public void onWarn(String warn) {
        // A warning only clears the dialog; the listener stays, so a later teacherLiveClass reply
        // still starts recording.
        dismissLoadingDialog();
        ToastUtils.getInstance(getActivity()).show(warn);
    }

    @Override
    public void onError(String error) {
        dismissLoadingDialog();
        ClazzConnection.getInstance(getActivity()).removeWSListener(this);
        ToastUtils.getInstance(getActivity()).show(error);
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onConnect(boolean isReconnect) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the application context because getActivity() can be null by the time the fragment
        // is destroyed.
        ClazzConnection.getInstance(App.getContext()).removeWSListener(this);
    }
}
