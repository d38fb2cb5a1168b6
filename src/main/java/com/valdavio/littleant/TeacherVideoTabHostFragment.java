/*
 * Runs the teacher's side of a live video or e-learning class and acts as the tab host for its
 * in-class pages. When the activity is prepared it marks the app as in a class, registers a socket
 * listener, connects with a login protocol chosen by the type string, and starts a ten-second
 * attendance poll. The login reply ("teacherLiveClass" or "teacherElearningLiveClass") fills
 * static fields with the class id, push URL, QR code and mic lists, and only then are the tabs
 * built, since the inner tab fragments read those statics when constructed. Ending a class
 * disconnects and finishes after a short delay. onDestroy cancels timers, detaches the listener
 * and, if a reopen was requested, starts a new class fragment of the same type.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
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
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.modle.XunshiUsers;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.clazz.VideoTeachLoginProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频课堂教师端主页面(中转页面)
 *
 */
@SuppressLint("ValidFragment")
public class TeacherVideoTabHostFragment extends NewVideoClassTabFragment implements BaseFragment.OnBroadcastRecieverListener {

    /**
     * Type strings given to the constructor; openVclass maps each one to a login mode code and
     * onDestroy maps each one to the fragment it reopens.
     */
    public static final String TYPE_VIDEO = "videoClass";
    public static final String TYPE_RECORD = "recordScreen";
    public static final String TYPE_ELEARNING = "elearning";
    public static final String TYPE_ELEARNING_RECORD = "elearningRecordScreen";
    public static final String TEACH_PLAN = "teach_plan";
    /**
     * Mic-line users from the login reply's "vclass_mai_list"; static, so every instance shares
     * one list and it outlives the fragment.
     */
    private static List<JSONObject> mLianMaiUsers = new ArrayList<JSONObject>();
    /**
     * Tab ids passed to addTab, together with DONE_SUBJECT (2) and WORK_TONGJI (3); the CLASS_EWM
     * tab is added only when a QR code arrived.
     */
    public static final int GONGPING = 1;
    public static final int CLASS_EWM = 4;
    public ViewGroup fragmentLayout;
    private boolean isFirst;
    private OnMessageErrorListener onMessageErrorListener;
    /**
     * Created with the fragment and used to delay finish() by 100 ms after a disconnect.
     */
    public Handler mHandler = new Handler();
    /**
     * Server-generated class id taken from the login reply; static so the inner tab fragments can
     * read it in their constructors, and null until that reply has been handled.
     */
    protected static Long mVid;
    /**
     * Login user's id, read in onActivityPrepared and placed in the assessment page URL.
     */
    private static long mUid;
    protected FrameLayout kongbaiye;
    protected static String mPushUrl;
    /**
     * QR image location from the reply's "ewm" key; onCreate clears it so a value left from an
     * earlier class cannot make initFragments add the QR tab.
     */
    private static String classEwm;
    private ClassWsRecieveListener classWsRecieveListener;
    private Runnable runnable;
    /**
     * Attendance poll timer; periodRequestKaoqin replaces it and onDestroy cancels it.
     */
    private Timer mTimer;
    private Timer periodListTimer;
    private static final int DONE_SUBJECT = 2;
    private static final int WORK_TONGJI = 3;
    private boolean isFirstDanmu = false;
    /**
     * Set only by the e-learning dialog's "finish without closing" choice; onDestroy reads it to
     * decide whether to start a fresh class fragment.
     */
    private boolean isReOpenClass = false;
    /**
     * Carries the extras sent in the login protocol (content, password, clazzIds, livePassword,
     * and for e-learning targetType and targetId) and is handed to the fragment that onDestroy
     * reopens.
     */
    private Intent intent;
    private static final String CLASS_SUBJECT = "class_subject";
    private OnClickBackListener onClickBackListener;
    /**
     * Teacher mic list from "teacher_mai_list"; set to null in onDestroy.
     */
    private static List<MaiXuFragment.MaiUser> mMaiList;
    /**
     * Static, so every instance reads whichever type the constructor set last.
     */
    private static String type;

