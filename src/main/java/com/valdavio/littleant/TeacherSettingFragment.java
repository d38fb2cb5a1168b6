/*
 * Builds the settings screen on the shared space layout with rows for changing the password,
 * toggling the message prompt and logging out. The prompt row reads its label from App each time,
 * so after a toggle it shows the stored value. Logging out only sends the finishSignleActivity
 * broadcast, limited to this app's package, after the user confirms a dialog.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LoginUser;

/**
 * 设置：当前账号，修改密码，消息弹窗提醒开关（App.setMessagePrompt），退出登录
 * （发 "finishSignleActivity" 广播，由 MainActivity 断开连接、清除用户并回到 LoginActivity）。
 */
public class TeacherSettingFragment extends BaseFragment {

    @Override
    public String getTitle(Context context) {
        return "设置";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LoginUser user = App.getInstance(inflater.getContext()).getLoginUsers();
        // With no logged-in user the subtitle is empty instead of showing an account.
        View root = MySelfSpaceFragment.inflateSpace(inflater, container, user, user == null ? "" : "账号：" + user.getColAccount());
        MySelfSpaceFragment.addRow(root, "修改密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new TeacherChangePassWordFragment());
            }
        });
        // The listener is set after the row is created because it needs the returned TextView to
        // update its own label.
        final TextView prompt = MySelfSpaceFragment.addRow(root, promptText(), null);
        prompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = App.getInstance(getActivity());
                // Any value other than close is switched to close, so only the close state turns
                // to open.
                app.setMessagePrompt(app.getMessagePrompt() == App.MESSAGE_PROMPT_CLOSE
                        ? App.MESSAGE_PROMPT_OPEN : App.MESSAGE_PROMPT_CLOSE);
                prompt.setText(promptText());
            }
        });
        MySelfSpaceFragment.addRow(root, "退出登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog("确定退出当前账号吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setPackage keeps the broadcast inside this app.
                        getActivity().sendBroadcast(new Intent("finishSignleActivity").setPackage(getActivity().getPackageName()));
                    }
                });
            }
        });
        return root;
    }

    private String promptText() {
        // The label shows "关" only when the stored value equals close and "开" for any other value.
        return "消息弹窗提醒：" + (App.getInstance(App.getContext()).getMessagePrompt() == App.MESSAGE_PROMPT_CLOSE ? "关" : "开");
    }
}
