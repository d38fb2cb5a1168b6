/*
 * Pushes the device screen to the RTMP address passed to the constructor, using a screen streamer
 * that the fragment builds once and owns. When the hosting activity is prepared, the fragment
 * configures the streamer with resolution, frame rate, bitrates, orientation, watermark and
 * listeners, then starts it; any later preparation only restarts it. Streamer errors, apart from
 * three capture start codes, stop the stream and schedule a restart three seconds later through a
 * handler. A counter is shared by the info listener and the restart task, and it ends the
 * recording after forty restarts with no successful open between them. Destroying the fragment
 * releases the streamer and drops any pending restart.
 */
package com.valdavio.littleant;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.ksyrecordscreen.KSYScreenStreamer;
import com.valdavio.littleant.utils.ScreenUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.tencent.bugly.crashreport.inner.InnerAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClassRecordScreenFragment extends BaseFragment {
    private static final String TAG="recordScreen";
    private KSYScreenStreamer mScreenStreamer;
    private String pushRtmpPath;

    /**
     * The address is only stored here; initKsyStream later hands it to the streamer through
     * setUrl.
     */
    public ClassRecordScreenFragment(String pushRtmpPath){
        this.pushRtmpPath = pushRtmpPath;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        // The fragment's own view is an empty transparent TextView, so it shows nothing on screen
        // while streaming.
        TextView v=new TextView(getActivity());
        v.setBackgroundResource(it.liuting.imagetrans.R.color.transparent);
        return v;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // The first call builds and configures the streamer, then starts the stream. Later calls
        // reuse it and restart the stream.
        if(mScreenStreamer==null){
            initKsyStream();
        }
        mScreenStreamer.startStream();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    private void initKsyStream(){
        // The streamer gets the application context rather than the activity itself.
        mScreenStreamer=new KSYScreenStreamer(getActivity().getApplicationContext());
        //设置推流的接口地址
        mScreenStreamer.setUrl(pushRtmpPath);
        //设置推流的目标分辨率
        mScreenStreamer.setTargetResolution(1200, 0);
        mScreenStreamer.setTargetFps(15.0f);
        //设置视频的编码码率
        mScreenStreamer.setVideoKBitrate(600,800,200);
        //设置音频的码率
        mScreenStreamer.setAudioKBitrate(44);
        //设置编码方式
        mScreenStreamer.setEncodeMethod(3);
        // Landscape streaming is decided by App.isTablet, but showWater uses ScreenUtils.isTablet
        // together with the current orientation, which is a separate check.
        if(App.isTablet(App.getContext())){
            //设置横屏推流
            mScreenStreamer.setIsLandspace(true);
        }else {
            mScreenStreamer.setIsLandspace(false);
        }

        mScreenStreamer.setEnableStreamStatModule(true);
        //设置信息回调
        mScreenStreamer.setOnInfoListener(mOnInfoListener);
        //设置错误回调
        mScreenStreamer.setOnErrorListener(mOnErrorListener);

        // The watermark is applied last, after the listeners are set and before onActivityPrepared
        // calls startStream for the first time.
        showWater();
    }

    private void showWater(){
        // Any logo shown earlier is hidden before the new one is placed.
        mScreenStreamer.hideWaterMarkLogo();
        // The cached file has the same name as the asset it is copied from, so saveClassLogo opens
        // the asset by file.getName(). The copy happens only when the cached file is missing.
        File file=new File(InnerAPI.context.getCacheDir(),"icon_class_water.png");
        if(!file.exists()){
            saveClassLogo(file);
        }

        String logoPath = file.getAbsolutePath();
        //屏幕大小
        boolean isTabletScreenSize=ScreenUtils.isTablet(getActivity());
        // Only a phone in landscape passes different fourth and fifth arguments, 0.3 and 0.12
        // instead of 0.5 and 0.08; the other three cases pass identical values.
        if(isTabletScreenSize){
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
                mScreenStreamer.showWaterMarkLogo(logoPath, 0.05f, 0.05f, 0.5f, 0.08f,0.9f);
            }else {
                mScreenStreamer.showWaterMarkLogo(logoPath, 0.05f, 0.05f, 0.5f, 0.08f,0.9f);
            }
        }else {
            if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
                mScreenStreamer.showWaterMarkLogo(logoPath, 0.05f, 0.05f, 0.3f, 0.12f,0.9f);

            }else {
                mScreenStreamer.showWaterMarkLogo(logoPath, 0.05f, 0.05f, 0.5f, 0.08f,0.9f);
            }
        }
    }

    /**
     * Copies the asset through one buffer whose size comes from available(). An IOException is
     * printed and swallowed, so showWater still passes the path on after a failed copy. Each
     * stream is closed in its own try, so a failing close of one stream does not skip the other.
     */
    private void saveClassLogo(File file){
        InputStream is = null;
        FileOutputStream fos=null;
        try {
            is = InnerAPI.context.getAssets().open(file.getName());
            fos=new FileOutputStream(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer,0,is.available());
            fos.write(buffer,0,buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Releases the streamer instead of only stopping it, and the field keeps its reference.
     * onDestroy calls release again.
     */
    public void stopStream(){
        mScreenStreamer.release();
    }

    private KSYScreenStreamer.OnErrorListener mOnErrorListener=new KSYScreenStreamer.OnErrorListener() {
        @Override
        public void onError(int what, int msg1, int msg2) {
            // This switch only logs the name of each code. -2008 is matched but logs nothing, and
            // unlisted codes print all three values.
            switch (what){
                case -1003:
                    Log.d(TAG,"KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                    break;
                case -1004:
                    Log.d(TAG,"KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                    break;
                case -1011:
                    Log.d(TAG,"KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                    break;
                case -1008:
                    Log.d(TAG,"KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                    break;
                case -1009:
                    Log.d(TAG,"KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                    break;
                case -1007:
                    Log.d(TAG,"KSY_STREAMER_ERROR_CONNECT_BREAKED");
                    break;
                case -1006:
                    Log.d(TAG,"KSY_STREAMER_ERROR_CONNECT_FAILED");
                    break;
                case -1010:
                    Log.d(TAG,"KSY_STREAMER_ERROR_PUBLISH_FAILED");
                    break;
                case -2004:
                    Log.d(TAG,"KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                    break;
                case -2008:
                    break;
                case -2003:
                    Log.d(TAG,"KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                    break;
                case -2005:
                    Log.d(TAG,"KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                    break;
                case -2007:
                    Log.d(TAG,"KSY_STREAMER_SCREEN_RECORD_UNSUPPORTED");
                    break;
                default:
                    Log.d(TAG,"what="+what+" msg1="+msg1+" msg2="+msg2);

            }
            // Recovery is decided apart from logging. The three capture start codes end handling
            // here, while every other code, including -2008 and unlisted ones, stops the stream
            // and schedules a restart.
            switch(what)
            {
                case -2003:
                case -2007:
                case -2005:
                    //录屏的初始错误不重连
                    break;
                default:
                    //发现网络错误，停下推流线程，直接重试连接
                    mScreenStreamer.stopStream();
                    reconnect();
            }

        }
    };
    private KSYScreenStreamer.OnInfoListener mOnInfoListener=new KSYScreenStreamer.OnInfoListener() {
        @Override
        public void onInfo(int what, int msg1, int msg2) {
            switch (what){
                case 0:
                    Log.d(TAG,"KSY_STREAMER_OPEN_STREAM_SUCCESS");
                    // A successful open resets the restart counter, so the forty-attempt limit
                    // counts only consecutive failed restarts.
                    num=0;
                    ToastUtils.getInstance(InnerAPI.context).show("已连接到服务器");
                    break;
                case 1000:
                    Log.d(TAG,"KSY_STREAMER_CAMERA_INIT_DONE");
                    break;
                case 3001:
                    Log.d(TAG,"KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                    break;
                case 3002:
                    // The log divides msg1 by 1000, so a msg1 of 600000 is printed as 600.
                    Log.d(TAG,"BW raise to " + msg1/1000 + "kbps");
                    break;
                case 3003:
                    Log.d(TAG,"BW drop to " + msg1/1000 + "kpbs");
                    break;
                default:
                    Log.d(TAG,"OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
            }
        }
    };
    /**
     * Counts restart attempts since the last successful open. reconnectRunnable increments it and
     * mOnInfoListener resets it.
     */
    private int num;
    private void reconnect(){
        // Removing the queued task first keeps at most one restart pending. A burst of errors
        // within three seconds therefore gives a single attempt, timed from the last error.
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.postDelayed(reconnectRunnable,3000);
    }
    private Runnable reconnectRunnable=new Runnable() {
        @Override
        public void run() {
            if(mScreenStreamer!=null){
                num++;
                // After 39 restarts with no successful open between them, the 40th run releases
                // the streamer and shows a timeout message instead of starting again.
                if(num==40){
                    stopStream();
                    ToastUtils.getInstance(InnerAPI.context).show("连接超时.....录制结束!");
                    return;
                }
                ToastUtils.getInstance(App.getContext()).show("重连服务器!");
                mScreenStreamer.startStream();
            }
        }
    };
    /**
     * Created without a looper argument, this handler posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler=new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mScreenStreamer!=null){
            mScreenStreamer.release();
        }
        if(reconnectRunnable!=null){
            // Dropping the pending task keeps a queued restart from calling startStream after the
            // streamer has been released above.
            mHandler.removeCallbacks(reconnectRunnable);
        }
    }



}
