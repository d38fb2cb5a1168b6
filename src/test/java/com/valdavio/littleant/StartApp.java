/*
 * Starts a server on the port from the system property port (0 when unset) and makes its base URL
 * the app's server before any screen is built. It then follows the app from SplashActivity: each
 * screen's next started Intent is built as an activity, given a second of looper time and printed.
 * This repeats until a screen starts nothing, and the server is then stopped.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavio.littleant.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: runs the stand-in server on loopback, points the server setting at it and launches
 * SplashActivity in Robolectric (the app's host), printing what each screen shows.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("port", 0));
        App.setServer(RuntimeEnvironment.getApplication(), server.getBaseUrl());
        System.out.println("Stand-in server: " + server.getBaseUrl());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(activity);
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            // The activity class is loaded from the Intent's component name, and the Intent itself
            // is passed so its extras reach the new screen.
            Activity shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            show(shown);
            next = Shadows.shadowOf(shown).getNextStartedActivity();
        }
        server.stop();
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the views depth-first, and a view that is not VISIBLE is skipped along with its whole
     * subtree. A TextView prints its text, or its hint in brackets when the text is empty, or
     * nothing when both are empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
            else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
