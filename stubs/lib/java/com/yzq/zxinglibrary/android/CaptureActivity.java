// Stand-in for the zxing library's CaptureActivity (camera QR scan): there is no camera here, so it shows
// that and returns no scan, unless a test has set scanResult, which it returns at once as RESULT_OK with
// extra "codedContent".
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    public static String scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫一扫");
        if (scanResult != null) {
            setResult(RESULT_OK, new Intent().putExtra("codedContent", scanResult));
            finish();
            return;
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("没有可用的相机，无法扫码");
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
