/*
 * Robolectric tests that drive the teacher app's code login, developer server switch, main shell,
 * home tabs, dropped-class prompt, share intents and contacts tab against the test server that
 * AppTestCase starts. Each test seeds rows into the server's store or logs a seed account in,
 * builds an activity, then taps views and waits on the main looper until dialogs, top screens or
 * socket frames show the expected result. Frames sent by the app are read back from the server's
 * received list as JSON, where the newest frame with a command wins. The server and its store are
 * shared by every test in this class, so cleanUp removes what tests add.
 */
package com.valdavio.littleant;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.activity.ApiEnvironmentActivity;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.service.QuizReceiveService;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.SaveBadgeUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * AppTestCase restarts the server only when the test class changes, so rows one test adds to the
 * store are still there for the next test here unless cleanUp removes them.
 */
public class AccountAndHomeTest extends AppTestCase {

    /**
     * The application of the running test; App, ClazzConnection and BusinessService singletons are
     * all fetched through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void cleanUp() {
        ClazzConnection.getInstance(app).disconnect();
        // Removes every update offer so a later test's MainActivity is not covered by the update
        // dialog the main shell test provokes.
        server.getStore().table("versions").clear();
        // Drops the two live-class rows the dropped-class tests add, matched by their vid.
        server.getStore().delete("vclasses", "vid", Arrays.asList("1191", "1192"));
        // Any class of teacher 1001 still marked open is set to over, leaving no open class for
        // the next start of MainActivity, which the dropped-class tests show is what brings up the
        // disconnect dialog.
        for (Object o : server.getStore().table("vclasses")) {
            JSONObject v = (JSONObject) o;
            if (v.getLongValue("userId") == 1001 && "open".equals(v.getString("state"))) v.put("state", "over");
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Dialog waitDialog(final String text) {
        // Polls until some still-showing dialog contains the text, then looks it up again so the
        // newest such dialog is returned.
        waitFor("dialog " + text, new Callable<Boolean>() {
            public Boolean call() {
                return dialogWith(text) != null;
            }
        });
        return dialogWith(text);
    }

    private static void tap(Dialog dialog, String text) {
        // Clicks the first shown view in the dialog window whose text equals this one, or its
        // nearest clickable parent, then idles the looper.
        clickText(dialog.getWindow().getDecorView(), text);
    }

    private ActivityController<MainActivity> main(String account, Intent intent) {
        // The account is saved before the activity is built so MainActivity finds a logged-in user
        // while it is created.
        loginAs(account);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idles 600 ms of main-looper time so work that onCreate posts with a delay, such as the
        // home tabs, runs before the test looks.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return c;
    }

    private JSONObject lastFrame(String command) {
        JSONObject found = null;
        // Scans every frame in arrival order and keeps overwriting found, so the last frame with
        // the command is returned; null when none has that command.
        for (String f : server.getSockets().received()) {
            JSONObject o = JSON.parseObject(f);
            if (command.equals(o.getString("command"))) found = o;
        }
        return found;
    }

    private JSONObject waitFrame(final String command, final String containing) {
        waitFor(command, new Callable<Boolean>() {
            public Boolean call() {
                // Only the newest frame of the command is tested: an older matching frame never
                // satisfies the wait. The substring is checked against the serialized JSON, so
                // "\"uid\":1001" matches a frame whose uid field is 1001.
                return lastFrame(command) != null && lastFrame(command).toJSONString().contains(containing);
            }
        });
        return lastFrame(command);
    }

    /** A chat message from this seed account kept in the local store, as the message service keeps one. */
    private void chatFrom(String account) {
        // The message is saved straight into the local store rather than received from the server.
        Message m = new Message();
        m.setCommand("message");
        m.setUuid(UUID.randomUUID().toString());
        m.setContent("你好");
        m.setCreateTime(new Date());
        m.setToType(1);
        // Addressed to the logged-in user, so loginAs must run first; with no saved user
        // getLoginUsers() is null and this throws.
        m.setToId(App.getInstance(app).getLoginUsers().getColUid());
        // The seed row is turned into a Users object by a JSON round trip, the same way loginAs
        // builds its LoginUser.
        m.setFromUser(JSON.parseObject(server.getStore().user(account).toJSONString(), Users.class));
        BusinessService.getInstance(app).saveMessage(m);
    }

