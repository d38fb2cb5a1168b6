/*
 * Robolectric tests that drive the app's screens, services and local database against the test
 * server in `server`, whose socket side records each frame it receives as a string and whose store
 * holds quizzes, messages, boxes, files and other tables. A test usually logs in, notes how many
 * frames were received so far as `from`, acts through real views or a page's "phone" bridge, then
 * polls with waitFor until the expected frame, store row, page script or view text appears. Device
 * plays other users by opening its own WebSocket to the app's socket URLs, and helpers such as
 * lastFrame, awaitFrame and storedQuizzes read back what the app sent or saved.
 */
package com.valdavio.littleant;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.pili.pldroid.playerdemo.NewPLPlayerFragment;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.client.ArSimpleConnection;
import com.valdavio.littleant.client.ClassCardMsgConnection;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageAttachMent;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.modle.SubjectAnswer;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.quiz.QuizChatFragment;
import com.valdavio.littleant.quiz.QuizPoolFragment;
import com.valdavio.littleant.quiz.UserAnsweredQuizFragment;
import com.valdavio.littleant.quiz.service.QuizReceiveService;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.ui.ArShowActivity;
import com.valdavio.littleant.widget.RecordLinearLayout;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.message.FileMessageProtocol;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Quizzes, chat, bracelet box, AR show, handwriting and voice comments, and the local store's SQL. */
public class QuizChatDevicesTest extends AppTestCase {

    /** Another user's device on a socket path of the stand-in (a student asking, a teacher grabbing). */
    static class Device extends WebSocketClient {
        /**
         * Filled on the socket's own thread while the test thread scans it in await; the
         * copy-on-write list lets both run at once without a ConcurrentModificationException.
         */
        final List<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();

        /**
         * Blocks until the handshake completes, so the login frame is never sent on a socket that
         * is not open yet. The login pairs become one frame, so ("command","login","uid",2001)
         * sends {"command":"login","uid":2001}; with no pairs nothing is sent, as for the AR wall
         * device.
         */
        Device(String url, Object... login) throws Exception {
            super(new URI(url));
            connectBlocking();
            if (login.length > 0) send(frame(login));
        }

        void send(JSONObject o) {
            send(o.toJSONString());
        }

        /**
         * Each poll rescans every received frame and keeps the infoResult object, not the whole
         * frame, whose command matches; with several matches the last one wins, and frames without
         * infoResult are skipped.
         */
        JSONObject await(final String command) {
            final JSONObject[] hit = new JSONObject[1];
            waitFor(command, new Callable<Boolean>() {
                public Boolean call() {
                    for (JSONObject o : got) {
                        JSONObject info = o.getJSONObject("infoResult");
                        if (info != null && command.equals(info.getString("command"))) hit[0] = info;
                    }
                    return hit[0] != null;
                }
            });
            return hit[0];
        }

        @Override
        public void onMessage(String s) {
            // Each text frame is parsed into a JSON object as it arrives; await and the tests only
            // read this list later.
            got.add(JSON.parseObject(s));
        }

