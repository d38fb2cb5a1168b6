/*
 * Chat screen bound to one target, a user or a group, depending on which constructor was used. It
 * tells the base ChatFragment where messages go through the MessageToType it builds. Every history
 * request reads stored messages through requestStoredMessages.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.valdavio.littleant.modle.ChatGroup;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageToType;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.SaveBadgeUtils;

import java.util.List;

/**
 * 与一个用户（toType 1）或一个群（toType 4）聊天；历史消息取自本地库。
 */
@SuppressLint("ValidFragment")
public class UserChatFragment extends ChatFragment {

    /**
     * Only one of mUser and mGroup is set, by whichever constructor ran. Every method tests mUser
     * first and treats null as the group case.
     */
    private Users mUser;
    private ChatGroup mGroup;

    public UserChatFragment(Users user) {
        mUser = user;
    }

    public UserChatFragment(ChatGroup group) {
        mGroup = group;
    }

    @Override
    public String getTitle(Context context) {
        String name = mUser != null ? mUser.getName() : mGroup.getName();
        // A null name falls back to a generic label: "聊天" for a user and "群聊" for a group.
        return name == null ? (mUser != null ? "聊天" : "群聊") : name;
    }

    @Override
    protected MessageToType onCreateMessageToType() {
        MessageToType type = new MessageToType();
        // The target id depends on the kind: a user is addressed by its colUid and a group by its
        // id.
        if (mUser != null) {
            type.setType(1);
            type.setToId(mUser.getColUid());
            type.setToUser(mUser);
        } else {
            type.setType(4);
            type.setToId(mGroup.getId());
            type.setChatGroup(mGroup);
        }
        return type;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Only one-to-one chats clear the badge here; group chats skip this step. The count passed
        // is Integer.MAX_VALUE, the largest int.
        if (mUser != null) {
            // 打开会话即已读
            SaveBadgeUtils.getInstance(getActivity()).removeBadgeCount(mUser.getColUid(), Integer.MAX_VALUE);
        }
    }

    @Override
    protected void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pager) {
        // The pager is ignored, so every page request performs the same stored-message load.
        requestStoredMessages(request);
    }
}
