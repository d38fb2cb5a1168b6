/*
 * Shows a full-screen camera preview with a push button. Each push takes a JPEG, writes it to the
 * app's save folder, uploads it through ClassSelectImageFragment.upload and sends the returned
 * address over ClazzConnection as a pushHandout message. The surface callbacks own the camera:
 * surfaceCreated opens it and starts the preview, surfaceDestroyed releases it, and onClick
 * refuses to capture while mCamera is null. The button stays disabled from the click until the
 * upload succeeds or a failure is reported.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.client.ClazzConnection;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 实物展台：摄像头画面铺满屏幕；“推送”拍下当前画面，上传后以 pushHandout {url} 推给课堂 vid 的学生。
 */
@SuppressLint("ValidFragment")
public class ClassShiwuZhanTaiFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * In this class the vid is used only to name the saved image file.
     */
    private final String mVid;
    /**
     * Null whenever no camera is open. It is set in surfaceCreated and cleared by releaseCamera.
     */
    private Camera mCamera;
    private Button mPush;

    public ClassShiwuZhanTaiFragment(String vid) {
        mVid = vid;
    }

    @Override
    public String getTitle(Context context) {
        return "实物展台";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        SurfaceView surface = new SurfaceView(inflater.getContext());
        // The camera is opened and released from these callbacks, so it lives only as long as the
        // surface.
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        mPush = new Button(inflater.getContext());
        mPush.setText("推送");
        mPush.setOnClickListener(this);
        root.addView(mPush, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return root;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when the device has no back-facing camera. The following
            // call then throws, and the catch handles it like any other open failure.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // Releasing here leaves mCamera null, so later clicks show the same toast instead of
            // trying to capture.
            releaseCamera();
            ToastUtils.getInstance(getActivity()).show("无法打开摄像头");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera whenever the surface goes away, so another app or screen can open it.
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (mCamera == null) {
            ToastUtils.getInstance(getActivity()).show("无法打开摄像头");
            return;
        }
        // Re-enabled only by upload success or onPushFailed, so a second capture cannot start
        // while one is still in progress.
        mPush.setEnabled(false);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The preview stops after takePicture, so it is restarted before the image is
                // saved and uploaded.
                camera.startPreview();
                push(data);
            }
        });
    }

    private void push(byte[] jpeg) {
        // The name is "zhantai_", the vid, "_", the current time in milliseconds and ".jpg", so
        // repeated pushes do not overwrite each other.
        File file = new File(App.getSaveFolder(), "zhantai_" + mVid + "_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(jpeg);
            } finally {
                // Closing in finally releases the stream even when the write throws. A failure to
                // open, write or close reports failure and skips the upload.
                out.close();
            }
        } catch (Exception e) {
            onPushFailed();
            return;
        }
        showLoadingDialog(false);
        ClassSelectImageFragment.upload(file, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> info) {
                dismissLoadingDialog();
                mPush.setEnabled(true);
                // The message carries only the uploaded address. The class id is not added here.
                JsonProtocol protocol = new JsonProtocol("pushHandout");
                protocol.put("url", info.result.trim());
                ClazzConnection.getInstance(getActivity()).send(protocol);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissLoadingDialog();
                onPushFailed();
            }
        });
    }

    private void onPushFailed() {
        mPush.setEnabled(true);
        ToastUtils.getInstance(getActivity()).show("推送失败");
    }
}
