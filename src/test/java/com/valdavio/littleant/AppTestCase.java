package com.valdavio.littleant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.standin.StandInServer;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.client.MsgConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Base of the tests: each test class gets its own stand-in server on loopback, started from the
 * seed, and the server setting points at it; helpers log in, host a screen in MainActivity as the app does, and wait
 * for replies that arrive on other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StandInServer server;
    private static Class<?> serverFor;

    @Before
    public void pointAtStandIn() throws Exception {
        if (serverFor != getClass()) {
            if (server != null) server.stop();
            server = StandInServer.start(0);
            serverFor = getClass();
        }
        App.setServer(RuntimeEnvironment.getApplication(), server.getBaseUrl());
    }

    /**
     * Ends the test as closing the app would: the next test's app starts with none of this one's
     * screens listening to the app-wide broadcasts (the broadcast manager outlives the test) and
     * none of its sockets still logged in.
     */
    @After
    public void closeApp() throws Exception {
        Field f = BaseFragment.class.getDeclaredField("sReceivers");
        f.setAccessible(true);
        Map<?, BroadcastReceiver> receivers = (Map<?, BroadcastReceiver>) f.get(null);
        synchronized (receivers) {
            for (BroadcastReceiver r : receivers.values()) {
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(r);
            }
            receivers.clear();
        }
        MsgConnection.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        ClazzConnection.getInstance(RuntimeEnvironment.getApplication()).disconnect();
    }

    /** Saves the seed account as the logged-in user, as a successful login does. */
    protected LoginUser loginAs(String account) {
        LoginUser user = JSON.parseObject(server.getStore().user(account).toJSONString(), LoginUser.class);
        App.getInstance(RuntimeEnvironment.getApplication()).saveLoginUsers(user);
        return user;
    }

    /** Runs the main looper until the condition holds (replies come from other threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the given account logged in, its home tabs shown. */
    protected MainActivity startMain(String account) {
        loginAs(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS); // home tabs come 500 ms after onCreate
        return main;
    }

    /** Opens the screen in MainActivity the way a home screen opens one (startFragment). */
    protected <F extends BaseFragment> F show(String account, F screen) {
        MainActivity main = startMain(account);
        topFragment(main).startFragment(screen);
        idle();
        return screen;
    }

    protected static BaseFragment topFragment(FragmentActivity activity) {
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof BaseFragment && list.get(i).isVisible()) {
                return (BaseFragment) list.get(i);
            }
        }
        throw new AssertionError("no screen shown");
    }

    /** Waits until the screen on top is of the type, and gives it. */
    protected static <F> F awaitTop(final FragmentActivity a, final Class<F> type) {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(topFragment(a));
            }
        });
        return type.cast(topFragment(a));
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of this type under root, or null. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }

    /** The first shown view under v that shows the text, or null. */
    protected static View withText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /** Taps the first view under root that shows the text (or its nearest clickable parent). */
    protected static void clickText(View root, String text) {
        View v = withText(root, text);
        assertNotNull("\"" + text + "\" shown", v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    protected static ListView list(Fragment f) {
        return find(f.getView(), ListView.class);
    }

    /** Picks the item of the popup menu shown last. */
    protected static void menu(int id) {
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** A tap on a list row; position counts header rows, as the list reports it. */
    protected static void tap(AdapterView<?> l, int position) {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The last dialog shown that is still showing (a finished request's loading dialog is not). */
    protected static android.app.Dialog topDialog() {
        return dialogWith(null);
    }

    /** The last dialog shown that is still showing and shows this text (any text when null), or null. */
    protected static android.app.Dialog dialogWith(String text) {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && (text == null || texts(shown.get(i).getWindow().getDecorView()).contains(text))) {
                return shown.get(i);
            }
        }
        return null;
    }

    protected static String lastDialogText() {
        android.app.Dialog d = topDialog();
        if (d == null) return null;
        if (d instanceof AlertDialog) {
            CharSequence m = Shadows.shadowOf((AlertDialog) d).getMessage();
            if (m != null) return m.toString();
        }
        return texts(d.getWindow().getDecorView()).toString();
    }

    protected static Activity nextStarted(Activity activity, Class<?> expected) {
        android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), next).setup().get();
    }
}