    private JSONObject vclass(long vid, String type) {
        // An open live class of teacher 1001 for class 102; the row is added to the store directly
        // and the same object is returned, so a test can poll its state.
        JSONObject v = new JSONObject();
        v.put("vid", vid);
        v.put("userId", 1001);
        v.put("classCode", "102");
        v.put("clazzIds", "102");
        v.put("type", type);
        v.put("content", "断线课堂");
        v.put("state", "open");
        v.put("createTime", System.currentTimeMillis());
        server.getStore().table("vclasses").add(v);
        return v;
    }

    // ---------------------------------------------------------------- SMS code login

    private Activity codeMode(String phone) {
        // Builds a fresh LoginActivity, switches it to code login and types the phone into the
        // username field, which holds the phone in this mode.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.tv_code_login).performClick();
        ((EditText) login.findViewById(R.id.username)).setText(phone);
        return login;
    }

    private String askCode(Activity login, String phone) {
        final TextView getCode = (TextView) login.findViewById(R.id.tv_code);
        // Asking for a code starts the countdown; once its text ends with the retry suffix the
        // request went out, and the code is read from the smsCodes row the server stored for this
        // phone.
        getCode.performClick();
        waitFor("countdown", new Callable<Boolean>() {
            public Boolean call() {
                return getCode.getText().toString().endsWith("秒后重新获取");
            }
        });
        return server.getStore().find("smsCodes", "phone", phone).getString("code");
    }

    @Test
    public void smsCodeLoginWithCountdown() {
        final Activity login = codeMode("13800000001");
        String code = askCode(login, "13800000001");
        TextView getCode = (TextView) login.findViewById(R.id.tv_code);
        // Right after the request the countdown shows its full 60 seconds and the button is
        // disabled.
        assertEquals("60秒后重新获取", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        // Advancing 60 s of looper time runs the countdown out, which restores the button text and
        // enables it again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        ((EditText) login.findViewById(R.id.password)).setText(code);
        // The code goes in the password field; a successful login finishes LoginActivity and
        // starts MainActivity with user 1001 saved.
        login.findViewById(R.id.login).performClick();
        waitFor("main screen", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        nextStarted(login, MainActivity.class);
        assertEquals(1001, App.getInstance(app).getLoginUsers().getColUid());
    }

    @Test
    public void noPhoneWrongCodeAndStudentAreRefused() {
        Activity login = codeMode("");
        // With an empty phone the request is refused before any code is asked for, with a dialog
        // asking for the phone.
        login.findViewById(R.id.tv_code).performClick();
        assertEquals("请先输入手机号", lastDialogText());

        login = codeMode("13800000001");
        // The wrong code is any six digits other than the real one: 000000, or 111111 when the
        // real code happens to be 000000.
        String code = askCode(login, "13800000001");
        ((EditText) login.findViewById(R.id.password)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login).performClick();
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "验证码错误或已过期".equals(lastDialogText());
            }
        });

