/*
 * Builds a teacher's space screen: inflateSpace fills a header with avatar, name and an info line,
 * and addRow appends tappable rows below it. The rows open that teacher's plans and question bank
 * by uid. A message row is added only when the shown user is not the logged-in one, which isMe
 * decides by comparing colUid. Other screens call the two static helpers to get the same header
 * and row layout.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Users;

/**
 * 老师的空间：头像、姓名，进入该老师的教案（TeachScheduleFragment_teachplan）和题库
 * （TeachScheduleFragment_my_all_subject）；不是自己时可发消息。
 * 静态的 inflateSpace / addRow 供其他“头部 + 选项”界面共用。
 */
@SuppressLint("ValidFragment")
public class MySelfSpaceFragment extends BaseFragment {

    /**
     * The user whose space is shown. getTitle and onCreateContentView dereference it whenever
     * isMe() is false, so it must be non-null.
     */
    protected final Users mUsers;

    public MySelfSpaceFragment(Users users) {
        mUsers = users;
    }

    /**
     * Returns false when nobody is logged in or mUsers is null. Otherwise the result depends only
     * on matching colUid, not on object identity.
     */
    private boolean isMe() {
        Users me = App.getInstance(App.getContext()).getLoginUsers();
        return me != null && mUsers != null && me.getColUid() == mUsers.getColUid();
    }

    @Override
    public String getTitle(Context context) {
        // A Users built from a uid alone has a null name, so it gets the generic title even for
        // another teacher.
        return isMe() || mUsers.getName() == null ? "个人空间" : mUsers.getName() + "的空间";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflateSpace(inflater, container, mUsers, "老师");
        // Copied into a final local so the anonymous listeners can use it. Rows appear in the
        // order they are added: plans, question bank, then message.
        final long uid = mUsers.getColUid();
        addRow(root, "教案", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new PlansFragment(uid));
            }
        });
        addRow(root, "题库", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new TeachScheduleFragment_my_all_subject(uid));
            }
        });
        // In your own space the message row is left out, so it holds only the two rows.
        if (!isMe()) {
            addRow(root, "发消息", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragment(new DetailUserChatFragment(mUsers));
                }
            });
        }
        return root;
    }

    /**
     * 该老师的教案（带标题）。
     */
    @SuppressLint("ValidFragment")
    public static class PlansFragment extends TeachScheduleFragment_teachplan {
        /**
         * Passes the uid straight to the plan list. The only change from the parent is the fixed
         * title below.
         */
        public PlansFragment(long uid) {
            super(uid);
        }

        @Override
        public String getTitle(Context context) {
            return "教案";
        }
    }

    /**
     * 头部显示 user（null 时不显示头部），info 为姓名下的一行字。
     */
    static View inflateSpace(LayoutInflater inflater, ViewGroup container, Users user, String info) {
        // Inflated with attachToRoot false because callers return this view as their content view.
        View root = inflater.inflate(R.layout.fragment_myselfspacefragment, container, false);
        // Without a user only the header is hidden. The rows container stays, so addRow still
        // works on this root.
        if (user == null) {
            root.findViewById(R.id.space_header).setVisibility(View.GONE);
            return root;
        }
        ImageView avatar = (ImageView) root.findViewById(R.id.space_avatar);
        // The stock icon is set first. It stays as the placeholder when the user has no avatar
        // address or the load does not replace it.
        avatar.setImageResource(android.R.drawable.ic_menu_myplaces);
        if (user.getAvatar() != null) {
            App.getInstance(inflater.getContext()).getBitmapUtils().display(avatar, user.getAvatar());
        }
        ((TextView) root.findViewById(R.id.space_name)).setText(user.getName());
        ((TextView) root.findViewById(R.id.space_info)).setText(info);
        return root;
    }

    /**
     * 在选项区加一行；listener 为 null 时只显示文字。
     */
    static TextView addRow(View root, String text, View.OnClickListener listener) {
        // root must contain space_rows, which means it should come from inflateSpace.
        LinearLayout rows = (LinearLayout) root.findViewById(R.id.space_rows);
        TextView row = new TextView(root.getContext());
        // 14dp converted to pixels. For example, density 2.0 gives 28px on every side.
        int pad = (int) (14 * root.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        row.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        row.setBackgroundColor(Color.WHITE);
        row.setText(text);
        // With a null listener, tapping the row does nothing.
        row.setOnClickListener(listener);
        // -1 is match_parent width and -2 is wrap_content height. The 1px bottom margin leaves a
        // thin gap between consecutive rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = 1;
        rows.addView(row, lp);
        return row;
    }
}
