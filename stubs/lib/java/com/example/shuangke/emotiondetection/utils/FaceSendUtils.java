// Stand-in for the camera emotion-detection library's FaceSendUtils: only the listener type that the home
// screen implements; no camera analysis runs, so nothing calls it.
package com.example.shuangke.emotiondetection.utils;

public class FaceSendUtils {

    public interface OnFaceSubjectListener {
        void onFaceFound();

        void onFaceNotFound();

        void onFaceNoUnderStand();
    }
}
