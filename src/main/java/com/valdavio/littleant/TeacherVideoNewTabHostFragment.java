/*
 * Runs a teacher's live class session as an abstract tab host, with a scrolling comment (danmu)
 * overlay. Once the activity is ready, it registers a websocket listener on the shared
 * ClazzConnection, logs in with a protocol chosen by type, and polls attendance every 10 seconds.
 * Server messages go through ClassWsRecieveListener: the login reply fills the static mVid,
 * classEwm, push URL and mic lists, then builds the tabs. Danmu messages feed a 30-item adapter
 * that a 5-second timer drains, and attendance replies refresh a static list and the tab title.
 * The nested tab fragments read mVid, mUid and classEwm from static fields when they are created,
 * so the tabs are added only after the login reply sets them. onDestroy unregisters the listener,
 * cancels both timers and, when isReOpenClass is set, starts a fresh fragment of the same type.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Competition;
import com.valdavio.littleant.modle.GiftGiven;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.modle.XunshiUsers;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.widget.NoTouchListView;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.clazz.VideoTeachLoginProtocol;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 教师在线直播的Fragment TabHost包装类，包括直播可能用到的Tab和功能
 */
@SuppressLint("ValidFragment")
public abstract class TeacherVideoNewTabHostFragment extends TabHostFragment implements
        BaseFragment.OnBroadcastRecieverListener {


    /**
     * Filled from the push_url field of the login reply; being static and protected, it is visible
     * to subclasses and outlives this instance.
     */
    protected static String mPushUrl;
    /**
     * Holds the danmu messages; it is created in onActivityPrepared before the connection opens,
     * because incoming messages touch it straight away.
     */
    private ListAdapter listAdapter;
    /**
     * Created in openVclass; the same instance must be handed back to removeWSListener in
     * onDestroy, or the shared connection keeps calling into a destroyed fragment.
     */
    private ClassWsRecieveListener classWsRecieveListener;
    /**
     * Each type value chooses a login code in openVclass (B, B1, C, C1) and the replacement
     * fragment started by onDestroy when the class is reopened.
     */
    public static final String TYPE_VIDEO = "videoClass";
    public static final String TYPE_RECORD = "recordScreen";
    public static final String TYPE_ELEARNING = "elearning";
    public static final String TYPE_ELEARNING_RECORD = "elearningRecordScreen";


    /**
     * Tab tags given to addTab and setTabTitle; CLASS_TONGJI marks the attendance tab, whose title
     * carries the live count.
     */
    private final static String CLASS_TONGJI = "shishi_kaoqin";
    private static final String WORK_TONGJI = "zuoye_tongji";
    public final static String CLASS_EWM = "class_ewm";
    private static final String CLASS_SUBJECT = "class_subject";
    private static final String CLASS_GIFT = "class_gift";
    private static final String DONE_SUBJECT = "done_subject";
    private static final String KAOQIN = "kaoqin";
    public final static String GONGPING = "gongping";
    public final static String TEACH_PLAN = "teach_plan";
    public final static String MAI_XU = "mai_xu";
    private static final String HANDSOUT_REVIEW = "handsout_review";

    /**
     * Static so that kaoqinFragment and CePingFragment can build their URLs from it in their
     * no-argument constructors; it is set in onActivityPrepared from the logged-in user.
     */
    private static long mUid;
    /**
     * Taken from the vid of the login reply; the nested tab fragments read it when they are
     * constructed, so it must be set before initFragments runs.
     */
    protected static Long mVid;
    /**
     * Static yet assigned in the constructor, so every instance sees the value from the most
     * recent construction.
     */
    private static String type;
    /**
     * Cleared in onCreate and set from ewm in the login reply; a non-null value both adds the QR
     * tab and serves as the image source that ClassEwmFragment displays.
     */
    private static String classEwm;
    /**
     * Supplies the login extras read in openVclass, and is passed unchanged to the replacement
     * fragment when the class is reopened.
     */
    private Intent intent;

    /**
     * Taken out of its inflated parent and re-added under the tab host's tabcontent_parent in
     * onCreateContentView.
     */
    public ViewGroup fragmentLayout;
    private NoTouchListView danMuListView;
    /**
     * Replaced from teacher_mai_list on each login reply and set to null in onDestroy.
     */
    private static List<MaiXuFragment.MaiUser> mMaiList;
    /**
     * Replaced from vclass_mai_list whenever a login reply carries it; otherwise it keeps its
     * previous contents.
     */
    private static List<JSONObject> mLianMaiUsers = new ArrayList<>();

    /**
     * Created when the fragment is constructed; used to run finish() 100 ms after the class is
     * closed.
     */
    public Handler mHandler = new Handler();
    private OnMessageErrorListener onMessageErrorListener;
    private OnClickBackListener onClickBackListener;
    /**
     * Makes sure the danmu trim timer starts only once, on the first accepted message.
     */
    private boolean isFirstDanmu = false;
    /**
     * Timer for the attendance poll; it is cancelled and cleared in onDestroy.
     */
    private Timer mTimer;
    /**
     * Set when a message lands in an empty list, so the next trim tick skips one removal and the
     * new message stays visible for an extra period.
     */
    private boolean isFirst;
    private Timer periodListTimer;
    /**
     * Set only by the finish-without-closing option in showElearningBackDialog; onDestroy checks
     * it to decide whether to restart the class.
     */
    private boolean isReOpenClass = false;
    protected FrameLayout kongbaiye;

    /**
     * Non-default constructor; hence the ValidFragment suppression on the class, since the
     * framework recreates fragments through a no-argument constructor.
     */
    public TeacherVideoNewTabHostFragment(Intent intent, String type) {
        this.intent = intent;
        this.type = type;
    }

    @Override
    protected boolean isScreenKeep() {
        return true;
    }

    /**
     * Clears the static QR value, so a code left from an earlier session cannot add a QR tab
     * before this session's login reply arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classEwm = null;
    }

    /**
     * Inflates this class's own frame, then takes out fragment_layout and the danmu list, because
     * a view that still has a parent cannot be added elsewhere. Both are placed into the tab
     * host's tabcontent_parent, the danmu list after fragmentLayout, and the tab host view is then
     * put back into the frame.
     */
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.ex_framelayout_class, container, false);
        danMuListView = (NoTouchListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.danMuListView);
        fragmentLayout = (ViewGroup) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fragment_layout);
        kongbaiye = (FrameLayout) rootView.findViewById(R.id.kongbaiye);
        ((ViewGroup) fragmentLayout.getParent()).removeView(fragmentLayout);
        ViewGroup view = (ViewGroup) super.onCreateContentView(inflater, container);
        ((ViewGroup) view.findViewById(com.valdavio.littleant.teacher.R.id.tabcontent_parent)).addView(fragmentLayout);
        ((ViewGroup) danMuListView.getParent()).removeView(danMuListView);
        ((ViewGroup) view.findViewById(com.valdavio.littleant.teacher.R.id.tabcontent_parent)).addView(danMuListView);
        // Index 0 keeps the tab host ahead of the frame's other children, such as kongbaiye, in
        // child order.
        rootView.addView(view, 0);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup runs whenever the activity is attached. Reopening runs only while the activity
        // is still alive.
        if (getActivity() != null) {
            // Every cleanup step here runs only when getActivity() is non-null, because each one
            // needs the activity as a context.
            ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
            App.getInstance(getActivity()).setInVideoClass(false);
            App.getInstance(getActivity()).setInclass(false);
            removeOnBroadcastRecieverListener(this);
            // The static mic list would otherwise carry over into the next session.
            mMaiList = null;
            if (mTimer != null) {
                try {
                    mTimer.cancel();
                    mTimer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (periodListTimer != null) {
                try {
                    periodListTimer.cancel();
                    periodListTimer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reopening also requires the activity to be alive, since startFragment needs a
            // running host; both e-learning types map to the same fragment class.
            if (isReOpenClass && !ActivityUtils.getInstance().isDead(getActivity())) {
                if (type.equals(TYPE_ELEARNING_RECORD)) {
                    startFragment(new ElearningVideoTeacherNewFragment(intent));
                } else if (type.equals(TYPE_ELEARNING)) {
                    startFragment(new ElearningVideoTeacherNewFragment(intent));
                } else if (type.equals(TYPE_RECORD)) {//录直播
                    startFragment(new RecordClassTabHostFragmentImpl(intent));
                } else if (type.equals(TYPE_VIDEO)) {
                    startFragment(new TeacherVideoClassNewFragment(intent));
                }
            }
        }
    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        // The in-class flags set here are cleared again in onDestroy.
        super.onActivityPrepared(savedInstanceState);
        // Both flags are cleared again in onDestroy.
        App.getInstance(getActivity()).setInVideoClass(true);//表示在上课中
        App.getInstance(getActivity()).setInclass(true);
        listAdapter = new ListAdapter();
        danMuListView.setAdapter(listAdapter);
        // Repeats the keep-screen-on request on the tab host itself, on top of isScreenKeep
        // returning true.
        mHoast.setKeepScreenOn(true);// 保持屏幕处于唤醒状态
        // Must be set before any tab fragment is built, because kaoqinFragment and CePingFragment
        // read it in their constructors.
        mUid = App.getInstance(getActivity()).getLoginUsers().getColUid();
        // Adapter creation and mUid come first, because replies to the login sent here use both.
        openVclass();
        addOnBroadcastRecieverListener(this);
        // The first attendance request goes out 10 seconds after the class opens.
        periodRequestKaoqin();
    }


    /**
     * Every 5 seconds, after a first 5-second delay, removes the oldest danmu on the UI thread,
     * unless isFirst is set, in which case it only clears the flag. For example, when one message
     * arrives in an empty list, the tick at 5 s clears isFirst and the tick at 10 s removes the
     * message. Any earlier timer is cancelled first, so only one drain runs at a time.
     */
    private void periodRequestListView() {
        try {
            if (periodListTimer != null) {
                periodListTimer.cancel();
                periodListTimer = null;
            }
            periodListTimer = new Timer();
            periodListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so the adapter change is moved to
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFirst) {
                                if (listAdapter.getDatas().size() != 0) {
                                    listAdapter.remove((Message) listAdapter.getItem(0));
                                }
                            } else {
                                isFirst = false;
                            }
                        }
                    });
                }
            }, 5000, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends classKaoqin every 10 seconds from the Timer thread; the server's classKaoqin reply
     * arrives in ClassWsRecieveListener and is handled by resetKaoqin.
     */
    private void periodRequestKaoqin() {//定时请求课堂考勤
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    JsonProtocol protocal = new JsonProtocol("classKaoqin");
                    ClazzConnection.getInstance(getActivity()).send(protocal);
                }
            }, 10000, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When the whole-class mute turns on, the danmu list is emptied; turning it off leaves the
     * list as it is. Subclasses may override this.
     */
    protected void notifyScreenLocked(boolean isWarn) {
        //禁言是否
        if (isWarn) {
            listAdapter.clear();
        }
    }

    protected void notifyCompeticioin(Competition competiion) {

    }

    /**
     * Broadcast commands let other components hide or show the tab bar.
     */
    @Override
    public void onReceive(JsonProtocol data) {
        String command = data.getCommand();
        if (command.equals("hideTabWidget")) {
            showTabWidget(false);
        } else if (command.equals("showTabWidget")) {
            showTabWidget(true);
        }
    }

    /**
     * Hook that subclasses override; it is run through post when the login reply reports the
     * teacher's drawing board as open.
     */
    protected void refreshBoardLink() {

    }


    public void setOnMessageErrorListener(
            OnMessageErrorListener onMessageErrorListener) {
        this.onMessageErrorListener = onMessageErrorListener;
    }

    /**
     * Receives the warnings and errors that the websocket listener passes on from the connection.
     */
    public static interface OnMessageErrorListener {
        void onMessageError(String msg);

        void onMessageWarn(String msg);
    }

    public void setOnClickBackListener(
            OnClickBackListener onClickBackListener) {
        this.onClickBackListener = onClickBackListener;
    }

    /**
     * Called by back() when the current tab has no content fragment of its own to go back in.
     */
    public static interface OnClickBackListener {
        void onClickBack();
    }


    /**
     * Dispatches server commands by name; no branch matches an unknown command, so such commands
     * are ignored.
     */
    private class ClassWsRecieveListener implements OnWSListener {

        @Override
        public void onMessage(JsonProtocol data) {
            String command = data.getCommand();
            // Login reply for both live and e-learning sessions; it fills the static session
            // fields that the tab fragments depend on, and only then calls initFragments.
            if ("teacherLiveClass".equals(command) || "teacherElearningLiveClass".equals(command)) {
                // Goes through the value's string form, so the vid parses whether it comes as a
                // number or as text.
                mVid = Long.valueOf(data.get("vid") + "");
                if (data.has("ewm")) {
                    classEwm = data.get("ewm").toString();
                }
                String hand_write_state = (String) data.get("hand_write_state");
                if (hand_write_state != null && hand_write_state.equals("open")) {//老师端画板开启
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refreshBoardLink();
                        }
                    });
                }
                if (data.has("teacher_mai_list")) {//老师连麦List
                    mMaiList = data.getArray("teacher_mai_list", MaiXuFragment.MaiUser.class);
                }
                if (data.has("vclass_mai_list")) {//当前连麦列表
                    mLianMaiUsers = data.getArray("vclass_mai_list", JSONObject.class);
                }
                // Read without a has check, unlike ewm and the mic lists.
                mPushUrl = data.getObject("push_url", String.class);//推流地址
                // Builds tabs only when none exist yet, so a repeated login reply does not
                // duplicate them.
                initFragments();
            } else if ("studentLeave".equals(command)) {
                doStudentLeave(data);
            } else if ("pushSubject".equals(command)) {

            } else if ("pushSubject".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.subjects_push_success);
            } else if ("pushHandout".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.teachplan_push_success);
            } else if ("screen_lock".equals(command)) {//收到是否全员禁言
                // A missing screen_lock field counts as unmuted.
                boolean isWarn = data.has("screen_lock") && (boolean) ((Boolean) data.get("screen_lock"));
                ToastUtils.getInstance(getActivity())
                        .show(isWarn ? ResUtils.getString(com.valdavio.littleant.teacher.R.string.Open_the_gag) : ResUtils.getString(com.valdavio.littleant.teacher.R.string.close_the_gag));
                notifyScreenLocked(isWarn);
            } else if ("pushVideo".equals(command)) {
                // Only the adjust_time control is handled; it pushes the total and current
                // playback positions into ClassPlayToBoardFragment's static state.
                if (data.has("control")) {
                    String control = (String) data.get("control");
                    if ("adjust_time".equals(control)) {
                        ClassPlayToBoardFragment.setTotle(Double.valueOf(data.get("totle").toString()));
                        ClassPlayToBoardFragment.setCurrent(Double.valueOf(data.get("current").toString()));
                    }
                }
            } else if ("pushGiveGift".equals(command)) {//教师直播收到礼物
                String userName = (String) data.get("userName");
                String avatar = (String) data.get("avatar");
                GiftGiven giftGiven = data.getObject("giftGiven", GiftGiven.class);
                showToast(userName, avatar, giftGiven);
            } else if ("pushKickOff".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.kicking_success));
            } else if ("simpleClassDanmu".equals(command)) {
                // Danmu is shown only while this fragment is visible. A message is kept only when
                // its content is non-empty and its sender has a non-empty name.
                if (isVisible()) {
                    Message message = data.getObject("message", Message.class);
                    if (message != null && message.getContent() != null && !message.getContent().equals("")
                            && message.getFromUser() != null && !message.getFromUser().getName().equals("")) {
                        // When the list is empty before the add, the next trim tick is skipped, so
                        // a fresh message is not dropped at once.
                        if (listAdapter.getDatas().size() == 0) {
                            isFirst = true;
                        }
                        listAdapter.add(message);//滚动
                        if (!isFirstDanmu) {
                            periodRequestListView();
                            isFirstDanmu = true;
                        }
                    }
                }
            } else if ("classKaoqin".equals(command)) {
                // Reply to the periodic classKaoqin request.
                resetKaoqin(data);
            } else if ("pushImageSubject".equals(command)) {
                // Closes the loading dialog that was presumably opened when the image was pushed,
                // then reports success.
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.success_in_pushing));
            } else if ("classOver".equals(command)) {//客户端收到下课
                sendWarn();
                disconnect();
                showClassOverDialog();
            }
        }


        /**
         * Warnings are passed on only when a listener is set; otherwise they are dropped.
         */
        @Override
        public void onWarn(String msg) {
            if (onMessageErrorListener != null) {
                onMessageErrorListener.onMessageWarn(msg);
            }
        }

        /**
         * Broadcasts clazz_error before notifying the listener, so other components learn of the
         * failure even when no listener is set.
         */
        @Override
        public void onError(String msg) {
            sendWarn();
            if (onMessageErrorListener != null) {
                onMessageErrorListener.onMessageError(msg);
            }
        }

        @Override
        public void onClose() {
        }

        /**
         * Shows one of two strings depending on whether this was a reconnect.
         */
        @Override
        public void onConnect(boolean isReconnect) {
            ToastUtils.getInstance(getActivity())
                    .show(isReconnect ? getString(com.valdavio.littleant.teacher.R.string.reconnect_success)
                            : getString(com.valdavio.littleant.teacher.R.string.reconnceting));
        }

    }

    protected void onMsgWarn(String msg) {
        showMessageDialog(msg);
    }

    /**
     * The dialog's button closes the screen via finish().
     */
    private void onMsgError(String msg) {
        showMessageDialog(msg, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }, false);
    }

    /**
     * Closes the shared connection without telling the server that the class is over;
     * disconnect(true) is the variant that sends classOver.
     */
    private void disconnect() {
        ClazzConnection.getInstance(getActivity()).disconnect();
    }


    /**
     * Only the plain left-button callback acts, by finishing; cancel and outside touch are
     * disabled, so that button is the only way out.
     */
    private void showClassOverDialog() {//显示下课提示对话框
        AlertDialog alertDialog = showPromptDialog(getString(com.valdavio.littleant.teacher.R.string.after_class), false, new ExDialogUtils.OnDiaLogClickListener() {
            @Override
            public void onLeftButtonClick(AlertDialog dialog) {
                finish();
            }

            @Override
            public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

            }

            @Override
            public void onRightButtonClick(AlertDialog dialog) {

            }

            @Override
            public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

            }
        });
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Broadcast over the same channel whose hideTabWidget and showTabWidget commands onReceive
     * handles.
     */
    private void sendWarn() {//广播课堂异常
        sendBroadcast(new JsonProtocol("clazz_error"));
    }

    /**
     * Skipped once the activity is gone, since replies can still arrive after the screen closes.
     * Otherwise it replaces the shared attendance list with the server's users and retitles the
     * attendance tab as kaoqin plus allCount in brackets.
     */
    public void resetKaoqin(JsonProtocol data) {//刷新考勤
        if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
            List<XunshiUsers> users = (List<XunshiUsers>) data.getArray("users", XunshiUsers.class);
            VideoClassKaoQinFragment.clear();
            VideoClassKaoQinFragment.addAll(users);
            setTabTitle(CLASS_TONGJI, getString(com.valdavio.littleant.teacher.R.string.kaoqin) + "(" + VideoClassKaoQinFragment.allCount() + ")");
        }
    }


    /**
     * 展示收到礼物的Toast布局
     *
     * @param gift 礼物类
     */
    @TargetApi(17)
    public void showToast(String userName, String avatar, GiftGiven gift) {
        // getView() must be non-null because the toast's vertical offset is derived from the
        // fragment's height.
        if (getActivity() != null && !((BaseActivity) getActivity()).isDead() && getView() != null) {
            Toast toast = new Toast(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.toast_video_class_send_gift, null);
            TextView userNameTv = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.userName);
            TextView gift_content = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_content);
            ImageView gift_num = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_num);
            ImageView gift_image = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_image);
            CircleImageView userAvatar = (CircleImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.userAvatar);
            userNameTv.setText(userName);
            setImageCounts(gift_num, gift.getCounts());
            gift_content.setText("赠送给老师一个" + gift.getGiftName());
            App.getInstance(getActivity()).getBitmapUtils().display(gift_image, gift.getGiftIcon());
            App.getInstance(getActivity()).getBitmapUtils().display(userAvatar, avatar);
            toast.setDuration(Toast.LENGTH_SHORT);
            // Gravity 0 sets no gravity flags; only the y offset varies with the device. Phone
            // portrait uses 10/36 of the fragment height, phone landscape 10/40, and tablet 10/30;
            // for example, a 1080-pixel-high phone in portrait gives 1080 * 10 / 36 = 300.
            if (!App.isTablet(getActivity())) {
                if (!isScreenChange()) {
                    toast.setGravity(0, 0, getView().getHeight() * 10 / 36);
                } else {
                    toast.setGravity(0, 0, getView().getHeight() * 10 / 40);
                }
            } else {
                toast.setGravity(0, 0, getView().getHeight() * 10 / 30);
            }
            toast.setView(view);
            toast.show();
        }
    }

    /**
     * Counts from 1 to 10 each map to their own drawable; any other count leaves the image
     * unchanged.
     */
    public void setImageCounts(ImageView image, int counts) {
        if (counts == 1) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_1_gift);
        } else if (counts == 2) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_2_gift);
        } else if (counts == 3) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_3_gift);
        } else if (counts == 4) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_4_gift);
        } else if (counts == 5) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_5_gift);
        } else if (counts == 6) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_6_gift);
        } else if (counts == 7) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_7_gift);
        } else if (counts == 8) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_8_gift);
        } else if (counts == 9) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_9_gift);
        } else if (counts == 10) {
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_10_gift);
        }
    }

    /**
     * The listener is registered before connect so that the login reply cannot arrive unheard. The
     * e-learning types also send targetType and targetId. When type is null, the listener is
     * registered but no connection is made.
     */
    private void openVclass() {//视频上课请求
        Users loginUser = App.getInstance(getActivity()).getLoginUsers();
        classWsRecieveListener = new ClassWsRecieveListener();
        ClazzConnection.getInstance(getActivity()).addWSListener(classWsRecieveListener);
        if (type != null) {
            if (type.equals(TYPE_VIDEO)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"),
                        intent.getStringExtra("password"), "B", intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_RECORD)) {//录直播
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"),
                        intent.getStringExtra("password"), "B1", intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_ELEARNING)) {//在线学习录直播
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"),
                        intent.getStringExtra("password"), "C", intent.getStringExtra("targetType"),
                        intent.getStringExtra("targetId"), intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_ELEARNING_RECORD)) {//在线学习录课
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"),
                        intent.getStringExtra("password"), "C1", intent.getStringExtra("targetType"),
                        intent.getStringExtra("targetId"), intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            }
        }
    }

    /**
     * With sendServer true, classOver is sent before the shared connection is closed; with false,
     * the connection is simply dropped.
     */
    public void disconnect(boolean sendServer) {
        if (sendServer) {
            JsonProtocol protocol = new JsonProtocol("classOver");
            ClazzConnection.getInstance(getActivity()).send(protocol);
        }
        ClazzConnection.getInstance(getActivity()).disconnect();
    }

    /**
     * Reads the static mVid at construction time, and holds the PushModeUtils public-screen flag
     * from onCreate until onDestroy.
     */
    public static class TeacherGongpingFragment extends TeacherElearningGongPingConfigFragment {

        public TeacherGongpingFragment() {
            super(mVid);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PushModeUtils.getInstance().setIngongping(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PushModeUtils.getInstance().setIngongping(false);
        }

    }

    /**
     * The no-argument constructor builds the attendance page URL from the static session fields;
     * for example, vid 42 and uid 7 give MOBILE_TEACHER_CLASS_KAOQIN + "?vid=42&teacherId=7".
     */
    public static class kaoqinFragment extends WebViewFragment {
        public kaoqinFragment(String url) {
            super(url);
        }

        public kaoqinFragment() throws MalformedURLException {
            this(App.MOBILE_TEACHER_CLASS_KAOQIN + "?vid=" + mVid + "&teacherId=" + mUid);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }

    }

    /**
     * Always consumes back. The current tab's content fragment handles it when there is one;
     * otherwise the back listener is notified, and when the current tab is not a BaseFragment
     * nothing happens.
     */
    @Override
    public boolean back() {
        Fragment currentTabFragment = getCurrentTabFragment();
        if (currentTabFragment != null && currentTabFragment instanceof BaseFragment) {
            BaseFragment contentFragment = ((BaseFragment) currentTabFragment).findContentFragment();
            if (contentFragment != null) {
                contentFragment.back();
            } else {
                if (onClickBackListener != null) {
                    onClickBackListener.onClickBack();
                }
            }
        }
        return true;
    }

    /**
     * Offers three choices. Finish-without-closing drops the connection without classOver, clears
     * attendance, and 100 ms later sets isReOpenClass before finishing, so onDestroy starts a
     * fresh fragment of the same type. Close runs finishVclass, and cancel only dismisses.
     */
    private void showElearningBackDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.elearning_stop_class, null);
        TextView finish_no_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_no_class);
        TextView finish_close_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_close_class);
        TextView cancel = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.cancel);
        finish_no_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                disconnect(false);
                VideoClassKaoQinFragment.clear();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isReOpenClass = true;
                        finish();
                    }
                }, 100);
            }
        });
        finish_close_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishVclass();//关闭上课
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The width on phones is 10/13 of the fragment width, for example 1300 gives 1000; tablets
        // use a fixed 800 pixels.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams l = window.getAttributes();
        if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }
        if (!App.isTablet(getActivity())) {
            l.width = getView().getWidth() * 10 / 13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        // The content is set after show(), because the AlertDialog installs its own layout when it
        // is first shown and would replace earlier content.
        dialog.setContentView(view);
    }

    /**
     * The QR tab is added only when the login reply carried ewm; the public screen tab is then
     * selected as the starting tab.
     */
    private void initFragments() {
        if (getActivity() != null && !isDetached()) {
            if (mHoast.mTabs.size() == 0) {
                addTab(GONGPING, ResUtils.getString(com.valdavio.littleant.teacher.R.string.public_screen), com.valdavio.littleant.teacher.R.drawable.icon_class_gongping, TeacherGongpingFragment.class);//老师端直播公屏
                addTab(DONE_SUBJECT, getActivity().getString(com.valdavio.littleant.teacher.R.string.answer_resulr), R.drawable.icon_class_benjie_tongji, CePingFragment.class);
                addTab(CLASS_TONGJI, ResUtils.getString(R.string.class_statis), R.drawable.icon_classs_kaoqin, kaoqinFragment.class);
                if (classEwm != null) {
                    addTab(CLASS_EWM, ResUtils.getString(R.string.classroom_two_dimensional_code), R.drawable.icon_erweima_tab, ClassEwmFragment.class);//老师端直播工具包含二维码
                }
                setCurrentTabByTag(GONGPING);
            }
        }
    }


    /**
     * The no-argument constructor builds the answer-results URL from the static mUid and mVid, so
     * it must run after the login reply.
     */
    public static class CePingFragment extends WebViewFragment {
        public CePingFragment(String url) {
            super(url);
        }

        public CePingFragment() throws MalformedURLException {
            this(App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=" + mUid + "&vid=" + mVid);
        }


        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    /**
     * Fills the whole tab with a single ImageView that loads the static classEwm image when the
     * activity is ready.
     */
    public static class ClassEwmFragment extends BaseFragment {

        private ImageView mImage;

        @Override
        public View onCreateContentView(LayoutInflater inflater,
                                        ViewGroup container) {
            mImage = new ImageView(container.getContext());
            mImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return mImage;
        }

        @Override
        protected void onActivityPrepared(Bundle savedInstanceState) {
            App.getInstance(getActivity()).getBitmapUtils()
                    .display(mImage, classEwm);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    /**
     * Sends classOver, clears attendance and finishes 100 ms later through mHandler; isReOpenClass
     * stays false, so onDestroy does not restart the class.
     */
    public void finishVclass() {//关闭上课
        disconnect(true);
        VideoClassKaoQinFragment.clear();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }


    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.in_class);
    }

    /**
     * The uid is read right away, and the removal and retitle are deferred through post, where
     * they are skipped once the activity is gone.
     */
    private void doStudentLeave(JsonProtocol data) {
        final long uid = ((JSONObject) data.get("student")).getLong("uid");
        post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    VideoClassKaoQinFragment.remove(uid);
                    setTabTitle(CLASS_TONGJI, getString(com.valdavio.littleant.teacher.R.string.kaoqin) + "(" + VideoClassKaoQinFragment.allCount() + ")");
                }
            }
        });
    }


    /**
     * Keeps at most 30 danmu messages: the oldest is dropped before the thirty-first is added.
     */
    private class ListAdapter extends EXBaseAdapter<Message> {

        private class ViewHolder {
            @ViewInject(com.valdavio.littleant.teacher.R.id.name)
            private TextView name;
            @ViewInject(com.valdavio.littleant.teacher.R.id.content)
            private TextView title;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and injects a holder only for new rows; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(com.valdavio.littleant.teacher.R.layout.video_class_danmu_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Message message = (Message) getItem(position);
            // Shows getUserName, while acceptance in the listener checks getName.
            holder.name.setText(message.getFromUser().getUserName() + " : ");
            holder.title.setText(message.getContent());
            return convertView;
        }

        @Override
        public void add(final Message data) {
            // The size check and the append run under the same lock on the data list, so the cap
            // check and the add happen as one step.
            synchronized (getDatas()) {
                if (getDatas().size() == 30) {
                    remove((Message) getItem(0));
                }
                super.add(data);
            }
            // Scrolls to the newest row after the list has been updated.
            post(new Runnable() {

                @Override
                public void run() {
                    danMuListView.setSelection(getDatas().size() - 1);
                }
            });
        }
    }

    /**
     * True only for landscape; portrait and any other orientation give false.
     */
    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

}
