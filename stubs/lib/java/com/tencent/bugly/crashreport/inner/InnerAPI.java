// Stand-in for the Bugly crash-report SDK's InnerAPI: only the application context it holds, which the
// app sets at start (the SDK's init did this); no crash reports are sent.
package com.tencent.bugly.crashreport.inner;

import android.content.Context;

public class InnerAPI {
    public static Context context;
}
