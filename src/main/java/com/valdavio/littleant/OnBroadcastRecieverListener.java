package com.valdavio.littleant;

import com.valdavio.littleant.base.BaseFragment;

/**
 * 应用内广播的接收者（与 BaseFragment.OnBroadcastRecieverListener 相同）。
 */
public interface OnBroadcastRecieverListener extends BaseFragment.OnBroadcastRecieverListener {
}
