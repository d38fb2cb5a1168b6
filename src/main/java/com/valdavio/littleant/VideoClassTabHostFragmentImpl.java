/*
 * Runs a live class screen: a tab host whose action bar switches between a normal view, a
 * region-capture question mode and a handwriting whiteboard, and sends what is on screen to the
 * class. Mode switches come from the action-bar radio group, the board-link dialog or the context
 * menu and go through onModeChanged, which adds or removes overlay views in the tab content and
 * records the mode in PushModeUtils. Screenshots are encoded in an ExAsyncTask, uploaded by HTTP
 * POST to App.UPLOAD_URL_NEW, and the returned text is sent as a JsonProtocol command over the
 * ClazzConnection socket. While the whiteboard link is on, a Timer sends compressed handwriting
 * content every four seconds. The flags isDraw, isBoardLink, selection and pushing are shared by
 * these paths and gate tab switching, back handling and repeated uploads.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.GZIP;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PaintColorUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExCutView;
import com.valdavio.littleant.widget.RadioText;
import com.valdavio.littleant.widget.RadioTextGroup;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.bugly.crashreport.inner.InnerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import rhcad.touchvg.IGraphView;
import rhcad.touchvg.IViewHelper;
import rhcad.touchvg.ViewFactory;

@SuppressLint("ValidFragment")
public class VideoClassTabHostFragmentImpl extends VideoClassTabHostFragment
        implements View.OnTouchListener, View.OnClickListener, View.OnCreateContextMenuListener, OnWSListener {

    View view;
    @SuppressLint("SdCardPath")
    private static final String PATH = "/mnt/sdcard/LittleAnt/Notes/";
    private LinearLayout llShow;
    private LinearLayout llChoice;// 单选或者判断
    private LinearLayout llDuoxuan;// 多选框
    private LinearLayout llCancel;// 取消按钮
    private LinearLayout llSend;// 发送按钮
    private RadioGroup rgType;
    private RadioGroup rgAnser;
    private RadioGroup rg_panduan;

    private static final int TYPE_DANXUAN = 0;
    private static final int TYPE_DUOXUAN = 1;
    private static final int TYPE_PANDUAN = 2;
    private static final int TYPE_JIANDA = 3;
    private CheckBox cb_a;
    private CheckBox cb_b;
    private CheckBox cb_c;
    private CheckBox cb_d;
    private RadioButton rb_a;
    private RadioButton rb_b;
    private RadioButton rb_c;
    private RadioButton rb_d;
    private ExCutView mCutView;
    /**
     * Raw screen coordinates where the capture rectangle starts, with mFrameTop subtracted from Y;
     * createCutBitmap crops from here.
     */
    private int mStartRowX;
    private int mStartRowY;
    /**
     * View-local start and current finger positions, passed to ExCutView.setSeat so it can draw
     * the selection box while the finger moves.
     */
    private int mStartX;
    private int mStartY;
    private int mMoveX;
    private int mMoveY;
    /**
     * Size of the capture rectangle in raw pixels, set only on ACTION_UP; while either is 0,
     * createCutBitmap returns null.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Offset subtracted from raw Y on touch and added back when cropping, so both steps use the
     * same origin.
     */
    private int mFrameTop;
    /**
     * Container for the handwriting surface; created on first entry into handwriting mode and only
     * hidden, not removed, on exit.
     */
    private ViewGroup mWriteView;
    /**
     * File name generated once per instance in onCreate, so every onPause overwrites the same
     * saved drawing.
     */
    private String mSavedSvgName;
    /**
     * Set by onPause after a successful save and cleared by onResume once it has loaded the file,
     * so a drawing is restored only once.
     */
    private String mSavedSvgFilePath;
    /**
     * The video fragment shown in fragment_layout, either pushing or playing; it is removed before
     * a replacement is added and again in onDestroy.
     */
    private BaseFragment resizeFragment;
    private TextView mScreenLock;
    private View mEraser;
    private View mBack;
    private LinearLayout mTitleLayout;

    private LinearLayout mScreenLockLayout;
    private LinearLayout boardLinkLayout;

    private RadioTextGroup mRadioGroup;
    /**
     * Current screen-lock state, flipped on each click and sent to the class through lockScreen.
     */
    private boolean isLock = false;

    /**
     * Created once and reused by every showBoardLinkPopWindow call, with new content set each
     * time.
     */
    private AlertDialog dialog;

    /**
     * Multiple-choice boxes in A, B, C, D order; getSubjectAnswer walks them in this order to
     * build the answer string.
     */
    private ArrayList<CheckBox> checkBoxs;
    /* true表示正在生成截图，阻止发送第二张图片过去 */
    private boolean pushing = false;

    /**
     * Drives the handwriting surface; it is closed, destroyed and set to null in onDestroy, so
     * later calls must check for null.
     */
    private IViewHelper mHelper = ViewFactory.createHelper();

    //当前模式为0，示Normal
    private int selection = 0;

    //为true时处于手写状态，禁止切换标签页
    private boolean isDraw = false;

    //判断是否是点击空白页按钮进入白页互动状态
    private boolean isKongBai = false;

    /**
     * Question type code, one of "C", "MC", "J" or "S", set by ListenerChecked and again by
     * sendData; getSubjectAnswer reads it to choose which controls to inspect.
     */
    private String TYPE = "";

    /**
     * Cleared by the timer when compressed handwriting is too large to send; while false, each
     * content change shows a toast asking the user to tap the screen again.
     */
    private boolean isFirst = true;

    /**
     * Layout added over the tab content when the blank-page option is chosen, so handwriting
     * starts on an empty page.
     */
    private View whiteboard;
    /**
     * Periodic handwriting sender; at most one exists, because periodBoardLink cancels the old
     * timer before it starts a new one.
     */
    private Timer mTimer;

    //判断是否是已经进入白页互动状态
    private boolean isBoardLink = false;
    /**
     * True while the question-capture mode is active; pushHandout uses it to show the question
     * panel again after a capture hides it.
     */
    boolean isShowTimu = false;
    /**
     * Last handwriting content that was sent; volatile because the timer thread reads and writes
     * it while UI callbacks reset it.
     */
    private volatile String contentBefore;
    /**
     * Last tab the user actually switched to; onTabChanged switches back to it while handwriting
     * is active.
     */
    private String mCurrentTabTag;

    private Intent intent;
    /**
     * Knowledge point id received from the socket; sent with each captured question, or an empty
     * string if none has arrived yet.
     */
    private String pointId;


    /**
     * Passes "videoClass" to the parent and keeps the intent so the push fragment can read its
     * "cameraId" extra later.
     */
    public VideoClassTabHostFragmentImpl(Intent intent) {
        super(intent, "videoClass");
        this.intent = intent;
    }

    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setTitle(ResUtils.getString(R.string.in_class));

        mEraser.setOnClickListener(this);

        initModelView();
        ClazzConnection.getInstance(getActivity()).addWSListener(this);
        whiteboard = LayoutInflater.from(getActivity()).inflate(R.layout.linearlayout, null);
        replacePushRtmpFragment();
    }


    /**
     * Swaps the video area to the push fragment. It returns early when the activity is gone, dead
     * or has no fragment manager, removes any current video fragment at once, and adds the new one
     * 1500 ms later. Nothing is added if mPushUrl is empty, so the area may stay blank.
     */
    private void replacePushRtmpFragment() {
        if (getActivity() == null || ((BaseActivity) getActivity()).isDead()) {
            return;
        } else if (getActivity().getSupportFragmentManager() == null) {
            return;
        }
        if (resizeFragment != null)
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(resizeFragment).commitAllowingStateLoss();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mPushUrl)) {
                    // Uses camera 1 when the intent has no "cameraId" extra.
                    int cameraNum = intent.getIntExtra("cameraId", 1);
                    resizeFragment = new VideoClassPushVideoFragment(mPushUrl, cameraNum);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(com.valdavio.littleant.teacher.R.id.fragment_layout, resizeFragment)
                            .commitAllowingStateLoss();
                }
            }
        }, 1500);
    }

    /**
     * Same steps as replacePushRtmpFragment, but the delayed step puts a player fragment for
     * mPushUrl in the video area. onMessage calls it for "qiemai".
     */
    private void replaceRtmpPlayerFragment() {
        if (getActivity() == null || ((BaseActivity) getActivity()).isDead()) {
            return;
        } else if (getActivity().getSupportFragmentManager() == null) {
            return;
        }
        if (resizeFragment != null)
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(resizeFragment).commitAllowingStateLoss();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mPushUrl)) {
                    resizeFragment = new RtmpPlayerFragment(mPushUrl);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(com.valdavio.littleant.teacher.R.id.fragment_layout, resizeFragment)
                            .commitAllowingStateLoss();
                }
            }
        }, 1500);
    }

    /**
     * Hides child 1 of the radio group, which only the whiteboard link shows, and wires the mode
     * changes.
     */
    private void initModelView() {
        ((RadioText) mRadioGroup.getChildAt(1)).setVisibility(View.GONE);
        mRadioGroup.setOnCheckedChangedListener(new RadioTextGroup.OnCheckedChangedListener() {
            @Override
            public void onSelectedChanged(RadioText radio) {
                int id = radio.getId();
                // The handwriting item works as a one-shot clear button: it deselects itself,
                // erases the canvas and resets contentBefore so the timer compares against a fresh
                // baseline.
                if (id == com.valdavio.littleant.teacher.R.id.hands_write) {
                    radio.setSelected(false);
                    mHelper.eraseView();
                    contentBefore = "";

                } else if (id == R.id.recordSubject) {
                    if (isBoardLink) {
                        radio.setSelected(false);
                    } else {
                        selection = TYPE_JIANDA;
                        onModeChanged(selection);
                        isShowTimu = true;
                        isDraw = false;
                    }
                }
            }

            @Override
            public void onSelectedCanceled(RadioText radio) {
                selection = 0;
                onModeChanged(selection);
                isShowTimu = false;
                isDraw = false;
                contentBefore = "";
            }

            @Override
            public boolean onRadioClicked(RadioText radio) {
                return false;
            }
        });

    }

    @Override
    protected void refreshBoardLink() {
        boardLinkLayout.setSelected(true);
        ((RadioText) mRadioGroup.getChildAt(1)).setVisibility(View.VISIBLE);
        selection = TYPE_PANDUAN;
        isDraw = true;
        post(new Runnable() {
            @Override
            public void run() {
                onModeChanged(TYPE_PANDUAN);
            }
        });
        isBoardLink = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (mHelper.getGraphView() != null) {
                    mHelper.getGraphView().setOnContentChangedListener(new IGraphView.OnContentChangedListener() {
                        @Override
                        public void onContentChanged(IGraphView view) {
                            // isFirst is false only after the timer skipped an oversized update,
                            // so this toast appears only then.
                            if (!isFirst)
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.click_again_on_the_handwriting_screen));
                        }
                    });
                }
                periodBoardLink();
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.Whiteboard_interactive));
            }
        });
    }

    /**
     * Offers the blank-page or current-page choice for the whiteboard link. Before the dialog
     * opens, the blank-page layout is added to the tab content and removed again 100 ms later with
     * a relayout.
     */
    private void showBoardLinkPopWindow() {
        mRadioGroup.clearSelected();
        ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(whiteboard);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).removeView(whiteboard);
                getView().findViewById(android.R.id.tabcontent).requestLayout();
                getView().findViewById(android.R.id.tabcontent).postInvalidate();
            }
        }, 100);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_borad_hudong, null);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).create();
        }
        //空白页
        TextView emptyPage = (TextView) dialogView.findViewById(R.id.empty_page);
        TextView currentPage = (TextView) dialogView.findViewById(R.id.current_page);
        emptyPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(whiteboard);
                // isKongBai tells closeBoardLink to remove the blank-page layout again.
                isKongBai = true;
                isBoardLink = true;
                boardLink();
            }
        });
        currentPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                isBoardLink = true;
                boardLink();
            }
        });
        dialog.show();// 必须先show()才能getWindow()
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(com.valdavio.littleant.teacher.R.drawable.white_corner);
        WindowManager.LayoutParams l = window.getAttributes();
        // Copies the window attributes into a new object before it sets bit 0x100, so the original
        // attribute object is not changed.
        if ((l.softInputMode & 0x100) == 0) {
            WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
            nl.copyFrom(l);
            nl.softInputMode |= 0x100;
            l = nl;
        }
        // On phones the dialog is 10/13 of the fragment width (a 1300 px view gives 1000 px); on
        // tablets it is a fixed 800.
        if (!App.isTablet(InnerAPI.context)) {
            l.width = getView().getWidth() * 10 / 13;
        } else {
            l.width = 800;
        }
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.softInputMode |= 0x100;
        window.setAttributes(l);
        dialog.setContentView(dialogView);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_baiye) {
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(whiteboard);
            isKongBai = true;
            isBoardLink = true;
            boardLink();
            return true;
        } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_dangqianye) {
            isBoardLink = true;
            boardLink();
            return true;
        }
        return false;
    }

    /**
     * Turns on the whiteboard link. It first pushes the current screen so the class sees the page
     * being written on, then enters handwriting mode, starts the periodic sender and tells the
     * class with "open_hand_write". Unlike refreshBoardLink, the mode change runs at once.
     */
    private void boardLink() {
        pushHandout(false);
        /* 连接手写板之前先清空其他上课状态 */

        boardLinkLayout.setSelected(true);
        mRadioGroup.clearSelected();
        RadioText view = (RadioText) mRadioGroup.getChildAt(1);
        view.setVisibility(View.VISIBLE);

        selection = TYPE_PANDUAN;
        isDraw = true;
        onModeChanged(selection);

        isBoardLink = true;
        if (mHelper.getGraphView() != null) {
            mHelper.getGraphView().setOnContentChangedListener(new IGraphView.OnContentChangedListener() {
                @Override
                public void onContentChanged(IGraphView view) {
                    if (!isFirst)
                        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.click_again_on_the_handwriting_screen));
                }
            });
        }
        periodBoardLink();

        ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.Whiteboard_interactive));
        ClazzConnection.getInstance(getActivity()).send(new JsonProtocol("open_hand_write"));
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartRowX = (int) event.getRawX();
            mStartRowY = (int) event.getRawY() - mFrameTop;
            mStartX = (int) event.getX();
            mStartY = (int) event.getY();

            mWidth = 0;
            mHeight = 0;
            // 获取手指摁下去的位置
            mMoveX = (int) event.getX();
            mMoveY = (int) event.getY();

            mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
            mCutView.postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 获取手指滑动的位置
            mMoveX = (int) event.getX();
            mMoveY = (int) event.getY();

            mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
            mCutView.postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mWidth = Math.abs((int) event.getRawX() - mStartRowX);
            mHeight = Math.abs((int) event.getRawY() - mFrameTop - mStartRowY);
            if (event.getRawX() < mStartRowX) {
                mStartRowX = (int) event.getRawX();
            }
            if (event.getRawY() < mStartRowY) {
                mStartRowY = (int) event.getRawY() - mFrameTop;
            }
        }
        // The event is consumed unless the cut view reports isSign(), in which case it goes on to
        // the view's own handling.
        if (mCutView.isSign())
            return false;
        return true;
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    public String getmCurrentTabTag() {
        return mCurrentTabTag;
    }

    public void setmCurrentTabTag(String mCurrentTabTag) {
        this.mCurrentTabTag = mCurrentTabTag;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (isDraw) {
            tabId = getmCurrentTabTag();
            setCurrentTabByTag(tabId);
        } else {
            setmCurrentTabTag(tabId);
            if (selection != 0) {
                mRadioGroup.clearSelected();
            }
            recreateView();
            super.onTabChanged(tabId);
        }
    }

    @Override
    protected ViewGroup onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
        return buildActioinButton(inflater, container);
    }

    /**
     * Binds the action-bar views that onClick compares against; it must run before
     * onActivityPrepared, which uses mEraser and mRadioGroup.
     */
    private ViewGroup buildActioinButton(LayoutInflater inflater, ViewGroup container) {
        ViewGroup group = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_in_videoclass_actionbar, container, false);
        mTitleLayout = (LinearLayout) group.findViewById(com.valdavio.littleant.teacher.R.id.title_layout);
        mBack = group.findViewById(com.valdavio.littleant.teacher.R.id.logo_container);
        mScreenLock = (TextView) group.findViewById(R.id.screen_lock);
        mScreenLockLayout = (LinearLayout) group.findViewById(com.valdavio.littleant.teacher.R.id.screen_lock_layout);
        boardLinkLayout = (LinearLayout) group.findViewById(R.id.boardLink);
        mScreenLockLayout.setOnClickListener(this);
        boardLinkLayout.setOnClickListener(this);
        mRadioGroup = (RadioTextGroup) group.findViewById(com.valdavio.littleant.teacher.R.id.push_group);
        mEraser = group.findViewById(R.id.eraser);
        mBack.setOnClickListener(this);
        mTitleLayout.setOnClickListener(this);
        return group;
    }

    @Override
    public String getTitle(Context context) {
        return ResUtils.getString(R.string.in_class);
    }

    @Override
    protected boolean hasCreateNotes() {
        return false;
    }

    @Override
    public boolean back() {
        if (isBoardLink)
            closeBoardLink();
        else if (selection != 0) {
            mRadioGroup.clearSelected();
        } else {
            return super.back();
        }
        return true;
    }


    @Override
    public boolean intercepteBack() {
        // 退出手写模式返回
        if (PushModeUtils.getInstance().getPushMode() != 0)
            return true;
        else
            return false;
    }

    /**
     * Applies a mode by showing or hiding the three overlays. It does nothing if PushModeUtils
     * already holds this position. Case 0 (the same value as TYPE_DANXUAN) removes everything,
     * TYPE_DUOXUAN adds a plain capture view, TYPE_PANDUAN shows handwriting and TYPE_JIANDA adds
     * the capture view with the question panel. Any other value changes no views but is still
     * stored.
     */
    private void onModeChanged(int position) {
        if (PushModeUtils.getInstance().getPushMode() == position)
            return;
        switch (position) {
            case 0:
                changeCutMode(false);
                changeHandsWriteMode(false);
                changeCutRecordSubject(false);
                break;
            case TYPE_DUOXUAN:
                changeCutMode(true);
                changeHandsWriteMode(false);
                changeCutRecordSubject(false);
                break;
            case TYPE_PANDUAN:
                changeCutMode(false);
                changeHandsWriteMode(true);
                changeCutRecordSubject(false);
                break;
            case TYPE_JIANDA:
                changeCutMode(false);
                changeCutRecordSubject(true);
                changeHandsWriteMode(false);
                break;
        }
        PushModeUtils.getInstance().setPushMode(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void changeCutMode(boolean cutMode) {
        if (cutMode) {
            mCutView = null;
            mCutView = new ExCutView(getActivity());
            mCutView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(mCutView);
            mCutView.setOnTouchListener(this);
            mCutView.setSeat(0, 0, 0, 0);
            mCutView.setSign(false);
        } else {
            resetCutView();
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).removeView(mCutView);
            getView().findViewById(android.R.id.tabcontent).requestLayout();
            getView().findViewById(android.R.id.tabcontent).postInvalidate();
        }
    }

    /**
     * Enabling creates the drawing surface when there is no container yet or the helper has lost
     * its core view; otherwise it shows the existing container on top. In both cases it then sets
     * the spline pen, turns zoom off, applies the class colour and starts undo recording.
     * Disabling clears and erases the drawing, hides the container and turns the eraser button
     * off.
     */
    private void changeHandsWriteMode(boolean handsWrite) {
        if (handsWrite) {
            if (mWriteView == null || mHelper.coreView() == null) {
                mWriteView = new FrameLayout(getActivity());
                mTabContent.addView(mWriteView);
                mHelper.createSurfaceView(getActivity(), mWriteView, new Bundle());
            } else {
                mWriteView.setVisibility(View.VISIBLE);
                mWriteView.bringToFront();
            }

            mHelper.setCommand("splines");
            mHelper.setZoomEnabled(false);
            mHelper.setLineColor(PaintColorUtils.getInstance(getActivity()).getClassColor());
            mHelper.startUndoRecord(PATH + "/undo/");
        } else {
            if (mHelper != null) {
                mHelper.clearShapes();
                mHelper.eraseView();
                if (mWriteView != null) {
                    mWriteView.setVisibility(View.GONE);
                }
            }

            mEraser.setSelected(false);
        }
    }

    @Override
    public void onMessage(JsonProtocol data) {
        if (data.getCommand().equals("qingmai")) {
            replacePushRtmpFragment();
        } else if (data.getCommand().equals("qiemai")) {
            replaceRtmpPlayerFragment();
        } else if (data.getCommand().equals("knowledgePointIdByClazz")) {
            pointId = (String) data.get("pointId");
        }
    }

    @Override
    public void onConnect(boolean isReconnect) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onWarn(final String warn) {

    }

    @Override
    public void onError(String error) {

    }

    /**
     * Captures the marked region as a question and sends it. createCutBitmap runs first only to
     * check that a region exists, then the type and (unless it is "S") the answer are checked. The
     * question panel and the document layer are hidden for a second capture so they are not in the
     * image. The image is uploaded, and on success the returned text goes out as
     * "pushImageSubject" with the type, answer and knowledge point.
     */
    private void sendData() {
        Bitmap bitmap = createCutBitmap();
        if (bitmap == null) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.no_screenshots));
            return;
        }
        if ("".equals(getSubjectType())) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.please_select_topic_type));
            return;
        } else {
            TYPE = getSubjectType();
        }
        if (!getSubjectType().equals("S")) {
            if (getSubjectAnswer().equals("")) {
                ToastUtils.getInstance(App.getContext()).show(ResUtils.getString(R.string.please_choose_the_answer));
                return;
            }
        }
        llShow.setVisibility(View.GONE);
        Fragment fragment = getCurrentTabFragment();
        if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
            ((VideoClassTeacherScheduleVideoFragment) fragment).setIsShowKejian(false);
        }
        // 截图时需隐藏文档窗口
        fragmentLayout.setVisibility(View.GONE);
        final Bitmap cutBitmap = createCutBitmap();
        if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
            ((VideoClassTeacherScheduleVideoFragment) fragment).setIsShowKejian(true);
        }
        fragmentLayout.setVisibility(View.VISIBLE);

        new ExAsyncTask<RequestParams>() {
            @Override
            public RequestParams doInBackground() {
                RequestParams params = new RequestParams();
                try {
                    InputStream in;
                    // On API 14 and up the image is encoded as WEBP with 10 passed as the quality;
                    // older devices get a file named 123.jpg with 50 passed to ImageUtils.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        in = ImageUtils.bitmap2InputStream(cutBitmap, Bitmap.CompressFormat.WEBP, 10);
                        params.addBodyParameter("file", in, in.available(), "123.webp");
                        params.addBodyParameter("fileFileName", "123.webp");
                    } else {
                        in = ImageUtils.bitmap2InputStream(cutBitmap, 50);
                        params.addBodyParameter("file", in, in.available(), "123.jpg");
                        params.addBodyParameter("fileFileName", "123.jpg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public void onPostExecute(RequestParams result) {
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW,
                        result, new RequestCallBack<String>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                showLoadingDialog();
                            }

                            @Override
                            public void onFailure(HttpException erro,
                                                  String message) {
                                pushing = false;
                                dismissLoadingDialog();
                                ToastUtils.getInstance(
                                        getActivity())
                                        .show(ResUtils.getString(R.string.publish_failed));
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> res) {
                                pushing = false;
                                JsonProtocol jsonProtocol = new JsonProtocol(
                                        "pushImageSubject");
                                Log.d("kk", res.result);
                                jsonProtocol.put("img", res.result);
                                jsonProtocol.put("subjectType", getSubjectType());
                                jsonProtocol.put("answer", getSubjectAnswer());
                                if (pointId == null) {
                                    jsonProtocol.put("knowledgePoint", "");
                                } else {
                                    jsonProtocol.put("knowledgePoint", pointId);
                                    System.out.println("pointId:"+pointId);
                                }
                                ClazzConnection.getInstance(
                                        getActivity())
                                        .send(jsonProtocol);
                                mRadioGroup.clearSelected();
                            }
                        });
            }
        }.execute();
    }


    /**
     * 获取题目答案
     */
    public String getSubjectAnswer() {
        // Builds the answer from the controls that match TYPE. Single choice gives one letter,
        // multiple choice joins the ticked letters in A-D order (A and C ticked gives "AC"),
        // true/false gives one of two fixed strings. "S", an unset type or nothing checked gives
        // "".
        String DUOXUAN = "";
        if (TYPE.equals("C")) {// 单选题
            if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_a) {
                return "A";
            } else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_b) {
                return "B";
            } else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_c) {
                return "C";
            } else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_d) {
                return "D";
            }
        } else if (TYPE.equals("MC")) {// 多选项
            for (CheckBox ck : checkBoxs) {
                if (ck.isChecked()) {
                    int id = ck.getId();
                    if (id == R.id.ck_choice_a) {
                        DUOXUAN += "A";
                    } else if (id == R.id.ck_choice_b) {
                        DUOXUAN += "B";
                    } else if (id == R.id.ck_choice_c) {
                        DUOXUAN += "C";
                    } else if (id == R.id.ck_choice_d) {
                        DUOXUAN += "D";
                    }
                }
            }
            return DUOXUAN;
        } else if (TYPE.equals("J")) {
            if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_right) {
                return "正确";
            } else if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_cuo) {
                return "错误";
            }
        } else if (TYPE.equals("S")) {
            return "";
        }
        return "";
    }


    /**
     * 获取题目类型
     */
    public String getSubjectType() {
        // Maps the checked type button to "C", "MC", "S" or "J", or to "" when none is checked,
        // which sendData rejects.
        return rgType.getCheckedRadioButtonId() == R.id.rv_cut_danxuan ? "C"
                : rgType.getCheckedRadioButtonId() == R.id.rv_cut_duoxuan ? "MC"
                : rgType.getCheckedRadioButtonId() == R.id.rv_cut_jianda ? "S"
                : rgType.getCheckedRadioButtonId() == R.id.rv_cut_panduan ? "J" : "";
    }

    /**
     * @param id 通过id来控制界面的显示隐藏
     */
    private void ListenerChecked(int id) {
        // Shows only the answer controls that fit the chosen type and records its code in TYPE.
        // True/false also hides the C and D radio buttons, and single choice shows them again.
        if (id == R.id.rv_cut_danxuan) {
            TYPE = "C";
            llChoice.setVisibility(View.VISIBLE);
            rgAnser.setVisibility(View.VISIBLE);
            llDuoxuan.setVisibility(View.GONE);
            rb_c.setVisibility(View.VISIBLE);
            rb_d.setVisibility(View.VISIBLE);
            rg_panduan.setVisibility(View.GONE);

        } else if (id == R.id.rv_cut_duoxuan) {
            TYPE = "MC";
            llChoice.setVisibility(View.VISIBLE);
            llDuoxuan.setVisibility(View.VISIBLE);
            rgAnser.setVisibility(View.GONE);
            rg_panduan.setVisibility(View.GONE);

        } else if (id == R.id.rv_cut_panduan) {
            TYPE = "J";
            llChoice.setVisibility(View.VISIBLE);
            rg_panduan.setVisibility(View.VISIBLE);
            rgAnser.setVisibility(View.GONE);

            llDuoxuan.setVisibility(View.GONE);
            rb_c.setVisibility(View.GONE);
            rb_d.setVisibility(View.GONE);
        } else if (id == R.id.rv_cut_jianda) {
            TYPE = "S";
            rgAnser.setVisibility(View.GONE);
            llDuoxuan.setVisibility(View.GONE);
            llChoice.setVisibility(View.GONE);
            rg_panduan.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel clears the mode selection; Send runs sendData.
     */
    class MyCutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == llCancel) {
                mRadioGroup.clearSelected();
            } else if (v == llSend) {
                sendData();
            }
        }
    }

    /**
     * Only changes in the type group update the panel; answer groups are read when the question is
     * sent.
     */
    class MyCheckListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group == rgType)
                ListenerChecked(checkedId);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void changeCutRecordSubject(boolean cutMode) {
        if (cutMode) {
            mCutView = null;
            view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.cut_view_class, null);
            mCutView = (ExCutView) view.findViewById(R.id.cutView);
            llShow = (LinearLayout) view.findViewById(R.id.ll_show_tm);
            llChoice = (LinearLayout) view.findViewById(R.id.ll_choice_danswer);
            llDuoxuan = (LinearLayout) view.findViewById(R.id.ll_cut_duoxuan);
            llCancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
            llSend = (LinearLayout) view.findViewById(R.id.ll_send);

            llCancel.setOnClickListener(new MyCutClickListener());
            llSend.setOnClickListener(new MyCutClickListener());

            rgType = (RadioGroup) view.findViewById(R.id.rg_cut);
            rgAnser = (RadioGroup) view.findViewById(R.id.rg_anser);
            rg_panduan = (RadioGroup) view.findViewById(R.id.rg_panduan);
            rgType.setOnCheckedChangeListener(new MyCheckListener());

            rb_a = (RadioButton) view.findViewById(R.id.rb_cut_a);
            rb_b = (RadioButton) view.findViewById(R.id.rb_cut_b);
            rb_c = (RadioButton) view.findViewById(R.id.rb_cut_c);
            rb_d = (RadioButton) view.findViewById(R.id.rb_cut_d);

            cb_a = (CheckBox) view.findViewById(R.id.ck_choice_a);
            cb_b = (CheckBox) view.findViewById(R.id.ck_choice_b);
            cb_c = (CheckBox) view.findViewById(R.id.ck_choice_c);
            cb_d = (CheckBox) view.findViewById(R.id.ck_choice_d);

            checkBoxs = new ArrayList<>();
            checkBoxs.add(cb_a);
            checkBoxs.add(cb_b);
            checkBoxs.add(cb_c);
            checkBoxs.add(cb_d);
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent))
                    .addView(view);
            mCutView.setOnTouchListener(this);
            mCutView.setSeat(0, 0, 0, 0);
            mCutView.setSign(false);
        } else {
            resetCutView();
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent))
                    .removeView(view);
            getView().findViewById(android.R.id.tabcontent).requestLayout();
            getView().findViewById(android.R.id.tabcontent).postInvalidate();
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onDestroy() {
        // Stops socket callbacks, resets the shared push mode so later screens do not inherit it,
        // stops the handwriting timer and releases the drawing helper. The video fragment is
        // removed only while the activity is still alive.
        super.onDestroy();
        ClazzConnection.getInstance(App.getContext()).removeWSListener(this);
        PushModeUtils.getInstance().setPushMode(0);
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mHelper != null) {
            mHelper.close();
            mHelper.onDestroy();
            mHelper = null;
        }
        if (resizeFragment != null && getActivity().getSupportFragmentManager() != null && !((BaseActivity) getActivity()).isDead())
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(resizeFragment).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        // Closes and rebuilds the drawing surface in the existing container and applies the same
        // pen settings as handwriting mode. If the container is visible and onPause saved a
        // drawing, that drawing is loaded and the path is cleared.
        super.onResume();
        if (mHelper != null && mWriteView != null) {
            mHelper.close();
            mHelper.createSurfaceView(getActivity(), mWriteView, new Bundle());
            mHelper.setCommand("splines");
            mHelper.setZoomEnabled(false);
            mHelper.setLineColor(PaintColorUtils.getInstance(getActivity()).getClassColor());
            mHelper.startUndoRecord(PATH + "/undo/");
            if (mWriteView.getVisibility() == View.VISIBLE && mSavedSvgFilePath != null) {
                mHelper.loadFromFile(mSavedSvgFilePath);
                mSavedSvgFilePath = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedSvgName = UUID.randomUUID().toString() + ".vg";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible drawing to the app save folder; the path is kept only if saving
        // succeeded, so onResume never loads a failed save.
        if (mHelper != null && mWriteView != null && mWriteView.getVisibility() == View.VISIBLE) {
            String path = new File(App.getSaveFolder(), mSavedSvgName).getAbsolutePath();
            if (mHelper.saveToFile(path))
                mSavedSvgFilePath = path;
        }
    }

    /**
     * Chooses what pushHandout sends: the whole tab content in mode 0 and in unlisted modes, the
     * marked rectangle in TYPE_JIANDA (null if none was drawn), and the drawing snapshot in
     * TYPE_PANDUAN.
     */
    protected Bitmap onCreatePushBitmap() {
        Bitmap bitmap;
        if (selection == 0) {
            bitmap = createViewBitmap(mTabContent);
        } else {
            if (selection == TYPE_JIANDA) {
                bitmap = createCutBitmap();
            } else if (selection == TYPE_PANDUAN) {
                bitmap = mHelper.snapshot();
            } else {
                bitmap = createViewBitmap(mTabContent);
            }
        }
        return bitmap;
    }

    /**
     * Returns null until a drag has set a positive width and height. Otherwise it renders the
     * whole decor view into an ARGB_8888 bitmap, crops the rectangle and recycles the full-size
     * copy. The rectangle must lie within the decor view, since Bitmap.createBitmap rejects one
     * that runs past its edges.
     */
    private Bitmap createCutBitmap() {
        Bitmap bitmap = null;
        if (mWidth > 0 && mHeight > 0) {
            View view = getActivity().getWindow().getDecorView();
            invalidateView(view);
            Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            view.draw(canvas);
            bitmap = Bitmap.createBitmap(bm, mStartRowX, mStartRowY + mFrameTop, mWidth, mHeight);
            bm.recycle();
        }
        return bitmap;
    }

    @Override
    protected void notifyScreenLocked(boolean locked) {
        super.notifyScreenLocked(locked);
        mScreenLock.setSelected(locked);
    }

    @Override
    public void onClick(View v) {
        if (v == mTitleLayout) {
            if (llShow != null && llShow.getVisibility() == View.VISIBLE) {
                llShow.setVisibility(View.GONE);
            }
            pushHandout(false);
        } else if (v == mBack) {
            getActivity().onBackPressed();
        } else if (v == mEraser) {
            if (mEraser.isSelected()) {
                mEraser.setSelected(false);
                mHelper.setCommand("splines");
            } else {
                mEraser.setSelected(true);
                mHelper.setCommand("erase");
            }
        } else if (v == mScreenLockLayout) {
            if (!isLock) {
                mScreenLockLayout.setAddStatesFromChildren(true);
                isLock = true;
            } else {
                mScreenLockLayout.setDuplicateParentStateEnabled(false);
                isLock = false;
            }
            lockScreen(isLock);
        } else if (v == boardLinkLayout) {
            if (!isBoardLink) {
                showBoardLinkPopWindow();
            } else {
                closeBoardLink();
            }
        }
    }

    /**
     * Starts a new timer that first runs after 4 s and then every 4 s on a background thread. Each
     * run sends the handwriting content only if it changed since the last send.
     */
    private void periodBoardLink() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final String content = mHelper.getContent();
                    if (!content.equals(contentBefore)) {
                        try {
                            String compress = GZIP.compress(content);
                            // Content whose compressed form is under 11000 characters is sent and
                            // becomes contentBefore; a 10999-character result is sent, but one of
                            // 11000 is not. When the result is too large, isFirst is cleared and
                            // contentBefore stays unchanged, so the next run tries again.
                            if (compress.length() < 11000) {
                                JsonProtocol send_hand_write = new JsonProtocol("send_hand_write");
                                send_hand_write.put("writeContent", compress);
                                ClazzConnection.getInstance(getActivity()).send(send_hand_write);
                                contentBefore = content;
                                if (!isFirst)
                                    isFirst = true;
                            } else {
                                isFirst = false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 4000, 4000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for confirmation; only the left button does anything. It pushes the screen once more
     * while isBoardLink is still true, removes the blank page if one was used, leaves handwriting
     * mode, stops the timer and sends "close_hand_write".
     */
    private void closeBoardLink() {
        showPromptDialog(ResUtils.getString(R.string.do_want_to_close_whiteboard_interaction), true, new ExDialogUtils.OnDiaLogClickListener() {
            @Override
            public void onRightButtonClick(AlertDialog dialog) {
            }

            @Override
            public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {
            }

            @Override
            public void onLeftButtonClick(AlertDialog dialog) {
                ((RadioText) mRadioGroup.getChildAt(1)).setVisibility(View.GONE);
                if (isBoardLink) {
                    pushHandout(false);
                }
                if (isKongBai) {
                    ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).removeView(whiteboard);
                    getView().findViewById(android.R.id.tabcontent).requestLayout();
                    getView().findViewById(android.R.id.tabcontent).postInvalidate();
                }
                isKongBai = false;
                if (selection != 0) {
                    mRadioGroup.clearSelected();
                }
                boardLinkLayout.setSelected(false);
                isBoardLink = false;
                if (mTimer != null) {
                    try {
                        mTimer.cancel();
                        mTimer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ClazzConnection.getInstance(getActivity()).send(new JsonProtocol("close_hand_write"));
            }

            @Override
            public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {
            }
        });
    }

    private void lockScreen(boolean lock) {
        // Sends the lock state as a Boolean under "screen_lock".
        JsonProtocol protocol = new JsonProtocol("screen_lock");
        protocol.put("screen_lock", Boolean.valueOf(lock));
        ClazzConnection.getInstance(getActivity()).send(protocol);
    }

    @SuppressLint("NewApi")
    private void pushHandout(final boolean toBoard) {
        if (pushing) return;
        pushing = true;
        Fragment fragment = getCurrentTabFragment();
        if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
            ((VideoClassTeacherScheduleVideoFragment) fragment).setIsShowKejian(false);
        }
        // 截图时需隐藏课件
        fragmentLayout.setVisibility(View.GONE);
        final Bitmap bitmap = onCreatePushBitmap();
        fragmentLayout.setVisibility(View.VISIBLE);
        if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
            ((VideoClassTeacherScheduleVideoFragment) fragment).setIsShowKejian(true);
        }
        if (isShowTimu && (llShow != null && llShow.getVisibility() == View.GONE)) {
            llShow.setVisibility(View.VISIBLE);
        }
        if (bitmap == null) {
            pushing = false;
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.publish_failed));
        } else {
            new ExAsyncTask< RequestParams >() {

                @Override
                public RequestParams doInBackground() {
                    RequestParams params = new RequestParams();
                    try {
                        InputStream in;
                        // Same encoding as sendData, except that the older-device path passes 75
                        // instead of 50.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            in = ImageUtils.bitmap2InputStream(bitmap, Bitmap.CompressFormat.WEBP, 10);
                            params.addBodyParameter("file", in, in.available(), "123.webp");
                            params.addBodyParameter("fileFileName", "123.webp");
                        } else {
                            in = ImageUtils.bitmap2InputStream(bitmap, 75);
                            params.addBodyParameter("file", in, in.available(), "123.jpg");
                            params.addBodyParameter("fileFileName", "123.jpg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;

                }

                @Override
                public void onPostExecute(RequestParams params) {
                    HttpUtils http = new HttpUtils();
                    http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack< String >() {

                        @Override
                        public void onFailure(HttpException erro, String message) {
                            pushing = false;
                            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.publish_failed));
                        }

                        @Override
                        public void onSuccess(ResponseInfo< String > res) {
                            pushing = false;
                            JsonProtocol protocol = new JsonProtocol("pushHandout");
                            protocol.put("url", res.result);
                            // "toBoard" is added only when requested; every call in this class
                            // passes false.
                            if (toBoard) {
                                protocol.put("toBoard", true);
                            }
                            ClazzConnection.getInstance(getActivity()).send(protocol);
                        }
                    });
                }

            }.execute();
        }
    }


    /**
     * Zeroes the capture rectangle so createCutBitmap returns null until a new drag is finished.
     */
    private void resetCutView() {
        mStartRowX = 0;
        mStartRowY = 0;
        mStartX = 0;
        mStartY = 0;
        mMoveX = 0;
        mMoveY = 0;
        mFrameTop = 0;
        mWidth = 0;
        mHeight = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 100) {
            String result = data.getStringExtra("result");
            if (result.startsWith("http://") || result.startsWith("www.")) {
                startFragment(new NoActionWebViewFragment(result) {
                    @Override
                    public boolean refreshable() {
                        return false;
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
