/*
 * Builds the list of recent conversations from locally stored messages, one row per one-to-one
 * chat or group, and keeps it current from the message socket. requestData reduces the stored
 * messages to the latest one per conversation key and hands them to the request callback, so
 * RequestFragment fills the adapter. Later, onMessage passes each pushed or sent message to
 * updateRecent, which drops that conversation's old row and re-adds the message. The socket
 * listener is registered once the activity is prepared and removed in onDestroy. Tapping a row
 * opens a group chat, a public-account chat or a user chat, depending on the message.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.modle.ChatGroup;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.DateUtil;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近会话（首页“动态”页）：本地库里每个单聊和群聊的最新一条消息，新的在前；
 * 消息 socket 上收发的消息即时更新列表，点一行进入会话。
 */
public class RecentChatFragment extends RequestFragment<Message> implements OnWSListener, AdapterView.OnItemClickListener {

    private ExSwipeRefreshLayout mPullView;
    private ListView mListView;
    private RecentAdapter mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mPullView = new ExSwipeRefreshLayout(inflater.getContext());
        mListView = new ListView(inflater.getContext());
        // The same two views are handed to RequestFragment through onCreatePullToRefreshView and
        // onCreateAbsListView, so pull-to-refresh and the footer row are wired by the parent.
        mPullView.addView(mListView);
        return mPullView;
    }

    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullView;
    }

    @Override
    protected View onCreateAbsListView() {
        return mListView;
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected boolean hasFooterView() {
        // With no footer text the list never offers "load more"; the footer row still shows
        // loading, failure and empty text.
        return false;
    }

    @Override
    protected String onCreateEmptyMessage() {
        return "暂无消息";
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        mAdapter = new RecentAdapter();
        // The adapter is set after super has taken the list and added its footer. It must exist
        // before requestFirstData: requestData answers at once, and onPageLoaded looks for this
        // adapter to fill.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        MsgConnection.getInstance(getActivity()).addWSListener(this);
        requestFirstData();
    }

    @Override
    public void onDestroy() {
        // Unregister before super so the socket stops delivering messages to a fragment being torn
        // down.
        MsgConnection.getInstance(getActivity()).removeWSListener(this);
        super.onDestroy();
    }

    @Override
    protected void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pagination) {
        // The whole store is read in one go and pagination is ignored. The result order follows
        // the stored order: removing and re-putting a key moves it to the end of the
        // LinkedHashMap, and the list is then reversed. Example: stored A(u5), B(g2), C(u5) leaves
        // the map g2→B, u5→C, and the list becomes C, B.
        long me = ChatFragment.myUid(getActivity());
        Map<String, Message> latest = new LinkedHashMap<String, Message>();
        for (Message m : ChatFragment.loadStoredMessages(getActivity())) {
            String key = key(m, me);
            if (key != null) {
                // 重新放入，使顺序跟着各会话最后一条消息走
                latest.remove(key);
                latest.put(key, m);
            }
        }
        List<Message> list = new ArrayList<Message>(latest.values());
        Collections.reverse(list);
        // The reply arrives synchronously. Because requestFirstData asks for page 1,
        // RequestFragment clears the adapter and replaces it with this list.
        request.onResponse(new QXResponse<List<Message>>(list));
    }

    /** 从本地库重新读。 */
    public void refreshRecent() {
        requestFirstData();
    }

    /**
     * Redraws rows from the current data without reading the store again. Does nothing before
     * onActivityPrepared has created the adapter.
     */
    public void refreshAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** 新消息放到最前，替换同一会话原来的那行。 */
    protected void updateRecent(Message message) {
        long me = ChatFragment.myUid(getActivity());
        String key = key(message, me);
        // Messages with no conversation key, and messages that arrive before the adapter exists,
        // are dropped.
        if (key == null || mAdapter == null) {
            return;
        }
        // Looping over a copy lets rows be removed from the live list during the loop. Every row
        // with the same key is removed, not only the first.
        for (Message m : new ArrayList<Message>(mAdapter.getDatas())) {
            if (key.equals(key(m, me))) {
                mAdapter.getDatas().remove(m);
            }
        }
        mAdapter.add(message, true);
    }

    /** 单聊 "u"+对方，群聊 "g"+群；其他消息（公屏、答疑、Biu）不在这里。 */
    private static String key(Message m, long me) {
        if ("biu_message".equals(m.getCommand())) {
            return null;
        }
        if (m.getToType() == 1) {
            return "u" + (ChatFragment.fromUid(m) == me ? m.getToId() : ChatFragment.fromUid(m));
        }
        return m.getToType() == 4 ? "g" + m.getToId() : null;
    }

    /**
     * When the other party is the recipient and the message carries no recipient object, a Users
     * holding only the uid is built. The sender branch returns getFromUser unchanged.
     */
    private static Users peer(Message m, long me) {
        if (ChatFragment.fromUid(m) != me) {
            return m.getFromUser();
        }
        Users user = m.getToUser();
        if (user == null) {
            user = new Users();
            user.setColUid(m.getToId());
        }
        return user;
    }

    /**
     * Falls back to a ChatGroup holding only the target id when the message carries no group
     * object.
     */
    private static ChatGroup group(Message m) {
        ChatGroup group = m.getToChatGroup();
        if (group == null) {
            group = new ChatGroup();
            group.setId(m.getToId());
        }
        return group;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the footer row that RequestFragment adds land at a position past the last
        // adapter item and are ignored.
        if (position >= mAdapter.getCount()) {
            return;
        }
        Message m = mAdapter.getItem(position);
        if (m.getToType() == 4) {
            startFragment(new UserChatFragment(group(m)));
            return;
        }
        Users user = peer(m, ChatFragment.myUid(getActivity()));
        // A peer whose colUtype is SGZH opens the public-account chat; any other peer opens a
        // plain user chat.
        if ("SGZH".equals(user.getColUtype())) {
            startFragment(new PublicUserChatFragment(user));
        } else {
            startFragment(new UserChatFragment(user));
        }
    }

    @Override
    public void onMessage(JsonProtocol protocol) {
        String command = protocol.getCommand();
        // Both incoming messages and my own sent ones move their conversation's row. A messageList
        // batch is applied in order, so the last message for each conversation wins.
        if ("message".equals(command) || "messageSend".equals(command)) {
            Message message = protocol.getObject("message", Message.class);
            if (message != null) {
                updateRecent(message);
            }
        } else if ("messageList".equals(command)) {
            List<Message> messages = protocol.getArray("messages", Message.class);
            if (messages != null) {
                for (Message m : messages) {
                    updateRecent(m);
                }
            }
        }
    }

    @Override
    public void onWarn(String warn) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onConnect(boolean isReconnect) {
    }

    /**
     * Each row uses the platform's two-line layout: the name and a friendly time on the first
     * line, ChatFragment.summary on the second.
     */
    private class RecentAdapter extends EXBaseAdapter<Message> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Message m = getItem(position);
            String name;
            if (m.getToType() == 4) {
                name = group(m).getName() == null ? "群聊" : group(m).getName();
            } else {
                Users user = peer(m, ChatFragment.myUid(getActivity()));
                // A peer without a name is shown by its uid.
                name = user.getName() == null ? String.valueOf(user.getColUid()) : user.getName();
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(name + "    " + DateUtil.formatPretty(m.getCreateTime(), true));
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(ChatFragment.summary(m));
            return convertView;
        }
    }
}
