/*
 * Robolectric tests for a teacher's live, recorded and e-learning classes, the public screen chat,
 * courses and screen micro-lectures. They check the frames the app sends on the class socket,
 * which the test server records, and the rows it writes to the store. mark saves how many frames
 * had arrived before a test, so sent and last only look at frames from that test, and leaveClass
 * disconnects the class socket and closes vclasses rows above vid 1103 that are still open. Peer
 * plays other socket clients. nextForResult stores the launched intent in started, and returnTo
 * hands the result back through it.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcRemoteUserInfo;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.photoselector.model.PhotoModel;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.js.TeacherJsInterface;
import com.valdavio.littleant.modle.ElCourse;
import com.valdavio.littleant.personaltab.PersonalNewNewIndexFragment;
import com.valdavio.littleant.service.RecordScreenService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.PushModeUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Live setup, live, recorded and e-learning classes, public screen, courses, micro-lectures. */
public class LiveAndRecordedTest extends AppTestCase {
    /**
     * Index of the first frame that belongs to the current test; it is static because sent and
     * last are static.
     */
    private static int from;
    /**
     * Set by nextForResult; returnTo needs it, so the two are called in that order for each form.
     */
    private Intent started;

    @Before
    public void mark() {
        from = server.getSockets().received().size();
    }

    @After
    public void leaveClass() {
        ClazzConnection.getInstance(app()).disconnect();
        for (Object o : server.getStore().table("vclasses")) {
            JSONObject v = (JSONObject) o;
            // Only rows above vid 1103 that are still open get closed, so no later test sees them
            // as a dropped class.
            if (v.getLongValue("vid") > 1103 && "open".equals(v.getString("state"))) v.put("state", "over");
        }
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The last frame with this command the class socket got in this test, waited for. */
    private static JSONObject sent(final String command) {
        // The wait goes through await so the app's timers keep running while the frame is still on
        // its way.
        await(command, new Callable<Boolean>() {
            public Boolean call() {
                return last(command) != null;
            }
        });
        return last(command);
    }

    private static JSONObject last(String command) {
        JSONObject found = null;
        List<String> all = server.getSockets().received();
        // Only frames from index from onward count; later matches overwrite earlier ones, so the
        // last frame with the command is returned.
        for (String f : all.subList(from, all.size())) {
            JSONObject o = JSON.parseObject(f);
            if (command.equals(o.getString("command"))) found = o;
        }
        return found;
    }

    /** The store row whose fields have these values (as text), or null. */
    private static JSONObject row(String table, String... kv) {
        for (Object o : server.getStore().table(table)) {
            boolean all = true;
            // Every field is compared as text, so a numeric userId of 1003 matches "1003"; kv
            // holds field and value pairs in turn.
            for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1].equals(((JSONObject) o).getString(kv[i]));
            if (all) return (JSONObject) o;
        }
        return null;
    }

    private static JSONObject awaitRow(final String table, final String... kv) {
        await(table + java.util.Arrays.toString(kv), new Callable<Boolean>() {
            public Boolean call() {
                return row(table, kv) != null;
            }
        });
        return row(table, kv);
    }

    private static void awaitText(final View v, final String text) {
        await(text, new Callable<Boolean>() {
            public Boolean call() {
                return texts(v).contains(text);
            }
        });
    }

    private static void awaitGone(final Fragment f) {
        await(f + " closed", new Callable<Boolean>() {
            public Boolean call() {
                return !f.isAdded();
            }
        });
    }

    /** Another device on the class socket (a student's, or the teacher's second one), logged in. */
    private static class Peer extends WebSocketClient {
        /**
         * The constructor blocks until the socket is open and then sends the login frame, so a
         * Peer is logged in once it has been built.
         */
        Peer(String login) throws Exception {
            super(new URI(App.WS_URL));
            connectBlocking();
            send(login);
        }

