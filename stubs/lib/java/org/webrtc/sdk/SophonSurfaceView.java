// Stand-in for the Alibaba RTC SDK's render view: a plain SurfaceView (nothing is rendered into it).
package org.webrtc.sdk;

import android.content.Context;
import android.view.SurfaceView;

public class SophonSurfaceView extends SurfaceView {

    public SophonSurfaceView(Context context) {
        super(context);
    }
}
