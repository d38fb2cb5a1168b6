/*
 * Lists only the contacts whose utype equals TEAC, under its own title and with an action bar.
 */
package com.valdavio.littleant;

import android.content.Context;

import com.valdavio.littleant.modle.Users;

/**
 * 老师空间：联系人中的老师，点开进入该老师的空间。
 */
public class SiftTeacherFragment extends UserContactsFragment {

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    protected boolean accept(Users user) {
        // Calling equals on the literal means a contact with a null utype is rejected instead of
        // throwing.
        return "TEAC".equals(user.getColUtype());
    }

    @Override
    public String getTitle(Context context) {
        return "老师空间";
    }
}
