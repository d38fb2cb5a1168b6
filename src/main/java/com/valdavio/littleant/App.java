/*
 * Process-wide application object. It holds the server address and the URLs derived from it, the
 * login user and the little video user (cached in memory and saved in SharedPreferences as JSON),
 * classroom flags, and a list of live activities. The static URL fields are built from
 * DEFAULT_SERVER in the static block, rebuilt from the saved server in init, and rebuilt again on
 * every setServer, so read them when needed instead of copying them. getInstance(Context) returns
 * the single instance, or creates a wrapper when the host application class is not App.
 */
package com.valdavio.littleant;

import com.tencent.bugly.crashreport.inner.InnerAPI;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.valdavio.littleant.context.service.MsgService;
import com.valdavio.littleant.modle.LittleVideoUser;
import com.valdavio.littleant.modle.LoginUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 应用对象：登录用户、服务器地址、课堂状态等全局信息。
 */
public class App extends Application {
    public static final String ENV_PREFS = "api_environment";
    public static final String ENV_KEY = "server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080";
    public static final int MESSAGE_PROMPT_OPEN = 0;
    public static final int MESSAGE_PROMPT_CLOSE = 1;

    private static final String USER_PREFS = "login_user";
    private static final String KEY_USER = "user";
    private static final String KEY_LITTLE_VIDEO_USER = "little_video_user";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    /**
     * All of these are assigned together by buildRoots. The HTTP ones extend the base URL, and the
     * WebSocket ones use the same host with the port plus one.
     */
    public static String PHONE_SERVICE_ROOT;
    public static String ANT_SERVICE_ROOT;
    public static String VALDAVIO_FOR_EDUCATION_ROOT;
    public static String VALDAVIO_PC;
    public static String UPLOAD_URL_NEW;
    public static String MOBILE_DOMAIN;
    public static String MOBILE_SUBJECT;
    public static String MOBILE_TEACHER_CLASS_KAOQIN;
    public static String WRONGSUBJECT_TOPICWRONGLIST;
    public static String OUTDOOR_SHOUHUANINFO;
    public static String EMOJI_TONGJI;
    public static String ASSIGNMENT__SUBJECT;
    public static String RTC_LOGIN_URL;
    public static String PUSH_RELAY_URL;
    public static String WS_URL;
    public static String MSG_WS_URL;
    public static String SMART_BRACELET_MESSAWEGE_WS_URL;
    public static String SIMPLE_CONNECTION_URL;

    static {
        buildRoots(DEFAULT_SERVER);
    }

    /**
     * Set by init; getInstance() and the static helpers see null until onCreate or
     * getInstance(Context) has run.
     */
    private static App sInstance;

    private LoginUser mLoginUser;
    public LittleVideoUser mLittleVideoUser;
    private BitmapUtils mBitmapUtils;
    private boolean inclass;
    private boolean inVideoClass;
    private boolean lianMaiState;
    private boolean startPlanActivity;
    private int classMode;
    /**
     * Kept in memory only; setMessagePrompt also stores it under the user id in the messagePrompt
     * prefs.
     */
    private int messagePrompt = MESSAGE_PROMPT_OPEN;
    /**
     * Filled by the lifecycle callbacks in creation order, so the last entry is the newest
     * activity.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();
    /**
     * Packages other than this app that were launched through runApp; finishApplication kills them
     * and clears the set.
     */
    private final Set<String> mStartedPackages = new HashSet<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        sInstance = this;
        // Gives the Bugly crash reporting library the application context.
        InnerAPI.context = getApplicationContext();
        // Replaces the default-server URLs from the static block with URLs for the saved server.
        buildRoots(getServer(this));
        // For a wrapper created by getInstance, the application context is the host's Application,
        // so the callbacks are registered there.
        if (getApplicationContext() instanceof Application) {
            ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) {
                    mActivities.add(a);
                }

                public void onActivityDestroyed(Activity a) {
                    mActivities.remove(a);
                }

                public void onActivityStarted(Activity a) {
                }

                public void onActivityResumed(Activity a) {
                }

                public void onActivityPaused(Activity a) {
                }

