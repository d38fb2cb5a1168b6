/*
 * Drives the in-class tabbed screen on top of ClassTabHostFragment: it builds an action bar,
 * captures bitmaps, uploads them and announces the results to the class. Mode 0 puts the action
 * bar on top and mode 1 puts it on the right, with tap zones that toggle the bars. Button clicks,
 * class-connection commands, a local broadcast and a bridged web page all lead to the same capture
 * path: a bitmap of the tab content, of a dragged cut region or of the hand-writing view. That
 * path uploads the bitmap with an xUtils POST to App.UPLOAD_URL_NEW and sends the returned body
 * over ClazzConnection as a JsonProtocol command. The methods share mutable flags (selection,
 * pushing, isHandWrite, isDraw, isShowTimu) and the cut coordinates that onTouch writes and
 * createCutBitmap reads. The action-bar views must be built before onActivityPrepared runs,
 * because it dereferences them.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.valdavio.littleant.activity.SystemSubjectResouceActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.javascript.inf.JSInterface;
import com.valdavio.littleant.modle.ClassGroup;
import com.valdavio.littleant.modle.Competition;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.CompetitionUtils;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.StatusBarCompat;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExCutView;
import com.valdavio.littleant.widget.RadioText;
import com.valdavio.littleant.widget.RadioTextGroup;
import com.valdavio.littleant.widget.WrapContentGridView;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.bugly.crashreport.inner.InnerAPI;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("ValidFragment")
public class ClassTabHostFragmentImpl extends ClassTabHostFragment implements OnTouchListener, OnClickListener, OnCreateContextMenuListener {
    /**
     * Kept from the constructor arguments; the base class receives its own copy through super.
     */
    private String classId;
    /**
     * Guards pushHandout against overlapping uploads: it is set before a capture starts and
     * cleared on a null bitmap, an upload failure or an upload success.
     */
    private boolean pushing = false;
    private ExCutView mCutView;
    private ViewGroup mWriteView;
    /**
     * Screen (raw) X of the cut region's origin. It starts at the touch-down point and is moved to
     * the smaller X on finger up so the origin is always the left edge.
     */
    private int mStartRowX; // 显示的坐标X
    /**
     * Raw Y minus mFrameTop; createCutBitmap adds mFrameTop back, so the pair cancels when
     * cropping the decor view.
     */
    private int mStartRowY; // 显示的坐标Y
    /**
     * View-local coordinates, used only to draw the drag rectangle on the cut view; cropping uses
     * the raw fields instead.
     */
    private int mStartX; // 第一点按下的X坐标(画面)
    private int mStartY; // 第一点按下的Y坐标(画面)
    private int mMoveX; // 移动时显示拖动的X
    private int mMoveY; // 移动时显示拖动的Y
    /**
     * Subtracted from raw Y in onTouch and added back in createCutBitmap; resetCutView sets it to
     * 0.
     */
    private int mFrameTop;// 状态栏高度
    /**
     * Set only on finger up as the absolute drag distance; createCutBitmap treats 0 in either
     * dimension as "no region" and returns null.
     */
    private int mWidth;// 截屏宽
    private int mHeight;// 截屏高
    private RadioTextGroup mRadioGroup;
    private TextView mTitle;
    private TextView mLeftTitle;
    private View mBack;
    private View mJingsai;
    private View mToGroup;
    private LinearLayout mLeftTitleLayout;
    private LinearLayout mTitleLayout;
    private TextView mScreenLock;
    private View mEraser;
    private View mBrushColor;
    private boolean isLock = false;
    /**
     * 1 selects the right-side action bar and the hidden-tab layout, 0 the top action bar; other
     * values build neither bar, leaving the view fields below null.
     */
    private int mMode;
    private LinearLayout mScreenLockLayout;
    private LinearLayout handsWrite_shouxie;
    private TextView hands_Write_fontColor;
    private LinearLayout braceletAnswerLayout;
    private TextView braceletAnswerText;
    /**
     * Set by a group tile click; while above 0 the next successful pushHandout upload goes to that
     * group as a classGroupMessage, then it is reset to 0.
     */
    private long mPushGroupId;

    /**
     * mMode is stored here as well because this class reads it to choose layouts, action bars and
     * class mode.
     */
    public ClassTabHostFragmentImpl(String classId, int mode) {
        super(classId, mode);
        this.mMode = mode;
    }

    /**
     * Both role flags come from the same argument: isTeacherMain gates nearly every click and mode
     * change, and isClassTeacher decides whether the competition button may ever show. The field
     * initialisers to true have already run by the time this body assigns them.
     */
    public ClassTabHostFragmentImpl(String classId, int mode, boolean isTeacherMain) {
        super(classId, mode, isTeacherMain);
        this.mMode = mode;
        this.isTeacherMain = isTeacherMain;
        this.isClassTeacher = isTeacherMain;
    }

    @SuppressLint({"ClickableViewAccessibility", "NewApi", "WrongConstant"})
    @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
        // Registers this fragment for class-connection commands (onReceive(JsonProtocol)) and a
        // receiver for the "pushwritehand" action; onDestroy undoes both.
        super.onActivityPrepared(savedInstanceState);
        addOnBroadcastRecieverListener(this);
        receiver = new PushWriteBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pushwritehand");
        getActivity().registerReceiver(receiver, intentFilter);
        setTitle("上课中");

        // Mode 1 is the immersive layout: App is told class mode 1, both action containers are
        // hidden, and the tab widget is hidden 300 ms later on a posted runnable.
        if (mMode == 1) {
            App.getInstance(getActivity()).setClassMode(1);
            getActionBar().setVisibility(View.GONE);
            mRightActionContainer.setVisibility(View.GONE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTabWidget(false);
                }
            }, 300);
        } else {
            App.getInstance(getActivity()).setClassMode(0);
        }
        // mEraser and mBrushColor are looked up in buildActioinButton, so a null here means
        // neither action bar was built for this mode.
        mEraser.setOnClickListener(this);
        mBrushColor.setOnClickListener(this);
        // Must run after buildActioinButton has assigned mRadioGroup, since the listener is
        // installed on it.
        initModelView();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // In mode 1, three tap zones (left, right, center) are layered over the tab content;
        // onClick uses them to show or hide the tab widget and the right action container.
        View view = super.onCreateContentView(inflater, container);
        if (mMode == 1) {
            View hideView = inflater.inflate(R.layout.image_class_hide_tab_layout, container, false);
            View left = hideView.findViewById(R.id.left);
            View right = hideView.findViewById(R.id.right);
            View center = hideView.findViewById(R.id.center);
            left.setOnClickListener(this);
            right.setOnClickListener(this);
            center.setOnClickListener(this);
            ((ViewGroup) view.findViewById(R.id.tabcontent_parent)).addView(hideView);
        }
        return view;
    }

    /**
     * 初始化上课各种模式
     */
    private void initModelView() {
        //模式切换监听器
        mRadioGroup.setOnCheckedChangedListener(new RadioTextGroup.OnCheckedChangedListener() {
            @Override
            public void onSelectedChanged(RadioText radio) {
                // A non-main teacher gets a toast and the selection is cleared immediately, so no
                // mode is entered.
                if (!isTeacherMain) {
                    ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.fu_teacher));
                    mRadioGroup.clearSelected();
                } else {
                    // While isDraw is set, any newly selected radio is unselected again and the
                    // mode stays as it is.
                    if (isDraw) {
                        radio.setSelected(false);
                    } else {
                        // Only the recordSubject radio changes mode: selection becomes 8, the
                        // record overlay is inflated through onModeChanged, and isShowTimu lets
                        // later captures re-show the question panel.
                        if (radio.getId() == R.id.recordSubject) {
                            selection = 8;
                            onModeChanged(8);
                            isShowTimu = true;
                        }
                    }
                }
            }

            @Override
            public void onSelectedCanceled(RadioText radio) {
                // Clears isShowTimu for any cancelled radio, but returns to mode 0 only when the
                // record mode (8) was active; other selections leave the push mode untouched.
                isShowTimu = false;
                if (selection == 8) {
                    selection = 0;
                    onModeChanged(0);
                }
            }

            @Override
            public boolean onRadioClicked(RadioText radio) {
                // The returned flag is true only for a main teacher clicking the hands_write radio
                // while the current tab tag is "gongping"; in every other case it is false.
                boolean isHandWrite = false;
                //tab发生改变，按钮不能切为选中状态
                if (isTeacherMain) {
                    // Null and empty checks come first because getCurrentTabTag() is called three
                    // times and equals on a null tag would throw.
                    if (getCurrentTabTag() != null && !"".equals(getCurrentTabTag()) && getCurrentTabTag().equals("gongping")) {
                        if (radio.getId() == R.id.hands_write) {
                            // Any active mode selection is cleared before the context menu is
                            // opened.
                            if (selection != 0) {
                                mRadioGroup.clearSelected();
                            }
                            // The menu is built by onCreateContextMenu below and handled in
                            // onContextItemSelected.
                            radio.setOnCreateContextMenuListener(ClassTabHostFragmentImpl.this);
                            radio.showContextMenu();
                            isHandWrite = true;
                        }
                    }
                }
                return isHandWrite;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the hands_write view receives the hand-writing menu; other views get only what the
        // super call adds.
        if (v.getId() == R.id.hands_write) {
            getActivity().getMenuInflater().inflate(R.menu.menu_shouxie, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both menu items snapshot mTabContent, save it under a fresh random UUID name, and open
        // NotesFragment with that name and mVid. The only difference is the boolean: true for
        // menu_baiye_class, false for menu_dangqianye_class.
        if (item.getItemId() == R.id.menu_baiye_class) {
            String imgUri = UUID.randomUUID().toString();
            saveBitmap(createViewBitmap(mTabContent), imgUri);
            startFragment(new NotesFragment(imgUri, mVid, true));
        } else if (item.getItemId() == R.id.menu_dangqianye_class) {
            String imgUri = UUID.randomUUID().toString();
            saveBitmap(createViewBitmap(mTabContent), imgUri);
            startFragment(new NotesFragment(imgUri, mVid, false));
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    @Override
    protected void notifyScreenLocked(boolean isLocked) {
        mScreenLock.setSelected(isLocked);
        this.isLock = isLocked;
        if (isLock) {
            mScreenLockLayout.setAddStatesFromChildren(true);
            isLock = true;
        } else {
            mScreenLockLayout.setDuplicateParentStateEnabled(false);
            isLock = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // On finger down, raw coordinates fix the crop origin and local coordinates fix the drawn
        // rectangle. mWidth and mHeight are zeroed so an unfinished drag cannot be captured.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartRowX = (int) event.getRawX();// 显示的坐标
            mStartRowY = (int) event.getRawY() - mFrameTop;

            mStartX = (int) event.getX();// 拖动时的坐标
            mStartY = (int) event.getY();

            mWidth = 0;
            mHeight = 0;
            mMoveX = (int) event.getX();
            mMoveY = (int) event.getY();

            mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
            mCutView.postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mMoveX = (int) event.getX();
            mMoveY = (int) event.getY();
            mCutView.setSeat(mStartX, mStartY, mMoveX, mMoveY);
            mCutView.postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 截屏图片宽高

            mWidth = Math.abs((int) event.getRawX() - mStartRowX);
            mHeight = Math.abs((int) event.getRawY() - mFrameTop - mStartRowY);

            // Moving the origin to the smaller coordinate lets createCutBitmap pass it straight to
            // Bitmap.createBitmap, which needs the top-left corner.
            if (event.getRawX() < mStartRowX) {
                mStartRowX = (int) event.getRawX();
            }
            if (event.getRawY() < mStartRowY) {
                mStartRowY = (int) event.getRawY() - mFrameTop;
            }
        }
        // Returning true consumes the gesture so MOVE and UP keep arriving; once the cut view
        // reports isSign(), the event is left unconsumed.
        if (mCutView.isSign() == true)
            return false;
        return true;
    }

    @Override
    protected boolean hasActionBar() {
        // True for every mode except 0.
        return mMode != 0;
    }

    @Override
    public void onReceive(JsonProtocol data) {
        // Commands are dispatched by name. The knowledge point id is kept for later question
        // pushes, cloud subject ids are forwarded through push, and cancelHandWrite only resets
        // the hand-writing button look and flag. Anything else goes to the base class.
        if (data.getCommand().equals("knowledgePointIdByClazz")) {
            pointId = (String) data.get("pointId");
        } else if (data.getCommand().equals("clazz_push_cloud_subject")) {
            String subjectIds = (String) data.get("subjectIds");
            push(subjectIds);
        } else if (data.getCommand().equals("cancelHandWrite")) {
            isHandWrite = false;
            // The open hand-writing content fragment is not finished here; only the button colours
            // and isHandWrite go back to their off state.
            hands_Write_fontColor.setTextColor(Color.parseColor("#A5A5A5"));
            handsWrite_shouxie.setBackgroundResource(R.color.black_normal);
        } else {
            super.onReceive(data);
        }
    }

    @Override
    protected ViewGroup onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
        // Exactly one of these two hooks builds the action bar: mode 0 builds it here and mode 1
        // builds it in onCreateRightActionBar.
        return mMode == 0 ? buildActioinButton(inflater, container) : null;
    }

    @Override
    protected View onCreateRightActionBar(LayoutInflater inflater, ViewGroup container) {
        return mMode == 1 ? buildActioinButton(inflater, container) : null;
    }

    @SuppressLint("WrongConstant")
    private ViewGroup buildActioinButton(LayoutInflater inflater, ViewGroup container) {
        ViewGroup group;
        // Both layouts must contain the same ids, because every lookup below is dereferenced
        // without a null check except baibanImage and braceletAnswerLayout.
        if (mMode == 0) {
            group = (ViewGroup) inflater.inflate(R.layout.actionbar_class, container, false);
        } else {
            group = (ViewGroup) inflater.inflate(R.layout.ex_in_class_actionbar_right, container, false);
        }
        group.findViewById(R.id.img_scan).setOnClickListener(this);
        mToGroup = group.findViewById(R.id.to_group);
        mJingsai = group.findViewById(R.id.jingsai);
        // The competition button starts hidden; showJingsaiButton decides visibility from
        // isClassTeacher.
        showJingsaiButton(false);
        mLeftTitleLayout = (LinearLayout) group.findViewById(R.id.left_layout);
        mTitleLayout = (LinearLayout) group.findViewById(R.id.title_layout);
        handsWrite_shouxie = (LinearLayout) group.findViewById(R.id.handsWrite);
        hands_Write_fontColor = (TextView) group.findViewById(R.id.hands_Write_fontColor);
        braceletAnswerLayout = (LinearLayout) group.findViewById(R.id.braceletAnswerLayout);
        braceletAnswerText = (TextView) group.findViewById(R.id.braceletAnswerText);
        ImageView baibanImage = (ImageView) group.findViewById(R.id.baibanImage);
        ((TextView) group.findViewById(R.id.subjectPush)).setText("推题");
        // baibanImage is optional, so the icon is set only when the layout has that view.
        if (baibanImage != null) {
            baibanImage.setImageResource(R.drawable.icon_push_screen);
        }

        mScreenLockLayout = (LinearLayout) group.findViewById(R.id.screen_lock_layout);
        // A non-main teacher never sees the push-to-group button.
        if (!isTeacherMain) {
            mToGroup.setVisibility(View.GONE);
        }

        // The quick-answer button is optional in the layouts, so its click listener is attached
        // only when the view exists.
        if (null != braceletAnswerLayout) {
            braceletAnswerLayout.setOnClickListener(this);
        }
        mTitle = (TextView) group.findViewById(R.id.title);
        mLeftTitle = (TextView) group.findViewById(R.id.left_text);
        mBack = group.findViewById(R.id.logo_container);
        mRadioGroup = (RadioTextGroup) group.findViewById(R.id.push_group);
        mEraser = group.findViewById(R.id.eraser);
        mBrushColor = group.findViewById(R.id.brush_color);
        mScreenLock = (TextView) group.findViewById(R.id.screen_lock);
        mLeftTitle.setText("推屏");
        // The title layout stays hidden; the left title layout labelled by mLeftTitle is the
        // visible push button.
        mTitleLayout.setVisibility(View.GONE);

        // Every view wired here routes to onClick, which compares the clicked view against these
        // fields.
        mBack.setOnClickListener(this);
        mLeftTitleLayout.setOnClickListener(this);
        mTitleLayout.setOnClickListener(this);
        handsWrite_shouxie.setOnClickListener(this);
        mScreenLockLayout.setOnClickListener(this);
        mJingsai.setOnClickListener(this);
        mToGroup.setOnClickListener(this);
        return group;
    }

    @Override
    public String getTitle(Context context) {
        // Always returns the fixed in-class title, whatever the context.
        return "上课中";
    }

    @Override
    protected boolean hasCreateNotes() {
        // Returns false, so the base class does not offer its own note creation here.
        return false;
    }

    @Override
    protected void notifyCompeticioin(Competition competiion) {
        // The competition is stored in CompetitionUtils even when it is null, but the button's
        // selected state is updated only for a non-null value. A null therefore leaves the button
        // as it was.
        CompetitionUtils.getInstance().setCompetition(competiion);
        if (competiion != null) {
            if (CompetitionUtils.getInstance().isCompetitionMode()) {
                // The selected state is later read by the competition click in onClick to choose
                // between stop and start.
                mJingsai.setSelected(true);
            } else {
                mJingsai.setSelected(false);
            }
        }
    }

    @Override
    public boolean back() {
        boolean result = false;
        if (selection != 0) {
            mRadioGroup.clearSelected();
            isDraw = false;
            return true;
        }
        result = super.back();
        return result;
    }

    @Override
    public boolean intercepteBack() {
        // Back is intercepted whenever PushModeUtils holds a non-zero mode, meaning an overlay or
        // hand-writing mode is active.
        return PushModeUtils.getInstance().getPushMode() != 0;
    }

    @Override
    public void openBraceletAnswer(boolean isOpenBraceletAnswer) {
        if (isOpenBraceletAnswer) {
            braceletAnswerLayout.setBackgroundResource(R.color.black_press_new);
            braceletAnswerText.setText(ResUtils.getString(R.string.answer));
            this.isOpenBraceletAnswer = true;
            ToastUtils.getInstance(getActivity()).show("抢答已开启");
        } else {
            braceletAnswerLayout.setBackgroundResource(R.color.black_normal);
            this.isOpenBraceletAnswer = false;
            braceletAnswerText.setText(ResUtils.getString(R.string.answer));
        }
    }


    /**
     * Does nothing when the requested mode equals the stored push mode. Otherwise it swaps
     * overlays and stores the new mode in PushModeUtils, which intercepteBack reads. Example:
     * selecting recordSubject calls this with 8, which removes the plain cut overlay, inflates the
     * record panel and stores 8.
     */
    private void onModeChanged(int mode) {
        if (PushModeUtils.getInstance().getPushMode() == mode) {
            return;
        }
        switch (mode) {
            case 0: // 取消截屏模式
                changeCutMode(false);
                changeCutRecordSubject(false); // 取消截屏录制模式
                changeHandsWriteMode(false, 0);
                break;
            case 1: // 截屏模式
                changeCutMode(true);
                changeCutRecordSubject(false);
                changeHandsWriteMode(false, 0);
                break;
            case 8: // 截屏录制模式
                changeCutMode(false);
                changeCutRecordSubject(true);
                changeHandsWriteMode(false, 0);
                break;
            // Mode 10 removes both cut overlays but leaves hand writing as it is, since it does
            // not call changeHandsWriteMode.
            case 10: // 手写模式
                changeCutMode(false);
                changeCutRecordSubject(false);
                break;
            default:
                break;
        }
        PushModeUtils.getInstance().setPushMode(mode);
    }

    /********
     * 开关推屏截图
     ****************/
    @SuppressLint("ClickableViewAccessibility")
    private void changeCutMode(boolean cutMode) {
        // A new ExCutView replaces the old reference each time and fills the tab content; this
        // fragment receives its touches and the drawn rectangle starts empty.
        if (cutMode) {
            mBrushColor.setVisibility(View.GONE);
            mCutView = null;
            mCutView = new ExCutView(getActivity());
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height.
            mCutView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(mCutView);
            mCutView.setOnTouchListener(this);
            mCutView.setSeat(0, 0, 0, 0);
            mCutView.setSign(false);
        } else {
            // Coordinates are zeroed before the view is removed, so createCutBitmap returns null
            // until a new drag happens.
            resetCutView();
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).removeView(mCutView);
            getView().findViewById(android.R.id.tabcontent).requestLayout();
            getView().findViewById(android.R.id.tabcontent).postInvalidate();
        }
    }

    /**
     * Root of the question-type panel inflated by changeCutRecordSubject; null until the record
     * mode has been entered once.
     */
    private LinearLayout llShow;// 整个试题显示的布局
    /**
     * Switches between multiple choice and true/false; ListenerChecked sets TYPE from it.
     */
    private RadioGroup rgType; // 单选多选判断切换按钮
    private RadioGroup rg_panduan; // 判断题对错选项
    private RadioTextGroup rg_draw; // 选择划線

    private LinearLayout llChoice; //
    private LinearLayout llDuoxuan;// 展示多选题的部分
    private WebView webView;
    /**
     * Popup back button: it dismisses the popup while the web page has not reported a file index,
     * and otherwise forwards a back request to the page.
     */
    private LinearLayout timuBackView;// 点击返回时的View
    private LinearLayout timuDelete_layout;// 点击取消时的View
    /**
     * Built lazily by showTimuPopWindow and reused on later calls.
     */
    private PopupWindow timuWindow;
    private ClassSubjectJavaScriptInterface classSubjectJavaScriptInterface;


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissTimuPopwindow();
    }

    private void showSubjectActivity() {
        // Opens the subject resource screen with a custom enter animation and no exit animation.
        Intent intent = new Intent(getActivity(), SystemSubjectResouceActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pop_show, 0);
    }


    /**
     * The most recent callback handed in by the web page; responseJSCallBack answers through it.
     */
    private JSInterface.JsHandlerCallback jsHandlerCallback;
    /**
     * -1 until the page calls goBackWeb with a fileIndex; the popup back button checks it to
     * choose between closing the popup and notifying the page.
     */
    private int index = -1;

    /*******
     * 题目popWindow
     **********************/
    public void showTimuPopWindow() {
        // The first call builds the popup, configures the WebView and its JS bridge, loads the
        // page, dims the activity and shows the popup. Later calls only show the existing window
        // again.
        if (timuWindow == null) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.class_timu_pop_layout, null);
            WindowManager wm = (WindowManager) getActivity().getWindowManager();
            // Despite the name, this is the display height. The popup height is 10/18 of it, e.g.
            // 1800 px gives 1000 px, and all three branches use the same size.
            int width = wm.getDefaultDisplay().getHeight();
            if (!App.isTablet(getActivity())) {
                if (!isScreenChange()) {
                    timuWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, width * 10 / 18);
                } else {
                    timuWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, width * 10 / 18);
                }
            } else {
                timuWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, width * 10 / 18);
            }
            timuBackView = (LinearLayout) v.findViewById(R.id.back_pop);
            ListView listView = (ListView) v.findViewById(R.id.listview_teachplan);
            listView.setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.title)).setText("选择题目");
            webView = (WebView) v.findViewById(R.id.webView);
            WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setLoadWithOverviewMode(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setDomStorageEnabled(true);
            // Mixed content is only configurable from API 21, so older versions keep the WebView
            // default.
            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            LinearLayout refreshLayout = (LinearLayout) v.findViewById(R.id.refreshLayout);
            // The query carries the logged-in user's col uid; fileId and phoneType are fixed at
            // -1.
            final String url = "https://203.0.113.10:8091/#/pushSubjectsFromTLibrary?ident=" + App.getInstance(getActivity()).getLoginUsers().getColUid() + "&fileId=-1&phoneType=-1";
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl(url);
                }
            });
            classSubjectJavaScriptInterface = new ClassSubjectJavaScriptInterface();
            // Exposes ClassSubjectJavaScriptInterface to page scripts under the name "phone"; only
            // its @JavascriptInterface method is callable from the page.
            webView.addJavascriptInterface(classSubjectJavaScriptInterface, "phone");
            timuDelete_layout = (LinearLayout) v.findViewById(R.id.delete_layout);
            timuDelete_layout.setOnClickListener(this);
            timuBackView.setOnClickListener(this);
            Log.d("xgw2", "url:::::" + url);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
            timuWindow.setFocusable(true);
            // A transparent background drawable is set on the popup.
            ColorDrawable dw = new ColorDrawable(0);
            timuWindow.setBackgroundDrawable(dw);
            timuWindow.setAnimationStyle(R.style.pop_anim_style);
            // The activity is dimmed to half alpha while the popup shows, and the dismiss listener
            // restores full alpha.
            setWindowAlpha(0.5f);
            timuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            timuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1.0f);
                }
            });
        } else {
            timuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    class MyCheckListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Only the question-type group drives ListenerChecked; checks in other groups are
            // ignored here.
            if (radioGroup == rgType) {
                ListenerChecked(checkedId);
            }
        }

    }

    /**
     * Bridge between the question web page and this fragment. The page calls callHandler with a
     * JSON request naming a method and an optional callbackId, and answers are returned by running
     * Bridge.cb.<callbackId>(...) in the page.
     */
    private class ClassSubjectJavaScriptInterface {
        public ClassSubjectJavaScriptInterface() {
        }

        @JavascriptInterface
        public void callHandler(final String data) {
            final JSONObject object = JSON.parseObject(data);
            String method = object.getString("method");
            final String callbackId = object.getString("callbackId");
            try {
                onJsHandler(method, object, new JSInterface.JsHandlerCallback() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("kk", "to-----Response: " + response);
                        // Without a callbackId the page gets no answer; otherwise the response is
                        // written into a javascript: URL as a single-quoted string argument.
                        if (callbackId != null) {
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    // The nested post makes the load run on a later UI pass than
                                    // the outer runnable.
                                    post(new Runnable() {
                                        public void run() {
                                            webView.loadUrl("javascript:Bridge.cb." + callbackId + "('" + response + "');");
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onJsHandler(String method, JSONObject data, JSInterface.JsHandlerCallback jsCallback) throws Exception {
            // The callback is stored for every method, so a later popup back press always answers
            // the most recent request. Method names other than the two below are ignored.
            jsHandlerCallback = jsCallback;
            if ("goBackWeb".equals(method)) {
                goBackWeb(data);
            } else if ("pushSubjects".equals(method)) {
                String pushSubjects = data.getString("pushSubjects");
                pushSubjects(pushSubjects);
            }
        }

        private void goBackWeb(JSONObject data) {
            // Stores the page's current file index; from then on the popup back button forwards
            // "onBackPress" to the page instead of closing the popup.
            index = data.getInteger("fileIndex");
        }

        public void pushSubjects(final String paramsJson) {
            // Posts push onto the UI thread, since this is reached from the bridge thread.
            post(new Runnable() {
                @Override
                public void run() {
                    push(paramsJson);
                }
            });
        }
    }


    private void push(String sids) {
        // Sends the subject id string unchanged as "sids". The success toast follows the send at
        // once and does not wait for any reply.
        JsonProtocol pro = new JsonProtocol("pushSubjecShowContentUrl");
        pro.put("sids", sids);
        ClazzConnection.getInstance(getActivity()).send(pro);
        ToastUtils.getInstance(getActivity()).show(R.string.push_success);
    }

    private void dismissTimuPopwindow() {
        if (timuWindow != null && timuWindow.isShowing())
            timuWindow.dismiss();
    }

    /**
     * For this type, sendData skips the "choose an answer" check.
     */
    private String type_default = "S"; // 题目类型
    /**
     * Type currently in use. getSubjectAnswer reads it to decide which controls hold the answer,
     * so it must be set before the answer is read.
     */
    private String TYPE = ""; // 当前题目类型-----(判断进行时题目类型)

    /**
     * 发送数据
     */
    private void sendData(final boolean isBracelet) {
        // getSubjectType returns "" when no type radio is checked, which is reported with a toast
        // and stops the send.
        if ("".equals(getSubjectType())) {
            ToastUtils.getInstance(getActivity()).show("请选择题目类型");
        } else {
            String type = getSubjectType();
            // TYPE is updated here so that the following getSubjectAnswer calls read the matching
            // controls. Example: multiple choice with A and C ticked gives TYPE "MC", answer "AC"
            // and type "MC".
            TYPE = getSubjectType();
            if (!getSubjectType().equals(type_default) && getSubjectAnswer().equals("")) {
                ToastUtils.getInstance(App.getContext()).show("请选择答案");
            } else {
                String anser = getSubjectAnswer();
                // The answer is read into a local first, then every box is unticked so the next
                // question starts blank.
                for (CheckBox ck : checkBoxs) {
                    ck.setChecked(false);
                }
                // The panel and the courseware or image overlays are hidden around the capture so
                // they do not appear in the picture; the overlays are shown again right after.
                llShow.setVisibility(View.GONE);
                Fragment currentTabFragment = getCurrentTabFragment();
                if (currentTabFragment instanceof ClassWhiteBoardFragment) {// 控制课件的显示与否
                    ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(false);
                }
                if (currentTabFragment instanceof GongPingTabFragment) {
                    ((GongPingTabFragment) currentTabFragment).shouImageShouTu(false);
                }
                final Bitmap cutBitmap = createCutBitmap(); // 截图
                if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 推完题在进行显示
                    ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(true);
                }
                if (currentTabFragment instanceof GongPingTabFragment) {
                    ((GongPingTabFragment) currentTabFragment).shouImageShouTu(true);
                }

                // Three paths: with a dragged region the crop is uploaded; with no region and a
                // normal send, a fixed image URL is sent without uploading; with no region and a
                // bracelet send, the whole tab content is captured and uploaded.
                if (cutBitmap != null) {
                    new ExAsyncTask<RequestParams>() {

                        @Override
                        public RequestParams doInBackground() {
                            RequestParams params = new RequestParams();
                            try {
                                InputStream in;
                                // API 14 and above encode WEBP at quality 10; older versions use
                                // the two-argument overload at 50 with a .jpg name.
                                if (Build.VERSION.SDK_INT >= 14) {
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
                                    ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.push_failure));
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> res) {
                                    pushing = false;
                                    JsonProtocol pro;
                                    // The command name alone separates a normal question push from
                                    // a bracelet push; both carry the same payload.
                                    if (!isBracelet) {
                                        pro = new JsonProtocol("pushImageSubject");
                                    } else {
                                        pro = new JsonProtocol("pushBraceletSubject");
                                    }
                                    Log.d("kk", res.result);
                                    // The upload response body is sent as the image address, and
                                    // an unset knowledge point is sent as "".
                                    pro.put("img", res.result);
                                    pro.put("subjectType", type);
                                    pro.put("answer", anser);
                                    if (pointId == null) {
                                        pro.put("knowledgePoint", "");
                                    } else {
                                        pro.put("knowledgePoint", pointId);
                                        Log.d("kk", pointId);
                                    }
                                    ClazzConnection.getInstance(getActivity()).send(pro);
                                    // The mode selection is cleared once the question has been
                                    // sent.
                                    mRadioGroup.clearSelected();
                                }
                            });
                        }
                    }.execute();


                } else if (!isBracelet) {
                    // No upload happens on this path, so the question goes out at once with a
                    // fixed image address.
                    pushing = false;
                    String mImageUrl = "http://203.0.113.20/upload2/common/img/png_1.png";
                    JsonProtocol pro = new JsonProtocol("pushImageSubject");
                    pro.put("img", mImageUrl);
                    pro.put("subjectType", type);
                    pro.put("answer", anser);
                    if (pointId == null) {
                        pro.put("knowledgePoint", "");
                    } else {
                        pro.put("knowledgePoint", pointId);
                        Log.d("kk", pointId);
                    }
                    ClazzConnection.getInstance(getActivity()).send(pro);
                    mRadioGroup.clearSelected();
                } else {
                    final Bitmap viewBitmap = createViewBitmap(mTabContent);
                    // A null capture on the bracelet path ends silently, with no toast.
                    if (viewBitmap != null) {
                        new ExAsyncTask<RequestParams>() {

                            @Override
                            public RequestParams doInBackground() {
                                RequestParams params = new RequestParams();
                                try {
                                    InputStream in;
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        in = ImageUtils.bitmap2InputStream(viewBitmap, Bitmap.CompressFormat.WEBP, 10);
                                        params.addBodyParameter("file", in, in.available(), "123.webp");
                                        params.addBodyParameter("fileFileName", "123.webp");
                                    } else {
                                        in = ImageUtils.bitmap2InputStream(viewBitmap, 50);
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
                                        ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.push_failure));
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<String> res) {
                                        pushing = false;
                                        JsonProtocol pro = new JsonProtocol("pushBraceletSubject");
                                        pro.put("img", res.result);
                                        pro.put("subjectType", type);
                                        pro.put("answer", anser);
                                        if (pointId == null) {
                                            pro.put("knowledgePoint", "");
                                        } else {
                                            pro.put("knowledgePoint", pointId);
                                            Log.d("kk", pointId);
                                        }
                                        ClazzConnection.getInstance(getActivity()).send(pro);
                                        mRadioGroup.clearSelected();
                                    }
                                });
                            }
                        }.execute();
                    }
                }
            }
        }
    }

    /**
     * 获取答案
     */
    public String getSubjectAnswer() {
        // Choice types concatenate the ticked letters in A-to-D list order, whatever order they
        // were ticked in; true/false gives the right or wrong word. Any other TYPE, or nothing
        // selected, yields "". Requires checkBoxs to be non-null, i.e. the record panel must be
        // present.
        String answer = "";
        if (TYPE.equals("MC") || TYPE.equals("C")) {
            for (CheckBox ck : checkBoxs) {
                boolean isChecked = ck.isChecked();
                if (isChecked) {
                    int id = ck.getId();
                    if (id == R.id.ck_choice_a) {
                        answer += "A";
                    } else if (id == R.id.ck_choice_b) {
                        answer += "B";
                    } else if (id == R.id.ck_choice_c) {
                        answer += "C";
                    } else if (id == R.id.ck_choice_d) {
                        answer += "D";
                    }
                }
            }
        } else if (TYPE.equals("J")) {
            // Returns as soon as one of the two true/false options is found checked.
            if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_right) {
                answer = "正确";
                return answer;
            } else if (rg_panduan.getCheckedRadioButtonId() == R.id.rb_cut_cuo) {
                answer = "错误";
                return answer;
            }
        }
        return answer;
    }

    /*****
     * 获得题目类型
     *****************/
    private static final int TYPE_DANXUAN = 0;// 单选
    private static final int TYPE_DUOXUAN = 1;// 多选
    private static final int TYPE_PANDUAN = 2;// 判断
    private static final int TYPE_JIANDA = 3;// 简答

    /**
     * Multiple choice with exactly one letter is reported as "C" and with more as "MC"; with no
     * letter it also falls back to "C", which sendData then rejects for lacking an answer.
     * Example: only B ticked gives "C". Needs rgType, so it only works after the record panel has
     * been inflated.
     */
    public String getSubjectType() {
        String type = "";
        if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_duoxuan) { // 单选多选
            if (!"".equals(getSubjectAnswer()) && getSubjectAnswer().length() == 1) {
                type = "C";
            } else if (!"".equals(getSubjectAnswer()) && getSubjectAnswer().length() > 1) {
                type = "MC";
            } else {
                type = "C";
            }
        } else if (rgType.getCheckedRadioButtonId() == R.id.rv_cut_panduan) {
            // The true/false radio yields "J"; no checked radio yields "".
            type = "J";
        }
        return type;
    }

    /******
     * 选择判断按钮监听器
     *****************/
    private void ListenerChecked(int checkedId) {
        // Choosing multiple choice shows the letter boxes and hides the true/false group; choosing
        // true/false does the reverse. Both keep the choice area visible.
        if (checkedId == R.id.rv_cut_duoxuan) {
            TYPE = "MC";
            llChoice.setVisibility(View.VISIBLE);
            llDuoxuan.setVisibility(View.VISIBLE);
            rg_panduan.setVisibility(View.GONE);
        } else if (checkedId == R.id.rv_cut_panduan) {
            TYPE = "J";
            llChoice.setVisibility(View.VISIBLE);
            llDuoxuan.setVisibility(View.GONE);
            rg_panduan.setVisibility(View.VISIBLE);
        }
    }

    private LinearLayout llSend;// 发送
    private LinearLayout llCancel;// 取消
    private CheckBox cb_a, cb_b, cb_c, cb_d; // A B C D选项
    private TextView timuText; // 进入题库
    /**
     * Filled with the four letter boxes while the record panel is shown and set to null when it is
     * removed.
     */
    private ArrayList<CheckBox> checkBoxs;
    /**
     * Last knowledge point id received from the class connection; null until one arrives.
     */
    private String pointId;

    /*******
     * 截屏录题模式切换
     *********************/
    @SuppressLint("ClickableViewAccessibility")
    private void changeCutRecordSubject(boolean cutMode) {
        // Inflates the record panel (cut view plus question-type controls) into the tab content
        // and makes its ExCutView the current mCutView, so onTouch and createCutBitmap work on it.
        if (cutMode) {
            mBrushColor.setVisibility(View.GONE);
            cutView = LayoutInflater.from(getActivity()).inflate(R.layout.teacher_class_cut_layout, null);
            mCutView = (ExCutView) cutView.findViewById(R.id.cutView);
            llShow = (LinearLayout) cutView.findViewById(R.id.ll_show_tm);
            llChoice = (LinearLayout) cutView.findViewById(R.id.ll_choice_danswer);
            ll_send_bracelet = (LinearLayout) cutView.findViewById(R.id.ll_send_bracelet);
            llDuoxuan = (LinearLayout) cutView.findViewById(R.id.ll_cut_duoxuan);
            llCancel = (LinearLayout) cutView.findViewById(R.id.ll_cancel);
            llSend = (LinearLayout) cutView.findViewById(R.id.ll_send);
            timuText = (TextView) cutView.findViewById(R.id.timuText);
            // Each control gets its own MyCutClickListener instance; the listener holds no state
            // and compares the clicked view against the fields.
            timuText.setOnClickListener(new MyCutClickListener());
            llCancel.setOnClickListener(new MyCutClickListener());
            llSend.setOnClickListener(new MyCutClickListener());
            ll_send_bracelet.setOnClickListener(new MyCutClickListener());
            rgType = (RadioGroup) cutView.findViewById(R.id.rg_cut);
            rg_panduan = (RadioGroup) cutView.findViewById(R.id.rg_panduan);
            rgType.setOnCheckedChangeListener(new MyCheckListener());
            cb_a = (CheckBox) cutView.findViewById(R.id.ck_choice_a);
            cb_b = (CheckBox) cutView.findViewById(R.id.ck_choice_b);
            cb_c = (CheckBox) cutView.findViewById(R.id.ck_choice_c);
            cb_d = (CheckBox) cutView.findViewById(R.id.ck_choice_d);
            checkBoxs = new ArrayList<CheckBox>();
            checkBoxs.add(cb_a);
            checkBoxs.add(cb_b);
            checkBoxs.add(cb_c);
            checkBoxs.add(cb_d);
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).addView(cutView);
            mCutView.setOnTouchListener(this);
            mCutView.setSeat(0, 0, 0, 0);
            mCutView.setSign(false);
        } else {
            resetCutView();
            ((ViewGroup) getView().findViewById(android.R.id.tabcontent)).removeView(cutView);
            checkBoxs = null; // 添加选项后恢复原值
            getView().findViewById(android.R.id.tabcontent).requestLayout();
            getView().findViewById(android.R.id.tabcontent).postInvalidate();
        }
    }

    private void changeHandsWriteMode(boolean handsWrite, int type) {
        // Only true has an effect: it starts handsWrite. The type argument is not read, and false
        // changes nothing.
        if (handsWrite) {
            handsWrite();
        }
    }

    /**
     * 截取当前页面并打开手写同屏
     */
    @SuppressLint("NewApi")
    private void handsWrite() {
        // Captures the tab content with overlays hidden, then opens ClassHandWritingFragment on
        // that image inside the current tab. The current tab fragment must be a BaseFragment for
        // the final cast to succeed.
        if (!isHandPush) {
            Fragment currentTabFragment = getCurrentTabFragment();
            if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 白版
                ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(false);
            }
            if (currentTabFragment instanceof GongPingTabFragment) {
                ((GongPingTabFragment) currentTabFragment).shouImageShouTu(false);
            }
            Bitmap bitmap = createViewBitmap(mTabContent);
            if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 白版
                ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(true);
            }
            if (currentTabFragment instanceof GongPingTabFragment) {
                ((GongPingTabFragment) currentTabFragment).shouImageShouTu(true);
            }

            // The question panel is shown again after the capture when question mode was on.
            if (isShowTimu) {
                if (llShow != null && llShow.getVisibility() == View.GONE)
                    llShow.setVisibility(View.VISIBLE);
            }
            // A null capture resets the hand-writing flag and button to their off look.
            if (bitmap == null) {
                isHandPush = false;
                ToastUtils.getInstance(getActivity()).show("");
                isHandWrite = false;
                hands_Write_fontColor.setTextColor(Color.parseColor("#A5A5A5"));
                handsWrite_shouxie.setBackgroundResource(R.color.black_normal);
            } else {
                isHandWrite = true;
                isHandPush = false;
                hands_Write_fontColor.setTextColor(Color.WHITE);
                handsWrite_shouxie.setBackgroundResource(R.color.black_press_new);
                Fragment tabFragment = getCurrentTabFragment();
                String imgUri = UUID.randomUUID().toString();
                saveBitmap(bitmap, imgUri);
                // The fragment's back press resets this screen's hand-writing button and flag
                // before finishing, so both stay in step with the open fragment.
                classHandWritingFragment = new ClassHandWritingFragment(imgUri) {
                    @Override
                    public boolean back() {
                        ClassTabHostFragmentImpl.this.hands_Write_fontColor.setTextColor(Color.parseColor("#A5A5A5"));
                        ClassTabHostFragmentImpl.this.handsWrite_shouxie.setBackgroundResource(R.color.black_normal);
                        ClassTabHostFragmentImpl.this.isHandWrite = false;
                        finish();
                        return true;
                    }
                };
                ((BaseFragment) tabFragment).addContentFragment(classHandWritingFragment);
            }
        }
    }

    private LinearLayout ll_send_bracelet;// 发送到手环上的布局
    private View cutView;
    /**
     * True while the record-subject radio is selected; it decides whether captures re-show the
     * question panel afterwards.
     */
    private boolean isShowTimu = false;// 是否弹出题目类型
    /**
     * While set, mode selection, screen lock, scanning and tab switches are blocked; back() clears
     * it.
     */
    private boolean isDraw = false;
    private boolean isHandPush = false;

    private PushWriteBroadcastReceiver receiver; // 手写推屏广播接收器

    private String schechId = ""; // 当前的课程id
    private ClassHandWritingFragment classHandWritingFragment;

    /**
     * Currently selected mode: 0 none, 1 screen cut, 8 cut-and-record. onCreatePushBitmap chooses
     * its capture source from it.
     */
    private int selection = 0; // 模式选中
    /**
     * Passed to changeHandsWriteMode when hand writing is turned on.
     */
    private int type_hands_out = 2; // 手写模式切换
    private int type_triangle = 3; // 绘制笔
    private int type_circle = 4; // 绘制笔
    private int type_rect = 5; // 绘制笔
    private int type_beeline = 6; // 绘制笔
    private int type_erase = 7; // 绘制笔

    /**
     * Main teacher flag; refreshUniomTeacher can change it while the screen is open.
     */
    private boolean isTeacherMain = true; // 是联合老师还是主老师
    private boolean isClassTeacher = true; // 主老师点击参赛
    private boolean isOpenBraceletAnswer = false; // 抢答功能开关

    /**
     * Tag of the last accepted tab; onTabChanged switches back to it while drawing or hand
     * writing.
     */
    private String mCurrent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The status bar turns black while this screen is alive; onDestroy sets it back to white.
        super.onCreate(savedInstanceState);
        StatusBarCompat.compat(getActivity(), Color.parseColor("#000000"), 1);

    }


    @Override
    public void onDestroy() {
        // The receiver is unregistered through the activity before super.onDestroy so it is not
        // left registered after this fragment is gone.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
        this.removeOnBroadcastRecieverListener(this);
        StatusBarCompat.compat(getActivity(), Color.parseColor("#ffffff"), 0);
        // Global push and class modes are reset so later screens do not inherit this screen's
        // state.
        PushModeUtils.getInstance().setPushMode(0);
        App.getInstance(getActivity()).setClassMode(0);
        App.getInstance(getActivity()).clearSystemSubjectActivity();
    }

    private AlertDialog dialog;

    /**
     * True while a hand-writing fragment is open; it redirects onCreatePushBitmap to that
     * fragment's view and blocks tab switches and screen lock.
     */
    private boolean isHandWrite = false; // 是否包含手写模式

    protected Bitmap onCreatePushBitmap() {
        Bitmap bitmap;
        // With no mode selected, the hand-writing view is captured if one is open, otherwise the
        // tab content. Modes 1 and 8 crop the dragged region, and any other value captures the tab
        // content.
        if (selection == 0) {
            View view = mTabContent;
            if (isHandWrite && classHandWritingFragment != null) {
                view = classHandWritingFragment.mHelper.getView();
                bitmap = createViewBitmap(view);
            } else {
                bitmap = createViewBitmap(view);
            }
        } else if (selection == 1) {// 截屏
            bitmap = createCutBitmap();
        } else if (selection == 8) { // 补画推题
            bitmap = createCutBitmap();
        } else {
            bitmap = createViewBitmap(mTabContent);
        }
        return bitmap;
    }

    /*******
     * 截屏操作
     *************************/
    private Bitmap createCutBitmap() {
        // Returns null unless a drag has produced a positive width and height.
        Bitmap bitmap = null;
        if (mWidth > 0 && mHeight > 0) {
            View view = getActivity().getWindow().getDecorView();
            invalidateView(view);
            // The whole decor view is drawn into a full-size ARGB_8888 bitmap; the crop is cut
            // from it and the full bitmap is recycled.
            Bitmap b1 = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b1);
            view.draw(c);
            int yPoint = mStartRowY + mFrameTop;
            int xPoint = mStartRowX;
            // Clamps the crop to the bitmap's bottom edge. Example: with a 1920 px tall decor,
            // yPoint 1700 and mHeight 400, 2100 exceeds 1920, so the height becomes 220.
            if (mHeight + yPoint >= b1.getHeight())
                mHeight = b1.getHeight() - yPoint;
            bitmap = Bitmap.createBitmap(b1, xPoint, yPoint, mWidth, mHeight);
            b1.recycle();
        }
        return bitmap;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View v) {
        // Back and the two popup buttons are handled for every teacher. Back returns at once,
        // while the popup buttons continue to the role check and, for a non-main teacher, also end
        // in the toast below.
        if (v == mBack) {
            getActivity().onBackPressed();
            return;
        } else if (v == timuBackView) { // 题目视图Back
            if (index == -1) {
                dismissTimuPopwindow();
            } else {
                responseJSCallBack("onBackPress");
            }
        } else if (v == timuDelete_layout) { // 题目视图Delete
            dismissTimuPopwindow();
        }
        // Every remaining action is limited to the main teacher.
        if (!isTeacherMain) {
            ToastUtils.getInstance(getActivity()).show(ResUtils.getString(R.string.fu_teacher));
            return;
        }

        // Both push buttons hide the question panel first so it is not captured, then start
        // pushHandout.
        if (v == mTitleLayout) {
            if (llShow != null && llShow.getVisibility() == View.VISIBLE) {
                llShow.setVisibility(View.GONE);
            }
            pushHandout(false);
        } else if (v == mLeftTitleLayout) {
            if (llShow != null && llShow.getVisibility() == View.VISIBLE) {
                llShow.setVisibility(View.GONE);
            }
            pushHandout(true);
        } else if (v == mScreenLockLayout) {
            // Locking is ignored while drawing or hand writing; otherwise the local state flips
            // and the new value is sent with lockScreen.
            if (!isDraw && !isHandWrite) { //补画不关闭截图
                if (!isLock) {
                    mScreenLockLayout.setAddStatesFromChildren(true);
                    isLock = true;
                } else {
                    mScreenLockLayout.setDuplicateParentStateEnabled(false);
                    isLock = false;
                }
                lockScreen(isLock);
            }
        } else if (v == braceletAnswerLayout) {
            // Toggles quick answer from the local flag and sends the matching switch command
            // through braceletAnswer.
            if (!isOpenBraceletAnswer) {
                isOpenBraceletAnswer = true;
                braceletAnswer(true);
            } else {
                isOpenBraceletAnswer = false;
                braceletAnswer(false);
            }
        } else if (v == mJingsai) {
            App.getInstance(getActivity()).finishApplication();
            // The button's selected state, updated by notifyCompeticioin, chooses between stop and
            // start.
            if (mJingsai.isSelected()) {
                stopCompetition();
            } else {
                startCompetition();
            }
        } else if (v.getId() == R.id.img_scan) {
            // Scanning is blocked while drawing.
            if (!isDraw) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, 000000);
            }
        } else if (v == handsWrite_shouxie) {
            // Turning hand writing on removes both cut overlays first, then captures and opens the
            // hand-writing fragment.
            if (!isHandWrite) { // 开启手写白板
                changeCutMode(false);
                changeCutRecordSubject(false);
                changeHandsWriteMode(true, type_hands_out);
            } else {
                // Turning it off finishes the tab's content fragment, resets the button, sends
                // handwriting_synchronization with type 1 and sets the push mode back to 0.
                Fragment tabFragment = getCurrentTabFragment();
                BaseFragment contentFragment = ((BaseFragment) tabFragment).findContentFragment();
                if (contentFragment != null) {
                    contentFragment.finish();
                }
                handsWrite_shouxie.setBackgroundResource(R.color.black_normal);
                hands_Write_fontColor.setTextColor(Color.parseColor("#A5A5A5"));
                isHandWrite = false;

                JsonProtocol pro = new JsonProtocol("handwriting_synchronization");
                pro.put("type", 1);
                ClazzConnection.getInstance(getActivity()).send(pro);
                PushModeUtils.getInstance().setPushMode(0);
            }
        } else if (v == mToGroup) {
            App.getInstance(getActivity()).finishApplication();
            showGroupDialog();
        } else if (v.getId() == R.id.left) {
            // The left tap zone toggles the tab widget, applying the change 100 ms later.
            if (mTabWidget.getVisibility() == View.VISIBLE) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTabWidget(false);
                    }
                }, 100);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTabWidget(true);
                    }
                }, 100);
            }
        } else if (v.getId() == R.id.right) {
            // The right tap zone toggles the right action container at once.
            if (mRightActionContainer.getVisibility() == View.VISIBLE) {
                mRightActionContainer.setVisibility(View.GONE);
            } else {
                mRightActionContainer.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.center) {
            // The center tap zone hides both bars if either one is visible, and shows both
            // otherwise, after 100 ms.
            if (mRightActionContainer.getVisibility() == View.VISIBLE || mTabWidget.getVisibility() == View.VISIBLE) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTabWidget(false);
                        mRightActionContainer.setVisibility(View.GONE);
                    }
                }, 100);
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTabWidget(true);
                        mRightActionContainer.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        }
    }

    private void braceletAnswer(boolean isOpenBraceletAnswer) {
        // Sends "open" or "close" as raceStatus along with the matching button colours and toast;
        // callers flip isOpenBraceletAnswer before calling.
        JsonProtocol pro = new JsonProtocol("braceletAnswerRaceSwitch");
        if (isOpenBraceletAnswer) {
            pro.put("raceStatus", "open");
            braceletAnswerLayout.setBackgroundResource(R.color.black_press_new);
            braceletAnswerText.setText(ResUtils.getString(R.string.answer));
            braceletAnswerText.setTextColor(Color.WHITE);
            ToastUtils.getInstance(getActivity()).show("抢答已开启");
        } else {
            pro.put("raceStatus", "close");
            braceletAnswerLayout.setBackgroundResource(R.color.black_normal);
            braceletAnswerText.setText(ResUtils.getString(R.string.answer));
            braceletAnswerText.setTextColor(Color.parseColor("#A5A5A5"));
            ToastUtils.getInstance(getActivity()).show("抢答已关闭");
        }
        ClazzConnection.getInstance(getActivity()).send(pro);
    }

    @SuppressWarnings("deprecation")
    private void responseJSCallBack(String onBackPress) {
        // Reached only from the popup back button, which exists only after showTimuPopWindow has
        // built timuWindow; nothing is sent while the popup is hidden or no callback is stored.
        if (timuWindow.isShowing() && jsHandlerCallback != null) {
            jsHandlerCallback.onResponse(onBackPress);
        }
    }

    private void showGroupDialog() {
        // Requests the class groups for the logged-in user's col uid and mVid. A null or empty
        // result shows nothing, and errors are shown as a toast.
        WebService.getInsance(getActivity()).getClassGroup(new ObjectRequest<ClassGroup, QXResponse<List<ClassGroup>>>() {
            @Override
            public void onResponse(QXResponse<List<ClassGroup>> response) {
                super.onResponse(response);
                if (response.getResult() != null && response.getResult().size() > 0) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.tui_fenzu_layout, null);
                    // The dialog is created once and reused; its content view is replaced with the
                    // freshly inflated layout each time.
                    if (dialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        dialog = builder.create();
                    }
                    WrapContentGridView gridView = (WrapContentGridView) view.findViewById(R.id.grid_view);
                    ImageView back = (ImageView) view.findViewById(R.id.back);
                    back.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    PushGroupAdapter adapter = new PushGroupAdapter();
                    gridView.setAdapter(adapter);
                    adapter.addAll(response.getResult());
                    dialog.show();
                    Window window = dialog.getWindow();

                    window.setBackgroundDrawableResource(R.drawable.white_corner);
                    WindowManager.LayoutParams l = window.getAttributes();
                    // The attributes are copied before the soft-input flag is added, so the
                    // window's own object is changed only through setAttributes.
                    if ((l.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
                        WindowManager.LayoutParams nl = new WindowManager.LayoutParams();
                        nl.copyFrom(l);
                        nl.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
                        l = nl;
                    }
                    // Phones get 10/13 of the fragment width and tablets a fixed 800 px; the
                    // height is 10/15 of the width. Example: a 1300 px wide fragment gives a 1000
                    // by 866 dialog on a phone.
                    if (!App.isTablet(InnerAPI.context)) {
                        l.width = getView().getWidth() * 10 / 13;
                    } else {
                        l.width = 800;
                    }
                    l.height = getView().getWidth() * 10 / 15;

                    l.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
                    window.setAttributes(l);
                    // The content view is set after show() and after the window size has been
                    // applied.
                    dialog.setContentView(view);
                    gridView.setFocusable(true);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.getInstance(getActivity()).show(error.getMessage());
            }
        }, "" + App.getInstance(getActivity()).getLoginUsers().getColUid(), "" + mVid);
    }

    private void startCompetition() {
        // Start and stop differ only in the "order" value of the competition command.
        JsonProtocol protocol = new JsonProtocol("competition");
        protocol.put("order", "start");
        ClazzConnection.getInstance(getActivity()).send(protocol);
    }

    private void stopCompetition() {
        JsonProtocol protocol = new JsonProtocol("competition");
        protocol.put("order", "stop");
        ClazzConnection.getInstance(getActivity()).send(protocol);
    }

    private void lockScreen(boolean lock) {
        // The lock value is sent as a boolean under the key "screen_lock".
        JsonProtocol protocol = new JsonProtocol("screen_lock");
        protocol.put("screen_lock", lock);
        ClazzConnection.getInstance(getActivity()).send(protocol);
    }

    public String getmCurrent() {
        return mCurrent;
    }

    public void setmCurrent(String mCurrent) {
        this.mCurrent = mCurrent;
    }

    @Override
    public void onTabChanged(String tabId) {
        // While drawing or hand writing, the tab is switched back to the last accepted tag and a
        // toast is shown. Otherwise the new tag is recorded, any mode selection is cleared, and
        // the base class handles the change.
        if (isDraw || isHandWrite) {
            tabId = getmCurrent();
            setCurrentTabByTag(tabId);
            ToastUtils.getInstance(getActivity()).show("请退出手写同屏!");
        } else {
            setmCurrent(tabId);
            if (selection != 0) {
                mRadioGroup.clearSelected();
            }
            super.onTabChanged(tabId);
        }
    }


    private void showJingsaiButton(boolean isCompetition) {
        // A teacher without isClassTeacher never sees the button; otherwise it shows only when
        // isCompetition is true.
        if (!isClassTeacher) {
            mJingsai.setVisibility(View.GONE);
        } else {
            mJingsai.setVisibility(isCompetition ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * 白板推屏公用方法
     */

    @SuppressLint("NewApi")
    private void pushHandout(final boolean toBoard) {
        // Nothing happens while a previous push is still in progress. The capture hides the
        // courseware or image overlays, takes the bitmap chosen by onCreatePushBitmap and restores
        // the overlays.
        if (!pushing) {
            pushing = true;
            Fragment currentTabFragment = getCurrentTabFragment();
            if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 白版
                ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(false);
            }
            if (currentTabFragment instanceof GongPingTabFragment) {
                ((GongPingTabFragment) currentTabFragment).shouImageShouTu(false);
            }
            final Bitmap bitmap = onCreatePushBitmap();
            if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 白版
                ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(true);
            }
            if (currentTabFragment instanceof GongPingTabFragment) {
                ((GongPingTabFragment) currentTabFragment).shouImageShouTu(true);
            }

            if (isShowTimu) {
                if (llShow != null && llShow.getVisibility() == View.GONE)
                    llShow.setVisibility(View.VISIBLE);
            }
            // A null capture releases the pushing guard immediately and reports failure.
            if (bitmap == null) {
                pushing = false;
                ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.push_failure));
            } else {
                new ExAsyncTask<RequestParams>() {

                    @Override
                    public RequestParams doInBackground() {
                        RequestParams params = new RequestParams();
                        try {
                            InputStream in;
                            // API 14 and above upload WEBP at quality 10; older versions use the
                            // two-argument overload at 75 with a .jpg name.
                            if (Build.VERSION.SDK_INT >= 14) {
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
                        long prevDate = System.currentTimeMillis();
                        http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {
                            @Override
                            public void onFailure(HttpException erro, String message) {
                                pushing = false;
                                ToastUtils.getInstance(getActivity()).show("推送失败");
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> res) {
                                pushing = false;
                                // A pending group target sends the uploaded address as a
                                // classGroupMessage (type 1) for that group and clears the target.
                                // Without one, the address goes to the whole class as pushHandout.
                                if (mPushGroupId > 0) {
                                    JsonProtocol protocol = new JsonProtocol("classGroupMessage");
                                    protocol.put("message", res.result);
                                    protocol.put("uid", App.getInstance(getActivity()).getLoginUsers().getColUid());
                                    protocol.put("classGroupId", mPushGroupId);
                                    protocol.put("type", 1);
                                    ClazzConnection.getInstance(getActivity()).send(protocol);
                                    mPushGroupId = 0;
                                } else {
                                    JsonProtocol protocol = new JsonProtocol("pushHandout");
                                    protocol.put("url", res.result);
                                    ClazzConnection.getInstance(getActivity()).send(protocol);
                                }
                            }
                        });
                    }
                }.execute();
            }

        }
    }

    /**
     * 恢复初始值
     */
    private void resetCutView() {
        // Zeroes every cut coordinate, including mFrameTop, so createCutBitmap returns null until
        // a new drag sets a size.
        mStartRowX = 0; // 显示的坐标X
        mStartRowY = 0; // 显示的坐标Y
        mStartX = 0; // 第一点按下的X坐标(画面)
        mStartY = 0; // 第一点按下的Y坐标(画面)
        mMoveX = 0; // 移动时显示拖动的X
        mMoveY = 0; // 移动时显示拖动的Y
        mFrameTop = 0;
        mWidth = 0;
        mHeight = 0;
    }

    @Override
    public void refreshUniomTeacher(boolean isTeacherMain) {
        this.isTeacherMain = isTeacherMain;
    }

    public class PushWriteBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "pushwritehand" broadcast triggers a whole-content push, subject to the same
            // pushing guard as a button click.
            if (intent.getAction().equals("pushwritehand")) {
                pushHandout(false);
            }
        }
    }

    /**
     * Each item is a "#"-separated string whose second segment is shown as the title, e.g.
     * "12#Unit one" shows "Unit one". With no "#", "..." is shown. The date view is always hidden.
     */
    public class TeachScheduleAdapter extends EXBaseAdapter<String> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.homowork_tongji_list_item_layout, parent, false);
                ViewHolder holder = new ViewHolder();
                // xUtils fills the holder's @ViewInject fields from the inflated row.
                ViewUtils.inject(holder, convertView);
                holder.date.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            String json = getItem(position);
            String[] clazzInfos = json.split("#");
            if (clazzInfos.length > 1) {
                holder.title.setText(clazzInfos[1]);
            } else {
                holder.title.setText("...");
            }
            holder.image.setImageResource(R.drawable.icon_teach_plan);
            return convertView;
        }

        private class ViewHolder {
            @ViewInject(R.id.date)
            private TextView date;

            @ViewInject(R.id.title)
            private TextView title;

            @ViewInject(R.id.image)
            private ImageView image;

        }
    }

    class PushGroupAdapter extends EXBaseAdapter<ClassGroup> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.tui_fenzu_item_layout, parent, false);
                viewHolder.gridView = (GridView) convertView.findViewById(R.id.gridView);
                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                viewHolder.fenZuText = (TextView) convertView.findViewById(R.id.fenZuText);
                viewHolder.fenzuNum = (TextView) convertView.findViewById(R.id.fenzuNum);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final ClassGroup group = getItem(position);
            List<Users> students = group.getStudents();
            if (students != null) {
                ArrayList<Users> users = new ArrayList<Users>();
                // Example: 2 students fill the slots as student 0, student 1, placeholder,
                // placeholder. The same placeholder instance is added for every padded slot, and
                // more than four students are cut to the first four.
                if (students.size() >= 4) {
                    for (int i = 0; i < 4; i++) {
                        users.add(students.get(i));
                    }
                } else if (students.size() == 0) {
                    Users us = new Users();
                    us.setColUtype("0");
                    users.add(us);
                    users.add(us);
                    users.add(us);
                    users.add(us);
                } else if (students.size() == 1) {
                    Users us = new Users();
                    us.setColUtype("0");
                    users.add(students.get(0));
                    users.add(us);
                    users.add(us);
                    users.add(us);
                } else if (students.size() == 2) {
                    Users us = new Users();
                    us.setColUtype("0");
                    users.add(students.get(0));
                    users.add(students.get(1));
                    users.add(us);
                    users.add(us);
                } else if (students.size() == 3) {
                    Users us = new Users();
                    users.add(students.get(0));
                    users.add(students.get(1));
                    users.add(students.get(2));
                    us.setColUtype("0");
                    users.add(us);
                }
                PushGroupItemAdapter pushGroupItemAdapter = new PushGroupItemAdapter();
                holder.gridView.setAdapter(pushGroupItemAdapter);
                // The inner grid is disabled and unfocusable so taps reach the tile layout
                // instead.
                holder.gridView.setEnabled(false);
                holder.gridView.setFocusable(false);
                pushGroupItemAdapter.addAll(users);
                // The tile click is wired only when the student list is non-null. It hides the
                // question panel, targets this group for the next push, starts pushHandout and
                // closes the dialog.
                holder.layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (llShow != null && llShow.getVisibility() == View.VISIBLE) {
                            llShow.setVisibility(View.GONE);
                        }
                        mPushGroupId = group.getId();
                        pushHandout(false);
                        dialog.dismiss();
                    }
                });
            }
            holder.fenZuText.setText(group.getName());
            // A null student list is counted as 0.
            holder.fenzuNum.setText("(" + (students != null ? students.size() : 0) + "人)");
            return convertView;
        }


        class ViewHolder {
            private LinearLayout layout;
            private GridView gridView;
            private TextView fenZuText;
            private TextView fenzuNum;
        }
    }

    class PushGroupItemAdapter extends EXBaseAdapter<Users> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_view_item_layout, parent, false);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.studentImage);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Users item = getItem(position);
            if (item.getAvatar() != null) {
                App.getInstance(getActivity()).getBitmapUtils().display(holder.image, item.getAvatar());
            }
            return convertView;
        }

        class ViewHolder {
            private ImageView image;
        }
    }

    class MyCutClickListener implements OnClickListener {
        /**
         * Handles the record panel's controls: cancel clears the mode selection, the two send
         * buttons call sendData for a normal or bracelet push, and the question-bank text opens
         * the subject screen.
         */
        @Override
        public void onClick(View v) {
            if (v == llCancel) {
                mRadioGroup.clearSelected();
            } else if (v == llSend) {
                App.getInstance(getActivity()).finishApplication();
                sendData(false);
            } else if (v == timuText) {
                showSubjectActivity();
            } else if (v == ll_send_bracelet) {
                sendData(true);
            }
        }
    }

    public void pushHandoutScreenShot() {
        // Same capture steps as pushHandout, but it always encodes JPEG at 75 whatever the API
        // level, and a successful upload is announced as pushDrawboardImage with the uploaded
        // address.
        Fragment currentTabFragment = getCurrentTabFragment();
        if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 白版
            ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(false);
        }
        if (currentTabFragment instanceof GongPingTabFragment) {
            ((GongPingTabFragment) currentTabFragment).shouImageShouTu(false);
        }
        final Bitmap bitmap = onCreatePushBitmap();
        if (currentTabFragment instanceof ClassWhiteBoardFragment) { // 白版
            ((ClassWhiteBoardFragment) currentTabFragment).setIsShowKejian(true);
        }
        if (currentTabFragment instanceof GongPingTabFragment) {
            ((GongPingTabFragment) currentTabFragment).shouImageShouTu(true);
        }

        if (isShowTimu) {
            if (llShow != null && llShow.getVisibility() == View.GONE)
                llShow.setVisibility(View.VISIBLE);
        }
        if (bitmap == null) {
            pushing = false;
            ToastUtils.getInstance(getActivity()).show(getResources().getString(R.string.push_failure));
        } else {
            new ExAsyncTask<RequestParams>() {

                @Override
                public RequestParams doInBackground() {
                    RequestParams params = new RequestParams();
                    try {
                        InputStream in;
                        in = ImageUtils.bitmap2InputStream(bitmap, 75);
                        params.addBodyParameter("file", in, in.available(), "123.jpg");
                        params.addBodyParameter("fileFileName", "123.jpg");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;
                }

                @Override
                public void onPostExecute(RequestParams params) {
                    HttpUtils http = new HttpUtils();
                    long prevDate = System.currentTimeMillis();
                    http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException erro, String message) {
                            pushing = false;
                            ToastUtils.getInstance(getActivity()).show("推送失败");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> res) {
                            pushing = false;
                            JsonProtocol protocol = new JsonProtocol("pushDrawboardImage");
                            protocol.put("url", res.result);
                            ClazzConnection.getInstance(getActivity()).send(protocol);
                        }
                    });
                }
            }.execute();
        }
    }

    @Override
    protected void pushScreenshot() {

        postDelayed(new Runnable() {
            @Override
            public void run() {
                pushHandoutScreenShot();
            }
        }, 150);
    }
}
