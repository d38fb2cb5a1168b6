/*
 * Decides the first screen at launch: with no logged-in user it shows a full-screen splash for at
 * least 1.2 seconds and then opens LoginActivity. With a saved user it goes straight to
 * MainActivity, or to LoginActivity when ForceRebootUtils reports a forced reboot. The splash
 * views are bound only on the no-user path. setParams runs once after binding and again on each
 * configuration change, fitting the background image and top margin to the current orientation.
 * Each path calls finish after starting the next activity, so the splash is left off the back
 * stack.
 */
package com.valdavio.littleant;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.utils.ForceRebootUtils;

public class SplashActivity extends BaseActivity {
    private ImageView image;
    private LinearLayout layout;
    private TextView logoText;
    private TextView splash_banquan;
    private TextView splash_name;
    /**
     * Stamped on the AsyncTask's background thread and read in onPostExecute on the main thread;
     * it is the reference point for the minimum splash duration.
     */
    private long start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is set before any content view so the splash draws without the status bar;
        // the splash path clears it again just before finish.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        startMainActivity();

    }

    /**
     * Returns true only for landscape; portrait and any other orientation value, such as
     * undefined, give false.
     */
    public boolean isScreenChange() {

        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
            return true;
        } else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
            return false;
        }
        return false;
    }

    private void startMainActivity() {
        // A null login user selects the splash-and-login path; otherwise setContentView is never
        // called, so the view fields stay null.
        final Users user = App.getInstance(this).getLoginUsers();
        if (user == null) {
            setContentView(R.layout.splash_layout);
            layout = (LinearLayout) findViewById(R.id.layout);
            image = (ImageView) findViewById(R.id.image);
            splash_banquan = (TextView) findViewById(R.id.splash_banquan);
            splash_name = (TextView) findViewById(R.id.splash_name);
            logoText = (TextView) findViewById(R.id.logoText);
            if (isHanWangType(this)) {
                splash_name.setText("汉王");
                splash_banquan.setVisibility(View.GONE);
                logoText.setVisibility(View.GONE);
            }
            setParams();

            // 闪屏至少展示1.2秒后进入登录页
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    start = System.currentTimeMillis();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Example: if 300 ms passed since start, jiange is 300, so the else branch
                    // posts the hand-off after 900 ms; past 1200 ms it hands off at once.
                    long jiange = System.currentTimeMillis() - start;
                    if (jiange > 1200) {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        SplashActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        finish();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                startActivity(intent);
                                SplashActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                finish();
                            }
                        }, 1200 - jiange);
                    }
                }
            }.execute();
        } else {
            if (!ForceRebootUtils.getInstance(this).isForceReboot()) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void setParams() {
        // Guards the logged-in path, which skips setContentView; onConfigurationChanged can still
        // reach this with unbound views.
        if (layout == null || image == null) return;
        // The cast expects the layout's parent to be a FrameLayout; the margin is written straight
        // into this params object.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        if (isScreenChange()) {
            // Tablets keep the margin from the layout; only phones get an orientation-specific top
            // margin.
            if (!App.isTablet(this)) {
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_50_80);
            }
            image.setImageResource(R.drawable.icon_backgroud_heng);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            if (!App.isTablet(this)) {
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_150);
            }
            image.setImageResource(R.drawable.icon_backgroud_splash);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setParams();
    }
}
