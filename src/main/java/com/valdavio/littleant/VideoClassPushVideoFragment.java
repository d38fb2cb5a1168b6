/*
 * Captures the camera and pushes it as an RTMP stream through a KSYStreamer, and shows the class's
 * online students, which arrive over the class WebSocket connection. onActivityPrepared checks the
 * URL, builds the streamer in initSurfaceShow, registers this fragment as a WebSocket listener and
 * attaches the student adapter. The camera-init-done info event then starts the stream, and most
 * errors stop it and schedule a reconnect three seconds later. Each orientation change throws the
 * streamer and its surface away and builds them again. Pause and resume switch the camera preview
 * and audio-only mode, and the student popup lets the teacher kick a student out by sending a
 * command.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.XunshiUsers;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ActivityUtils;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.ScreenUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.PushRtmpSurfaceView_JS;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class VideoClassPushVideoFragment extends BaseFragment implements View.OnClickListener, OnWSListener {

    private LinearLayout allLayout, classNumLayout;
    private View lineView;
    private PushRtmpSurfaceView_JS mSurfaceView;
    private FrameLayout main_layout;
    private TextView classNum;
    private ImageView switchCamera;
    private LinearLayout layout;
    private ListView lianMaiListView;
    private TextView noLianMaiText;

    /**
     * Filled with the "users" array from each classKaoqin message, and trimmed locally when a
     * student is kicked; it stays null when the RTMP URL was rejected, which onClick checks for.
     */
    private ClazzStudentAdapter clazzStudentAdapter;
    public View popupView;
    /**
     * A new PopupWindow is created on every showPopupWindow call, so this holds only the most
     * recent one for dismissPopupWindow.
     */
    private PopupWindow window;
    /**
     * Taken in onActivityPrepared and read by initSurfaceShow and setLayoutParams to size the
     * surface, so it must be set before either of them runs.
     */
    private Display display;
    private Display popupDisPlay;

    private PushRtmpSurfaceView_JS surface;
    /**
     * When true, audio-only mode is switched on after a configuration change or resume; when false
     * it is switched off.
     */
    private boolean isNeedCamera;
    private OnSelectVideoContainerListener listener;
    private String rtmpUrl;
    /**
     * Passed to setCameraFacing each time the streamer is rebuilt; switchCamera flips it between 0
     * and 1 so that a rotation reopens the camera that was last chosen.
     */
    private int mCameraId;
    private static String TAG = "xgw2";
    private JsonProtocol protocol;
    /**
     * Cleared by onPause while the App reports a plan activity starting, so the following onResume
     * does not restart preview on a streamer that was never paused.
     */
    private boolean isCanResume = true;

    /**
     * Created when the field is initialised, so it posts to the looper of the thread that
     * constructs the fragment; reconnect uses it for the delayed restart.
     */
    private Handler mHandler = new Handler();

    private KSYStreamer mStreamer;
    /**
     * Receives streamer status events, logs each one, and starts pushing when the event logged as
     * camera-init-done arrives.
     */
    private KSYStreamer.OnInfoListener mOnInfoListener = new KSYStreamer.OnInfoListener() {
        @Override
        public void onInfo(int what, int msg1, int msg2) {
            switch (what) {
                case 0:
                    Log.d(TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                    ToastUtils.getInstance(getActivity()).show("已连接到服务器");
                    break;
                case 3001:
                    Log.d(TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                    break;
                case 1000:
                    Log.d(TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                    //通知Camera初始化成功，并尽快开始推流。
                    if (mStreamer != null) {
                        mStreamer.startStream();
                    }
                    break;
                case 3002: {
                    // Integer division turns msg1 into the logged figure, so msg1 = 850500 logs
                    // "BW raise to 850kbps".
                    Log.d(TAG, "BW raise to " + msg1/1000 + "kbps");
                    ToastUtils.getInstance(getActivity()).show("网络状况好，提高清晰度");
                }break;
                case 3003: {
                    Log.d(TAG, "BW drop to " + msg1/1000 + "kpbs");
                    ToastUtils.getInstance(getActivity()).show("网络状况不好，降低清晰度");
                }break;
                default:
                    Log.d(TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                    break;
            }
        }
    };

    /**
     * Logs the error first, then uses a second switch to pick the recovery for the same code.
     */
    private KSYStreamer.OnErrorListener mOnErrorListener = new KSYStreamer.OnErrorListener() {
        @Override
        public void onError(int what, int msg1, int msg2) {
            switch (what) {
                case -1006:
                    Log.d(TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                    break;
                case -1007:
                    Log.d(TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                    break;
                case -2004:
                    Log.d(TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                    break;
                case -1010:
                    Log.d(TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                    break;
                case -1009:
                    Log.d(TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                    break;
                case -2003:
                    Log.d(TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                    break;
                case -2005:
                    Log.d(TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                    break;
                case -1008:
                    Log.d(TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                    break;
                case -1011:
                    Log.d(TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                    break;
                case -1004:
                    Log.d(TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                    break;
                case -1003:
                    Log.d(TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                    break;
                case -2002:
                    Log.d(TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                    break;
                case -2001:
                    Log.d(TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                    break;
                case -2006:
                    Log.d(TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                    break;
                default:
                    Log.d(TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                    break;
            }

            // Audio-recorder and camera start or unknown errors leave everything as it is;
            // camera-server-died stops only the preview; every other code, including codes not
            // listed above, stops the stream and schedules one reconnect.
            switch (what) {
                case -2005:
                case -2003:
                case -2002:
                case -2001:
                    break;
                case -2006:{
                    mStreamer.stopCameraPreview();
                }break;
                default:
                    if (mStreamer != null) {
                        mStreamer.stopStream();
                    }
                    reconnect();
                    break;
            }
        }
    };

    /**
     * Restarts the stream on whichever streamer is current when it runs; if onDestroy has already
     * set mStreamer to null, it does nothing.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStreamer != null) {

                ToastUtils.getInstance(getActivity()).show("重连服务器!");
                mStreamer.startStream();
            }
        }
    };

    /**
     * Stores the push URL and the initial camera facing; nothing is built until
     * onActivityPrepared.
     */
    public VideoClassPushVideoFragment(String rtmpUrl, int cameraId) {
        this.rtmpUrl = rtmpUrl;
        this.mCameraId = cameraId;
    }

    @Override
    public void onMessage(JsonProtocol data) {
        // Only the classKaoqin command is handled; any other command is ignored.
        if (data.getCommand().equals("classKaoqin")) {
            doStudentJoin(data);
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is fixed first so that the views have their new sizes before the streamer and
        // surface are rebuilt for the new rotation.
        super.onConfigurationChanged(newConfig);
        configLoadLayout();
        //横竖屏发生改变
        if (mStreamer == null) {
            // With no streamer (the URL was rejected) there is nothing to rebuild, so only the
            // popup is closed.
            dismissPopupWindow();
            return;
        }
        // A full rebuild picks up the new display rotation and the watermark for the new
        // orientation.
        initSurfaceShow();
        // The popup's height was worked out from the old display height, so it is closed rather
        // than left at a stale size.
        dismissPopupWindow();
        if (isNeedCamera) {
            mStreamer.setAudioOnly(true);
        } else {
            mStreamer.setAudioOnly(false);
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // setPopupLayout must run here, because onActivityPrepared later attaches the adapter to
        // the popup's list view.
        View rootView = inflater.inflate(R.layout.video_teacher_push_layout, container,
                false);
        main_layout = (FrameLayout) rootView.findViewById(R.id.Alllayout);
        allLayout = (LinearLayout) rootView.findViewById(R.id.allLayout);
        layout = (LinearLayout) rootView.findViewById(R.id.layout);
        classNum = (TextView) rootView.findViewById(R.id.classNum);
        switchCamera = (ImageView) rootView.findViewById(R.id.switchCamera);
        lineView = (View) rootView.findViewById(R.id.lineView);
        mSurfaceView = (PushRtmpSurfaceView_JS) rootView.findViewById(R.id.surface);
        classNumLayout = (LinearLayout) rootView.findViewById(R.id.classNumLayout);
        setPopupLayout();
        switchCamera.setOnClickListener(this);
        main_layout.setOnClickListener(this);
        classNumLayout.setOnClickListener(this);
        return rootView;
    }

    /**
     * Releases any existing streamer and creates a new one on a new surface; it ends by starting
     * the camera preview, and the stream itself is started later by the info listener.
     */
    private void initSurfaceShow() {
        Log.d("xgw2", "initSurfaceShow");
        if (mStreamer != null) {
            // The old streamer is stopped and released and its listeners are detached before it is
            // dropped, so the old instance does not call back into this fragment.
            mStreamer.stopStream();
            mStreamer.release();
            mStreamer.setOnInfoListener(null);
            mStreamer.setOnErrorListener(null);
            mStreamer = null;
        }
        mStreamer = new KSYStreamer(getActivity());
        mStreamer.setUrl(rtmpUrl);
        mStreamer.setPreviewFps(15);
        mStreamer.setTargetFps(15);
        mStreamer.setVideoKBitrate(600, 800, 200);
        mStreamer.setAudioKBitrate(44);
        mStreamer.setEncodeMethod(3);
        mStreamer.setPreviewResolution(1);
        mStreamer.setTargetResolution(1);
        mStreamer.setCameraFacing(mCameraId);
        // The rotation must be set before the preview starts so that the frames that are pushed
        // match the current display orientation.
        setRotateDegrees();
        if (mSurfaceView != null) {
            // The old SurfaceView is swapped for a new one inserted at index 0, so it is drawn
            // beneath its sibling views and the new streamer gets a surface of its own.
            ViewGroup parent = (ViewGroup) mSurfaceView.getParent();
            parent.removeView(mSurfaceView);
            mSurfaceView = new PushRtmpSurfaceView_JS(getActivity());
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(layoutParams);
            parent.addView(mSurfaceView, 0);
            // The buffer size is fixed to the display size in pixels; display must already be set
            // by onActivityPrepared.
            mSurfaceView.getHolder().setFixedSize(display.getWidth(), display.getHeight());
            Log.d("xgw2", "设置过了。");
        }
        mStreamer.setDisplayPreview(mSurfaceView);
        mStreamer.setEnableImgBufBeauty(true);
        // If a beauty filter reports an error, setFilter is called again with the streamer's GL
        // renderer so that preview can go on.
        mStreamer.getImgTexFilterMgt().setOnErrorListener(new ImgFilterBase.OnErrorListener() {
            @Override
            public void onError(ImgTexFilterBase filter, int err_code) {
                mStreamer.getImgTexFilterMgt().setFilter(mStreamer.getGLRender(), 0);
            }
        });
        mStreamer.setOnInfoListener(mOnInfoListener);
        mStreamer.setOnErrorListener(mOnErrorListener);
        // The watermark is set before the preview starts so that it appears in the first frames.
        showWater();
        // Starting the preview leads to the camera-init-done info event, which starts the stream.
        mStreamer.startCameraPreview();
    }

    /**
     * main_layout's first child is later cast to SurfaceView by setViewVisibilty and
     * setPushViewVisible, so only a SurfaceView should be added here.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        if (surfaceView != null)
            main_layout.addView(surfaceView);
    }

    //设置水印
    private void showWater() {
        // Any earlier logo is hidden, then the image is chosen by BaseActivity.isHanWangType and
        // copied from assets into the cache directory if it is not there yet.
        mStreamer.hideWaterMarkLogo();
        File file;
        if (BaseActivity.isHanWangType(getActivity())) {
            file = new File(getActivity().getCacheDir(), "icon_hanwang_water.png");
        } else {
            file = new File(getActivity().getCacheDir(), "icon_class_water.png");
        }
        if (!file.exists())
            saveClassLogo(file);
        // Only a phone in landscape passes different fourth and fifth values (0.3 and 0.12 instead
        // of 0.5 and 0.08); the three other cases pass the same arguments.
        boolean isTablet = ScreenUtils.isTablet(getActivity());
        if (isTablet) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mStreamer.showWaterMarkLogo(file.getAbsolutePath(), 0.05f, 0.05f, 0.5f, 0.08f, 0.9f);
            } else {
                mStreamer.showWaterMarkLogo(file.getAbsolutePath(), 0.05f, 0.05f, 0.5f, 0.08f, 0.9f);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mStreamer.showWaterMarkLogo(file.getAbsolutePath(), 0.05f, 0.05f, 0.3f, 0.12f, 0.9f);
            } else {
                mStreamer.showWaterMarkLogo(file.getAbsolutePath(), 0.05f, 0.05f, 0.5f, 0.08f, 0.9f);
            }
        }
    }

    /**
     * The asset is looked up by the cache file's own name, so each cache file and its asset must
     * share that name.
     */
    private void saveClassLogo(File file) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getActivity().getAssets().open(file.getName());
            // The output file is created only after the asset opens, so a missing asset leaves no
            // file behind; any IOException is printed and swallowed.
            out = new FileOutputStream(file);
            byte[] buf = new byte[in.available()];
            in.read(buf, 0, in.available());
            out.write(buf, 0, buf.length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removing the pending callback first folds repeated errors into one attempt, 3000 ms after
     * the latest error: errors at 0 s and 1 s give a single restart at 4 s.
     */
    private void reconnect() {
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.postDelayed(reconnectRunnable, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the last pause kept the stream running for the plan activity, or when no
        // streamer exists.
        if (isCanResume && mStreamer != null) {
            mStreamer.onResume();
            mStreamer.startCameraPreview();
            // Whatever is set here, the branch below decides the final audio-only state from
            // isNeedCamera.
            mStreamer.setAudioOnly(false);
            if (isNeedCamera) {
                mStreamer.setAudioOnly(true);
            } else {
                mStreamer.setAudioOnly(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the App reports a plan activity starting, the stream and preview are left running,
        // and isCanResume is cleared so that onResume does not restart them.
        if (App.getInstance(App.getContext()).isStartPlanActivity()) {
            isCanResume = false;
        } else {
            if (mStreamer != null) {
                isCanResume = true;
                // A normal pause stops the camera preview and leaves the streamer in audio-only
                // mode until onResume.
                mStreamer.onPause();
                mStreamer.stopCameraPreview();
                mStreamer.setAudioOnly(true);
            }
        }
    }

    /**
     * Maps the display's Surface.ROTATION_* constant to degrees (ROTATION_90 to 90, and so on);
     * any other value leaves the streamer's rotation unchanged.
     */
    private void setRotateDegrees() {
        if (mStreamer != null) {
            int mDisplayRotation = getActivity().getWindowManager().getDefaultDisplay()
                    .getRotation();
            if (mDisplayRotation == Surface.ROTATION_0) {
                mStreamer.setRotateDegrees(0);
            } else if (mDisplayRotation == Surface.ROTATION_90) {
                mStreamer.setRotateDegrees(90);
            } else if (mDisplayRotation == Surface.ROTATION_180) {
                mStreamer.setRotateDegrees(180);
            } else if (mDisplayRotation == Surface.ROTATION_270) {
                mStreamer.setRotateDegrees(270);
            }
        }
    }

    //设置横竖屏布局
    public void configLoadLayout() {
        // Works only in small-window mode; setLayoutParams sets classNumLayout to GONE for full
        // screen, and then this method changes nothing.
        if (classNumLayout.getVisibility() != View.GONE) {
            classNumLayout.setVisibility(View.VISIBLE);
            switchCamera.setVisibility(View.GONE);
            // In small-window mode the preview container is shrunk to a square whose side is the
            // dp_60_100 dimension.
            ViewGroup.LayoutParams mainLayoutParams = main_layout.getLayoutParams();
            mainLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_60_100);
            mainLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.dp_60_100);
            main_layout.setLayoutParams(mainLayoutParams);
            // When ScreenUtils.isScreenChange is true, the controls form a vertical strip of width
            // dp_60_100 with a horizontal divider; otherwise they form a full-width horizontal bar
            // with a vertical divider.
            if (ScreenUtils.isScreenChange(getActivity())) {
                //横屏
                allLayout.setOrientation(LinearLayout.VERTICAL);
                layout.setOrientation(LinearLayout.VERTICAL);
                classNumLayout.setOrientation(LinearLayout.VERTICAL);

                ViewGroup.LayoutParams classNumLayoutLayoutParams = classNumLayout.getLayoutParams();
                classNumLayoutLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                classNumLayoutLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                classNumLayout.setLayoutParams(classNumLayoutLayoutParams);

                ViewGroup.LayoutParams layoutParams = allLayout.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_60_100);
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                allLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp_10), 0, 0);
                allLayout.setLayoutParams(layoutParams);

                ViewGroup.LayoutParams lineViewLayoutParams = lineView.getLayoutParams();
                lineViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lineViewLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.px_1);
                lineView.setLayoutParams(lineViewLayoutParams);

                LinearLayout.LayoutParams classNumLayoutParams = (LinearLayout.LayoutParams) classNum.getLayoutParams();
                classNumLayoutParams.leftMargin = 0;
                classNumLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
                classNumLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
                classNumLayoutParams.rightMargin = 0;
                classNum.setLayoutParams(classNumLayoutParams);
            } else {
                //竖屏
                allLayout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                classNumLayout.setOrientation(LinearLayout.HORIZONTAL);

                ViewGroup.LayoutParams layoutParams = allLayout.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                allLayout.setPadding(0, 0, 0, 0);
                allLayout.setLayoutParams(layoutParams);

                ViewGroup.LayoutParams lineViewLayoutParams = lineView.getLayoutParams();
                lineViewLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.px_1);
                lineViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lineView.setLayoutParams(lineViewLayoutParams);

                ViewGroup.LayoutParams classNumLayoutLayoutParams = classNumLayout.getLayoutParams();
                classNumLayoutLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                classNumLayoutLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                classNumLayout.setLayoutParams(classNumLayoutLayoutParams);

                LinearLayout.LayoutParams classNumLayoutParams = (LinearLayout.LayoutParams) classNum.getLayoutParams();
                classNumLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
                classNumLayoutParams.bottomMargin = 0;
                classNumLayoutParams.topMargin = 0;
                classNumLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp_10);
                classNum.setLayoutParams(classNumLayoutParams);
            }
        }

    }

    public void setPopupLayout() {
        // The view is inflated with no parent and reused by every PopupWindow that showPopupWindow
        // creates.
        popupView = LayoutInflater.from(getActivity()).inflate(R.layout.teacher_push_popup_layout, null);
        lianMaiListView = (ListView) popupView.findViewById(R.id.lianMaiListView);
        noLianMaiText = (TextView) popupView.findViewById(R.id.noLianMaiText);
        noLianMaiText.setText("在线学生:");
        noLianMaiText.setTextColor(Color.rgb(51, 51, 51));
        noLianMaiText.setVisibility(View.VISIBLE);
    }

    /**
     * mCameraId is flipped only when the streamer really switched, so it keeps matching the camera
     * in use: 0 becomes 1, and any other value becomes 0.
     */
    public void switchCamera() {
        if (mStreamer != null) {
            mStreamer.switchCamera();
            if (mCameraId == 0) {
                mCameraId = 1;
            } else {
                mCameraId = 0;
            }
        }
    }

    public void showPopupWindow() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        popupDisPlay = wm.getDefaultDisplay();
        // The popup spans the full width and half the display height, so a display 1920 pixels
        // high gives a popup 960 pixels high.
        window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, popupDisPlay.getHeight() / 2);
        window.setFocusable(true);
        // The background is a transparent ColorDrawable built from color 0.
        ColorDrawable dw = new ColorDrawable(0);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(R.style.pop_anim_style);
        // setWindowAlpha(0.5f) is applied while the popup is shown, and the dismiss listener below
        // sets it back to 1.
        setWindowAlpha(0.5f);
        window.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    public void dismissPopupWindow() {
        if (window != null)
            window.dismiss();
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Rejects a null URL, a blank one, or the literal text "null" after trimming, so " null "
        // is refused too.
        if (rtmpUrl != null && !rtmpUrl.trim().equals("") && !rtmpUrl.trim().equals("null")) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            // The display must be read before initSurfaceShow, which sizes the surface from it.
            display = wm.getDefaultDisplay();
            initSurfaceShow();
            App.getInstance(getActivity()).setLianMaiState(true);
            // The WebSocket listener and the adapter are set up only on this branch, so with a
            // rejected URL no student list ever arrives.
            ClazzConnection.getInstance(getActivity()).addWSListener(this);
            clazzStudentAdapter = new ClazzStudentAdapter();
            lianMaiListView.setAdapter(clazzStudentAdapter);
            configLoadLayout();
        } else {
            Toast.makeText(getActivity(), "服务器地址不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放资源
        if (getActivity() != null || !ActivityUtils.getInstance().isDead(getActivity())) {
            // The WebSocket listener is removed only when a streamer exists, which matches
            // registration taking place only when onActivityPrepared built one.
            if (mStreamer != null) {
                mStreamer.stopStream();
                mStreamer.stopCameraPreview();
                mStreamer.release();
                // Once this is null, a reconnect still pending in mHandler finds no streamer and
                // does nothing.
                mStreamer = null;
                ClazzConnection.getInstance(getActivity()).removeWSListener(this);
            }
        }
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    /**
     * 学生列表
     *
     * @param protocol
     */
    private void doStudentJoin(JsonProtocol protocol) {
        // Each message replaces the whole list: three users show a count of 3 and list all three,
        // while a null or empty array shows 0, clears the list and closes the popup.
        List<XunshiUsers> users = protocol.getArray("users", XunshiUsers.class);
        if (users == null || users.size() == 0) {
            classNum.setText("在线(" + 0 + ")");
            clazzStudentAdapter.clear();
            dismissPopupWindow();
        } else {
            classNum.setText("在线(" + users.size() + ")");
            clazzStudentAdapter.clear();
            clazzStudentAdapter.addAll(users);
            clazzStudentAdapter.notifyDataSetChanged();
        }
        clazzStudentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The popup opens only when the adapter exists and holds at least one student; otherwise a
        // toast is shown.
        if (v == classNumLayout) {
            if (clazzStudentAdapter == null || clazzStudentAdapter.getDatas().size() == 0) {
                ToastUtils.getInstance(getActivity()).show("课堂暂无学生");
            } else {
                showPopupWindow();
            }
        } else if (v == main_layout) {
            // The listener is told only when something has been added to main_layout through
            // setSurfaceView.
            if (main_layout.getChildCount() != 0 && listener != null)
                listener.onSelectVideoContainer();
        } else if (v == switchCamera) {
            switchCamera();
        }
    }

    /**
     * 切换推流界面的全屏显示和小窗显示
     */
    public void setLayoutParams() {
        // Toggles between small-window mode (classNumLayout visible, laid out by configLoadLayout)
        // and full screen (classNumLayout GONE, preview filling the whole parent).
        if (classNumLayout.getVisibility() == View.GONE) {
            classNumLayout.setVisibility(View.VISIBLE);
            configLoadLayout();
        } else {
            classNumLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams allLayoutParams = allLayout.getLayoutParams();
            allLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            allLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            allLayout.setPadding(0, 0, 0, 0);
            allLayout.setLayoutParams(allLayoutParams);

            ViewGroup.LayoutParams mainLayoutParams = main_layout.getLayoutParams();
            mainLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mainLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            main_layout.setLayoutParams(mainLayoutParams);
            // In full screen the surface buffer goes back to the display size, and the camera
            // switch button is shown again.
            mSurfaceView.getHolder().setFixedSize(display.getWidth(), display.getHeight());
            switchCamera.setVisibility(View.VISIBLE);
        }
    }

    private void setViewVisibilty() {
        if (main_layout.getChildCount() != 0) {
            // Assumes that child 0 is a SurfaceView; any other view type there causes a
            // ClassCastException.
            SurfaceView childAt = (SurfaceView) main_layout.getChildAt(0);
            if (childAt != null)
                childAt.setVisibility(View.GONE);
        }
    }

    public void setOnSelectVideoContainerListener(OnSelectVideoContainerListener listener) {
        this.listener = listener;
    }

    public void setPushViewVisible() {
        if (main_layout.getChildCount() != 0) {
            SurfaceView childAt = (SurfaceView) main_layout.getChildAt(0);
            if (childAt != null)
                childAt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the online students, each row with a kick button; rows are reused through a ViewHolder
     * kept in the view's tag.
     */
    public class ClazzStudentAdapter extends EXBaseAdapter<XunshiUsers> {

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
            final XunshiUsers item = getItem(position);
            holder.item_text.setText(item.getName());
            holder.requestState.setText("踢出课堂");
            // The click listener is set again on every bind, so a reused row always acts on the
            // student it is now showing.
            holder.requestState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPromptDialog("请确认是否将此同学踢出课堂？", true, new ExDialogUtils.OnDiaLogClickListener() {
                        @Override
                        public void onLeftButtonClick(AlertDialog dialog) {
                            // Only the one-argument left-button callback acts: it sends
                            // pushKickOff with the student's uid, then removes the row at once
                            // without waiting for a reply.
                            JsonProtocol pro = new JsonProtocol("pushKickOff");
                            pro.put("uid", item.getColUid());
                            ClazzConnection.getInstance(getActivity()).send(pro);
                            ClazzStudentAdapter.this.remove(item);
                            ClazzStudentAdapter.this.notifyDataSetChanged();
                            // clazzStudentAdapter is the same instance as
                            // ClazzStudentAdapter.this, so the popup closes as soon as the last
                            // student is removed, and the count label is updated to match.
                            if (clazzStudentAdapter.getDatas().size() == 0) dismissPopupWindow();
                            classNum.setText("在线(" + clazzStudentAdapter.getDatas().size() + ")");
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
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView item_text, requestState;
        }
    }

    /**
     * onSelectVideoContainer is called when main_layout is tapped while it has at least one child.
     */
    public interface OnSelectVideoContainerListener {
        void onCancelVideoContainer(long curVideoTrackId);

        void onSelectVideoContainer();
    }
}
