/*
 * Runs the teacher's side of a live class: it builds a tab host, logs into the class socket
 * through ClazzConnection, and turns the server's commands into tabs, a scrolling bullet-comment
 * list, attendance counts and gift toasts. onActivityPrepared registers the socket listener and
 * connects. The tabs are built only after the server answers with a live-class command, because
 * that answer fills the static mVid, classEwm and mPushUrl. The nested static tab fragments read
 * those static fields from their no-argument constructors. Two timers run in the background: an
 * attendance request every 10 s and a trim of the comment list every 5 s. onDestroy stops both
 * timers and can start a fresh class fragment.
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
 * The lint suppression is needed because the only constructor takes arguments, and the platform
 * re-creates fragments through a no-argument constructor.
 */
@SuppressLint("ValidFragment")
public abstract class ElearningNewTabHostFragment extends TabHostFragment implements BaseFragment.OnBroadcastRecieverListener {
/**
 * Main-thread handler used to run finish() 100 ms after a disconnect.
 */
public Handler mHandler = new Handler();
    /**
     * Tags for addTab and setTabTitle; CLASS_TONGJI is the tab whose title carries the live
     * attendance count.
     */
    private static final String CLASS_SUBJECT = "class_subject";
    private static final String CLASS_TONGJI = "shishi_kaoqin";
    public static final String CLASS_EWM = "class_ewm";
    private static final String CLASS_GIFT = "class_gift";
    private static final String WORK_TONGJI = "zuoye_tongji";
    private static final String EMOJI_TONGJI = "emoji_tongji";
    private static final String HANDSOUT_REVIEW = "handsout_review";
    public static final String MAI_XU = "mai_xu";
    public static final String GONGPING = "gongping";
    private static final String DONE_SUBJECT = "done_subject";
    private static final String KAOQIN = "kaoqin";
    public static final String TEACH_PLAN = "teach_plan";
    /**
     * Static so that the no-argument constructors of CePingFragment and kaoqinFragment can build
     * their URLs; it is set in onActivityPrepared.
     */
    private static long mUid;
    /**
     * Server-sent value from the "ewm" field that decides whether the CLASS_EWM tab is added and
     * what ClassEwmFragment shows; onCreate resets it to null.
     */
    private static String classEwm;

 /**
  * Class kinds passed to the constructor; openVclass maps each kind to a login code, and onDestroy
  * maps each kind to the fragment it restarts.
  */
 public static  final String TYPE_VIDEO="videoClass";
 public static  final String TYPE_RECORD="recordScreen";
 public static  final String TYPE_ELEARNING="elearning";
 public static  final String TYPE_ELEARNING_RECORD="elearningRecordScreen";
    /**
     * Static, so the value written by the most recently constructed instance is the one every
     * instance reads.
     */
    private static String type ;
    private NoTouchListView danMuListView;
    private ClassWsRecieveListener classWsRecieveListener;
    /**
     * Class id taken from the live-class reply; TeacherGongpingFragment, CePingFragment and
     * kaoqinFragment read it when they are constructed.
     */
    protected static Long mVid;
    private ListAdapter listAdapter;
    public ViewGroup fragmentLayout;
    private Intent intent;
    /**
     * Push address from the "push_url" field of the live-class reply, kept for subclasses.
     */
    protected  static String mPushUrl;
    private OnMessageErrorListener onMessageErrorListener;
/**
 * Mic lists copied from "teacher_mai_list" and "vclass_mai_list" when those fields are present;
 * onDestroy sets mMaiList to null.
 */
private static List<MaiXuFragment.MaiUser> mMaiList;
    private static List<JSONObject> mLianMaiUsers=new ArrayList<JSONObject>();


    /**
     * Set after the first accepted bullet comment so periodRequestListView starts its timer only
     * once.
     */
    private boolean isFirstDanmu=false;
    private Timer mTimer;
    private Timer periodListTimer;
    private Runnable runnable;
    /**
     * True when a comment arrives into an empty list; the next trim tick clears it instead of
     * removing an item.
     */
    private boolean isFirst;
    protected FrameLayout kongbaiye;
    private OnClickBackListener onClickBackListener;
    /**
     * Set only by the "finish without closing" option of showElearningBackDialog; it tells
     * onDestroy to start a new class fragment.
     */
    private boolean isReOpenClass=false;
    /**
     * Keeps the launching intent for openVclass, which reads the login extras from it, and for
     * onDestroy, which passes it to the restarted fragment.
     */
    public ElearningNewTabHostFragment(Intent intent ,String type) {
super();
        this.intent = intent;
        this.type = type;
    }

