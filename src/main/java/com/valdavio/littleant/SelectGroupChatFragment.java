/*
 * Shows a fixed list of users handed in by the caller instead of loading contacts, with the member
 * count in the title.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起群聊：列出选中的群成员（含自己），点成员按类型打开。
 */
@SuppressLint("ValidFragment")
public class SelectGroupChatFragment extends UserContactsFragment {

    private final List<Users> mUsers;

    public SelectGroupChatFragment(List<Users> users) {
        mUsers = users;
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    protected boolean searchAble() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        // The count is read on every call, so it follows the list given to the constructor, e.g.
        // three users give "发起群聊（3人）".
        return "发起群聊（" + mUsers.size() + "人）";
    }

    @Override
    protected void initUsers() {
        // The users are copied into a new list typed as Contact, which compiles because Users is a
        // Contact subtype.
        addContacts(new ArrayList<Contact>(mUsers));
    }
}
