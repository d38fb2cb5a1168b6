/*
 * Wraps the classroom public-screen fragment with two controls the class screen calls: whether
 * publishing is allowed, and hiding the publish button around a screenshot.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * 课堂的“互动”页签：课堂公屏（TeacherElearningGongpingFragment），加上课堂界面要的两件事：
 * 只有主讲老师能发公屏，截屏推送时先藏起“发布”按钮。
 */
@SuppressLint("ValidFragment")
public class GongPingTabFragment extends TeacherElearningGongpingFragment {

    /**
     * Publish button visibility recorded when the button is hidden and restored on show; it stays
     * VISIBLE if show is called first.
     */
    private int mPublishVisibility = View.VISIBLE;

    public GongPingTabFragment(long vid) {
        super(vid);
    }

    /**
     * isClick 为 true（主讲老师）时可以发公屏，否则点“发布”只提示。
     */
    public void setPushShouTuClick(boolean isClick) {
        setIsClickPublish(!isClick);
    }

    /**
     * 截屏前 show=false 藏起“发布”按钮，截完 show=true 恢复原来的显示状态。
     */
    public void shouImageShouTu(boolean show) {
        View publish = getView() == null ? null : getView().findViewById(com.valdavio.littleant.teacher.R.id.publish);
        if (publish == null) {
            return;
        }
        if (show) {
            publish.setVisibility(mPublishVisibility);
        } else {
            mPublishVisibility = publish.getVisibility();
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift in
            // the capture; hiding twice in a row records INVISIBLE, and a later show then leaves
            // it hidden.
            publish.setVisibility(View.INVISIBLE);
        }
    }
}
