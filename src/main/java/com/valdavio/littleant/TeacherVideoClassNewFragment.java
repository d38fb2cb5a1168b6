/*
 * Runs a teacher's live video class screen made of three child fragments: a tab host in tabLayout,
 * plus a whiteboard in pptFrameLayout and a push-video view in teacherPushLayout. The tab host is
 * added when the activity is prepared; the other two are built from the first class-start message
 * on the class socket connection. configLoadLayout places them side by side when
 * ScreenUtils.isScreenChange is true, stacks them otherwise, and runs again on every configuration
 * change. Socket messages and the action bar's right button keep a screen-lock flag and its label
 * in step. isCanTouch gates the tab-dismiss animations. onCreateContentView must bind the views
 * before onActivityPrepared stores the display, which configLoadLayout needs.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentOps;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ScreenUtils;
import com.valdavio.littleant.utils.StatusBarCompat;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks for the bottom bar, the tab toggle image and the action bar's right text, and
 * socket events through OnWSListener. Only onMessage among those socket callbacks does anything.
 */
public class TeacherVideoClassNewFragment extends BaseFragment implements View.OnClickListener,OnWSListener{
    private FrameLayout pptFrameLayout, teacherPushLayout;
    private FrameLayout tabFragmentLayout;
    private ImageView image_visible_tab;
    private FrameLayout tabLayout, bottomLayout, hideFrameLayout;
    private LinearLayout topLayout;
    private ElearningTeacherVideoClassTabHost elearningTeacherVideoClassTabHost;
    /**
     * Set only by the "finish_no_class" choice of the back dialog. onDestroy reads it to decide
     * whether to start a fresh instance of this fragment.
     */
    private boolean isReOpenClass = false;
    private Chronometer tv_time;
    private ImageView image_bottom;
    /**
     * Set to false when any dismiss or show animation starts. Only the end of the show animation
     * sets it back to true, so after a dismiss it stays false until the tab is shown again.
     */
    private boolean isCanTouch = true;
    private ElearningClassWhiteBoardFragment elearningClassWhiteBoardFragment;
    private VideoClassPushVideoFragment teacherPushVideoFragment;
    /**
     * Captured in onActivityPrepared and used for the half-width and half-height sizes.
     * configLoadLayout and selectVideoContainer read it, so they must not run before it is set.
     */
    private Display display;
    private long mVid;
    /**
     * Starts empty and is replaced only when a class-start message carries "vclass_mai_list".
     */
    private List<JSONObject> mLianMaiUsers = new ArrayList<>();
    boolean isAllWidth=false;
    /**
     * Makes sure only the first class-start message that arrives while attached builds the
     * whiteboard and push fragments. Later ones are ignored.
     */
    private boolean isFirst=true;
    /**
     * Supplied by the constructor. It is forwarded to the tab host, reused for a reopened
     * instance, and read for the camera id.
     */
    private Intent intent;

