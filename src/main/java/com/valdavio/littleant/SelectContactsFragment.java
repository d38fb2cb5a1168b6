/*
 * A contact list in which several people can be selected and sent back to the caller as a bundle
 * under "shareUsers" when the right title-bar text is tapped. The type given to the constructor is
 * fixed for the fragment's life and changes only the filter and the title: in type 1 contacts
 * whose utype starts with SGZH are rejected, in any other type every contact is accepted.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.ShareUser;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 多选联系人，点“确定”后 finishForResult 带回 "shareUsers"（ArrayList&lt;ShareUser&gt;，type 0 为用户）。
 * type 0：分享给朋友；type 1：发起群聊（不含公众号）。
 */
@SuppressLint("ValidFragment")
public class SelectContactsFragment extends UserContactsFragment {

    private final int mType;

    public SelectContactsFragment(int type) {
        mType = type;
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    protected boolean selectAble() {
        return true;
    }

    @Override
    protected boolean searchAble() {
        return false;
    }

    @Override
    protected boolean accept(Users user) {
        // The order of the checks matters: any type other than 1 accepts at once, and the null
        // check runs before startsWith, so a user with no utype is accepted instead of throwing.
        return mType != 1 || user.getColUtype() == null || !user.getColUtype().startsWith("SGZH");
    }

    @Override
    public String getTitle(Context context) {
        return mType == 1 ? "发起群聊" : "选择联系人";
    }

    @Override
    protected void onItemClick(int position, Contact contact) {
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setRightText("确定");
        getRightText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ShareUser> shareUsers = new ArrayList<ShareUser>();
                // Each selected position becomes one ShareUser of type 0 that wraps the adapter
                // item at that position, cast to Users; the list keeps the order the adapter
                // reports.
                for (int position : mAdapter.getSelectedPositions()) {
                    ShareUser shareUser = new ShareUser();
                    shareUser.setType(0);
                    shareUser.setUser((Users) mAdapter.getItem(position));
                    shareUsers.add(shareUser);
                }
                // With nothing selected a toast asks for a choice, the screen stays open and no
                // result is returned.
                if (shareUsers.isEmpty()) {
                    ToastUtils.getInstance(getActivity()).show("请选择联系人");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("shareUsers", shareUsers);
                finishForResult(bundle);
            }
        });
    }
}