    @Override
    protected boolean isScreenKeep() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classEwm = null;
    }

    /**
     * Inflates a frame and moves its fragment_layout and danMuListView into the tabcontent_parent
     * of the tab host view built by the superclass. Each view is detached from its parent before
     * it is re-added, because a view that still has a parent cannot be added elsewhere.
     */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.ex_framelayout_class, container,false);
        danMuListView = (NoTouchListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.danMuListView);
        fragmentLayout = (ViewGroup) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fragment_layout);
        kongbaiye=(FrameLayout) rootView.findViewById(R.id.kongbaiye);
        ((ViewGroup) fragmentLayout.getParent()).removeView(fragmentLayout);
        ViewGroup view = (ViewGroup) super.onCreateContentView(inflater, container);
        ((ViewGroup) view.findViewById(com.valdavio.littleant.teacher.R.id.tabcontent_parent)).addView(fragmentLayout);
        ((ViewGroup) danMuListView.getParent()).removeView(danMuListView);
        ((ViewGroup) view.findViewById(com.valdavio.littleant.teacher.R.id.tabcontent_parent)).addView(danMuListView);

        // Index 0 puts the tab host beneath the frame's remaining children, such as kongbaiye, so
        // those draw on top of it.
        rootView.addView(view,0);
        return rootView;
    }

    @Override
    public boolean isScreenChange() {
        Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            return false;
        }
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            ClazzConnection.getInstance(getActivity()).removeWSListener(classWsRecieveListener);
            App.getInstance(getActivity()).setInVideoClass(false);
            App.getInstance(getActivity()).setInclass(false);
        }
        removeOnBroadcastRecieverListener(this);
        mMaiList = null;

        if(mTimer != null){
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

        // Nothing is restarted when the activity is gone or already marked dead.
        if (getActivity() == null|| ActivityUtils.getInstance().isDead(getActivity())) {
            return;
        }
        // Relaunches a fragment of the same kind with the same intent, so the new fragment logs in
        // again; both elearning kinds restart ElearningVideoTeacherNewFragment.
        if (isReOpenClass){
            if (type.equals(TYPE_ELEARNING_RECORD)){
                startFragment( new ElearningVideoTeacherNewFragment(intent));
            }else if (type.equals(TYPE_ELEARNING)){
                startFragment(new ElearningVideoTeacherNewFragment(intent));
            }else if (type.equals(TYPE_RECORD)){
                startFragment(new RecordClassTabHostFragmentImpl(intent));
            }else if (type.equals(TYPE_VIDEO)){
                startFragment(new TeacherVideoClassNewFragment(intent));
            }
        }
    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        App.getInstance(getActivity()).setInVideoClass(true);
        App.getInstance(getActivity()).setInclass(true);

        listAdapter = new ListAdapter();
        danMuListView.setAdapter(listAdapter);
        mHoast.setKeepScreenOn(true);
        mUid = App.getInstance(getActivity()).getLoginUsers().getColUid();
        openVclass();
        addOnBroadcastRecieverListener(this);
        periodRequestKaoqin();


    }

    /**
     * Removes the oldest bullet comment every 5 s, starting 5 s after the call, and replaces any
     * earlier timer. Example: a comment arrives into an empty list, so isFirst becomes true. The
     * next tick only clears the flag, and the tick after that removes the comment, so it stays for
     * roughly two periods. The removal is posted to the UI thread.
     */
    private void periodRequestListView() {
        try{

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
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends "classKaoqin" every 10 s, with the first send after 10 s, and replaces any earlier
     * timer. The server's answer comes back through the listener to resetKaoqin.
     */
    private void periodRequestKaoqin(){
        try {
            if(mTimer != null){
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
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Hook for subclasses; the base version empties the bullet-comment list when the screen is
     * locked.
     */
    protected void notifyScreenLocked(boolean screenLocked){
        if (screenLocked){
            listAdapter.clear();
        }
    }

    protected void notifyCompeticioin(Competition competiion){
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
     * Hook run on the UI thread when the live-class reply reports hand_write_state "open".
     */
    protected void refreshBoardLink(){}

    /**
     * Adapter for the bullet-comment list, showing each message as the sender's name followed by
     * its content.
     */
    private class ListAdapter extends EXBaseAdapter<Message> {
        /**
         * Uses the view-holder pattern: the row layout is inflated and injected only once, and
         * recycled rows reuse the holder stored in their tag.
         */
        public View getView(final int position, View convertView,ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from( parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.video_class_danmu_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                ViewUtils.inject(holder,convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final Message message = getItem(position);
            holder.name.setText(message.getFromUser().getUserName()+" : ");
            holder.title.setText(message.getContent());

            return convertView;
        }

        @Override
        public void add(Message data) {
            synchronized (getDatas()) {
                if (getDatas().size() == 30) {
                    remove(getItem(0));
                }
                super.add(data);
            }
            post(new Runnable() {

                @Override
                public void run() {
                    danMuListView.setSelection(getDatas().size() - 1);
                }
            });
        }
        private class ViewHolder {
                @ViewInject(com.valdavio.littleant.teacher.R.id.name)
                private TextView name;
                @ViewInject(com.valdavio.littleant.teacher.R.id.content)
                private TextView title;

        }
    }
    public void setOnMessageErrorListener(
            OnMessageErrorListener onMessageErrorListener) {
        this.onMessageErrorListener = onMessageErrorListener;
    }

    public void setOnClickBackListener(OnClickBackListener onClickBackListener) {
        this.onClickBackListener = onClickBackListener;
    }

    /**
     * Receives the connection's warnings and errors, forwarded by the socket listener.
     */
    public interface OnMessageErrorListener {
        void onMessageError(String msg);
        void onMessageWarn(String msg);
    }
    public interface OnClickBackListener {
        void onClickBack();
    }


    protected void onMsgWarn(String msg) {
        showMessageDialog(msg);
    }

    /**
     * The dialog's button finishes the fragment, so a reported error ends the class screen.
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
     * Handles every socket event for this fragment; onMessage branches on the protocol's command
     * string.
     */
    private class ClassWsRecieveListener implements OnWSListener {
        @Override
        public void onMessage(JsonProtocol protocol) {
            String command = protocol.getCommand();

            // The server's reply to either login kind. It stores the class data, then builds the
            // tabs. mVid must be set before initFragments, because the tab fragments read it in
            // their constructors.
            if ("teacherLiveClass".equals(command)||"teacherElearningLiveClass".equals(command)) {
                // The vid is concatenated into a string so that both numeric and text forms parse;
                // a missing vid becomes "null", and Long.valueOf throws.
                mVid = Long.valueOf(protocol.get("vid") + "");
                if (protocol.has("ewm")) {
                    classEwm = protocol.get("ewm").toString();
                }
                String hand_write_state=(String)protocol.get("hand_write_state");
                if(hand_write_state!=null&&hand_write_state.equals("open")){
                    post(new Runnable(){
                        @Override
                        public void run() {
                            refreshBoardLink();
                        }
                    });

                }
                if(protocol.has("teacher_mai_list")){
                    mMaiList = protocol.getArray("teacher_mai_list", MaiXuFragment.MaiUser.class);
                }
                if (protocol.has("vclass_mai_list")){
                    mLianMaiUsers=protocol.getArray("vclass_mai_list",JSONObject.class);
                }
                mPushUrl = protocol.getObject("push_url", String.class);
                initFragments();
            } else if ("studentLeave".equals(command)) {
                doStudentLeave(protocol);
            } else if ("pushSubject".equals(command)) {

            } else if ("pushSubject".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(
                        com.valdavio.littleant.teacher.R.string.subjects_push_success);
            } else if ("pushHandout".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(
                        com.valdavio.littleant.teacher.R.string.teachplan_push_success);
            } else if ("screen_lock".equals(command)) {
                // Defaults to unlocked when the field is absent; the toast and notifyScreenLocked
                // both follow the flag.
                boolean screenLocked = false;
                if (protocol.has("screen_lock")){
                    screenLocked = (Boolean) protocol.get("screen_lock");
                }
                ToastUtils.getInstance(getActivity()).show(
                        screenLocked ? ResUtils
                                .getString(com.valdavio.littleant.teacher.R.string.Open_the_gag) : ResUtils
                                .getString(com.valdavio.littleant.teacher.R.string.close_the_gag));
                notifyScreenLocked(screenLocked);
            } else if ("pushVideo".equals(command)) {
                if (protocol.has("control")) {
                    String control = (String) protocol.get("control");
                    // Only "adjust_time" is handled: it passes the totle and current values,
                    // parsed as doubles, to ClassPlayToBoardFragment's static setters.
                    if ("adjust_time".equals(control)) {
                        ClassPlayToBoardFragment.setTotle(Double
                                .valueOf(protocol.get("totle").toString()));
                        ClassPlayToBoardFragment.setCurrent(Double
                                .valueOf(protocol.get("current").toString()));
                    }

                }

            }else if ("pushGiveGift".equals(command)) {
                String userName=(String)protocol.get("userName");
                String avatar=(String)protocol.get("avatar");
                GiftGiven giftGiven=protocol.getObject("giftGiven", GiftGiven.class);
                showToast(userName,avatar,giftGiven);
            }else if ("pushKickOff".equals(command)) {
                ToastUtils.getInstance(getActivity()).show(
                        ResUtils .getString(com.valdavio.littleant.teacher.R.string.kicking_success));

            }else if ("simpleClassDanmu".equals(command)) {

                if (!isVisible()){
                    return;
                }
                Message message= protocol.getObject("message", Message.class);
                if (message == null || message.getContent() == null  || message.getContent().equals("")||message.getFromUser()==null||message.getFromUser().getName().equals("")) {
                    return;
                }else {
                    // Checked before add so isFirst marks a comment that lands in an empty list.
                    if (listAdapter.getDatas().size() == 0) {
                        isFirst = true;
                    }
                    listAdapter.add(message);
                    if (!isFirstDanmu){
                        periodRequestListView();
                        isFirstDanmu=true;
                    }
                }
            }
            else if("classKaoqin".equals(command)){
                resetKaoqin(protocol);
            }
            else if("pushImageSubject".equals(command)){
                dismissLoadingDialog();
                ToastUtils.getInstance(getActivity()).show(ResUtils .getString(R.string.success_in_pushing));
            }
            else if("classOver".equals(command)) {
                sendWarn();
                disconnect();
                showClassOverDialog();
            }
        }

        @Override
        public void onWarn(String msg) {
            if (onMessageErrorListener != null) {
                onMessageErrorListener.onMessageWarn(msg);
            }
        }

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

        @Override
        public void onConnect(boolean connected) {
            ToastUtils.getInstance(getActivity()).show(connected ? getString(com.valdavio.littleant.teacher.R.string.reconnect_success) : getString(com.valdavio.littleant.teacher.R.string.reconnceting));
        }
    }

    /**
     * Closes the socket without telling the students; compare disconnect(true).
     */
    private void disconnect(){
        ClazzConnection.getInstance(getActivity()).disconnect();
    }

    /**
     * Only the left button acts, by finishing. Cancelable and touch-outside are turned off, so
     * back presses and outside taps cannot close the dialog.
     */
    private void showClassOverDialog(){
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
     * Broadcasts the "clazz_error" command to the fragment's broadcast listeners.
     */
    private void sendWarn(){
        sendBroadcast(new JsonProtocol("clazz_error"));
    }

    /**
     * Replaces the attendance list held in VideoClassKaoQinFragment with the server's "users"
     * array. It then retitles the attendance tab as the kaoqin string plus the count, e.g. 12
     * users gives "(12)" appended.
     */
    public void resetKaoqin( JsonProtocol protocal){
        List<XunshiUsers> users = protocal.getArray("users", XunshiUsers.class);
        VideoClassKaoQinFragment.clear();
        VideoClassKaoQinFragment.addAll(users);
        setTabTitle(CLASS_TONGJI, getString(com.valdavio.littleant.teacher.R.string.kaoqin) + "("+ VideoClassKaoQinFragment.allCount() + ")");

    }
    @TargetApi(17)
    public void showToast(String userName, String avatar,GiftGiven giftGiven){
        if (getActivity()==null|| ((BaseActivity)getActivity()).isDead())
        { return;}
        if (getView()==null) return;
        Toast toast = new Toast(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate( com.valdavio.littleant.teacher.R.layout.toast_video_class_send_gift, null);
        TextView userNameTv = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.userName);
        TextView gift_content = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_content);
        ImageView gift_num=(ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_num);
        ImageView gift_image=(ImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.gift_image);
        CircleImageView userAvatar= (CircleImageView) view.findViewById(com.valdavio.littleant.teacher.R.id.userAvatar);
        userNameTv.setText(userName);
        setImageCounts(gift_num,giftGiven.getCounts());
        gift_content.setText("赠送给老师一个"+giftGiven.getGiftName());
        App.getInstance(getActivity()).getBitmapUtils().display(gift_image,giftGiven.getGiftIcon());
        App.getInstance(getActivity()).getBitmapUtils().display(userAvatar,avatar);

        toast.setDuration(Toast.LENGTH_SHORT);
        if (!App.isTablet(getActivity())) {
            if (!isScreenChange()){
                toast.setGravity(0, 0, getView().getHeight() * 10 / 36);
            }else{
                toast.setGravity(0, 0, getView().getHeight() * 10 / 40);
            }

        } else {
            toast.setGravity(0, 0, getView().getHeight() * 10 / 30);
        }
        toast.setView(view);
        toast.show();
    }

    /**
     * Maps gift counts 1 to 10 to their drawables; any other count leaves the image as the layout
     * set it.
     */
    public void setImageCounts(ImageView image,int counts){
        if(counts==1){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_1_gift);
        }else if(counts==2){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_2_gift);
        }else if(counts==3){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_3_gift);
        }else if(counts==4){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_4_gift);
        }else if(counts==5){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_5_gift);
        }else if(counts==6){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_6_gift);
        }else if(counts==7){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_7_gift);
        }else if(counts==8){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_8_gift);
        }else if(counts==9){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_9_gift);
        }else if(counts==10){
            image.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_10_gift);
        }
    }
	
	 /**
	  * The listener is registered before connect so the first reply is not missed. The type picks
	  * the login code "B", "B1", "C" or "C1"; the two elearning kinds also send targetType and
	  * targetId. A null type registers the listener but does not connect.
	  */
	 private void openVclass() {
        Users loginUser = App.getInstance(getActivity()).getLoginUsers();
        classWsRecieveListener = new ClassWsRecieveListener();
        ClazzConnection.getInstance(getActivity()).addWSListener(classWsRecieveListener);
        if (type != null) {
            if (type.equals(TYPE_VIDEO)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0,
                        intent.getStringExtra("content"),intent.getStringExtra("password"), "B",intent.getStringExtra("clazzIds"),intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_RECORD)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0,
                        intent.getStringExtra("content"),intent.getStringExtra("password"), "B1",intent.getStringExtra("clazzIds"),intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_ELEARNING)) {
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0,
                        intent.getStringExtra("content"),intent.getStringExtra("password"), "C",intent.getStringExtra("targetType"),intent.getStringExtra("targetId"),intent.getStringExtra("clazzIds"),intent.getStringExtra("livePassword")));
            } else if (type.equals(TYPE_ELEARNING_RECORD)){
                ClazzConnection.getInstance(getActivity()).connect(App.WS_URL, new VideoTeachLoginProtocol(loginUser, 0,
                        intent.getStringExtra("content"),intent.getStringExtra("password"), "C1",intent.getStringExtra("targetType"),intent.getStringExtra("targetId"),intent.getStringExtra("clazzIds"),intent.getStringExtra("livePassword")));
            }
        }
    }
    /**
     * With true, sends "classOver" before closing so the server can end the class for the
     * students.
     */
    public void disconnect(boolean sendToStudent) {
        if (sendToStudent) {
            JsonProtocol protocol = new JsonProtocol( "classOver");
            ClazzConnection.getInstance(getActivity()).send(protocol);
        }
        ClazzConnection.getInstance(getActivity()).disconnect();
    }

    @Override
    public boolean back() {
        Fragment currentTabFragment=getCurrentTabFragment();
        if(currentTabFragment!=null&&currentTabFragment instanceof BaseFragment){
            BaseFragment contentFragment=(BaseFragment)currentTabFragment;
            BaseFragment contentChildFragment=contentFragment.findContentFragment();
            if(contentChildFragment!=null){
                contentChildFragment.back();
            }else{
				if(onClickBackListener!=null){
					onClickBackListener.onClickBack();
				}
            }
        }
        return true;
    }

    /**
     * Offers three choices. The first leaves without closing the class: it disconnects without
     * classOver, clears attendance, and after 100 ms sets isReOpenClass and finishes, so onDestroy
     * starts a fresh fragment. The second ends the class with finishVclass. The third only
     * dismisses.
     */
    private void showElearningBackDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View view = LayoutInflater.from( getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.elearning_stop_class, null);
        TextView finish_no_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_no_class);
        TextView finish_close_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_close_class);
        TextView cancel = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.cancel);
        finish_no_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                disconnect(false);
                VideoClassKaoQinFragment.clear();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isReOpenClass=true;
                        finish();
                    }
                },100);
            }
        });
        finish_close_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                finishVclass();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Window attributes and the custom content are applied after show(), once the dialog's
        // window exists.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams l = window.getAttributes();
        if ((l.softInputMode&WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }
        // Phones get 10/13 of the fragment width, e.g. 1040 px becomes 800 px. Tablets get a fixed
        // 800 px.
        if (!App.isTablet(getActivity())) {
            l.width = getView().getWidth() * 10/13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        dialog.setContentView(view);
    }

    /**
     * Builds the tabs only while the fragment is attached and no tab exists yet, so a repeated
     * live-class reply does not duplicate them. The code tab is added only when classEwm arrived,
     * and the GONGPING tab is selected.
     */
    private void initFragments() {
        boolean isFirstConnect = getActivity() != null && !isDetached();
        if (isFirstConnect && mHoast.mTabs.size() == 0) {
                addTab(GONGPING, ResUtils.getString(com.valdavio.littleant.teacher.R.string.public_screen),
                        com.valdavio.littleant.teacher.R.drawable.icon_class_gongping,TeacherGongpingFragment.class);
                addTab(DONE_SUBJECT, getActivity().getString(com.valdavio.littleant.teacher.R.string.answer_resulr),
                R.drawable.icon_class_benjie_tongji,CePingFragment.class);
                addTab(CLASS_TONGJI, ResUtils
                                .getString(R.string.class_statis),
                        R.drawable.icon_classs_kaoqin,kaoqinFragment.class);
                if (classEwm != null) {
                    addTab(CLASS_EWM, ResUtils
                                    .getString(R.string.classroom_two_dimensional_code),
                            R.drawable.icon_erweima_tab,ClassEwmFragment.class);
                }
                setCurrentTabByTag(GONGPING);
            }
        }
        @Override
        public void onTabChanged(String tabId) {

        }

	 /**
	  * Sends classOver and disconnects, clears attendance, then finishes 100 ms later through
	  * mHandler; isReOpenClass stays false, so nothing restarts.
	  */
	 public void finishVclass() {
        disconnect(true);
        VideoClassKaoQinFragment.clear();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },100);
    }





	 protected boolean hasActionBar() {
        return false;
    }
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.in_class);
    }

    /**
     * The student's uid is read on the calling thread. Removing the student and retitling the tab
     * run on the UI thread, with the same title format as resetKaoqin.
     */
    private void doStudentLeave(JsonProtocol data) {
        JSONObject json = (JSONObject) data.get("student");
        final long uid = json.getLong("uid");
        post(new Runnable() {
            @Override
            public void run() {
                VideoClassKaoQinFragment.remove(uid);
                setTabTitle(CLASS_TONGJI, getString(com.valdavio.littleant.teacher.R.string.kaoqin) + "("
                        + VideoClassKaoQinFragment.allCount() + ")");
            }
        });
    }

    /**
     * Passes the static mVid to its parent, so it must be created after the live-class reply. The
     * PushModeUtils gongping flag is set while it lives and cleared in onDestroy.
     */
    public static class TeacherGongpingFragment extends
            TeacherElearningGongPingConfigFragment {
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
     * Web page built from ANT_SERVICE_ROOT and the current mUid and mVid when the tab is first
     * constructed.
     */
    public static class CePingFragment extends WebViewFragment {
        public CePingFragment() throws MalformedURLException {
            this(App.ANT_SERVICE_ROOT
                    +"/edu/subject_result_web?uid="
                    +mUid+"&vid="+ mVid );
        }
        public CePingFragment(String url) {
            super(url);
        }
        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }
    /**
     * Web page built from MOBILE_TEACHER_CLASS_KAOQIN with vid and teacherId query parameters
     * taken from the static fields.
     */
    public static class kaoqinFragment extends WebViewFragment {
        public kaoqinFragment() throws MalformedURLException {
            this(App.MOBILE_TEACHER_CLASS_KAOQIN
                    +"?vid="+mVid+"&teacherId="+mUid);
        }
        public kaoqinFragment(String url) {
            super(url);
        }
        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }
    /**
     * Full-size image that loads whatever classEwm holds once the activity is ready; it exists
     * only when that value was non-null at tab creation.
     */
    public static class ClassEwmFragment extends BaseFragment {

        private ImageView mImage;

        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
            mImage = new ImageView(container.getContext());
            mImage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
}
