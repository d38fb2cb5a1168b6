/*
 * Runs the teacher's in-class recording screen on top of the tabbed video class host. It starts a
 * recording service after a delay, and a toolbar radio group switches between a plain mode, a
 * handwriting overlay drawn through an IViewHelper surface, and a question mode. In question mode
 * the teacher drags a rectangle on a cut view and tags the cropped image with a question type and
 * answer. The chosen mode is kept both in the local selection field and in the shared
 * PushModeUtils singleton, and onModeChanged adds or removes overlay views inside the tab content
 * to match. Pushing renders a bitmap for the current mode, compresses it in a background task,
 * uploads it by HTTP POST and sends the returned URL over ClazzConnection as a JSON message.
 * Lifecycle callbacks save and reload handwriting across pause and resume, and stop the recording
 * service on destroy.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PaintColorUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.StatusBarCompat;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExCutView;
import com.valdavio.littleant.widget.RadioText;
import com.valdavio.littleant.widget.RadioTextGroup;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import rhcad.touchvg.IViewHelper;
import rhcad.touchvg.ViewFactory;

/**
 * The Intent arrives through the constructor rather than through fragment arguments, so this lint
 * rule is suppressed.
 */
@SuppressLint("ValidFragment")
public class RecordClassTabHostFragmentImpl extends VideoClassTabHostFragment implements View.OnTouchListener, View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * Undo records for the handwriting surface are written under PATH + "/undo/" each time
     * handwriting is set up.
     */
    @SuppressLint("SdCardPath")
    private static final String PATH = "/mnt/sdcard/LittleAnt/Notes/";    //涂鸦所在的文件夹路径
    /**
     * These four values serve as mode indices in onModeChanged and onCreatePushBitmap: 0 is the
     * plain mode with no overlay, 1 is the full-area cut overlay, 2 is handwriting and 3 is the
     * question cut layout.
     */
    private final static int TYPE_DANXUAN = 0;//涂鸦:单选
    private final static int TYPE_DUOXUAN = 1;//涂鸦:多选
    private final static int TYPE_PANDUAN = 2;//涂鸦:判断
    private final static int TYPE_JIANDA = 3;//涂鸦:简答
    private ExCutView mCutView;
    /**
     * Raw screen coordinates of the crop origin, with mFrameTop subtracted from Y; createCutBitmap
     * adds mFrameTop back when it crops the decor view.
     */
    private int mStartRowX;    //截图的初始X坐标和Y坐标
    private int mStartRowY;
    /**
     * View-local coordinates of the drag start and current point, passed to setSeat so the cut
     * view can draw the rectangle.
     */
    private int mStartX; //拖动时相对于截图视图的坐标
    private int mStartY;
    private int mMoveX;
    private int mMoveY;
    /**
     * Set only on ACTION_UP and zeroed on ACTION_DOWN, so createCutBitmap yields a crop only after
     * a finished drag with nonzero size.
     */
    private int mWidth;  //截图的宽度和高度
    private int mHeight;
    private int mFrameTop;  //去掉标题栏的状态栏高度
    private ViewGroup mWriteView;                       //手写板的界面
    private RadioTextGroup mRadioGroup;
    private TextView mScreenLock;
    private LinearLayout mScreenLockLayout;
    private LinearLayout mTitleLayout;
    /**
     * Toggled by taps on the lock layout, then sent to the class connection by lockScreen.
     */
    private boolean isLock = false;
    private View mBack;
    private View mEraser;
    /**
     * Guards pushHandout against overlapping uploads; it is cleared on a null bitmap and in both
     * upload callbacks.
     */
    private boolean pushing = false;
    /**
     * Last tab tag accepted while not drawing; onTabChanged switches back to it while handwriting
     * is active.
     */
    private String mCurrentTabTag;
    private String pointId;
    private BaseFragment resizeFragment;
    private Intent intent;

    /**
     * Passes the tag "recordScreen" to the host and keeps the Intent.
     */
    public RecordClassTabHostFragmentImpl(Intent intent) {
        super(intent, "recordScreen");
        this.intent = intent;
    }

    /**
     * Created when the field is initialised; onDestroy closes it and sets it to null, which is why
     * later uses check it for null.
     */
    private IViewHelper mHelper = ViewFactory.createHelper();

    /**
     * mEraser and mRadioGroup are assigned in buildActioinButton, so the action bar must already
     * be inflated when this runs.
     */
    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        StatusBarCompat.compat(getActivity(), Color.parseColor("#333333"), 1);
        setTitle("上课中");
        mEraser.setOnClickListener(this);
        initModelView();
        addOnBroadcastRecieverListener(this);
        fragmentLayout.setVisibility(View.GONE);
        // The service starts 1500 ms after preparation, with start=true and the push URL as "mid"
        // only when mPushUrl is non-empty.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Implicit action limited to this app's package; onDestroy stops the service with
                // an Intent of the same form.
                Intent intent = new Intent("classRecord").setPackage(getActivity().getPackageName());
                intent.putExtra("start", true);
                if (mPushUrl != null && !mPushUrl.equals("")) {
                    intent.putExtra("mid", mPushUrl);
                }
                getActivity().startService(intent);
            }
        }, 1500);
    }

    /**
     * Mirrors the toolbar mode: 0 when nothing is selected, 2 for handwriting, 3 for the question
     * tab.
     */
    private int selection = 0;
    /**
     * True only in handwriting mode; while true, onTabChanged refuses tab switches.
     */
    private boolean isDraw = false;
    /**
     * Question type code ("C", "MC", "J", "S" or empty), set from the type radio group and read by
     * getSubjectAnswer.
     */
    private String TYPE = "";


    /**
     * True while the question tab is selected; pushHandout uses it to show the question panel
     * again after a capture.
     */
    boolean isShowTimu = false;

    /**
     * Wires the toolbar group: a selection sets the mode, a cancel returns to mode 0, and the
     * click hook can take over one button.
     */
    private void initModelView() {
        mRadioGroup.setOnCheckedChangedListener(new RadioTextGroup.OnCheckedChangedListener() {

            @Override
            public void onSelectedChanged(RadioText rb) {
                int id = rb.getId();
                // A selected id that matches neither button leaves selection, isDraw and the mode
                // unchanged.
                if (id == com.valdavio.littleant.teacher.R.id.hands_write) {
                    selection = 2;
                    isDraw = true;
                    onModeChanged(2);
                } else if (id == R.id.recordSubject) {
                    selection = 3;
                    onModeChanged(3);
                    isShowTimu = true;
                    isDraw = false;
                }
            }

            @Override
            public void onSelectedCanceled(RadioText rb) {
                // Mode 0 turns off every overlay, which also clears the handwriting shapes.
                selection = 0;
                onModeChanged(TYPE_DANXUAN);
                isShowTimu = false;
                isDraw = false;
            }

            @Override
            public boolean onRadioClicked(RadioText rb) {
                boolean ret = false;
                // On the "gongping" tab a tap on the handwriting button clears any active mode and
                // opens a context menu instead of entering handwriting; only this case returns
                // true.
                if (getCurrentTabTag().equals("gongping") && rb.getId() == com.valdavio.littleant.teacher.R.id.hands_write) {
                    if (selection != TYPE_DANXUAN) {
                        mRadioGroup.clearSelected();
                    }
                    rb.setOnCreateContextMenuListener(RecordClassTabHostFragmentImpl.this);
                    rb.showContextMenu();
                    ret = true;
                }
                return ret;
            }
        });
    }

    /**
     * The handwriting menu is inflated only for the handwriting button, so other views get just
     * what the host adds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == com.valdavio.littleant.teacher.R.id.hands_write) {
            getActivity().getMenuInflater().inflate(com.valdavio.littleant.teacher.R.menu.menu_shouxie, menu);
        }
    }

    /**
     * Both note items save a snapshot of the tab content under a random UUID name and open
     * NotesFragment with that name. They differ only in the third argument (true for the first
     * item, false for the second); any other item returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_baiye_class) {
            String name = UUID.randomUUID().toString();
            //保存图片
            saveBitmap(createViewBitmap(mTabContent), name);
            startFragment(new NotesFragment(name, mVid, true));
            ret = true;
        } else if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_dangqianye_class) {
            String name2 = UUID.randomUUID().toString();
            saveBitmap(createViewBitmap(mTabContent), name2);
            startFragment(new NotesFragment(name2, mVid, false));
            ret = true;
        }
        return ret;
    }

    /**
     * Touch Layout事件
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On down, the raw coordinates start the crop and the local ones start the drawn
        // rectangle; width and height are reset so a half-finished drag cannot be cropped.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 设置开始宽高
            mStartRowX = (int) event.getRawX();
            mStartRowY = (int) event.getRawY() - mFrameTop;
            mStartX = (int) event.getX();
            mStartY = (int) event.getY();

            // 设置结束宽高
            mWidth = 0;
            mHeight = 0;
            mMoveX = (int) event.getX();
            mMoveY = (int) event.getY();
            // Start and end are equal here, so the rectangle drawn at touch-down has zero size.
            mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
            mCutView.postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mMoveX = (int) event.getX();
            mMoveY = (int) event.getY();
            mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
            mCutView.postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 设置结束宽高
            mWidth = Math.abs((int) event.getRawX() - mStartRowX);
            // Example with mFrameTop 0: down at raw (300,500) and up at (100,650) give width 200
            // and height 150. X is before the start, so mStartRowX becomes 100; Y is after it, so
            // mStartRowY stays 500, and the crop covers (100,500) with size 200x150.
            mHeight = Math.abs((int) event.getRawY() - mFrameTop - mStartRowY);
            // 如果用户向左或向上拖动，结束xy值比开始xy值小
            if (event.getRawX() < mStartRowX)
                mStartRowX = (int) event.getRawX();
            // The raw Y is compared with mStartRowY, which already has mFrameTop subtracted; the
            // two are on the same scale only while mFrameTop is 0.
            if (event.getRawY() < mStartRowY)
                mStartRowY = (int) event.getRawY() - mFrameTop;
        }
        // 截屏划圈时拦截事件，不下发，以免触发其他事件
        return !mCutView.isSign();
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

    /**
     * While drawing, the requested tag is dropped and the stored tag is selected again, so the
     * handwriting layer stays over the same tab. Otherwise the tag is stored, any active mode is
     * cleared and the view is rebuilt before the host switches tabs.
     */
    @Override
    public void onTabChanged(String tag) {
        if (isDraw) {
            tag = getmCurrentTabTag();
            setCurrentTabByTag(tag);
        } else {
            setmCurrentTabTag(tag);
            if (selection != TYPE_DANXUAN) {
                mRadioGroup.clearSelected();
            }
            recreateView();
            super.onTabChanged(tag);
        }
    }

    @Override
    protected ViewGroup onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
        return buildActioinButton(inflater, container);
    }

    /**
     * Inflates the custom action bar and keeps the views that onClick compares against; the title,
     * back, lock layout and eraser clicks all route to this fragment's onClick.
     */
    private ViewGroup buildActioinButton(LayoutInflater inflater, ViewGroup container) {
        ViewGroup group = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_in_recordclass_actionbar, container, false);
        mTitleLayout = (LinearLayout) group.findViewById(com.valdavio.littleant.teacher.R.id.title_layout);
        mBack = group.findViewById(com.valdavio.littleant.teacher.R.id.logo_container);
        mScreenLock = (TextView) group.findViewById(R.id.screen_lock);
        mScreenLockLayout = (LinearLayout) group.findViewById(com.valdavio.littleant.teacher.R.id.screen_lock_layout);
        mScreenLockLayout.setOnClickListener(this);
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

    /**
     * With a mode active, back clears the toolbar selection and reports the press as handled; only
     * in mode 0 does the host handle back.
     */
    @Override
    public boolean back() {
        boolean ret = false;
        if (selection != TYPE_DANXUAN) {
            mRadioGroup.clearSelected();
            ret = true;
        } else {
            ret = super.back();
        }
        return ret;
    }

    /**
     * Back is intercepted whenever the shared push mode is non-zero.
     */
    @Override
    public boolean intercepteBack() {
        return PushModeUtils.getInstance().getPushMode() != 0;
    }

    /**
     * Does nothing when the shared mode already equals index, so the singleton must stay in step
     * with the views; onDestroy resets it to 0 for that reason. Each index turns on at most one
     * overlay and turns the others off, with 0 turning all off. Any index is stored afterwards,
     * even one outside 0 to 3 that changes no view.
     */
    private void onModeChanged(int index) {
        if (PushModeUtils.getInstance().getPushMode() == index) {
            return;
        }
        int i = index;
        if (i == TYPE_DANXUAN) {
            changeCutMode(false);
            changeHandsWriteMode(false);
            changeCutRecordSubject(false);
        } else if (i == TYPE_DUOXUAN) {
            changeCutMode(true);
            changeHandsWriteMode(false);
            changeCutRecordSubject(false);
        } else if (i == TYPE_PANDUAN) {
            changeCutMode(false);
            changeHandsWriteMode(true);
            changeCutRecordSubject(false);
        } else if (i == TYPE_JIANDA) {
            changeCutMode(false);
            changeCutRecordSubject(true);
            changeHandsWriteMode(false);
        }
        PushModeUtils.getInstance().setPushMode(index);
    }

    /**
     * On enable, a new full-size cut view is added to the tab content with this fragment as its
     * touch listener. On disable, the crop fields are zeroed and the cut view is removed before
     * the tab content is laid out and redrawn.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void changeCutMode(boolean cutMode) {
        if (cutMode) {
            mCutView = null;
            mCutView = new ExCutView(getActivity());
            mCutView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(mCutView);
            mCutView.setOnTouchListener(this);
            //设置初始值为0，去掉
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
     * The existing write view is reused only if the helper still has a core view; otherwise a new
     * FrameLayout is added to the tab content and a surface is built in it. Both paths then set
     * pen command, zoom, colour and undo recording. Turning off wipes the shapes, hides the layer
     * and deselects the eraser.
     */
    private void changeHandsWriteMode(boolean handsWrite) {
        if (handsWrite) {
            if (mWriteView != null && mHelper.coreView() != null) {
                mWriteView.setVisibility(View.VISIBLE);
                mWriteView.bringToFront();
            } else {
                mWriteView = new FrameLayout(getActivity());
                mTabContent.addView(mWriteView);
                mHelper.createSurfaceView(getActivity(), mWriteView, new Bundle());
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

    /**
     * Root of the inflated question layout, added to the tab content in mode 3 and removed when
     * that mode ends.
     */
    View view;
    private LinearLayout llShow;
    private LinearLayout llChoice;
    private RadioGroup rgType;//选题，单选，多选，判断，简答
    private RadioGroup rgAnser;//选择答案
    private RadioGroup rg_panduan;//判断：正确、错误
    private RadioButton rb_a;
    private RadioButton rb_b;
    private RadioButton rb_c;
    private RadioButton rb_d;
    private LinearLayout llDuoxuan;
    private CheckBox cb_a;
    private CheckBox cb_b;
    private CheckBox cb_c;
    private CheckBox cb_d;
    private LinearLayout llCancel;
    private LinearLayout llSend;
    private ArrayList<CheckBox> checkBoxs;

    /**
     * The first crop only checks that a selection exists. The panel is then hidden and the
     * courseware display switched off while a second crop is taken, so neither appears in the
     * uploaded image. The type must be chosen, and an answer too for every type except "S".
     */
    private void sendData() {
        Bitmap bitmap = createCutBitmap();
        if (bitmap == null) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.no_screenshots));
        } else {
            // A missing type stops here without reaching the upload, and so does a missing answer
            // below.
            if ("".equals(getSubjectType())) {
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.please_select_topic_type));
                return;
            } else {
                TYPE = getSubjectType();
            }
            if (!getSubjectType().equals("S")) {//只有简答不用保证选出答案
                if (getSubjectAnswer().equals("")) {
                    ToastUtils.getInstance(App.getContext()).show(ResUtils.getString(R.string.please_choose_the_answer));
                    return;
                }
            }
            llShow.setVisibility(View.GONE);
            final Fragment fragment = getCurrentTabFragment();
            if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
                VideoClassTeacherScheduleVideoFragment classfragment = (VideoClassTeacherScheduleVideoFragment) fragment;
                classfragment.setIsShowKejian(false);
            }
            // Taken after llShow is hidden and before the courseware flag is restored; moving
            // these lines would change what the crop contains.
            final Bitmap cutBitmap = createCutBitmap();
            if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
                VideoClassTeacherScheduleVideoFragment classfragment = (VideoClassTeacherScheduleVideoFragment) fragment;
                classfragment.setIsShowKejian(true);
            }

            // Compression runs in doInBackground; if it throws, the trace is printed and the
            // params go out without a file part.
            new ExAsyncTask<RequestParams>() {
                @Override
                public RequestParams doInBackground() {
                    // On API 14 and above the image is sent as WEBP at quality 10, otherwise as
                    // JPEG at quality 50, with the fixed file name "123".
                    RequestParams params = new RequestParams();
                    try {
                        InputStream is;
                        if (Build.VERSION.SDK_INT >= 14) {
                            is = ImageUtils.bitmap2InputStream(cutBitmap, Bitmap.CompressFormat.WEBP, 10);
                            params.addBodyParameter("file", is, is.available(), "123" + ".webp");
                            params.addBodyParameter("fileFileName", "123" + ".webp");
                        } else {
                            is = ImageUtils.bitmap2InputStream(cutBitmap, 50);
                            params.addBodyParameter("file", is, is.available(), "123" + ".jpg");
                            params.addBodyParameter("fileFileName", "123" + ".jpg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;
                }

                @Override
                public void onPostExecute(RequestParams params) {
                    HttpUtils http = new HttpUtils();
                    http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showLoadingDialog();
                        }

                        @Override
                        public void onFailure(HttpException erro, String message) {
                            pushing = false;
                            dismissLoadingDialog();
                            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.push_failure));
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> res) {
                            // Type and answer are read again from the widgets when the callback
                            // runs, not from the moment of sending; the knowledge point falls back
                            // to an empty string when pointId is null.
                            pushing = false;
                            JsonProtocol protocol = new JsonProtocol("pushImageSubject");
                            Log.d("kk", res.result);
                            //图片地址
                            protocol.put("img", res.result);
                            //题的类型
                            protocol.put("subjectType", getSubjectType());
                            //选择答案
                            protocol.put("answer", getSubjectAnswer());
                            if (pointId == null) {
                                protocol.put("knowledgePoint", "");
                            } else {
                                protocol.put("knowledgePoint", pointId);
                                System.out.println("pointId:" + pointId);
                            }
                            ClazzConnection.getInstance(getActivity()).send(protocol);
                            mRadioGroup.clearSelected();
                        }
                    });
                }
            }.execute();
        }
    }

    /**
     * Switches on TYPE rather than on the type group. Example: with "MC" and boxes A and C
     * checked, the loop builds "AC" in list order A, B, C, D. "S", an unknown type or no choice
     * all return an empty string.
     */
    public String getSubjectAnswer() {
        if (TYPE.equals("C")) {//单选 有A B C D
            if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_a) {
                return "A";
            } else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_b) {
                return "B";
            } else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_c) {
                return "C";
            } else if (rgAnser.getCheckedRadioButtonId() == R.id.rb_cut_d) {
                return "D";
            }
        } else if (TYPE.equals("MC")) {//多选
            // The order of checkBoxs fixes the letter order of the result, whatever order the
            // boxes were ticked in.
            String DUOXUAN = "";
            for (CheckBox ck : checkBoxs) {
                boolean ischeck = ck.isChecked();
                if (ischeck) {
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
        } else if (TYPE.equals("J")) {//判断 有正确 错误
            if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_right) {
                return "正确";
            } else if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_cuo) {
                return "错误";
            }
        } else if (TYPE.equals("S")) {//简答
            return "";
        }
        return "";
    }

    /**
     * Maps the checked type button to its code, and returns an empty string when none is checked,
     * which sendData treats as no type chosen.
     */
    public String getSubjectType() {
        if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_danxuan) {
            return "C";
        } else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_duoxuan) {
            return "MC";
        } else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_jianda) {
            return "S";
        } else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_panduan) {
            return "J";
        }

        return "";

    }


    /**
     * Sets TYPE and shows only the answer widgets that fit the type: radio A–D for "C", check
     * boxes for "MC", right/wrong for "J", none for "S".
     */
    private void ListenerChecked(int checkId) {
        if (checkId == R.id.rv_cut_danxuan) {
            //单选，有A B C D四个答案支持选择
            TYPE = "C";
            llChoice.setVisibility(View.VISIBLE);
            rgAnser.setVisibility(View.VISIBLE);
            llDuoxuan.setVisibility(View.GONE);
            rb_c.setVisibility(View.VISIBLE);
            rb_d.setVisibility(View.VISIBLE);
            rg_panduan.setVisibility(View.GONE);
        } else if (checkId == R.id.rv_cut_duoxuan) {
            //多选，有A B C D四个答案支持选择

            TYPE = "MC";
            llChoice.setVisibility(View.VISIBLE);
            llDuoxuan.setVisibility(View.VISIBLE);
            rgAnser.setVisibility(View.GONE);
            rg_panduan.setVisibility(View.GONE);
        } else if (checkId == R.id.rv_cut_panduan) {
            //判断，有正确，错误可以选择
            TYPE = "J";
            llChoice.setVisibility(View.VISIBLE);
            rg_panduan.setVisibility(View.VISIBLE);
            rgAnser.setVisibility(View.GONE);
            llDuoxuan.setVisibility(View.GONE);
            // "J" hides options C and D; "C" shows them again, so switching back restores all
            // four.
            rb_c.setVisibility(View.GONE);
            rb_d.setVisibility(View.GONE);
        } else if (checkId == R.id.rv_cut_jianda) {
            //简答，不用选择答案
            TYPE = "S";
            rgAnser.setVisibility(View.GONE);
            llDuoxuan.setVisibility(View.GONE);
            llChoice.setVisibility(View.GONE);
            rg_panduan.setVisibility(View.GONE);
        }
    }


    /**
     * On enable, the question layout is inflated and mCutView is replaced by the cut view inside
     * it, so onTouch and createCutBitmap work on that one. On disable, the crop fields are zeroed
     * and the whole layout is removed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void changeCutRecordSubject(boolean cutMode) {
        if (cutMode) {
            mCutView = null;
            //截图布局
            view = LayoutInflater.from(getActivity()).inflate(R.layout.cut_view_class, null);
            // The answer widgets and checkBoxs are rebuilt on every entry into question mode, so
            // earlier answers do not carry over.
            mCutView = (ExCutView) view.findViewById(R.id.cutView);
            llShow = (LinearLayout) view.findViewById(R.id.ll_show_tm);
            llChoice = (LinearLayout) view.findViewById(R.id.ll_choice_danswer);
            llDuoxuan = (LinearLayout) view.findViewById(R.id.ll_cut_duoxuan);


            llCancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
            llSend = (LinearLayout) view.findViewById(R.id.ll_send);
            llCancel.setOnClickListener(new MyCutClickListener());
            llSend.setOnClickListener(new MyCutClickListener());
            //题目的类型
            rgType = (RadioGroup) view.findViewById(R.id.rg_cut);
            //答案的选择
            rgAnser = (RadioGroup) view.findViewById(R.id.rg_anser);
            //判断的答案选择
            rg_panduan = (RadioGroup) view.findViewById(R.id.rg_panduan);
            rgType.setOnCheckedChangeListener(new MyCheckListener());

            rb_a = (RadioButton) view.findViewById(R.id.rb_cut_a);
            rb_b = (RadioButton) view.findViewById(R.id.rb_cut_b);
            rb_c = (RadioButton) view.findViewById(R.id.rb_cut_c);
            rb_d = (RadioButton) view.findViewById(R.id.rb_cut_d);
            //多选
            cb_a = (CheckBox) view.findViewById(R.id.ck_choice_a);
            cb_b = (CheckBox) view.findViewById(R.id.ck_choice_b);
            cb_c = (CheckBox) view.findViewById(R.id.ck_choice_c);
            cb_d = (CheckBox) view.findViewById(R.id.ck_choice_d);
            checkBoxs = new ArrayList<CheckBox>();
            checkBoxs.add(cb_a);
            checkBoxs.add(cb_b);
            checkBoxs.add(cb_c);
            checkBoxs.add(cb_d);

            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(view);
            // The crop starts empty; no crop exists until a drag on this view ends.
            mCutView.setOnTouchListener(this);
            //设置初始值为0，去掉
            mCutView.setSeat(0, 0, 0, 0);
            mCutView.setSign(false);
        } else {
            resetCutView();
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).removeView(view);
            getView().findViewById(android.R.id.tabcontent).requestLayout();
            getView().findViewById(android.R.id.tabcontent).postInvalidate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The singleton outlives this fragment, so resetting it to 0 keeps the next instance's
        // onModeChanged from treating its first mode change as already applied.
        PushModeUtils.getInstance().setPushMode(0);
        if (mHelper != null) {
            mHelper.close();
            mHelper.onDestroy();
            mHelper = null;
        }
        //移除掉之前创建的resizeFragment
        if (resizeFragment != null && getActivity().getSupportFragmentManager() != null && !((BaseActivity) getActivity()).isDead()) {
            // The extra fragment is removed only while the activity still has a fragment manager
            // and is not dead; commitAllowingStateLoss lets the removal go through after state has
            // been saved.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(resizeFragment)
                    .commitAllowingStateLoss();
        }
        // Stops the recording service started in onActivityPrepared and restores the status bar
        // colour.
        getActivity().stopService(new Intent("classRecord").setPackage(getActivity().getPackageName()));
        StatusBarCompat.compat(getActivity(), Color.parseColor("#ffffff"), 0);
    }

    /**
     * The drawing surface is rebuilt on every resume once a write view exists, with the same pen,
     * zoom, colour and undo settings used in changeHandsWriteMode.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHelper != null && mWriteView != null) {
            mHelper.close();
            mHelper.createSurfaceView(getActivity(), mWriteView, new Bundle());
            mHelper.setCommand("splines");
            mHelper.setZoomEnabled(false);
            mHelper.setLineColor(PaintColorUtils.getInstance(getActivity()).getClassColor());
            mHelper.startUndoRecord(PATH + "/undo/");
            // The drawing saved in onPause is loaded only when the layer is visible, and the path
            // is then cleared so it loads once.
            if (mWriteView.getVisibility() == View.VISIBLE && mSavedSvgFilePath != null) {
                mHelper.loadFromFile(mSavedSvgFilePath);
                mSavedSvgFilePath = null;
            }
        }
    }

    private String mSavedSvgName;
    private String mSavedSvgFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One file name per fragment instance; every onPause writes to this same name, so each
        // save overwrites the last.
        mSavedSvgName = UUID.randomUUID().toString() + ".vg";
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHelper != null && mWriteView != null && mWriteView.getVisibility() == View.VISIBLE) {
            final String path = new File(App.getSaveFolder(), mSavedSvgName).getAbsolutePath();
            boolean ret = mHelper.saveToFile(path);
            // The path is kept only when the save succeeds, so a failed save leads to no reload on
            // resume.
            if (ret) {
                mSavedSvgFilePath = path;
            }
        }
    }

    /**
     * Selection 0 and any value not handled below capture the tab content, 3 uses the dragged crop
     * (null without a finished drag), and 2 takes the helper's snapshot.
     */
    protected Bitmap onCreatePushBitmap() {
        Bitmap bitmap = null;
        if (selection == TYPE_DANXUAN) {
            bitmap = createViewBitmap(mTabContent);
        } else if (selection == TYPE_JIANDA) {
            bitmap = createCutBitmap();
        } else if (selection == TYPE_PANDUAN) {
            bitmap = mHelper.snapshot();
        } else {
            bitmap = createViewBitmap(mTabContent);
        }
        return bitmap;
    }

    /**
     * 创建截取的bitmap
     */
    private Bitmap createCutBitmap() {
        // The whole decor view is drawn into a full-size ARGB bitmap and then cropped; mFrameTop
        // is added back to Y. With the earlier example the crop is (100, 500) with size 200x150.
        Bitmap bmp = null;
        if (mWidth > 0 && mHeight > 0) {
            View content = getActivity().getWindow().getDecorView();

            invalidateView(content);
            Bitmap totalBitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(totalBitmap);
            content.draw(canvas);
            bmp = Bitmap.createBitmap(totalBitmap, mStartRowX, mStartRowY + mFrameTop, mWidth, mHeight);
            // Only the full-size bitmap is recycled; the crop returned by createBitmap is kept.
            totalBitmap.recycle();
        }
        return bmp;
    }

    /**
     * 重置所有Views
     */
    private void resetCutView() {
        // Zeroes every drag field including mFrameTop, so after leaving a cut mode no crop can be
        // made until a new drag ends.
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

    /**
     * Keeps the lock icon's selected state in line with the lock state reported to the host.
     */
    @Override
    protected void notifyScreenLocked(boolean isScreenLock) {
        super.notifyScreenLocked(isScreenLock);
        mScreenLock.setSelected(isScreenLock);
    }

    /**
     * A title tap hides the question panel before pushing, so the panel is not in the captured
     * image; pushHandout shows it again in question mode.
     */
    @Override
    public void onClick(View v) {
        if (v == mTitleLayout) {
            if (llShow != null) {
                if (llShow.getVisibility() == View.VISIBLE) {
                    llShow.setVisibility(View.GONE);
                }
            }


            pushHandout(false);
        } else if (v == mBack) {
            getActivity().onBackPressed();
        } else if (v == mEraser) {
            // The eraser button toggles the helper command between "erase" and "splines" and shows
            // its state through selected.
            if (mEraser.isSelected()) {
                mEraser.setSelected(false);
                mHelper.setCommand("splines");
            } else {
                mEraser.setSelected(true);
                mHelper.setCommand("erase");
            }

        } else if (v == mScreenLockLayout) {
            // Each tap flips isLock and sends the new value with lockScreen.
            if (!isLock) {
                mScreenLockLayout.setAddStatesFromChildren(true);
                isLock = true;
            } else {
                mScreenLockLayout.setDuplicateParentStateEnabled(false);
                isLock = false;
            }
            lockScreen(isLock);
        }
    }

    /**
     * 锁屏
     *
     * @param isScreenLock
     */
    private void lockScreen(final boolean isScreenLock) {
        // Sends a "screen_lock" message whose boolean field carries the requested lock state.
        JsonProtocol protocol = new JsonProtocol("screen_lock");
        protocol.put("screen_lock", isScreenLock);
        ClazzConnection.getInstance(getActivity()).send(protocol);
    }


    /**
     * 推送板书
     *
     * @param toBoard 是否推送到黑板
     */
    @SuppressLint("NewApi")
    private void pushHandout(final boolean toBoard) {
        // A second call while an upload is pending is ignored until a callback or a null bitmap
        // clears pushing.
        if (!pushing) {
            pushing = true;
            final Fragment fragment = getCurrentTabFragment();
            if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
                VideoClassTeacherScheduleVideoFragment classFragment = (VideoClassTeacherScheduleVideoFragment) fragment;
                classFragment.setIsShowKejian(false);
                classFragment.setIsShowSelectImage(false);
            }
            // The courseware and image-selection displays are off only while this bitmap is built,
            // and are restored right after.
            final Bitmap bitmap = onCreatePushBitmap();
            if (fragment instanceof VideoClassTeacherScheduleVideoFragment) {
                VideoClassTeacherScheduleVideoFragment classFragment = (VideoClassTeacherScheduleVideoFragment) fragment;
                classFragment.setIsShowKejian(true);
                classFragment.setIsShowSelectImage(true);
            }
            if (isShowTimu) {
                if (llShow != null) {
                    if (llShow.getVisibility() == View.GONE) {
                        llShow.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A null bitmap, such as cut mode with no finished drag, ends the push with a failure
            // toast.
            if (bitmap == null) {
                pushing = false;
                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.push_failure));
            } else {
                new ExAsyncTask<RequestParams>() {
                    @Override
                    public RequestParams doInBackground() {
                        RequestParams params = new RequestParams();
                        try {
                            InputStream is;
                            // Same encoding as sendData, except the JPEG fallback uses quality 75.
                            if (Build.VERSION.SDK_INT >= 14) {
                                is = ImageUtils.bitmap2InputStream(bitmap, Bitmap.CompressFormat.WEBP, 10);
                                params.addBodyParameter("file", is, is.available(), "123" + ".webp");
                                params.addBodyParameter("fileFileName", "123" + ".webp");
                            } else {
                                is = ImageUtils.bitmap2InputStream(bitmap, 75);
                                params.addBodyParameter("file", is, is.available(), "123" + ".jpg");
                                params.addBodyParameter("fileFileName", "123" + ".jpg");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return params;
                    }

                    @Override
                    public void onPostExecute(RequestParams params) {
                        HttpUtils http = new HttpUtils();
                        http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {

                            @Override
                            public void onFailure(HttpException erro, String message) {
                                pushing = false;
                                ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.push_failure));
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> res) {
                                pushing = false;
                                // "toBoard" is added only when true; the only caller in this code
                                // passes false.
                                JsonProtocol protocol = new JsonProtocol("pushHandout");
                                protocol.put("url", res.result);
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
    }


    /**
     * 点击取消或发送截图
     */
    class MyCutClickListener implements View.OnClickListener {

        /**
         * Cancel clears the toolbar selection, which leaves question mode; send starts sendData.
         */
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
     * 题目的类型切换
     */
    class MyCheckListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Only changes on the type group update TYPE and the answer widgets.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (group == rgType) {
                ListenerChecked(checkedId);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 100) {
            final String result = data.getStringExtra("result");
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
