/*
 * Hosts a single fragment that fills the content area and hands it the image address read from the
 * launching intent.
 */
package com.valdavio.littleant;

import android.os.Bundle;

import com.valdavio.littleant.base.BaseActivity;

/**
 * 点评学生的图片答案：承载 SubjectDianpingFragment（图片地址为 extra "to_dianping_url"）；
 * 保存后它以 RESULT_OK 和 extra "dianping_url" 结束本界面。
 */
public class SubjectDianpingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using replace means that when the activity is recreated a fresh fragment takes the
        // content area instead of a second one being stacked; commitAllowingStateLoss lets the
        // commit go through even after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                new SubjectDianpingFragment(getIntent().getStringExtra("to_dianping_url"))).commitAllowingStateLoss();
    }
}