        // This phone has a valid code but its account is refused with no_access_login, and nothing
        // is saved as the logged-in user.
        login = codeMode("13800000011");
        ((EditText) login.findViewById(R.id.password)).setText(askCode(login, "13800000011"));
        login.findViewById(R.id.login).performClick();
        waitFor("no access", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.no_access_login).equals(lastDialogText());
            }
        });
        assertNull(App.getInstance(app).getLoginUsers());
    }

    // ---------------------------------------------------------------- forgot password, developer mode

    @Test
    public void forgotPasswordPageAndDeveloperModeChoosesServer() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        login.findViewById(R.id.forgetPassword).performClick();
        idle();
        // The forgot-password page is a web screen whose URL joins the service root, the device
        // UUID and findType=teacher.
        WebViewFragment page = (WebViewFragment) topFragment((LoginActivity) login);
        assertEquals(App.PHONE_SERVICE_ROOT + "/pass/findPass/" + App.getInstance(app).getDeviceUUID(login)
                + "?findType=teacher", page.mUrl);

        View develop = login.findViewById(R.id.develop);
        // Five taps on the develop view show no prompt; the sixth brings up the admin password
        // prompt.
        for (int i = 0; i < 5; i++) develop.performClick();
        assertNull(dialogWith("请输入管理员密码"));
        develop.performClick();
        Dialog prompt = dialogWith("请输入管理员密码");
        find(prompt.getWindow().getDecorView(), EditText.class).setText("1234");
        tap(prompt, "确定");
        // A wrong password only shows a toast and starts no activity.
        assertEquals("密码输入错误", lastToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        // Six more taps bring the prompt back after the failed attempt.
        for (int i = 0; i < 6; i++) develop.performClick();
        prompt = dialogWith("请输入管理员密码");
        find(prompt.getWindow().getDecorView(), EditText.class).setText("ADMIN_PASSWORD_PLACEHOLDER");
        tap(prompt, "确定");
        Activity env = nextStarted(login, ApiEnvironmentActivity.class);
        ((EditText) env.findViewById(R.id.api_env_input)).setText("http://127.0.0.1:9/");
        env.findViewById(R.id.api_env_save).performClick();
        assertEquals("http://127.0.0.1:9/phone_service", App.PHONE_SERVICE_ROOT);
        assertEquals("ws://127.0.0.1:10/message", App.MSG_WS_URL);
        assertEquals("http://127.0.0.1:9", App.getServer(app));
    }

    // ---------------------------------------------------------------- main shell

    @Test
    public void mainShellStartsServicesOffersUpdateRoutesTapsAndLogsOut() {
        // An update offer whose versionCode 99999 is read as newer; its description is what
        // identifies the update dialog below.
        JSONObject offer = new JSONObject();
        offer.put("type", 3);
        offer.put("versionCode", 99999);
        offer.put("versionName", "9.9");
        offer.put("url", server.getBaseUrl() + "/files/app.apk");
        offer.put("description", "修复了一些问题");
        server.getStore().table("versions").add(offer);

        // The toQuizPool extra makes the main shell open QuizPoolFragment, and the quiz receive
        // service is the first service it starts.
        ActivityController<MainActivity> c = main("teacher01", new Intent().putExtra("toQuizPool", "1"));
        MainActivity main = c.get();
        assertEquals(QuizReceiveService.class.getName(),
                Shadows.shadowOf(main).getNextStartedService().getComponent().getClassName());
        awaitTop(main, QuizPoolFragment.class);
        // Choosing to update opens the offer's URL with an ACTION_VIEW intent.
        tap(waitDialog("修复了一些问题"), "立即更新");
        Intent view = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(offer.getString("url"), view.getDataString());

        Users gzh = JSON.parseObject(server.getStore().user("gzh01").toJSONString(), Users.class);
        // A new intent carrying a Users extra of the official account opens its chat screen on
        // top.
        c.newIntent(new Intent().putExtra("users", gzh));
        idle();
        assertTrue(topFragment(main) instanceof PublicUserChatFragment);

        // The finishSignleActivity broadcast logs out: the activity finishes, no user stays saved
        // and LoginActivity starts.
        main.sendBroadcast(new Intent("finishSignleActivity"));
        idle();
        assertTrue(main.isFinishing());
        assertNull(App.getInstance(app).getLoginUsers());
        nextStarted(main, LoginActivity.class);
    }

    @Test
    public void listedDeviceModelIsLoggedOut() {
        // With this device model the app shows a refusal dialog for teacher accounts; confirming
        // it logs out and returns to LoginActivity.
        ShadowBuild.setModel("D13");
        MainActivity main = main("teacher01", new Intent()).get();
        tap(dialogWith("此设备不支持老师账号登录"), "确定");
        assertTrue(main.isFinishing());
        assertNull(App.getInstance(app).getLoginUsers());
        nextStarted(main, LoginActivity.class);
    }

    // ---------------------------------------------------------------- home tabs

    @Test
    public void homeTabsByRoleTitleSearchBadgesGuideAndLaunchReport() {
        // the app's location helper keeps the context it first got; this test's application has the fix
        ReflectionHelpers.setStaticField(com.valdavio.littleant.utils.LocationManager.class, "sInstance", null);
        // Location permission, an enabled GPS provider and a last known fix at 31.2, 121.5 give
        // the app's launch report a location; the report is checked against latitude 31.2 within
        // 0.001.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = startMain("teacher01");
        final IndexTabHostFragment home = (IndexTabHostFragment) topFragment(main);
        // A teacher gets five tabs and the personal index page as the current tab; the title
        // greets the teacher by name.
        assertEquals("[动态, 蚁巢, 教学空间, 联系人, 个人中心]", texts(home.mTabWidget).toString());
        assertTrue(home.getCurrentTabFragment() instanceof PersonallNewNewIndexWebViewFragment);
        TextView title = (TextView) home.getActionBar().findViewById(R.id.title);
        assertEquals("欢迎王老师登录", title.getText().toString());
        assertTrue(title.isShown());
        // The guide overlay shows on the first start and hides when tapped; the later startMain of
        // the same teacher has no guide view at all.
        assertTrue(home.guideView.isShown());
        home.guideView.performClick();
        assertFalse(home.guideView.isShown());
        // Unread bius arrive from the server on another thread, so the badge count is awaited
        // before the index tab is shown and its action-bar badge reads 2.
        waitFor("unread bius", new Callable<Boolean>() {
            public Boolean call() {
                return SaveBadgeUtils.getInstance(app).getBiuBadgeCount() == 2;
            }
        });
        home.getTabView("INDEX").performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TextView biu = (TextView) home.getActionBar().findViewById(R.id.badger_actionBar);
        assertEquals("2", biu.getText().toString());
        assertTrue(biu.isShown());
        // The launch report is a socket frame whose JSON contains deviceName.
        JSONObject report = waitFrame("app_launched", "deviceName");
        assertEquals(31.2, report.getDoubleValue("latitude"), 0.001);

        home.getActionBar().findViewById(R.id.im_search).performClick();
        idle();
        // The search icon opens the index search web page for user 1001.
        assertEquals(App.PHONE_SERVICE_ROOT + "/antSearch/indexSearch/1001", ((WebViewFragment) topFragment(main)).mUrl);

        main = startMain("teacher01");
        assertNull(((IndexTabHostFragment) topFragment(main)).guideView);
        // An admin gets four tabs, with school administration in place of the teaching space, and
        // a generic greeting.
        main = startMain("admin01");
        IndexTabHostFragment admin = (IndexTabHostFragment) topFragment(main);
        assertEquals("[动态, 蚁巢, 教务管理, 联系人]", texts(admin.mTabWidget).toString());
        assertTrue(admin.getCurrentTabFragment() instanceof JiaowuFragment2);
        assertEquals("欢迎管理员登录", ((TextView) admin.getActionBar().findViewById(R.id.title)).getText().toString());
    }

    // ---------------------------------------------------------------- dropped class

    @Test
    public void droppedLiveClassIsResumed() {
        // A type "C" class makes VideoTeachLoginProtocol send "teacherElearningLiveClass", since
        // that command is chosen for class types starting with C.
        vclass(1191, "C");
        // RTC sessions from earlier tests stay in the store, so the count before the test is the
        // baseline that must grow.
        final int logins = server.getStore().where("rtcSessions", "userid", "1001").size();
        MainActivity main = startMain("teacher01");
        tap(waitDialog(app.getString(R.string.class_disconnect_tip)), app.getString(R.string.continue_class));
        // Continuing the class puts the e-learning teacher screen second in the fragment list.
        assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof ElearningVideoTeacherNewFragment);
        waitFrame("teacherElearningLiveClass", "\"uid\":1001");
        waitFor("RTC login as the teacher", new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().where("rtcSessions", "userid", "1001").size() > logins;
            }
        });
    }

    @Test
    public void droppedClassIsClosed() {
        // A type "B" class that the teacher chooses to close; the test passes when the same row's
        // state becomes over.
        JSONObject v = vclass(1192, "B");
        startMain("teacher01");
        tap(waitDialog(app.getString(R.string.class_disconnect_tip)), app.getString(R.string.close_class));
        final JSONObject row = v;
        waitFor("closed", new Callable<Boolean>() {
            public Boolean call() {
                return "over".equals(row.getString("state"));
            }
        });
    }

    // ---------------------------------------------------------------- shared link

    @Test
    public void sharedLinkTitleFetchedAndSentToFriend() {
        // chatFrom needs a logged-in user, so the account is saved first; main() saves it again
        // before building the activity.
        loginAs("teacher01");
        chatFrom("teacher02");
        String url = server.getBaseUrl() + "/files/c701.html";
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url);
        // The shared link comes both as EXTRA_TEXT and as a raw-URI clip.
        share.setClipData(ClipData.newRawUri("", Uri.parse(url)));
        MainActivity main = main("teacher01", share).get();
        waitFor("share window", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll also advances 100 ms of looper time so delayed work can bring up the
                // share window.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return dialogWith("分享给朋友") != null;
            }
        });
        tap(dialogWith("分享给朋友"), "分享给朋友");
        SelectContactsFragment select = (SelectContactsFragment) topFragment(main);
        // The friend who just sent a chat message is the first contact offered.
        assertEquals("赵老师", select.mAdapter.getItem(0).getName());
        select.mListView.performItemClick(null, 0, 0);
        select.getRightText().performClick();
        idle();
        NewMessageSendFragment send = (NewMessageSendFragment) topFragment(main);
        assertTrue(texts(send.getView()).contains("期中复习\n" + url));
        send.getRightText().performClick();
        // The chat frame holding the URL must go to user 1003 with the page title and URL joined
        // by a newline.
        JSONObject m = waitFrame("message", url).getJSONObject("message");
        assertEquals(1003, m.getLongValue("toId"));
        assertEquals("期中复习\n" + url, m.getString("content"));
    }

    @Test
    public void sharedTextSplitIntoTitleAndPostedToTopicFeed() {
        String url = server.getBaseUrl() + "/files/c701.html?from=app";
        // Shared text of a title, a space and a URL is shown as the title and URL on separate
        // lines.
        String text = "期中复习 " + url;
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
        share.setClipData(ClipData.newPlainText("", text));
        MainActivity main = main("teacher01", share).get();
        tap(dialogWith("分享给蚁巢"), "分享给蚁巢");
        TopicSendFragment topic = (TopicSendFragment) topFragment(main);
        assertTrue(texts(topic.getView()).contains("期中复习\n" + url));
        topic.getView().findViewById(R.id.topicsend_link).performClick();
        idle();
        // The link opens with the agent parameter joined by "&" because the URL already has a
        // query.
        assertEquals(url + "&agent=ValdavioMessenger", ((WebViewFragment) topFragment(main)).mUrl);
    }

    // ---------------------------------------------------------------- contacts tab

    @Test
    public void contactsTabOpensStructureOfficialAccountsAndUsers() {
        loginAs("teacher01");
        chatFrom("teacher02");
        MainActivity main = startMain("teacher01");
        IndexTabHostFragment home = (IndexTabHostFragment) topFragment(main);
        // The contacts tab is found by its tab tag and shown before its views are read.
        home.getTabView("CONTANCTS").performClick();
        idle();
        final IndexTabHostFragment.DetailUserContactsFragment contacts =
                (IndexTabHostFragment.DetailUserContactsFragment) home.getCurrentTabFragment();
        // Official accounts load from the server, so the header is awaited until it holds both.
        waitFor("official accounts", new Callable<Boolean>() {
            public Boolean call() {
                return contacts.headerLayout.getChildCount() == 2;
            }
        });
        assertEquals("[校园公众号, 教务通知]", texts(contacts.headerLayout).toString());
        contacts.headerLayout.getChildAt(1).performClick();
        idle();
        // The second account opens its web page for account 3002 and user 1001; the first opens a
        // chat screen.
        assertEquals(App.PHONE_SERVICE_ROOT + "/gongzhonghao/show/3002/1001", ((WebViewFragment) topFragment(main)).mUrl);
        contacts.headerLayout.getChildAt(0).performClick();
        idle();
        assertTrue(topFragment(main) instanceof PublicUserChatFragment);

        contacts.getView().findViewById(R.id.clazzLayout).performClick();
        final MainActivity shown = main;
        // The class list loads asynchronously, so the screen is polled until both classes appear.
        waitFor("my classes", new Callable<Boolean>() {
            public Boolean call() {
                return texts(topFragment(shown).getView()).containsAll(Arrays.asList("我的班级", "初一(1)班", "初一(2)班"));
            }
        });
        contacts.getView().findViewById(R.id.contactsLayout).performClick();
        idle();
        assertTrue(texts(topFragment(main).getView()).containsAll(Arrays.asList("我的好友", "赵老师")));

        contacts.getView().findViewById(R.id.frameWorkLayout).performClick();
        awaitTop(main, SchoolFrameworkFragment.class);
        assertTrue(texts(topFragment(main).getView()).contains("学校：实验中学"));

        // The first row after the header rows opens the user's own space screen.
        contacts.mListView.performItemClick(null, contacts.mListView.getHeaderViewsCount(), 0);
        idle();
        assertTrue(topFragment(main) instanceof MySelfSpaceFragment);
    }
}
