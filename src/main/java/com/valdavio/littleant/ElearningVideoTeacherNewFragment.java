/*
 * Drives a teacher's live class screen that combines a tab host, a whiteboard fragment and a video
 * push fragment, and switches them between a side-by-side and a stacked arrangement. On
 * preparation it lays out the views, registers itself as a class-connection listener and places
 * the tab host. The first class message then builds the whiteboard and push fragments from that
 * message's vid, push URL, link-up user list and lock flag, and starts an RTC login whose result
 * goes to the push fragment. Video surfaces picked in the push fragment move into a large
 * container and go back when tapped, on back, or when their stream is cancelled. Leaving through
 * the back dialog either ends the class or finishes, and in the second case onDestroy starts a
 * fresh instance that carries the current video on/off state.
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
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.RTCAuthInfo;
import com.valdavio.littleant.network.AliRtcWebUtils;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ElearningProfileSpUtils;
import com.valdavio.littleant.utils.ParserJsonUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ScreenUtils;
import com.valdavio.littleant.utils.StatusBarCompat;
import com.valdavio.littleant.utils.ThreadUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.tencent.bugly.crashreport.inner.InnerAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One onClick serves every wired view and tells them apart by reference; the socket callbacks
 * arrive through OnWSListener once onActivityPrepared registers this instance.
 */
public class ElearningVideoTeacherNewFragment extends BaseFragment implements View.OnClickListener, OnWSListener {
    private FrameLayout pptFrameLayout;
    private FrameLayout teacherPushLayout;
    private FrameLayout tabLayout;
    private FrameLayout tabFragmentLayout;
    private ImageView switchCamera;
    private ImageView fl_back_camera;
    private ImageView fl_close_camera;
    private FrameLayout drawerLeftLayout;
    private LinearLayout profileLayout;
    private TextView profileText;

    private DrawerLayout drawerLayout;
    private FrameLayout zhiboSurfaceLayout;
    private FrameLayout bottomLayout;
    private FrameLayout hideFrameLayout;
    private RelativeLayout zhiboOnClickLayout;
    private LinearLayout topLayout;
    private ImageView image_bottom;
    private Display display;
    /**
     * Set only in the back dialog's first option, just before finish; onDestroy reads it to decide
     * whether to start a new instance.
     */
    private boolean isReOpenClass = false;
    private ElearningTeacherVideoClassTabHost elearningTeacherVideoClassTabHost;
    private TeacherPushVideoFragment teacherPushVideoFragment;
    private ElearningClassWhiteBoardFragment elearningClassWhiteBoardFragment;
    /**
     * Seeded from the intent extra (false when absent), refreshed from the push fragment before a
     * reopen, written back into the intent for the next instance and passed to the push fragment's
     * constructor.
     */
    private boolean OpenOrCloseVideo = false;
    private Chronometer tv_time;
    private TextView tv_camera_sum;
    /**
     * Parsed from the first class message's vid; it is also sent as the room parameter of the RTC
     * login.
     */
    private long mVid;
    /**
     * Gates the outside-tap dismissal: it starts true, turns false when either tab animation
     * starts, and becomes true again only when the show animation ends, so taps during an
     * animation or after a dismissal are ignored.
     */
    private boolean isCanTouch = true;
    private ImageView cancelLianMai;
    /**
     * The profile dialog, created lazily once and reused; the back and camera dialogs use locals
     * of the same name, so dismissPopupWindow reaches only this one.
     */
    private AlertDialog dialog;
    /**
     * Empty until a class message carries vclass_mai_list; that list is then handed to both the
     * whiteboard and the push fragment.
     */
    private List<JSONObject> mLianMaiUsers = new ArrayList<>();
    private ImageView image_visible_tab;
    /**
     * Kept so a reopened instance gets the same extras plus the updated video flag, and so
     * requestData can read userId and livePassword.
     */
    private Intent intent;
    /**
     * Ensures the children are built once; later class messages with the same commands are
     * ignored.
     */
    private boolean isFirst = true;

