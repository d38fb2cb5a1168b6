/*
 * Shares a link with chosen friends and groups. onCreateContentView builds a column holding the
 * recipient names, an editable remark prefilled with mText, and the link text. onActivityPrepared
 * turns the title bar's right text into a Send button wired to onClick. onClick builds one content
 * string, sends one Message per usable recipient through MsgConnection, then toasts and closes the
 * screen.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.ChatGroup;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.ShareUser;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 把一个链接（标题 + 地址）连同附言发给选中的好友（toType 1）和群（toType 4），每个对象一条消息。
 */
@SuppressLint("ValidFragment")
public class NewMessageSendFragment extends BaseFragment implements View.OnClickListener {

    private final String mText;
    private final String mLinkTitle;
    private final String mUrl;
    private final List<ShareUser> mShareUsers;
    /**
     * Created in onCreateContentView and read in onClick, so sending requires the view to exist.
     */
    private EditText mEdit;

    public NewMessageSendFragment(String text, String title, String url, List<ShareUser> shareUsers) {
        mText = text;
        mLinkTitle = title;
        mUrl = url;
        mShareUsers = shareUsers;
    }

    @Override
    public String getTitle(Context context) {
        return "分享给朋友";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        // The prefix is 4 characters long, so the separator is added only from the second name on.
        // For example, names A and B give "发送给：A、B".
        StringBuilder names = new StringBuilder("发送给：");
        if (mShareUsers != null) {
            for (ShareUser s : mShareUsers) {
                // Type 1 takes the name from the chat group; any other type takes it from the
                // user. Entries without a name are left out of the list but are still sent to if
                // their group or user exists.
                String name = s.getType() == 1 ? (s.getChatGroup() == null ? null : s.getChatGroup().getName())
                        : (s.getUser() == null ? null : s.getUser().getName());
                if (name != null) {
                    names.append(names.length() > 4 ? "、" : "").append(name);
                }
            }
        }
        TextView to = new TextView(ctx);
        to.setText(names);
        column.addView(to);
        mEdit = new EditText(ctx);
        mEdit.setHint("说点什么...");
        if (mText != null) {
            mEdit.setText(mText);
        }
        column.addView(mEdit);
        TextView link = new TextView(ctx);
        link.setPadding(0, pad, 0, pad);
        // A non-null title is trimmed and put on its own line above the url. A null title shows
        // the url alone.
        link.setText((mLinkTitle == null ? "" : mLinkTitle.trim() + "\n") + mUrl);
        column.addView(link);
        return column;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setRightText("发送");
        // The right text is available only after super.onActivityPrepared has run, hence this
        // order.
        getRightText().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no recipients the screen stays open and nothing is sent.
        if (mShareUsers == null || mShareUsers.isEmpty()) {
            ToastUtils.getInstance(getActivity()).show("请选择发送对象");
            return;
        }
        String remark = mEdit.getText().toString().trim();
        // Example: remark "hi", title " Lesson " and url "u" give "hi\nLesson\nu". An empty remark
        // and a blank title give just "u".
        String content = (remark.length() > 0 ? remark + "\n" : "")
                + (mLinkTitle == null || mLinkTitle.trim().length() == 0 ? "" : mLinkTitle.trim() + "\n") + mUrl;
        // The JSON round trip builds a new Users object from the login user's serialized fields.
        // That new object is set as the sender of every message.
        Users me = JSON.parseObject(JSON.toJSONString(App.getInstance(getActivity()).getLoginUsers()), Users.class);
        for (ShareUser s : mShareUsers) {
            Message m = new Message();
            m.setCommand("message");
            m.setContent(content);
            m.setCreateTime(new Date(System.currentTimeMillis()));
            m.setFromUser(me);
            m.setState(0);
            // A fresh UUID for each message, so every recipient's copy is distinct even though the
            // content is shared.
            m.setUuid(UUID.randomUUID().toString());
            // Groups are addressed with toType 4 and the group id; users with toType 1 and their
            // colUid. Entries missing their group or user are skipped without notice, and the
            // toast still says sent.
            if (s.getType() == 1) {
                ChatGroup group = s.getChatGroup();
                if (group == null) {
                    continue;
                }
                m.setToType(4);
                m.setToId(group.getId());
                m.setToChatGroup(group);
            } else {
                if (s.getUser() == null) {
                    continue;
                }
                m.setToType(1);
                m.setToId(s.getUser().getColUid());
                m.setToUser(s.getUser());
            }
            // Each message gets its own protocol object under the key "message". The send result
            // is not checked before the toast.
            MessageProtocol protocol = new MessageProtocol("message");
            protocol.put("message", m);
            MsgConnection.getInstance(getActivity()).send(protocol);
        }
        ToastUtils.getInstance(getActivity()).show("已发送");
        finish();
    }
}