    /**
     * Type should be one of the four TYPE_ constants; any other value makes openVclass skip
     * connecting. With a null type, openVclass also skips, but onDestroy calls type.equals when a
     * reopen was requested.
     */
    public TeacherVideoTabHostFragment(Intent intent, String type) {
        this.intent = intent;
        this.type = type;
    }

    @Override
    protected boolean isScreenKeep() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before any reply arrives, so the QR tab depends only on this class's login
        // reply.
        classEwm = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no activity, or a dead one, the timers are cancelled and the socket listener is
        // removed, then the method returns here. The rest of the cleanup and the reopen do not run.
        if (getActivity() == null || ActivityUtils.getInstance().isDead(getActivity())) {
            if (mTimer != null) mTimer.cancel();
            if (periodListTimer != null) periodListTimer.cancel();
            if (getActivity() != null)
                ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
            return;
        }
        // Normal teardown: the listener is removed first so no further socket messages reach this
        // fragment, then the app-wide class flags are cleared.
        ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
        App.getInstance(getActivity()).setInVideoClass(false);
        App.getInstance(getActivity()).setInclass(false);
        removeOnBroadcastRecieverListener(this);

        // Drops the static mic list so the next class starts without it.
        mMaiList = null;

        // Each timer is cancelled and nulled inside its own try so a failure in one does not stop
        // the other cleanup.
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
        // Both e-learning types reopen the same fragment class; a type matching no constant starts
        // nothing.
        if (isReOpenClass) {
            if (type.equals(TYPE_ELEARNING_RECORD))
                startFragment(new ElearningVideoTeacherNewFragment(intent));
            else if (type.equals(TYPE_ELEARNING))
                startFragment(new ElearningVideoTeacherNewFragment(intent));
            else if (type.equals(TYPE_RECORD))
                startFragment(new RecordClassTabHostFragmentImpl(intent));
            else if (type.equals(TYPE_VIDEO))
                startFragment(new TeacherVideoClassNewFragment(intent));
        }

    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        App.getInstance(getActivity()).setInVideoClass(true);
        App.getInstance(getActivity()).setInclass(true);
        mUid = App.getInstance(getActivity()).getLoginUsers().getColUid();
        // openVclass adds the socket listener before connecting, so the login reply that builds
        // the tabs is not missed.
        openVclass();
        addOnBroadcastRecieverListener(this);
        // Poll starts after the connect call; its replies come back as "classKaoqin" messages
        // handled by resetKaoqin.
        periodRequestKaoqin();

    }

    /**
     * Any earlier timer is cancelled first, so only one poll runs per fragment. The task first
     * fires after 10 * 1000 = 10000 ms and then every 10000 ms.
     */
    private void periodRequestKaoqin() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread; each tick sends one
                    // attendance request.
                    JsonProtocol protocal = new JsonProtocol("classKaoqin");
                    ClazzConnection.getInstance(getActivity()).send(protocal);
                }
            }, 10 * 1000l, 10 * 1000l);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Empty hook, called when a "screen_lock" message arrives, with the new lock state.
     */
    protected void notifyScreenLocked(boolean screenLocked) {

    }


    /**
     * Empty hook for competition updates.
     */
    protected void notifyCompeticioin(Competition competiion) {

    }

    @Override
    public void onReceive(final JsonProtocol data) {
    }

    /**
     * Empty hook, posted when the login reply's hand_write_state is "open".
     */
    protected void refreshBoardLink() {

    }

    /**
     * Receives the socket listener's warnings and errors.
     */
    public void setOnMessageErrorListener(OnMessageErrorListener onMessageErrorListener) {
        this.onMessageErrorListener = onMessageErrorListener;
    }

    /**
     * Called by back() when the current tab has no content fragment to take the back press.
     */
    public void setOnClickBackListener(OnClickBackListener onClickBackListener) {
        this.onClickBackListener = onClickBackListener;
    }

    public interface OnMessageErrorListener {
        public void onMessageWarn(String msg);

        public void onMessageError(String msg);
    }

    public interface OnClickBackListener {
        public void onClickBack();
    }

    protected void onMsgWarn(final String msg) {
        showMessageDialog(msg);
    }

    private void onMsgError(final String msg) {
        // The dialog's click closes the page, so an error here ends the screen.
        showMessageDialog(msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, false);
    }

    private void disconnect() {
        ClazzConnection.getInstance(getActivity()).disconnect();
    }

    /**
     * Only the left button finishes the page; the dialog cannot be cancelled by the back key or an
     * outside touch, so that button is the only way out.
     */
    private void showClassOverDialog() {
        AlertDialog alertDialog = showPromptDialog(getString(com.valdavio.littleant.teacher.R.string.after_class),false,new ExDialogUtils.OnDiaLogClickListener() {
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
     * Local "clazz_error" broadcast, sent both when the class ends and when the socket reports an
     * error.
     */
    private void sendWarn() {
        sendBroadcast(new JsonProtocol("clazz_error"));
    }

    /**
     * 老师端
     */
    private class ClassWsRecieveListener implements OnWSListener {

        /**
         * Dispatches on the command string. Every branch except the login reply only shows
         * feedback or updates shared state.
         */
        @Override
        public void onMessage(final JsonProtocol protocol) {
            String command = protocol.getCommand();
            if ("teacherLiveClass".equals(command) || "teacherElearningLiveClass".equals(command)) {
                // The value is turned into text and parsed, so either a number or a numeric string
                // is accepted.
                mVid = Long.valueOf(protocol.get("vid") + "");// vid 为服务器生成
                if (protocol.has("ewm")) {
                    classEwm = protocol.get("ewm").toString();
                }
                // A missing key leaves the board untouched; "open" posts refreshBoardLink rather
                // than calling it from the socket callback.
                String hand_write_state = (String) protocol.get("hand_write_state");
                if (hand_write_state != null) {
                    if (hand_write_state.equals("open")) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                refreshBoardLink();
                            }
                        });
                    }
                }
                // Each mic list is replaced only when its key is present; otherwise the previous
                // static value stays.
                if (protocol.has("teacher_mai_list")) {
                    mMaiList = protocol.getArray("teacher_mai_list", MaiXuFragment.MaiUser.class);

                }
                if (protocol.has("vclass_mai_list")) {
                    mLianMaiUsers = protocol.getArray("vclass_mai_list", JSONObject.class);
                }
                mPushUrl = protocol.getObject("push_url", String.class);
                // Called last because the tab constructors read mVid, mUid and classEwm, which the
                // lines above have just set.
                initFragments();

            } else if ("studentLeave".equals(command) || "pushSubject".equals(command)) {
            } else if ("pushSubject".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.subjects_push_success);
            } else if ("pushHandout".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.teachplan_push_success);
            } else if ("screen_lock".equals(command)) {
                // A missing "screen_lock" key counts as unlocked; the toast text and the hook both
                // use this value.
                boolean screenLocked = protocol.has("screen_lock") ? (Boolean) protocol.get("screen_lock") : false;
                ToastUtils.getInstance(getActivity()).show(screenLocked ? ResUtils.getString(com.valdavio.littleant.teacher.R.string.Open_the_gag) : ResUtils.getString(com.valdavio.littleant.teacher.R.string.close_the_gag));
                notifyScreenLocked(screenLocked);
            } else if ("pushVideo".equals(command)) {
                // Only the "adjust_time" control is acted on; totle and current are parsed from
                // their text into Doubles and stored statically on ClassPlayToBoardFragment.
                if (protocol.has("control")) {
                    String control = (String) protocol.get("control");
                    if ("adjust_time".equals(control)) {
                        ClassPlayToBoardFragment.setTotle(Double.valueOf(protocol.get("totle").toString()));
                        ClassPlayToBoardFragment.setCurrent(Double.valueOf(protocol.get("current").toString()));
                    }
                }
            } else if ("pushGiveGift".equals(command)) {
                String userName = (String) protocol.get("userName");
                String avatar = (String) protocol.get("avatar");
                GiftGiven giftGiven = protocol.getObject("giftGiven", GiftGiven.class);
                showToast(userName, avatar, giftGiven);
            } else if ("pushKickOff".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.kicking_success));
            } else if ("classKaoqin".equals(command)) {
                resetKaoqin(protocol);
            } else if ("pushImageSubject".equals(command)) {
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.success_in_pushing));
            } else if ("classOver".equals(command)) {
                sendWarn();
                disconnect();
                showClassOverDialog();
            }
        }

        @Override
        public void onWarn(String warn) {
            // Warnings are only forwarded; errors below also send the local broadcast first.
            if (onMessageErrorListener != null)
                onMessageErrorListener.onMessageWarn(warn);
        }

        @Override
        public void onError(String error) {
            sendWarn();
            if (onMessageErrorListener != null)
                onMessageErrorListener.onMessageError(error);
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onConnect(boolean connect) {
            // true means the connection came back; false shows the reconnecting message.
            ToastUtils.getInstance(getActivity()).show(connect ? getString(com.valdavio.littleant.teacher.R.string.reconnect_success) : getString(com.valdavio.littleant.teacher.R.string.reconnceting));
        }
    }

    /**
     * Replaces, rather than merges, the attendance list held statically by
     * VideoClassKaoQinFragment: it is cleared and then refilled with the users from the reply.
     */
    public void resetKaoqin(JsonProtocol protocol) {
        List<XunshiUsers> users = protocol.getArray("users", XunshiUsers.class);
        VideoClassKaoQinFragment.clear();
        VideoClassKaoQinFragment.addAll(users);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showToast(String userName, String avatar, GiftGiven giftGiven) {
        if (getActivity() == null || ((BaseActivity) getActivity()).isDead() || (getView() == null))
            return;
        Toast toast = new Toast(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.toast_video_class_send_gift, null);
        TextView userNameTv = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.userName);
        TextView gift_content = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_content);
        ImageView gift_num = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_num);
        ImageView gift_image = (ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_image);
        CircleImageView userAvatar = (CircleImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.userAvatar);

        userNameTv.setText(userName);
        setImageCounts(gift_num, giftGiven.getCounts());
        gift_content.setText("赠送给老师一个" + giftGiven.getGiftName());
        App.getInstance(getActivity()).getBitmapUtils().display(gift_image, giftGiven.getGiftIcon());
        App.getInstance(getActivity()).getBitmapUtils().display(userAvatar, avatar);

        toast.setDuration(Toast.LENGTH_SHORT);
        if (!App.isTablet(getActivity())) {
            if (!isScreenChange()) {
                toast.setGravity(Gravity.NO_GRAVITY, 0, getView().getHeight() * 10 / 36);
            } else {
                toast.setGravity(Gravity.NO_GRAVITY, 0, getView().getHeight() * 10 / 40);
            }
        } else {
            toast.setGravity(Gravity.NO_GRAVITY, 0, getView().getHeight() * 10 / 30);
        }

        toast.setView(view);
        toast.show();
    }

    /**
     * Counts 1 to 10 each map to their own drawable; any other count leaves the image as inflated.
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
     * The listener is added before connecting in every case, even when no connection is made.
     * Video and record modes send codes "B" and "B1"; e-learning modes send "C" and "C1" and also
     * pass targetType and targetId from the intent.
     */
    private void openVclass() {
        @SuppressWarnings("static-access")
        Users loginUser = App.getInstance(getActivity()).getLoginUsers();
        classWsRecieveListener = new ClassWsRecieveListener();
        ClazzConnection.getInstance(getActivity()).addWSListener(classWsRecieveListener);

        if (type != null)
            if (type.equals(TYPE_VIDEO))
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL,

                        new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "B", intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            else if (type.equals(TYPE_RECORD))
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL,
                        new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "B1", intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            else if (type.equals(TYPE_ELEARNING))
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL,
                        new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "C", intent.getStringExtra("targetType"), intent.getStringExtra("targetId"), intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            else if (type.equals(TYPE_ELEARNING_RECORD))
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL,
                        new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "C1", intent.getStringExtra("targetType"), intent.getStringExtra("targetId"), intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));

    }

    /**
     * With warn set, a "classOver" message goes out before the socket is closed; without it the
     * connection just drops.
     */
    public void disconnect(boolean warn) {
        if (warn) {
            JsonProtocol protocol = new JsonProtocol("classOver");
            ClazzConnection.getInstance(getActivity()).send(protocol);
        }

        ClazzConnection.getInstance(getActivity()).disconnect();
    }


    @Override
    public boolean back() {
        Fragment fragment = getCurrentTabFragment();
        if (fragment != null) {
            // 内容页起作用
            BaseFragment contentFragment = ((BaseFragment) fragment).findContentFragment();
            if (contentFragment != null) {
                contentFragment.back();
            } else {
                if (onClickBackListener != null)
                    onClickBackListener.onClickBack();
            }
        }
        return true;
    }

    /**
     * Three choices. "finish_no_class" disconnects without sending classOver, clears attendance
     * and, 100 ms later, sets isReOpenClass and finishes, so onDestroy opens a new class fragment.
     * "finish_close_class" ends the class for good through finishVclass.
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
                finishVclass();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The window attributes are adjusted after show(), once the dialog's window exists.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        // 获得window窗口的属性
        android.view.WindowManager.LayoutParams l = window.getAttributes();
        // When the forward-navigation flag is absent, the attributes are copied into a new params
        // object before being changed.
        if ((l.softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams nl = new android.view.WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= android.view.WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }
        // 设置窗口宽度
        if (!App.isTablet(getActivity()))
            l.width = getView().getWidth() * 10 / 13;
        else l.width = 800;
        // 设置窗口高度为包裹内容
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= android.view.WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        // 将属性设置给窗口
        window.setAttributes(l);
        // The custom layout replaces the dialog's content only after it has been shown and sized.
        dialog.setContentView(view);
    }

    private void initFragments() {
        // Returns without adding tabs if the fragment has no activity or has been detached when
        // the login reply arrives.
        if (getActivity() == null || this.isDetached())
            return;
        // 添加课堂互动fragment
        addTab(GONGPING, ResUtils.getString(com.valdavio.littleant.teacher.R.string.public_screen), com.valdavio.littleant.teacher.R.drawable.icon_class_gongping, new TeacherGongpingFragment());
        addTab(DONE_SUBJECT, getActivity().getString(com.valdavio.littleant.teacher.R.string.answer_resulr), R.drawable.icon_class_benjie_tongji, new CePingFragment());
        addTab(WORK_TONGJI, ResUtils.getString(com.valdavio.littleant.teacher.R.string.homework_statistics), com.valdavio.littleant.teacher.R.drawable.icon_class_zuoye, new HomeworkDoneListFragment());
        if (classEwm != null)
            addTab(CLASS_EWM, ResUtils.getString(R.string.classroom_two_dimensional_code), R.drawable.icon_erweima_tab, new ClassEwmFragment());
    }


    /**
     * Sends "classOver", disconnects and clears attendance, then finishes 100 ms later;
     * isReOpenClass stays false, so onDestroy reopens nothing.
     */
    public void finishVclass() {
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

    /**
     * 公屏
     */
    public class TeacherGongpingFragment extends TeacherElearningGongPingConfigFragment {
        /**
         * Reads mVid when constructed, so it must be created after the login reply has set it.
         */
        public TeacherGongpingFragment() {
            super(mVid);
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The shared public-screen flag is true from this fragment's creation until its
            // destruction.
            PushModeUtils.getInstance().setIngongping(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PushModeUtils.getInstance().setIngongping(false);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.in_class);
    }

    /**
     * 测评结果
     */
    public class CePingFragment extends WebViewFragment {
        public CePingFragment(String url) {
            super(url);
        }

        public CePingFragment() {
            // The URL is built from the statics at construction time; uid 7 and vid 42 give
            // ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=7&vid=42".
            this(App.ANT_SERVICE_ROOT + "/edu/subject_result_web" + "?uid=" + mUid + "&vid=" + mVid);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    /**
     * 课堂二维码
     */
    public class ClassEwmFragment extends BaseFragment {
        private ImageView mImage;

        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
            // A full-size image view is the whole content of this page.
            mImage = new ImageView(container.getContext());
            mImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return mImage;
        }

        @Override
        protected void onActivityPrepared(Bundle savedInstanceState) {
            // Loads the QR image from classEwm once the activity is ready.
            App.getInstance(getActivity()).getBitmapUtils().display(mImage, classEwm);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    /**
     * Returns true only for landscape; portrait and any other orientation value give false.
     */
    public boolean isScreenChange() { //获取屏幕方向
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
            return true;  //风景照 :横屏
        } else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
            return false; //肖像照 :竖屏
        }
        return false;
    }
}
