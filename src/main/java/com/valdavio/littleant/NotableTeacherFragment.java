/*
 * Opens a teacher space from a uid alone. teacher() reuses the login user when the uid matches.
 * Otherwise it builds a Users with only colUid and type "TEAC", whose null name makes the space
 * show the generic title.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

import com.valdavio.littleant.modle.Users;

/**
 * 按 uid 打开老师的空间（自己的 uid 时用登录用户的资料）。
 */
@SuppressLint("ValidFragment")
public class NotableTeacherFragment extends MySelfSpaceFragment {

    public NotableTeacherFragment(long uid) {
        super(teacher(uid));
    }

    private static Users teacher(long uid) {
        Users me = App.getInstance(App.getContext()).getLoginUsers();
        if (me != null && me.getColUid() == uid) {
            return me;
        }
        Users users = new Users();
        users.setColUid(uid);
        users.setColUtype("TEAC");
        return users;
    }
}