        /**
         * The open, close and error callbacks do nothing; connectBlocking already waits for the
         * open.
         */
        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception e) { }
    }

    /**
     * Arguments alternate key and value: keys sit at even indexes and must be Strings, each value
     * at the odd index after its key. The ordered JSONObject keeps keys in the order given, so the
     * sent JSON text lists them that way.
     */
    static JSONObject frame(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The quizzes of the local store, as getReceivedQuizes answers. */
    static List<Quiz> storedQuizzes() {
        // The callback fills out, and the list is returned as soon as getReceivedQuizes returns,
        // so the tests read whatever the callback added by then. An error response adds nothing,
        // so an error and an empty store both give an empty list.
        final List<Quiz> out = new ArrayList<Quiz>();
        BusinessService.getInstance(app()).getReceivedQuizes(new ObjectRequest<Quiz, QXResponse<List<Quiz>>>() {
            @Override
            public void onResponse(QXResponse<List<Quiz>> r) {
                out.addAll(r.getResult());
            }

            @Override
            public void onErrorResponse(VolleyError e) {
            }
        });
        return out;
    }

    static Quiz stored(long id) {
        // Queries the local store afresh on every call and scans linearly; returns null when no
        // quiz has that id.
        for (Quiz q : storedQuizzes()) if (q.getId() == id) return q;
        return null;
    }

    /** Waits for the app's message-socket login (the stand-in refuses frames before it). */
    static void msgLoggedIn(final int from, final long uid) {
        // Only the last login frame after `from` is checked, so if a later login carries another
        // uid this keeps waiting.
        waitFor("message login", new Callable<Boolean>() {
            public Boolean call() {
                JSONObject login = lastFrame("login", from);
                return login != null && login.getLongValue("uid") == uid;
            }
        });
    }

    static JSONObject lastFrame(String command, int from) {
        JSONObject found = null;
        // Frames before index `from` belong to earlier steps and are skipped; each later frame is
        // parsed again on every call, and the last one whose command matches is returned, or null.
        List<String> all = server.getSockets().received();
        for (String f : all.subList(from, all.size())) {
            JSONObject o = JSON.parseObject(f);
            if (command.equals(o.getString("command"))) found = o;
        }
        return found;
    }

    /** The id the stand-in gave the quiz a student asked with this content. */
    static long askedQuiz(final String content) {
        // Looks the quiz up on the server by its content, so each test gives its question a
        // content no other quiz has.
        waitFor("quiz " + content, new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().find("quizzes", "content", content) != null;
            }
        });
        return server.getStore().find("quizzes", "content", content).getLongValue("id");
    }

    @Test
    public void quizReceivedSavedPromptPlayedNotifiedAndStateFollowed() throws Exception {
        // Every data source handed to a media player is recorded, and each is given a 400 ms
        // duration with no preparation delay, so the prompt sound can be matched by path below.
        final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(400, 0);
            }
        });
        loginAs("teacher01");
        // Counted after login but before MainActivity starts, so the app's message login frame
        // falls after `from`.
        int from = server.getSockets().received().size();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity asks for QuizReceiveService; Robolectric only records the start, so the
        // service is built and created here from that intent.
        Intent started = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(QuizReceiveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(QuizReceiveService.class, started).create();
        msgLoggedIn(from, 1001);
        // Tells the message server this teacher is taking quizzes; the activity is then paused
        // before the quiz arrives, and the test expects a prompt sound and one notification.
        MsgConnection.getInstance(app()).send(new JsonProtocol("startRecieveQuiz"));
        main.pause();

        // A student, uid 2001, asks a quiz of type 0 with subject type C; the server gives it an
        // id, which askedQuiz reads from the store.
        Device student = new Device(App.MSG_WS_URL, "command", "login", "uid", 2001);
        student.send(frame("command", "makeSubjectQuiz", "quiz",
                frame("type", 0, "content", "数学提问", "subject", frame("course", "数学", "subjectType", "C"))));
        final long id = askedQuiz("数学提问");
        waitFor("quiz saved", new Callable<Boolean>() {
            public Boolean call() {
                return stored(id) != null;
            }
        });
        assertEquals("数学", stored(id).getSubject().getCourse());
        // The prompt must be written into the app's save folder and played from there; a canonical
        // WAV header is 44 bytes, so a longer file holds sound data.
        final File audio = new File(App.getSaveFolder(), "shuxue_xuanze.wav");
        waitFor("prompt played", new Callable<Boolean>() {
            public Boolean call() {
                return played.contains(DataSource.toDataSource(audio.getAbsolutePath()));
            }
        });
        assertTrue(audio.length() > 44);
        assertEquals(1, Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        // A second teacher, uid 1003, starts receiving and waits for the server's reply before
        // grabbing, so the grab follows the acknowledged start.
        Device other = new Device(App.MSG_WS_URL, "command", "login", "uid", 1003);
        other.send(frame("command", "startRecieveQuiz"));
        other.await("startRecieveQuiz");
        other.send(frame("command", "grabQuiz", "quizId", id));
        // The grab by the other teacher must reach this app and move its saved copy of the quiz to
        // state 1.
        waitFor("state followed", new Callable<Boolean>() {
            public Boolean call() {
                return stored(id).getState() == 1;
            }
        });
        student.close();
        other.close();
    }

    /** Calls the page's bridge ("phone") as the page script would. */
    static void page(WebView web, String method, String... args) throws Exception {
        // Finds the object the WebView registered as "phone" and invokes the named method with
        // every argument typed String, so page(web, "grabQuiz", "42") calls grabQuiz(String).
        // setAccessible allows the call when the bridge's class itself is not public.
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("phone");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** Runs main-thread tasks one by one, keeping each script handed to the page, until one has the text. */
    static void script(final WebView web, final List<String> seen, final String text) {
        waitFor("script " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Each poll drains the main looper one task at a time and records the last loaded
                // URL after each task, since every script the app hands the page replaces the
                // previous one.
                ShadowLooper l = Shadows.shadowOf(Looper.getMainLooper());
                do {
                    String url = Shadows.shadowOf(web).getLastLoadedUrl();
                    // A URL is added only when it differs from the last one kept, so the same
                    // script loaded twice in a row appears once.
                    if (url != null && (seen.isEmpty() || !url.equals(seen.get(seen.size() - 1)))) seen.add(url);
                    // Stops once idle so the poll returns and waitFor can try again; the match is
                    // against the whole list as text.
                    if (l.isIdle()) break;
                    l.runOneTask();
                } while (true);
                return seen.toString().contains(text);
            }
        });
    }

    /**
     * Fills the chat's edit box and clicks send, as a user would.
     */
    static void typeAndSend(BaseFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_edit)).setText(text);
        chat.getView().findViewById(R.id.chat_send).performClick();
    }

    static JSONObject storedMessage(final String content) {
        // Polls the server's messages table for this exact content and returns that row.
        waitFor("message " + content, new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().find("messages", "content", content) != null;
            }
        });
        return server.getStore().find("messages", "content", content);
    }

    @Test
    public void poolShowsQuizzesReceivingGrabChatAndAnsweredMessages() throws Exception {
        int from = server.getSockets().received().size();
        final QuizPoolFragment pool = show("teacher01", new QuizPoolFragment(1001));
        msgLoggedIn(from, 1001);
        // Lets the pool page's queued main-thread work run for up to one simulated second before
        // the bridge is called.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WebView web = find(pool.getView(), WebView.class);
        List<String> scripts = new ArrayList<String>();
        page(web, "startRecieveQuiz");
        // The page must be told that receiving started before the student asks.
        script(web, scripts, "recieveStarted();");

        Device student = new Device(App.MSG_WS_URL, "command", "login", "uid", 2002);
        student.send(frame("command", "makeSubjectQuiz", "quiz",
                frame("type", 1, "content", "物理提问", "subject", frame("course", "物理", "subjectType", "S"))));
        final long id = askedQuiz("物理提问");
        // The new quiz reaches the page as JSON; the trailing comma makes "id":42, match 42 but
        // not 420.
        script(web, scripts, "\"id\":" + id + ",");

        page(web, "grabQuiz", String.valueOf(id));
        BaseFragment chat = awaitTop(pool.getActivity(), QuizChatFragment.class);
        // The grab must assign teacher 1001 on the server and move the local copy to state 1.
        assertEquals(1001, server.getStore().find("quizzes", "id", id).getLongValue("teacherId"));
        assertEquals(1, stored(id).getState());
        typeAndSend(chat, "先看受力分析");
        JSONObject sent = storedMessage("先看受力分析");
        // A message sent from a quiz chat goes to toType 5 with the quiz id as toId.
        assertEquals(5, sent.getIntValue("toType"));
        assertEquals(id, sent.getLongValue("toId"));

        chat.finish();
        idle();
        page(web, "stopRecieveQuiz");
        script(web, scripts, "recieveStopped();");
        // Stopping receipt clears the quizzes kept in the local store.
        assertTrue(storedQuizzes().isEmpty());

        UserAnsweredQuizFragment answered = new UserAnsweredQuizFragment(1001);
        pool.startFragment(answered);
        idle();
        // The answered-quiz page opens the quiz's messages, which must include the text sent in
        // the chat above.
        page(find(answered.getView(), WebView.class), "showQuizMessages", String.valueOf(id));
        BaseFragment messages = awaitTop(pool.getActivity(), QuizMessagesFragment.class);
        assertTrue(texts(messages.getView()).contains("先看受力分析"));
        student.close();
    }

    @Test
    public void adminMenuChatStoredAndBiuPopupOpensDetails() throws Exception {
        int from = server.getSockets().received().size();
        MainActivity main = startMain("admin01");
        msgLoggedIn(from, 1002);
        Intent i;
        // Each recorded start intent is built, created and given one start command with flags 0
        // and startId 1, until none is left.
        while ((i = Shadows.shadowOf(app()).getNextStartedService()) != null) { // the services MainActivity started
            Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
        }
        // Round-trips the server's user row through JSON to get a Users model for the chat.
        Users teacher = JSON.parseObject(server.getStore().user("teacher01").toJSONString(), Users.class);
        topFragment(main).startFragment(new DetailUserChatFragment(teacher));
        idle();
        // The chat screen shows a popup menu; picking the teacher homework item opens
        // HomeworkDoneListFragment, and back returns to the chat.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_teacher_homework));
        idle();
        assertTrue(topFragment(main) instanceof HomeworkDoneListFragment);
        main.onBackPressed();
        idle();
        BaseFragment chat = awaitTop(main, DetailUserChatFragment.class);

        // The colleague, uid 1001, waits for its messageList reply so it is logged in before the
        // admin sends.
        Device colleague = new Device(App.MSG_WS_URL, "command", "login", "uid", 1001);
        colleague.await("messageList");
        typeAndSend(chat, "周会改到三点");
        // The typed message must be saved on the server addressed to 1001 and delivered to the
        // colleague's socket.
        assertEquals(1001, storedMessage("周会改到三点").getLongValue("toId"));
        assertEquals("周会改到三点", colleague.await("message").getJSONObject("message").getString("content"));

        JSONObject me = frame("colUid", 1001, "name", "王老师", "colUtype", "TEAC");
        // A reply to the admin, toType 1 and toId 1002, must show in the chat and be kept in the
        // local store under its uuid.
        colleague.send(frame("command", "message", "message", frame("uuid", "j54-reply", "command", "message",
                "toType", 1, "toId", 1002, "content", "收到", "fromUser", me)));
        final View list = chat.getView();
        waitFor("reply shown", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains("收到");
            }
        });
        assertTrue(JSON.toJSONString(ChatFragment.loadStoredMessages(app())).contains("j54-reply"));

        // A biu message carries its own JSON text as content, with id, content and sender; the app
        // shows a popup naming the sender, and clicking it opens the details with that content.
        String biu = frame("id", 1954, "content", "下午三点开会", "user", me).toJSONString();
        colleague.send(frame("command", "message", "message", frame("uuid", "j54-biu", "command", "biu_message",
                "toType", 1, "toId", 1002, "content", biu, "fromUser", me)));
        waitFor("biu popup", new Callable<Boolean>() {
            public Boolean call() {
                PopupWindow w = Shadows.shadowOf(app()).getLatestPopupWindow();
                return w != null && w.isShowing() && texts(w.getContentView()).contains("来自王老师");
            }
        });
        Shadows.shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.clickText).performClick();
        idle();
        assertTrue(texts(awaitTop(main, DetailsBiuFragment.class).getView()).contains("下午三点开会"));
        colleague.close();
    }

    @Test
    public void braceletClassesBoxHandshakeReportsAndClassPage() throws Exception {
        // getDeviceId needs READ_PHONE_STATE, so the manifest must request it; the permission is
        // then granted and a device id set for the screen to read.
        assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE)); // getDeviceId's permission is declared
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Shadows.shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("02:00:00:00:00:00");
        final TeacherOutdoorShouhuanFragment screen = show("teacher01", new TeacherOutdoorShouhuanFragment());
        final ListView list = (ListView) screen.getView().findViewById(R.id.list_view);
        // The list must show the grade heading and its two classes.
        waitFor("classes", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).containsAll(Arrays.asList("初一", "初一(1)班", "初一(2)班"));
            }
        });
        String box = screen.getLocalMacAddressFromWifiInfo(screen.getActivity());
        // Registers the MAC the screen reports as a box of class 101 unless the store already has
        // it, so the handshake finds its class.
        if (server.getStore().find("boxes", "mac", box) == null) {
            server.getStore().table("boxes").add(frame("mac", box, "clazzId", 101));
        }
        int from = server.getSockets().received().size();
        screen.getView().findViewById(R.id.image_open_icon).performClick();
        // Lets the click's main-thread work run for up to two simulated seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The handshake frame must name this box, and the first step report must carry an empty
        // step array.
        assertEquals(box, awaitFrame("braceletTeacherBoxConnect", from).getString("machine"));
        assertEquals("[]", awaitFrame("bracelet_sport_steps", from).getString("stepData"));
        // A file message sent through ClassCardMsgConnection must reach the same socket log with
        // its uuid.
        FileMessageProtocol file = new FileMessageProtocol("message"); // a file message reaches the socket
        Message m = new Message();
        m.setUuid("file-msg-1");
        MessageAttachMent att = new MessageAttachMent();
        att.setType(3);
        att.setAddress(server.getBaseUrl() + "/files/1_a.pdf");
        m.setAttachment(att);
        file.put("message", m);
        ClassCardMsgConnection.getInstance(app()).send(file);
        assertEquals("file-msg-1", awaitFrame("message", from).getJSONObject("message").getString("uuid"));

        // Clicking row 0 opens the info page with the class name and id as query parameters.
        list.performItemClick(list, 0, 0);
        BaseFragment info = awaitTop(screen.getActivity(), ShouHuanInfoWebViewFragment.class);
        idle();
        WebView web = find(info.getView(), WebView.class);
        assertEquals(App.OUTDOOR_SHOUHUANINFO + "?className=初一(1)班&classId=101", Shadows.shadowOf(web).getLastLoadedUrl());
        // With three pages in the web view's history, back must go back once inside the page
        // rather than leave it.
        for (String p : new String[]{"p1", "p2", "p3"}) Shadows.shadowOf(web).pushEntryToHistory(p);
        screen.getActivity().onBackPressed();
        assertEquals(1, Shadows.shadowOf(web).getGoBackInvocations());
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0 and meta state is 0; only action and position vary.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void handwritingDrawnKeptForwardedToScreenAndPushed() throws Exception {
        loginAs("teacher01");
        int from = server.getSockets().received().size();
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets MainActivity's startup work run for up to 600 simulated milliseconds before the
        // message login is awaited.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        msgLoggedIn(from, 1001);
        final TeachingSelectClassesFragment select = new TeachingSelectClassesFragment();
        topFragment(host.get()).startFragment(select);
        waitFor("classes", new Callable<Boolean>() {
            public Boolean call() {
                // The class picker must load both classes before the first one is clicked.
                return select.mAdapter.getCount() == 2;
            }
        });
        ListView classes = (ListView) select.getView().findViewById(R.id.list_view);
        classes.performItemClick(classes, 0, 0);
        final ClassTabHostFragmentImpl clazz = (ClassTabHostFragmentImpl) awaitTop(host.get(), ClassTabHostFragmentImpl.class);
        waitFor("class room", new Callable<Boolean>() {
            public Boolean call() {
                // mVid is static and set once the class room is joined; the tab fragment must also
                // exist before tabs are switched.
                return ClassTabHostFragment.mVid != null && clazz.getCurrentTabFragment() != null;
            }
        });
        // The finally block ends the class on both sides even when an assertion fails: the class
        // socket disconnects and the server's vclass row is set to over.
        try {
            clazz.setCurrentTabByTag("gongping");
            idle();
            clazz.getView().findViewById(R.id.handsWrite).performClick();
            idle();
            ClassHandWritingFragment hw = (ClassHandWritingFragment) ((BaseFragment) clazz.getCurrentTabFragment()).findContentFragment();
            View popup = Shadows.shadowOf(app()).getLatestPopupWindow().getContentView();
            // A stroke from (10,10) to (60,80); the saved ink must include the end point as
            // "60.0,80.0".
            touch(hw.mHelper.getView(), MotionEvent.ACTION_DOWN, 10, 10);
            touch(hw.mHelper.getView(), MotionEvent.ACTION_MOVE, 60, 80);
            touch(hw.mHelper.getView(), MotionEvent.ACTION_UP, 60, 80);
            String ink = hw.mHelper.getContent();
            assertTrue(ink.contains("60.0,80.0"));
            // Pausing and resuming the host must leave the ink unchanged.
            host.pause().resume();
            idle();
            assertEquals(ink, hw.mHelper.getContent());

            // Counting rows first lets the wait check only a message added by this click: toType
            // 3, addressed to the class, with an attachment uploaded to the server.
            final int before = server.getStore().table("messages").size();
            popup.findViewById(R.id.sendmessage).performClick();
            waitFor("notes on the public screen", new Callable<Boolean>() {
                public Boolean call() {
                    JSONArray all = server.getStore().table("messages");
                    JSONObject m = all.size() > before ? all.getJSONObject(all.size() - 1) : null;
                    return m != null && m.getIntValue("toType") == 3 && m.getLongValue("toId") == ClassTabHostFragment.mVid
                            && m.getJSONObject("attachment").getString("address").startsWith(server.getBaseUrl());
                }
            });
            // `from` is reset so only a pushHandout frame sent after this click counts; its URL
            // must point at the server's files.
            from = server.getSockets().received().size();
            popup.findViewById(R.id.image_sendbaiban).performClick();
            String url = awaitFrame("pushHandout", from).getString("url");
            assertTrue(url, url.startsWith(server.getBaseUrl() + "/files/"));

            // The eraser view is read by reflection and clicked; touching the stroke's end point
            // must leave the ink blank.
            hw.onMenuClick(AppTestCase.<View>field(hw, "mEraser")); // the rubber rubs the stroke out
            touch(hw.mHelper.getView(), MotionEvent.ACTION_DOWN, 60, 80);
            touch(hw.mHelper.getView(), MotionEvent.ACTION_UP, 60, 80);
            assertEquals("", hw.mHelper.getContent().trim());
        } finally {
            ClazzConnection.getInstance(app()).disconnect();
            server.getStore().find("vclasses", "vid", ClassTabHostFragment.mVid).put("state", "over");
        }
    }

    /** The last frame with this command the socket stand-in got after the first "from" frames. */
    static JSONObject awaitFrame(final String command, final int from) {
        // Polls lastFrame, then reads it once more to return the frame found.
        waitFor(command, new Callable<Boolean>() {
            public Boolean call() {
                return lastFrame(command, from) != null;
            }
        });
        return lastFrame(command, from);
    }

    @Test
    public void arShowPlaysVideoWithSyncThenConvertedDocument() throws Exception {
        startMain("teacher01");
        // The AR sync socket is read by reflection; the test waits until it is connected before
        // the wall device joins.
        final Object simple = field(ArSimpleConnection.getInstance(app()), "mSocketConnection");
        waitFor("AR sync socket", new Callable<Boolean>() {
            public Boolean call() {
                return ((ReconnectingWebSocketClient) simple).isConnected();
            }
        });
        // The wall device sends no login; it only listens for sync frames.
        Device wall = new Device(App.SIMPLE_CONNECTION_URL);
        // PLAY_PATH is a comma-separated list: a video, a ppt and a pdf, shown in that order.
        Intent intent = new Intent(app(), ArShowActivity.class)
                .putExtra(ArShowActivity.PLAY_PATH, "/files/lv1701.mp4,/files/m602.ppt,/files/m601.pdf").putExtra(ArShowActivity.AR_TAG, "math");
        final ArShowActivity ar = Robolectric.buildActivity(ArShowActivity.class, intent).setup().get();
        idle();
        assertEquals("/files/lv1701.mp4", ((NewPLPlayerFragment) ar.getFragmentManager().findFragmentById(R.id.videoPlayLayout)).videoPath);
        // Opening the video must send a sync frame with teacher 1001 and the video path.
        JSONObject sync = wall.await("arsyc_play_playvideo");
        assertEquals(1001, sync.getLongValue("userId"));
        assertEquals("/files/lv1701.mp4", sync.getString("videoPath"));

        ar.findViewById(R.id.imageRight).performClick();
        // The ppt item must show as a PDF with the same name, so the test waits for the WebView
        // fragment's URL to end in m602.pdf.
        waitFor("converted document", new Callable<Boolean>() {
            public Boolean call() {
                android.app.Fragment f = ar.getFragmentManager().findFragmentById(R.id.videoPlayLayout);
                return f instanceof ARWebViewFragment && ((ARWebViewFragment) f).mUrl.endsWith("/files/m602.pdf");
            }
        });
        ar.findViewById(R.id.imageRight).performClick();
        idle();
        // The pdf item opens with a ?file= query, and on the last item the right arrow is hidden.
        assertTrue(((ARWebViewFragment) ar.getFragmentManager().findFragmentById(R.id.videoPlayLayout)).mUrl.endsWith("?file=/files/m601.pdf"));
        assertEquals(View.GONE, ar.findViewById(R.id.imageRight).getVisibility());
        wall.close();
    }

    /** Where the recorder (a device stand-in) was told to write; the test writes the "microphone" bytes there. */
    static File recording(RecordLinearLayout rec, boolean speak) throws Exception {
        // Writes AMR-style bytes to the recorder's output path so the submitted file has known
        // content.
        File f = new File(Shadows.shadowOf((MediaRecorder) field(rec, "recorder")).getOutputPath());
        FileOutputStream out = new FileOutputStream(f);
        out.write("#!AMR\n voice".getBytes("UTF-8"));
        out.close();
        if (speak) {
            // Sleeping moves the wall clock while idleMainLooper moves the scheduler clock, so
            // both see over two seconds pass; without this the test below gets the too-short
            // toast.
            Thread.sleep(2100);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        return f;
    }

    @Test
    public void recorderTooShortCancelAndSubmitVoiceComment() throws Exception {
        // The answers of homework record 901 are read from the server and parsed into
        // SubjectAnswer models for the pager.
        List<SubjectAnswer> answers = JSON.parseArray(JSON.toJSONString(server.getStore().where("answers", "hrid", 901)), SubjectAnswer.class);
        SubjectCorrectPagerFragment pager = show("teacher01", new SubjectCorrectPagerFragment(answers));
        idle();
        RecordLinearLayout rec = (RecordLinearLayout) pager.getActivity().findViewById(R.id.record);
        View button = rec.findViewById(R.id.record_image);
        button.performClick();
        File voice = recording(rec, false);
        button.performClick();
        assertEquals("录制时间太短！", lastToast());
        // A recording that is too short returns the recorder to state 2 and deletes its file.
        assertEquals(2, rec.getState());
        assertFalse(voice.exists());

        button.performClick();
        voice = recording(rec, true);
        button.performClick();
        // A long enough recording puts the recorder in state 3 with the confirm layout shown;
        // cancelling deletes the file.
        assertEquals(3, rec.getState());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.layout_queren).getVisibility());
        rec.findViewById(R.id.cancel_text).performClick();
        assertEquals("取消录音！", lastToast());
        assertFalse(voice.exists());

        button.performClick();
        recording(rec, true);
        button.performClick();
        // Submitting uploads the voice and adds one comment to the grid.
        rec.findViewById(R.id.submit_Text).performClick();
        final GridView comments = (GridView) pager.getActivity().findViewById(R.id.dianping_grid);
        waitFor("voice comment", new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == 1;
            }
        });
        String url = ((SubjectCorrentFragment.ItemData) comments.getAdapter().getItem(0)).getPath();
        // The stored file must hold exactly the bytes written; the substring drops the base URL
        // and its slash, so base + "/files/x.amr" becomes "files/x.amr".
        assertEquals("#!AMR\n voice", new String(server.getStore().file(url.substring(server.getBaseUrl().length() + 1)), "UTF-8"));
    }

    @Test
    public void localStoreSql_messagesByUuidQuizzesByIdEachOwnerApart() {
        loginAs("teacher01");
        BusinessService db = BusinessService.getInstance(app());
        JSONObject colleague = frame("colUid", 1003, "name", "赵老师", "colUtype", "TEAC");
        // Saves message s1 with a local image path, then updates its state and attachment address
        // by uuid; updating the unknown uuid s-none must change nothing.
        db.saveMessage(JSON.parseObject(frame("uuid", "s1", "command", "message", "toType", 1, "toId", 1003, "content", "图",
                "fromUser", frame("colUid", 1001), "toUser", colleague, "attachment", frame("type", 1, "address", "/sdcard/a.jpg")).toJSONString(), Message.class));
        db.updateMessageState("s1", 1);
        db.updateMessageAttachMentPathByUUID("http://h/files/a.jpg", "s1");
        db.updateMessageState("s-none", 1);
        List<Message> kept = ChatFragment.loadStoredMessages(app());
        assertEquals(1, kept.size());
        assertEquals(1, kept.get(0).getState());
        assertEquals("http://h/files/a.jpg", kept.get(0).getAttachment().getAddress());
        assertEquals("图", kept.get(0).getContent());

        // Saving quiz 7 again with state 2 must update it, not add a row, and updating the absent
        // quiz 99 must add nothing; 5 is listed first although 7 was saved first.
        db.saveOrUpdateQuiz(Arrays.asList(quiz(7, 0), quiz(5, 0)));
        db.saveOrUpdateQuiz(quiz(7, 2));
        db.updateQuizState(5, 1);
        db.updateQuizState(99, 1);
        assertEquals("[5:1, 7:2]", quizzes());

        // Stored messages and quizzes belong to the logged-in teacher: teacher02 sees none, and
        // clearing as teacher02 leaves teacher01's quizzes.
        loginAs("teacher02");
        assertTrue(ChatFragment.loadStoredMessages(app()).isEmpty());
        assertEquals("[]", quizzes());
        db.clearReceivedQuizes();
        loginAs("teacher01");
        assertEquals("[5:1, 7:2]", quizzes());
        db.clearReceivedQuizes();
        assertEquals("[]", quizzes());
    }

    static Quiz quiz(long id, int state) {
        // Builds a quiz with only id and state set, which is all the store checks here read.
        Quiz q = new Quiz();
        q.setId(id);
        q.setState(state);
        return q;
    }

    static String quizzes() {
        List<String> out = new ArrayList<String>();
        // Formats each stored quiz as id:state, so quiz 5 in state 1 becomes "5:1".
        for (Quiz q : storedQuizzes()) out.add(q.getId() + ":" + q.getState());
        return out.toString();
    }
}
