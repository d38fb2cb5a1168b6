/*
 * Runs one chat screen: a message list fed by history from the subclass's requestData and by live
 * commands from the MsgConnection socket, plus an input bar that builds and sends text,
 * expression, photo and voice messages. Every incoming or locally shown message goes through
 * showMessage, which uses the message uuid to either replace an existing row or append a new one.
 * isOfConversation is the shared filter that decides which socket and stored messages belong to
 * the conversation returned by onCreateMessageToType. Attachment messages are saved locally, shown
 * at once with their local file path, uploaded, and only then sent with the server address.
 * onActivityPrepared registers the listeners and starts the history load, and onDestroy removes
 * them.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.android.volley.VolleyError;
import com.keyboard.bean.EmoticonBean;
import com.keyboard.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.ExpressionItem;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageAttachMent;
import com.valdavio.littleant.modle.MessageToType;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.AudioPlayer;
import com.valdavio.littleant.utils.DateUtil;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.RecordLinearLayout;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.message.AudioMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.ImageMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 聊天界面基类：消息列表 + 输入栏（文字、图片、录音、表情）。子类给出会话对象（onCreateMessageToType）
 * 和历史消息（requestData）。消息经消息 socket 发出并存入本地库；图片和语音先上传再发送。
 */
public abstract class ChatFragment extends BaseFragment implements OnWSListener, BaseFragment.OnBroadcastRecieverListener {

    protected ListView mList;
    protected ChatAdapter mAdapter;
    /** 列表顶部的“正在加载”行。 */
    protected View headView;
    protected InputToolbar mToolbar;
    private TextView mLoadingText;
    private TextView mEmptyView;
    /**
     * Starts true, so the empty view stays hidden until hideLoadingHeaderView runs after the first
     * history response or error.
     */
    private boolean mLoading = true;
    /**
     * Once set by dismissEmptyView it is never reset here, so the empty view stays hidden for the
     * life of the fragment.
     */
    private boolean mEmptyDismissed;
    /**
     * Non-null only when isRegisterLayoutChangeReceiver returned true at prepare time; onDestroy
     * checks this before unregistering.
     */
    private BroadcastReceiver mLayoutReceiver;

    /** 会话对象：type 1 用户，3 课堂公屏，4 群聊，5 答疑；null 表示只做输入。 */
    protected abstract MessageToType onCreateMessageToType();

