package com.valdavio.littleant.base;

import android.support.v4.app.FragmentActivity;

import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * 所有界面的最底层基类：support 库的 FragmentActivity，可发应用内广播。
 */
public abstract class AbstractActivity extends FragmentActivity {

    /**
     * 返回键由 BaseActivity 沿界面链处理（出栈或关闭），这里不再弹出 Fragment 返回栈。
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 与 BaseFragment.sendBroadcast 相同的应用内广播，由 OnBroadcastRecieverListener 接收。
     */
    public void sendBroadcast(JsonProtocol protocol) {
        BaseFragment.broadcast(this, protocol);
    }
}
