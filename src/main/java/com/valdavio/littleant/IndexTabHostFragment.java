/*
 * Acts as the teacher's home tab host: it builds the tabs from the logged-in user's type, keeps
 * the message, biu and quiz badges current, and on start offers to resume or close any class the
 * server reports as disconnected. onActivityPrepared drives startup in a fixed order: connect
 * ArSimpleConnection, register the badge receiver, queue the first-run guide, request page badges
 * and the disconnected class, listen on MsgConnection, then add tabs and select PERSONAL. Badge
 * counts live in SaveBadgeUtils. They are redrawn when the "badgeBroadCast" receiver fires, and
 * when nested fragments call back through the static tabHost reference. onDestroy undoes the
 * receiver, listener and connection set up at startup and clears the stored biu badges.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.example.shuangke.emotiondetection.utils.FaceSendUtils;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.broadcast.BadgeBroadCast;
import com.valdavio.littleant.client.ArSimpleConnection;
import com.valdavio.littleant.guide.GuideView;
import com.valdavio.littleant.modle.ChatGroup;
import com.valdavio.littleant.modle.Collect;
import com.valdavio.littleant.modle.DisconnectedVclass;
import com.valdavio.littleant.modle.Location;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.PageBadge;
import com.valdavio.littleant.modle.ShareUser;
import com.valdavio.littleant.modle.Structure;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.BadgeUtils;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.ExLocationUtils;
import com.valdavio.littleant.utils.LocationManager;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.SaveBadgeUtils;
import com.valdavio.littleant.utils.SharePreferencesUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.CircleImageView;
import com.valdavio.littleant.widget.ContactHeaderView;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;
import com.keyboard.utils.Utils;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Besides hosting tabs, the class serves as the MsgConnection listener, registered in
 * onActivityPrepared and removed in onDestroy. It also implements the face-detection callbacks,
 * whose three handlers are empty.
 */
public class IndexTabHostFragment extends TabHostFragment implements OnWSListener, IndexPage, FaceSendUtils.OnFaceSubjectListener {

    /**
     * Assigned in onCreateActionBar and written in onActivityPrepared, so the action bar must be
     * built before activity preparation sets the welcome text.
     */
    private TextView title;
    private View right_left_logo;
    private View right_left_layout;
    private View logo_container;
    private ImageView right_logo;
    /**
     * Shows the biu count from SaveBadgeUtils in the action bar. It is assigned in
     * onCreateActionBar and read only inside notifyMsgBadge's delayed runnable.
     */
    private TextView badger_actionBar;

