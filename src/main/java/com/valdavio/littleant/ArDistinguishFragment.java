/*
 * AR recognition page: a button opens the zxing-based CaptureActivity scanner. After a successful
 * scan, the decoded text is trimmed and passed to ArShowActivity as its play path. A cancelled
 * scan does nothing, and empty text shows a toast instead.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.ui.ArShowActivity;
import com.valdavio.littleant.utils.ToastUtils;
import com.yzq.zxinglibrary.android.CaptureActivity;

/**
 * AR 识别：扫描图上的识别码，识别出的视频或文档（一个地址，或逗号分隔的几个）在 ArShowActivity 里播放。
 */
public class ArDistinguishFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public String getTitle(Context context) {
        return "AR识别";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView hint = new TextView(inflater.getContext());
        hint.setText("将摄像头对准图上的识别码");
        hint.setTextSize(16);
        root.addView(hint);
        Button scan = new Button(inflater.getContext());
        scan.setText("扫描识别");
        scan.setOnClickListener(this);
        root.addView(scan);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Request code 0 is the only one this fragment starts, so onActivityResult does not check
        // the code.
        startActivityForResult(new Intent(getActivity(), CaptureActivity.class), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // codedContent is the extra under which the scanner returns the decoded text.
        String content = data.getStringExtra("codedContent");
        // Whitespace-only content counts as nothing recognised; otherwise the trimmed text is
        // forwarded.
        if (content == null || content.trim().length() == 0) {
            ToastUtils.getInstance(getActivity()).show("未识别到内容");
            return;
        }
        startActivity(new Intent(getActivity(), ArShowActivity.class).putExtra(ArShowActivity.PLAY_PATH, content.trim()));
    }
}
