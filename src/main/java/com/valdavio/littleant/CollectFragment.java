/*
 * Same favourites screen as CollectListFragment, but the title uses the given user's name with
 * "的收藏"; it falls back to "我的收藏" when the user or the name is null.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valdavio.littleant.modle.Users;

/**
 * 某个用户的收藏（同 CollectListFragment，标题带上用户）。
 */
@SuppressLint("ValidFragment")
public class CollectFragment extends CollectListFragment {

    private final Users mUsers;

    public CollectFragment(Users users) {
        mUsers = users;
    }

    @Override
    public String getTitle(Context context) {
        return mUsers == null || mUsers.getName() == null ? "我的收藏" : mUsers.getName() + "的收藏";
    }
}