    public TeacherVideoClassNewFragment(Intent intent) {
        this.intent=intent;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the caller attaches the returned view. The lookups that
        // follow mix ids from two R classes.
        View rootView = inflater.inflate(R.layout.teacher_new_video_class_layout, container,false);
        pptFrameLayout = (FrameLayout) rootView.findViewById(R.id.pptFrameLayout);
        teacherPushLayout = (FrameLayout) rootView.findViewById(R.id.teacherPushLayout);
        tabLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tabLayout);
        tabFragmentLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tabFragmentLayout);
        bottomLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.bottomLayout);
        hideFrameLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.hideFrameLayout);
        topLayout = (LinearLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.topLayout);
        image_bottom = (ImageView) rootView.findViewById(R.id.image_bottom);
        tv_time = (Chronometer) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tv_time);
        image_visible_tab = (ImageView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.image_visible_tab);
        bottomLayout.setOnClickListener(this);
        image_visible_tab.setOnClickListener(this);
        // The class timer starts when the view is created, not when the class-start message
        // arrives.
        startTime();
        return rootView;
    }

    private void startTime() {
        // With the base set to the current elapsedRealtime, the chronometer shows the time passed
        // since this call, starting at 00:00.
        tv_time.setBase(SystemClock.elapsedRealtime());
        tv_time.start();
    }
    /**
     * Inner subclass of the tab host. Its onClick has an empty body, so any click the base class
     * hands to it has no effect. Being non-static, it holds a reference to this fragment.
     */
    public class ElearningTeacherVideoClassTabHost extends TeacherVideoNewTabHostFragment {

        public ElearningTeacherVideoClassTabHost(Intent mIntent,String mType) {
            super(mIntent,mType);
        }


        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Lays out the screen for the current orientation. It is called from onActivityPrepared and
     * onConfigurationChanged. tabFragmentLayout's visibility serves as the marker for whether the
     * whiteboard area is shown: selectVideoContainer hides it when the video takes the full area,
     * and pptFrameLayout follows it here.
     */
    public void configLoadLayout() {
        topLayout.setFocusable(true);
        hideFrameLayout.setVisibility(View.GONE);
        image_bottom.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_top_review);
        if (tabFragmentLayout.getVisibility() == View.VISIBLE) {
            pptFrameLayout.setVisibility(View.VISIBLE);
            tabFragmentLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
        }else{
            pptFrameLayout.setVisibility(View.GONE);
        }
        // The action bar is hidden in both orientations. Only the bottom bar click shows it again.
        getActionBar().setVisibility(View.GONE);
        // Side-by-side branch. It tells listeners through the "layoutChanged" broadcast, hides the
        // tab and bottom bars, and shows the tab toggle image only while the whiteboard area is
        // visible.
        if (ScreenUtils.isScreenChange(getActivity())) {
            Intent intent = new Intent("layoutChanged");
            getActivity().sendBroadcast(intent);
            image_visible_tab.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_elearning_tab_show);
            tabLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            image_bottom.setVisibility(View.GONE);
            if(tabFragmentLayout.getVisibility() == View.VISIBLE){
                image_visible_tab.setVisibility(View.VISIBLE);
            }
            // topLayout fills the parent and lays its children out horizontally, so the push video
            // sits beside the whiteboard.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height=RelativeLayout.LayoutParams.MATCH_PARENT;

            topLayout.setOrientation(LinearLayout.HORIZONTAL);
            topLayout.setLayoutParams(layoutParams);
            // The push column is narrowed to the dp_60_100 width only while the whiteboard is
            // shown. Otherwise it keeps the full size set by selectVideoContainer.
            if(tabFragmentLayout.getVisibility() == View.VISIBLE){
                LinearLayout.LayoutParams pushParams = (LinearLayout.LayoutParams) teacherPushLayout.getLayoutParams();
                pushParams.width = getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_60_100);
                pushParams.height=RelativeLayout.LayoutParams.MATCH_PARENT;
                teacherPushLayout.setLayoutParams(pushParams);
            }
            // The tab area is pinned left at half the display width; for example, a width of 1920
            // gives 960 px. BELOW is removed because the stacked branch adds it, and both rules
            // must not stay on the same params.
            RelativeLayout.LayoutParams fragmentParams = (RelativeLayout.LayoutParams) tabFragmentLayout.getLayoutParams();
            fragmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fragmentParams.removeRule(RelativeLayout.BELOW);
            fragmentParams.width=display.getWidth()/2;
            fragmentParams.height=RelativeLayout.LayoutParams.MATCH_PARENT;
            tabFragmentLayout.setLayoutParams(fragmentParams);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            image_bottom.setVisibility(View.VISIBLE);
            image_visible_tab.setVisibility(View.GONE);
            if(tabFragmentLayout.getVisibility() == View.VISIBLE){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = display.getHeight()/2;
                topLayout.setOrientation(LinearLayout.VERTICAL);
                topLayout.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams pushParams = (LinearLayout.LayoutParams) teacherPushLayout.getLayoutParams();
                pushParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                pushParams.height = getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_60_100);
                teacherPushLayout.setLayoutParams(pushParams);
            }
            // The tab area goes below topLayout at full size. ALIGN_PARENT_LEFT from the
            // side-by-side branch is removed so the rules do not pile up across rotations.
            RelativeLayout.LayoutParams fragmentParams = (RelativeLayout.LayoutParams) tabFragmentLayout.getLayoutParams();
            fragmentParams.addRule(RelativeLayout.BELOW, com.valdavio.littleant.teacher.R.id.topLayout);
            fragmentParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            fragmentParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            fragmentParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tabFragmentLayout.setLayoutParams(fragmentParams);
        }
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Sets the dark status bar while the class is running. onDestroy switches it back to
        // white.
        StatusBarCompat.compat(getActivity(), Color.parseColor("#333333"), 1);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        // Keeps the screen on for the whole class. onDestroy clears the flag.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // hasActionBar is always true here, so this runs whenever the action bar exists. It sets
        // the label and title, hides the bar, and routes the right text's clicks to onClick.
        if (hasActionBar()) {
            if (getActionBar() != null) {
                setRightText(getString(R.string.gag));
                getActionBar().setVisibility(View.GONE);
                setTitle("正在上课中..");
                getRightText().setOnClickListener(this);
            }
        }
        // Touching the overlay dismisses the tab area. The listener fires for every MotionEvent,
        // so isCanTouch stops a second dismiss from starting while one is in progress. Returning
        // true consumes every touch, even when nothing starts, so touches do not reach the views
        // beneath the overlay.
        hideFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isCanTouch) {
                    Animation headDismiss = AnimationUtils.loadAnimation(getActivity(),
                            com.valdavio.littleant.teacher.R.anim.elearning_tab_dismiss);
                    tabFragmentLayout.startAnimation(headDismiss);
                    headDismiss.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isCanTouch = false;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // After the dismiss finishes, the tab and overlay are hidden, the
                            // toggle icon switches to "show" and topLayout is enabled. isCanTouch
                            // stays false.
                            tabLayout.setVisibility(View.GONE);
                            hideFrameLayout.setVisibility(View.GONE);
                            image_visible_tab.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_elearning_tab_show);
                            topLayout.setEnabled(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                return true;
            }
        });
        // Lays out the screen once the display is known and before the tab host or the socket
        // listener can change anything.
        configLoadLayout();
        // This listener is removed in onDestroy.
        ClazzConnection.getInstance(getActivity()).addWSListener(this);
        // The tab host gets the launch intent and the "videoClass" type. Its error, warning and
        // back callbacks are routed to this fragment's dialogs.
        elearningTeacherVideoClassTabHost = new ElearningTeacherVideoClassTabHost(intent,
                "videoClass");
        elearningTeacherVideoClassTabHost.setOnMessageErrorListener(
                new TeacherVideoNewTabHostFragment.OnMessageErrorListener() {
                    @Override
                    public void onMessageError(String error) {
                        TeacherVideoClassNewFragment.this.onMsgError(error);
                    }

                    @Override
                    public void onMessageWarn(String warn) {
                        TeacherVideoClassNewFragment.this.onMsgWarn(warn);
                    }
                });
        elearningTeacherVideoClassTabHost.setOnClickBackListener(
                new TeacherVideoNewTabHostFragment.OnClickBackListener() {
                    @Override
                    public void onClickBack() {
                        showElearningBackDialog();
                    }
                });
        // commitAllowingStateLoss does not throw if the activity has already saved its state. The
        // trade-off is that this transaction can be lost when the state is restored.
        FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(),
                com.valdavio.littleant.teacher.R.id.tabLayout, elearningTeacherVideoClassTabHost)
                .commitAllowingStateLoss();
    }

    /**
     * 消息警告
     *
     * @param warn
     */
    protected void onMsgWarn(String warn) {
        // Shows the warning with no follow-up action.
        showMessageDialog(warn);
    }

    /**
     * 消息错误
     */
    private void onMsgError(String error) {
        // Broadcasts a warn protocol with isMsgError set to true before showing the error. The
        // dialog's button then finishes the screen.
        JsonProtocol protocol = new JsonProtocol("command_teacher_push_elearning_warn");
        protocol.put("isMsgError", true);
        sendBroadcast(protocol);
        showMessageDialog(error, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, false);
    }


    @Override
    protected boolean hasActionBar() {
        // Returning true makes onActivityPrepared configure the action bar and its right-text
        // button.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation may have changed, so the layout is rebuilt from the current visibility
        // states.
        configLoadLayout();
    }

    /**
     * Offers three choices: end without closing the class, close the class, or cancel. In the
     * first, isReOpenClass must be set before finish(), because onDestroy reads it to start a
     * fresh instance. The 100 ms delay on the tab host's handler gives disconnect(false) time
     * before the screen goes away. Closing calls disconnect(true) and finishes at once with
     * isReOpenClass left false.
     */
    private void showElearningBackDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View view = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.elearning_stop_class, null);
        TextView finish_no_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_no_class);
        TextView finish_close_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_close_class);
        TextView cancel = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.cancel);
        finish_no_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                elearningTeacherVideoClassTabHost.disconnect(false);
                elearningTeacherVideoClassTabHost.mHandler.postDelayed(new Runnable() {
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
            public void onClick(View view) {
                dialog.dismiss();
                elearningTeacherVideoClassTabHost.disconnect(true);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The window is adjusted after show(), and the custom view is set last so that it replaces
        // the AlertDialog's own content.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams params = window.getAttributes();
        // If bit 0x100 of softInputMode is clear, the attributes are first copied into a new
        // object. The width, height and bit are then set on that copy, and setAttributes applies
        // it.
        if((params.softInputMode & 0x100) == 0){
            WindowManager.LayoutParams newParams=new WindowManager.LayoutParams();
            newParams.copyFrom(params);
            newParams.softInputMode|=0x100;
            params=newParams;
        }
        // On phones the dialog takes 10/13 of this fragment's view width; for example, 1080 * 10 /
        // 13 = 830 px after integer division. On tablets it is a fixed 800 px.
        if (!App.isTablet(getActivity())) {
            params.width = getView().getWidth() * 10 / 13;
        } else {
            params.width = 800;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.softInputMode|=0x100;
        window.setAttributes(params);
        dialog.setContentView(view);
    }

    @Override
    public void onClick(View view) {
        // The bottom bar toggles the top video area and first broadcasts "layoutChanged". The tab
        // area is set to fill its parent in both cases. When the top area is hidden, the action
        // bar is shown instead.
        if (view == bottomLayout) {
            Intent intent = new Intent("layoutChanged");
            getActivity().sendBroadcast(intent);
            if (topLayout.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams params = tabFragmentLayout.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tabFragmentLayout.setLayoutParams(params);
                image_bottom.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_bottom_review);
                topLayout.setVisibility(View.GONE);
                getActionBar().setVisibility(View.VISIBLE);
            } else {
                image_bottom.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_top_review);
                topLayout.setVisibility(View.VISIBLE);
                getActionBar().setVisibility(View.GONE);
                ViewGroup.LayoutParams params = tabFragmentLayout.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tabFragmentLayout.setLayoutParams(params);
            }
        } else if (view == getRightText()) {
            if (getRightText().getText().toString().equals("禁言")) {
                JsonProtocol protocol = new JsonProtocol("screen_lock");
                protocol.put("screen_lock", true);
                ClazzConnection.getInstance(getActivity()).send(protocol);
                setRightText("关闭禁言");
            } else if (getRightText().getText().toString().equals("关闭禁言")) {
                JsonProtocol protocol = new JsonProtocol("screen_lock");
                protocol.put("screen_lock", false);
                ClazzConnection.getInstance(getActivity()).send(protocol);
                setRightText("禁言");
            }
        } else if (view == image_visible_tab) {
            hideOrVisibleTab();
        }
    }

    /**
     * Toggles the tab area with animations. The dismiss runs only while isCanTouch is true, but
     * the show always runs. Unlike the overlay touch path, this dismiss does not re-enable
     * topLayout.
     */
    private void hideOrVisibleTab() {
        if (tabLayout.getVisibility() == View.VISIBLE) {
            if (isCanTouch) {
                final Animation headDismiss = AnimationUtils.loadAnimation(getActivity(),
                        com.valdavio.littleant.teacher.R.anim.elearning_tab_dismiss);
                tabFragmentLayout.startAnimation(headDismiss);
                headDismiss.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        isCanTouch = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tabLayout.setVisibility(View.GONE);
                        hideFrameLayout.setVisibility(View.GONE);
                        image_visible_tab.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_elearning_tab_show);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } else {
            final Animation headShow = AnimationUtils.loadAnimation(getActivity(),
                    com.valdavio.littleant.teacher.R.anim.elearning_tab_show);
            // tabLayout is made visible before the animation starts so it is drawn while sliding
            // in. The overlay becomes visible so a tap on it can dismiss the tab again.
            tabLayout.setVisibility(View.VISIBLE);
            headShow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isCanTouch = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isCanTouch = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            tabFragmentLayout.startAnimation(headShow);
            hideFrameLayout.setVisibility(View.VISIBLE);
            image_visible_tab.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_elearning_tab_dismiss);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket listener is removed before the activity check so that no later message
        // reaches a destroyed fragment.
        ClazzConnection.getInstance(getActivity()).removeWSListener(this);
        // All other cleanup sits inside this check, including clearing the keep-screen-on flag.
        // It runs only while the activity is still alive.
        if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
            // The child fragments were added through the activity's fragment manager, so their
            // lifetime is not tied to this fragment. Each one still attached is removed here.
            Fragment tabLayoutFragment = getActivity().getSupportFragmentManager().findFragmentById(com.valdavio.littleant.teacher.R.id.tabLayout);
            if (tabLayoutFragment != null && !tabLayoutFragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().
                        remove(tabLayoutFragment).commitAllowingStateLoss();
            }

            Fragment pptLayoutFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.pptFrameLayout);
            if (pptLayoutFragment != null && !pptLayoutFragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().
                        remove(pptLayoutFragment).commitAllowingStateLoss();
            }
            Fragment teacherPushFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.teacherPushLayout);
            if (teacherPushFragment != null && !teacherPushFragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().
                        remove(teacherPushFragment).commitAllowingStateLoss();
            }
            // Starts a new instance with the same intent when the back dialog chose
            // "finish_no_class".
            if (isReOpenClass) {
                startFragment(new TeacherVideoClassNewFragment(intent));
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            App.getInstance(getActivity()).clearClassCourseWareActivity();
            // Switches the status bar back to the light color set for outside the class.
            StatusBarCompat.compat(getActivity(), Color.parseColor("#ffffff"), 0);
        }
    }

    @Override
    public boolean back() {
        // Back goes to the tab host once onActivityPrepared has created it. Before that, the base
        // class handles it.
        return elearningTeacherVideoClassTabHost != null ? elearningTeacherVideoClassTabHost.back() : super.back();
    }

    @Override
    public void onMessage(JsonProtocol msg) {
        boolean b;
        String command = msg.getCommand();
        if ("teacherLiveClass".equals(command)||"teacherElearningLiveClass".equals(command)) {
            if (getActivity() != null && isFirst) {
                replaceContainerFragment(msg);
                isFirst=false;
            }
        }else if("screen_lock".equals(command)){
            b=false;
            if(msg.has("screen_lock")&&(Boolean)msg.get("screen_lock")){
                b=true;
            }
            if(b){
                setRightText("关闭禁言");
            }else{
                setRightText("禁言");
            }
        }else if("showTabWidget".equals(command)){
            if (getActivity() != null) {
                Intent intent = new Intent("layoutChanged");
                getActivity().sendBroadcast(intent);
            }
        }
    }

    /**
     * 更新布局
     *
     * @param msg:消息体
     */
    private void replaceContainerFragment(JsonProtocol msg) {
        // The vid value is turned into text and parsed as a long; for example, 12345 becomes
        // "12345" and then 12345L.
        mVid = Long.valueOf(msg.get("vid") + "");
        if (msg.has("vclass_mai_list")) {
            mLianMaiUsers = msg.getArray("vclass_mai_list", JSONObject.class);
        }
        String mPushUrl = msg.getObject("push_url", String.class);
        Log.d("推流地址","replaceContainerFragment: "+mPushUrl);
        // The initial screen-lock state sets the action bar label and is also passed on to the
        // whiteboard.
        boolean isGag = false;
        if (msg.has("screen_lock") && (Boolean) msg.get("screen_lock")) {
            isGag = true;
        }
        if (isGag) {
            setRightText("关闭禁言");
        } else {
            setRightText("禁言");
        }
        // The whiteboard gets the vid, the push URL, the co-host user list and the screen-lock
        // state. Its back button is routed to the tab host.
        elearningClassWhiteBoardFragment = new ElearningClassWhiteBoardFragment(mVid,
                0, "videoClass", mPushUrl, mLianMaiUsers, isGag);
        elearningClassWhiteBoardFragment.setOnClickBackListener(new ElearningClassWhiteBoardFragment.OnClickBackListener() {
            @Override
            public void onClickBack() {
                if (elearningTeacherVideoClassTabHost != null) {
                    elearningTeacherVideoClassTabHost.back();
                }
            }
        });
        // Each fragment replaces whatever is in its container, but isFirst keeps this from running
        // twice.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.pptFrameLayout, elearningClassWhiteBoardFragment)
                .commitAllowingStateLoss();
        // The camera id comes from the launch intent and defaults to 1 when the extra is absent.
        teacherPushVideoFragment = new VideoClassPushVideoFragment(mPushUrl,intent.getIntExtra("cameraId",1));
        // Selecting the video container toggles full-area video. Cancelling is ignored.
        teacherPushVideoFragment.setOnSelectVideoContainerListener(new VideoClassPushVideoFragment.OnSelectVideoContainerListener() {
            @Override
            public void onSelectVideoContainer() {
                selectVideoContainer();
            }

            @Override
            public void onCancelVideoContainer(long volumeUid) {

            }
        });
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.teacherPushLayout, teacherPushVideoFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Toggles between video covering the whole area and the split layout. The whiteboard's
     * visibility decides the direction. Restoring the split follows the same two orientation cases
     * as configLoadLayout. The side-by-side case leaves topLayout's orientation as it was, while
     * the stacked case sets it to vertical with half the display height. The push fragment then
     * updates its own layout.
     */
    private void selectVideoContainer() {
        if(pptFrameLayout.getVisibility() == View.VISIBLE){
            // Full-area mode hides the whiteboard and the tab area, then stretches topLayout and
            // the push container to fill their parents.
            tabFragmentLayout.setVisibility(View.GONE);
            isAllWidth =true;
            pptFrameLayout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            topLayout.setLayoutParams(layoutParams);
            ViewGroup.LayoutParams pushLayoutParams=teacherPushLayout.getLayoutParams();
            pushLayoutParams.width= RelativeLayout.LayoutParams.MATCH_PARENT;
            pushLayoutParams.height= RelativeLayout.LayoutParams.MATCH_PARENT;
            teacherPushLayout.setLayoutParams(pushLayoutParams);
        }else{
            isAllWidth =false;
            pptFrameLayout.setVisibility(View.VISIBLE);
            tabFragmentLayout.setVisibility(View.VISIBLE);
            if(ScreenUtils.isScreenChange(getActivity())){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                topLayout.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams pushLayoutParams=teacherPushLayout.getLayoutParams();
                pushLayoutParams.width=getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_60_100);
                pushLayoutParams.height=RelativeLayout.LayoutParams.MATCH_PARENT;
                teacherPushLayout.setLayoutParams(pushLayoutParams);
                image_visible_tab.setVisibility(View.VISIBLE);
            }else{
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                topLayout.setOrientation(LinearLayout.VERTICAL);
                // Stacked restore: a display height of 1920 gives a top area of 960 px, with the
                // push row at the dp_60_100 height.
                layoutParams.height = display.getHeight()/2;
                topLayout.setLayoutParams(layoutParams);
                ViewGroup.LayoutParams pushLayoutParams=teacherPushLayout.getLayoutParams();
                pushLayoutParams.width=RelativeLayout.LayoutParams.MATCH_PARENT;
                pushLayoutParams.height=getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_60_100);
                teacherPushLayout.setLayoutParams(pushLayoutParams);
            }
        }
        teacherPushVideoFragment.setLayoutParams();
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
}
