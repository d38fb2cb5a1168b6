/*
 * Base for the activities shown after login. It listens on the message connection for its whole
 * lifetime, with empty callbacks that subclasses override. It turns page keys into page turns for
 * fragments that accept them, and offers a logout path back to the login screen.
 */
package com.valdavio.littleant;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.context.service.MsgService;
import com.valdavio.littleant.utils.NotificationUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.client.MsgConnection;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录后主界面的基类：接收消息长连接的通知，把翻页键交给当前界面，处理致命错误（退回登录）。
 */
public abstract class LittleAntActivity extends BaseActivity implements OnWSListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MsgConnection.getInstance(this).addWSListener(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the connection stops calling into an activity that is
        // being torn down.
        MsgConnection.getInstance(this).removeWSListener(this);
        super.onDestroy();
    }

    /**
     * 处理通知栏点击带来的 Intent；子类按各自的附加数据打开界面。
     */
    protected void invokeNotificationAction(Intent intent) {
    }

    @Override
    public void onMessage(JsonProtocol protocol) {
    }

    @Override
    public void onWarn(String warn) {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onConnect(boolean isReconnect) {
    }

    /**
     * 消息连接出错并经用户确认后：断开连接，清除登录用户，回到登录界面。
     */
    protected void dialogOkClick(String error) {
        // Both connections and the message service are shut down and the notifications cleared
        // before the login user is changed and the login screen opens.
        MsgConnection.getInstance(this).disconnect();
        ClazzConnection.getInstance(getApplicationContext()).disconnect();
        stopService(new Intent(this, MsgService.class));
        NotificationUtils.clearAllNotifications(this);
        App.getInstance(this).changeUsers();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * 翻页键（翻页笔、方向键、音量键）交给愿意接收的界面：0 为下一页，1 为上一页。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int type = -1;
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            type = 0;
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            type = 1;
        }
        if (type >= 0) {
            List<BaseFragment> chain = new ArrayList<BaseFragment>();
            // Fills the list through getCurrrentFragment, starting from the content-area fragment;
            // the list stays empty when that fragment is not a BaseFragment.
            currentChain(chain);
            // Searched from the end: the first fragment whose isOnkeyDown is true gets the turn
            // and the key is consumed, so a volume key then turns a page instead of changing the
            // volume.
            for (int i = chain.size() - 1; i >= 0; i--) {
                if (chain.get(i).isOnkeyDown()) {
                    chain.get(i).onKeyDown(type);
                    return true;
                }
            }
        }
        // Other keys, and page keys that no fragment takes, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void currentChain(List<BaseFragment> chain) {
        android.support.v4.app.Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof BaseFragment) {
            getCurrrentFragment((BaseFragment) top, chain);
        }
    }
}