    /**
     * Implementations must answer through request.onResponse or request.onErrorResponse, because
     * only those hide the loading header; requestStoredMessages is a ready-made synchronous answer
     * from the local database.
     */
    protected abstract void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pager);

    protected boolean isShowExpressionButton() {
        return true;
    }

    protected boolean isTransparent() {
        return false;
    }

    /** true 时收到 "layoutChanged" 广播就调用 configChangeLayout。 */
    public boolean isRegisterLayoutChangeReceiver() {
        return false;
    }

    protected void configChangeLayout() {
        scrollToBottom();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_chat, container, false);
        // Subclasses that return true from isTransparent let the screen behind show through
        // instead of a white page.
        root.setBackgroundColor(isTransparent() ? Color.TRANSPARENT : Color.WHITE);
        mList = (ListView) root.findViewById(R.id.chat_list);
        mEmptyView = (TextView) root.findViewById(R.id.chat_empty);
        // The header is built in code and added before setAdapter; passing isSelectable false
        // keeps taps on it from being treated as item clicks.
        FrameLayout head = new FrameLayout(inflater.getContext());
        mLoadingText = new TextView(inflater.getContext());
        mLoadingText.setText("正在加载...");
        mLoadingText.setTextColor(Color.GRAY);
        mLoadingText.setGravity(Gravity.CENTER);
        mLoadingText.setPadding(0, 16, 0, 16);
        head.addView(mLoadingText, new FrameLayout.LayoutParams(-1, -2));
        headView = head;
        mList.addHeaderView(headView, null, false);
        mAdapter = new ChatAdapter();
        // Every notifyDataSetChanged, including those from add and from history merging,
        // re-evaluates whether the empty view should show.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        });
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition already accounts for the header offset, and the header maps to
                // no data, so the instanceof check filters it out.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Message) {
                    onMessageClick((Message) item);
                }
            }
        });
        mToolbar = new InputToolbar(root.findViewById(R.id.tool_bar));
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Paired with removeWSListener in onDestroy; without the removal the connection would keep
        // calling into a destroyed fragment.
        MsgConnection.getInstance(getActivity()).addWSListener(this);
        addOnBroadcastRecieverListener(this);
        if (isRegisterLayoutChangeReceiver()) {
            mLayoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    configChangeLayout();
                }
            };
            IntentFilter filter = new IntentFilter("layoutChanged");
            // From API level 33 a runtime-registered receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED limits "layoutChanged" to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(mLayoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(mLayoutReceiver, filter);
            }
        }
        // Only the first page is requested; nothing here asks for later pages.
        Pagination pager = new Pagination();
        pager.setPageNo(1);
        requestData(new ObjectRequest<Message, QXResponse<List<Message>>>() {
            @Override
            public void onResponse(QXResponse<List<Message>> response) {
                List<Message> loaded = response == null ? null : response.getResult();
                if (loaded != null) {
                    // 历史在前；加载期间已从 socket 到达的消息保留在后面
                    int at = 0;
                    for (Message m : loaded) {
                        if (indexOf(m.getUuid()) < 0) {
                            mAdapter.getDatas().add(at++, m);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Runs even when the response or its result is null, so the loading text never
                // stays visible after a reply.
                hideLoadingHeaderView();
                scrollToBottom();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the list keeps whatever socket messages arrived and the empty view may
                // appear.
                hideLoadingHeaderView();
            }
        }, pager);
    }

    @Override
    public void onDestroy() {
        MsgConnection.getInstance(getActivity()).removeWSListener(this);
        // getActivity can already be null this late, and unregistering needs the same activity
        // that registered the receiver.
        if (mLayoutReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(mLayoutReceiver);
            mLayoutReceiver = null;
        }
        // Stops any voice message still playing after the screen goes away.
        AudioPlayer.getInstance().stopPlay();
        super.onDestroy();
    }

    public void hideLoadingHeaderView() {
        mLoading = false;
        if (mLoadingText != null) {
            mLoadingText.setVisibility(View.GONE);
        }
        updateEmptyView();
    }

    public void dismissEmptyView() {
        mEmptyDismissed = true;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView != null) {
            // Example: history loaded, not dismissed, and zero messages gives VISIBLE; any single
            // message or a still-pending load gives GONE.
            boolean show = !mEmptyDismissed && !mLoading && mAdapter.getCount() == 0;
            mEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void scrollToBottom() {
        if (mList != null) {
            mList.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after the list has laid out the new data; getCount
                    // includes the header row, so count minus one is the last row, or the header
                    // itself when there are no messages.
                    mList.setSelection(mList.getCount() - 1);
                }
            });
        }
    }

    // ---------- 收消息 ----------

    @Override
    public void onMessage(JsonProtocol protocol) {
        String command = protocol.getCommand();
        // message is a new incoming message, messageSend is the server's echo of one we sent, and
        // messageSendFailed carries one that failed; all three are matched to rows by uuid.
        if ("message".equals(command) || "messageSend".equals(command) || "messageSendFailed".equals(command)) {
            Message message = protocol.getObject("message", Message.class);
            if (message != null && isOfConversation(message, onCreateMessageToType(), myUid(getActivity()))) {
                // State 1 is the failed state that the adapter shows with the chat_item_state
                // marker.
                if ("messageSendFailed".equals(command)) {
                    message.setState(1);
                }
                showMessage(message);
            }
        } else if ("messageList".equals(command)) {
            // A batch of messages; each one is filtered separately, so a batch can mix
            // conversations.
            List<Message> messages = protocol.getArray("messages", Message.class);
            if (messages != null) {
                for (Message m : messages) {
                    if (isOfConversation(m, onCreateMessageToType(), myUid(getActivity()))) {
                        showMessage(m);
                    }
                }
            }
        }
    }

    @Override
    public void onWarn(String warn) {
        // Warnings from the connection are shown to the user as a toast.
        ToastUtils.getInstance(getActivity()).show(warn);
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

    /** 应用内广播（sendBroadcast(JsonProtocol)），子类按需处理。 */
    @Override
    public void onReceive(JsonProtocol data) {
    }

    /** 同一 uuid 的消息替换原行（服务器回执、发送失败），否则加到末尾。 */
    private void showMessage(Message message) {
        // Example: when the server echoes a voice message that was shown locally with the same
        // uuid, the row is replaced in place with the echoed copy instead of appearing twice.
        int index = indexOf(message.getUuid());
        if (index >= 0) {
            mAdapter.getDatas().set(index, message);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.add(message);
            scrollToBottom();
        }
    }

    private int indexOf(String uuid) {
        List<Message> datas = mAdapter.getDatas();
        for (int i = 0; i < datas.size(); i++) {
            // A null uuid never matches, so messages without a uuid are always appended.
            if (uuid != null && uuid.equals(datas.get(i).getUuid())) {
                return i;
            }
        }
        return -1;
    }

    private void onMessageClick(Message message) {
        MessageAttachMent attachment = message.getAttachment();
        // Only voice attachments respond to taps, and expression messages are excluded even if
        // they carry an attachment.
        if (attachment != null && attachment.getType() == 2 && message.getExpressionItem() == null) {
            AudioPlayer player = AudioPlayer.getInstance();
            // Tapping the clip that is playing stops it; tapping any other voice row starts that
            // one.
            if (player.isPlaying() && attachment.getAddress() != null && attachment.getAddress().equals(player.getPlayUrl())) {
                player.stopPlay();
            } else {
                player.startPlay(attachment.getAddress(), null);
            }
        }
    }

    // ---------- 发消息 ----------

    protected void sendMessageProtocol(MessageProtocol protocol) {
        // Text and expression messages go straight to the socket without local saving or upload.
        MsgConnection.getInstance(getActivity()).send(protocol);
    }

    protected void sendImageMessageProtocol(ImageMessageProtocol protocol) {
        uploadAndSend(protocol);
    }

    protected void sendAudioMessageProtocol(AudioMessageProtocol protocol) {
        uploadAndSend(protocol);
    }

    /** 先存本地，附件上传到 UPLOAD_URL_NEW 后换成服务器地址再发出；上传失败记为发送失败（state 1）。 */
    private void uploadAndSend(final MessageProtocol protocol) {
        // At this point the attachment address is a local file path set by
        // createAttachmentMessage.
        final Message message = protocol.getObject("message", Message.class);
        final Context ctx = getActivity().getApplicationContext();
        // Saved before the upload so the message is in the local store even when the upload fails.
        BusinessService.getInstance(ctx).saveMessage(message);
        RequestParams params = new RequestParams();
        // The file at the local path is posted as multipart field "file".
        params.addBodyParameter("file", new File(message.getAttachment().getAddress()));
        new HttpUtils().send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> res) {
                // The response body is taken as the uploaded file's address; a null body becomes
                // an empty address.
                String url = res.result == null ? "" : res.result.trim();
                // A deep copy through JSON, so only the copy gets the server address while the
                // message object read from the protocol keeps its local path.
                Message sent = JSON.parseObject(JSON.toJSONString(message, SerializerFeature.DisableCircularReferenceDetect), Message.class);
                sent.getAttachment().setAddress(url);
                // The stored row, found by uuid, gets the server address so later loads from the
                // database use it.
                BusinessService.getInstance(ctx).updateMessageAttachMentPathByUUID(url, message.getUuid());
                protocol.put("message", sent);
                // Uses the application context captured earlier because the fragment may have been
                // detached by the time the upload finishes.
                MsgConnection.getInstance(ctx).send(protocol);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Both the stored row and the in-memory message are marked state 1 so the failure
                // survives reloads.
                BusinessService.getInstance(ctx).updateMessageState(message.getUuid(), 1);
                message.setState(1);
                // The list and toast are only touched while the fragment is still attached.
                if (getActivity() != null) {
                    mAdapter.notifyDataSetChanged();
                    ToastUtils.getInstance(ctx).show("发送失败");
                }
            }
        });
    }

    /** 发给当前会话的新消息（发送人不带账号密码）。 */
    private Message createMessage(String content) {
        // onCreateMessageToType must not return null here, since its fields are read right away.
        MessageToType to = onCreateMessageToType();
        Message m = new Message();
        m.setCommand("message");
        m.setContent(content);
        m.setCreateTime(new Date(System.currentTimeMillis()));
        // The login user is converted through JSON into a Users object, keeping only the fields
        // Users has.
        m.setFromUser(JSON.parseObject(JSON.toJSONString(App.getInstance(getActivity()).getLoginUsers()), Users.class));
        m.setState(0);
        m.setToType(to.getType());
        m.setToId(to.getToId());
        m.setToUser(to.getToUser());
        m.setToChatGroup(to.getChatGroup());
        // A fresh uuid is what lets the server's echo replace the local row in showMessage.
        m.setUuid(UUID.randomUUID().toString());
        return m;
    }

    private Message createAttachmentMessage(String path, int type) {
        // Attachment messages carry empty text; the attachment type decides how they are shown.
        Message m = createMessage("");
        MessageAttachMent attachment = new MessageAttachMent();
        attachment.setAddress(path);
        attachment.setType(type);
        // The attachment shares the message's time and sender.
        attachment.setCreateTime(m.getCreateTime());
        attachment.setUser(m.getFromUser());
        m.setAttachment(attachment);
        return m;
    }

    // ---------- 输入栏回调 ----------

    public void OnTextChanged(String s) {
    }

    public void OnKeyBoardStateChange(int state, int keyBoadHeight) {
        scrollToBottom();
    }

    public void OnSendBtnClick(String msg) {
        // Blank or whitespace-only input is ignored, matching the send button being disabled for
        // it.
        if (msg == null || msg.trim().length() == 0) {
            return;
        }
        // The message is not added to the list here; it appears when the connection reports it
        // back through onMessage.
        MessageProtocol protocol = new MessageProtocol("message");
        protocol.put("message", createMessage(msg));
        sendMessageProtocol(protocol);
    }

    public void onSendGifClick(EmoticonBean bean) {
        // The text stays as a readable fallback, while the expression item supplies the picture
        // shown in the row.
        Message m = createMessage("表情");
        ExpressionItem item = new ExpressionItem();
        item.setId(bean.getExpressionItemId());
        item.setAddress(bean.getIconUri());
        m.setExpressionItem(item);
        MessageProtocol protocol = new MessageProtocol("message");
        protocol.put("message", m);
        sendMessageProtocol(protocol);
    }

    protected void onFinishedRecord(String audiourl) {
        // Type 2 marks a voice attachment; the row is shown right away with the local recording
        // path while the upload runs.
        Message m = createAttachmentMessage(audiourl, 2);
        AudioMessageProtocol protocol = new AudioMessageProtocol("message");
        protocol.put("message", m);
        sendAudioMessageProtocol(protocol);
        showMessage(m);
    }

    /** 图片选择（PhotoSelectorActivity）的结果：每张图一条消息。 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one that returns no data leaves the list unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<PhotoModel> photos = (List<PhotoModel>) data.getSerializableExtra("photos");
        if (photos == null) {
            return;
        }
        for (PhotoModel photo : photos) {
            // Type 1 marks an image; each selected photo gets its own message, upload and row.
            Message m = createAttachmentMessage(photo.getOriginalPath(), 1);
            ImageMessageProtocol protocol = new ImageMessageProtocol("message");
            protocol.put("message", m);
            sendImageMessageProtocol(protocol);
            showMessage(m);
        }
    }

    // ---------- 本地消息 ----------

    /** 本地库里当前用户的全部消息，按时间先后。 */
    public static List<Message> loadStoredMessages(Context context) {
        // With a null context an empty list is returned instead of querying.
        List<Message> list = new ArrayList<Message>();
        if (context == null) {
            return list;
        }
        Cursor cursor = BusinessService.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT json FROM message WHERE owner = ?", new String[]{String.valueOf(myUid(context))});
        try {
            while (cursor.moveToNext()) {
                list.add(JSON.parseObject(cursor.getString(0), Message.class));
            }
        } finally {
            cursor.close();
        }
        // Compares with less-than instead of subtraction, so very large time values cannot
        // overflow; a message without a time counts as 0 and sorts first.
        Collections.sort(list, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                long x = a.getCreateTime() == null ? 0 : a.getCreateTime().getTime();
                long y = b.getCreateTime() == null ? 0 : b.getCreateTime().getTime();
                return x < y ? -1 : (x == y ? 0 : 1);
            }
        });
        return list;
    }

    /** 用本地库里本会话的消息回答 requestData。 */
    protected void requestStoredMessages(ObjectRequest<Message, QXResponse<List<Message>>> request) {
        // Filters the current user's stored messages down to this conversation, keeping their time
        // order.
        List<Message> list = new ArrayList<Message>();
        MessageToType to = onCreateMessageToType();
        long me = myUid(getActivity());
        for (Message m : loadStoredMessages(getActivity())) {
            if (isOfConversation(m, to, me)) {
                list.add(m);
            }
        }
        // Answers synchronously, so the loading header is hidden before requestData returns.
        request.onResponse(new QXResponse<List<Message>>(list));
    }

    static long myUid(Context context) {
        // 0 stands for no context or no logged-in user.
        LoginUser user = context == null ? null : App.getInstance(context).getLoginUsers();
        return user == null ? 0 : user.getColUid();
    }

    static long fromUid(Message m) {
        // A message without a sender counts as user 0.
        return m.getFromUser() == null ? 0 : m.getFromUser().getColUid();
    }

    /** 单聊看双方，其余看 toType 和 toId。 */
    static boolean isOfConversation(Message m, MessageToType to, long me) {
        // Messages whose command is "biu_message" are never part of a conversation.
        if (to == null || m.getToType() != to.getType() || "biu_message".equals(m.getCommand())) {
            return false;
        }
        // Example: me 7 chatting with user 9, so a message from 7 to 9 or from 9 to 7 matches, but
        // one from 9 to 8 does not.
        if (to.getType() == 1) {
            return (fromUid(m) == me && m.getToId() == to.getToId()) || (fromUid(m) == to.getToId() && m.getToId() == me);
        }
        // For the other types the target id alone decides, whoever the sender is.
        return m.getToId() == to.getToId();
    }

    /** 列表里的一行摘要。 */
    static String summary(Message m) {
        // Checked first, so an expression message reads as an expression even if it also has an
        // attachment.
        if (m.getExpressionItem() != null) {
            return "[表情]";
        }
        if (m.getAttachment() != null) {
            return m.getAttachment().getType() == 2 ? "[语音]" : "[图片]";
        }
        return m.getContent() == null ? "" : m.getContent();
    }

    // ---------- 列表和输入栏 ----------

    public class ChatAdapter extends EXBaseAdapter<Message> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false);
            }
            Message m = getItem(position);
            // Decides whether the row, and its sender name, are aligned right for own messages or
            // left for others.
            boolean mine = fromUid(m) == myUid(getActivity());
            ((TextView) convertView.findViewById(R.id.chat_item_time)).setText(DateUtil.formatPretty(m.getCreateTime(), true));
            View row = convertView.findViewById(R.id.chat_item_row);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getLayoutParams();
            lp.gravity = mine ? Gravity.RIGHT : Gravity.LEFT;
            row.setLayoutParams(lp);
            TextView name = (TextView) convertView.findViewById(R.id.chat_item_name);
            name.setText(m.getFromUser() == null ? "" : m.getFromUser().getName());
            name.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            TextView text = (TextView) convertView.findViewById(R.id.chat_item_text);
            ImageView image = (ImageView) convertView.findViewById(R.id.chat_item_image);
            String picture = null;
            if (m.getExpressionItem() != null) {
                picture = m.getExpressionItem().getAddress();
            } else if (m.getAttachment() != null && m.getAttachment().getType() == 1) {
                picture = m.getAttachment().getAddress();
            }
            // The recycled view's old picture is cleared first so it does not flash before the new
            // one loads.
            image.setImageDrawable(null);
            image.setVisibility(picture == null ? View.GONE : View.VISIBLE);
            if (picture != null) {
                App.getInstance(getActivity()).getBitmapUtils().display(image, picture);
            }
            // Voice rows have no picture, so they show the tap-to-play text instead of their
            // content.
            boolean audio = m.getExpressionItem() == null && m.getAttachment() != null && m.getAttachment().getType() == 2;
            // Exactly one of picture and text is visible per row.
            text.setVisibility(picture == null ? View.VISIBLE : View.GONE);
            text.setText(audio ? "[语音] 点击播放" : m.getContent());
            // The marker shows only for state 1, the failed state set on upload or socket failure.
            convertView.findViewById(R.id.chat_item_state).setVisibility(m.getState() == 1 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /** 输入栏：图片、录音、文字、表情（本地收到过的表情）和发送。 */
    public class InputToolbar {
        private final View mRecordButton;
        private final RecordLinearLayout mRecordPanel;
        private final View mGifPanel;
        private final LinearLayout mGifList;
        private final EditText mEdit;

        /**
         * All views are looked up inside the tool_bar view passed in, so that layout must contain
         * every id used here.
         */
        InputToolbar(View bar) {
            mRecordButton = bar.findViewById(R.id.chat_record);
            mRecordPanel = (RecordLinearLayout) bar.findViewById(R.id.chat_record_panel);
            mGifPanel = bar.findViewById(R.id.chat_gif_panel);
            mGifList = (LinearLayout) bar.findViewById(R.id.chat_gif_list);
            mEdit = (EditText) bar.findViewById(R.id.chat_edit);
            final View send = bar.findViewById(R.id.chat_send);
            View gif = bar.findViewById(R.id.chat_gif);
            gif.setVisibility(isShowExpressionButton() ? View.VISIBLE : View.GONE);
            mEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The send button is enabled only while the text has non-whitespace
                    // characters.
                    send.setEnabled(s.toString().trim().length() > 0);
                    OnTextChanged(s.toString());
                }
            });
            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the text field hides both panels.
                    showPanel(null);
                }
            });
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = mEdit.getText().toString();
                    // The field is cleared before the callback, so the text is handed over even
                    // though the field is already empty.
                    mEdit.setText("");
                    OnSendBtnClick(text);
                }
            });
            bar.findViewById(R.id.chat_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPanel(null);
                    Intent intent = new Intent(getActivity(), PhotoSelectorActivity.class);
                    // Allows up to nine photos; the chosen list comes back through
                    // onActivityResult.
                    intent.putExtra("key_max", 9);
                    startActivityForResult(intent, 0);
                }
            });
            mRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the record button again while its panel is open closes it.
                    showPanel(mRecordPanel.getVisibility() == View.VISIBLE ? null : mRecordPanel);
                }
            });
            gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expression panel is opened only when fillGifs found at least one
                    // expression; otherwise a toast says there are none.
                    if (mGifPanel.getVisibility() == View.VISIBLE) {
                        showPanel(null);
                    } else if (fillGifs()) {
                        showPanel(mGifPanel);
                    } else {
                        ToastUtils.getInstance(getActivity()).show("暂无表情");
                    }
                }
            });
            mRecordPanel.setOnFinishedRecordListener(new RecordLinearLayout.OnFinishedRecordListener() {
                @Override
                public void onFinishedRecord(String audioPath) {
                    // The panel is closed before the recording is turned into a message.
                    showPanel(null);
                    ChatFragment.this.onFinishedRecord(audioPath);
                }
            });
        }

        /** 不显示录音按钮（课堂中的老师）。 */
        public void setRecordHide() {
            // Hides both the button and its panel so recording cannot be reached.
            mRecordButton.setVisibility(View.GONE);
            mRecordPanel.setVisibility(View.GONE);
        }

        private void showPanel(View panel) {
            if (panel != null) {
                // The soft keyboard is closed only when a panel opens; closing panels leaves it
                // alone.
                Utils.closeSoftKeyboard(getActivity());
            }
            mRecordPanel.setVisibility(panel == mRecordPanel ? View.VISIBLE : View.GONE);
            mGifPanel.setVisibility(panel == mGifPanel ? View.VISIBLE : View.GONE);
            // Reports state 1 with the panel's current height when a panel opens, or 0 and 0 when
            // all are closed; the default handler only scrolls to the bottom.
            OnKeyBoardStateChange(panel == null ? 0 : 1, panel == null ? 0 : panel.getHeight());
        }

        private boolean fillGifs() {
            mGifList.removeAllViews();
            // Expressions are gathered from all stored messages of the current user, not just this
            // conversation.
            Set<Long> seen = new HashSet<Long>();
            // Converts 56 density-independent pixels to pixels, e.g. 112 pixels at density 2.
            int size = (int) (56 * getResources().getDisplayMetrics().density);
            for (Message m : loadStoredMessages(getActivity())) {
                final ExpressionItem item = m.getExpressionItem();
                // Set.add returns false for an id already seen, so each expression id gets one
                // thumbnail, taken from its earliest stored message.
                if (item == null || item.getAddress() == null || !seen.add(item.getId())) {
                    continue;
                }
                ImageView view = new ImageView(getActivity());
                view.setPadding(4, 4, 4, 4);
                mGifList.addView(view, new LinearLayout.LayoutParams(size, size));
                App.getInstance(getActivity()).getBitmapUtils().display(view, item.getAddress());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPanel(null);
                        onSendGifClick(new EmoticonBean(item.getId(), item.getAddress()));
                    }
                });
            }
            // Tells the caller whether there is anything to show in the panel.
            return mGifList.getChildCount() > 0;
        }
    }
}
