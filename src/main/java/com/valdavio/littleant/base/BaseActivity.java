/*
 * Base activity that routes the back key through a chain of nested fragments, opens fragments in
 * the content area, and adds lifecycle flags, a loading dialog, window alpha fading and dispatch
 * of permission results. On back, getCurrrentFragment collects the visible fragment chain and lets
 * those fragments consume the event. If none does, onBackPressed pops the back stack or finishes,
 * by default only after a second press within two seconds. The pause and stop flags and isDead
 * guard the fragment, dialog and handler helpers so they do nothing once the activity is going
 * away. onCreate also sets up a transparent, full-screen status bar and restarts the app if window
 * setup throws.
 */
package com.valdavio.littleant.base;

import android.support.v4.app.FragmentOps;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.App;
import com.valdavio.littleant.PagerFragment;
import com.valdavio.littleant.TabHostFragment;
import com.valdavio.littleant.base.AbstractActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 所有接口相关的activity的基类
 */
public abstract class BaseActivity extends AbstractActivity {
    /**
     * Start type that startFragment stamps on every fragment it opens.
     */
    public static final String TYPE_WINDOW = "WINDOW";
    public static final String TYPE_CONTENT = "CONTENT";
    private boolean dead = false;
    public boolean pause = false;
    private Handler mHandler = new Handler();

