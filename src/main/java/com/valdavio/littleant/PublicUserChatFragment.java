/*
 * Opens a UserChatFragment for the given user and adds no behaviour of its own to the parent.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;

import com.valdavio.littleant.modle.Users;

/**
 * 与公众号（colUtype SGZH）的会话：看它发来的消息，也可以回复。
 */
@SuppressLint("ValidFragment")
public class PublicUserChatFragment extends UserChatFragment {

    public PublicUserChatFragment(Users user) {
        super(user);
    }
}
