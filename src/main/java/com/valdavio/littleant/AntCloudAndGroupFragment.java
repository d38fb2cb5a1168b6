/*
 * Group entry page: it reuses the personal space layout with no user and shows a single row that
 * opens SelfGroupChatFragment.
 */
package com.valdavio.littleant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;

/**
 * 蚁云与群组：进入我的群聊。
 */
public class AntCloudAndGroupFragment extends BaseFragment {

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = MySelfSpaceFragment.inflateSpace(inflater, container, null, null);
        MySelfSpaceFragment.addRow(root, "我的群聊", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new SelfGroupChatFragment());
            }
        });
        return root;
    }
}