    private long lastTime;
    /**
     * Subclasses return true to skip the default back handling, leaving it to the fragment chain
     * below.
     */
    protected boolean hasBackState() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // When hasBackState returns false, the default handling runs first and the fragment walk
        // below still follows.
        if (!this.hasBackState()) {
            super.onBackPressed();
        }
        List<BaseFragment> con = new ArrayList<>();
        // con fills outermost first, from the fragment in android.R.id.content down through the
        // content fragments, tabs and pages it holds; after the reverse it runs innermost first.
        getCurrrentFragment((BaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content), con);
        Collections.reverse(con);
        boolean back = true;
        boolean intercepte = false;
        if (con.size() > 0) {
            // Walking the reversed list from its end visits the outermost fragment first, so the
            // outermost fragment whose intercepteBack is true alone decides, and back() returning
            // true consumes the event.
            for (int i = con.size() - 1; i >= 0; i--) {
                BaseFragment f = con.get(i);
                if (f.intercepteBack()) {
                    intercepte = true;
                    if (f.back()) {
                        back = false;
                    }
                    break;
                }
            }
        }
        // With no interceptor, each fragment is offered back() from the innermost outward, and the
        // first that returns true stops the walk and consumes the event.
        if (!intercepte)
            for (BaseFragment base : con) {
                if (base.back()) {
                    back = false;
                    break;
                }
            }
        if (back) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // The count at which the activity closes depends on this. When it returns false, the
            // last back stack entry is treated as the root, so a count of 1 finishes instead of
            // popping to an empty container.
            if (isComeBackToActivity()) {
                if (count <= 0) {
                    if (isFinishTwo())
                        postFinish();
                    else
                        finish();
                } else {
                    FragmentManager manager = getSupportFragmentManager();
                    checkOnsaved(manager);
                    manager.popBackStack();
                }
            } else {
                if (count <= 1) {
                    if (isFinishTwo())
                        postFinish();
                    else
                        finish();
                } else {
                    FragmentManager manager = getSupportFragmentManager();
                    checkOnsaved(manager);
                    manager.popBackStack();
                }
            }

        }
    }
    /**
     * Override to return true when the activity's own layout sits under the fragments, so popping
     * can go down to zero entries before finishing.
     */
    public boolean isComeBackToActivity() {
        return false;
    }
    /**
     * When true, the activity closes only on a second back press within two seconds (see
     * finishRunnable).
     */
    public boolean isFinishTwo() {
        return true;

    }
    /**
     * 开启一个app的fragment
     *
     * @param fragment
     */
    public void startAppFragment(android.app.Fragment fragment) {
        if (fragment == null || isFinishing() || isDead())
            return;
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * Sets the support manager's private mStateSaved flag to false through reflection, so
     * popBackStack is not rejected after onSaveInstanceState. The lookup uses only the manager's
     * concrete class, and failures are just printed.
     */
    protected void checkOnsaved(FragmentManager manager) {
        //反射
        try {
            Field field = manager.getClass().getDeclaredField("mStateSaved");
            field.setAccessible(true);
            field.set(manager, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    protected void postFinish() {
        mHandler.post(finishRunnable);
    }

    /**
     * Double-press exit. lastTime starts at 0, so the first press always shows the toast and
     * records the time. A press at t=1000 ms then finishes the activity if the next comes before
     * t=3000 ms; otherwise the toast shows again and the window restarts.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTime < 2000) {
                finish();
            } else {
                lastTime = System.currentTimeMillis();
                Toast.makeText(BaseActivity.this, getString(R.string.press_the_exit_procedure_again), Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * 获得当前的fragment
     *
     * @param top
     * @param con
     */
    protected void getCurrrentFragment(BaseFragment top, List<BaseFragment> con) {

        // Recursion stops at the first fragment with no content fragment. Tab and pager hosts
        // prefer an explicit content fragment and fall back to their current tab or page, which
        // must be a BaseFragment for the cast.
        if (top != null) {
            con.add(top);
            if(top instanceof  TabHostFragment){
                 BaseFragment content= top.findContentFragment();
                if(content!=null)
                    getCurrrentFragment(content,con);
                else {
                    BaseFragment fr= (BaseFragment) ((TabHostFragment) top).getCurrentTabFragment();
                    if(fr!=null)
                        getCurrrentFragment(fr,con);
                }
            }else  if(top instanceof  PagerFragment){
                BaseFragment contentFragment=top.findContentFragment();
                if(contentFragment==null){
                    BaseFragment fr= (BaseFragment) ((PagerFragment) top).getCurrentFragment();
                    if(fr!=null)
                        getCurrrentFragment(fr,con);
                }else
                {
                    getCurrrentFragment(contentFragment,con);
                }
            }else {
                BaseFragment fr= (BaseFragment) top.findContentFragment();
                if(fr!=null)
                    getCurrrentFragment(fr,con);

            }
        }
    }

    /**
     * 开启 fragment
     *
     * @param fragment
     */
    public void startFragment(BaseFragment fragment) {
        if (fragment == null || isFinishing() || isDead())
            return;
        FragmentManager manager = getSupportFragmentManager();
        Fragment bas = manager.findFragmentById(android.R.id.content);
        // When the current content fragment is a BaseFragment it opens the new one itself.
        // Otherwise the fragment replaces the container, with a back stack entry named by its UUID
        // so onBackPressed can pop it.
        fragment.setStartType(TYPE_WINDOW);
        if (bas != null && bas instanceof BaseFragment) {
            ((BaseFragment) bas).startFragment(fragment);
        } else {
            FragmentOps.replace(manager.beginTransaction().addToBackStack(fragment.getUUID()), android.R.id.content, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Like startFragment, but it adds on top of the existing fragment instead of replacing it, and
     * it leaves the start type unset.
     */
    public void coverFragment(BaseFragment fragment) {
        if (fragment == null || isFinishing() || isDead())
            return;
        FragmentManager manager = getSupportFragmentManager();
        Fragment bas = manager.findFragmentById(android.R.id.content);
        if (bas != null && bas instanceof BaseFragment) {
            ((BaseFragment) bas).coverFragment(fragment);
        } else {
            FragmentOps.add(manager.beginTransaction().addToBackStack(fragment.getUUID()), android.R.id.content, fragment, null).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pause = false;
        // Resuming clears both visibility flags; pause is set in onPause and isStop in onStop.
        setStop(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        setStop(true);
    }

    public boolean isPaused() {
        return pause;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The handler is built again here, so posts go through the handler made during
            // creation.
            mHandler = new Handler();
            // Requesting a window feature must happen before any content view is set.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT >= 19) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            // On API 21+ the translucent flag from API 19 is removed again, and the layout is
            // drawn behind a transparent status bar that the window paints itself.
            if (Build.VERSION.SDK_INT >= 21) {
                Window w = getWindow();
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                View decorView = w.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            // Any failure during creation restarts the app through App.runApp and then kills the
            // current process.
            reboot(this);
        }


    }

    /**
     * Returns true only when the application meta-data key isHanWang holds exactly "hanwang". A
     * null context, missing meta-data or a lookup failure all give false.
     */
    public static boolean isHanWangType(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    String flag = info.metaData.getString("isHanWang");
                    if ("hanwang".equals(flag))
                        return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }


    protected int getStatusBarColor() {
        return Color.parseColor("#d95946");
    }

    public void post(Runnable run) {
        mHandler.post(run);
    }

    /**
     * Same as postDelayed below; both queue on mHandler.
     */
    public void postDelyed(Runnable run, long delayMillis) {
        mHandler.postDelayed(run, delayMillis);
    }

    protected void postDelayed(Runnable run, long delay) {
        mHandler.postDelayed(run, delay);
    }

    /**
     * The restart is requested before killProcess, because nothing after that call runs.
     */
    private static void reboot(Context context) {
        App.getInstance(context).runApp(context.getPackageName(), true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dead = true;
    }

    /**
     * On API 17+ the platform destroyed flag answers. Below that, the private mDestroyed field is
     * read through reflection, and if it cannot be found or read, the onDestroy flag or
     * isFinishing decides.
     */
    public boolean isDead() {
        if (Build.VERSION.SDK_INT >= 17)
            return isDestroyed();

        Field field = getDeclaredField(this, "mDestroyed");
        if (field != null) {
            try {
                field.setAccessible(true);
                boolean mDestroyed = field.getBoolean(this);
                field.setAccessible(false);
                return mDestroyed;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        return dead || isFinishing();
    }

    /**
     * Searches the runtime class and then each superclass, stopping before Object, and returns the
     * first field declared with that name, or null if none matches.
     */
    public static Field getDeclaredField(Object object, String fieldName) {
        Field field = null;

        Class<?> clazz = object.getClass();

        for (;clazz != Object.class;clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(fieldName) ;
                return field ;
            } catch (Exception e) {
                //继续在父类中查找
            }
        }

        return null;
    }

    /**
     * Separate handler used only by setWindowAlpha's stepping runnables.
     */
    private Handler handler = new Handler();

    /**
     * Moves the window alpha toward bgAlpha by 0.05 per message, reposting itself until it passes
     * the target, then snaps to it exactly. Fading from 1.0 to 0.5 takes about ten steps, paced by
     * the message queue rather than a timer.
     */
    public void setWindowAlpha(final float bgAlpha) {
        WindowManager.LayoutParams ll = this.getWindow().getAttributes();
        if (ll.alpha > bgAlpha) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    if (lp.alpha <= bgAlpha) {
                        lp.alpha = bgAlpha;
                        getWindow().setAttributes(lp);
                    } else {
                        lp.alpha -= 0.05f;
                        getWindow().setAttributes(lp);
                        handler.post(this);
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    if (lp.alpha >= bgAlpha) {
                        lp.alpha = bgAlpha;
                        getWindow().setAttributes(lp);
                    } else {
                        lp.alpha += 0.05f;
                        getWindow().setAttributes(lp);
                        handler.post(this);
                    }
                }
            });
        }
    }


    public interface onRequestPermissionListener {
        void onRequestResult(int requestCode, @NonNull String[] permissions,
                             int[] grantResults);
    }

    /**
     * Listeners are kept in registration order, and a listener added twice is called twice.
     */
    private List<onRequestPermissionListener> listeners = new ArrayList<>();

    public void addRequestPermissionsListener(onRequestPermissionListener listener) {
        listeners.add(listener);
    }

    public void removeRequestPermissionsListener(onRequestPermissionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Registered listeners get the result after the framework's default handling, each with
        // the same arrays.
        onRequestResult(requestCode, permissions, grantResults);
    }

    private void onRequestResult(int requestCode, @NonNull String[] permissions,
                                 int[] grantResults) {
        for (onRequestPermissionListener listener : listeners) {
            listener.onRequestResult(requestCode, permissions, grantResults);
        }
    }


    private boolean isStop=false;//activity 已经不可见了吗？

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }
    private AlertDialog loadingDialog;
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showLoadingDialog(boolean cancelAble) {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showLoadingDialog(boolean cancelAble,String msg) {
        // Nothing happens if the activity is gone or a loading dialog is already on screen, so
        // repeated calls do not stack dialogs.
        if (isDead())
            return;
        if(loadingDialog!=null&&loadingDialog.isShowing())
            return;
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this, R.style.loading_dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The builder shows an empty dialog, and its content view is swapped for the inflated
        // layout afterwards. Touching outside never dismisses it, and the back key cancels it only
        // when cancelAble is true.
        loadingDialog = builder.show();
        loadingDialog.setCanceledOnTouchOutside(false);
        if (!cancelAble)
            loadingDialog.setCancelable(false);
        View loadingView;
        if (Build.VERSION.SDK_INT >= 14) {
            loadingView = LayoutInflater.from(this)
                    .inflate(R.layout.photo_loading_layout_smooth, null);
        }else
         loadingView = LayoutInflater.from(this)
                .inflate(R.layout.loading_layout, null);
        // Both layouts must contain tv_msg, which holds the message text.
        TextView tv_msg= (TextView) loadingView.findViewById(R.id.tv_msg);
        tv_msg.setText(msg);
        loadingView.setVisibility(View.VISIBLE);
        loadingDialog.setInverseBackgroundForced(false);
        loadingDialog.setContentView(loadingView);
    }

    public  void dismissLoadingDialog() {
        if (isDead())
            return;
        // The dialog reference is kept after dismissal, and a later showLoadingDialog builds a new
        // dialog.
        if (loadingDialog != null&&loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void forceVerticalScreen(){
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void cancelForceVerticalScreen(){
    }

    /**
     * Opens publicUrl with a VIEW intent pinned to one app package in a new task. If that app is
     * not installed, startActivity throws ActivityNotFoundException.
     */
    protected void enterWXPublic(String publicUrl){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(publicUrl));
        i.setPackage("com.tencent.mm");
        i.putExtra(Intent.EXTRA_SUBJECT, "Share");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
