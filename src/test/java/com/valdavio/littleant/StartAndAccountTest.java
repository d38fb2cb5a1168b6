/*
 * Robolectric tests of starting the app and logging in. The splash screen shows the title and,
 * once the main looper is advanced, starts LoginActivity, or MainActivity when a user is already
 * saved. typeAndLogin builds a new LoginActivity, fills both fields and clicks login, and each
 * test then checks or waits on the result through helpers from AppTestCase. The tests expect
 * teacher01 with 123456 to log in as type TEAC, a wrong password to bring up 密码错误, and student01
 * to be refused.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.widget.EditText;

import com.valdavio.littleant.teacher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartAndAccountTest extends AppTestCase {

    @Test
    public void splashShowsThenLogin_savedUserGoesToMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(texts(splash.getWindow().getDecorView()).contains("小蚂蚁教师"));
        // Nothing is started before looper time passes, so the splash does not move on during
        // setup.
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        // Advancing 1300 ms of main-looper time lets the splash's delayed step run.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        nextStarted(splash, LoginActivity.class);

        loginAs("teacher01");
        // No looper time is advanced for this second splash, so a saved user reaches MainActivity
        // without the delay.
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity typeAndLogin(String account, String password) {
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.username)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Returns right after the click, while the login reply may still be pending, so callers
        // wait with waitFor where the outcome depends on it.
        return login;
    }

    @Test
    public void teacherLogsInAndIsSaved() {
        final Activity login = typeAndLogin("teacher01", "123456");
        waitFor("main screen", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        nextStarted(login, MainActivity.class);
        assertEquals("TEAC", App.getInstance(RuntimeEnvironment.getApplication()).getLoginUsers().getColUtype());
    }

    @Test
    public void wrongPasswordEmptyFieldsAndNonTeacherAreRefused() {
        // Empty-field refusals are checked straight after the click with no wait, so they must
        // appear before any reply.
        typeAndLogin("", "123456");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_username), lastDialogText());
        typeAndLogin("teacher01", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_password), lastDialogText());

        typeAndLogin("teacher01", "bad");
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "密码错误".equals(lastDialogText());
            }
        });
        final Activity student = typeAndLogin("student01", "123456");
        waitFor("no access", new Callable<Boolean>() {
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getString(R.string.no_access_login).equals(lastDialogText());
            }
        });
        // The refused student stays on the login screen and no user is stored.
        assertTrue(!student.isFinishing());
        assertNull(App.getInstance(RuntimeEnvironment.getApplication()).getLoginUsers());
    }
}
