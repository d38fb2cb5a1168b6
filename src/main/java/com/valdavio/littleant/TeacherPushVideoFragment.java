/*
 * Runs the teacher's side of a live class video session. It joins an AliRtcEngine channel with the
 * local camera, places up to three remote students' video in the mai1–mai3 slots, and keeps two
 * popup lists: students who are connected and the rest of the class, who can be invited. Commands
 * from the ClazzConnection websocket arrive in onMessage, and engine events arrive through the
 * event listener and notify objects and through an RtcEngine handler. Both paths change the same
 * state: joinedUsers, allApplhys (uid to slot), applys, elearningmuteAudio and the two list
 * adapters. setRTCAuthInfo starts the engine and touches main_layout, so it needs the content view
 * to exist, and the callbacks it enables rely on the adapters built in onActivityPrepared. A
 * successful publish sends an HTTP start request for the stream push, and leaving or destroying
 * sends a stop, unless isReOpenClass is set.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcAuthInfo;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import com.alivc.rtc.AliRtcRemoteUserInfo;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.RTCAuthInfo;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.modle.XunshiUsers;
import com.valdavio.littleant.network.AliRtcWebUtils;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ElearningProfileSpUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ScreenUtils;
import com.valdavio.littleant.utils.ThreadUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.PublisherConfiguration;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.webrtc.alirtcInterface.AliParticipantInfo;
import org.webrtc.alirtcInterface.AliStatusInfo;
import org.webrtc.alirtcInterface.AliSubscriberInfo;
import org.webrtc.sdk.SophonSurfaceView;

public class TeacherPushVideoFragment extends BaseFragment implements View.OnClickListener, OnWSListener {
    /**
     * Holds the local camera surface with its mute icon and open-camera icon stacked on top.
     * setupLocalVideo sets its tag to the local uid, and setSurfaceView compares a returned view's
     * tag with it to decide whether the view goes back here.
     */
    private FrameLayout main_layout;
    private LinearLayout allLayout;
    private LinearLayout layout;
    private TextView classNum;
    /**
     * Three fixed slots for remote students' video. A slot counts as free exactly when it has no
     * children, which is the test updateRemoteDisplay uses to pick one, so onUserCancelApply must
     * empty a slot to release it.
     */
    private FrameLayout mai1, mai2, mai3;
    /**
     * Header above the connected list. Several paths hide it when requestListAdapter is empty, and
     * close the popup once it and noLianMaiText are both hidden.
     */
    private TextView hasLianMai;
    private ListView requestListView;
    private TextView noLianMaiText;
    private ListView lianMaiListView;
    private LinearLayout classNumLayout;
    /**
     * RtcEngine instance used by setupVideoProfile, configPublisher, joinChannel(String) and
     * setupRemoteVideo; onDestroy destroys the RtcEngine singleton and clears this reference.
     */
    private RtcEngine mRtcEngine;
    /**
     * requestListAdapter lists students who are connected, each with a disconnect button;
     * clazzStudentAdapter lists the rest of the class, each with a connect button. A student's row
     * should sit in exactly one of them, so every move removes it from one list before adding it
     * to the other.
     */
    private RequestListAdapter requestListAdapter;
    private ClazzStudentAdapter clazzStudentAdapter;
    /**
     * Uid text mapped to the same uid text for each connected student. Only containsKey and size
     * are read; the size caps simultaneous connections at three in ClazzStudentAdapter and
     * addJoinQueue, and onUserCancelApply only frees a slot for uids listed here.
     */
    private LinkedHashMap<String, String> joinedUsers;
    public View popupView;
    private View lineView;
    private PopupWindow window;
    /**
     * Uids, as Long, of remote users whose tracks became available; filled in
     * onRemoteTrackAvailableNotify and emptied again on offline, unpublish and manual disconnect.
     * doStudentJoin uses it to decide who is connected, and getUpdateData joins it into a comma
     * list.
     */
    private List<Long> applys = new ArrayList<>();
    /**
     * Push size, frame rate and bitrate copied from the opening protocol in onActivityPrepared; a
     * missing key leaves the value at 0. Only configPublisher reads them.
     */
    private int configPushWidth, configPushHeight;
    private int pushFramerate, pushBitrate;
    private OnSelectVideoContainerListener listener;
    private Display popupDisPlay;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Maps a remote uid to the slot FrameLayout showing its video. updateRemoteDisplay refuses new
     * users once it holds three entries, and onUserCancelApply removes the entry after emptying
     * the slot.
     */
    private LinkedHashMap<Integer, FrameLayout> allApplhys;
    /**
     * Callbacks of the RtcEngine API. Each one posts its work to the UI thread because it touches
     * views, adapters and the shared lists owned by that thread; getActivity() must still be
     * attached when the callback fires.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupRemoteVideo(uid);
                    Log.d("xgw2", "onFirstRemoteVideoDecoded:" + uid);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, final int reason) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reason 2 leaves the lists and slots untouched but still clears applys below;
                    // every other reason runs the leave cleanup, and reason 1 also sends
                    // disconnect_mai with isForce false.
                    if (reason != 2) {
                        onRemoteUserLeft(uid);
                        if (reason == 1) {
                            sendUserCancel(uid, false);
                        }
                        Log.d("xgw2", "onUserOffline:" + uid);
                    }
                    // The cast to long boxes the argument, so List.remove(Object) removes the uid
                    // value; a plain int would select remove(int) and remove by index. applys is
                    // updated on the UI thread, inside the posted runnable.
                    if (applys.contains((long) uid)) {
                        applys.remove((long) uid);
                    }
                }
            });
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                    Log.d("xgw2", "onUserMuteVideo`:" + uid);
                }
            });
        }
    };
    /**
     * Set by setProfileChange so that setupLocalVideo hands the new local surface to the listener
     * instead of adding another surface and icons to main_layout. onUserCancelApply clears it when
     * the cancelled uid is the local user.
     */
    private boolean isChangeProfile = false;
    /**
     * Current camera zoom factor, starting at 1 and moved in steps of 0.02 by addCamera and
     * reduceCamera. switchCamera resets only the label text to "1.0".
     */
    private float zoom = 1;
    private DecimalFormat df = new DecimalFormat(".0");

    /**
     * Keeps the class vid, used as the conference id and in push and log requests, the stream URL,
     * and the opening protocol whose keys onActivityPrepared reads. videoTag keeps its default
     * false, so the camera starts muted and the open-camera icon is shown.
     */
    public TeacherPushVideoFragment(long mVid, String rtmpUrl, List<JSONObject> lianMaiUsers, JsonProtocol protocol) {
        this.mVid = mVid;
        this.rtmpUrl = rtmpUrl;
        this.lianMaiUsers = lianMaiUsers;
        this.protocol = protocol;
    }

    /**
     * Same as the other constructor, with OpenOrCloseVideo stored as videoTag: true publishes the
     * camera from the start and shows the local surface, false mutes the camera and shows the
     * open-camera icon instead.
     */
    public TeacherPushVideoFragment(long mVid, String rtmpUrl, List<JSONObject> lianMaiUsers, JsonProtocol protocol,
                                    boolean OpenOrCloseVideo) {
        this.mVid = mVid;
        this.rtmpUrl = rtmpUrl;
        this.lianMaiUsers = lianMaiUsers;
        this.protocol = protocol;
        this.videoTag = OpenOrCloseVideo;
    }

    @Override
    public void onMessage(JsonProtocol data) {
        Log.d("xgw2", "command:" + data.getCommand());
        if (data.getCommand().equals("apply_for_mai"))//申请连麦消息
        {
            Users us;

            us = data.getObject("user", Users.class);

            // The type arrives as Object, and only Integer values are acted on; a type of any
            // other class is ignored without a message.
            Object type = data.get("type");
            if (type instanceof Integer) {

                Log.d("kk", "" + (int) type);
                if ((int) type == 0)//学生请求连麦
                {

                    // Apply messages that arrive before setRTCAuthInfo has created the engine are
                    // dropped, not queued.
                    if (mAliRtcEngine == null) {
                        Log.d("kk", "null == mAliRtcEngine");
                        return;
                    } else {
                        // Drops the student's existing class-list row so that only the applicant
                        // row added below remains. Rows in the connected list are not checked
                        // here.
                        for (int i = 0; i < clazzStudentAdapter.getDatas().size(); i++) {
                            if (clazzStudentAdapter.getDatas().get(i).getUser().getColUid() == us.getColUid()) {
                                clazzStudentAdapter.remove(clazzStudentAdapter.getDatas().get(i));
                                Log.d("xgw2", "remove");
                            }
                        }
                        // Passes true as the adapter's second add argument, the same form used
                        // wherever an applicant row is added to the class list.
                        clazzStudentAdapter.add(new OrderUser(us, true), true);
                        clazzStudentAdapter.notifyDataSetChanged();
                    }
                } else if ((int) type == 1)//取消连麦
                {

                    // Cancelling an application frees the student's slot, removes the row from
                    // both lists, and re-adds the student to the class list as a plain
                    // non-applicant row.
                    onUserCancelApply(us.getColUid());
                    // Stopping right after the removal means the for-each loop never steps on
                    // after its list has changed.
                    for (OrderUser lianmai : requestListAdapter.getDatas()) {
                        if (us.getColUid() == lianmai.getUser().getColUid()) {
                            requestListAdapter.getDatas().remove(lianmai);
                            requestListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    for (OrderUser lianmai : clazzStudentAdapter.getDatas()) {
                        if (us.getColUid() == lianmai.getUser().getColUid()) {
                            clazzStudentAdapter.getDatas().remove(lianmai);
                            clazzStudentAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    // Re-added without the applicant flag, so the row no longer shows the
                    // applicant suffix and a later connect will be sent with isForce true.
                    clazzStudentAdapter.add(new OrderUser(us, false));
                    // Header visibility is recomputed from the list sizes; when both headers end
                    // up hidden, the popup has nothing to show and is closed.
                    if (requestListAdapter.getDatas().size() == 0) {
                        hasLianMai.setVisibility(View.GONE);
                    } else {
                        hasLianMai.setVisibility(View.VISIBLE);
                    }
                    if (clazzStudentAdapter.getDatas().size() == 0) {
                        noLianMaiText.setVisibility(View.GONE);
                    } else {
                        noLianMaiText.setVisibility(View.VISIBLE);
                    }

                    if (hasLianMai.getVisibility() == View.GONE && noLianMaiText.getVisibility() == View.GONE) {
                        dismissPopupWindow();
                    }
                    // Lets the host drop a full-screen view it may be showing for this uid.
                    if (listener != null) {
                        listener.onCancelVideoContainer(us.getColUid());
                    }
                }
            }
        } else if (data.getCommand().equals("classKaoqin")) {
            // Carries the full online roster, from which doStudentJoin rebuilds both lists.
            doStudentJoin(data);
        } else if (data.getCommand().equals("clear_agora_removed_video")) {
            // Both fields are compared as text after string concatenation, so a numeric 0 and the
            // string "0" both match. Integer.parseInt throws NumberFormatException if userId is
            // not a decimal number that fits in an int.
            if (data.has("userId")) {
                String userId = "" + data.get("userId");
                if (data.has("type")) {
                    String type = "" + data.get("type");
                    // Type "0" runs the leave cleanup for the user; type "1" runs setupRemoteVideo
                    // for them.
                    if (type.equals("0")) {
                        onRemoteUserLeft(Integer.parseInt(userId + ""));
                    } else if (type.equals("1")) {
                        setupRemoteVideo(Integer.parseInt(userId + ""));
                    }
                }
            }
        } else if (data.getCommand().equals("command_teacher_push_elearning_warn")) {
            // Only a Boolean true closes the popup; a missing value, false, or a value of another
            // class does nothing.
            Object isMsgError = data.get("isMsgError");
            if (isMsgError != null && (isMsgError instanceof Boolean)) {
                if ((Boolean) isMsgError) {
                    dismissPopupWindow();
                }
            }

        }else if(data.getCommand().equals("elearnig_mute_audio") && data.has("type") && data.has("streamId")){
            // Both streamId and type must be Integer for anything to happen; otherwise the empty
            // branch ignores the message.
            Object streamId = data.get("streamId");
            Object type = data.get("type");
            if(streamId == null || !(streamId instanceof Integer)
                    || type == null || !(type instanceof Integer)){

            } else {
                // Long.parseLong returns a long, which cannot narrow to int, so remove boxes it
                // and takes the remove(Object) overload rather than remove-by-index. Removing
                // first and re-adding only for type 0 keeps each muted uid in the list at most
                // once.
                if(elearningmuteAudio.contains(Long.parseLong(""+streamId))){
                    elearningmuteAudio.remove(Long.parseLong(""+streamId));
                }
                // Type 1 unmutes and type 0 mutes. When streamId equals the logged-in user's uid,
                // the local microphone is switched; otherwise playback of that remote user's audio
                // is. For example, streamId 1001 with type 0 from another user adds 1001 to the
                // list and mutes playback of "1001".
                if((Integer) type == 1){
                    if (mAliRtcEngine != null) {
                        if(Long.parseLong(""+streamId) == App.getInstance(getActivity()).getLoginUsers().getColUid()){
                            if (mAliRtcEngine != null) {
                                mAliRtcEngine.muteLocalMic(false);
                            }
                        } else {
                            if (mAliRtcEngine != null) {
                                mAliRtcEngine.muteRemoteAudioPlaying(""+streamId,false);
                            }
                        }
                    }

                } else if((Integer) type == 0){
                    // Records the mute before touching the engine, so views and engines created
                    // later (getAudioDisAbleImageView, setupLocalVideo, setupRemoteVideo) start in
                    // the muted state even if the engine is not running yet.
                    if(!elearningmuteAudio.contains(Long.parseLong(""+streamId))){
                        elearningmuteAudio.add(Long.parseLong(""+streamId));
                    }
                    if(mAliRtcEngine!=null){
                        if(Long.parseLong(""+streamId) == App.getInstance(getActivity()).getLoginUsers().getColUid()){
                            if (mAliRtcEngine != null) {
                                mAliRtcEngine.muteLocalMic(true);
                            }
                        } else {
                            if (mAliRtcEngine != null) {
                                mAliRtcEngine.muteRemoteAudioPlaying(""+streamId,true);
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Disconnects one connected student from outside the adapter, doing the same steps as the
     * connected list's button. Only the first matching row is handled, because the loop breaks
     * after it.
     */
    public void cancelApplyLianMai(long uid) {
        for (int i = 0; i < requestListAdapter.getDatas().size(); i++) {
            OrderUser orderUser = requestListAdapter.getDatas().get(i);
            if (uid == orderUser.getUser().getColUid()) {

                // isForce is true when the student was connected without applying, matching the
                // isForce that agreeApply sent when connecting them.
                sendUserCancel(uid, !orderUser.isApply());
                onUserCancelApply(orderUser.getUser().getColUid());

                // The row is removed before the loop breaks, so the index loop never reads past
                // the shortened list.
                requestListAdapter.getDatas().remove(orderUser);
                requestListAdapter.notifyDataSetChanged();

                // Applicants go back with the applicant form of add, others with the plain form,
                // so the class list keeps showing who applied.
                if (orderUser.isApply())
                    clazzStudentAdapter.add(new OrderUser(orderUser.getUser(), orderUser.isApply()), true);
                else
                    clazzStudentAdapter.add(new OrderUser(orderUser.getUser(), orderUser.isApply()));
                if (requestListAdapter.getDatas().size() == 0) {
                    hasLianMai.setVisibility(View.GONE);
                }


                // The row just added makes the class list non-empty, so its header is shown
                // regardless of the earlier count.
                noLianMaiText.setVisibility(View.VISIBLE);

                if (hasLianMai.getVisibility() == View.GONE && noLianMaiText.getVisibility() == View.GONE) {
                    dismissPopupWindow();
                }

                if (listener != null) {
                    listener.onCancelVideoContainer(orderUser.getUser().getColUid());
                }

                requestListAdapter.notifyDataSetChanged();

                break;
            }
        }
    }


    /**
     * Rebuilds the video setup after the user picks a new resolution. isChangeProfile must be set
     * before setupLocalVideo runs, so the new local surface goes to the listener instead of
     * main_layout. The AliRtcEngine channel is left, the RtcEngine profile is reapplied, and the
     * RtcEngine joins a channel named by the vid.
     */
    public void setProfileChange() {
        isChangeProfile = true;
        leaveChannel();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel(mVid + "");
        ToastUtils.getInstance(getActivity()).show("切换分辨率成功!");
    }

    /**
     * The websocket listener's other callbacks have empty bodies; only onMessage does any work.
     */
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
     * Lays the bar out again for the new orientation, and closes the popup, whose height was fixed
     * at half the display height when it was shown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configLoadLayout();
        dismissPopupWindow();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.teacher_push_layout, container, false);
        main_layout = (FrameLayout) rootView.findViewById(R.id.Alllayout);
        allLayout = (LinearLayout) rootView.findViewById(R.id.allLayout);
        layout = (LinearLayout) rootView.findViewById(R.id.layout);
        classNum = (TextView) rootView.findViewById(R.id.classNum);
        mai1 = (FrameLayout) rootView.findViewById(R.id.mai1);
        mai2 = (FrameLayout) rootView.findViewById(R.id.mai2);
        mai3 = (FrameLayout) rootView.findViewById(R.id.mai3);
        lineView = rootView.findViewById(R.id.lineView);
        classNumLayout = (LinearLayout) rootView.findViewById(R.id.classNumLayout);
        setPopupLayout();
        classNumLayout.setOnClickListener(this);

        return rootView;
    }

    /**
     * Sizes main_layout and the three slots as dp_60_100 squares. When ScreenUtils.isScreenChange
     * reports true, the bar becomes a vertical column of that width, with top margins and a
     * horizontal divider; otherwise it becomes a full-size row with left margins and a vertical
     * divider. It reads the views from onCreateContentView, so it must not run before them.
     */
    public void configLoadLayout() {

        classNumLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams mainParams = main_layout.getLayoutParams();
        mainParams.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
        mainParams.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
        main_layout.setLayoutParams(mainParams);

        // Both branches set every margin and size they depend on, so switching orientation back
        // and forth leaves no value from the other layout behind.
        if (ScreenUtils.isScreenChange(getActivity())) {
            allLayout.setOrientation(LinearLayout.VERTICAL);
            layout.setOrientation(LinearLayout.VERTICAL);
            classNumLayout.setOrientation(LinearLayout.VERTICAL);

            ViewGroup.LayoutParams l2 = classNumLayout.getLayoutParams();
            l2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            l2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            classNumLayout.setLayoutParams(l2);

            ViewGroup.LayoutParams l = allLayout.getLayoutParams();
            l.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            l.height = ViewGroup.LayoutParams.MATCH_PARENT;
            allLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp_10), 0, 0);
            allLayout.setLayoutParams(l);

            ViewGroup.LayoutParams l1 = lineView.getLayoutParams();
            l1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            l1.height = (int) getResources().getDimensionPixelSize(R.dimen.px_1);
            lineView.setLayoutParams(l1);

            LinearLayout.LayoutParams cm = (LinearLayout.LayoutParams) classNum.getLayoutParams();
            cm.leftMargin = 0;
            cm.bottomMargin = (int) (getResources().getDimensionPixelSize(R.dimen.dp_10));
            cm.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            cm.rightMargin = 0;

            classNum.setLayoutParams(cm);

            lineView.setLayoutParams(l1);

            LinearLayout.LayoutParams m1 = (LinearLayout.LayoutParams) mai1.getLayoutParams();
            m1.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m1.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m1.leftMargin = 0;
            m1.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            mai1.setLayoutParams(m1);

            LinearLayout.LayoutParams m2 = (LinearLayout.LayoutParams) mai2.getLayoutParams();
            m2.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m2.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m2.leftMargin = 0;
            m2.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            mai2.setLayoutParams(m2);

            LinearLayout.LayoutParams m3 = (LinearLayout.LayoutParams) mai3.getLayoutParams();
            m3.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m3.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m3.leftMargin = 0;
            m3.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            mai3.setLayoutParams(m3);
        } else {
            // Row layout: the column's top padding is cleared, and the divider becomes one pixel
            // wide and as tall as the row.
            allLayout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            classNumLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams l = allLayout.getLayoutParams();
            l.width = LinearLayout.LayoutParams.MATCH_PARENT;
            l.height = LinearLayout.LayoutParams.MATCH_PARENT;
            allLayout.setPadding(0, 0, 0, 0);
            allLayout.setLayoutParams(l);

            ViewGroup.LayoutParams l1 = lineView.getLayoutParams();
            l1.width = getResources().getDimensionPixelSize(R.dimen.px_1);
            l1.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lineView.setLayoutParams(l1);

            ViewGroup.LayoutParams l2 = classNumLayout.getLayoutParams();
            l2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            l2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            classNumLayout.setLayoutParams(l2);

            LinearLayout.LayoutParams cm = (LinearLayout.LayoutParams) classNum.getLayoutParams();
            cm.leftMargin = (int) (getResources().getDimensionPixelSize(R.dimen.dp_10));
            cm.bottomMargin = 0;
            cm.topMargin = 0;
            cm.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);

            classNum.setLayoutParams(cm);

            LinearLayout.LayoutParams m1 = (LinearLayout.LayoutParams) mai1.getLayoutParams();
            m1.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m1.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m1.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            m1.topMargin = 0;
            mai1.setLayoutParams(m1);

            LinearLayout.LayoutParams m2 = (LinearLayout.LayoutParams) mai2.getLayoutParams();
            m2.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m2.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m2.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            m2.topMargin = 0;
            mai2.setLayoutParams(m2);

            LinearLayout.LayoutParams m3 = (LinearLayout.LayoutParams) mai3.getLayoutParams();
            m3.width = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m3.height = (int) (getResources().getDimensionPixelSize(R.dimen.dp_60_100));
            m3.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
            m3.topMargin = 0;
            mai3.setLayoutParams(m3);
        }
    }

    /**
     * Inflated without a parent, so the root's layout params are not applied; the PopupWindow
     * created in showPopupWindow sets the size instead.
     */
    public void setPopupLayout() {
        popupView = LayoutInflater.from(getActivity()).inflate(R.layout.teacher_push_popup_layout, null);
        hasLianMai = (TextView) popupView.findViewById(R.id.hasLianMai);
        requestListView = (ListView) popupView.findViewById(R.id.requestListView);
        noLianMaiText = (TextView) popupView.findViewById(R.id.noLianMaiText);
        lianMaiListView = (ListView) popupView.findViewById(R.id.lianMaiListView);
    }

    /**
     * Only the label is reset to "1.0"; the zoom field keeps its value, so the next zoom step
     * continues from it.
     */
    public void switchCamera() {
        if (mAliRtcEngine != null) {
            mAliRtcEngine.switchCamera();
            mTextView.setText("1.0");
        }
    }

    /**
     * Zoom label supplied by setCameraSum. addCamera, reduceCamera and switchCamera write to it
     * without a null check, so setCameraSum must be called before any zoom gesture or camera
     * switch.
     */
    private TextView mTextView;

    public void addCamera() {
        // Zoom moves in steps of 0.02 between 1.0 and maxZoom. The bound is tested before the step,
        // so the value can pass it by one step: 4.99 becomes 5.01 with maxZoom 5. The ".0" format
        // shows one decimal, so 1.04 reads "1.0".
        if (mAliRtcEngine != null && maxZoom > zoom) {
            zoom += 0.02;
            mAliRtcEngine.setCameraZoom(zoom, false, false);
            mTextView.setText(df.format(zoom) + "");
        }
    }

    /**
     * The lower bound is tested before the step, so 1.01 steps down to 0.99; after that, zoom >
     * 1.0 is false and reduceCamera stops.
     */
    public void reduceCamera() {
        if (mAliRtcEngine != null && zoom > 1.0) {
            zoom -= 0.02;
            mAliRtcEngine.setCameraZoom(zoom, false, false);
            mTextView.setText(df.format(zoom) + "");
        }
    }

    /**
     * Guards against creating a second popup while one is showing. The dismiss listener and
     * dismissPopupWindow both reset it.
     */
    private boolean showPopupWindowTag = false;

    /**
     * Builds a new PopupWindow on each show, holding the same popupView. It spans the full width
     * and half the display height, and is anchored to the bottom of the activity's decor view.
     */
    public void showPopupWindow() {
        if (showPopupWindowTag == false) {
            showPopupWindowTag = true;


            WindowManager wm = (WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            popupDisPlay = wm.getDefaultDisplay();
            // Display.getHeight is read at show time, so after a rotation the old size would be
            // wrong, which is why onConfigurationChanged closes the popup.
            window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, popupDisPlay.getHeight() / 2);
            window.setFocusable(true);
            // 实例化一个ColorDrawable颜色为透明
            ColorDrawable dw = new ColorDrawable(0x0000000);
            window.setBackgroundDrawable(dw);

            window.setAnimationStyle(R.style.pop_anim_style);
            // Paired with setWindowAlpha(1) in the dismiss listener, so the alpha change lasts
            // only while the popup is up.
            setWindowAlpha(0.5f);

            window.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.BOTTOM, 0, 0);
            window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    setWindowAlpha(1);
                    showPopupWindowTag = false;
                }
            });
        }
    }

    /**
     * Does nothing if the popup was never created. The flag is also cleared here, alongside the
     * dismiss listener, so a following show is not blocked.
     */
    public void dismissPopupWindow() {
        if (window != null) {
            window.dismiss();
            showPopupWindowTag = false;
        }
    }

    /**
     * Marks the app as being in the connect session, creates the maps and adapters, copies the
     * muted uids from the opening protocol, registers for websocket messages, and reads the push
     * settings. The (int) casts require those protocol values to be stored as Integer; any other
     * class throws ClassCastException.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {

        App.getInstance(getActivity()).setLianMaiState(true);
        joinedUsers = new LinkedHashMap<>();
        allApplhys = new LinkedHashMap<>();
        requestListAdapter = new RequestListAdapter();
        requestListView.setAdapter(requestListAdapter);

        // Seeds the mute list before any views or engines exist, so the first icons and the local
        // microphone start in the right state.
        if (protocol.has("elearing_muted_uids")) {
            List<Long> elearing_muted_uids = protocol.getArray("elearing_muted_uids", Long.class);
            if(elearing_muted_uids!=null && elearing_muted_uids.size()!=0) {
                elearningmuteAudio.addAll(elearing_muted_uids);
            }
        }
        // onDestroy removes this registration; between the two calls, every websocket message
        // reaches onMessage.
        ClazzConnection.getInstance(getActivity()).addWSListener(this);


        Log.d("xgw2", "vid::" + mVid);
        if (protocol.has("push_width")) {
            configPushWidth = (int) protocol.get("push_width");
        }
        if (protocol.has("push_height")) {
            configPushHeight = (int) protocol.get("push_height");
        }
        if (protocol.has("push_framerate")) {
            pushFramerate = (int) protocol.get("push_framerate");
        }
        if (protocol.has("push_bitrate")) {
            pushBitrate = (int) protocol.get("push_bitrate");
        }
        Log.d("xgw2", "vid::" + mVid);

        // The class-list adapter is attached here, after registration, alongside the
        // connected-list adapter created above.
        clazzStudentAdapter = new ClazzStudentAdapter();
        lianMaiListView.setAdapter(clazzStudentAdapter);

    }


    /**
     * Configures the RtcEngine as a broadcaster in a live-broadcasting channel, with video and
     * dual-stream mode enabled, and interoperability with the web SDK turned on. The video profile
     * comes from the logged-in user's saved choice, except that a saved 33 is applied as 43.
     */
    private void setupVideoProfile() {
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        mRtcEngine.enableVideo();
        mRtcEngine.enableDualStreamMode(true);
        boolean isSupported = mRtcEngine.isCameraZoomSupported();
        if (isSupported == true) {
        } else {
        }
        // The saved profile is looked up by the logged-in user's uid, so each account on the
        // device keeps its own choice.
        if (ElearningProfileSpUtils.getInstance(getActivity()).getUserSelectProfile(App.getInstance(getActivity())
                .getLoginUsers().getColUid()) == 33) {

            mRtcEngine.setVideoProfile(43, false);

        } else {
            mRtcEngine.setVideoProfile(ElearningProfileSpUtils.getInstance(getActivity()).getUserSelectProfile(App
                    .getInstance(getActivity()).getLoginUsers().getColUid()), false);
        }
        mRtcEngine.enableWebSdkInteroperability(true);
    }

    /**
     * True while a surface has been handed to the host as a full-screen view. It blocks a second
     * hand-off and the open-camera dialog, and is cleared by setSteamType() or setFull(false).
     */
    private boolean isFull = false;

    /**
     * Called when the host returns from full screen: it notifies the listener and, if a view was
     * taken full screen by touch, passes that view's tag on as a uid. isFull is cleared even when
     * no listener is set.
     */
    public void setSteamType() {
        if (listener != null) {
            listener.onClickSurfaceView();
            if (vGetTag != null)
                setSteamType(Integer.parseInt(vGetTag + ""), false);
        }
        isFull = false;
    }

    private boolean tag = true;

    /**
     * Whether the local camera is published: the constructor sets it, showVideoDialog's confirm
     * sets it true, and closeCamera sets it false. It decides where a returned local view goes and
     * what a tap or touch on the local view does.
     */
    private boolean videoTag = false;
    /**
     * Last touch position. It is updated on every move event, so each move measures the distance
     * from the previous event, not from the initial press.
     */
    private float startY = 0;
    private float startX = 0;

    private void initLocalView() {
    }

    /**
     * Upper zoom limit read from the engine in setupLocalVideo; any value of 1.0 or less is
     * replaced by 5.
     */
    private float maxZoom;
    private ImageView openVideoImageView;
    /**
     * Tag of the surface last moved full screen by a touch release, which is the local uid;
     * setSteamType() parses it back to an int.
     */
    private Object vGetTag;

    /**
     * Creates a new local SophonSurfaceView tagged with the local uid and binds it as the camera
     * canvas. On the first setup, it adds the surface, the mute icon and the open-camera icon to
     * main_layout, showing the surface or the icon according to videoTag; during a profile change,
     * it passes the surface to the listener instead. It then applies the stored microphone mute,
     * reads maxZoom and installs the tap and swipe handlers. The calls after the null check use
     * mAliRtcEngine directly, so this needs a created engine.
     */
    private void setupLocalVideo() {


        surfaceView = new SophonSurfaceView(getActivity());
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setTag(App.getInstance(getActivity()).getLoginUsers().getColUid());
        // setSurfaceView compares this tag with a returned view's tag to recognise the local view.
        main_layout.setTag(App.getInstance(getActivity()).getLoginUsers().getColUid());
        AliRtcEngine.AliVideoCanvas localVideoCanvas = new AliRtcEngine.AliVideoCanvas();
        localVideoCanvas.view = surfaceView;
        localVideoCanvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;//渲染模式
        if (mAliRtcEngine != null) {
            mAliRtcEngine.setLocalViewConfig(localVideoCanvas, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        }
        // Integer.parseInt on the uid text throws NumberFormatException for a uid beyond the int
        // range.
        if (isChangeProfile == false) {
            ImageView audioImageView = getAudioDisAbleImageView(Integer.parseInt(App
                    .getInstance(getActivity()).getLoginUsers().getColUid() + ""));
            openVideoImageView = getOpenVideoImageView();
            main_layout.addView(surfaceView);
            if (videoTag == false) {
                surfaceView.setVisibility(View.INVISIBLE);
            } else {
                openVideoImageView.setVisibility(View.INVISIBLE);
            }
            main_layout.addView(audioImageView);
            main_layout.addView(openVideoImageView);
        } else {
            if (listener != null) {
                listener.onSelectVideoContainer(surfaceView);
            }
        }
        // Boxes the long uid for contains, so it matches the Long entries stored from the protocol
        // and from mute commands.
        if (elearningmuteAudio.contains(App.getInstance(getActivity()).getLoginUsers().getColUid())) {
            mAliRtcEngine.muteLocalMic(true);
        } else {
            mAliRtcEngine.muteLocalMic(false);
        }

        // getCameraZoom is read right after the engine is set up and treated as the zoom ceiling,
        // clamped to 5 when it reports 1.0 or less.
        maxZoom = mAliRtcEngine.getCameraZoom();
        Log.e("tp", "maxZoom:" + maxZoom);
        if (maxZoom <= 1.0) {
            maxZoom = 5f;
        }

        // A tap on the local area while the camera is off and nothing is full screen asks whether
        // to turn the camera on; it does nothing when the camera is already on.
        main_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isFull == false && videoTag == false) {
                    showVideoDialog();
                }

            }
        });

        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returns true for every event, so this listener consumes the whole gesture: a
                // press records the start point, a move may zoom, and a release may send the view
                // full screen.
                switch (event.getAction()) {


                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        startX = event.getX();

                        break;

                    case MotionEvent.ACTION_MOVE:


                        // For example, a move from y=200 to y=197 gives distanceY = 3, one zoom
                        // step in; the stored point becomes 197 for the next event.
                        float endY = event.getY();
                        float endX = event.getX();
                        float distanceY = startY - endY;
                        float distanceX = startX - endX;
                        startY = endY;
                        startX = endX;


                        // a mostly vertical swipe zooms the camera in (up) or out (down)
                        if (Math.abs(distanceX) < Math.abs(distanceY)) {

                            // The second test below requires distanceY < 0.5 and |distanceY| >
                            // 0.5, which together mean distanceY < -0.5. Movements between -0.5
                            // and 0.5 pixels therefore do nothing, and each qualifying move event
                            // changes zoom by exactly one 0.02 step.
                            if (distanceY > 0.5 && Math.abs(distanceY) > 0.5) {
                                addCamera();
                            }
                            if (distanceY < 0.5 && Math.abs(distanceY) > 0.5) {
                                reduceCamera();
                            }

                        }


                        break;

                    case MotionEvent.ACTION_UP:
                        // With the camera on and nothing full screen, a release detaches the
                        // surface from its parent and gives it to the host. The other surfaces are
                        // hidden and the tag is kept for setSteamType(). isFull is set even when
                        // no listener is present.
                        if (isFull == false && videoTag == true) {
                            FrameLayout parent = (FrameLayout) v.getParent();
                            parent.removeView(v);
                            isFull = true;
                            if (listener != null) {
                                listener.onSelectVideoContainer((SurfaceView) v);
                                setViewVisibilty();
                                vGetTag = v.getTag();
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    protected boolean getOpenOrCloseVideo() {
        return videoTag;
    }

    /**
     * RtcEngine path for a newly decoded remote stream. Users already shown in a slot are skipped.
     * If main_layout is still empty and no profile change is running, the stream becomes the main
     * view. Afterwards, remote audio is muted when the uid is on the mute list.
     */
    private void setupRemoteVideo(int uid) {
        if (!allApplhys.containsKey(uid)) {
            // A non-empty main_layout means the local view is already present, so the remote user
            // goes through onUserJoinApply instead.
            if (main_layout.getChildCount() == 0) {
                if (isChangeProfile == false) {
                    SurfaceView surfaceView = RtcEngine.CreateRendererView(getActivity());
                    surfaceView.setZOrderOnTop(true);
                    surfaceView.setZOrderMediaOverlay(true);
                    surfaceView.setTag(uid);
                    main_layout.addView(surfaceView);
                    mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 3, uid));

                }

            } else {
                onUserJoinApply(uid);
            }
            // "" + uid then parseLong produces a Long that can match the list's boxed entries.
            if (elearningmuteAudio.contains(Long.parseLong(""+uid))) {
                if(mRtcEngine!=null) {
                    mRtcEngine.muteRemoteAudioStream(uid, true);
                }
            }
        }

    }

    /**
     * A muted remote video runs the same cleanup as a departure, except that the student's
     * connected row goes back to the class list rather than being dropped; an unmuted video goes
     * through onUserJoinApply.
     */
    private void onRemoteUserVideoMuted(int uid, boolean muted) {


        // Moving the row inside the loop is allowed because break ends the iteration right after
        // the removal.
        if (true == muted) {
            onUserCancelApply(uid);
            for (OrderUser lianmai : requestListAdapter.getDatas()) {
                if (uid == lianmai.getUser().getColUid()) {
                    requestListAdapter.getDatas().remove(lianmai);
                    clazzStudentAdapter.add(lianmai);
                    clazzStudentAdapter.notifyDataSetChanged();
                    requestListAdapter.notifyDataSetChanged();
                    break;
                }
            }
            if (requestListAdapter.getDatas().size() == 0) {
                hasLianMai.setVisibility(View.GONE);
            }
            if (clazzStudentAdapter.getDatas().size() == 0) {
                noLianMaiText.setVisibility(View.GONE);
            }

            if (hasLianMai.getVisibility() == View.GONE && noLianMaiText.getVisibility() == View.GONE) {
                dismissPopupWindow();
            }

            if (listener != null) {
                listener.onCancelVideoContainer(uid);
            }
        } else {
            onUserJoinApply(uid);
        }


    }

    private void onUserJoinApply(int uid) {
    }

    /**
     * Camera icon centred over main_layout while the camera is off. It is not clickable, so a tap
     * on it falls through to main_layout's click listener, which opens the camera dialog.
     */
    private ImageView getOpenVideoImageView() {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.icon_camera_open);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) getResources().getDimensionPixelSize(R.dimen.dp_20_25),
                (int) getResources().getDimensionPixelSize(R.dimen.dp_20_25)
        );
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setClickable(false);
        return imageView;
    }

    /**
     * Builds the mute icon shown at the bottom right of a video area. Its first image and its
     * state come from elearningmuteAudio at creation time. A click sends elearnig_mute_audio with
     * type 0 (mute) or 1 (unmute) for the uid and flips the icon. The engine itself is only muted
     * or unmuted in onMessage, when an elearnig_mute_audio command comes in.
     */
    private ImageView getAudioDisAbleImageView(final int uid) {
        final ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(android.R.drawable.presence_audio_away);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) getResources().getDimensionPixelSize(R.dimen.dp_20_25),
                (int) getResources().getDimensionPixelSize(R.dimen.dp_20_25)
        );
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.topMargin = (int) getResources().getDimensionPixelSize(R.dimen.dp_1);
        params.rightMargin = (int) getResources().getDimensionPixelSize(R.dimen.dp_1);
        imageView.setLayoutParams(params);
        // The lookup is by the boxed Long of the uid, the same form stored by onMessage and
        // onActivityPrepared.
        if (elearningmuteAudio.contains(Long.parseLong(""+uid))) {
            imageView.setImageResource(R.drawable.icon_audio_close_status);
        } else {
            imageView.setImageResource(R.drawable.icon_audio_open_status);
        }
        // The open/closed state lives in each icon's listener, initialised once from the list, so
        // separate icons for the same uid each keep their own state.
        imageView.setOnClickListener(new View.OnClickListener() {

            private boolean isAudioOpen = !elearningmuteAudio.contains(Long.parseLong(""+uid));
            @Override
            public void onClick(View view) {

                // Sends the opposite of the current state, switches the image to match, then
                // toggles the flag, so repeated taps alternate between mute and unmute.
                if(isAudioOpen){

                    JsonProtocol jsonProtocol = new JsonProtocol("elearnig_mute_audio");
                    jsonProtocol.put("type", 0);
                    jsonProtocol.put("streamId", uid);
                    ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
                    imageView.setImageResource(R.drawable.icon_audio_close_status);

                    isAudioOpen = isAudioOpen ? false : true;
                } else {
                    JsonProtocol jsonProtocol = new JsonProtocol("elearnig_mute_audio");
                    jsonProtocol.put("type", 1);
                    jsonProtocol.put("streamId", uid);
                    imageView.setImageResource(R.drawable.icon_audio_open_status);
                    ClazzConnection.getInstance(getActivity()).send(jsonProtocol);

                    isAudioOpen = isAudioOpen ? false : true;
                }
            }
        });
        return imageView;
    }

    /**
     * Leaves the channel, clears the app's connect-session flag, stops websocket delivery,
     * destroys both engines, and stops the stream push unless a reopen is pending.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() != null || !ActivityUtils.getInstance().isDead(getActivity())) {
            leaveChannel();
            App.getInstance(getActivity()).setLianMaiState(false);
            ClazzConnection.getInstance(getActivity()).removeWSListener(this);

            // RtcEngine.destroy is a static call that releases the engine singleton; the field is
            // then cleared so that no method keeps using it.
            RtcEngine.destroy();
            mRtcEngine = null;
            if (mAliRtcEngine != null) {
                mAliRtcEngine.stopPreview();
                mAliRtcEngine.destroy();
                mAliRtcEngine = null;
                // The destroyed engine no longer reports the leave, so the push is stopped here.
                if (!isReOpenClass) {
                    stopPush();
                }
            }
        }
    }

    /**
     * Leaves only the AliRtcEngine channel. A successful leave is reported to
     * onLeaveChannelResult, which stops the push.
     */
    protected void leaveChannel() {
        if (mAliRtcEngine != null) {
            mAliRtcEngine.leaveChannel();
        }
    }

    /**
     * Frees the user's slot, removes their row from both lists without re-adding it, updates both
     * headers, closes the popup once both lists are empty, and tells the host to drop any
     * full-screen view for the uid.
     */
    private void onRemoteUserLeft(int uid) {
        onUserCancelApply(uid);
        for (OrderUser lianmai : requestListAdapter.getDatas()) {
            if (uid == lianmai.getUser().getColUid()) {
                requestListAdapter.getDatas().remove(lianmai);
                requestListAdapter.notifyDataSetChanged();
                break;
            }
        }
        for (OrderUser lianmai : clazzStudentAdapter.getDatas()) {
            if (uid == lianmai.getUser().getColUid()) {
                clazzStudentAdapter.getDatas().remove(lianmai);
                clazzStudentAdapter.notifyDataSetChanged();
                break;
            }
        }

        if (requestListAdapter.getDatas().size() == 0) {
            hasLianMai.setVisibility(View.GONE);
        }
        if (clazzStudentAdapter.getDatas().size() == 0) {
            noLianMaiText.setVisibility(View.GONE);
        }
        if (hasLianMai.getVisibility() == View.GONE && noLianMaiText.getVisibility() == View.GONE) {
            dismissPopupWindow();
        }
        if (listener != null) {
            listener.onCancelVideoContainer(uid);

        }
    }

    /**
     * Builds an RtcEngine publisher configuration from the push settings read in
     * onActivityPrepared, with rtmpUrl as both the publish URL and the injected stream. With any
     * setting missing from the protocol, the value passed is 0.
     */
    private void configPublisher() {
        Log.d("kk", "url:" + rtmpUrl);
        PublisherConfiguration config = new PublisherConfiguration
                .Builder()
                .owner(true)
                .size(configPushWidth, configPushHeight)
                .frameRate(pushFramerate)
                .bitRate(pushBitrate)
                .defaultLayout(1)
                .streamLifeCycle(1)
                .rawStreamUrl(null)
                .publishUrl(rtmpUrl)
                .injectStream(rtmpUrl, 0, 0)
                .build();
        mRtcEngine.configPublisher(config);
    }

    /**
     * Joins the RtcEngine channel named by rootName with no token, using the logged-in uid cast to
     * int as the user id, which truncates uids beyond the int range.
     */
    private void joinChannel(String rootName) {

        mRtcEngine.joinChannel(null, rootName, "OpenLive", (int) App.getInstance(getActivity())
                .getLoginUsers().getColUid());

    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * Rebuilds both lists from a full roster. It first records each current row's state per uid,
     * as applicant or not and connected or not, with connected-list rows written last so that they
     * win. It then adjusts these states against applys, and finally places every roster user.
     * Students missing from the roster disappear from both lists.
     */
    private void doStudentJoin(JsonProtocol protocol) {
        List<XunshiUsers> users = protocol.getArray("users", XunshiUsers.class);
        // An empty or missing roster clears both lists, hides both headers and closes the popup.
        if (users == null || users.size() == 0) {
            classNum.setText("在线(0)");
            requestListAdapter.clear();
            clazzStudentAdapter.clear();
            noLianMaiText.setVisibility(View.GONE);
            hasLianMai.setVisibility(View.GONE);
            dismissPopupWindow();
        } else {
            // ids keeps insertion order, but placement below follows the roster order, so rows
            // appear in roster order.
            classNum.setText("在线(" + users.size() + ")");
            // For example, with roster {7, 8}, 7 previously connected and applys empty, 7 becomes
            // an applicant row in the class list and 8 a plain class row.
            LinkedHashMap<Long, ItemIsApply> ids = new LinkedHashMap<>();
            if (clazzStudentAdapter.getDatas().size() != 0) {
                for (OrderUser orderUser : clazzStudentAdapter.getDatas()) {
                    ids.put(orderUser.getUser().getColUid(), new ItemIsApply(orderUser.isApply(), false));
                }
            }
            if (requestListAdapter.getDatas().size() != 0) {
                for (OrderUser orderUser : requestListAdapter.getDatas()) {
                    ids.put(orderUser.getUser().getColUid(), new ItemIsApply(orderUser.isApply(), true));
                }
            }
            requestListAdapter.clear();
            clazzStudentAdapter.clear();

            // With tracks available: a roster user in applys who was not already connected becomes
            // a connected applicant, and one already connected keeps their entry. A user missing
            // from applys who was connected is moved back to the class list as an applicant.
            if (applys.size() != 0) {
                for (XunshiUsers user : users) {

                    if (applys.contains(user.getColUid())) {
                        if (ids.containsKey(user.getColUid()) && ids.get(user.getColUid()).isLianMai == true) {
                        } else {
                            ids.put(user.getColUid(), new ItemIsApply(true, true));
                        }

                    } else {
                        if (ids.containsKey(user.getColUid()) && ids.get(user.getColUid()).isLianMai == true) {
                            ids.put(user.getColUid(), new ItemIsApply(true, false));
                        }

                    }

                }

            } else {
                // Without any available tracks, every previously connected roster user is moved
                // back to the class list as an applicant.
                for (XunshiUsers user : users) {
                    if (ids.containsKey(user.getColUid()) && ids.get(user.getColUid()).isLianMai == true)
                        ids.put(user.getColUid(), new ItemIsApply(true, false));
                }
            }

            // Connected entries go to the connected list; other known entries go to the class list
            // with their applicant flag; unknown users become plain class rows.
            if (ids.size() > 0) {
                for (XunshiUsers user : users) {
                    if (ids.containsKey(user.getColUid())) {
                        if (ids.get(user.getColUid()).isLianMai()) {
                            requestListAdapter.add(new OrderUser(user, ids.get(user.getColUid()).isApply));
                            hasLianMai.setVisibility(View.VISIBLE);
                        } else {
                            clazzStudentAdapter.add(new OrderUser(user, ids.get(user.getColUid()).isApply), ids.get(user.getColUid()).isApply);
                            noLianMaiText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        clazzStudentAdapter.add(new OrderUser(user, false));
                        noLianMaiText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                for (XunshiUsers user : users) {
                    clazzStudentAdapter.add(new OrderUser(user, false));
                    noLianMaiText.setVisibility(View.VISIBLE);
                }
            }

        }
        // Final header check, since the branches above only show headers and never hide them.
        if (clazzStudentAdapter.getDatas().size() == 0) {
            noLianMaiText.setVisibility(View.GONE);
        }
        if (requestListAdapter.getDatas().size() == 0) {
            hasLianMai.setVisibility(View.GONE);
        }
        clazzStudentAdapter.notifyDataSetChanged();
    }

    /**
     * Per-uid snapshot used only inside doStudentJoin: isApply records that the student applied,
     * and isLianMai that the student is in the connected list.
     */
    public class ItemIsApply {
        private boolean isApply;
        private boolean isLianMai;

        public ItemIsApply(boolean isApply, boolean isLianMai) {
            this.isApply = isApply;
            this.isLianMai = isLianMai;
        }

        public boolean isApply() {
            return isApply;
        }

        public void setApply(boolean apply) {
            isApply = apply;
        }

        public boolean isLianMai() {
            return isLianMai;
        }

        public void setLianMai(boolean lianMai) {
            isLianMai = lianMai;
        }
    }

    /**
     * Row model for both lists. isApply marks a student who applied; it adds a suffix to the
     * student's name in the class list and sets isForce to false when connecting or disconnecting
     * them.
     */
    public class OrderUser {
        private Users user;
        private boolean isApply;

        public OrderUser(Users user, boolean isApply) {
            this.user = user;
            this.isApply = isApply;
        }

        public boolean isApply() {
            return isApply;
        }

        public void setApply(boolean apply) {
            isApply = apply;
        }

        public Users getUser() {
            return user;
        }

        public void setUser(Users user) {
            this.user = user;
        }
    }

    /**
     * Adapter for connected students. Rows reuse convertView through the ViewHolder stored in its
     * tag; each row's button disconnects that student.
     */
    public class RequestListAdapter extends EXBaseAdapter<OrderUser> {
        public class ViewHolder {
            public TextView item_text, requestState;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated with the parent but not attached, so the list view's layout params apply
            // and the ListView keeps control of adding the row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.teacher_push_grid_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.item_text = (TextView) convertView.findViewById(R.id.item_text);
                viewHolder.requestState = (TextView) convertView.findViewById(R.id.requestState);

                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final OrderUser item = (OrderUser) getItem(position);

            holder.item_text.setText(item.getUser().getName());
            holder.requestState.setText("断麦");
            holder.requestState.setBackgroundResource(R.drawable.uniom_qie_huise);
            holder.requestState.setTextColor(ResUtils.getColor(R.color.uniom_huise));
            holder.requestState.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Sends the disconnect first, then frees the slot, so the slot is released
                    // even though the remote user has not left yet.
                    sendUserCancel(item.getUser().getColUid(), !item.isApply());
                    onUserCancelApply(item.getUser().getColUid());
                    // getColUid is boxed for both contains and remove, so remove(Object) drops the
                    // uid value rather than an index.
                    if (applys.contains(item.getUser().getColUid())) {
                        applys.remove(item.getUser().getColUid());
                        requestUpdate();
                    }
                    // The row leaves the connected list and goes back to the class list, keeping
                    // its applicant flag.
                    requestListAdapter.getDatas().remove(item);
                    requestListAdapter.notifyDataSetChanged();
                    // getDatas() below is this adapter's own list, the same list as
                    // requestListAdapter's.
                    if (item.isApply())
                        clazzStudentAdapter.add(new OrderUser(item.getUser(), item.isApply()), true);
                    else
                        clazzStudentAdapter.add(new OrderUser(item.getUser(), item.isApply()));
                    if (getDatas().size() == 0) {
                        hasLianMai.setVisibility(View.GONE);
                    }

                    noLianMaiText.setVisibility(View.VISIBLE);

                    if (hasLianMai.getVisibility() == View.GONE && noLianMaiText.getVisibility() == View.GONE) {
                        dismissPopupWindow();
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the rest of the class. An applicant's name gets a suffix, and each row's button
     * connects the student.
     */
    public class ClazzStudentAdapter extends EXBaseAdapter<OrderUser> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.teacher_push_grid_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.item_text = (TextView) convertView.findViewById(R.id.item_text);
                viewHolder.requestState = (TextView) convertView.findViewById(R.id.requestState);

                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final OrderUser item = (OrderUser) getItem(position);
            // The applicant flag only changes the displayed name here; the button's behaviour
            // reads it when choosing isForce.
            if (item.isApply) {
                holder.item_text.setText(item.getUser().getName() + "(申请人)");
            } else {
                holder.item_text.setText(item.getUser().getName());
            }
            holder.requestState.setText("连麦");
            holder.requestState.setBackgroundResource(R.drawable.uniom_qie_red);
            holder.requestState.setTextColor(ResUtils.getColor(R.color.main_color));
            holder.requestState.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // At most three students can be connected at once, counted by joinedUsers; a
                    // fourth tap shows a toast and changes nothing.
                    if (joinedUsers.size() >= 3) {
                        ToastUtils.getInstance(getActivity()).show("同时连麦人数最多3人");
                    } else {
                        // The row leaves the class list before the connect is sent, so a second
                        // tap cannot send it again.
                        remove(item);
                        agreeApply(item.getUser().getColUid(), !item.isApply());//isForce 强制连麦
                        // If the uid is already in joinedUsers, its entry and every matching
                        // connected row are removed first, so addJoinQueue adds exactly one fresh
                        // row. The index loop can skip the element right after a removed one.
                        if (!joinedUsers.containsKey(item.getUser().getColUid() + "")) {
                            addJoinQueue(new OrderUser(item.getUser(), item.isApply));
                        } else {
                            // Removing the entry lowers the count by one before addJoinQueue
                            // checks it, so re-adding an existing student never hits the
                            // three-user limit.
                            joinedUsers.remove(item.getUser().getColUid() + "");
                            for (int i = 0; i < requestListAdapter.getDatas().size(); i++) {
                                if (requestListAdapter.getDatas().get(i).getUser().getColUid() == item.getUser().getColUid()) {
                                    requestListAdapter.remove(requestListAdapter.getDatas().get(i));
                                }
                            }
                            addJoinQueue(new OrderUser(item.getUser(), item.isApply));
                        }
                        if (getDatas().size() == 0) {
                            noLianMaiText.setVisibility(View.GONE);
                        }

                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView item_text, requestState;

        }
    }

    /**
     * Sends agree_connect_mai for the uid and records status "1" through saveMicrophonLog.
     */
    private void agreeApply(long uid, boolean isForce) {
        JsonProtocol jsonProtocol = new JsonProtocol("agree_connect_mai");
        jsonProtocol.put("userId", uid);
        jsonProtocol.put("isForce", isForce);
        ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        saveMicrophonLog(uid + "", "1");
    }

    /**
     * Moves a student's row from the connected list back to the class list, using the applicant
     * flag of the passed row. It does not touch joinedUsers or the slots.
     */
    public void cancelUserJoin(OrderUser orderUser) {
        for (OrderUser lianmai : requestListAdapter.getDatas()) {
            if (orderUser.getUser().getColUid() == lianmai.getUser().getColUid()) {
                requestListAdapter.remove(lianmai);
                clazzStudentAdapter.add(new OrderUser(lianmai.getUser(), orderUser.isApply()));
                clazzStudentAdapter.notifyDataSetChanged();
                requestListAdapter.notifyDataSetChanged();
                break;
            }
        }
        if (requestListAdapter.getDatas().size() == 0) {
            hasLianMai.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the row to the connected list and counts the uid, but only while fewer than three are
     * connected; otherwise the row is dropped without a message.
     */
    private void addJoinQueue(OrderUser user) {

        if (joinedUsers.size() < 3) {
            hasLianMai.setVisibility(View.VISIBLE);
            requestListAdapter.add(user);
            requestListAdapter.notifyDataSetChanged();
            joinedUsers.put(user.getUser().getColUid() + "", user.getUser().getColUid() + "");
        }
    }

    /**
     * Sends disconnect_mai for the uid and records status "4" through saveMicrophonLog.
     */
    public void sendUserCancel(long uid, boolean isForce) {
        JsonProtocol jsonProtocol = new JsonProtocol("disconnect_mai");
        jsonProtocol.put("userId", uid);
        jsonProtocol.put("isForce", isForce);
        ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
        saveMicrophonLog(uid + "", "4");
    }

    public boolean isFull() {
        return isFull;
    }

    public void setFull(boolean full) {
        isFull = full;
    }

    /**
     * A tapped remote surface goes to the host as full screen when nothing else is, and the other
     * surfaces are hidden. A tap on the class count opens the popup, or shows a toast when both
     * lists are empty. A tap on main_layout hands its first child to the host.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof SurfaceView) {
            if (isFull == false) {
                FrameLayout parent = (FrameLayout) v.getParent();
                parent.removeView(v);
                isFull = true;
                if (listener != null) {
                    listener.onSelectVideoContainer((SurfaceView) v);
                    setViewVisibilty();
                }
            }
        } else if (v == classNumLayout) {
            if (requestListAdapter.getDatas().size() == 0 && clazzStudentAdapter.getDatas().size() == 0) {
                ToastUtils.getInstance(getActivity()).show("课堂暂无学生");
            } else {
                showPopupWindow();
            }
        } else if (v == main_layout) {
            // The first child is cast to SurfaceView, so this branch requires main_layout to start
            // with its surface; it then empties main_layout, removing the icons as well.
            if (main_layout.getChildCount() != 0) {
                SurfaceView surfaceView = (SurfaceView) main_layout.getChildAt(0);
                surfaceView.setZOrderOnTop(true);
                surfaceView.setZOrderMediaOverlay(true);
                main_layout.removeAllViews();
                if (listener != null) {
                    listener.onSelectVideoContainer((SurfaceView) surfaceView);
                }
                setViewVisibilty();
            }
        }
    }


    /**
     * Hides the surface at index 0 of each slot and of main_layout while one view is full screen;
     * setPushViewVisible is the reverse.
     */
    private void setViewVisibilty() {
        if (mai1.getChildCount() != 0 && mai1.getChildAt(0) != null && mai1.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mai1.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.GONE);
        }
        if (mai2.getChildCount() != 0 && mai2.getChildAt(0) != null && mai2.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mai2.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.GONE);
        }
        if (mai3.getChildCount() != 0 && mai3.getChildAt(0) != null && mai3.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mai3.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.GONE);
        }
        if (main_layout.getChildCount() != 0 && main_layout.getChildAt(0) != null && main_layout.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) main_layout.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.GONE);
        }
    }

    public void setOnSelectVideoContainerListener(OnSelectVideoContainerListener listener) {
        this.listener = listener;
    }

    /**
     * onSelectVideoContainer receives a detached surface to show full screen; onClickSurfaceView
     * is called when the host leaves full screen; onCancelVideoContainer is called when a uid
     * leaves or is disconnected.
     */
    public interface OnSelectVideoContainerListener {
        void onSelectVideoContainer(SurfaceView pushVideoView);

        void onClickSurfaceView();

        void onCancelVideoContainer(long uid);
    }

    /**
     * closeCamera sends true and showVideoDialog's confirm sends false.
     */
    public void sendAudioState(boolean frequency) {
        JsonProtocol jsonProtocol = new JsonProtocol("audio_frequency");
        jsonProtocol.put("audio_frequency", frequency);
        ClazzConnection.getInstance(getActivity()).send(jsonProtocol);
    }

    /**
     * Releases a connected student's place: resets isChangeProfile if the uid is the local user,
     * removes the uid from joinedUsers, then empties, hides and unmaps their slot so
     * updateRemoteDisplay can reuse it.
     */
    private void onUserCancelApply(long uid) {
        // Uids not counted as connected are ignored, even if they have a slot.
        if (joinedUsers.containsKey("" + uid)) {
            if (App.getInstance(getActivity()).getLoginUsers().getColUid() == uid) {
                isChangeProfile = false;
            }
            joinedUsers.remove("" + uid);
            // allApplhys is keyed by Integer, so the long uid is parsed to an int first; a uid
            // beyond the int range throws NumberFormatException.
            if (allApplhys.containsKey(Integer.parseInt("" + uid))) {
                allApplhys.get(Integer.parseInt("" + uid)).removeAllViews();
                allApplhys.get(Integer.parseInt("" + uid)).setVisibility(View.GONE);
                allApplhys.remove(Integer.parseInt("" + uid));
            }
        }

    }

    /**
     * Set to 1 when a returned local view is not re-added because the camera is off.
     * showVideoDialog then adds the surface back into main_layout instead of only making it
     * visible.
     */
    private int fristOpen = 0;

    /**
     * Puts back a view the host showed full screen, choosing the target by its tag: a slot owner's
     * view returns to index 0 of its slot, below the mute icon. The local view returns to
     * main_layout only while the camera is on; otherwise the camera icon is shown. A view with any
     * other tag, or with no tag, is not added anywhere.
     */
    public void setSurfaceView(SurfaceView view) {

        if (view == null || view.getTag() == null) {
            return;
        }
        int tag = Integer.parseInt(view.getTag() + "");
        // FrameLayout draws children in index order, so index 0 puts the video under the mute
        // icon.
        if (allApplhys.containsKey(tag)) {

            allApplhys.get(tag).addView(view, 0);

        } else {
            // Both tags are compared as parsed ints, so main_layout's long uid tag must fit in an
            // int.
            if (Integer.parseInt(main_layout.getTag() + "") == Integer.parseInt(tag + "")) {
                if (videoTag) {
                    main_layout.addView(view, 0);
                } else {
                    openVideoImageView.setVisibility(View.VISIBLE);
                    fristOpen = 1;
                }

            }
        }
    }


    /**
     * Shows again the surface at index 0 of each slot and of main_layout, undoing
     * setViewVisibilty.
     */
    public void setPushViewVisible() {

        if (mai1.getChildCount() != 0 && mai1.getChildAt(0) != null && mai1.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mai1.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.VISIBLE);
        }
        if (mai2.getChildCount() != 0 && mai2.getChildAt(0) != null && mai2.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mai2.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.VISIBLE);
        }
        if (mai3.getChildCount() != 0 && mai3.getChildAt(0) != null && mai3.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mai3.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.VISIBLE);
        }
        if (main_layout.getChildCount() != 0 && main_layout.getChildAt(0) != null && main_layout.getChildAt(0) instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) main_layout.getChildAt(0);
            if (surfaceView != null)
                surfaceView.setVisibility(View.VISIBLE);
        }
    }

    public void setSteamType(int uid, boolean isDaliu) {
        long colUid = App.getInstance(getActivity()).getLoginUsers().getColUid();

    }

    /**
     * Must be called before any zoom or camera switch, since those write to this label without
     * checking it.
     */
    public void setCameraSum(TextView mTextView) {

        this.mTextView = mTextView;
    }


    /**
     * Stores the credentials and starts the engine. A second call only replaces the stored info,
     * because initialisation runs only while the engine is null.
     */
    protected void setRTCAuthInfo(RTCAuthInfo rtcAuthInfo) {
        this.mRtcAuthInfo = rtcAuthInfo;
        initRTCEngineAndStartPreview();
    }

    /**
     * Publishes audio, camera, screen and camera simulcast; joinClean publishes audio only.
     */
    private void joinChannel() {
        mAliRtcEngine.configLocalAudioPublish(true);
        mAliRtcEngine.configLocalCameraPublish(true);
        mAliRtcEngine.configLocalScreenPublish(true);
        mAliRtcEngine.configLocalSimulcast(true, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        mAliRtcEngine.publish();
    }

    private void joinClean() {
        mAliRtcEngine.configLocalAudioPublish(true);
        mAliRtcEngine.configLocalCameraPublish(false);
        mAliRtcEngine.configLocalScreenPublish(false);
        mAliRtcEngine.configLocalSimulcast(false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        mAliRtcEngine.publish();
    }

    /**
     * Creates the engine singleton, attaches both callback objects, sets up the local view and
     * preview before joining, then builds the join credentials from the server reply. The
     * conference id is the vid; auto-publish and auto-subscribe are both on, speakerphone is on,
     * and the camera runs at 720x1280, 30 fps. The camera is muted when videoTag is false, and the
     * channel is joined under the logged-in user's name.
     */
    private void initRTCEngineAndStartPreview() {
        if (mAliRtcEngine == null) {
            // The compatible mode is set before getInstance, so the engine is created with it.
            AliRtcEngine.setH5CompatibleMode(1);
            mAliRtcEngine = AliRtcEngine.getInstance(getContext().getApplicationContext());
            AliRtcEngine.getH5CompatibleMode();
            mAliRtcEngine.setRtcEngineEventListener(mEventListener);
            mAliRtcEngine.setRtcEngineNotify(mEngineNotify);

            // setupLocalVideo needs mAliRtcEngine already assigned and main_layout inflated.
            setupLocalVideo();
            startPreview();
            if (mAliRtcEngine != null) {

                // Every field comes from mRtcAuthInfo.data, so setRTCAuthInfo must receive a reply
                // with data filled in.
                AliRtcAuthInfo userInfo = new AliRtcAuthInfo();
                userInfo.setAppid(mRtcAuthInfo.data.appid);
                userInfo.setNonce(mRtcAuthInfo.data.nonce);
                userInfo.setTimestamp(mRtcAuthInfo.data.timestamp);
                userInfo.setUserId(mRtcAuthInfo.data.userid);
                userInfo.setGslb(mRtcAuthInfo.data.gslb);
                userInfo.setToken(mRtcAuthInfo.data.token);
                userInfo.setConferenceId(String.valueOf(mVid));
                // With auto-publish on, joining publishes the local tracks, and onPublishResult
                // then starts the push.
                mAliRtcEngine.setAutoPublish(true, true);

                mAliRtcEngine.enableSpeakerphone(true);
                mAliRtcEngine.setVideoProfile(AliRtcEngine.AliRtcVideoProfile.AliRTCSDK_Video_Profile_720_1280P_30, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                // With the camera muted from the start, the published stream carries no camera
                // image until showVideoDialog unmutes it.
                if (!videoTag) {
                    mAliRtcEngine.muteLocalCamera(true, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                }
                mAliRtcEngine.joinChannel(userInfo, App.getInstance(getActivity())
                        .getLoginUsers().getUserName());
            }
        }
    }

    /**
     * An exception from startPreview is printed and swallowed, so the join still goes ahead
     * without a preview.
     */
    private void startPreview() {
        if (mAliRtcEngine != null) {
            try {
                mAliRtcEngine.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private SophonSurfaceView surfaceView;
    private RTCAuthInfo mRtcAuthInfo;
    private AliRtcEngine mAliRtcEngine;
    /**
     * Only three events are acted on: a successful leave stops the push and a successful publish
     * starts it, both skipped while isReOpenClass is true; errors go to processOccurError. The
     * other callbacks have empty bodies.
     */
    private AliRtcEngineEventListener mEventListener = new AliRtcEngineEventListener() {
        @Override
        public void onJoinChannelResult(int result) {

        }

        @Override
        public void onLeaveChannelResult(int result) {
            // A result of 0 means success; any other result leaves the push running.
            if (result == 0) {
                if (isReOpenClass == false) {
                    stopPush();
                }
            }
        }

        @Override
        public void onPublishResult(int result, String streamLabel) {
            // requestPush runs once for each successful publish report.
            if (result == 0) {
                if (isReOpenClass == false) {
                    requestPush();
                }
            }
        }

        @Override
        public void onUnpublishResult(int result) {


        }

        /**
         * 订阅结果回调
         * @param errCode 错误代码
         */
        @Override
        public void onSubscribeResult(String uid, int errCode, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack) {

        }

        @Override
        public void onUnsubscribeResult(int errCode, String streamLabel) {

        }

        @Override
        public void onNetworkQualityChanged(String s, AliRtcEngine.AliRtcNetworkQuality aliRtcNetworkQuality, AliRtcEngine.AliRtcNetworkQuality aliRtcNetworkQuality1) {

        }

        @Override
        public void onOccurWarning(int i) {

        }

        @Override
        public void onOccurError(int error) {
            processOccurError(error);
        }

        @Override
        public void onPerformanceLow() {

        }

        @Override
        public void onPermormanceRecovery() {

        }

        @Override
        public void onConnectionLost() {

        }

        @Override
        public void onTryToReconnect() {

        }

        @Override
        public void onConnectionRecovery() {

        }
    };
    /**
     * Engine notifications: remote users going offline, tracks becoming available, and remote
     * unpublishes update the lists and slots on the UI thread; the other callbacks are empty.
     */
    private AliRtcEngineNotify mEngineNotify = new AliRtcEngineNotify() {
        @Override
        public void onRemoteUserOnLineNotify(String s) {

        }

        @Override
        public void onRemoteUserOffLineNotify(String streamId) {

            // Integer.valueOf throws NumberFormatException for a non-numeric id. Status "6" is
            // logged before the hop to the UI thread.
            final int uid = Integer.valueOf(streamId);
            saveMicrophonLog(uid + "", "6");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                    sendUserCancel(uid, false);
                    // applys is updated on the UI thread, inside the posted runnable.
                    if (applys.contains((long) uid)) {
                        applys.remove((long) uid);
                        requestUpdate();
                    }
                }
            });
        }

        // While main_layout holds the local view, a user whose tracks become available is counted
        // in joinedUsers, logged with status "3" and given a slot. Every such user is then added
        // to applys once.
        @Override
        public void onRemoteTrackAvailableNotify(final String uid, final AliRtcEngine.AliRtcAudioTrack audioTrack, final AliRtcEngine.AliRtcVideoTrack videoTrack) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The uid string is used as the joinedUsers key, matching the colUid + "" keys
                    // used elsewhere.
                    if (main_layout.getChildCount() == 0) {

                        if (isChangeProfile == false) {

                        }
                    } else {
                        saveMicrophonLog(uid + "", "3");
                        joinedUsers.put(uid, uid);
                        updateRemoteDisplay(uid, audioTrack, videoTrack);
                    }
                    if (elearningmuteAudio.contains(uid)) {

                    }


                    // Long.valueOf parses the id string, so it matches the Long entries removed by
                    // the offline and unpublish paths.
                    if (!applys.contains(Long.valueOf(uid))) {
                        applys.add(Long.valueOf(uid));
                        requestUpdate();
                    }

                }
            });
        }

        @Override
        public void onSubscribeChangedNotify(String s, AliRtcEngine.AliRtcAudioTrack aliRtcAudioTrack, AliRtcEngine.AliRtcVideoTrack aliRtcVideoTrack) {

        }

        @Override
        public void onParticipantSubscribeNotify(AliSubscriberInfo[] aliSubscriberInfo, int i) {

        }

        @Override
        public void onFirstFramereceived(String s, String s1, String s2, int i) {

        }

        @Override
        public void onFirstPacketSent(String s, String s1, String s2, int i) {

        }

        @Override
        public void onFirstPacketReceived(String s, String s1, String s2, int i) {

        }

        @Override
        public void onParticipantUnsubscribeNotify(AliParticipantInfo[] aliParticipantInfo, int i) {

        }

        @Override
        public void onBye(int i) {

        }

        // Frees the slot only for a user who has one, and drops the user from applys.
        @Override
        public void onRemoteUserUnPublish(AliRtcEngine aliRtcEngine, final String uid) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (allApplhys.containsKey(Integer.valueOf(uid))) {
                        onRemoteUserLeft(Integer.valueOf(uid));
                    }
                    if (applys.contains(Long.valueOf(uid))) {
                        applys.remove(Long.valueOf(uid));
                        requestUpdate();
                    }
                }
            });
        }

        @Override
        public void onParticipantStatusNotify(AliStatusInfo[] aliStatusInfo, int i) {

        }
    };

    /**
     * Every error code takes the default branch and returns.
     */
    private void processOccurError(int error) {
        switch (error) {
            default:
                return;
        }
    }

    /**
     * Shows a remote user's video in the first free slot. It gives up when the engine knows
     * nothing about the user, three slots are taken, the user already has a slot, or the fragment
     * is detached. The canvas is chosen from the video track, and a view is created where missing.
     */
    private void updateRemoteDisplay(String muuid, AliRtcEngine.AliRtcAudioTrack at, AliRtcEngine.AliRtcVideoTrack vt) {
        int uid = Integer.valueOf(muuid);
        SophonSurfaceView remoteVideoView = null;
        AliRtcRemoteUserInfo remoteUserInfo = (AliRtcRemoteUserInfo) mAliRtcEngine.getUserInfo(muuid);

        // getUserInfo is called on mAliRtcEngine before the null check below, so the engine must
        // exist when this runs.
        if (remoteUserInfo == null) {
            Log.e("tp", "updateRemoteDisplay remoteUserInfo = null, uid = " + muuid);
            return;
        }
        if (mAliRtcEngine == null) {
            return;
        }
        // The three-slot limit is enforced here as well as through joinedUsers.
        if (allApplhys.size() >= 3) {
            return;
        }
        if (allApplhys.containsKey(uid)) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        AliRtcEngine.AliVideoCanvas cameraCanvas = remoteUserInfo.getCameraCanvas();//视频渲染控件和渲染模式
        AliRtcEngine.AliVideoCanvas screenCanvas = remoteUserInfo.getScreenCanvas();//视频渲染控件和渲染模式

        // With no video track, it returns before taking a slot, so an audio-only user gets neither
        // a slot nor a mute icon.
        if (vt == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo) {
            cameraCanvas = null;
            screenCanvas = null;
            return;
        } else if (vt == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera) {
            screenCanvas = null;
            cameraCanvas = createCanvasIfNull(cameraCanvas);
            mAliRtcEngine.setRemoteViewConfig(cameraCanvas, muuid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
        } else if (vt == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen) {
            cameraCanvas = null;
            screenCanvas = createCanvasIfNull(screenCanvas);
            mAliRtcEngine.setRemoteViewConfig(screenCanvas, muuid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        } else if (vt == AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth) {
            // With both tracks, both canvases are bound, but only the camera view is placed in a
            // slot.
            cameraCanvas = createCanvasIfNull(cameraCanvas);
            mAliRtcEngine.setRemoteViewConfig(cameraCanvas, muuid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            screenCanvas = createCanvasIfNull(screenCanvas);
            mAliRtcEngine.setRemoteViewConfig(screenCanvas, muuid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen);
        } else {
            return;
        }

        // The camera view is preferred; the screen view is used only for a screen-only track.
        if (cameraCanvas != null)
            remoteVideoView = (SophonSurfaceView) cameraCanvas.view;
        else
            remoteVideoView = (SophonSurfaceView) screenCanvas.view;

        // put the remote view into the first free slot
        ImageView imageView = getAudioDisAbleImageView(uid);
        // Slots are tried in order, so the first free one is used; the tag and the map entry tie
        // the slot to the uid for onUserCancelApply and setSurfaceView.
        if (mai1.getChildCount() == 0) {
            mai1.addView(remoteVideoView);
            mai1.addView(imageView);
            mai1.setTag(uid);
            mai1.setVisibility(View.VISIBLE);
            allApplhys.put(uid, mai1);
        } else if (mai2.getChildCount() == 0) {
            mai2.addView(remoteVideoView);
            mai2.addView(imageView);
            mai2.setTag(uid);
            mai2.setVisibility(View.VISIBLE);
            allApplhys.put(uid, mai2);
        } else if (mai3.getChildCount() == 0) {
            mai3.addView(remoteVideoView);
            mai3.addView(imageView);
            mai3.setTag(uid);
            mai3.setVisibility(View.VISIBLE);
            allApplhys.put(uid, mai3);
        }
        // The tag and the fragment's click listener let a tap on this view reach onClick, which
        // sends it full screen.
        remoteVideoView.setTag(uid);
        remoteVideoView.setOnClickListener(this);
    }


    /**
     * Returns the engine's canvas if it already has a view; otherwise it returns a new canvas with
     * a fresh SophonSurfaceView placed in the overlay layer and automatic render mode.
     */
    private AliRtcEngine.AliVideoCanvas createCanvasIfNull(AliRtcEngine.AliVideoCanvas canvas) {
        if (canvas == null || canvas.view == null) {
            canvas = new AliRtcEngine.AliVideoCanvas();
            SophonSurfaceView remoteCameraView = new SophonSurfaceView(getActivity());
            remoteCameraView.setZOrderOnTop(true);
            remoteCameraView.setZOrderMediaOverlay(true);
            canvas.view = remoteCameraView;
            canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeAuto;
        }
        return canvas;
    }

    /**
     * Stream URL passed to the push start request and to configPublisher.
     */
    private String rtmpUrl;
    private long mVid;
    private List<JSONObject> lianMaiUsers;
    private JsonProtocol protocol;

    /**
     * Sends a push log entry with the local uid, status and URL; the reply is not acted on.
     */
    private void saveRtmpLog(String status, String rtmpUrl) {
        WebService.getInsance(getActivity()).saveRtmpLog(new ObjectRequest<String, QXResponse<String>>() {
            @Override
            public void onResponse(QXResponse<String> response) {
                if (response.getResult() == null) {

                } else {

                }
            }
        }, App.getInstance(getActivity()).getLoginUsers().getColUid() + "", status, rtmpUrl);
    }

    /**
     * Sends a connection log entry for a student with a status code and the vid. The codes in use
     * are "1" from agreeApply, "3" when a track becomes available, "4" from sendUserCancel and "6"
     * when a user goes offline.
     */
    private void saveMicrophonLog(String studentId, String status) {

        WebService.getInsance(getActivity()).saveMicrophonLog(new ObjectRequest<String, QXResponse<String>>() {
            @Override
            public void onResponse(QXResponse<String> response) {
                if (response.getResult() == null) {

                } else {

                }
            }
        }, studentId, status, "" + mVid);

    }

    /**
     * Sends a GET request with actionName start, the vid and the stream URL; neither success nor
     * error is acted on.
     */
    private void requestPush() {
        Log.d("kk", "url:" + rtmpUrl);

        HashMap<String, String> map = new HashMap<>();
        map.put("actionName", "start");
        map.put("vid", mVid + "");
        map.put("StreamURL", rtmpUrl);

        String baseUrl = "https://live.example/aliPangluPush/app/v1/login";


        AliRtcWebUtils.getInstance().doGet(baseUrl, map, new AliRtcWebUtils.HttpCallBack() {
            @Override
            public void onError(String error) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }

            @Override
            public void onSuccess(String result) {

            }
        });
    }

    /**
     * Uids whose audio is muted, as Long. It is seeded from the opening protocol, changed by
     * elearnig_mute_audio commands, and read whenever a mute icon, the local microphone or a
     * remote stream is set up.
     */
    private List<Long> elearningmuteAudio = new ArrayList<>();

    private void requestUpdate() {
    }

    /**
     * Joins the uids in applys with commas, preceded by the local uid while the camera is on. For
     * example, local uid 100 with applys [7, 9] gives "100,7,9" when the camera is on and "7,9"
     * when it is off; with applys empty and the camera off, the result is an empty string.
     */
    private String getUpdateData() {
        StringBuffer sb = new StringBuffer();
        // With the camera on, a comma goes before each applys entry, since the local uid is always
        // written first.
        if (videoTag) {

            sb.append(App.getInstance(getActivity()).getLoginUsers().getColUid());
            for (int i = 0; i < applys.size(); i++) {
                sb.append(",");
                sb.append(applys.get(i));
            }

        } else {
            // With the camera off, a comma follows every entry except the last.
            for (int i = 0; i < applys.size(); i++) {
                if (i < (applys.size() - 1)) {
                    sb.append(applys.get(i));
                    sb.append(",");
                } else {
                    sb.append(applys.get(i));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Sends a GET request with actionName stop and the vid; neither reply is acted on.
     */
    protected void stopPush() {
        HashMap<String, String> map = new HashMap<>();
        map.put("actionName", "stop");
        map.put("vid", mVid + "");
        String baseUrl = "https://live.example/aliPangluPush/app/v1/login";

        AliRtcWebUtils.getInstance().doGet(baseUrl, map, new AliRtcWebUtils.HttpCallBack() {
            @Override
            public void onError(String error) {

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });


            }

            @Override
            public void onSuccess(String result) {
            }
        });
    }

    /**
     * When true, a successful publish does not start the push, and leaving or onDestroy does not
     * stop it.
     */
    private boolean isReOpenClass = false;

    protected void setIsReOpenClass(boolean b) {

        this.isReOpenClass = b;
    }

    /**
     * Asks before turning the camera on. Confirming unmutes the camera, sends audio_frequency
     * false, and brings the local surface back: it is re-added at index 0 if setSurfaceView left
     * it out, or just made visible otherwise. It then hides the camera icon and sets videoTag. The
     * two other buttons only close the dialog.
     */
    private void showVideoDialog() {
        //创建alertdialog对话框
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();


        //填充自定义布局
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.elearning_stop_video, null);

        TextView finish_no_class = (TextView) dialogView.findViewById(R.id.finish_no_class);
        TextView finish_close_class = (TextView) dialogView.findViewById(R.id.finish_close_class);
        TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText("请确认是否打开视频？");

        //取消
        finish_no_class.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //确定
        finish_close_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAliRtcEngine and surfaceView are used without checks, so the dialog can only be
                // confirmed after setRTCAuthInfo has set up the engine and the local view.
                dialog.dismiss();
                sendAudioState(false);
                mAliRtcEngine.muteLocalCamera(false, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
                // Index 0 puts the surface back below the icons in main_layout.
                if (fristOpen != 0) {
                    main_layout.addView(surfaceView, 0);
                } else {
                    surfaceView.setVisibility(View.VISIBLE);
                }
                openVideoImageView.setVisibility(View.INVISIBLE);
                videoTag = true;
                requestUpdate();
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
        window.setBackgroundDrawableResource(R.drawable.white_corner);

        WindowManager.LayoutParams l = window.getAttributes();
        // The forward-navigation flag is added on a copy of the attributes, which keep the rest of
        // the window's settings through copyFrom.
        if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
            WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
            l = nl;
        }

        // On phones the dialog takes 10/13 of the fragment's width, for example 1000 px from 1300;
        // on tablets it is a fixed 800 px.
        if (!App.isTablet(getActivity())) {
            l.width = getView().getWidth() * 10 / 13;
        } else {
            l.width = 800;
        }

        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        window.setAttributes(l);
        // The content is set after show() so that it replaces the layout AlertDialog installs when
        // it is first shown.
        dialog.setContentView(dialogView);

    }

    /**
     * Mutes the camera, sends audio_frequency true, clears videoTag and returns any full-screen
     * view through setSteamType(). It does nothing before the engine exists.
     */
    protected void closeCamera() {
        if (mAliRtcEngine != null) {
            sendAudioState(true);
            mAliRtcEngine.muteLocalCamera(true, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera);
            videoTag = false;
            setSteamType();
            requestUpdate();
        }
    }
}
