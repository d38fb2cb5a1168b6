/*
 * Shows a list of MaiUser entries added through addMaixu. The logged-in user's row uses one layout
 * and every other row uses another. Tapping the text of an unchecked row makes that user the only
 * checked one, then talks to the class session in two steps one second apart: a changeMai message
 * sent over ClazzConnection and a broadcast protocol. The order of the two steps depends on
 * whether the row belongs to the logged-in user. mAdapter and mLoginUser are set only in
 * onActivityPrepared, so addMaixu and row binding rely on it having run.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.List;

public class MaiXuFragment extends BaseFragment {
    private ListView mListView;
    private MaiXuAdapter mAdapter;
    private Users mLoginUser;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.mai_xu_layout, container, false);
        mListView = (ListView) root.findViewById(com.valdavio.littleant.teacher.R.id.list);
        return root;
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        mLoginUser = App.getInstance(getActivity()).getLoginUsers();
        mAdapter = new MaiXuAdapter();
        mListView.setAdapter(mAdapter);
    }

    public void addMaixu(List<MaiUser> users) {
        mAdapter.addAll(users);
    }

    /**
     * Users plus a checked flag that marks the row holding the mai. onMaiUserClick keeps the flag
     * set on every entry with the clicked uid and clears it on all others.
     */
    public static class MaiUser extends Users {
        private boolean checked;

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

    }

    private class MaiXuAdapter extends EXBaseAdapter<MaiUser> {


        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle convertViews per type, so a row for the
            // logged-in user is never rebound onto the layout for others, or the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            MaiUser user = (MaiUser) getItem(position);
            // Type 0 is the logged-in user's row; type 1 is any other row.
            return user.getColUid() == mLoginUser.getColUid() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder;
            // A row's views are inflated and its holder built only when nothing is recycled. A
            // recycled view already carries a holder for the matching layout in its tag.
            if (type == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.mai_item_myself_layout, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.mai_avatar = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_avatar);
                    viewHolder.mai_checked = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_checked);
                    viewHolder.mai_name = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_name);
                    viewHolder.mai_text = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_text);
                    convertView.setTag(viewHolder);
                }
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.mai_item_others_layout, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.mai_avatar = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_avatar);
                    viewHolder.mai_checked = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_checked);
                    viewHolder.mai_name = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_name);
                    viewHolder.mai_text = (TextView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.mai_text);
                    convertView.setTag(viewHolder);
                }
            }
            viewHolder = (ViewHolder) convertView.getTag();
            final MaiUser user = (MaiUser) getItem(position);
            viewHolder.mai_checked.setVisibility(user.isChecked() ? View.VISIBLE : View.INVISIBLE);
            App.getInstance(getActivity()).getBitmapUtils().display(viewHolder.mai_avatar, user.getAvatar());
            viewHolder.mai_name.setText(user.getName());
            viewHolder.mai_text.setSelected(user.isChecked());
            // The listener is replaced on every bind because recycled rows show different users.
            // Clicks on the user who is already checked do nothing.
            viewHolder.mai_text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!user.isChecked())
                        onMaiUserClick(user);

                }
            });
            return convertView;
        }

        public void onMaiUserClick(final MaiUser user) {
            // For the user's own row, the selection is marked and changeMai type 0 is sent at
            // once, then qingmai is broadcast 1000 ms later.
            if (user.getColUid() == mLoginUser.getColUid()) {// 抢麦
                ToastUtils.getInstance(getActivity()).show("抢麦");


                // Exclusive selection: every entry with the clicked uid is checked, all others are
                // unchecked, and the list redraws.
                for (MaiUser u : mAdapter.getDatas()) {
                    if (u.getColUid() == user.getColUid()) {
                        u.setChecked(true);
                    } else {
                        u.setChecked(false);
                    }
                }

                mAdapter.notifyDataSetChanged();

                JsonProtocol sendP = new JsonProtocol("changeMai");
                sendP.put("type", 0);
                ClazzConnection.getInstance(getActivity()).send(sendP);

                //清麦
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        JsonProtocol protocol = new JsonProtocol("qingmai");
                        sendBroadcast(protocol);

                    }
                }, 1000);


            } else {
                ToastUtils.getInstance(getActivity()).show("切麦");
                for (MaiUser u : mAdapter.getDatas()) {
                    if (u.getColUid() == user.getColUid()) {
                        u.setChecked(true);
                    } else {
                        u.setChecked(false);
                    }
                }
                mAdapter.notifyDataSetChanged();

                // For another user's row the order flips: qiemai is broadcast at once, and
                // changeMai type 1 carrying the chosen userId is sent after 1000 ms.
                JsonProtocol protocol = new JsonProtocol("qiemai");
                sendBroadcast(protocol);


                //  0给自己 ，1给别人
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JsonProtocol sendP = new JsonProtocol("changeMai");
                        sendP.put("type", 1);
                        sendP.put("userId", user.getColUid());
                        ClazzConnection.getInstance(getActivity()).send(sendP);
                    }
                }, 1000);


            }
        }
    }

    /**
     * Caches the four row views so that findViewById runs only when a row is inflated.
     */
    private class ViewHolder {
        public ImageView mai_avatar;
        public TextView mai_name;
        public TextView mai_text;
        public ImageView mai_checked;

    }
}
