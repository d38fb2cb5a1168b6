/*
 * Drives the teacher's in-class screens under Robolectric and checks both what they show and which
 * JSON frames reach the local server's sockets. Each test opens a class from the class list or the
 * joint-class screen, taps views, and then waits for frames with a given "command" among
 * server.getSockets().received(), counting only frames from index mark onward. Extra WebSocket
 * clients act as students, the classroom board or a co-teacher; they are kept in devices. Before
 * each test the static broadcast receivers left by earlier screens are unregistered, and after
 * each test classOver is sent, both app connections are dropped and every device is closed. mark
 * must be set before the action whose frames are checked.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.PBClazz;
import com.valdavio.littleant.widget.GroupLinearLayout;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InSchoolClassTest extends AppTestCase {
    /**
     * Start index into the server's received frames for last, count and sent. openClass sets it,
     * and tests reset it just before an action whose command already appeared earlier, so that the
     * earlier frame is not matched.
     */
    private int mark;
    /**
     * Every client made by device(), so endClass can close them and no stray connection reaches
     * the next test.
     */
    private final List<WebSocketClient> devices = new ArrayList<WebSocketClient>();

    /** Screens of earlier tests stay open and registered for the app-wide broadcasts: unregister them. */
    @Before
    public void dropEarlierScreensListeners() throws Exception {
        // The receivers sit in a static map, so they outlive the screen and the test that
        // registered them; reflection reaches the private field.
        Field f = BaseFragment.class.getDeclaredField("sReceivers");
        f.setAccessible(true);
        Map<?, BroadcastReceiver> receivers = (Map<?, BroadcastReceiver>) f.get(null);
        // Holds the map's own lock for the whole unregister-and-clear pass, so both steps act on
        // one set of receivers.
        synchronized (receivers) {
            for (BroadcastReceiver r : receivers.values()) LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(r);
            // Cleared only after each entry is unregistered from the application's
            // LocalBroadcastManager, so the map never keeps receivers that are no longer
            // registered.
            receivers.clear();
        }
    }

    @After
    public void endClass() {
        ClazzConnection conn = ClazzConnection.getInstance(RuntimeEnvironment.getApplication());
        // classOver goes out before disconnect, while the class socket is still open; sent after
        // it, the server would not get the frame.
        conn.send(new JsonProtocol("classOver"));
        conn.disconnect();
        MsgConnection.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        for (WebSocketClient d : devices) d.close();
    }

    /** teacher01 taps row 0 (class 101) or 1 (class 102) of his class list. */
    private ClassTabHostFragmentImpl openClass(int row) {
        // Set before the class list is shown, so the teacherLogin that opening the class causes
        // falls inside the range that sent() scans.
        mark = server.getSockets().received().size();
        final TeachingSelectClassesFragment select = show("teacher01", new TeachingSelectClassesFragment());
        // The list fills from the server asynchronously; clicking before both classes are there
        // could hit a missing row.
        waitFor("classes", new Callable<Boolean>() {
            public Boolean call() {
                return select.mAdapter.getCount() == 2;
            }
        });
        ListView list = (ListView) select.getView().findViewById(R.id.list_view);
        // The row is passed as both position and id.
        list.performItemClick(list, row, row);
        return inClass(select.getActivity());
    }

    private static ClassTabHostFragmentImpl inClass(final FragmentActivity main) {
        waitFor("class tabs", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: the tab host can already be on top before its first
                // tab fragment exists, and callers use getCurrentTabFragment right away.
                return topFragment(main) instanceof ClassTabHostFragmentImpl
                        && ((ClassTabHostFragmentImpl) topFragment(main)).getCurrentTabFragment() != null;
            }
        });
        return (ClassTabHostFragmentImpl) topFragment(main);
    }

    /** The last frame of this test with the command that the socket stand-in got. */
    private JSONObject sent(final String command) {
        // Blocks through waitFor until a match exists, so callers need no idle() of their own
        // after the action that sends the frame.
        waitFor(command, new Callable<Boolean>() {
            public Boolean call() {
                return last(command) != null;
            }
        });
        return last(command);
    }

    /**
     * Parses each frame after mark and overwrites found on every match, so the newest match wins;
     * it returns null when nothing matches. Example: mark 1 over [teacherLogin, pushHandout A,
     * pushHandout B] returns B for "pushHandout".
     */
    private JSONObject last(String command) {
        JSONObject found = null;
        List<String> all = server.getSockets().received();
        for (String f : all.subList(mark, all.size())) {
            if (command.equals(JSON.parseObject(f).getString("command"))) found = JSON.parseObject(f);
        }
        return found;
    }

    /**
     * Counts matches from mark onward; tests use it to show that a second tap made no second
     * frame.
     */
    private int count(String command) {
        int n = 0;
        List<String> all = server.getSockets().received();
        for (String f : all.subList(mark, all.size())) {
            if (command.equals(JSON.parseObject(f).getString("command"))) n++;
        }
        return n;
    }

    private static void waitToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // ShadowToast.showedToast is true if any toast shown so far had this text, not
                // only the latest one.
                return ShadowToast.showedToast(text);
            }
        });
    }

    private static void waitText(final View view, final String text) {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return texts(view).contains(text);
            }
        });
    }

    private static void waitCount(final AdapterView<?> view, final int count) {
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter can still be null while the screen loads, so the count is read only
                // once it is set.
                return view.getAdapter() != null && view.getAdapter().getCount() == count;
            }
        });
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The server store's "vclasses" row whose "vid" matches. Tests read and set its fields, such
     * as state, whiteBoardLanded and usedMaterialIds.
     */
    private static JSONObject vclass(long vid) {
        return server.getStore().find("vclasses", "vid", vid);
    }

    private static JSONObject frame(String command) {
        // fastjson's JSONObject(true) keeps insertion order, so "command" is written first and the
        // fields that callers add come after it.
        return new JSONObject(true).fluentPut("command", command);
    }

    /** A student device, the board or a co-teacher. */
    private WebSocketClient device(JSONObject login) throws Exception {
        // All callbacks are empty: these clients only send frames, and anything the server sends
        // them is ignored.
        WebSocketClient d = new WebSocketClient(URI.create(App.WS_URL)) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String m) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        // Waits up to 5 seconds for the handshake before the login frame is sent.
        d.connectBlocking(5, TimeUnit.SECONDS);
        // Listed before sending, so the client is closed in endClass even if send throws.
        devices.add(d);
        d.send(login.toJSONString());
        return d;
    }

    private WebSocketClient student(long uid) throws Exception {
        // Uses the vid of the class now open, so it may only be called after openClass or inClass.
        return device(frame("studentLogin").fluentPut("uid", uid).fluentPut("vid", ClassTabHostFragment.mVid));
    }

    /**
     * Resolves a Fragment to its root view and a Dialog to its window's decor view, and takes
     * anything else as a View; any other type fails the cast.
     */
    private static void tap(Object in, int id) {
        (in instanceof Fragment ? ((Fragment) in).getView() : in instanceof Dialog ? ((Dialog) in).getWindow().getDecorView() : (View) in)
                .findViewById(id).performClick();
    }

    private static void later(long ms) {
        // Advances the main looper's clock by ms and runs what falls due. Tests use this for
        // delayed posts, such as the 200 ms after a close and the 3100 ms before the PPT page
        // check.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String webUrl(View root) {
        // find returns a WebView from the tree; without one the URL is null. The shadow records
        // javascript: loads as the last URL too, as the restore test relies on.
        WebView web = (WebView) find(root, WebView.class);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /** Opens an entry of the More tab; the panel it adds there. */
    private static BaseFragment more(ClassTabHostFragmentImpl clazz, int entry) {
        // The idle lets the More tab's fragment create its view before an entry on it is clicked.
        clazz.setCurrentTabByTag(ClassTabHostFragment.MORE);
        idle();
        BaseFragment more = (BaseFragment) clazz.getCurrentTabFragment();
        more.getView().findViewById(entry).performClick();
        idle();
        // findContentFragment gives the panel that the entry's click put into the tab's content.
        return more.findContentFragment();
    }

    /** What the class screen's 10 s timer sends. */
    private static void tick(String command) {
        // Sends the frame through the app's own class connection right away instead of waiting 10
        // s; tests then wait for what the server answers.
        ClazzConnection.getInstance(RuntimeEnvironment.getApplication()).send(new JsonProtocol(command));
    }

    @Test
    public void ownClassAndJointClassLogInAndBuildTabs() {
        // Row 1 is class 102, as the classCode assertion confirms.
        ClassTabHostFragmentImpl clazz = openClass(1);
        JSONObject login = sent("teacherLogin");
        assertEquals("102", login.getString("classCode"));
        assertEquals("teach_plan", clazz.getCurrentTabTag());
        assertEquals(5, clazz.mHoast.mTabs.size());
        long vid = ClassTabHostFragment.mVid;
        // The teacher's login is what makes the server mark the virtual class open.
        assertEquals("open", vclass(vid).getString("state"));

        // joint class: own 初一(2)班 with 赵老师's 初一(1)班
        UniOpenClassFragment uni = show("teacher01", new UniOpenClassFragment());
        ListView rows = (ListView) uni.getView().findViewById(R.id.lv);
        // Before searching, the list has one row; searching for the second teacher's account adds
        // that teacher's row.
        waitCount(rows, 1);
        ((EditText) uni.getView().findViewById(R.id.et_search)).setText("teacher02");
        tap(uni, R.id.iv_search);
        waitCount(rows, 2);
        for (int i = 0; i < 2; i++) {
            View item = rows.getAdapter().getView(i, null, rows);
            ListView classes = (ListView) item.findViewById(R.id.lv);
            // Row order is not assumed. The row whose text names the other teacher's class gets
            // index 0 of its nested list, and the own row gets index 1. So if row 0 is the own
            // row, pick is 1 and the name checked is the own class's.
            int pick = texts(item).contains("赵老师的班") ? 0 : 1;
            assertEquals(pick == 0 ? "初一(1)班" : "初一(2)班", ((PBClazz) classes.getItemAtPosition(pick)).getName());
            classes.performItemClick(null, pick, pick);
        }
        // Reset so that sent("teacherLogin") matches only the login made by opening the joint
        // class, not the one made by openClass.
        mark = server.getSockets().received().size();
        tap(uni, R.id.btn_open);
        inClass(uni.getActivity());
        assertEquals("102", sent("teacherLogin").getString("classCode"));
        // The joint opening joins the virtual class that is already open instead of creating a new
        // one.
        assertEquals(vid, (long) ClassTabHostFragment.mVid);
    }

    @Test
    public void pushScreenQuestionGroupLockQuickAnswerAndHandwriting() {
        ClassTabHostFragmentImpl clazz = openClass(1);
        View bar = clazz.getView();
        tap(bar, R.id.left_layout);
        // count("pushHandout") == 1 below shows that a tap during the upload does not push a
        // second time.
        tap(bar, R.id.left_layout); // while the first push uploads
        // The URL points at the server, so the handout was uploaded there before the push frame
        // was sent.
        assertTrue(sent("pushHandout").getString("url").startsWith(server.getBaseUrl()));
        waitToast(text(R.string.teachplan_push_success));
        assertEquals(1, count("pushHandout"));
        tap(bar, R.id.screen_lock_layout);
        assertTrue(sent("screen_lock").getBooleanValue("screen_lock"));
        tap(bar, R.id.braceletAnswerLayout);
        assertEquals("open", sent("braceletAnswerRaceSwitch").getString("raceStatus"));

        // The first tap puts ClassHandWritingFragment in the current tab; the second sends the
        // sync frame with type 1.
        tap(bar, R.id.handsWrite);
        idle();
        assertTrue(((BaseFragment) clazz.getCurrentTabFragment()).findContentFragment() instanceof ClassHandWritingFragment);
        tap(bar, R.id.handsWrite);
        assertEquals(1, sent("handwriting_synchronization").getIntValue("type"));

        tap(bar, R.id.recordSubject);
        View cut = bar.findViewById(R.id.cutView);
        // A press at (10,10) and a release at (60,50) drag out the region cut from the screen for
        // the question.
        cut.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cut.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 50, 0));
        ((RadioButton) bar.findViewById(R.id.rv_cut_panduan)).setChecked(true);
        ((RadioButton) bar.findViewById(R.id.rb_cut_right)).setChecked(true);
        tap(bar, R.id.ll_send);
        tap(bar, R.id.ll_send); // before the first upload answers
        // subjectType and answer follow from the two radio buttons checked above, and the image is
        // uploaded to the server before the push.
        JSONObject subject = sent("pushImageSubject");
        assertEquals("J", subject.getString("subjectType"));
        assertEquals("正确", subject.getString("answer"));
        assertTrue(subject.getString("img").startsWith(server.getBaseUrl()));

        // Seeds one group with one student under the current vid, so the group dialog lists it and
        // its id 9341 comes back as classGroupId.
        server.getStore().table("classGroups").add(JSON.parseObject("{\"id\":9341,\"name\":\"第一组\",\"createType\":\"hand\","
                + "\"points\":0,\"students\":[{\"colUid\":2007,\"name\":\"黄小军\"}]}").fluentPut("vid", ClassTabHostFragment.mVid));
        tap(bar, R.id.to_group);
        waitFor("groups", new Callable<Boolean>() {
            public Boolean call() {
                return topDialog() != null && topDialog().findViewById(R.id.grid_view) != null;
            }
        });
        GridView grid = (GridView) topDialog().findViewById(R.id.grid_view);
        // Builds the first grid cell through the adapter, because the dialog's grid may not have
        // laid out children; the click reaches the listener set on that cell's layout.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.layout).performClick();
        JSONObject toGroup = sent("classGroupMessage");
        assertEquals(9341, toGroup.getIntValue("classGroupId"));
        assertTrue(toGroup.getString("message").startsWith(server.getBaseUrl()));

        // handwriting on the interaction tab offers a blank or the current page
        clazz.setCurrentTabByTag(ClassTabHostFragment.GONGPING);
        // On the interaction tab, handwriting opens a list dialog; item 0 leads to NotesFragment
        // on top of the class screen.
        tap(bar, R.id.hands_write);
        idle();
        ListView menu = ((AlertDialog) topDialog()).getListView();
        assertEquals("白页手写", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        idle();
        assertTrue(topFragment(clazz.getActivity()) instanceof NotesFragment);
    }

    /** Picks a material in the courseware window that the board opens. */
    private void pickCourseware(ClassWhiteBoardFragment board, String schedule, String material) {
        // The tap only records the start of ClassCourseWarePopActivity; Robolectric does not
        // launch it, so it is built here from the recorded intent.
        tap(board, R.id.popupImage);
        Intent intent = shadowOf(board.getActivity()).getNextStartedActivity();
        Activity pop = Robolectric.buildActivity(ClassCourseWarePopActivity.class, intent).setup().get();
        ListView list = (ListView) pop.findViewById(R.id.listview_teachplan);
        // The schedule's position is found by its title among the list's texts.
        list.performItemClick(null, texts(list).indexOf(schedule), 0);
        final ListView materials = (ListView) pop.findViewById(R.id.listview_resource);
        waitCount(materials, 2);
        for (int i = 0; i < 2; i++) {
            // The adapter items are compared with the name string, so only the item equal to
            // material is clicked.
            if (material.equals(materials.getItemAtPosition(i))) materials.performItemClick(null, i, i);
        }
        idle();
    }

    @Test
    public void coursewareOnTheBoardIsRestoredAndBoardVideoIsControlled() throws Exception {
        // Seeds one schedule with two materials under user 1001; the finally block removes them,
        // so other tests' lists stay unchanged.
        JSONObject schedule = JSON.parseObject("{\"colTsId\":9351,\"colTitle\":\"课堂课件\",\"colUseDate\":1709280000000,\"userId\":1001}");
        JSONObject ppt = JSON.parseObject("{\"id\":9352,\"name\":\"复习课.ppt\",\"path\":\"/files/m9352.ppt\",\"htmlPath\":"
                + "\"/files/m9352.html\",\"type\":2,\"pointId\":501,\"userId\":1001,\"teachScheduleId\":9351}");
        // The clone shares the PPT's schedule, point, user and htmlPath; only id, name and path
        // differ.
        JSONObject mp4 = ((JSONObject) ppt.clone()).fluentPut("id", 9353).fluentPut("name", "实验.mp4").fluentPut("path", "/files/m9353.mp4");
        server.getStore().table("schedules").add(schedule);
        server.getStore().table("materials").addAll(Arrays.asList(ppt, mp4));
        try {
            ClassTabHostFragmentImpl clazz = openClass(1);
            long vid = ClassTabHostFragment.mVid;
            ClassWhiteBoardFragment board = (ClassWhiteBoardFragment) clazz.getCurrentTabFragment();
            assertFalse(board.getView().findViewById(R.id.zhiboOnClickLayout).isShown()); // no empty live-video box to tap
            // With whiteBoardLanded set on the vclass row, choosing the PPT sends class_ppt with
            // control 1 and the server base plus htmlPath as html.
            vclass(vid).put("whiteBoardLanded", true); // the classroom board has joined
            pickCourseware(board, "课堂课件", "复习课.ppt");
            JSONObject classPpt = sent("class_ppt");
            assertEquals(1, classPpt.getIntValue("control"));
            assertEquals(server.getBaseUrl() + "/files/m9352.html", classPpt.getString("html"));
            // The server records material 9352 as used in this class.
            assertTrue(vclass(vid).getJSONArray("usedMaterialIds").contains(9352));

            // leave without ending and come back: the open PPT is restored at its page
            FragmentActivity main = clazz.getActivity();
            // back() asks by dialog; finish_no_class leaves without ending the class, and the 200
            // ms let the screen close before inClass waits for it to come back.
            clazz.back();
            tap(topDialog(), R.id.finish_no_class);
            later(200);
            final ClassWhiteBoardFragment restored = (ClassWhiteBoardFragment) inClass(main).getCurrentTabFragment();
            waitFor("board page", new Callable<Boolean>() {
                public Boolean call() {
                    return webUrl(restored.getView()) != null;
                }
            });
            // The restored board page carries the vid, user 1001, the manager role and the open
            // PPT's HTML URL.
            assertEquals(App.VALDAVIO_FOR_EDUCATION_ROOT + "/drawboard/main_app.html?vid=" + vid + "&userId=1001&role=manager&ppt="
                    + server.getBaseUrl() + "/files/m9352.html", webUrl(restored.getView()));
            later(3100);
            // About 3 s after loading, the board turns the PPT to its saved page, which is 1 here.
            assertEquals("javascript:pptCheckPage(1);", webUrl(restored.getView()));

            pickCourseware(restored, "课堂课件", "实验.mp4");
            BaseFragment player = restored.findContentFragment();
            tap(player, R.id.start);
            // Starting the player sends pushVideo with control start and the MP4's path.
            assertEquals("start", sent("pushVideo").getString("control"));
            assertTrue(sent("pushVideo").getString("url").endsWith("/files/m9353.mp4"));
            // the board reports its position, read under pushVideo
            student(2007).send(frame("pushVideo").fluentPut("control", "adjust_time").fluentPut("totle", 120).fluentPut("current", 30).toJSONString());
            final SeekBar seek = (SeekBar) player.getView().findViewById(R.id.time_seekbar);
            waitFor("board video position", new Callable<Boolean>() {
                public Boolean call() {
                    return seek.getProgress() == 25;
                }
            });
        } finally {
            // Runs even if an assertion fails, so the seeded schedule and materials never leak
            // into later tests.
            server.getStore().table("schedules").remove(schedule);
            server.getStore().table("materials").removeAll(Arrays.asList(ppt, mp4));
        }
    }

    @Test
    public void rosterCallsAbsentStudentsAndCollectsHands() throws Exception {
        ClassTabHostFragmentImpl clazz = openClass(1);
        WebSocketClient student = student(2007);
        BaseFragment kaoqin = more(clazz, R.id.kaoqin);
        // Makes the server answer with attendance, which the panel shows formatted with 3 and 1.
        tick("classKaoqin");
        waitText(kaoqin.getView(), clazz.getString(R.string.kaoqin_info, 3, 1));

        // Size before the call, so the wait below checks for exactly two new messages.
        final int messages = server.getStore().table("messages").size();
        tap(kaoqin, R.id.call_in_class);
        waitFor("calls", new Callable<Boolean>() {
            public Boolean call() {
                return server.getStore().table("messages").size() == messages + 2;
            }
        });
        // The two new messages go to students 2008 and 2009, the ones not connected (only 2007
        // logged in), and both carry the come-to-class text.
        for (Object o : server.getStore().table("messages").subList(messages, messages + 2)) {
            assertEquals(text(R.string.quickly_come_to_class), ((JSONObject) o).getString("content"));
            assertTrue(Arrays.asList(2008L, 2009L).contains(((JSONObject) o).getLongValue("toId")));
        }

        // The static count is read first, so the check is relative to whatever earlier tests left.
        final int hands = ClassHandsUpFragment.getInStudentsCount();
        student.send(frame("handsUp").toJSONString());
        waitFor("hand", new Callable<Boolean>() {
            public Boolean call() {
                return ClassHandsUpFragment.getInStudentsCount() == hands + 1;
            }
        });
    }

    /**
     * Fills the top dialog's edit_message with input and clicks the button id; the rename and
     * add-points dialogs both use edit_message.
     */
    private static Dialog dialogWith(int id, String input) {
        Dialog d = topDialog();
        ((EditText) d.findViewById(R.id.edit_message)).setText(input);
        d.findViewById(id).performClick();
        return d;
    }

    @Test
    public void groupsRandomHandRenamePointsKickAndRemove() throws Exception {
        ClassTabHostFragmentImpl clazz = openClass(0);
        final long vid = ClassTabHostFragment.mVid;
        BaseFragment panel = more(clazz, R.id.group);
        final ViewGroup tiles = (ViewGroup) panel.getView().findViewById(R.id.group_grid_layout);
        tap(panel, R.id.suiji_layout);
        Dialog dialog = topDialog();
        // One decrease then one increase; the frame's count is asserted to be 2.
        tap(dialog, R.id.cut_group);
        tap(dialog, R.id.add_group);
        tap(dialog, R.id.sure_group);
        // Action and count are joined into one string, so "random" plus "2" are checked in one
        // assertion.
        assertEquals("random2", sent("classGroup").getString("action") + sent("classGroup").getString("count"));
        waitText(tiles, "第2组");
        assertEquals(2, server.getStore().where("classGroups", "vid", vid).size());

        // Manual grouping shows the grouping text on the tiles.
        tap(panel, R.id.shoudong_layout);
        tap(topDialog(), R.id.sure_group);
        waitText(tiles, clazz.getString(R.string.grouping));
        final GroupLinearLayout tile = (GroupLinearLayout) tiles.getChildAt(0);
        // The first server row is taken as the group of the first tile; rename and points are
        // checked on that row.
        JSONObject group = server.getStore().where("classGroups", "vid", vid).get(0);
        tile.getChangeName().performClick();
        dialogWith(R.id.edit_sure, "火箭队");
        waitText(tile, "火箭队");
        assertEquals("火箭队", group.getString("name"));
        tile.getAddPoint().performClick();
        dialogWith(R.id.edit_sure, "5");
        waitToast(text(R.string.plus_success));
        assertEquals(5, group.getIntValue("points"));

        // Student 2001 joins by the group's id, which puts a second member in the tile's grid.
        student(2001).send(frame("classGroup").fluentPut("action", "join").fluentPut("classGroupId", group.get("id")).toJSONString());
        waitCount(tile.getmGridView(), 2);
        // Deleting the second member sends a kick and brings the grid back to one.
        tile.getmGridView().getAdapter().getView(1, null, tile.getmGridView()).findViewById(R.id.delete_user).performClick();
        waitCount(tile.getmGridView(), 1);
        assertEquals("kick", last("classGroup").getString("action"));
        // Removing the group leaves one tile and one server row for this vid.
        tile.getDelete_classGroup().performClick();
        waitFor("removed", new Callable<Boolean>() {
            public Boolean call() {
                return tiles.getChildCount() == 1;
            }
        });
        assertEquals(1, server.getStore().where("classGroups", "vid", vid).size());
    }

    @Test
    public void coTeachersListedAndSpeakerHandedOverAndBack() throws Exception {
        ClassTabHostFragmentImpl clazz = openClass(0);
        // A co-teacher, user 1003, joins class 101 as an assistant.
        device(frame("teacherLogin").fluentPut("uid", 1003).fluentPut("classCode", "101").fluentPut("assistant", true));
        BaseFragment uniom = more(clazz, R.id.uniom);
        ListView list = (ListView) uniom.getView().findViewById(R.id.list_view);
        tick("teacherJoinList");
        waitCount(list, 2);
        // The own row is found by the teacher's name in its texts, not by position; the other row
        // is 1 - own.
        int own = texts(list.getAdapter().getView(0, null, list)).contains("王老师") ? 0 : 1;
        TextView mine = (TextView) list.getAdapter().getView(own, null, list).findViewById(R.id.qieText);
        assertEquals(text(R.string.In_class), mine.getText().toString()); // the given speaker is kept
        // Tapping one's own row while already speaking only shows a toast; no handover happens.
        mine.performClick();
        waitToast(text(R.string.other_in_class));

        list.getAdapter().getView(1 - own, null, list).findViewById(R.id.qieText).performClick();
        // Tapping the other teacher's row hands the speaker role to 1003.
        assertEquals(1003, sent("changeSpeaker").getIntValue("speakerId"));
        waitText(uniom.getView(), "正在讲课的是赵老师老师");
        waitToast(text(R.string.Switch_success));
        // shouText takes the role back, sending changeSpeaker with 1001.
        tap(uniom, R.id.shouText);
        waitToast(text(R.string.Its_your_class));
        // last is enough here, because the success toast was already waited for.
        assertEquals(1001, last("changeSpeaker").getIntValue("speakerId"));
    }

    private static void pickPhrase(String phrase) {
        idle(); // the popup's dimming fade first
        // Reads the grid of the most recent popup window and clicks each child whose texts contain
        // the phrase.
        ViewGroup flow = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.grid_layout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (texts(flow.getChildAt(i)).contains(phrase)) flow.getChildAt(i).performClick();
        }
        idle();
    }

    @Test
    public void praiseCriticiseWithAPhraseAndFreeComment() {
        ClassTabHostFragmentImpl clazz = openClass(1);
        more(clazz, R.id.biaoXian);
        View qifen = null;
        // QiFenFragment is searched among all of the activity's fragments; if none is found, qifen
        // stays null and the next line fails.
        for (Fragment f : clazz.getActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof QiFenFragment) qifen = f.getView();
        }
        GridView students = (GridView) qifen.findViewById(R.id.grid_view);
        waitCount(students, 3);
        // One student selected and praised, so users holds exactly one entry.
        students.performItemClick(null, 0, 0);
        tap(qifen, R.id.commend);
        assertEquals(1, sent("biaoxianBiaoyang").getJSONArray("users").size());
        waitToast(text(R.string.praise_success));

        students.performItemClick(null, 1, 1);
        tap(qifen, R.id.criticize);
        pickPhrase("交头接耳");
        assertEquals("交头接耳", sent("biaoxianPiping").getString("content"));

        // The student is selected again, and the free-comment phrase opens an input screen on top.
        students.performItemClick(null, 1, 1);
        tap(qifen, R.id.criticize);
        pickPhrase("自由点评");
        View free = topFragment(clazz.getActivity()).getView();
        ((EditText) free.findViewById(R.id.free_assess_input)).setText("作业没有订正");
        // Reset because the phrase criticism above already sent biaoxianPiping; without it, sent
        // would return that earlier frame at once.
        mark = server.getSockets().received().size();
        tap(free, R.id.free_assess_send);
        assertEquals("作业没有订正", sent("biaoxianPiping").getString("content"));
        assertEquals(1, sent("biaoxianPiping").getJSONArray("users").size());
    }

    @Test
    public void scheduleQuestionsPushedFromThePage() throws Exception {
        ClassTabHostFragmentImpl clazz = openClass(1);
        TeachScheduleFragment_class_subject schedules = new TeachScheduleFragment_class_subject();
        clazz.startFragment(schedules);
        idle();
        ListView list = (ListView) schedules.getView().findViewById(R.id.list_view);
        waitText(list, "第二章 整式的加减");
        assertEquals("第一章 有理数", texts(list).get(0));
        list.performItemClick(null, 0, 0);
        idle();
        View page = schedules.findContentFragment().getView();
        // The page loads with ident 1001, schedule 11 (the first chapter) and page 1.
        assertEquals(App.ANT_SERVICE_ROOT + "/vclass/teachschedule_subjects?ident=1001&teachScheduleId=11&pageNo=1", webUrl(page));
        // The page's "android" JavaScript interface is called by reflection with "301,302", as the
        // page itself would, and the ids reach the frame as sids.
        Object bridge = shadowOf((WebView) find(page, WebView.class)).getJavascriptInterface("android");
        Method push = bridge.getClass().getMethod("pushSubjects", String.class);
        push.setAccessible(true);
        push.invoke(bridge, "301,302");
        idle();
        assertEquals("301,302", sent("pushSubjecShowContentUrl").getString("sids"));
        waitToast(text(R.string.push_success));
    }

    @Test
    public void photosShownAndDocumentCameraPushed() {
        ClassTabHostFragmentImpl clazz = openClass(1);
        clazz.setCurrentTabByTag(ClassTabHostFragment.ZHANSHI);
        idle();
        BaseFragment exhibition = (BaseFragment) clazz.getCurrentTabFragment();
        tap(exhibition, R.id.localPhotos);
        ShadowActivity main = shadowOf(clazz.getActivity());
        // localPhotos starts PhotoSelectorActivity for a result, allowing at most 6 photos.
        Intent pick = main.getNextStartedActivityForResult().intent;
        assertEquals(PhotoSelectorActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(6, pick.getIntExtra("key_max", 0));
        ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>(Arrays.asList(new PhotoModel("assets/test.jpg"), new PhotoModel("assets/icon_class_water.png")));
        // Delivers two photos as the selector's result; the notes screen then shows the first of
        // two.
        main.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
        idle();
        assertTrue(exhibition.findContentFragment() instanceof NotesPhotoFragment);
        assertTrue(texts(exhibition.findContentFragment().getView()).contains("图片(1/2)"));

        // Closing the photo view first returns the exhibition tab to its entries.
        exhibition.findContentFragment().finish();
        idle();
        tap(exhibition, R.id.ll_shiwuzhantai);
        idle();
        View camera = topFragment(clazz.getActivity()).getView();
        SurfaceView surface = (SurfaceView) find(camera, SurfaceView.class);
        // Robolectric never creates the surface by itself; calling each registered callback lets
        // the camera screen go on as if it had.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // The camera screen's Button uploads the picture and pushes it as a handout.
        find(camera, android.widget.Button.class).performClick();
        assertTrue(sent("pushHandout").getString("url").startsWith(server.getBaseUrl()));
    }

    @Test
    public void endClassFromTheDialogSendsClassOverAndCloses() {
        ClassTabHostFragmentImpl clazz = openClass(1);
        long vid = ClassTabHostFragment.mVid;
        clazz.back();
        // finish_close_class ends the class: classOver is sent, and after 200 ms the screen is
        // gone and the server marks the vclass over.
        tap(topDialog(), R.id.finish_close_class);
        sent("classOver");
        later(200);
        assertFalse(clazz.isAdded());
        assertEquals("over", vclass(vid).getString("state"));
    }

    @Test
    public void reconnect_dropShowsNoticeAndLogsInAgainToTheSameClass() throws Exception {
        openClass(0);
        int rooms = server.getStore().table("vclasses").size();
        // Reflection reaches the WebSocketServer behind server.getSockets() to close the app's
        // connections directly.
        Field f = server.getSockets().getClass().getDeclaredField("server");
        f.setAccessible(true);
        for (WebSocket ws : ((WebSocketServer) f.get(server.getSockets())).getConnections()) {
            // Only connections on the /class path are closed; the message connection stays open.
            if (ws.getResourceDescriptor().startsWith("/class")) ws.close(); // the network drops
        }
        waitToast(text(R.string.reconnceting));
        waitToast(text(R.string.reconnect_success));
        waitFor("login again", new Callable<Boolean>() {
            public Boolean call() {
                // openClass's login is already after mark, so last never returns null here; the
                // wait holds until a login with reconnect true arrives.
                return last("teacherLogin").getBooleanValue("reconnect");
            }
        });
        JSONObject again = last("teacherLogin");
        assertEquals("101", again.getString("classCode"));
        // An unchanged table size shows that the reconnect rejoined the same class and did not
        // create a new room.
        assertEquals(rooms, server.getStore().table("vclasses").size());
    }

    /** Confirms the shown dialog with this message (the home screen's own dialogs may come after it). */
    private static void confirm(final String message) {
        // Waits for the top dialog with this message; dialogWith(message) is the one-argument
        // helper, not dialogWith(id, input) above.
        waitFor(message, new Callable<Boolean>() {
            public Boolean call() {
                return dialogWith(message) != null;
            }
        });
        AlertDialog dialog = (AlertDialog) dialogWith(message);
        // The dialog must not be cancelable, so the user cannot dismiss it without confirming.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the screen 200 ms to close after the confirm.
        later(200);
    }

    @Test
    public void classOver_fromAnotherTeacherOrASocketErrorClosesTheScreen() throws Exception {
        ClassTabHostFragmentImpl clazz = openClass(0);
        // An assistant co-teacher logs in and ends the class; the teacher's screen must show the
        // class-over dialog.
        device(frame("teacherLogin").fluentPut("uid", 1003).fluentPut("classCode", "101").fluentPut("assistant", true))
                .send(frame("classOver").toJSONString());
        confirm(text(R.string.class_is_over));
        assertFalse(clazz.isAdded());

        // Class code 999 is not on the server, so the screen gets an error, shows a dialog and
        // closes once it is confirmed.
        ClassTabHostFragmentImpl unknown = show("teacher01", new ClassTabHostFragmentImpl("999", 0));
        confirm("班级不存在");
        assertFalse(unknown.isAdded());
    }
}
