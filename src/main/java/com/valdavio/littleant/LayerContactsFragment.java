/*
 * Contact list with an optional header that subclasses supply through three hooks. Both tap paths
 * end in onItemClick with a ShareUser: type 0 opens the user, type 1 opens the group chat, and
 * anything else does nothing.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valdavio.littleant.modle.Contact;
import com.valdavio.littleant.modle.ShareUser;
import com.valdavio.littleant.modle.Users;

/**
 * 通讯录页签：列表上方可有一个头部（hasHeaderView / onCreateHeaderView，下拉刷新时 refreshHeaderView），
 * 下面是联系人；点一项时交给 onItemClick(position, ShareUser)（0 好友，1 群聊）。
 */
public class LayerContactsFragment extends UserContactsFragment {

    public boolean hasHeaderView() {
        return false;
    }

    public View onCreateHeaderView() {
        return null;
    }

    public void refreshHeaderView() {
    }

    @Override
    public String getTitle(Context context) {
        return "联系人";
    }

    protected void onItemClick(int position, ShareUser shareUser) {
        if (shareUser.getType() == 0 && shareUser.getUser() != null) {
            openUser(this, shareUser.getUser());
        } else if (shareUser.getType() == 1 && shareUser.getChatGroup() != null) {
            startFragment(new UserChatFragment(shareUser.getChatGroup()));
        }
    }

    @Override
    protected void onItemClick(int position, Contact contact) {
        // Only Users contacts are wrapped, as type 0; other contacts are ignored.
        if (contact instanceof Users) {
            ShareUser shareUser = new ShareUser();
            shareUser.setType(0);
            shareUser.setUser((Users) contact);
            onItemClick(position, shareUser);
        }
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        if (hasHeaderView()) {
            View header = onCreateHeaderView();
            if (header != null) {
                // Added as not selectable, so taps on the header give no item click. It is added
                // before the parent's preparation runs; before KitKat, a ListView accepts header
                // views only until its adapter is set.
                mListView.addHeaderView(header, null, false);
            }
        }
        super.onActivityPrepared(savedInstanceState);
    }

    @Override
    protected void reload() {
        super.reload();
        // The header is refreshed after the list reload has been started.
        refreshHeaderView();
    }
}
