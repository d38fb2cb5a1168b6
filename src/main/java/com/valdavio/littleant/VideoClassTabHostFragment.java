/*
 * Runs the teacher side of a live class: it marks the app as in class, logs in to the class
 * WebSocket with a mode chosen by the class type, and builds its tab pages once the server
 * confirms the class. The confirming message fills static fields (class id, push URL, QR code
 * image, mic lists), and the tab pages are static nested fragments whose no-argument constructors
 * read those fields, so the fields must be set before initFragments runs. Incoming danmu messages
 * fill an overlay list that a timer trims every 5 seconds, and a second timer asks for attendance
 * every 10 seconds. Back opens a dialog that either ends the class or restarts it, and onDestroy
 * resets the app flags and may start a fresh host fragment.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.valdavio.littleant.fragment.myspase.HandOutDetailFragment;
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
 * The constructor takes arguments, so the lint check that requires fragments to have only a
 * no-argument constructor is suppressed here.
 */
@SuppressLint("ValidFragment")
public abstract class VideoClassTabHostFragment extends TabHostFragment implements BaseFragment.OnBroadcastRecieverListener {

    /**
     * Mic queue taken from the "teacher_mai_list" field of the class-start message. A non-empty
     * list adds the MAI_XU tab, and ClassMXFragment reads this same list. onDestroy clears it.
     */
    private static List<MaiXuFragment.MaiUser> mMaiList;
    /**
     * Push URL from the class-start message, handed to VideoClassTeacherScheduleVideoFragment.
     */
    protected static String mPushUrl;
    /**
     * Class id from the class-start message. Several tab constructors unbox it, so it must be
     * assigned before any tab is created.
     */
    protected static Long mVid;
    /**
     * Set from the logged-in user in onActivityPrepared and read by CePingFragment to build its
     * URL.
     */
    private static long mUid;
    /**
     * Static so the nested tab fragments can read it. Every constructor call overwrites it for all
     * instances.
     */
    private static String type;
    /**
     * The string constants below are tab tags passed to addTab, setTabTitle and
     * setCurrentTabByTag.
     */
    public static final String MAI_XU = "mai_xu";
    private static final String WORK_TONGJI = "zuoye_tongji";
    private static final String KAOQIN = "kaoqin";
    private static final String DONE_SUBJECT = "done_subject";
    private static final String CLASS_SUBJECT = "class_subject";
    private static final String CLASS_GIFT = "class_gift";
    public static final String TEACH_PLAN = "teach_plan";
    private static final String HANDSOUT_REVIEW = "handsout_review";
    public static final String CLASS_EWM = "class_ewm";
    /**
     * QR code image source from the "ewm" field. It is reset in onCreate, so the CLASS_EWM tab
     * only appears when the current class's start message carries one.
     */
    private static String classEwm;
    public static final String GONGPING = "gongping";
    /**
     * List from "vclass_mai_list", passed to the e-learning schedule fragment.
     */
    private static List<JSONObject> mLianMaiUsers = new ArrayList<>();
    /**
     * One of these four values is passed as the type. It selects the login mode, the screen
     * orientation, which tabs appear and which fragment a restart opens.
     */
    public static final String TYPE_VIDEO = "videoClass";
    public static final String TYPE_RECORD = "recordScreen";
    public static final String TYPE_ELEARNING = "elearning";
    public static final String TYPE_ELEARNING_RECORD = "elearningRecordScreen";
    /**
     * Used to delay finish() by 100 ms after disconnecting.
     */
    private Handler mHandler = new Handler();
    /**
     * Attendance polling timer, see periodRequestKaoqin.
     */
    private Timer mTimer;
    /**
     * Danmu trimming timer, see periodRequestListView.
     */
    private Timer periodListTimer;
    private Runnable runnable;
    private ListAdapter listAdapter;
    private NoTouchListView danMuListView;
    /**
     * Set when a message lands in an empty danmu list so the next trim tick leaves it in place.
     */
    private boolean isFirst;
    /**
     * Ensures the trim timer is started only once, on the first accepted danmu.
     */
    private boolean isFirstDanmu = false;
    /**
     * Set only by the restart option of the back dialog. onDestroy then opens a new host fragment
     * with the same intent.
     */
    private boolean isReOpenClass = false;
    /**
     * Carries the login extras (content, password, clazzIds, livePassword, targetType, targetId)
     * and is reused when the class is restarted.
     */
    private Intent intent;
    protected FrameLayout kongbaiye;
    /**
     * Moved at creation from the inflated frame into the tab host's content area.
     */
    public ViewGroup fragmentLayout;