    /**
     * Reads only the video flag here; every view-related step waits for onCreateContentView and
     * onActivityPrepared.
     */
    public ElearningVideoTeacherNewFragment(Intent intent) {
        this.intent = intent;
        OpenOrCloseVideo = intent.getBooleanExtra("OpenOrCloseVideo", false);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // The layout comes from the teacher package's R while a few views use this package's R;
        // each id must exist in the inflated layout, or findViewById returns null and the listener
        // calls below throw.
        View rootView = inflater.inflate(com.valdavio.littleant.teacher.R.layout.elearning_teacher_new_videoclass_layout, container, false);
        pptFrameLayout = (FrameLayout) rootView.findViewById(R.id.pptFrameLayout);
        teacherPushLayout = (FrameLayout) rootView.findViewById(R.id.teacherPushLayout);
        tabLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tabLayout);
        tabFragmentLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tabFragmentLayout);
        switchCamera = (ImageView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.switchCamera);
        fl_back_camera = (ImageView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fl_back_camera);
        fl_close_camera = (ImageView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.fl_close_camera);
        drawerLeftLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.drawerLeftLayout);
        profileLayout = (LinearLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.profileLayout);
        profileText = (TextView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.profileText);
        drawerLayout = (DrawerLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.drawerLayout);
        zhiboSurfaceLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.zhiboSurfaceLayout);
        bottomLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.bottomLayout);
        hideFrameLayout = (FrameLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.hideFrameLayout);
        zhiboOnClickLayout = (RelativeLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.zhiboOnClickLayout);
        topLayout = (LinearLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.topLayout);
        image_bottom = (ImageView) rootView.findViewById(R.id.image_bottom);
        cancelLianMai = (ImageView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.cancelLianMai);
        image_visible_tab = (ImageView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.image_visible_tab);
        tv_camera_sum = (TextView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tv_camera_sum);
        tv_time = (Chronometer) rootView.findViewById(com.valdavio.littleant.teacher.R.id.tv_time);
        // cancelLianMai gets no listener here; it is bound later, per selected stream, in
        // onSelectVideoContainer.
        bottomLayout.setOnClickListener(this);
        zhiboOnClickLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        image_visible_tab.setOnClickListener(this);
        switchCamera.setOnClickListener(this);
        fl_back_camera.setOnClickListener(this);
        fl_close_camera.setOnClickListener(this);
        // The timer starts when the view is inflated, not when the first class message arrives.
        startTime();
        return rootView;
    }

    // Starts the class duration timer
    private void startTime() {
        // Chronometer counts from its base in elapsedRealtime terms, so a base of now makes the
        // display start at zero.
        tv_time.setBase(SystemClock.elapsedRealtime());
        tv_time.start();
    }

    /**
     * Resets the top area to visible with the collapse icon, hides the outside-tap overlay and the
     * action bar, then picks one of two arrangements. display must already be assigned by
     * onActivityPrepared, since both branches divide its size by two.
     */
    public void configLoadLayout() {
        topLayout.setFocusable(true);
        hideFrameLayout.setVisibility(View.GONE);
        image_bottom.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_top_review);
        topLayout.setVisibility(View.VISIBLE);
        getActionBar().setVisibility(View.GONE);

        // Side-by-side arrangement: the top area spans the parent horizontally, the push strip has
        // a fixed width and the tab content takes the left half. The tab strip and bottom toggle
        // are hidden and image_visible_tab is shown to open the tabs on demand; "layoutChanged"
        // receivers are told first.
        if (ScreenUtils.isScreenChange(getActivity())) {
            Intent intent = new Intent("layoutChanged");
            getActivity().sendBroadcast(intent);
            image_visible_tab.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_elearning_tab_show);
            tabLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            image_bottom.setVisibility(View.GONE);
            image_visible_tab.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            relativeLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            relativeLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            topLayout.setOrientation(LinearLayout.HORIZONTAL);
            topLayout.setLayoutParams(relativeLayoutParams);

            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) teacherPushLayout.getLayoutParams();
            // The same dimension gives the push strip's fixed thickness: its width here and its
            // height in the stacked branch.
            linearLayoutParams.width = getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_60_100);
            linearLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            teacherPushLayout.setLayoutParams(linearLayoutParams);

            RelativeLayout.LayoutParams fragmentlayoutParams = (RelativeLayout.LayoutParams) tabFragmentLayout.getLayoutParams();
            fragmentlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // BELOW from the stacked arrangement has to go, or the tab content would still be
            // placed under the top area while also aligned left.
            fragmentlayoutParams.removeRule(RelativeLayout.BELOW);
            // Example: a display 1920 px wide gives the tab content 960 px.
            fragmentlayoutParams.width = display.getWidth() / 2;
            fragmentlayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            tabFragmentLayout.setLayoutParams(fragmentlayoutParams);
        } else {
            // Stacked arrangement: tab strip and bottom toggle visible, the tab show/hide button
            // hidden.
            tabLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            image_bottom.setVisibility(View.VISIBLE);
            image_visible_tab.setVisibility(View.GONE);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            relativeLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Example: a display 1920 px tall gives the top area 960 px; the tab content fills the
            // rest below it.
            relativeLayoutParams.height = display.getHeight() / 2;
            topLayout.setOrientation(LinearLayout.VERTICAL);
            topLayout.setLayoutParams(relativeLayoutParams);

            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) teacherPushLayout.getLayoutParams();
            linearLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            linearLayoutParams.height = getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_60_100);
            teacherPushLayout.setLayoutParams(linearLayoutParams);

            RelativeLayout.LayoutParams fragmentlayoutParams = (RelativeLayout.LayoutParams) tabFragmentLayout.getLayoutParams();
            fragmentlayoutParams.addRule(RelativeLayout.BELOW, com.valdavio.littleant.teacher.R.id.topLayout);
            fragmentlayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            fragmentlayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Dropping ALIGN_PARENT_LEFT keeps the side-by-side rule from lingering after the
            // screen switches back.
            fragmentlayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tabFragmentLayout.setLayoutParams(fragmentlayoutParams);

        }
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The dark status bar set here is switched back to white in onDestroy, but only while the
        // activity is not dead.
        StatusBarCompat.compat(getActivity(), Color.parseColor("#333333"), 1);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        // The keep-screen-on flag is cleared in onDestroy under the same not-dead condition.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The action bar gets its title and right label and is then hidden; it reappears only when
        // the bottom toggle collapses the top area. The right label is routed to onClick, where it
        // toggles the lock.
        if (hasActionBar() && getActionBar() != null) {
            setRightText(getString(R.string.gag));
            getActionBar().setVisibility(View.GONE);
            setTitle("\u6b63\u5728\u4e0a\u8bfe\u4e2d..");
            getRightText().setOnClickListener(this);
        }

        // While the tabs are shown, hideFrameLayout acts as an outside-tap overlay: a touch plays
        // the dismiss animation, which then hides the tabs and the overlay. Returning true
        // consumes every touch, so views beneath get none while it is visible, even when
        // isCanTouch is false.
        hideFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isCanTouch) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), com.valdavio.littleant.teacher.R.anim.elearning_tab_dismiss);
                    tabFragmentLayout.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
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
                return true;
            }
        });
        // display is assigned just above, which configLoadLayout needs before it divides the
        // screen size.
        configLoadLayout();
        // This listener is removed in onDestroy.
        ClazzConnection.getInstance(getActivity()).addWSListener(this);
        // The tab host gets the launching intent and the "elearning" type; its error callback ends
        // the screen, its warning only shows a dialog, and its back opens the leave dialog.
        elearningTeacherVideoClassTabHost = new ElearningTeacherVideoClassTabHost(intent, "elearning");
        elearningTeacherVideoClassTabHost.setOnMessageErrorListener(new ElearningNewTabHostFragment.OnMessageErrorListener() {
            @Override
            public void onMessageError(String message) {
                onMsgError(message);
            }

            @Override
            public void onMessageWarn(String message) {
                onMsgWarn(message);
            }
        });
        elearningTeacherVideoClassTabHost.setOnClickBackListener(new ElearningNewTabHostFragment.OnClickBackListener() {
            @Override
            public void onClickBack() {
                showElearningBackDialog();
            }
        });
        // Added through the activity's support FragmentManager rather than a child manager, which
        // is why onDestroy removes it by container id. commitAllowingStateLoss lets the commit go
        // through even after state was saved, at the cost of losing it on restore.
        FragmentOps.replace(getActivity().getSupportFragmentManager().beginTransaction(), com.valdavio.littleant.teacher.R.id.tabLayout, elearningTeacherVideoClassTabHost).commitAllowingStateLoss();
    }

    /**
     * A warning only shows its text; the screen stays open.
     */
    protected void onMsgWarn(String msg) {
        showMessageDialog(msg);
    }

    /**
     * Receivers of the broadcast learn of the error first through
     * command_teacher_push_elearning_warn with isMsgError true; the dialog's button then finishes
     * the screen.
     */
    private void onMsgError(String msg) {
        JsonProtocol jsonProtocol = new JsonProtocol("command_teacher_push_elearning_warn");
        jsonProtocol.put("isMsgError", true);
        sendBroadcast(jsonProtocol);
        showMessageDialog(msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, false);
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-runs the layout for the new configuration and closes the profile dialog, whose width
        // was computed from the old view width.
        super.onConfigurationChanged(newConfig);
        configLoadLayout();
        dismissPopupWindow();
    }

    /**
     * Offers three choices: finish for a reopen, end the class, or cancel.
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
                if (teacherPushVideoFragment != null) {
                    // Captures the video on/off state before disconnecting so the reopened
                    // instance starts with it.
                    OpenOrCloseVideo = teacherPushVideoFragment.getOpenOrCloseVideo();
                }
                // The only difference from the end-class option in how the tab host is told to
                // leave is false here versus true there.
                elearningTeacherVideoClassTabHost.disconnect(false);
                // Finish runs 100 ms later on the tab host's handler; isReOpenClass is set inside
                // that delay, so onDestroy, triggered by finish, sees it true and starts a new
                // instance.
                elearningTeacherVideoClassTabHost.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isReOpenClass = true;
                        if (teacherPushVideoFragment != null) {
                            teacherPushVideoFragment.setIsReOpenClass(isReOpenClass);
                        }
                        finish();
                    }
                }, 100);
            }
        });
        finish_close_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Ends the class and finishes at once; isReOpenClass stays false, so onDestroy
                // starts no new instance.
                elearningTeacherVideoClassTabHost.disconnect(true);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The content is set after show() because AlertDialog installs its own layout when first
        // shown, which would replace an earlier setContentView.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);

        WindowManager.LayoutParams l = window.getAttributes();
        // When the window's soft-input mode lacks the forward-navigation bit, the attributes are
        // copied into a fresh LayoutParams with the bit set, and that copy is what gets sized and
        // applied.
        if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }
        // Phones get 10/13 of the fragment's view width, e.g. a 1080 px view gives 10800 / 13 =
        // 830 px after integer division; tablets get a fixed 800 px.
        if (!App.isTablet(getActivity())) {
            l.width = getView().getWidth() * 10 / 13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        dialog.setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // Collapses or expands the top area; the action bar shows only while the top area is
        // hidden, so the lock label is reachable only then. Both branches make the tab content
        // fill its parent.
        if (v == bottomLayout) {
            Intent intent = new Intent("layoutChanged");
            getActivity().sendBroadcast(intent);
            if (topLayout.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams layoutParams = tabFragmentLayout.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tabFragmentLayout.setLayoutParams(layoutParams);
                image_bottom.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_bottom_review);
                topLayout.setVisibility(View.GONE);
                getActionBar().setVisibility(View.VISIBLE);
            } else {
                image_bottom.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_top_review);
                topLayout.setVisibility(View.VISIBLE);
                getActionBar().setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = tabFragmentLayout.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                tabFragmentLayout.setLayoutParams(layoutParams);
            }
        } else if (v == zhiboOnClickLayout) {
            // Returns the enlarged surface to the push fragment, the same steps as
            // onClickSurfaceView; child 0 is the SurfaceView that onSelectVideoContainer added.
            zhiboOnClickLayout.setVisibility(View.GONE);
            SurfaceView surfaceView = (SurfaceView) zhiboSurfaceLayout.getChildAt(0);
            zhiboSurfaceLayout.removeAllViews();
            teacherPushVideoFragment.setSurfaceView(surfaceView);
            teacherPushVideoFragment.setPushViewVisible();
        } else if (v == switchCamera) {
            if (teacherPushVideoFragment != null) {
                teacherPushVideoFragment.switchCamera();
            }
        } else if (v == fl_close_camera) {
            if (teacherPushVideoFragment != null) {
                // Closing the camera goes through the confirmation dialog in show().
                show();
            }
        } else if (v == fl_back_camera) {
            if (teacherPushVideoFragment != null) {
                teacherPushVideoFragment.setSteamType();
            }
        } else if (v == getRightText()) {
            // The label doubles as lock state: one fixed string sends screen_lock true and
            // switches to the other, and the other sends false and switches back. Any other text
            // sends nothing.
            if (getRightText().getText().toString().equals("\u7981\u8a00")) {
                JsonProtocol sendJsonProtocol = new JsonProtocol("screen_lock");
                sendJsonProtocol.put("screen_lock", true);
                ClazzConnection.getInstance(getActivity()).send(sendJsonProtocol);
                setRightText("\u5173\u95ed\u7981\u8a00");
            } else if (getRightText().getText().toString().equals("\u5173\u95ed\u7981\u8a00")) {
                JsonProtocol sendJsonProtocol = new JsonProtocol("screen_lock");
                sendJsonProtocol.put("screen_lock", false);
                ClazzConnection.getInstance(getActivity()).send(sendJsonProtocol);
                setRightText("\u7981\u8a00");
            }
        } else if (v == image_visible_tab) {
            // Hiding leaves isCanTouch false after the animation ends; only a later show animation
            // restores it.
            if (tabLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), com.valdavio.littleant.teacher.R.anim.elearning_tab_dismiss);
                tabFragmentLayout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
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

            } else {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), com.valdavio.littleant.teacher.R.anim.elearning_tab_show);
                // The tab strip is made visible before the animation so the slide-in can be seen;
                // the overlay and dismiss icon are set at once, not when the animation ends.
                tabLayout.setVisibility(View.VISIBLE);
                tabFragmentLayout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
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
                hideFrameLayout.setVisibility(View.VISIBLE);
                image_visible_tab.setImageResource(com.valdavio.littleant.teacher.R.drawable.icon_elearning_tab_dismiss);
            }
        } else if (v == profileLayout) {
            showProfileChangeWindow();
        }
    }

    /**
     * Confirms before closing the camera: only finish_close_class calls closeCamera, while the
     * other two buttons just dismiss.
     */
    private void show() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.elearning_stop_video, null);
        TextView finish_no_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_no_class);
        TextView finish_close_class = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.finish_close_class);
        TextView cancel = (TextView) view.findViewById(com.valdavio.littleant.teacher.R.id.cancel);
        TextView title = (TextView) view.findViewById(org.webrtc.R.id.title);
        title.setText("\u8bf7\u786e\u8ba4\u662f\u5426\u5173\u95ed\u89c6\u9891\uff1f");
        finish_no_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        finish_close_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // teacherPushVideoFragment is checked for null in onClick before show() is called.
                teacherPushVideoFragment.closeCamera();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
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
        if (!App.isTablet(getActivity())) {
            l.width = getView().getWidth() * 10 / 13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        dialog.setContentView(view);
    }

    // Dismisses the profile selection dialog
    public void dismissPopupWindow() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Stores the selected video profile and applies it to the push stream
    public void setProfileChange(int profile) {
        // Stored per login user's colUid; the adapter and onSelectVideoContainer read it back for
        // the highlight and the short label. The large container is cleared, without handing its
        // surface back, before the push fragment reapplies the profile.
        ElearningProfileSpUtils.getInstance(getActivity()).putUserSelectProfile(App.getInstance(getActivity()).getLoginUsers().getColUid(), profile);
        zhiboSurfaceLayout.removeAllViews();
        if (teacherPushVideoFragment != null) {
            teacherPushVideoFragment.setProfileChange();
        }
    }

    /**
     * A new list view and adapter are built on each call, while the dialog object itself is
     * reused.
     */
    private void showProfileChangeWindow() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.profile_popup_layout, null);
        ListView popupListView = (ListView) dialogView.findViewById(com.valdavio.littleant.teacher.R.id.listViewProfile);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
        }
        final ProfileListAdapter profileListAdapter = new ProfileListAdapter();
        popupListView.setAdapter(profileListAdapter);
        // Rows appear in the order 55, 43, 33; a click passes the code at that position to
        // setProfileChange and then closes the dialog.
        profileListAdapter.add(55);
        profileListAdapter.add(43);
        profileListAdapter.add(33);
        profileListAdapter.notifyDataSetChanged();
        popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setProfileChange((Integer) profileListAdapter.getItem(position));
                dismissPopupWindow();
            }
        });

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
        // The tablet check here uses InnerAPI.context instead of the activity; the sizing
        // otherwise matches the other dialogs.
        if (!App.isTablet(InnerAPI.context)) {
            l.width = getView().getWidth() * 10 / 13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        dialog.setContentView(dialogView);
    }

    /**
     * Renders each profile code as a fixed label and highlights the code stored for the login
     * user.
     */
    private class ProfileListAdapter extends EXBaseAdapter<Integer> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the TextView cached in the tag instead of looking it up again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.profile_item_layout, parent, false);
                holder.title = (TextView) convertView.findViewById(org.webrtc.R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int infoItemBeen = (Integer) getItem(position);
            // The codes 33, 43 and 55 get labels ending in 360P, 480P and 720P; any other code
            // leaves a recycled row's old text.
            if (infoItemBeen == 33) {
                holder.title.setText("\u6807\u6e05\u3000360P");
            } else if (infoItemBeen == 43) {
                holder.title.setText("\u9ad8\u6e05\u3000480P");
            } else if (infoItemBeen == 55) {
                holder.title.setText("\u8d85\u6e05\u3000720P");
            }
            // The row matching the stored profile gets main_color and the rest text_all; both
            // branches set a colour, so recycled rows keep no stale highlight.
            if (ElearningProfileSpUtils.getInstance(parent.getContext()).getUserSelectProfile(App.getInstance(parent.getContext()).getLoginUsers().getColUid()).intValue() == infoItemBeen) {
                holder.title.setTextColor(ResUtils.getColor(com.valdavio.littleant.teacher.R.color.main_color));
            } else {
                holder.title.setTextColor(ResUtils.getColor(com.valdavio.littleant.teacher.R.color.text_all));
            }
            return convertView;
        }

        private class ViewHolder {
            private TextView title;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The following cleanup runs only while the activity is still alive. That covers removing
        // child fragments, clearing the screen-on flag and restoring the status bar. The socket
        // listener is removed below in either case.
        if (getActivity() != null && !ActivityUtils.getInstance().isDead(getActivity())) {
            // The tab host, whiteboard and push fragments were added to the activity's manager, so
            // each is removed here by container id, skipping any that is missing or detached.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(com.valdavio.littleant.teacher.R.id.tabLayout);
            if (fragment != null && !fragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            Fragment pptFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.pptFrameLayout);
            if (pptFragment != null && !pptFragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(pptFragment).commitAllowingStateLoss();
            }
            Fragment teacherPushFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.teacherPushLayout);
            if (teacherPushFragment != null && !teacherPushFragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(teacherPushFragment).commitAllowingStateLoss();
            }
            // The intent carries the flag captured in the back dialog, and the new instance is
            // started with that same intent.
            if (isReOpenClass) {
                intent.putExtra("OpenOrCloseVideo", OpenOrCloseVideo);
                startFragment(new ElearningVideoTeacherNewFragment(intent));
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            App.getInstance(getActivity()).clearClassCourseWareActivity();
            StatusBarCompat.compat(getActivity(), Color.parseColor("#ffffff"), 0);
        }
        if (getActivity() != null) {
            ClazzConnection.getInstance(getActivity()).removeWSListener(this);
        }
    }

    @Override
    public boolean back() {
        // Handles back in stages: leave full-screen first, then defer to the tab host, then to the
        // base class.
        if (teacherPushVideoFragment != null) {
            boolean full = teacherPushVideoFragment.isFull();
            if (full) {
                zhiboOnClickLayout.setVisibility(View.GONE);
                View childAt = zhiboSurfaceLayout.getChildAt(0);
                // The surface moves back only when child 0 is a SurfaceView; its tag, when set, is
                // the stream's uid and goes to setSteamType with false. Back is consumed either
                // way while full-screen.
                if (childAt != null && childAt instanceof SurfaceView) {
                    zhiboSurfaceLayout.removeAllViews();
                    teacherPushVideoFragment.setSurfaceView((SurfaceView) childAt);
                    teacherPushVideoFragment.setPushViewVisible();
                    Object tag = childAt.getTag();
                    teacherPushVideoFragment.setFull(false);
                    if (tag != null) {
                        teacherPushVideoFragment.setSteamType(Integer.parseInt("" + tag), false);
                    }
                }
                return true;
            }
        }
        // The tab host is created in onActivityPrepared, so super.back is reached only before
        // that.
        if (elearningTeacherVideoClassTabHost != null) {
            return elearningTeacherVideoClassTabHost.back();
        }
        return super.back();
    }

    @Override
    public void onMessage(JsonProtocol protocol) {
        // Handles three commands from the class connection and ignores all others.
        String command = protocol.getCommand();
        if ("teacherLiveClass".equals(command) || "teacherElearningLiveClass".equals(command)) {
            // Only the first class message sets up the whiteboard and push fragments
            if (getActivity() != null && isFirst) {
                replaceContainerFragment(protocol);
                isFirst = false;
            }
        } else if ("screen_lock".equals(command)) {
            // Locked only when the key is present and true; a missing key or false gives the
            // unlocked label. The unboxing cast throws if the value is null or not a Boolean.
            boolean isLock = false;
            if (protocol.has("screen_lock")) {
                if ((boolean) protocol.get("screen_lock")) {
                    isLock = true;
                }
            }
            if (isLock) {
                setRightText("\u5173\u95ed\u7981\u8a00");
            } else {
                setRightText("\u7981\u8a00");
            }
        } else if ("showTabWidget".equals(command)) {
            // showTabWidget just rebroadcasts "layoutChanged" to the same receivers as the layout
            // toggles.
            Intent intent = new Intent("layoutChanged");
            getActivity().sendBroadcast(intent);
        }
    }

    private void replaceContainerFragment(JsonProtocol protocol) {
        // The value is turned into text and then parsed: vid 1024 gives "1024" and 1024L, while a
        // missing vid gives "null" and a NumberFormatException.
        mVid = Long.valueOf(protocol.get("vid") + "");
        if (protocol.has("vclass_mai_list")) {
            // Replaces the list only when the key is present; otherwise the previous list is kept.
            mLianMaiUsers = protocol.getArray("vclass_mai_list", JSONObject.class);
        }
        String mPushUrl = protocol.getObject("push_url", String.class);
        // Uses the same lock rule as onMessage, so the label matches the flag passed to the
        // whiteboard.
        boolean isLock = false;
        if (protocol.has("screen_lock")) {
            if ((boolean) protocol.get("screen_lock")) {
                isLock = true;
            }
        }
        if (isLock) {
            setRightText("\u5173\u95ed\u7981\u8a00");
        } else {
            setRightText("\u7981\u8a00");
        }
        // The whiteboard gets 0 and "elearning" as its second and third arguments; its back
        // request is forwarded to the tab host.
        elearningClassWhiteBoardFragment = new ElearningClassWhiteBoardFragment(mVid, 0, "elearning", mPushUrl, mLianMaiUsers, isLock);
        elearningClassWhiteBoardFragment.setOnClickBackListener(new ElearningClassWhiteBoardFragment.OnClickBackListener() {
            @Override
            public void onClickBack() {
                if (elearningTeacherVideoClassTabHost != null) {
                    elearningTeacherVideoClassTabHost.back();
                }
            }
        });
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.pptFrameLayout, elearningClassWhiteBoardFragment).commitAllowingStateLoss();
        // The push fragment receives the current video flag and the whole first message;
        // tv_camera_sum is handed over so it can update that label.
        teacherPushVideoFragment = new TeacherPushVideoFragment(mVid, mPushUrl, mLianMaiUsers, protocol, OpenOrCloseVideo);
        teacherPushVideoFragment.setCameraSum(tv_camera_sum);
        // Shows the selected video in the large container
        teacherPushVideoFragment.setOnSelectVideoContainerListener(new TeacherPushVideoFragment.OnSelectVideoContainerListener() {
            @Override
            public void onSelectVideoContainer(SurfaceView surfaceView) {
                // Z-ordering on top makes the surface draw above the other views around the large
                // container.
                surfaceView.setZOrderOnTop(true);
                surfaceView.setZOrderMediaOverlay(true);
                // The tag holds the stream's uid; matching the login colUid marks the teacher's
                // own stream.
                final long tag = Long.parseLong("" + surfaceView.getTag());
                // Own stream: camera switch, close and count are shown and the cancel button is
                // hidden; the profile button is hidden in both branches.
                if (tag == App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                    switchCamera.setVisibility(View.VISIBLE);
                    profileLayout.setVisibility(View.GONE);
                    fl_back_camera.setVisibility(View.VISIBLE);
                    tv_camera_sum.setVisibility(View.VISIBLE);
                    cancelLianMai.setVisibility(View.GONE);
                    fl_close_camera.setVisibility(View.VISIBLE);
                } else {
                    switchCamera.setVisibility(View.GONE);
                    fl_close_camera.setVisibility(View.GONE);
                    profileLayout.setVisibility(View.GONE);
                    tv_camera_sum.setVisibility(View.GONE);
                    fl_back_camera.setVisibility(View.VISIBLE);
                    cancelLianMai.setVisibility(View.VISIBLE);
                    cancelLianMai.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (teacherPushVideoFragment != null) {
                                teacherPushVideoFragment.setFull(false);
                                teacherPushVideoFragment.cancelApplyLianMai(tag);
                            }
                        }
                    });
                    teacherPushVideoFragment.setSteamType(Integer.parseInt("" + tag), true);
                }
                // Picks a one-character label from the stored profile; values other than 33, 43
                // and 55 keep the previous label.
                if (ElearningProfileSpUtils.getInstance(getActivity()).getUserSelectProfile(App.getInstance(getActivity()).getLoginUsers().getColUid()).intValue() == 33) {
                    profileText.setText("\u6807");
                } else if (ElearningProfileSpUtils.getInstance(getActivity()).getUserSelectProfile(App.getInstance(getActivity()).getLoginUsers().getColUid()).intValue() == 43) {
                    profileText.setText("\u9ad8");
                } else if (ElearningProfileSpUtils.getInstance(getActivity()).getUserSelectProfile(App.getInstance(getActivity()).getLoginUsers().getColUid()).intValue() == 55) {
                    profileText.setText("\u8d85");
                }
                // addView throws if the surface still has a parent, so the push fragment must have
                // detached it before this callback.
                zhiboSurfaceLayout.addView(surfaceView);
                zhiboOnClickLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelVideoContainer(long uid) {
                // Acts only while the large container is showing and its child's tag equals the
                // cancelled uid; both sides are compared as int after conversion to text.
                if (zhiboOnClickLayout.getVisibility() == View.VISIBLE) {
                    if (zhiboSurfaceLayout.getChildCount() != 0) {
                        View childAt = zhiboSurfaceLayout.getChildAt(0);
                        if (Integer.parseInt("" + childAt.getTag()) == Integer.parseInt("" + uid)) {
                            zhiboOnClickLayout.setVisibility(View.GONE);
                            zhiboSurfaceLayout.removeAllViews();
                            teacherPushVideoFragment.setPushViewVisible();
                        }
                    }
                }
            }

            @Override
            public void onClickSurfaceView() {
                zhiboOnClickLayout.setVisibility(View.GONE);
                SurfaceView surfaceView = (SurfaceView) zhiboSurfaceLayout.getChildAt(0);
                zhiboSurfaceLayout.removeAllViews();
                teacherPushVideoFragment.setSurfaceView(surfaceView);
                teacherPushVideoFragment.setPushViewVisible();
            }
        });
        // Places the push fragment through the activity's manager, like the whiteboard above;
        // onDestroy removes it by container id.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.teacherPushLayout, teacherPushVideoFragment).commitAllowingStateLoss();
        // The RTC login starts once the push fragment's transaction is queued: its success
        // callback (on the main thread) hands the credentials to that fragment, attached by then.
        requestData(intent.getStringExtra("userId"), String.valueOf(mVid), intent.getStringExtra("livePassword"));
    }

    /**
     * The four connection callbacks have empty bodies: warnings, errors, close and connect events
     * have no effect on this screen.
     */
    @Override
    public void onWarn(String msg) {

    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onConnect(boolean reconnect) {

    }

    /**
     * Overrides onClick with an empty body, so clicks routed to the base tab host's onClick do
     * nothing. As an inner class it holds a reference to this fragment.
     */
    public class ElearningTeacherVideoClassTabHost extends ElearningNewTabHostFragment {
        public ElearningTeacherVideoClassTabHost(Intent intent, String type) {
            super(intent, type);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Re-reads text whose characters hold UTF-8 bytes decoded as ISO-8859-1: each character
     * becomes one byte, and the bytes are decoded as UTF-8. Example: "Ã©" gives bytes C3 A9, which
     * decode to "é". null is returned unchanged.
     */
    public static String toUTF8(String str) {
        String result = str;
        if (null != str && str != "") {
            try {
                // Java requires every platform to support both charsets; the catch would return
                // null.
                result = new String(str.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Sends the RTC login request with the login user name, the class id as room, and the password
     * and user id from the intent.
     */
    private void requestData(String uid, String vid, String passwd) {
        String ecocde = "";
        try {
            // If encoding fails, the user parameter stays an empty string.
            ecocde = URLEncoder.encode(App.getInstance(getActivity()).getLoginUsers().getUserName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("user", ecocde);
        paramsMap.put("room", vid);
        paramsMap.put("passwd", passwd);
        paramsMap.put("userid", uid);
        String url = "https://rtc-login.example/aliRtc/app/v1/login";
        AliRtcWebUtils.getInstance().doGet(url, paramsMap, new AliRtcWebUtils.HttpCallBack() {
            @Override
            public void onError(final String error) {
                // Errors are moved to the UI thread and shown as a warning only while the fragment
                // is still attached.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            onMsgWarn(error);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                // A null parse result is dropped without any message; otherwise the credentials go
                // to the push fragment.
                RTCAuthInfo r = ParserJsonUtils.parserLoginJson(result);
                if (r != null) {
                    teacherPushVideoFragment.setRTCAuthInfo(r);
                }
            }
        });
    }

}