        Peer(long student, long vid) throws Exception {
            // Logs in as a student with this uid into the class with this vid.
            this("{\"command\":\"studentLogin\",\"uid\":" + student + ",\"vid\":" + vid + "}");
        }

        /**
         * The callbacks are empty because a peer only sends frames.
         */
        public void onOpen(ServerHandshake h) { }

        public void onMessage(String m) { }

        public void onClose(int code, String reason, boolean remote) { }

        public void onError(Exception e) { }
    }

    /** Waits for c, letting the app's clock run on as the real one does. */
    private static void await(String what, final Callable<Boolean> c) {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll moves the main looper's clock on by 20 ms before checking, so delayed
                // tasks in the app can run.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return c.call();
            }
        });
    }

    private static <F> F shown(FragmentActivity a, Class<F> type) {
        // Returns the first fragment of the type among those the activity's support fragment
        // manager holds; it fails if there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static <V> List<V> views(View v, Class<V> type) {
        List<V> out = new ArrayList<V>();
        // The search is depth first and includes v itself, so matches come back in layout order.
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Intent startedService(String action) {
        Intent i;
        do {
            // Started services are taken off in turn until one has the action; the ones skipped
            // are consumed, and if none is left the assert fails.
            i = Shadows.shadowOf(app()).getNextStartedService();
        } while (i != null && !action.equals(i.getAction()));
        assertNotNull(action, i);
        return i;
    }

    private static void drag(View v, int x0, int y0, int x1, int y1) {
        // One press, one move to the midpoint and one release, at event times 0, 10 and 20 ms; for
        // example, 20,80 to 120,180 passes through 70,130.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Home grid's live tile, then the camera or screen choice: the setup form it starts. */
    private Activity openLiveSetup(PersonalNewNewIndexFragment grid, int choice, Class<? extends Activity> form) {
        grid.gridSelectStartFragment("teacher_video_class");
        // The shown dialogs are copied first because clicking the choice can change that
        // collection; only dialogs still showing that hold the choice view are clicked.
        for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            if (d.isShowing() && d.findViewById(choice) != null) d.findViewById(choice).performClick();
        }
        return nextForResult(grid.getActivity(), form);
    }

    private Activity nextForResult(final Activity from, Class<? extends Activity> type) {
        await(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(from).peekNextStartedActivityForResult() != null;
            }
        });
        // The intent is kept for returnTo, and its component has to be the expected form.
        started = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The form is built from that same intent and brought through setup so it starts with the
        // extras it was launched with.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private void returnTo(Activity caller, Activity done) {
        // The result code and intent come from the finished form and are delivered against the
        // intent recorded in started.
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
        idle();
    }

    /** Answers the screen's photo pick with a picture file, as the picker does. */
    private static void pickPhoto(Activity a) throws Exception {
        File f = new File(app().getCacheDir(), "cover.png");
        FileOutputStream out = new FileOutputStream(f);
        // Writes a 40 by 30 PNG so the photo picker's answer points at a real image file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
        photos.add(new PhotoModel(f.getPath()));
        // The next activity started for result is taken to be the picker; it is answered with
        // RESULT_OK and a photos list holding the file.
        Intent pick = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
    }

    private static <F extends TabHostFragment> F withTabs(final F host) {
        await("tabs", new Callable<Boolean>() {
            public Boolean call() {
                // Tabs count as ready once the host reports a current tab fragment.
                return host.getCurrentTabFragment() != null;
            }
        });
        return host;
    }

    @Test
    public void cameraLiveSetupUploadsCoverAndReturnsTheForm() throws Exception {
        PersonalNewNewIndexFragment grid = show("teacher02", new PersonalNewNewIndexFragment());
        Activity form = openLiveSetup(grid, R.id.publish_shuoshuo, PrepareLiveActivity_JS.class);
        ((EditText) form.findViewById(R.id.edit_live)).setText("公开课");
        form.findViewById(R.id.add_fengmian_layout).performClick();
        pickPhoto(form);
        // The cover upload appears as a liveCovers row for user 1003, which is the user this test
        // logs in as.
        JSONObject cover = awaitRow("liveCovers", "userId", "1003");
        form.findViewById(R.id.open_live).performClick();
        // If the form did not finish with RESULT_OK, the last toast is used as the failure message
        // and shows why.
        assertEquals(lastToast(), Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
        Intent result = Shadows.shadowOf(form).getResultIntent();
        // An open class has an empty password, and the cover URL ends with the uploaded cover's
        // path.
        assertTrue(result.getStringExtra("password").isEmpty() && result.getStringExtra("fmUrl").endsWith(cover.getString("cover")));
        // The cover row is removed here because this test does not keep its tables.
        server.getStore().table("liveCovers").remove(cover);
        returnTo(grid.getActivity(), form);
        shown(grid.getActivity(), TeacherVideoClassNewFragment.class);
        // Returning the result starts the class, and its login frame carries the title typed into
        // the form.
        assertEquals("公开课", sent("teacherLiveClass").getString("content"));
        withTabs((TabHostFragment) grid.getActivity().getSupportFragmentManager().findFragmentById(R.id.tabLayout));
    }

    /** Taps "open" on a live-setup form, which must stay open; returns the toast it showed. */
    private static String refused(Activity form, String title) {
        ((EditText) form.findViewById(R.id.edit_live)).setText(title);
        form.findViewById(R.id.open_live).performClick();
        idle();
        // The form must still be open after the tap, which shows it refused to start.
        assertTrue(!form.isFinishing());
        return lastToast();
    }

    @Test
    public void setupFormsRefuseMissingTitleCoverAndPassword() {
        PersonalNewNewIndexFragment grid = show("teacher02", new PersonalNewNewIndexFragment());
        Activity camera = openLiveSetup(grid, R.id.publish_shuoshuo, PrepareLiveActivity_JS.class);
        // A title of a single space counts as missing.
        assertEquals("请输入直播主题", refused(camera, " "));
        assertEquals("请选择直播封面", refused(camera, "公开课"));
        grid = show("teacher01", new PersonalNewNewIndexFragment());
        camera = openLiveSetup(grid, R.id.publish_shuoshuo, PrepareLiveActivity_JS.class);
        // layout_mi turns the password on, so a form with an empty password field is refused.
        camera.findViewById(R.id.layout_mi).performClick();
        assertEquals("请设置直播密码", refused(camera, "公开课"));
        Activity screen = openLiveSetup(grid, R.id.publish_huati, PrepareLiveActivity_RecordScreen.class);
        assertEquals("请输入直播主题", refused(screen, ""));
        screen.findViewById(R.id.layout_mi).performClick();
        assertEquals("请输入直播密码", refused(screen, "录屏课"));
    }

    @Test
    public void liveVideoClassRunsAndEnds() throws Exception {
        final MainActivity main = startMain("teacher01");
        // The page script's call to start a video class for class 101 with an empty password goes
        // through the JavaScript interface.
        new TeacherJsInterface(topFragment(main)).callHandler("{\"method\":\"startNewTeachingVideoClass\",\"clazzIds\":\"[101]\","
                + "\"title\":\"直播课\",\"userId\":\"1001\",\"livePassword\":\"\"}");
        idle();
        // This path logs in with class type B.
        assertEquals("B", sent("teacherLiveClass").getString("classType"));
        FragmentManager fm = main.getSupportFragmentManager();
        final TabHostFragment host = withTabs((TabHostFragment) fm.findFragmentById(R.id.tabLayout));
        assertEquals("gongping", host.getCurrentTabTag());
        VideoClassPushVideoFragment push = (VideoClassPushVideoFragment) fm.findFragmentById(R.id.teacherPushLayout);
        KSYStreamer streamer = field(push, "mStreamer");
        // The streamer must be pushing to a URL that ends with this class's vid.
        assertTrue(streamer.streaming && streamer.url.endsWith("/live/" + TeacherVideoNewTabHostFragment.mVid));

        Peer student = new Peer(2001, TeacherVideoNewTabHostFragment.mVid);
        // A student's comment and gift frames should reach the teacher: the comment appears in the
        // tabs and the gift as a toast.
        student.send("{\"command\":\"simpleClassDanmu\",\"message\":{\"content\":\"老师好\",\"fromUser\":{\"name\":\"张小明\"}}}");
        student.send("{\"command\":\"pushGiveGift\",\"userName\":\"张小明\",\"giftGiven\":{\"giftName\":\"鲜花\",\"counts\":2}}");
        await("danmu and gift", new Callable<Boolean>() {
            public Boolean call() {
                return texts(host.getView()).contains("老师好") && ShadowToast.getLatestToast() != null
                        && texts(ShadowToast.getLatestToast().getView()).contains("赠送给老师一个鲜花");
            }
        });
        // Asking for attendance updates the attendance tab to count the one logged-in student.
        ClazzConnection.getInstance(main).send(new JsonProtocol("classKaoqin"));
        View attendance = host.getTabView("shishi_kaoqin");
        awaitText(attendance, "考勤(1)");
        push.getView().findViewById(R.id.classNumLayout).performClick();
        idle();
        // The first row's action in the popup list, once confirmed, kicks student 2001, and
        // attendance drops back to 0.
        tapRow(push.popupView, R.id.lianMaiListView);
        ok(topDialog());
        assertEquals(2001, sent("pushKickOff").getIntValue("uid"));
        awaitText(attendance, "考勤(0)");

        TeacherVideoClassNewFragment clazz = shown(main, TeacherVideoClassNewFragment.class);
        // The right text toggles the screen lock: it sends the lock frame and its label changes.
        clazz.getRightText().performClick();
        assertTrue(sent("screen_lock").getBooleanValue("screen_lock"));
        assertEquals("关闭禁言", clazz.getRightText().getText().toString());
        // Going back offers the end-of-class dialog; ending the class sends classOver, marks the
        // vclasses row over, removes the fragment and stops the streamer.
        clazz.back();
        topDialog().findViewById(R.id.finish_close_class).performClick();
        sent("classOver");
        awaitRow("vclasses", "vid", "" + TeacherVideoNewTabHostFragment.mVid, "state", "over");
        awaitGone(clazz);
        assertTrue(!streamer.streaming);
    }

    @Test
    public void recordedClassRecordsPushesWritesCutsAndLocks() throws Exception {
        PersonalNewNewIndexFragment grid = show("teacher01", new PersonalNewNewIndexFragment());
        Activity form = openLiveSetup(grid, R.id.publish_huati, PrepareLiveActivity_RecordScreen.class);
        ((EditText) form.findViewById(R.id.edit_live)).setText("录屏课");
        form.findViewById(R.id.open_live).performClick();
        // Confirming the dialog finishes the screen-recording form with result code 10.
        ok(topDialog());
        assertEquals(10, Shadows.shadowOf(form).getResultCode());
        returnTo(grid.getActivity(), form);
        JSONObject login = sent("teacherLiveClass");
        assertEquals("B1", login.getString("classType"));
        assertEquals("录屏课", login.getString("content"));
        RecordClassTabHostFragmentImpl clazz = withTabs(shown(grid.getActivity(), RecordClassTabHostFragmentImpl.class));
        // The recording service starts after a delay, so the clock is moved on 1500 ms before it
        // is looked for.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(startedService("classRecord").getStringExtra("mid").endsWith("/live/" + VideoClassTabHostFragment.mVid));

        View bar = clazz.getView();
        bar.findViewById(R.id.screen_lock_layout).performClick();
        assertTrue(sent("screen_lock").getBooleanValue("screen_lock"));
        // Handwriting and question recording switch the push mode to 2 and 3 in turn.
        bar.findViewById(R.id.hands_write).performClick();
        assertEquals(2, PushModeUtils.getInstance().getPushMode());
        bar.findViewById(R.id.title_layout).performClick();
        // The handout URL points at the test server, which shows the handout was uploaded first.
        assertTrue(sent("pushHandout").getString("url").startsWith(server.getBaseUrl()));

        bar.findViewById(R.id.recordSubject).performClick();
        assertEquals(3, PushModeUtils.getInstance().getPushMode());
        // Dragging over the cut view marks the area to capture; a single-choice question with
        // answer A then goes out as an image question.
        drag(bar.findViewById(R.id.cutView), 20, 80, 120, 180);
        ((RadioButton) bar.findViewById(R.id.rv_cut_danxuan)).setChecked(true);
        ((RadioButton) bar.findViewById(R.id.rb_cut_a)).setChecked(true);
        bar.findViewById(R.id.ll_send).performClick();
        JSONObject question = sent("pushImageSubject");
        assertEquals("C", question.getString("subjectType"));
        assertEquals("A", question.getString("answer"));
        assertTrue(question.getString("img").startsWith(server.getBaseUrl()));
    }

    /** Taps the action button on the first row of a list in a popup. */
    private static void tapRow(View popup, int list) {
        ListView l = (ListView) popup.findViewById(list);
        // The action view on the first row is built from the adapter and clicked, then idle runs
        // what it posts.
        l.getAdapter().getView(0, null, l).findViewById(R.id.requestState).performClick();
        idle();
    }

    @Test
    public void elearningClassJoinsRtcConnectsMutesAndLeaves() throws Exception {
        final MainActivity main = startMain("teacher01");
        final AliRtcEngine rtc = AliRtcEngine.getInstance(main);
        // The auth info from before the join is saved so the wait below can tell a fresh join from
        // an old one.
        final Object before = rtc.authInfo;
        new TeacherJsInterface(topFragment(main)).callHandler("{\"method\":\"startTeacherOpenElearningClassPagerFragment\","
                + "\"clazzIds\":\"[102]\",\"title\":\"网课\",\"userId\":\"1001\",\"livePassword\":\"\"}");
        assertEquals("C", sent("teacherElearningLiveClass").getString("classType"));
        await("rtc joined, stream relayed", new Callable<Boolean>() {
            public Boolean call() {
                // The class is up once the engine has joined with new auth info and the server has
                // a relay in state start for that conference.
                return rtc.joined && rtc.authInfo != before
                        && row("pushRelays", "vid", rtc.authInfo.conferenceId, "state", "start") != null;
            }
        });
        final String vid = rtc.authInfo.conferenceId;
        // The conference id is the class's vid.
        assertEquals(vid, "" + ElearningNewTabHostFragment.mVid);
        assertNotNull(row("rtcSessions", "room", vid, "userid", "1001"));

        final TeacherPushVideoFragment push = shown(main, TeacherPushVideoFragment.class);
        // no resolution switch: it needs an Agora engine, and this class runs on AliRtc
        assertFalse(shown(main, ElearningVideoTeacherNewFragment.class).getView().findViewById(R.id.profileLayout).isShown());
        // Student 2007 logs in, and the attendance request then shows one online.
        new Peer(2007, Long.parseLong(vid));
        ClazzConnection.getInstance(main).send(new JsonProtocol("classKaoqin"));
        awaitText(push.getView(), "在线(1)");
        push.getView().findViewById(R.id.classNumLayout).performClick();
        idle();
        // The connect-request list's row action agrees to connect the student, and the request
        // list's row action disconnects them; the microphone log records status 1 and then 4.
        tapRow(push.popupView, R.id.lianMaiListView);
        assertEquals(2007, sent("agree_connect_mai").getIntValue("userId"));
        tapRow(push.popupView, R.id.requestListView);
        assertEquals(2007, sent("disconnect_mai").getIntValue("userId"));
        awaitRow("microphoneLogs", "userId", "2007", "vid", vid, "status", "1");
        awaitRow("microphoneLogs", "userId", "2007", "vid", vid, "status", "4");
        // A remote user without a camera is added and announced directly to the engine's notify
        // callback, which gives the layout a second child.
        rtc.remoteUsers.put("2008", new AliRtcRemoteUserInfo("2008"));
        rtc.notify.onRemoteTrackAvailableNotify("2008", AliRtcEngine.AliRtcAudioTrack.AliRtcAudioTrackMic,
                AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo); // a student with no camera
        idle();
        ((ViewGroup) push.getView().findViewById(R.id.Alllayout)).getChildAt(1).performClick();
        assertEquals(0, sent("elearnig_mute_audio").getIntValue("type"));
        await("own mic muted", new Callable<Boolean>() {
            public Boolean call() {
                return rtc.micMuted;
            }
        });

        shown(main, ElearningVideoTeacherNewFragment.class).back();
        topDialog().findViewById(R.id.finish_close_class).performClick();
        sent("classOver");
        // Ending the class stops the relay and leaves the RTC channel.
        awaitRow("pushRelays", "vid", vid, "state", "stop");
        assertTrue(!rtc.joined);
    }

    @Test
    public void elearningRecordedClassLogsInRecordsAndPushes() {
        // An open C1 class created now should make the app offer to continue it at start-up.
        server.getStore().add("vclasses", "vid", JSON.parseObject("{\"userId\":1001,\"type\":\"C1\",\"state\":\"open\",\"createTime\":"
                + System.currentTimeMillis() + "}"));
        MainActivity main = startMain("teacher01");
        await("dropped class offered", new Callable<Boolean>() {
            public Boolean call() {
                return dialogWith("继续上课") != null;
            }
        });
        // The button is found by its text because the dialog's layout is not fixed.
        for (Button b : views(dialogWith("继续上课").getWindow().getDecorView(), Button.class)) {
            if ("继续上课".equals(b.getText().toString())) b.performClick();
        }
        assertEquals("C1", sent("teacherElearningLiveClass").getString("classType"));
        ElearningRecordClassTabHostFragmentImpl clazz = withTabs(shown(main, ElearningRecordClassTabHostFragmentImpl.class));
        // The recorded e-learning class opens on the teach_plan tab.
        assertEquals("teach_plan", clazz.getCurrentTabTag());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(startedService("classRecord").getStringExtra("mid").endsWith("/live/" + VideoClassTabHostFragment.mVid));
        clazz.getView().findViewById(R.id.title_layout).performClick();
        assertTrue(sent("pushHandout").getString("url").startsWith(server.getBaseUrl()));
    }

    @Test
    public void boardLinkedVideoClassPushesPlaysAndSyncsHandwriting() throws Exception {
        Intent intent = new Intent().putExtra("content", "板书课").putExtra("clazzIds", "101");
        final VideoClassTabHostFragmentImpl clazz = withTabs(show("teacher01", new VideoClassTabHostFragmentImpl(intent)));
        assertEquals("B", sent("teacherLiveClass").getString("classType"));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        KSYStreamer streamer = field(shown(clazz.getActivity(), VideoClassPushVideoFragment.class), "mStreamer");
        assertTrue(streamer.streaming && streamer.url.endsWith("/live/" + VideoClassTabHostFragment.mVid));
        // A student's qiemai frame makes the class show the player fragment.
        new Peer(2002, VideoClassTabHostFragment.mVid).send("{\"command\":\"qiemai\"}");
        await("player", new Callable<Boolean>() {
            public Boolean call() {
                return clazz.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_layout) instanceof RtmpPlayerFragment;
            }
        });

        View bar = clazz.getView();
        bar.findViewById(R.id.boardLink).performClick();
        // Linking the board to the current page opens handwriting and pushes the handout; a drag
        // on the drawing view sends strokes.
        topDialog().findViewById(R.id.current_page).performClick();
        sent("open_hand_write");
        sent("pushHandout");
        drag((View) views(bar, rhcad.touchvg.IGraphView.class).get(0), 10, 10, 80, 50);
        sent("send_hand_write");
        // Clicking the link again and confirming closes handwriting.
        bar.findViewById(R.id.boardLink).performClick();
        ok(topDialog());
        sent("close_hand_write");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // The class ends from the teacher's other device while the board is linked: no sync tick may follow.
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // A default handler collects errors thrown on other threads, so a sync tick after the
        // class ends shows up as a recorded crash.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        bar.findViewById(R.id.boardLink).performClick();
        topDialog().findViewById(R.id.current_page).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // A second connection logged in as teacher 1001 ends the class, just as the teacher's
        // other device would.
        new Peer("{\"command\":\"teacherLiveClass\",\"uid\":1001,\"classType\":\"B\",\"clazzIds\":\"101\"}").send("{\"command\":\"classOver\"}");
        final String over = app().getString(R.string.after_class);
        await("class over", new Callable<Boolean>() {
            public Boolean call() {
                return dialogWith(over) != null;
            }
        });
        ok(dialogWith(over));
        assertTrue(!clazz.isAdded());
        // The connection's listener list must no longer hold the closed class.
        List<?> listeners = field(ClazzConnection.getInstance(app()), "mListeners");
        assertFalse(listeners.contains(clazz)); // the closed class hears no more frames
        // The real-time sleep gives any leftover timer the chance to fire before the handler is
        // restored and the crashes are checked.
        Thread.sleep(4500);
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void publicScreenChatSendsTextPhotosAndNotes() throws Exception {
        RecordClassTabHostFragmentImpl clazz = withTabs(show("teacher01", new RecordClassTabHostFragmentImpl(new Intent().putExtra("content", "公屏课").putExtra("clazzIds", "102"))));
        // The public-screen tab is opened by clicking its tab view.
        clazz.getTabView("gongping").performClick();
        idle();
        final TeacherElearningGongpingFragment screen = shown(clazz.getActivity(), TeacherElearningGongpingFragment.class);
        final String vid = "" + VideoClassTabHostFragment.mVid;
        screen.getView().findViewById(R.id.publish).performClick();
        Activity input = nextForResult(clazz.getActivity(), TeacherElearningMessageInputActivity.class);
        ((EditText) input.findViewById(R.id.chat_edit)).setText("同学们好");
        input.findViewById(R.id.chat_send).performClick();
        returnTo(clazz.getActivity(), input);
        // A text sent from the input screen is stored as a message with toType 3 addressed to the
        // class vid, and it appears on the screen.
        awaitRow("messages", "toType", "3", "toId", vid, "content", "同学们好");
        awaitText(screen.getView(), "同学们好");

        screen.getView().findViewById(R.id.publish).performClick();
        input = nextForResult(clazz.getActivity(), TeacherElearningMessageInputActivity.class);
        input.findViewById(R.id.chat_photo).performClick();
        pickPhoto(input);
        returnTo(clazz.getActivity(), input);
        // A note broadcast carrying the picture path posts a third message; the photo and the note
        // both hold attachments uploaded to the test server.
        JsonProtocol note = new JsonProtocol("command_notes_to_gongping");
        note.put("filePath", new File(app().getCacheDir(), "cover.png").getPath());
        clazz.sendBroadcast(note);
        await("photo and note on the screen", new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().where("messages", "toId", vid).size() == 3;
            }
        });
        // Messages 1 and 2 are the photo and the note, so only those are checked for attachments.
        for (JSONObject m : server.getStore().where("messages", "toId", vid).subList(1, 3)) {
            assertTrue(m.getJSONObject("attachment").getString("address").startsWith(server.getBaseUrl()));
        }
    }

    @Test
    public void myCoursesOpenScheduleReviewAndLiveLesson() {
        PersonalNewNewIndexFragment grid = show("teacher01", new PersonalNewNewIndexFragment());
        grid.gridSelectStartFragment("teacher_class_elearning"); // 网上课堂: 我的课程
        idle();
        final ListView courses = find(shown(grid.getActivity(), TeacherOpenElearningClassPagerFragment.class).getView(), ListView.class);
        await("courses", new Callable<Boolean>() {
            public Boolean call() {
                return courses.getAdapter() != null && courses.getAdapter().getCount() > 1;
            }
        });
        // The count includes the list's footer, so a single course gives 2.
        assertEquals(2, courses.getAdapter().getCount()); // the course and the list's footer
        assertEquals(1601, ((ElCourse) courses.getAdapter().getItem(0)).getId());
        tap(courses, 0);
        final TeacherCourseScheduleFragment schedule = shown(grid.getActivity(), TeacherCourseScheduleFragment.class);
        final ListView list = (ListView) schedule.getView().findViewById(R.id.list_view);
        await("lessons", new Callable<Boolean>() {
            public Boolean call() {
                // The schedule list is ready once its adapter holds 5 positions.
                return list.getAdapter().getCount() == 5;
            }
        });
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("第1课时 : 第1讲 有理数"));
        // Position 1 opens a review of that lesson, and position 4 starts a live lesson whose
        // target id and title come from that row.
        list.performItemClick(list, 1, 1);
        await("review", new Callable<Boolean>() {
            public Boolean call() {
                return topFragment(schedule.getActivity()) instanceof TeacherElearningReviewFragment;
            }
        });
        list.performItemClick(list, 4, 4);
        JSONObject login = sent("teacherElearningLiveClass");
        assertEquals("1614", login.getString("targetId"));
        assertEquals("初一数学同步课第4讲 直播答疑", login.getString("content"));
        shown(schedule.getActivity(), ElearningVideoTeacherNewFragment.class);
        withTabs((TabHostFragment) schedule.getActivity().getSupportFragmentManager().findFragmentById(R.id.tabLayout));
    }

    @Test
    public void screenMicroLectureRecordsAndOldTabHostRunsClass() throws Exception {
        PersonalNewNewIndexFragment grid = show("teacher01", new PersonalNewNewIndexFragment());
        grid.gridSelectStartFragment("teacher_record_weike");
        idle();
        final BaseFragment lecture = topFragment(grid.getActivity());
        assertTrue(lecture instanceof KSYRecordScreenFragment);
        // The first text field takes the title, and the first button starts the recording.
        views(lecture.getView(), EditText.class).get(0).setText("微课一");
        views(lecture.getView(), Button.class).get(0).performClick();
        JSONObject login = sent("teacherLiveClass");
        assertEquals("B1", login.getString("classType"));
        assertEquals("微课一", login.getString("content"));
        awaitGone(lecture);
        Intent record = startedService("recordScreen");
        // The recording service is built from the intent the app started and run through create
        // and startCommand by hand.
        RecordScreenService service = Robolectric.buildService(RecordScreenService.class, record).create().startCommand(0, 1).get();
        // The streamer is held one level deep inside the service's own mStreamer field.
        KSYStreamer streamer = field(field(service, "mStreamer"), "mStreamer");
        assertTrue(streamer.streaming && streamer.url.equals(record.getStringExtra("mid")) && streamer.url.contains("/live/"));

        // Calling mark again moves from forward, so sent only sees frames from the second class.
        mark();
        Intent old = new Intent().putExtra("content", "旧版课堂").putExtra("clazzIds", "102");
        final TeacherVideoTabHostFragment host = withTabs(show("teacher01", new TeacherVideoTabHostFragment(old, "videoClass")));
        assertEquals("B", sent("teacherLiveClass").getString("classType"));
        // The old tab host opens on the public-screen config tab, and its tabs include homework
        // statistics.
        assertTrue(host.getCurrentTabFragment() instanceof TeacherElearningGongPingConfigFragment);
        assertTrue(texts(host.getView()).contains(app().getString(R.string.homework_statistics)));
        // finishVclass sends classOver and closes the host.
        host.finishVclass();
        sent("classOver");
        awaitGone(host);
    }
}