    public VideoClassTabHostFragment(Intent intent, String type) {
        this.intent = intent;
        VideoClassTabHostFragment.type = type;
    }

    @Override
    protected boolean isScreenKeep() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the QR code left by an earlier class, because the field is static.
        classEwm = null;
    }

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
        // Index 0 places the tab host under the frame's remaining children, such as kongbaiye.
        rootView.addView(view, 0);
        return rootView;
    }

    @Override
    public boolean shouldScroll() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the activity is gone or dead, only the timers and the socket listener are released
        // here (BaseFragment removes the broadcast listener); the rest of the teardown below,
        // including resetting App's class flags, does not run.
        if (getActivity() == null || ActivityUtils.getInstance().isDead(getActivity())) {
            if (mTimer != null) mTimer.cancel();
            if (periodListTimer != null) periodListTimer.cancel();
            if (getActivity() != null)
                ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
            return;
        }
        // Undoes the portrait lock that onActivityPrepared sets for the two e-learning types.
        if (type.equals(TYPE_ELEARNING) || type.equals(TYPE_ELEARNING_RECORD)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (type.equals(TYPE_VIDEO)) {
            App.getInstance(getActivity()).setLianMaiState(false);
        }
        App.getInstance(getActivity()).setInVideoClass(false);
        App.getInstance(getActivity()).setInclass(false);
        removeOnBroadcastRecieverListener(this);
        ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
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
        // Runs only after the back dialog's restart option. Both e-learning types reopen the same
        // e-learning fragment, while video and record each reopen their own.
        if (isReOpenClass) {
            if (type.equals(TYPE_ELEARNING_RECORD)) {
                startFragment(new ElearningVideoTeacherNewFragment(intent));
            } else if (type.equals(TYPE_ELEARNING)) {
                startFragment(new ElearningVideoTeacherNewFragment(intent));
            } else if (type.equals(TYPE_RECORD)) {
                startFragment(new RecordClassTabHostFragmentImpl(intent));
            } else if (type.equals(TYPE_VIDEO)) {
                startFragment(new TeacherVideoClassNewFragment(intent));
            }
        }
    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        // The order below matters. The adapter exists before any danmu can arrive, and mUid is set
        // before a CePingFragment can read it. openVclass registers the socket listener before
        // connecting, so the class-start reply is not missed.
        super.onActivityPrepared(savedInstanceState);
        if (type.equals(TYPE_ELEARNING) || type.equals(TYPE_ELEARNING_RECORD)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (type.equals(TYPE_VIDEO)) {
            App.getInstance(getActivity()).setLianMaiState(true);
        }
        App.getInstance(getActivity()).setInVideoClass(true);
        App.getInstance(getActivity()).setInclass(true);
        listAdapter = new ListAdapter();
        danMuListView.setAdapter(listAdapter);
        // Together with isScreenKeep, keeps the display awake for the whole class.
        mHoast.setKeepScreenOn(true);
        mUid = App.getInstance(getActivity()).getLoginUsers().getColUid();
        openVclass();
        addOnBroadcastRecieverListener(this);
        periodRequestKaoqin();
    }

    // Drops the oldest danmu entry every 5 seconds; the first tick after the list was empty is skipped.
    private void periodRequestListView() {
        // Any earlier timer is cancelled first, so there is only ever one trimming task. Ticks run
        // on the timer thread and post their work to the UI thread, because the adapter is only
        // changed there. Example: a message arrives at 7 s into an empty list; the tick at 10 s
        // only clears isFirst, and the tick at 15 s removes the message.
        try {
            if (periodListTimer != null) {
                periodListTimer.cancel();
                periodListTimer = null;
            }
            periodListTimer = new Timer();
            periodListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFirst) {
                                if (listAdapter.getDatas().size() != 0) {
                                    listAdapter.remove(listAdapter.getItem(0));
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

    // Requests the attendance list every 10 seconds.
    private void periodRequestKaoqin() {
        // The first request goes out 10 s after start. The server replies with "classKaoqin",
        // which is handled by resetKaoqin. send is called from the timer thread, not the UI
        // thread.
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
     * Hook for subclasses. This base version only empties the danmu overlay when the screen is
     * locked.
     */
    protected void notifyScreenLocked(boolean locked) {
        if (locked) {
            listAdapter.clear();
        }
    }

    /**
     * Empty hook for subclasses to react to a competition.
     */
    protected void notifyCompeticioin(Competition competiion) {

    }

    /**
     * Empty hook, posted to the UI thread when the class-start message reports hand_write_state
     * "open".
     */
    protected void refreshBoardLink() {
    }

    protected void onMsgWarn(String warn) {
        showMessageDialog(warn);
    }

    /**
     * First broadcasts "clazz_error" to other listeners, then shows a dialog that cannot be
     * dismissed and whose button finishes the screen.
     */
    private void onMsgError(String error) {
        sendWarn();
        showMessageDialog(error, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, false);
    }

    /**
     * Broadcast through the app's own broadcast mechanism; onReceive in this class does not handle
     * this command.
     */
    private void sendWarn() {
        sendBroadcast(new JsonProtocol("clazz_error"));
    }

    private void disconnect() {
        ClazzConnection.getInstance(getActivity()).disconnect();
    }

    /**
     * The dialog cannot be cancelled, so the teacher can only leave through the left button, which
     * finishes the screen. The other callbacks do nothing.
     */
    private void showClassOverDialog() {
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
     * Replaces the shared attendance list with the "users" array and shows the count on the tab
     * title. For example, a count of 12 puts "(12)" after the attendance label.
     */
    public void resetKaoqin(JsonProtocol protocal) {
        List<XunshiUsers> users = protocal.getArray("users", XunshiUsers.class);
        VideoClassKaoQinFragment.clear();
        VideoClassKaoQinFragment.addAll(users);
        setTabTitle(KAOQIN, getString(com.valdavio.littleant.teacher.R.string.kaoqin) + "(" + VideoClassKaoQinFragment.allCount() + ")");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showToast(String userName, String avatar, GiftGiven giftGiven) {
        if (getActivity() == null || ((BaseActivity) (getActivity())).isDead())
            return;
        if (getView() == null)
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
        // The text is a fixed prefix followed by the gift name.
        gift_content.setText("赠送给老师一个" + giftGiven.getGiftName());
        App.getInstance(getActivity()).getBitmapUtils().display(gift_image, giftGiven.getGiftIcon());
        App.getInstance(getActivity()).getBitmapUtils().display(userAvatar, avatar);
        toast.setDuration(Toast.LENGTH_SHORT);
        if (!App.isTablet(getActivity())) {
            if (!(isScreenChange())) {
                toast.setGravity(Gravity.NO_GRAVITY, 0, (getView().getHeight() * 10) / 36);
            } else {
                toast.setGravity(Gravity.NO_GRAVITY, 0, (getView().getHeight() * 10) / 40);
            }
        } else {
            toast.setGravity(Gravity.NO_GRAVITY, 0, (getView().getHeight() * 10) / 30);
        }
        toast.setView(view);
        toast.show();
    }

    /**
     * Counts 1 to 10 each map to their own badge drawable. Any other count, including 0 or 11,
     * leaves the image unchanged.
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
     * The listener is registered before connect so no reply is missed. The login mode string is
     * "B" for video, "B1" for record, "C" for e-learning and "C1" for e-learning record, and the
     * e-learning modes also send targetType and targetId. Extras missing from the intent are
     * passed as null. If type is null the listener is added but no connection is made.
     */
    private void openVclass() {
        Users loginUser = App.getInstance(getActivity()).getLoginUsers();
        classWsRecieveListener = new ClassWsRecieveListener();
        ClazzConnection.getInstance(getActivity()).addWSListener(classWsRecieveListener);
        if (type != null) {
            if (type.equals(TYPE_VIDEO)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "B", intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_RECORD)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "B1", intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_ELEARNING)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "C", intent.getStringExtra("targetType"), intent.getStringExtra("targetId"), intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_ELEARNING_RECORD)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0, intent.getStringExtra("content"), intent.getStringExtra("password"), "C1", intent.getStringExtra("targetType"), intent.getStringExtra("targetId"), intent.getStringExtra("clazzIds"), intent.getStringExtra("livePassword")));
            }
        }
    }

    /**
     * "classOver" is sent before disconnecting so students are told the class ended. The restart
     * path passes false and skips it.
     */
    private void disconnect(boolean sendToStudent) {
        if (sendToStudent) {
            JsonProtocol protocol = new JsonProtocol("classOver");
            ClazzConnection.getInstance(getActivity()).send(protocol);
        }
        ClazzConnection.getInstance(getActivity()).disconnect();
    }

    @Override
    public boolean back() {
        showElearningBackDialog();
        return true;
    }

    /**
     * Offers three choices. "finish_no_class" disconnects silently, clears attendance and, 100 ms
     * later, sets isReOpenClass and finishes, so onDestroy opens a new class. "finish_close_class"
     * ends the class for everyone through finishVclass. "cancel" only closes the dialog.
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
        // The dialog is shown before its window attributes are changed and its content is set.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams l = window.getAttributes();
        if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }
        // On phones the width is 10/13 of the fragment width, so a 1300 px view gives 1000 px.
        // Tablets use a fixed 800 px.
        if (!App.isTablet(getActivity())) {
            l.width = (getView().getWidth() * 10) / 13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        dialog.setContentView(view);
    }

    private void initFragments() {
        // The tab-count check means only the first class-start message builds tabs; later ones
        // only update the static fields.
        if (getActivity() != null && !isDetached() && mHoast.mTabs.size() == 0) {
            // The whiteboard tab becomes a schedule-video page for e-learning types. Homework
            // statistics and gifts are left out for those types.
            if (type.equals(TYPE_ELEARNING) || type.equals(TYPE_ELEARNING_RECORD)) {
                addTab(TEACH_PLAN, getActivity().getString(com.valdavio.littleant.teacher.R.string.import_teachplan), R.drawable.icon_import_tab_class, VideoClassTeacherScheduleVideoFragment.class);
            } else {
                addTab(TEACH_PLAN, getActivity().getString(com.valdavio.littleant.teacher.R.string.import_teachplan), R.drawable.icon_import_tab_class, ClassWriteFragment.class);
            }
            if (type != null && !type.equals(TYPE_ELEARNING) && !type.equals(TYPE_ELEARNING_RECORD)) {
                addTab(WORK_TONGJI, ResUtils.getString(com.valdavio.littleant.teacher.R.string.homework_statistics), com.valdavio.littleant.teacher.R.drawable.icon_class_zuoye, HomeworkDoneListFragment.class);
            }
            addTab(GONGPING, ResUtils.getString(com.valdavio.littleant.teacher.R.string.public_screen), com.valdavio.littleant.teacher.R.drawable.icon_class_gongping, TeacherGongpingFragment.class);
            addTab(KAOQIN, getActivity().getString(com.valdavio.littleant.teacher.R.string.kaoqin), R.drawable.icon_class_kaoqin, VideoClassKaoQinFragment.class);
            addTab(DONE_SUBJECT, getActivity().getString(com.valdavio.littleant.teacher.R.string.answer_resulr), R.drawable.icon_class_benjie_tongji, CePingFragment.class);
            if (!type.equals(TYPE_ELEARNING_RECORD) && !type.equals(TYPE_ELEARNING)) {
                addTab(CLASS_GIFT, ResUtils.getString(com.valdavio.littleant.teacher.R.string.gift), com.valdavio.littleant.teacher.R.drawable.icon_class_gift, TeacherGiftFragment.class);
            }
            addTab(HANDSOUT_REVIEW, getActivity().getString(com.valdavio.littleant.teacher.R.string.jiangyi), com.valdavio.littleant.teacher.R.drawable.icon_class_jiangyi, TeacherHandOutFragment.class);
            // The QR tab and the mic-queue tab depend on data from the class-start message handled
            // just before this call.
            if (classEwm != null) {
                addTab(CLASS_EWM, ResUtils.getString(R.string.classroom_two_dimensional_code), R.drawable.icon_erweima_tab, ClassEwmFragment.class);
            }
            if (mMaiList != null && mMaiList.size() > 0) {
                addTab(MAI_XU, ResUtils.getString(R.string.Wheat_sequence), R.drawable.icon_maixu_tab, ClassMXFragment.class);
                // Without a view, this returns before any tab is selected.
                if (getView() == null) {
                    return;
                }
            }
            // Of the three selections, the last one leaves TEACH_PLAN as the current tab.
            setCurrentTabByTag(GONGPING);
            setCurrentTabByTag("pushUdpVideo");
            setCurrentTabByTag(TEACH_PLAN);
        }
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    /**
     * Unlike the restart path, this leaves isReOpenClass false, so onDestroy does not open a new
     * class. The 100 ms delay comes after "classOver" was queued by disconnect(true).
     */
    private void finishVclass() {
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
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.in_class);
    }

    /**
     * The uid is read right away. The attendance list and tab title are changed on the UI thread
     * through post.
     */
    private void doStudentLeave(JsonProtocol data) {
        final long uid = ((JSONObject) data.get("student")).getLong("uid");
        post(new Runnable() {
            @Override
            public void run() {
                VideoClassKaoQinFragment.remove(uid);
                setTabTitle(KAOQIN, getString(com.valdavio.littleant.teacher.R.string.kaoqin) + "(" + VideoClassKaoQinFragment.allCount() + ")");
            }
        });
    }

    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = getResources().getConfiguration();
        return mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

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
     * Receives every class socket event and dispatches on the command string. Branches that touch
     * views either post to the UI thread or use toasts and dialogs.
     */
    private class ClassWsRecieveListener implements OnWSListener {

        @Override
        public void onMessage(JsonProtocol protocol) {
            String command = protocol.getCommand();
            if ("teacherLiveClass".equals(command) || "teacherElearningLiveClass".equals(command)) {
                // Going through a string accepts any numeric JSON type. For example, Integer 42
                // becomes "42" and then 42L.
                mVid = Long.valueOf(protocol.get("vid") + "");
                if (protocol.has("ewm")) classEwm = (protocol.get("ewm").toString());
                String hand_write_state = (String) protocol.get("hand_write_state");
                if (hand_write_state != null && hand_write_state.equals("open")) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refreshBoardLink();
                        }
                    });
                }
                if (protocol.has("teacher_mai_list"))
                    mMaiList = protocol.getArray("teacher_mai_list", MaiXuFragment.MaiUser.class);
                if (protocol.has("vclass_mai_list"))
                    mLianMaiUsers = protocol.getArray("vclass_mai_list", JSONObject.class);
                mPushUrl = protocol.getObject("push_url", String.class);
                // Called last, because the tab constructors read mVid, mPushUrl, mLianMaiUsers,
                // classEwm and mMaiList assigned above.
                initFragments();
            } else if ("studentLeave".equals(command)) {
                doStudentLeave(protocol);
            } else if ("pushSubject".equals(command)) {
                // no action for pushed subjects
            } else if ("pushSubject".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.subjects_push_success);
            } else if ("pushHandout".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(com.valdavio.littleant.teacher.R.string.teachplan_push_success);
            } else if ("screen_lock".equals(command)) {
                // The screen counts as locked only when the field is present and true. A missing
                // field means unlocked.
                boolean screenLocked = true;
                if (protocol.has("screen_lock") && (Boolean) protocol.get("screen_lock")) {
                    screenLocked = true;
                } else {
                    screenLocked = false;
                }

                ToastUtils.getInstance(getActivity()).show(screenLocked ? ResUtils.getString(com.valdavio.littleant.teacher.R.string.Open_the_gag) : ResUtils.getString(com.valdavio.littleant.teacher.R.string.close_the_gag));
                notifyScreenLocked(screenLocked);
            } else if ("pushVideo".equals(command) && protocol.has("control")) {
                String control = (String) protocol.get("control");
                if ("adjust_time".equals(control)) {
                    // Both values are parsed through their text, so an integer 120 becomes 120.0.
                    ClassPlayToBoardFragment.setTotle((Double.valueOf(protocol.get("totle").toString())));
                    ClassPlayToBoardFragment.setCurrent((Double.valueOf(protocol.get("current").toString())));
                }

            } else if ("pushGiveGift".equals(command)) {
                String userName = (String) protocol.get("userName");
                String avatar = (String) protocol.get("avatar");
                GiftGiven giftGiven = protocol.getObject("giftGiven", GiftGiven.class);
                showToast(userName, avatar, giftGiven);
            } else if ("pushKickOff".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.kicking_success));
            } else if ("simpleClassDanmu".equals(command)) {
                // Danmu is dropped while the fragment is not visible, and also when the message,
                // its content, its sender or the sender's name is null or empty.
                if (isVisible()) {
                    Message message = protocol.getObject("message", Message.class);
                    if (message == null)
                        return;
                    if (message.getContent() == null || message.getContent().equals(""))
                        return;
                    if (message.getFromUser() == null || message.getFromUser().getName().equals("")) {
                        return;
                    }

                    // The first message into an empty list sets isFirst, and the trim timer starts
                    // with the first accepted message only.
                    if (listAdapter.getDatas().size() == 0) {
                        isFirst = true;
                    }
                    listAdapter.add(message);
                    if (!isFirstDanmu) {
                        periodRequestListView();
                        isFirstDanmu = true;
                    }
                }
            } else if ("classKaoqin".equals(command)) {
                // Reply to the 10-second attendance request.
                resetKaoqin(protocol);
            } else if ("pushImageSubject".equals(command)) {
                // Closes the loading dialog opened when the image question was pushed.
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.success_in_pushing));
            } else if ("classOver".equals(command)) {
                // When the server ends the class, this broadcasts "clazz_error", drops the socket
                // and shows a dialog that cannot be cancelled.
                sendWarn();
                disconnect();
                showClassOverDialog();
            }
        }

        @Override
        public void onWarn(String warn) {
            onMsgWarn(warn);
        }

        @Override
        public void onError(String error) {
            onMsgError(error);
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onConnect(boolean connected) {
            ToastUtils.getInstance(getActivity()).show(connected ? getString(com.valdavio.littleant.teacher.R.string.reconnect_success) : getString(com.valdavio.littleant.teacher.R.string.reconnceting));
        }
    }

    /**
     * Created in openVclass. onDestroy removes it from the connection, so no more events reach a
     * destroyed fragment.
     */
    private ClassWsRecieveListener classWsRecieveListener;

    /**
     * addTab receives only the class, so this page gets its data from the static fields through
     * the no-argument constructor below.
     */
    public static class CePingFragment extends WebViewFragment {

        public CePingFragment(String url) {
            super(url);
        }

        public CePingFragment() throws MalformedURLException {
            // With uid 7 and vid 42 this gives ANT_SERVICE_ROOT +
            // "/edu/subject_result_web?uid=7&vid=42".
            this(App.ANT_SERVICE_ROOT + "/edu/subject_result_web?uid=" + mUid + "&vid=" + mVid);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    public static class ClassWriteFragment extends ClassWhiteBoardFragment {
        public ClassWriteFragment() {
            // Unboxes mVid, which the class-start message must already have set.
            super(mVid.longValue(), 0, type);
        }
    }

    public static class TeacherGongpingFragment extends TeacherGongPingConfigFragment {
        public TeacherGongpingFragment() {
            super(mVid);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The mode flag stays true for exactly as long as this fragment exists; onDestroy
            // clears it.
            PushModeUtils.getInstance().setIngongping(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PushModeUtils.getInstance().setIngongping(false);
        }
    }

    public static class TeacherHandOutFragment extends HandOutDetailFragment {
        public TeacherHandOutFragment() {
            // Passes the class id as text.
            super(mVid + "");
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    /**
     * Shows the class QR code full-size, loading it from classEwm once the activity is ready.
     */
    public static class ClassEwmFragment extends BaseFragment {
        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
            mImage = new ImageView(container.getContext());
            mImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return mImage;
        }

        private ImageView mImage;

        @Override
        protected void onActivityPrepared(Bundle savedInstanceState) {
            App.getInstance(getActivity()).getBitmapUtils().display(mImage, classEwm);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    public static class ClassMXFragment extends MaiXuFragment {
        @Override
        protected void onActivityPrepared(Bundle savedInstanceState) {
            super.onActivityPrepared(savedInstanceState);
            // Inserts the teacher at the head of the shared mic list, already checked, and then
            // hands the whole list to the queue view.
            if (mMaiList != null && mMaiList.size() > 0) {
                Users loginUser = App.getInstance(getActivity()).getLoginUsers();
                MaiXuFragment.MaiUser self = new MaiXuFragment.MaiUser();
                self.setChecked(true);
                self.setAvatar(loginUser.getAvatar());
                self.setName(loginUser.getName());
                self.setColUid(loginUser.getColUid());
                mMaiList.add(0, self);
                addMaixu(mMaiList);
            }
        }
    }

    public static class EmptyFragment extends Fragment {
    }

    public static class TeacherGiftFragment extends TeacherAllGiftFragment {
        public TeacherGiftFragment() {
            super(mVid);
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }

    /**
     * For e-learning types, this page takes the push URL and the co-host users from the static
     * fields.
     */
    public static class VideoClassTeacherScheduleVideoFragment extends ElearningClassWhiteBoardFragment {
        public VideoClassTeacherScheduleVideoFragment() {
            super(mVid.longValue(), 0, type, mPushUrl, mLianMaiUsers, false);
        }

    }

    /**
     * Adapter for the danmu overlay. Each row reads "userName : content".
     */
    private class ListAdapter extends EXBaseAdapter<Message> {
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.video_class_danmu_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Message message = (Message) getItem(position);
            holder.name.setText(message.getFromUser().getUserName() + " : ");
            holder.title.setText(message.getContent());
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(com.valdavio.littleant.teacher.R.id.name)
            private TextView name;
            @ViewInject(com.valdavio.littleant.teacher.R.id.content)
            private TextView title;
        }

        // Keeps at most 30 entries and scrolls to the newest one.
        @Override
        public void add(Message data) {
            // The size check and the insertion happen under the data list's lock, so they act as
            // one step. For example, at 30 entries the oldest is removed before the new one is
            // added, keeping the size at 30.
            synchronized (getDatas()) {
                if (getDatas().size() == 30)
                    remove(getItem(0));
                super.add(data);
            }
            // Scrolling is posted so it runs after the list has taken in the new row.
            post(new Runnable() {
                @Override
                public void run() {
                    danMuListView.setSelection(getDatas().size() - 1);
                }
            });
        }
    }
}
