/*
 * Shows one student's space on the shared layout from MySelfSpaceFragment.inflateSpace, then adds
 * one row that opens a chat with that student.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Users;

/**
 * 学生的空间：头像、姓名，可给学生发消息。
 */
@SuppressLint("ValidFragment")
public class StudentSelfSpaceFragment extends BaseFragment {

    private final Users mUsers;

    public StudentSelfSpaceFragment(Users users) {
        mUsers = users;
    }

    @Override
    public String getTitle(Context context) {
        // A null name falls back to a generic title; otherwise the name is put before the suffix,
        // e.g. a name X gives "X的空间".
        return mUsers.getName() == null ? "学生空间" : mUsers.getName() + "的空间";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = MySelfSpaceFragment.inflateSpace(inflater, container, mUsers, "学生");
        MySelfSpaceFragment.addRow(root, "发消息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same Users object given to the constructor is passed on to the chat screen.
                startFragment(new UserChatFragment(mUsers));
            }
        });
        return root;
    }
}
