/*
 * Friends list: UserContactsFragment's contacts, keeping only users whose type is null or does not
 * start with "SGZH".
 */
package com.valdavio.littleant;

import android.content.Context;

import com.valdavio.littleant.modle.Users;

/**
 * 我的好友：本地联系人中除公众号以外的人，点开按类型进入空间或聊天。
 */
public class ContactNewFragment extends UserContactsFragment {

    @Override
    protected boolean accept(Users user) {
        return user.getColUtype() == null || !user.getColUtype().startsWith("SGZH");
    }

    @Override
    public String getTitle(Context context) {
        return "我的好友";
    }
}