                public void onActivityStopped(Activity a) {
                }

                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }
            });
        }
    }

    public static App getInstance(Context ctx) {
        Context app = ctx == null ? null : ctx.getApplicationContext();
        if (app instanceof App) {
            // 进程里只有一个 App（onCreate 登记）；别处留着的旧上下文不会把它换掉
            if (sInstance == null) {
                sInstance = (App) app;
            }
            return sInstance;
        }
        // Wrapper path: init sets sInstance to the wrapper, so later calls return that wrapper
        // even though the context's application is not App.
        if (sInstance == null && app != null) {
            // 宿主的 Application 不是 App 时，用包装的方式提供同样的功能
            App wrapper = new App();
            wrapper.attachBaseContext(app);
            wrapper.init();
        }
        return sInstance;
    }

    public static App getInstance() {
        return sInstance;
    }

    public static App getContext() {
        return sInstance;
    }

    // ---------- 服务器地址 ----------

    public static String getServer(Context ctx) {
        // setServer stores the value trimmed and without trailing slashes; when the key is absent,
        // DEFAULT_SERVER is used.
        return ctx.getSharedPreferences(ENV_PREFS, Context.MODE_PRIVATE).getString(ENV_KEY, DEFAULT_SERVER);
    }

    public static void setServer(Context ctx, String base) {
        if (base == null || base.trim().length() == 0) {
            base = DEFAULT_SERVER;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // commit writes synchronously, so the value is saved before the URLs are rebuilt.
        ctx.getSharedPreferences(ENV_PREFS, Context.MODE_PRIVATE).edit().putString(ENV_KEY, base).commit();
        buildRoots(base);
    }

    private static void buildRoots(String base) {
        Uri uri = Uri.parse(base);
        // A base with no host part, such as one written without a scheme, uses 127.0.0.1.
        String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        String ws = "ws://" + host + ":" + (port + 1);
        PHONE_SERVICE_ROOT = base + "/phone_service";
        ANT_SERVICE_ROOT = base + "/ant_service";
        VALDAVIO_FOR_EDUCATION_ROOT = base + "/education";
        VALDAVIO_PC = base + "/pc";
        UPLOAD_URL_NEW = base + "/upload";
        MOBILE_DOMAIN = host; // 唯一的使用者（网页首页）自己加 "http://" 和端口
        MOBILE_SUBJECT = base + "/mobile/subject";
        MOBILE_TEACHER_CLASS_KAOQIN = base + "/mobile/class_kaoqin";
        WRONGSUBJECT_TOPICWRONGLIST = base + "/mobile/topic_wrong_list";
        OUTDOOR_SHOUHUANINFO = base + "/mobile/shouhuan_info";
        EMOJI_TONGJI = base + "/mobile/emoji_tongji";
        ASSIGNMENT__SUBJECT = base + "/mobile/assignment_subject";
        RTC_LOGIN_URL = base + "/aliRtc/app/v1/login";
        PUSH_RELAY_URL = base + "/aliPangluPush/app/v1/login";
        WS_URL = ws + "/class";
        MSG_WS_URL = ws + "/message";
        SMART_BRACELET_MESSAWEGE_WS_URL = ws + "/bracelet";
        SIMPLE_CONNECTION_URL = ws + "/simple";
    }

    // ---------- 登录用户 ----------

    private SharedPreferences userPrefs() {
        return getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
    }

    public LoginUser getLoginUsers() {
        // Loaded lazily from prefs. If parsing fails the user stays null, so callers see no user
        // and the next call tries again.
        if (mLoginUser == null) {
            String json = userPrefs().getString(KEY_USER, null);
            if (json != null) {
                try {
                    mLoginUser = JSON.parseObject(json, LoginUser.class);
                } catch (Exception e) {
                    mLoginUser = null;
                }
            }
        }
        return mLoginUser;
    }

    /**
     * Memory and prefs change together, and null removes the stored user. Returns whether the
     * commit succeeded.
     */
    public boolean saveLoginUsers(LoginUser user) {
        mLoginUser = user;
        if (user == null) {
            return userPrefs().edit().remove(KEY_USER).commit();
        }
        return userPrefs().edit().putString(KEY_USER, JSON.toJSONString(user)).commit();
    }

    /**
     * 退出当前账号：清除保存的用户和课堂状态。
     */
    public void changeUsers() {
        // Clears both users from memory and from prefs in one commit. startPlanActivity,
        // messagePrompt and the device id are kept.
        mLoginUser = null;
        mLittleVideoUser = null;
        userPrefs().edit().remove(KEY_USER).remove(KEY_LITTLE_VIDEO_USER).commit();
        inclass = false;
        inVideoClass = false;
        lianMaiState = false;
        classMode = 0;
    }

    public String getIdent() {
        LoginUser user = getLoginUsers();
        // Empty string when nobody is logged in; otherwise the user id as text.
        return user == null ? "" : String.valueOf(user.getColUid());
    }

    public void saveLittleVideoUser(LittleVideoUser user) {
        mLittleVideoUser = user;
        if (user == null) {
            userPrefs().edit().remove(KEY_LITTLE_VIDEO_USER).commit();
        } else {
            userPrefs().edit().putString(KEY_LITTLE_VIDEO_USER, JSON.toJSONString(user)).commit();
        }
    }

    public static LittleVideoUser getDatabaseLittleVideoUser() {
        // Static form of the same lazy load; returns null before the App instance exists.
        App app = sInstance;
        if (app == null) {
            return null;
        }
        if (app.mLittleVideoUser == null) {
            String json = app.userPrefs().getString(KEY_LITTLE_VIDEO_USER, null);
            if (json != null) {
                app.mLittleVideoUser = JSON.parseObject(json, LittleVideoUser.class);
            }
        }
        return app.mLittleVideoUser;
    }

    public void setMessagePrompt(int prompt) {
        messagePrompt = prompt;
        LoginUser user = getLoginUsers();
        if (user != null) {
            getSharedPreferences("messagePrompt", Context.MODE_PRIVATE).edit()
                    .putInt(user.getColUid() + "", prompt).commit();
        }
    }

    public int getMessagePrompt() {
        return messagePrompt;
    }

    // ---------- 设备 ----------

    public static boolean isTablet(Context ctx) {
        if (ctx == null) {
            return false;
        }
        // Screens in the large and xlarge size classes count as tablets.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isSimulator() {
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String hw = Build.HARDWARE == null ? "" : Build.HARDWARE;
        return fp.startsWith("generic") || fp.contains("emulator") || model.contains("Emulator")
                || model.contains("Android SDK built for") || hw.equals("goldfish") || hw.equals("ranchu");
    }

    public boolean isScreenOff() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A non-interactive device counts as screen off; if there is no PowerManager, it reports
        // the screen as on.
        return pm != null && !pm.isInteractive();
    }

    public String getDeviceUUID(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_UUID, null);
        // Generated once and then saved, so the id stays the same until app data is cleared;
        // changeUsers does not remove it.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_UUID, id).commit();
        }
        return id;
    }

    public static File getSaveFolder() {
        // Prefers the external files dir and falls back to internal files. With no instance, root
        // is null and "littleant" resolves against the working directory.
        File root = sInstance == null ? null : sInstance.getExternalFilesDir(null);
        if (root == null && sInstance != null) {
            root = sInstance.getFilesDir();
        }
        File folder = new File(root, "littleant");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public BitmapUtils getBitmapUtils() {
        if (mBitmapUtils == null) {
            mBitmapUtils = new BitmapUtils(this);
        }
        return mBitmapUtils;
    }

    public static boolean isImageType(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase();
        // The query string is cut off before the extension check, so "a.PNG?x=1" counts as an
        // image.
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif")
                || p.endsWith(".bmp") || p.endsWith(".webp");
    }

    // ---------- 课堂状态 ----------

    public void setInclass(boolean inclass) {
        this.inclass = inclass;
    }

    public boolean isInclass() {
        return inclass;
    }

    public void setInVideoClass(boolean inVideoClass) {
        this.inVideoClass = inVideoClass;
    }

    public boolean isInVideoClass() {
        return inVideoClass;
    }

    public void setLianMaiState(boolean state) {
        lianMaiState = state;
    }

    public boolean isLianMaiState() {
        return lianMaiState;
    }

    public void setStartPlanActivity(boolean start) {
        startPlanActivity = start;
    }

    public boolean isStartPlanActivity() {
        return startPlanActivity;
    }

    public void setClassMode(int mode) {
        classMode = mode;
    }

    public int getClassMode() {
        return classMode;
    }

    // ---------- 界面与进程 ----------

    public LittleAntActivity getMainActivity() {
        // Scans newest first and skips finishing activities, so it returns the most recently
        // created live LittleAntActivity.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity a = mActivities.get(i);
            if (a instanceof LittleAntActivity && !a.isFinishing()) {
                return (LittleAntActivity) a;
            }
        }
        return null;
    }

    private void finishActivities(String simpleName) {
        // Iterates over a copy, so the list can change during the loop without breaking it.
        for (Activity a : new ArrayList<Activity>(mActivities)) {
            // Matches by simple class name only, so a class with that name in any package is
            // finished.
            if (a.getClass().getSimpleName().equals(simpleName) && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    public void clearClassCourseWareActivity() {
        finishActivities("ClassCourseWarePopActivity");
    }

    public void clearSystemSubjectActivity() {
        finishActivities("SystemSubjectResouceActivity");
    }

    public void removeClassPopActivity() {
        clearClassCourseWareActivity();
        clearSystemSubjectActivity();
    }

    public void startTaskService() {
        startService(new Intent(this, MsgService.class));
    }

    /**
     * 启动指定包名的应用；clearTask 为 true 时在新的任务栈中从头启动。
     */
    public void runApp(String packageName, boolean clearTask) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // This app's own package is not recorded, so finishApplication never targets it.
        if (!packageName.equals(getPackageName())) {
            mStartedPackages.add(packageName);
        }
        startActivity(intent);
    }

    public void reboot() {
        // Relaunches in a cleared task and then kills this process, so the relaunched activity
        // starts in a fresh process.
        runApp(getPackageName(), true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 关闭由本应用打开的其他应用（课堂操作前收回画面）。
     */
    public void finishApplication() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        // killBackgroundProcesses only ends a package's background processes. The set is cleared
        // whatever the outcome.
        for (String pkg : mStartedPackages) {
            try {
                am.killBackgroundProcesses(pkg);
            } catch (SecurityException e) {
                // 没有 KILL_BACKGROUND_PROCESSES 权限时不处理
            }
        }
        mStartedPackages.clear();
    }
}