    /**
     * Receives intents with action "badgeBroadCast" once startBadgeCast has registered it. One
     * intent can carry up to three independent requests (open a class, refresh the recent list,
     * update a badge), and each present extra is handled in turn.
     */
    private BadgeBroadCast badgeBroadCast = new BadgeBroadCast() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            String key = intent.getStringExtra("notify");
            String vid = intent.getStringExtra("open_class");
            boolean refresh = intent.getBooleanExtra("refresh_recent", false);
            // A missing or empty "open_class" value is ignored. Any other value is passed as the
            // class code to a ClassTabHostFragmentImpl with mode 0 and false.
            if (vid != null && !"".equals(vid)){
                startFragment(new ClassTabHostFragmentImpl(vid, 0, false));
            }
            // "refresh_recent" defaults to false, so intents without it never touch the INDEX tab.
            if(refresh){
                Fragment index = findTabFragment("INDEX");
                // The cast runs only when the INDEX tab holds a RecentChatFragment, which includes
                // the TeacherRecentChatFragment added by onActivityPrepared.
                if(index != null && index instanceof RecentChatFragment){
                    ((RecentChatFragment) index).refreshRecent();
                }
            }
            // Only the keys "notifyQuiz" and "notifyMessage" do anything. Any other key, or a
            // missing one, leaves the badges as they are.
            if (key != null) {
                if (key.equals("notifyQuiz")) {
                    notifyQuizBadge();
                } else if (key.equals("notifyMessage")) {
                    // The message badge redraws 100 ms later, while the recent list adapter
                    // refreshes right away.
                    notifyMsgBadge();
                    Fragment index = findTabFragment("INDEX");
                    if(index != null && index instanceof RecentChatFragment){
                        ((RecentChatFragment) index).refreshAdapter();
                    }
                }
            }
        }
    };

    private List<Collect> collects = new ArrayList<>();

    /**
     * Overwritten by every constructor call, so it always refers to the most recently created
     * instance. TeacherRecentChatFragment and the BiuListPagerFragment opened from the action bar
     * use it to reach notifyMsgBadge.
     */
    private static IndexTabHostFragment tabHost;

    public IndexTabHostFragment() {
        tabHost = this;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "app_launched" report goes out here and again in onConnect, so it is attempted at
        // creation and on every websocket connect or reconnect.
        sendAccessInfo();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return super.onCreateContentView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The quiz badge is fetched from the server on every resume, so answers made on other
        // screens show up when the user returns.
        notifyQuizBadge();
    }

    /**
     * 关闭硬件或者机顶盒班级时的弹框
     */
    private void showClassDialog(final DisconnectedVclass vClass, final String type){
        // The dialog is chosen in a fixed order. If the class has both union class ids and union
        // teacher ids, that branch decides. Otherwise a joinType of size 2, or of size 1 with "A"
        // on a simulator or "A1" on a device, gets the union tip. Everything else falls through to
        // the type-based dialog at the end. joinType must be non-null whenever the union branch
        // does not return.
        List<String> joinType = vClass.getJoinType();


        // The branch applies only when both id lists are non-null and non-empty. If either is
        // missing, the join-type checks below decide.
        if (vClass.getUnionClassIds() != null && vClass.getUnionClassIds().size() != 0
                && vClass.getUnionTeacherIds() != null && vClass.getUnionTeacherIds().size() != 0) {
            // ids and uniomTeacherIds are used only in the emptiness test below, and both lists
            // are known to be non-empty here, so that test passes.
            String ids = "";
            for (long id : vClass.getUnionClassIds()) {
                ids = id + ",";
            }
            String uniomTeacherIds = "";
            for (long teacherId : vClass.getUnionTeacherIds()) {
                uniomTeacherIds = teacherId + ",";
            }
            if (!"".equals(ids) && !"".equals(uniomTeacherIds)) {
                if (ids.endsWith(",")) {
                    ids.substring(0, ids.lastIndexOf(","));
                }
                if (uniomTeacherIds.endsWith(",")) {
                    uniomTeacherIds.substring(0, uniomTeacherIds.lastIndexOf(","));
                }
                //弹出Dialog
                ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
                exDialogUtils.setMessage(ResUtils.getString(R.string.class_disconnect_tip));
                exDialogUtils.setLeft(ResUtils.getString(R.string.continue_class));
                exDialogUtils.setRight(ResUtils.getString(R.string.close_class));
                WindowManager wm = getActivity().getWindowManager();
                int width = wm.getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(true, width);
                exDialogUtils.setCancelable(false);
                exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                    @Override
                    public void onLeftButtonClick(AlertDialog dialog) {
                        //继续上课
                        if (App.getInstance(getActivity()).isSimulator()) {
                            startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(),1, true));
                        } else {
                            startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(),0, true));
                        }
                    }

                    @Override
                    public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

                    }

                    // Closing uses the same request as the other close paths. It sends the class
                    // owner's user id and the vid from liveInfo when present, otherwise the
                    // class's own vid. The response is passed only to the ObjectRequest defaults.
                    @Override
                    public void onRightButtonClick(AlertDialog dialog) {
                        //结束班级

                        WebService.getInsance(getActivity()).closeVirtureClass(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                            }

                            @Override
                            public void onResponse(QXResponse<Boolean> response) {
                                super.onResponse(response);
                            }
                        }, vClass.getUserId() + "", vClass.getLiveInfo() == null ? vClass.getVid() + "" : vClass.getLiveInfo().getVid() + "");
                    }

                    @Override
                    public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

                    }
                });
                // Returning here keeps the join-type and type-based dialogs from stacking on top
                // of this one.
                return;
            }
        }

        // A two-entry joinType always shows the union tip. The confirm button opens
        // ClassTabHostFragmentImpl with 1 on a simulator and 0 on a device, and the cancel handler
        // has an empty body.
        if (joinType.size() == 2) {
            //联合班级，未关闭
            if (App.getInstance(getActivity()).isSimulator()) {
                ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
                exDialogUtils.setMessage(ResUtils.getString(R.string.uni_class_disconnect_tip));
                exDialogUtils.setLeft(ResUtils.getString(com.keyboard.view.R.string.sure));
                exDialogUtils.setRight(ResUtils.getString(com.valdavio.littleant.teacher.R.string.cancel));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(true, width);
                exDialogUtils.setCancelable(false);
                exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                    @Override
                    public void onLeftButtonClick(AlertDialog dialog) {
                        startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(),1));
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
            }else {
                ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
                exDialogUtils.setMessage(ResUtils.getString(R.string.uni_class_disconnect_tip));
                exDialogUtils.setLeft(ResUtils.getString(com.keyboard.view.R.string.sure));
                exDialogUtils.setRight(ResUtils.getString(com.valdavio.littleant.teacher.R.string.cancel));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(true, width);
                exDialogUtils.setCancelable(false);
                exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                    @Override
                    public void onLeftButtonClick(AlertDialog dialog) {
                        startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(),0));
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
            }
            // The return stops the generic dialog from also appearing for two-entry join types.
            return;

        }else if (joinType.size() == 1){
            // With a single join type, "A" shows the union tip only on a simulator and "A1" only
            // on a device. Every other combination, such as "A" on a device, falls through to the
            // type-based dialog.
            String s = joinType.get(0);

            //A机顶盒，模拟器
            if ("A".equals(s)){
                if (App.getInstance(getActivity()).isSimulator()) {
                    ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
                    exDialogUtils.setMessage(ResUtils.getString(R.string.uni_class_disconnect_tip));
                    exDialogUtils.setLeft(ResUtils.getString(com.keyboard.view.R.string.sure));
                    exDialogUtils.setRight(ResUtils.getString(com.valdavio.littleant.teacher.R.string.cancel));
                    int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    exDialogUtils.setDialogAndShow(true, width);
                    exDialogUtils.setCancelable(false);
                    exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                        @Override
                        public void onLeftButtonClick(AlertDialog dialog) {
                            startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(),1));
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
                    return;
                }
            }

            if ("A1".equals(s)){
                if (!App.getInstance(getActivity()).isSimulator()){
                    ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
                    exDialogUtils.setMessage(ResUtils.getString(R.string.uni_class_disconnect_tip));
                    exDialogUtils.setLeft(ResUtils.getString(com.keyboard.view.R.string.sure));
                    exDialogUtils.setRight(ResUtils.getString(com.valdavio.littleant.teacher.R.string.cancel));
                    int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    exDialogUtils.setDialogAndShow(true, width);
                    exDialogUtils.setCancelable(false);
                    exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
                        @Override
                        public void onLeftButtonClick(AlertDialog dialog) {
                            startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(),0));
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
                    return;
                }
            }
        }
        // The major Android version decides the B1 and C1 layouts. For example, "8.1.0" has digits
        // up to index 1, so it parses to 8, and "4.4.2" parses to 4, which selects the
        // single-button layout. Math.max keeps the substring at least one character long.
        String release = Build.VERSION.RELEASE;
        // major version: leading digits of the release string
        int majorEnd = 0;
        while (majorEnd < release.length() && Character.isDigit(release.charAt(majorEnd))) {
            majorEnd++;
        }
        final int releaseInt = Integer.parseInt(release.substring(0, Math.max(majorEnd, 1)));

        //弹出Dialog
        ExDialogUtils exDialogUtils = new ExDialogUtils(getActivity());
        // For B1 and C1 below major version 5, only one button is set, and it is labelled
        // close_class. setDialogAndShow receives false here, whereas every layout that also sets a
        // right button passes true.
        if ("B1".equals(type)) {
            if (releaseInt < 5){
                exDialogUtils.setMessage(ResUtils.getString(R.string.not_connect_class));
                exDialogUtils.setLeft(ResUtils.getString(R.string.close_class));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(false, width);
            }else {
                exDialogUtils.setMessage(ResUtils.getString(R.string.class_disconnect_tip));
                exDialogUtils.setLeft(ResUtils.getString(R.string.continue_class));
                exDialogUtils.setRight(ResUtils.getString(R.string.close_class));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(true, width);
            }

        }else if ("C1".equals(type)){
            if (releaseInt < 5){
                exDialogUtils.setMessage(ResUtils.getString(R.string.not_connect_class));
                exDialogUtils.setLeft(ResUtils.getString(R.string.close_class));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(false, width);
            }else {
                exDialogUtils.setMessage(ResUtils.getString(R.string.class_disconnect_tip));
                exDialogUtils.setLeft(ResUtils.getString(R.string.continue_class));
                exDialogUtils.setRight(ResUtils.getString(R.string.close_class));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(true, width);
            }
        }else {
            exDialogUtils.setMessage(ResUtils.getString(R.string.class_disconnect_tip));
            exDialogUtils.setLeft(ResUtils.getString(R.string.continue_class));
            exDialogUtils.setRight(ResUtils.getString(R.string.close_class));
            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            exDialogUtils.setDialogAndShow(true, width);
        }


        // One listener serves all three layouts built above. It is attached after
        // setDialogAndShow, so button handling depends on the listener being set before the user
        // can tap.
        exDialogUtils.setCancelable(false);
        exDialogUtils.setOnDiaLogClickListener(new ExDialogUtils.OnDiaLogClickListener() {
            @Override
            public void onLeftButtonClick(AlertDialog dialog) {
                //根据类型继续上课

                if (guideView != null && guideView.isShown()) {
                    guideView.hide();
                }

                 // The class type selects the screen to reopen. B opens the teacher video screen
                 // with cameraId 1. A and A1 reopen ClassTabHostFragmentImpl with 0 and 1. C
                 // reconnects the elearning video screen with the user's password, vid and id. Any
                 // other type only hides the guide.
                 if ("B".equals(type)) {
                    Intent intent = new Intent();
                    intent.putExtra("cameraId", 1);
                    startFragment(new TeacherVideoClassNewFragment(intent));
                } else if ("A".equals(type)) {
                     startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(), 0));
                 } else if ("A1".equals(type)) {
                     startFragment(new ClassTabHostFragmentImpl(vClass.getClassCode(), 1));
                 } else if ("B1".equals(type)) {
                     // The same releaseInt that gave this button its close_class label reroutes
                     // the tap. Below version 5 it closes the class on the server under a loading
                     // dialog instead of reopening a recording screen.
                     if (releaseInt < 5) {
                         WebService.getInsance(getActivity()).closeVirtureClass(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                             @Override
                             public void onErrorResponse(VolleyError error) {
                                 super.onErrorResponse(error);
                                 dismissLoadingDialog();
                             }

                             @Override
                             public void onResponse(QXResponse<Boolean> response) {
                                 super.onResponse(response);
                                 dismissLoadingDialog();
                             }

                             @Override
                             public void onRequestStart() {
                                 super.onRequestStart();
                                 showLoadingDialog();
                             }
                         }, vClass.getUserId() + "", vClass.getLiveInfo() == null ? vClass.getVid() + "" : vClass.getLiveInfo().getVid() + "");
                     } else {
                         Intent intent = new Intent();
                         startFragment(new RecordClassTabHostFragmentImpl(intent));
                     }
                 } else if ("C1".equals(type)) {
                     // C1 follows the same version split as B1. On newer systems the elearning
                     // recording screen is reopened with reconnect extras.
                     if (releaseInt < 5) {
                         WebService.getInsance(getActivity()).closeVirtureClass(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                             @Override
                             public void onErrorResponse(VolleyError error) {
                                 super.onErrorResponse(error);
                                 dismissLoadingDialog();
                             }

                             @Override
                             public void onResponse(QXResponse<Boolean> response) {
                                 super.onResponse(response);
                                 dismissLoadingDialog();
                             }

                             @Override
                             public void onRequestStart() {
                                 super.onRequestStart();
                                 showLoadingDialog();
                             }
                         }, vClass.getUserId() + "", vClass.getLiveInfo() == null ? vClass.getVid() + "" : vClass.getLiveInfo().getVid() + "");
                     } else {
                         Intent intent = new Intent();
                         intent.putExtra("reconnect", true);
                         // Here userId is put as getColUid() returns it, while the C branch below
                         // appends "" to make it a String. The receiving fragments have to read
                         // the extra with the matching type.
                         intent.putExtra("password", App.getInstance(getActivity()).getLoginUsers().getColPasswd());
                         intent.putExtra("vid", vClass.getVid());
                         intent.putExtra("userId", App.getInstance(getActivity()).getLoginUsers().getColUid());
                         startFragment(new ElearningRecordClassTabHostFragmentImpl(intent));
                     }

                 } else if ("C".equals(type)) {
                     Intent intent = new Intent();
                     intent.putExtra("reconnect", true);
                     intent.putExtra("password", App.getInstance(getActivity()).getLoginUsers().getColPasswd());
                     intent.putExtra("vid", vClass.getVid());
                     intent.putExtra("userId", App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
                     startFragment(new ElearningVideoTeacherNewFragment(intent));
                 }
            }

            @Override
            public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

            }

            // The right button appears only in the two-button layouts. It always closes the class
            // on the server, without a loading dialog.
            @Override
            public void onRightButtonClick(AlertDialog dialog) {
                //关闭班级
                if (guideView != null && guideView.isShown()) {
                    guideView.hide();
                }

                WebService.getInsance(getActivity()).closeVirtureClass(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                    }

                    @Override
                    public void onResponse(QXResponse<Boolean> response) {
                        super.onResponse(response);
                    }
                }, vClass.getUserId() + "", vClass.getLiveInfo() == null ? vClass.getVid() + "" : vClass.getLiveInfo().getVid() + "");
            }

            @Override
            public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

            }
        });
    }

    /**
     * 判断班级是否断开
     */
    private void checkDisconectedClass(){
        Log.d("xgw2", "app:" + App.getInstance(getActivity()).getLoginUsers().getColUid());
        // The server is asked for the disconnected class of the logged-in user id. A dialog is
        // shown only when the result is non-null, and the result's own type code picks the layout.
        // Errors go to the ObjectRequest defaults only.
        WebService.getInsance(getActivity()).getDisconnectedClass(new ObjectRequest<DisconnectedVclass, QXResponse<DisconnectedVclass>>() {
            @Override
            public void onResponse(QXResponse<DisconnectedVclass> response) {
                super.onResponse(response);
                if (response.getResult() != null) {
                    DisconnectedVclass result = response.getResult();
                    Log.d("kk",JSON.toJSON(response)+"");
                    showClassDialog(response.getResult(),response.getResult().getType());
                }
            }
        }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
    }

    private void getHostCollect(){
    }

    private void notifyMsgBadge() {
        // The 100 ms delay lets the tabs added in onActivityPrepared exist before
        // getTabView("INDEX") is called. The runnable also needs badger_actionBar, which
        // onCreateActionBar assigns.
        postDelayed(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                TextView badge = getTabView("INDEX").findViewById(com.valdavio.littleant.teacher.R.id.badger);
                // 设置圈圈的数量
                if (SaveBadgeUtils.getInstance(getActivity()).getBadgeCount() > 0) {
                    int badgeCount = SaveBadgeUtils.getInstance(getActivity()).getBadgeCount();
                    Log.d("xgw2","count:::" + SaveBadgeUtils.getInstance(getActivity()).getBadgeCount());
                    badge.setText(badgeCount + "");
                    badge.setVisibility(View.VISIBLE);
                } else
                    badge.setVisibility(View.GONE);
                // The action-bar badge follows the same rule using the biu count instead of the
                // message count.
                if (SaveBadgeUtils.getInstance(getActivity()).getBiuBadgeCount() > 0) {
                    badger_actionBar.setText(SaveBadgeUtils.getInstance(getActivity()).getBiuBadgeCount() + "");
                    badger_actionBar.setVisibility(View.VISIBLE);
                } else
                    badger_actionBar.setVisibility(View.GONE);

            }
        }, 100);
    }

    private void notifyQuizBadge() {
        // The Integer result is unboxed straight into an int, so the server response must carry a
        // non-null count. Any non-zero count shows the fixed there_are_questions text rather than
        // the number.
        BadgeUtils.getInstance(getActivity()).getQuizBadge(new ObjectRequest<Integer, QXResponse<Integer>>() {
            @Override
            public void onResponse(QXResponse<Integer> response) {
                int quizCount = response.getResult();
                TextView badge = getTabView("PERSONAL").findViewById(com.valdavio.littleant.teacher.R.id.badger);
                // 设置圈圈的数量
                if (quizCount == 0) {
                    badge.setVisibility(View.GONE);
                } else {
                    badge.setText(ResUtils.getString(R.string.there_are_questions));
                    badge.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void startBadgeCast() {
        // The action string must match what senders broadcast, or badgeBroadCast never fires.
        getActivity().registerReceiver(badgeBroadCast, new IntentFilter("badgeBroadCast"));
    }

    /**
     * Paired with startBadgeCast. It is called from onDestroy, so the fragment must still have its
     * activity at that point.
     */
    private void stopBadgeCast() {
        if (badgeBroadCast != null) {
            getActivity().unregisterReceiver(badgeBroadCast);
        }
    }

    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // Connects before anything else, and onDestroy disconnects the same singleton.
        ArSimpleConnection.getInstance(getActivity())
                .connect(App.SIMPLE_CONNECTION_URL);
        startBadgeCast();
        // showGuide only posts its work, so the guide is built after this method has added the
        // FRIENDSSHIP tab it points at.
        showGuide();
        checkDingBadge();
        checkDisconectedClass();
        MsgConnection.getInstance(getActivity()).addWSListener(this);
        // The INDEX tag is what the receiver, notifyMsgBadge and onTabChanged look up. They depend
        // on it hosting a TeacherRecentChatFragment.
        addTab("INDEX", ResUtils.getString(R.string.dynamic), R.drawable.icon_dongtai, TeacherRecentChatFragment.class);
        // When isHanWangType is true, the FRIENDSSHIP and CONTANCTS tabs use literal labels.
        // Otherwise they use string resources.
        if(BaseActivity.isHanWangType(getActivity())) {
            addTab("FRIENDSSHIP", "朋友圈", R.drawable.icon_yichao, TopicPagerFragment.class);
        }else {
            addTab("FRIENDSSHIP", ResUtils.getString(com.valdavio.littleant.teacher.R.string.formicary), R.drawable.icon_yichao, TopicPagerFragment.class);
        }
        Users loginUser = App.getInstance(getActivity()).getLoginUsers();
        // The PERSONAL tab exists only for TEAC and EADM users, with a different fragment for
        // each. The login user and its type must be non-null here.
        if (loginUser.getColUtype().equals("TEAC")) {
            addTab("PERSONAL", ResUtils.getString( R.string.teaching_space), R.drawable.icon_jiaoxuekongjian, PersonallNewNewIndexWebViewFragment.class);
        } else if (loginUser.getColUtype().equals("EADM")) {
            addTab("PERSONAL", ResUtils.getString(R.string.educational_administration), R.drawable.icon_jiaoxuekongjian, JiaowuFragment2.class);
        }
        if(BaseActivity.isHanWangType(getActivity())) {
            addTab("CONTANCTS", "通讯录", R.drawable.icon_yiqun, DetailUserContactsFragment.class);
        }else {
            addTab("CONTANCTS", ResUtils.getString(R.string.lianxiren), R.drawable.icon_yiqun, DetailUserContactsFragment.class);
        }
        // The SPACE tab is added only for TEAC users.
        if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC"))
            addTab("SPACE", getResources().getString(R.string.Personal_Center), R.drawable.icon_self_space_tab, MySpaceFragment.class);

        // Runs after the tabs are added. The runnable is delayed 100 ms, so the INDEX tab view
        // exists by then.
        notifyMsgBadge();

        LoginUser user = App.getInstance(getActivity()).getLoginUsers();
        // EADM users get a fixed admin welcome, and others get welcome + user name + login_in.
        // onTabChanged replaces this title on each tab switch.
        if (user.getColUtype().equals("EADM")) {
            title.setText(ResUtils.getString(R.string.welcome_admin_login));
        } else {
            String userName = user.getUserName();
            title.setText(ResUtils.getString(R.string.welcome)+userName+ResUtils.getString(R.string.login_in));
        }
        setCurrentTabByTag("PERSONAL");
    }

    @Override
    public void onFaceFound() {

    }

    @Override
    public void onFaceNotFound() {

    }

    @Override
    public void onFaceNoUnderStand() {

    }

    private void checkDingBadge() {
        // Gathers the unreadBiuIds arrays of every PageBadge whose code is 1 and marks each id
        // through SaveBadgeUtils. For example, code-1 entries holding [5, 6] and [9] lead to three
        // webServiceUpdateBiu calls. Entries with other codes and empty results are skipped.
        WebService.getInsance(getActivity()).getPageBadges(new ObjectRequest<PageBadge, QXResponse<List<PageBadge>>>() {
            @Override
            public void onResponse(QXResponse<List<PageBadge>> response) {
                super.onResponse(response);
                if (response.getResult() != null && response.getResult().size() != 0) {
                    ArrayList<Long> longs = new ArrayList<>();
                    for (int i = 0; i < response.getResult().size(); i++) {
                        if (response.getResult().get(i).getCode() == 1){
                            List<Long> unreadBiuIds = response.getResult().get(i).getArray("unreadBiuIds", Long.class);
                            longs.addAll(unreadBiuIds);
                        }
                    }
                    for (int i = 0; i < longs.size(); i++) {
                        SaveBadgeUtils.getInstance(getActivity()).webServiceUpdateBiu(longs.get(i));
                    }

                }
            }
        }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
    }

    @Override
    public boolean back() {
        // While the guide is showing, a back press only hides it and marks it seen, returning true
        // so the press goes no further. Otherwise the press is not consumed.
        if (guideView != null && guideView.isShown()) {
            guideView.hide();
            // The "yindaoye"/"index" flag is the one showGuide reads. Once true, the guide never
            // reappears for this user's preferences.
            SharePreferencesUtils.getInstance(getActivity()).put(
                    "yindaoye", "index", true);
            return true;
        }
        return false;
    }

    public void showGuide() {
        // The guide is offered only to TEAC users whose activity is alive. The flag is read inside
        // a posted runnable, so it runs after the current layout pass.
        if (getActivity() != null &&
                !ActivityUtils.getInstance().isDead(getActivity())
                && App.getInstance(getActivity()).getLoginUsers() != null
                && App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("TEAC")) {
            post(new Runnable() {
                @Override
                public void run() {
                    boolean index = SharePreferencesUtils
                            .getInstance(getActivity()).getBoolean(
                                    "yindaoye", "index");
                    if (!index) {
                        showGuideView();
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change while a guide object exists hides it and records it as seen,
        // even if it was not on screen, so it is not shown again after rotation.
        if (guideView != null) {
            guideView.hide();
            SharePreferencesUtils.getInstance(getActivity()).put(
                    "yindaoye", "index", true);
        }
    }

    /**
     * Stays null until showGuideView runs. Every user checks for null before calling hide.
     */
    GuideView guideView;

    public void showGuideView() {
        // The overlay anchors to the FRIENDSSHIP tab's text view, so that tab must already be
        // added when this runs.
        final View childAt = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.index_guide_layout, null);
        ((ImageView) childAt.findViewById(org.webrtc.R.id.image)).setImageResource(R.drawable.icon_index_guide);
        guideView = GuideView.Builder
                .newInstance(getActivity())
                .setTargetView(getTabView("FRIENDSSHIP").getmText())
                .setCustomGuideView(childAt)
                .setDirction(GuideView.Direction.TOP)
                .setShape(GuideView.MyShape.ELLIPSE)
                .setBgColor(getResources().getColor(com.valdavio.littleant.teacher.R.color.shadow))
                .setOnclickListener(new GuideView.OnClickCallback() {
                    @Override
                    public void onClickedGuideView() {
                        // Tapping the overlay is one of three places that set the seen flag. The
                        // other two are back and onConfigurationChanged.
                        guideView.hide();
                        SharePreferencesUtils.getInstance(getActivity()).put(
                                "yindaoye", "index", true);
                    }
                })
                .build();
        guideView.show();
    }

    @Override
    protected ViewGroup onCreateActionBar(LayoutInflater inflater,
                                          ViewGroup container) {
        // The views held in fields are found here: title, badger_actionBar, right_logo and the two
        // layouts. Later methods depend on these fields, so this must run before
        // onActivityPrepared.
        ViewGroup actionBarView = (ViewGroup) inflater.inflate(
                R.layout.tab_host_bar, container, false);

        CircleImageView avatarImage = (CircleImageView) actionBarView.findViewById(com.valdavio.littleant.teacher.R.id.logo);
        ImageView search = (ImageView) actionBarView.findViewById(R.id.im_search);
        logo_container = actionBarView.findViewById(com.valdavio.littleant.teacher.R.id.logo_container);
        right_left_logo = actionBarView.findViewById(com.valdavio.littleant.teacher.R.id.right_left_logo);
        right_left_layout = actionBarView.findViewById(R.id.right_left_layout);

        // Only EADM users get the avatar and a click listener on logo_container. Other users have
        // the container hidden at this point.
        if(App.getInstance(getActivity()).getLoginUsers() != null) {
            if (App.getInstance(getActivity()).getLoginUsers().getColUtype().equals("EADM")) {
                logo_container.setVisibility(View.VISIBLE);
                logo_container.setOnClickListener(this);
                avatarImage.setVisibility(View.VISIBLE);
                App.getInstance(getActivity()).getBitmapUtils().display(avatarImage, App.getInstance(getActivity()).getLoginUsers().getAvatar());
            } else {
                logo_container.setVisibility(View.GONE);
            }
        }
        right_left_logo.setVisibility(View.VISIBLE);
        title = (TextView) actionBarView.findViewById(org.webrtc.R.id.title);
        title.getPaint().setFakeBoldText(true);
        badger_actionBar = (TextView) actionBarView.findViewById(R.id.badger_actionBar);
        right_logo = (ImageView) actionBarView.findViewById(com.valdavio.littleant.teacher.R.id.right_logo);
        right_logo.setOnClickListener(this);
        right_left_layout.setOnClickListener(this);
        // This runs after the user-type check, so the container ends up visible for every user.
        // Its click listener, however, is set only for EADM users.
        logo_container.setVisibility(View.VISIBLE);
        search.setVisibility(View.VISIBLE);
        search.setImageResource(R.drawable.icon_index_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Users users = App.getInstance(getActivity()).getLoginUsers();
                // The search page URL ends with the logged-in user's id and opens in a
                // WebViewFragment.
                String url = App.PHONE_SERVICE_ROOT + "/antSearch/indexSearch/" + users.getColUid();
                startFragment(new WebViewFragment(url));
            }
        });

        return actionBarView;
    }

    @Override
    public void onClick(View v) {
        // One handler serves the three views registered with this fragment. logo_container opens
        // settings, right_logo opens the popup menu, and right_left_layout opens the biu list.
        if (v.getId() == com.valdavio.littleant.teacher.R.id.logo_container) {
            startFragment(new TeacherSettingFragment());
        } else if (v.getId() == com.valdavio.littleant.teacher.R.id.right_logo) {
            PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(), right_logo);
            menu.inflate(R.menu.menu_public_index);
            Menu getMenu = menu.getMenu();
            // Each menu title is wrapped in an AbsoluteSizeSpan. The size comes from the int_16_20
            // integer resource, and true makes it a dip value, so the text scales with screen
            // density.
            for (int i = 0; i < getMenu.size(); i++) {
                MenuItem menuItem = getMenu.getItem(i);
                SpannableString s = new SpannableString(menuItem.getTitle());
                s.setSpan(new AbsoluteSizeSpan(getResources().getInteger(com.keyboard.view.R.integer.int_16_20), true),
                        0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                menuItem.setTitle(s);
            }
            menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == com.keyboard.view.R.id.menu_create_notes) {
                        showNoteDialog();
                    } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_sacn) {
                        Intent intent = new Intent(getActivity(), CaptureActivity.class);
                        // Request code 0 launches the QR scanning activity for a result.
                        startActivityForResult(intent, 0);
                    } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_chat_group) {
                        startFragment(new SelectContactsFragment(1) {
                            @Override
                            protected void finishForResult(Bundle bundle) {
                                super.finishForResult(bundle);
                                List<ShareUser> shareUsers = (List<ShareUser>) bundle.getSerializable("shareUsers");
                                ArrayList<Users> users = new ArrayList<Users>();
                                // Nothing happens when no contacts are chosen. Only type 0 entries
                                // (single users) are kept, so chosen group chats are dropped.
                                if (shareUsers == null || shareUsers.size() == 0) {
                                    return;
                                }
                                for (int i = 0; i < shareUsers.size(); i++) {
                                    if (shareUsers.get(i).getType() == 0) {
                                        users.add(shareUsers.get(i).getUser());
                                    }
                                }
                                // The logged-in user is always put first. For example, choosing
                                // two friends yields a list of three with the current user at
                                // index 0.
                                users.add(0, App.getInstance(getActivity()).getLoginUsers());
                                startFragment(new SelectGroupChatFragment(users));                            }
                        });
                    }
                    return true;
                }
            });
            menu.show();
        } else if (v.getId() == R.id.right_left_layout) {
            // The biu list redraws the home badges both when it resumes and when it is destroyed,
            // so counts read there show up on return.
            startFragment(new BiuListPagerFragment() {
                @Override
                public void onResume() {
                    super.onResume();
                    IndexTabHostFragment.tabHost.notifyMsgBadge();
                }
                @Override
                public void onDestroy() {
                    super.onDestroy();
                    IndexTabHostFragment.tabHost.notifyMsgBadge();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onActivityPrepared: the receiver, the stored biu badges, the websocket listener
        // and the ArSimpleConnection are all released.
        stopBadgeCast();
        SaveBadgeUtils.getInstance(getActivity()).clearBiu();
        MsgConnection.getInstance(getActivity()).removeWSListener(this);
        ArSimpleConnection.getInstance(getActivity()).disconnect();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only right_logo gets the handwriting notes menu. Other views keep whatever the
        // superclass added.
        if (v == right_logo) {
            getActivity().getMenuInflater()
                    .inflate(com.valdavio.littleant.teacher.R.menu.menu_notes_shouxie, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_baiye) {
            // Both options snapshot the current content container as a bitmap saved under a fresh
            // UUID. NotesFragment then opens with that UUID, and the flag is true for menu_baiye
            // and false for menu_dangqianye.
            String uuid = java.util.UUID.randomUUID().toString();
            saveBitmap(createViewBitmap(mContentContainer), uuid);
            startFragment(new NotesFragment(uuid, true));
            return true;
        } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_dangqianye) {
            String uuid = java.util.UUID.randomUUID().toString();
            saveBitmap(createViewBitmap(mContentContainer), uuid);
            startFragment(new NotesFragment(uuid, false));
            return true;
        }
        // Returning false lets other handlers process items this fragment does not own.
        return false;
    }


    @Override
    public void onTabChanged(String tabId) {
        // The soft keyboard is closed after the switch completes, so it does not stay open over
        // the new tab.
        post(new Runnable() {
            @Override
            public void run() {
                Utils.closeSoftKeyboard(getActivity());
            }
        });
        // Leaving INDEX is blocked when the recent-chat fragment reports a delete status of
        // View.GONE (8). The tab snaps back to INDEX and the title is left unchanged. A status of
        // 0 or 4 lets the switch proceed.
        if (!tabId.equals("INDEX")) {
            Fragment currentTabFragment = findTabFragment("INDEX");
            if (currentTabFragment instanceof TeacherRecentChatFragment) {
                if (((TeacherRecentChatFragment) currentTabFragment).getDeleteStatus() != 0) {
                    if (((TeacherRecentChatFragment) currentTabFragment).getDeleteStatus() == View.GONE) {
                        setCurrentTabByTag("INDEX");
                        return;
                    }
                }
            }
        }
        // The title is rebuilt on every allowed switch. Users who are neither EADM nor TEAC keep
        // their previous title.
        LoginUser user = App.getInstance(getActivity()).getLoginUsers();
        if (user.getColUtype().equals("EADM")) {
            setTitle(ResUtils.getString( R.string.welcome_admin_login));
        } else if (user.getColUtype().equals("TEAC")){
            setTitle(getString(com.valdavio.littleant.teacher.R.string.welcome_user_login,user.getUserName()));
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * The INDEX tab's recent-chat list. It redraws the home message badge on resume and before
     * each recent-message update is applied.
     */
    public static class TeacherRecentChatFragment extends RecentChatFragment {

        @Override
        public void onResume() {
            super.onResume();
            IndexTabHostFragment.tabHost.notifyMsgBadge();
        }

        @Override
        protected void updateRecent(Message message) {
            IndexTabHostFragment.tabHost.notifyMsgBadge();
            super.updateRecent(message);
        }

    }

    /**
     * A pager of four pages: homework statistics, two VirtureClassListFragment lists built with
     * modes 1 and 0 for the logged-in user, and the notes categories.
     */
    public static class TongjiAndReViewFragment extends PagerFragment {
        private boolean isClick = true;

        public TongjiAndReViewFragment(boolean click) {
            isClick = click;
        }

        public TongjiAndReViewFragment() {
            this(true);
        }

        public void setclick(boolean click) {
            isClick = click;
        }

        @Override
        public void onPagerPrepared(Bundle savedInstanceState) {
            addFragment(new HomeworkDoneListFragment(App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(R.string.homework_tongji);
                }
            });
            addFragment(new VirtureClassListFragment(1, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.class_subjects_tongj);

                }
            });
            addFragment(new VirtureClassListFragment(0, App.getInstance(getActivity()).getLoginUsers().getColUid()) {
                @Override
                public String getTitle(Context context) {
                    return ResUtils.getString(com.valdavio.littleant.teacher.R.string.class_teachplan_review);
                }
            });
            addFragment(new NotesCategoryListFragment());
        }

    }

    @SuppressLint("ValidFragment")
    public static class DetailUserContactsFragment extends LayerContactsFragment {
        LinearLayout headerLayout;

        @Override
        protected void onItemClick(int position, ShareUser shareUser) {
            // Type 0 entries are single users and are routed by account type. SGZH opens a
            // public-account chat, TEAC and STUD open their space pages, and SGZH_WEB opens a web
            // page built from both user ids. Any other type opens a plain chat. Type 1 entries
            // open the group chat, and other types do nothing.
            if (shareUser.getType() == 0) {
                // 好友
                Users users = shareUser.getUser();
                if (users != null) {
                    if (users.getColUtype().equals("SGZH")) {
                        startFragment(new PublicUserChatFragment(users));
                    } else if (users.getColUtype().equals("TEAC")) {
                        startFragment(new MySelfSpaceFragment(users));
                    } else if (users.getColUtype().equals("STUD")) {
                        startFragment(new StudentSelfSpaceFragment(users));
                    } else if (users.getColUtype().equals("SGZH_WEB")) {
                        startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/gongzhonghao/show/" + users.getColUid() + "/" + App.getInstance(getActivity()).getLoginUsers().getColUid()));
                    } else {
                        startFragment(new DetailUserChatFragment(users));
                    }
                }
            } else if (shareUser.getType() == 1) {
                // 群聊
                ChatGroup chatGroup = shareUser.getChatGroup();
                if (chatGroup != null) {
                    startFragment(new UserChatFragment(chatGroup));
                }
            }
        }

        @Override
        public boolean back() {
            // Back presses are never consumed here and pass to the host.
            return false;
        }

        @Override
        public boolean hasHeaderView() {
            return true;
        }

        @Override
        public View onCreateHeaderView() {
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.index_header_layout, null);
            LinearLayout frameWorkLayout = headerView.findViewById(R.id.frameWorkLayout);
            LinearLayout groupLayout = headerView.findViewById(com.valdavio.littleant.teacher.R.id.groupLayout);
            TextView title = headerView.findViewById(org.webrtc.R.id.title);
            View lineView = headerView.findViewById(com.valdavio.littleant.teacher.R.id.lineView);
            // headerLayout must be assigned before initHeaderView runs, because its asynchronous
            // response adds views to it.
            headerLayout = headerView.findViewById(com.valdavio.littleant.teacher.R.id.headerLayout);

            initHeaderView();
            lineView.setVisibility(View.VISIBLE);
            frameWorkLayout.setVisibility(View.VISIBLE);

            LinearLayout clazzLayout = headerView.findViewById(com.valdavio.littleant.teacher.R.id.clazzLayout);
            LinearLayout contactsLayout = headerView.findViewById(com.valdavio.littleant.teacher.R.id.contactsLayout);
            clazzLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both entries open existing fragments with a forced action bar and a literal
                    // title.
                    startFragment(new SelectClazzContactFragment(null){
                        @Override
                        protected boolean hasActionBar() {
                            return true;
                        }

                        @Override
                        public String getTitle(Context context) {
                            return "我的班级";
                        }
                    });
                }
            });

            contactsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragment(new ContactNewFragment(){
                        @Override
                        protected boolean hasActionBar() {
                            return true;
                        }
                        @Override
                        public String getTitle(Context context) {
                            return "我的好友";
                        }
                    });
                }
            });

            title.setText(ResUtils.getString(R.string.Group_chat));
            groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.closeSoftKeyboard(getActivity());
                        }
                    });
                    startFragment(new SelfGroupChatFragment());
                }
            });

            frameWorkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.closeSoftKeyboard(getActivity());
                        }
                    });
                    // The school structure is requested for the user id with "-1" as the second
                    // argument. An error shows its message as a toast. A non-null result opens the
                    // framework page, passed as both of its first two arguments.
                    WebService.getInsance(getActivity()).getStructureById(
                            new ObjectRequest<Structure, QXResponse<Structure>>() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    super.onErrorResponse(error);
                                    ToastUtils.getInstance(getActivity()).show(error.getMessage());
                                }

                                @Override
                                public void onResponse(QXResponse<Structure> response) {
                                    super.onResponse(response);
                                    if (response.getResult() != null) {
                                        startFragment(new SchoolFrameworkFragment(response.getResult(),
                                                response.getResult(), false));
                                    }
                                }
                            },
                            App.getInstance(getActivity())
                                    .getLoginUsers().getColUid() + "", "-1");
                }
            });

            return headerView;
        }

        @Override
        public void refreshHeaderView() {
            initHeaderView();
        }

        private void initHeaderView() {

            // headerLayout is cleared only when the response has entries, so an empty or failed
            // response keeps the previous header views. Null entries are skipped. Each remaining
            // user gets a ContactHeaderView that routes clicks the same way onItemClick routes
            // type 0 entries.
            WebService.getInsance(getActivity()).getGongZhongHaoUsers(new ObjectRequest<Users, QXResponse<List<Users>>>() {
                @Override
                public void onResponse(QXResponse<List<Users>> response) {
                    super.onResponse(response);
                    if (response.getResult() != null && response.getResult().size() != 0) {
                        List<Users> result = response.getResult();
                        headerLayout.removeAllViews();
                        for (int i = 0; i < result.size(); i++) {
                            final Users users = result.get(i);
                            if (result.get(i) != null) {
                                ContactHeaderView contactHeaderView = new ContactHeaderView(getActivity());
                                contactHeaderView.setAvatar(result.get(i).getAvatar());
                                contactHeaderView.setTitle(result.get(i).getName());
                                headerLayout.addView(contactHeaderView);
                                contactHeaderView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (users.getColUtype().equals("SGZH")) {
                                            startFragment(new PublicUserChatFragment(users));
                                        } else if (users.getColUtype().equals("TEAC")) {
                                            startFragment(new MySelfSpaceFragment(users));
                                        } else if (users.getColUtype().equals("STUD")) {
                                            startFragment(new StudentSelfSpaceFragment(users));
                                        } else if (users.getColUtype().equals("SGZH_WEB")) {
                                            startFragment(new WebViewFragment(App.PHONE_SERVICE_ROOT + "/gongzhonghao/show/" + users.getColUid() + "/" + App.getInstance(getActivity()).getLoginUsers().getColUid()));
                                        } else {
                                            startFragment(new DetailUserChatFragment(users));
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "");
        }
    }


    @Override
    public void onMessage(JsonProtocol protocol) {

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

    /**
     * Every connect, including a reconnect, sends the app_launched report again.
     */
    @Override
    public void onConnect(boolean reconnected) {
        sendAccessInfo();
    }

    /**
     * Logs the label and package name of each installed package. The GET_UNINSTALLED_PACKAGES flag
     * also includes packages removed with their data kept.
     */
    private void getAllPackgeName(){
        List<PackageInfo> list2 = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo packageInfo : list2) {
            // 打印应用的名字：
            String appName = packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
            // 打印应用的包名：
            String packageName = packageInfo.packageName;
            Log.i("kk", "应用的名字:" + appName + "：" + packageName);
        }
    }
    private void sendAccessInfo() {
        // Accounts containing either substring get no report. When no user is logged in, the
        // report is still attempted.
        LoginUser loginUsers = App.getInstance().getLoginUsers();
        if (loginUsers != null) {
            String colAccount = loginUsers.getColAccount();
            if (colAccount.contains("31431") || colAccount.contains("31432")) {
                return;
            }
        }
        // The message is sent only from the location success callback. On failure nothing is sent.
        // The payload carries longitude, latitude, address and "brand:model", for example
        // "BRAND:MODEL" as Build reports them.
        final MessageProtocol messageProtocol = new MessageProtocol("app_launched");
        LocationManager.getInstance(getActivity()).findLatelyLocation(new ExLocationUtils.OnLocationSuccessListener() {
            @Override
            public void onLocationSuccess(Location location) {
                messageProtocol.put("longitude", location.getLongitude());
                messageProtocol.put("latitude", location.getLatitude());
                messageProtocol.put("address", location.getAddress());
                String xinghao = Build.BRAND + ":" + Build.MODEL;
                messageProtocol.put("deviceName", xinghao);
                MsgConnection.getInstance(getActivity()).send(messageProtocol);
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * The SPACE tab fragment. Its no-argument constructor binds it to the user logged in at
     * creation time, taken through the app context, so a later login change is not reflected.
     */
    public static class MySpaceFragment extends MySelfSpaceFragment {
        public MySpaceFragment() {
            super(App.getInstance(App.getContext()).getLoginUsers());
        }

        @Override
        protected boolean hasActionBar() {
            return false;
        }
    }
}
