/*
 * Role page: shows the saved login user's space header and one row naming the role, which is
 * derived from the user's type code.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LoginUser;

/**
 * 角色：当前账号和它的角色（教师 / 教务管理员）。
 */
public class AdminRoleGroupFragment extends BaseFragment {

    @Override
    public String getTitle(Context context) {
        return "角色";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LoginUser user = App.getInstance(inflater.getContext()).getLoginUsers();
        String type = user == null ? "" : user.getColUtype();
        // EADM and TEAC map to display names, any other code is shown as it is, and with no user
        // the role is empty.
        String role = "EADM".equals(type) ? "教务管理员" : "TEAC".equals(type) ? "教师" : type;
        View root = MySelfSpaceFragment.inflateSpace(inflater, container, user, role);
        MySelfSpaceFragment.addRow(root, "当前角色：" + role, null);
        return root;
    }
}
