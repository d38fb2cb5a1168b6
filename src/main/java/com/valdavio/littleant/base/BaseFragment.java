/*
 * Base class for the app's screen fragments. It builds a root view from a title-bar slot, a
 * content area and two overlay layers, then opens and closes other fragments in one of two ways.
 * Window fragments go into the activity's android.R.id.content with a back-stack entry named by
 * their UUID. Content fragments go into one of the overlays and hide this fragment's content, or
 * its whole column, until refreshContentVisibility restores it. finish, back and performBackClick
 * choose their path from the start type that the opener stores through setStartType. The class
 * also shows loading and message dialogs, relays JsonProtocol objects through
 * LocalBroadcastManager using a static map from listener to receiver, and saves the content area
 * as a JPEG before opening a NotesFragment.
 */
package com.valdavio.littleant.base;

import android.support.v4.app.FragmentOps;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.App;
import com.valdavio.littleant.NotesFragment;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 所有界面 Fragment 的基类：标题栏 + 内容区，界面跳转，返回处理，对话框，应用内广播。
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * 应用内广播（sendBroadcast(JsonProtocol)）的接收者。
     */
    public interface OnBroadcastRecieverListener {
        /**
         * Receives the protocol object carried by the ProtocolIntent that sendBroadcast or
         * broadcast sent.
         */
        void onReceive(JsonProtocol data);
    }

    /**
     * The sender and the IntentFilter share this action. The receiver also checks the intent's
     * class, so a plain Intent with this action is ignored.
     */
    private static final String ACTION_BROADCAST = "com.valdavio.littleant.action.FRAGMENT_BROADCAST";
    /**
     * Shared by all fragments, with one BroadcastReceiver per listener. It stops the same listener
     * from being registered twice and lets removal find the receiver to unregister. Every access
     * is synchronized on the map itself.
     */
    private static final Map<OnBroadcastRecieverListener, BroadcastReceiver> sReceivers =
            new HashMap<OnBroadcastRecieverListener, BroadcastReceiver>();

    /**
     * 在本地广播里原样携带协议对象（本地广播不做序列化）。
     */
    private static class ProtocolIntent extends Intent {
        /**
         * Held by reference. The receiver reads it only when the delivered intent is a
         * ProtocolIntent, which is the same object that was broadcast.
         */
        final JsonProtocol protocol;

        ProtocolIntent(JsonProtocol protocol) {
            super(ACTION_BROADCAST);
            this.protocol = protocol;
        }
    }

    /**
     * Random for each instance. Window starts use it as the back-stack entry name and content
     * starts use it as the tag, and finish searches the back stack for it.
     */
    private final String mUUID = UUID.randomUUID().toString();
    /**
     * Main-looper handler behind post and postDelayed. onDestroy drops everything still pending on
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * TYPE_WINDOW or TYPE_CONTENT, set by whichever method opened this fragment. It is null when
     * the fragment was added some other way; then back returns false and finish takes the
     * back-stack path.
     */
    private String mStartType;
    private View mRootView;
    /**
     * The vertical column holding the title bar and the content area. It is hidden when a
     * full-screen content fragment covers the root.
     */
    private View mColumn;
    private View mContentView;
    private ViewGroup mActionBar;
    /**
     * True when onCreateActionBar returned null and the built-in bar was inflated. The notes
     * context menu is only built on that bar.
     */
    private boolean mDefaultActionBar;
    /**
     * Generated while the view is built. Content fragments are added into one of these two
     * overlays.
     */
    private int mContentOverlayId;
    private int mFullOverlayId;
    /**
     * Guards the one-time setup in onActivityCreated, which runs again when the kept root view is
     * reused.
     */
    private boolean mPrepared;
    private boolean mNotesMenuOpen;
    private Dialog mLoadingDialog;
    protected ViewGroup mContentContainer;

    // ---------- 视图 ----------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept after onDestroyView, so a fragment shown again returns the same view
        // tree. It must first leave its old parent, because a view can have only one parent.
        if (mRootView != null) {
            // 视图保留，重新显示时不再重建
            if (mRootView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
            return mRootView;
        }
        Context ctx = inflater.getContext();
        FrameLayout root = new FrameLayout(ctx);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout barContainer = new FrameLayout(ctx);
        column.addView(barContainer, new LinearLayout.LayoutParams(-1, -2));
        mContentContainer = new FrameLayout(ctx);
        // Zero height with weight 1 makes the content area fill whatever height the title bar
        // leaves.
        column.addView(mContentContainer, new LinearLayout.LayoutParams(-1, 0, 1f));

        // The subclass hook runs first, and mDefaultActionBar records whether the default bar had
        // to be built instead.
        mActionBar = onCreateActionBar(inflater, barContainer);
        mDefaultActionBar = mActionBar == null;
        if (mDefaultActionBar) {
            mActionBar = createDefaultActionBar(inflater, barContainer);
        }
        // A subclass bar may already be attached to the container by its own inflate call, so it
        // is added only while it has no parent.
        if (mActionBar.getParent() == null) {
            barContainer.addView(mActionBar);
        }
        if (mDefaultActionBar && !hasActionBar()) {
            // hasActionBar 只管默认标题栏；子类自建的标题栏（onCreateActionBar）照常显示
            mActionBar.setVisibility(View.GONE);
        } else if (getParentFragment() == null && getActivity() instanceof BaseActivity
                && Build.VERSION.SDK_INT >= 19) {
            // BaseActivity 让界面延伸到状态栏下，顶层标题栏让出状态栏的高度
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the system dimension is not found, and then no padding
            // is applied.
            if (id > 0) {
                barContainer.setPadding(0, getResources().getDimensionPixelSize(id), 0, 0);
            }
        }

        // A subclass may return the container itself or a view it has already attached. Only a
        // detached view is added here, sized MATCH_PARENT when it has no layout params.
        mContentView = onCreateContentView(inflater, mContentContainer);
        if (mContentView != null && mContentView != mContentContainer && mContentView.getParent() == null) {
            if (mContentView.getLayoutParams() == null) {
                mContentView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            }
            mContentContainer.addView(mContentView);
        }
        // The overlays are added after the content, so they draw on top. The content overlay
        // covers only the area below the bar, while the full overlay covers the bar as well.
        mContentOverlayId = View.generateViewId();
        mFullOverlayId = View.generateViewId();
        FrameLayout contentOverlay = new FrameLayout(ctx);
        contentOverlay.setId(mContentOverlayId);
        mContentContainer.addView(contentOverlay, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout fullOverlay = new FrameLayout(ctx);
        fullOverlay.setId(mFullOverlayId);
        root.addView(fullOverlay, new FrameLayout.LayoutParams(-1, -1));
        mColumn = column;
        // The root is stored last. A non-null mRootView tells the next onCreateView to reuse the
        // view and lets addContentFragment proceed.
        mRootView = root;
        return root;
    }

    /**
     * Inflates the default bar without attaching it, because the caller adds it. The title comes
     * from getTitle, the back area calls performBackClick, and the right slot holds whatever
     * onCreateRightActionBar returns.
     */
    private ViewGroup createDefaultActionBar(LayoutInflater inflater, ViewGroup container) {
        ViewGroup bar = (ViewGroup) inflater.inflate(R.layout.base_fragment_actionbar, container, false);
        ((TextView) bar.findViewById(R.id.title)).setText(getTitle(getActivity()));
        View logo = bar.findViewById(R.id.logo_container);
        logo.setVisibility(hasBackLogo() ? View.VISIBLE : View.GONE);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBackClick();
            }
        });
        ViewGroup rightContainer = (ViewGroup) bar.findViewById(R.id.base_right_container);
        View right = onCreateRightActionBar(inflater, rightContainer);
        if (right != null && right.getParent() == null) {
            rightContainer.addView(right);
        }
        // The right icon is only made visible here for notes. setRightLogo later replaces its
        // image and clears this click listener.
        if (hasCreateNotes()) {
            ImageView rightLogo = (ImageView) bar.findViewById(R.id.right_logo);
            rightLogo.setVisibility(View.VISIBLE);
            rightLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteDialog();
                }
            });
        }
        return bar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityPrepared and the empty-view setup run only the first time, even when the
        // retained view comes back.
        if (!mPrepared) {
            mPrepared = true;
            onActivityPrepared(savedInstanceState);
            // An empty view is added only to AdapterView content that does not already have one.
            if (mContentView instanceof AdapterView && ((AdapterView) mContentView).getEmptyView() == null) {
                // 列表内容没有数据时显示 onCreateEmptyMessage 的提示
                TextView empty = new TextView(getActivity());
                empty.setText(onCreateEmptyMessage());
                empty.setGravity(Gravity.CENTER);
                // When the AdapterView was added in onCreateView, it is child 0 and the content
                // overlay is child 1. Inserting at index 1 keeps the empty text under any content
                // fragment.
                mContentContainer.addView(empty, 1, new FrameLayout.LayoutParams(-1, -1));
                ((AdapterView) mContentView).setEmptyView(empty);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When a content fragment's view goes away, it asks its BaseFragment parent to recount the
        // remaining content fragments and show its content or column again.
        if (BaseActivity.TYPE_CONTENT.equals(mStartType) && getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).refreshContentVisibility();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending posts, the loading dialog and this fragment's own broadcast registration are
        // released, so posted work and broadcasts stop reaching a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        dismissLoadingDialog();
        if (this instanceof OnBroadcastRecieverListener) {
            removeOnBroadcastRecieverListener((OnBroadcastRecieverListener) this);
        }
    }

    /**
     * Returns null by default, which leaves only the overlay in the content area.
     */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * 自定义标题栏；返回 null 时使用默认标题栏（返回、标题、右侧文字和图标）。
     */
    protected ViewGroup onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * 默认标题栏右侧的自定义部分。
     */
    protected View onCreateRightActionBar(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Runs once, after the activity is created and this fragment's views exist.
     */
    protected void onActivityPrepared(Bundle savedInstanceState) {
    }

    /**
     * Returning false hides only the default bar; a bar from onCreateActionBar is always shown.
     */
    protected boolean hasActionBar() {
        return true;
    }

    protected boolean hasBackLogo() {
        return true;
    }

    /**
     * Read only while the default bar is built and when the context menu is created.
     */
    protected boolean hasCreateNotes() {
        return true;
    }

    /**
     * Text of the empty view added for AdapterView content.
     */
    protected String onCreateEmptyMessage() {
        return "暂无数据";
    }

    /**
     * When true, startFragment leaves the current screens visible under the new one.
     */
    protected boolean isPopupMode() {
        return false;
    }

    /**
     * Read once, when the default bar is built. Use setTitle to change the title later.
     */
    public String getTitle(Context context) {
        return "";
    }

    // ---------- 标题栏 ----------

    private View findInActionBar(int id) {
        // Returns null before the bar exists. A custom bar without these ids also yields null, so
        // the setters below then do nothing.
        return mActionBar == null ? null : mActionBar.findViewById(id);
    }

    public ViewGroup getActionBar() {
        return mActionBar;
    }

    public View getLogoContainer() {
        return findInActionBar(R.id.logo_container);
    }

    public void setTitle(String title) {
        View v = findInActionBar(R.id.title);
        if (v instanceof TextView) {
            ((TextView) v).setText(title);
        }
    }

    public ImageView getRightLogo() {
        View v = findInActionBar(R.id.right_logo);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    public void setRightLogo(int res) {
        ImageView v = getRightLogo();
        if (v != null) {
            v.setImageResource(res);
            // Clears every click listener, including the notes listener set in
            // createDefaultActionBar, so the icon does nothing until the caller sets a new one.
            v.setOnClickListener(null);
            v.setVisibility(View.VISIBLE);
        }
    }

    public TextView getRightText() {
        View v = findInActionBar(R.id.right_text);
        return v instanceof TextView ? (TextView) v : null;
    }

    public void setRightText(String text) {
        TextView v = getRightText();
        if (v != null) {
            v.setText(text);
            v.setVisibility(View.VISIBLE);
        }
    }

    // ---------- 界面跳转 ----------

    public String getUUID() {
        return mUUID;
    }

    /**
     * The opening methods call this before committing. finish, back and the content-fragment
     * lookups all depend on the value.
     */
    public void setStartType(String type) {
        mStartType = type;
    }

    /**
     * 以新窗口打开：盖在当前界面之上并进入返回栈，返回时恢复原界面。
     */
    public void startFragment(BaseFragment fragment) {
        FragmentActivity act = getActivity();
        // Does nothing when there is no fragment, or the activity is gone or finishing.
        if (fragment == null || act == null || act.isFinishing()) {
            return;
        }
        fragment.setStartType(BaseActivity.TYPE_WINDOW);
        FragmentManager fm = act.getSupportFragmentManager();
        try {
            // Runs queued transactions first, so getFragments also lists screens added just before
            // this call.
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // 正在执行事务时不能立即执行
        }
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        // Every visible fragment in the activity content is hidden, not only this one. A
        // popup-mode fragment leaves them all visible.
        if (!fragment.isPopupMode()) {
            for (Fragment f : fm.getFragments()) {
                if (f != null && f.getId() == android.R.id.content && f.isAdded() && !f.isHidden()) {
                    ft.hide(f);
                }
            }
        }
        // The entry named by the UUID lets finish pop this add and its hides together, which shows
        // the hidden screens again. commitAllowingStateLoss does not throw after the activity has
        // saved its state.
        FragmentOps.add(ft, android.R.id.content, fragment, null).addToBackStack(fragment.getUUID()).commitAllowingStateLoss();
    }

    /**
     * 覆盖打开：原界面保持可见。
     */
    public void coverFragment(BaseFragment fragment) {
        FragmentActivity act = getActivity();
        if (fragment == null || act == null || act.isFinishing()) {
            return;
        }
        fragment.setStartType(BaseActivity.TYPE_WINDOW);
        // Works like startFragment, but it neither flushes pending transactions nor hides
        // anything, so the screen underneath stays visible.
        FragmentOps.add(act.getSupportFragmentManager().beginTransaction(), android.R.id.content, fragment, null)
                .addToBackStack(fragment.getUUID()).commitAllowingStateLoss();
    }

    public void addContentFragment(BaseFragment fragment) {
        addContentFragment(fragment, false);
    }

    /**
     * 在本界面内打开一个内容界面；full 为 true 时连同标题栏一起覆盖。
     */
    public void addContentFragment(BaseFragment fragment, boolean full) {
        // Needs an attached host and a built root, because the overlay ids only exist after
        // onCreateView.
        if (fragment == null || getHost() == null || mRootView == null) {
            return;
        }
        fragment.setStartType(BaseActivity.TYPE_CONTENT);
        // The child is tagged with its UUID, and its own finish removes it from this child
        // manager.
        FragmentOps.add(getChildFragmentManager().beginTransaction(), full ? mFullOverlayId : mContentOverlayId, fragment, fragment.getUUID())
                .commitAllowingStateLoss();
        // INVISIBLE keeps the layout size. A full child hides the whole column including the bar;
        // otherwise only the content view is hidden.
        if (full) {
            mColumn.setVisibility(View.INVISIBLE);
        } else if (mContentView != null) {
            mContentView.setVisibility(View.INVISIBLE);
        }
    }

    public BaseFragment findContentFragment() {
        if (getHost() == null) {
            return null;
        }
        List<Fragment> list = getChildFragmentManager().getFragments();
        // Walks from the end of getFragments and returns the first content fragment that is added
        // and not being removed. It returns null when there is none.
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f instanceof BaseFragment && BaseActivity.TYPE_CONTENT.equals(((BaseFragment) f).mStartType)
                    && f.isAdded() && !f.isRemoving()) {
                return (BaseFragment) f;
            }
        }
        return null;
    }

    /**
     * Recomputes both hidden states from the child fragments that are still live. For example, a
     * full child and a normal child hide both the column and the content; after the full one's
     * view is destroyed, full is false and content is true, so the column reappears and the
     * content stays hidden.
     */
    private void refreshContentVisibility() {
        if (mRootView == null || getHost() == null) {
            return;
        }
        boolean content = false;
        boolean full = false;
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && BaseActivity.TYPE_CONTENT.equals(((BaseFragment) f).mStartType)
                    && f.isAdded() && !f.isRemoving()) {
                if (f.getId() == mFullOverlayId) {
                    full = true;
                } else {
                    content = true;
                }
            }
        }
        mColumn.setVisibility(full ? View.INVISIBLE : View.VISIBLE);
        if (mContentView != null) {
            mContentView.setVisibility(content ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * 关闭本界面：内容界面从所在界面移除，窗口界面出栈（根界面则关闭 Activity）。
     */
    public void finish() {
        FragmentActivity act = getActivity();
        FragmentManager own = getFragmentManager();
        // Does nothing once the fragment is detached.
        if (act == null || own == null) {
            return;
        }
        // A content fragment is simply removed from the manager that holds it. Its onDestroyView
        // then asks the parent to restore visibility.
        if (BaseActivity.TYPE_CONTENT.equals(mStartType)) {
            own.beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        FragmentManager fm = act.getSupportFragmentManager();
        // A window-type fragment that sits in a child manager closes its BaseFragment parent
        // instead.
        if (own != fm && getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).finish();
            return;
        }
        int index = -1;
        // Searches from the newest entry for the one named by mUUID.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            if (mUUID.equals(fm.getBackStackEntryAt(i).getName())) {
                index = i;
                break;
            }
        }
        // When this entry is the oldest on the stack, the activity is finished rather than popped.
        if (index == 0) {
            act.finish();
        } else if (index > 0) {
            // checkOnsaved resets the manager's saved flag first. POP_BACK_STACK_INCLUSIVE then
            // pops this entry together with every entry above it.
            checkOnsaved(fm);
            fm.popBackStack(mUUID, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // A fragment with no back-stack entry is removed with a plain transaction.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * 带结果关闭；打开者可重写此方法接收结果。
     */
    protected void finishForResult(Bundle bundle) {
        // Ignores the bundle here and only calls finish.
        finish();
    }

    /**
     * 返回键：返回 true 表示已处理。内容界面默认关闭自己。
     */
    public boolean back() {
        // A content fragment closes itself and reports the key as handled; any other type reports
        // it as unhandled.
        if (BaseActivity.TYPE_CONTENT.equals(mStartType)) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * 返回 true 时由本界面优先处理返回键。
     */
    public boolean intercepteBack() {
        return false;
    }

    /**
     * Back area of the default bar. The newest content fragment is closed first, through its back
     * or else its finish. If there is none, this fragment's back runs, followed by finish when
     * back returns false.
     */
    private void performBackClick() {
        BaseFragment content = findContentFragment();
        if (content != null) {
            if (!content.back()) {
                content.finish();
            }
        } else if (!back()) {
            finish();
        }
    }

    protected void checkOnsaved(FragmentManager manager) {
        try {
            // Sets the manager's private mStateSaved field to false through reflection. Any
            // failure, such as the field not existing in that class, is printed and ignored.
            Field field = manager.getClass().getDeclaredField("mStateSaved");
            field.setAccessible(true);
            field.set(manager, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------- 按键、屏幕 ----------

    @Override
    public void onClick(View v) {
    }

    public boolean isOnkeyDown() {
        return false;
    }

    public void onKeyDown(int keyCode) {
    }

    public boolean isScreenChange() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void showEditDialog() {
    }

    public void post(Runnable run) {
        // Runs the task on the main thread; onDestroy cancels tasks that have not run yet.
        mHandler.post(run);
    }

    public void postDelayed(Runnable run, long delayMillis) {
        mHandler.postDelayed(run, delayMillis);
    }

    public void setWindowAlpha(float alpha) {
        FragmentActivity act = getActivity();
        // A BaseActivity applies the alpha itself. Any other activity has its window's alpha
        // attribute set directly.
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).setWindowAlpha(alpha);
        } else if (act != null) {
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            lp.alpha = alpha;
            act.getWindow().setAttributes(lp);
        }
    }

    // ---------- 对话框 ----------

    public void showLoadingDialog() {
        showLoadingDialog(true);
    }

    public void showLoadingDialog(boolean cancelable) {
        FragmentActivity act = getActivity();
        // Does nothing when the activity is gone or finishing, or when a loading dialog is already
        // showing, so repeated calls show a single dialog.
        if (act == null || act.isFinishing()) {
            return;
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(act);
        dialog.setMessage("加载中...");
        // Touching outside never cancels the dialog; cancelable only controls cancelling with the
        // back key.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        mLoadingDialog = dialog;
        dialog.show();
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            // The field is always cleared, even when the dialog had stopped showing. An
            // IllegalArgumentException from a window that has already gone is swallowed.
            if (mLoadingDialog.isShowing()) {
                try {
                    mLoadingDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // 窗口已不在
                }
            }
            mLoadingDialog = null;
        }
    }

    public void showLoading() {
        showLoadingDialog(true);
    }

    public void dismissLoading() {
        dismissLoadingDialog();
    }

    public AlertDialog showMsgDialog(String msg) {
        return showMessageDialog(msg);
    }

    public AlertDialog showMessageDialog(String msg) {
        return showMessageDialog(msg, null, true);
    }

    public AlertDialog showMessageDialog(String msg, View.OnClickListener listener) {
        return showMessageDialog(msg, listener, true);
    }

    /**
     * 提示框；有 listener 且可取消时带“取消”按钮，点“确定”回调 listener。
     */
    public AlertDialog showMessageDialog(String msg, final View.OnClickListener listener, boolean cancelable) {
        // Returns null when there is no activity.
        if (getActivity() == null) {
            return null;
        }
        // A one-element array lets the button callback reach the dialog, which is created only
        // after the callback.
        final AlertDialog[] holder = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The listener receives the positive Button view, looked up from the
                            // dialog at click time.
                            listener.onClick(holder[0].getButton(DialogInterface.BUTTON_POSITIVE));
                        }
                    }
                });
        // The 取消 button is added only when there is a listener and the dialog is cancelable. For
        // example, showMessageDialog(msg) shows 确定 alone.
        if (listener != null && cancelable) {
            builder.setNegativeButton("取消", null);
        }
        AlertDialog dialog = builder.create();
        holder[0] = dialog;
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public AlertDialog showPromptDialog(String msg, boolean twoButtons) {
        return showPromptDialog(msg, twoButtons, null);
    }

    /**
     * 确认框：左边“确定”，twoButtons 为 true 时右边再有“取消”。
     */
    public AlertDialog showPromptDialog(String msg, boolean twoButtons,
                                        final ExDialogUtils.OnDiaLogClickListener listener) {
        // Returns null when there is no activity. Both callbacks receive the dialog, and with a
        // null listener the buttons only close it.
        if (getActivity() == null) {
            return null;
        }
        final AlertDialog[] holder = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onLeftButtonClick(holder[0]);
                        }
                    }
                });
        if (twoButtons) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onRightButtonClick(holder[0]);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        holder[0] = dialog;
        dialog.show();
        return dialog;
    }

    // ---------- 应用内广播 ----------

    public void sendBroadcast(JsonProtocol protocol) {
        // Falls back to the application context while detached. Both contexts reach the same
        // LocalBroadcastManager singleton.
        broadcast(getActivity() != null ? getActivity() : App.getContext(), protocol);
    }

    /**
     * Package-private so that AbstractActivity shares it. A null context or protocol sends
     * nothing.
     */
    static void broadcast(Context ctx, JsonProtocol protocol) {
        if (ctx != null && protocol != null) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new ProtocolIntent(protocol));
        }
    }

    /**
     * Registers at most one receiver per listener, judged by the map's equals and hashCode. The
     * receiver forwards only ProtocolIntent instances of ACTION_BROADCAST.
     */
    public void addOnBroadcastRecieverListener(final OnBroadcastRecieverListener listener) {
        Context ctx = getActivity() != null ? getActivity() : App.getContext();
        if (listener == null || ctx == null) {
            return;
        }
        synchronized (sReceivers) {
            if (sReceivers.containsKey(listener)) {
                return;
            }
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent instanceof ProtocolIntent) {
                        listener.onReceive(((ProtocolIntent) intent).protocol);
                    }
                }
            };
            sReceivers.put(listener, receiver);
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(ACTION_BROADCAST));
        }
    }

    /**
     * Removing a listener that was never added does nothing. onDestroy calls this for fragments
     * that are listeners themselves.
     */
    public void removeOnBroadcastRecieverListener(OnBroadcastRecieverListener listener) {
        Context ctx = getActivity() != null ? getActivity() : App.getContext();
        synchronized (sReceivers) {
            BroadcastReceiver receiver = sReceivers.remove(listener);
            if (receiver != null && ctx != null) {
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
            }
        }
    }

    // ---------- 笔记与截图 ----------

    /**
     * 打开记笔记菜单（白页 / 当前页），挂在标题栏右侧图标上。
     */
    public void showNoteDialog() {
        // Anchors on the right icon, or on the whole bar when there is no icon.
        // registerForContextMenu makes this fragment build the menu, so openContextMenu leads to
        // onCreateContextMenu below.
        View anchor = getRightLogo();
        if (anchor == null) {
            anchor = mActionBar;
        }
        if (anchor == null || getActivity() == null) {
            return;
        }
        registerForContextMenu(anchor);
        getActivity().openContextMenu(anchor);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The flag is reset for every menu, so onContextItemSelected handles note items only from
        // a menu this fragment built.
        mNotesMenuOpen = false;
        // Note items appear only on the default bar's right icon with notes enabled; anchoring on
        // the whole bar yields none.
        if (mDefaultActionBar && hasCreateNotes() && v == getRightLogo()) {
            menu.add(0, R.id.base_menu_note_blank, 0, "白页笔记");
            menu.add(0, R.id.base_menu_note_current, 1, "当前页笔记");
            mNotesMenuOpen = true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-item selection is offered to fragments in turn, so the flag and the id check
        // keep other fragments' menus out.
        if (mNotesMenuOpen && (item.getItemId() == R.id.base_menu_note_blank
                || item.getItemId() == R.id.base_menu_note_current)) {
            mNotesMenuOpen = false;
            // Both items save the content area, without the bar, as uuid.jpg in the save folder.
            // The same uuid goes to NotesFragment together with a flag that is true for the
            // blank-page item.
            String uuid = UUID.randomUUID().toString();
            saveBitmap(createViewBitmap(mContentContainer), uuid);
            startFragment(new NotesFragment(uuid, item.getItemId() == R.id.base_menu_note_blank));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    protected Bitmap createViewBitmap(View view) {
        int w = view == null ? 0 : view.getWidth();
        int h = view == null ? 0 : view.getHeight();
        // The size is clamped to at least 1x1 because createBitmap rejects zero. A null or
        // unmeasured view therefore yields a white 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill makes transparent areas come out white in the JPEG.
        canvas.drawColor(Color.WHITE);
        if (view != null) {
            view.draw(canvas);
        }
        return bitmap;
    }

    /**
     * 存为 保存目录/name.jpg。
     */
    protected void saveBitmap(Bitmap bitmap, String name) {
        // Write failures are printed and ignored, and the stream is closed whenever it was opened.
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(App.getSaveFolder(), name + ".jpg"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
