package com.valdavio.littleant;

/**
 * 首页（登录后的主页签界面）：进入后可显示首次使用的引导。
 */
public interface IndexPage {

    /**
     * 还没看过引导时显示引导层。
     */
    void showGuide();
}
