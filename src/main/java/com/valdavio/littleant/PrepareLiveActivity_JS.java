/*
 * Sets up a live broadcast before it starts: it shows a KSYStreamer camera preview and collects a
 * title, a cover image and a public or password mode, then hands these back to the calling
 * activity through setResult. onCreate reads the "rtmpUrl" and "fmUrl" extras, wires the views and
 * starts the preview. A cover is picked in PhotoSelectorActivity, decoded in onActivityResult and
 * uploaded by savePictureToHandout, which stores the returned URL in path. The open button checks
 * the network, title, cover and password in that order before it packs the result. The fields
 * path, passWord and isFrontCemara, and the text of text_fengmian, are state shared across these
 * callbacks.
 */
package com.valdavio.littleant;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.io.InputStream;
import java.util.List;

public class PrepareLiveActivity_JS extends BaseActivity implements View.OnClickListener {
    private EditText edit_live;
    private EditText edit_mima;
    private LinearLayout checkGongkai, checkMi;
    private ImageView imageGongkai, imageMi;
    private ImageView freeImage, fufeiImage;
    /**
     * Push URL from the "rtmpUrl" extra; given to the streamer and returned unchanged in the
     * result intent.
     */
    private String mRtmpUrl;
    /**
     * Existing cover URL from the "fmUrl" extra; it becomes the result cover only when no new
     * upload has set path.
     */
    private String fmUrl;
    /**
     * The preview starts on the back camera, so this flag flips on each switch to track the facing
     * that is reported as "cameraId".
     */
    private boolean isFrontCemara = false;
    private KSYStreamer mStreamer;
    private GLSurfaceView mSurfaceView;
    private View mSwitch;
    private View mOpen;
    private View mClose;
    private ImageView select_image;
    private LinearLayout add_fengmian_layout;
    /**
     * Cover URL returned by the upload server; when non-empty it takes precedence over fmUrl in
     * the result.
     */
    private String path;
    /**
     * Besides being a label, its text is read in onClick as the flag for whether a cover exists.
     */
    private TextView text_fengmian;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.valdavio.littleant.teacher.R.layout.prepare_live_js_layout);
        mRtmpUrl = getIntent().getStringExtra("rtmpUrl");
        fmUrl = getIntent().getStringExtra("fmUrl");
        add_fengmian_layout = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.add_fengmian_layout);
        select_image = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.select_image);
        edit_live = (EditText) findViewById(com.valdavio.littleant.teacher.R.id.edit_live);
        edit_mima = (EditText) findViewById(com.valdavio.littleant.teacher.R.id.edit_mima);
        text_fengmian = (TextView) findViewById(R.id.text_fengmian);
        this.freeImage = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.freeImage);
        this.imageGongkai = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.image_Gongkai);
        this.imageMi = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.image_mi);
        this.checkGongkai = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.layout_gongkai);
        this.checkMi = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.layout_mi);
        fufeiImage = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.fufeiImage);
        // Restricts the password field to digits.
        edit_mima.setInputType(InputType.TYPE_CLASS_NUMBER);
        add_fengmian_layout.setOnClickListener(this);
        this.freeImage.setOnClickListener(this);
        this.fufeiImage.setOnClickListener(this);
        // 密码输入
        edit_mima.addTextChangedListener(mTextWatcher);

        mSwitch = findViewById(com.valdavio.littleant.teacher.R.id.switch_cemarer);
        mClose = findViewById(com.valdavio.littleant.teacher.R.id.close);
        mOpen = findViewById(com.valdavio.littleant.teacher.R.id.open_live);
        mSwitch.setOnClickListener(this);
        checkGongkai.setOnClickListener(this);
        checkMi.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mOpen.setOnClickListener(this);
        // A non-blank cover passed in counts as already chosen: the label gets the change-cover
        // text, so the cover check in onClick passes without a new upload.
        if (fmUrl != null && !fmUrl.trim().equals("")) {
            App.getInstance(this).getBitmapUtils().display(select_image, fmUrl);
            text_fengmian.setText("点击更换封面");
        } else {
            text_fengmian.setText("点击上传封面");
        }

        // The surface must be looked up before initSurfaceShow, because setDisplayPreview binds
        // the streamer to it.
        mSurfaceView = (GLSurfaceView) findViewById(com.valdavio.littleant.teacher.R.id.surface);
        initSurfaceShow();
    }

    private void initSurfaceShow() {
        // One streamer per activity instance; onDestroy stops and releases it and sets the field
        // to null.
        mStreamer = new KSYStreamer(this);
        // Without an "rtmpUrl" extra no URL is set, but the camera preview still runs.
        if (mRtmpUrl != null)
            mStreamer.setUrl(mRtmpUrl);
        //设置预览相关的参数
        mStreamer.setPreviewFps(15);
        //设置推流相关的参数
        mStreamer.setTargetFps(15);
        // Video bitrates in kbps, passed to setVideoKBitrate in the order base 600, high 800, low
        // 200; the audio rate is 44 kbps.
        int hight = 800;// 大
        int low = 200;// 小
        int base = 600;// 标准
        int audio = 44;
        mStreamer.setVideoKBitrate(base, hight, low);
        mStreamer.setAudioKBitrate(audio);
        //设置编码模式
        mStreamer.setEncodeMethod(3);
        //设置预览分辨率
        mStreamer.setPreviewResolution(1);
        //设置推流分辨率，如不特殊需求，一般和预览设成一致
        mStreamer.setTargetResolution(1);
        //使用后置摄像头
        mStreamer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        //设置成前置摄像头后自动镜像
        mStreamer.setFrontCameraMirror(true);
        //根据Activity的screenOrientation设置旋转
        setRotateDegrees();
        //设置预览view
        mStreamer.setDisplayPreview(mSurfaceView);
        //开启美颜
        mStreamer.setEnableImgBufBeauty(true);
        // If a GPU filter reports an error, setFilter is called with 0 on the same GL render, so
        // the filter that failed no longer runs.
        mStreamer.getImgTexFilterMgt().setOnErrorListener(new ImgFilterBase.OnErrorListener() {
            @Override
            public void onError(ImgTexFilterBase filter, int errno) {
                // 滤镜出错时关闭滤镜
                mStreamer.getImgTexFilterMgt().setFilter(mStreamer.getGLRender(), 0);
            }
        });
        // The first preview starts here. onResume starts it again after every pause.
        mStreamer.startCameraPreview();
    }

    //keep the view's orientation and streamer's orientation consistent
    private void setRotateDegrees() {
        if (mStreamer == null) {
            return;
        }
        // Maps the display rotation constant to degrees so the streamed image matches the screen.
        // ROTATION_90, for example, gives 90.
        int orientation = getWindowManager().getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_0) {
            mStreamer.setRotateDegrees(0);
        } else if (orientation == Surface.ROTATION_90) {
            mStreamer.setRotateDegrees(90);
        } else if (orientation == Surface.ROTATION_180) {
            mStreamer.setRotateDegrees(180);
        } else if (orientation == Surface.ROTATION_270) {
            mStreamer.setRotateDegrees(270);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps this safe after onDestroy has cleared the field.
        if (mStreamer != null) {
            mStreamer.onResume();
            mStreamer.startCameraPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mStreamer != null) {
            // Pauses the streamer and stops the camera while the screen is hidden; onResume starts
            // both again.
            mStreamer.onPause();
            mStreamer.stopCameraPreview();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mStreamer != null) {
            // The stream is stopped before the streamer is released, and the field is nulled so
            // the lifecycle callbacks skip it afterwards.
            mStreamer.stopStream();
            mStreamer.release();
            mStreamer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed selection is handled. The selector is started with key_max 1, so only
        // the first photo is read.
        if (resultCode == RESULT_OK) {
            List<PhotoModel> photos = (List<PhotoModel>) data.getSerializableExtra("photos");
            PhotoModel photoModel = photos.get(0);
            String path = photoModel.getOriginalPath();
            // decodeFile returns null for a file it cannot decode, and savePictureToHandout then
            // returns without uploading.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            savePictureToHandout(bitmap);
        }
    }

    /**
     * Classifies the active network: -1 when there is none, 1 for Wi-Fi, 3 for mobile whose extra
     * info is "cmnet" in any case, and 2 for any other mobile. Any other connection type also
     * keeps -1, so onClick treats it as offline.
     */
    public static int GetNetype(Context context) {
        int netType = -1;// 无网络
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = networkInfo.getExtraInfo();
                if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet")) {
                    netType = 3;
                } else {
                    netType = 2;// 联网
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = 1;// Wifi 连网
            }
        }
        return netType;
    }

    /**
     * Password for the result. Set by the open button, cleared by the public choice, and also
     * written by showEditDialog.
     */
    String passWord = "";

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View v) {
        if (v == mSwitch) {
            // Each tap switches the camera and flips the flag: one tap means front, a second tap
            // means back again.
            mStreamer.switchCamera();
            isFrontCemara = !isFrontCemara;
        } else if (v == mClose) {
            this.finish();
        } else if (v == mOpen) {
            // With -1 a non-cancelable message dialog is shown, sized to the screen width, and
            // nothing is returned.
            if (GetNetype(this.getApplicationContext()) == -1) {
                ExDialogUtils exDialogUtils = new ExDialogUtils(this);
                exDialogUtils.setMessage(ResUtils.getString(R.string.not_connect));
                WindowManager wm = this.getWindowManager();
                int width = wm.getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(false, width);
                exDialogUtils.setCancelable(false);
            } else {
                // Checks run in order: title, then cover, then password. The first one that fails
                // shows a toast and returns.
                String edit_live = this.edit_live.getText().toString().trim();
                if ("".equals(edit_live)) {
                    Toast.makeText(this, ResUtils.getString(R.string.enter_the_video_program_theme), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A cover counts as missing while the label still shows the upload prompt set in
                // onCreate. It changes after a passed-in cover or a successful upload.
                if (text_fengmian.getText().toString().equals("点击上传封面")) {
                    Toast.makeText(this, ResUtils.getString(R.string.select_video_open_cover), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A visible password field means private mode. It must hold a non-blank value,
                // while public mode forces an empty password.
                if (edit_mima.getVisibility() == View.VISIBLE) {
                    String pw = edit_mima.getText().toString().trim();
                    if ("".equals(pw)) {
                        ToastUtils.getInstance(getApplicationContext()).show(ResUtils.getString(R.string.enter_your_live_password));
                        return;
                    } else
                        passWord = edit_mima.getText().toString().trim();
                } else {
                    passWord = "";
                }
                Intent intent = new Intent();
                // A freshly uploaded path wins. Otherwise the original fmUrl is sent, which is the
                // cover that passed the check above.
                if (path != null && !path.equals(""))
                    intent.putExtra("fmUrl", path);
                else
                    intent.putExtra("fmUrl", fmUrl);
                intent.putExtra("content", edit_live);
                // Converts the toggle into a Camera facing constant, so the caller can open the
                // same camera the preview ended on.
                intent.putExtra("cameraId", isFrontCemara ? Camera.CameraInfo.CAMERA_FACING_FRONT
                        : Camera.CameraInfo.CAMERA_FACING_BACK);
                intent.putExtra("rtmpUrl", mRtmpUrl);
                intent.putExtra("password", passWord);
                Log.d("kk", "password " + passWord);
                // Returns the settings as RESULT_OK to whoever started this screen for a result,
                // then closes it.
                setResult(RESULT_OK, intent);
                this.finish();
            }
        } else if (v == add_fengmian_layout) {
            // Request code 0 with key_max 1. The chosen photo arrives in onActivityResult under
            // "photos".
            Intent intent = new Intent(this, PhotoSelectorActivity.class);
            intent.putExtra("key_max", 1);
            startActivityForResult(intent, 0);
        } else if ((v == checkGongkai) || (v == checkMi)) {
            // Both indicators are reset first and then the tapped one is turned on, so the two
            // options behave like radio buttons.
            imageGongkai.setImageResource(R.drawable.icon_lilve_check_off);
            imageMi.setImageResource(R.drawable.icon_lilve_check_off);
            if (v == checkGongkai) {
                imageGongkai.setImageResource(R.drawable.icon_lilve_check_on);
                edit_mima.setVisibility(View.GONE);
                // Choosing public hides the password field and clears any password typed earlier.
                passWord = "";
            } else if (v == checkMi) {
                imageMi.setImageResource(R.drawable.icon_lilve_check_on);
                edit_mima.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Clears passWord before the dialog opens, so closing it without confirming leaves the
     * password empty. The dismiss listener then shows the private option as unchecked.
     */
    public void showEditDialog() {
        passWord = "";
        final AlertDialog.Builder build = new AlertDialog.Builder(this);
        final AlertDialog dialog = build.create();
        View dialogView = LayoutInflater.from(this).inflate(com.valdavio.littleant.teacher.R.layout.edit_dialog_layout, null);
        TextView title = (TextView) dialogView.findViewById(org.webrtc.R.id.title);
        title.setText(ResUtils.getString(R.string.enter_your_live_password));
        dialog.setView(dialogView);
        final EditText dialog_edit = (EditText) dialogView.findViewById(com.valdavio.littleant.teacher.R.id.edit_message);
        dialog_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        View edit_cancel = dialogView.findViewById(com.valdavio.littleant.teacher.R.id.edit_cancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismiss runs for both cancel and confirm. The checkbox image reflects whether a
                // password was stored.
                if ("".equals(passWord)) {
                    imageMi.setImageResource(com.keyboard.view.R.drawable.new_checkbox_dischecked);
                } else {
                    imageMi.setImageResource(com.keyboard.view.R.drawable.new_checkbox_checked);
                }
            }
        });
        edit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View sure = dialogView.findViewById(com.valdavio.littleant.teacher.R.id.edit_sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input shows a toast and keeps the dialog open. A non-blank value is stored
                // and the dialog is dismissed.
                String fenshu = dialog_edit.getText().toString().trim();
                if (fenshu.equals("")) {
                    ToastUtils.getInstance(PrepareLiveActivity_JS.this).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.enter_the_live_password));
                } else {
                    passWord = fenshu;
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    // 密码最多 6 位
    TextWatcher mTextWatcher = new TextWatcher() {
        // Holds the latest text from onTextChanged so that afterTextChanged can check its length.
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = edit_mima.getSelectionStart();
            editEnd = edit_mima.getSelectionEnd();
            // Over 6 characters, the character before the cursor is deleted. For example, typing a
            // seventh digit at the end with the cursor at 7 deletes range 6 to 7, and the text is
            // set back with the cursor restored.
            if (temp.length() > 6) {
                ToastUtils.getInstance(PrepareLiveActivity_JS.this).show(ResUtils.getString(R.string.input_exceeds_the_limit));
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                edit_mima.setText(s);
                edit_mima.setSelection(tempSelection);
            }
        }
    };

    private void savePictureToHandout(final Bitmap bitmap) {
        // A null bitmap from a failed decode means no upload and no change to the cover.
        if (bitmap == null) {
            return;
        }
        // Compression runs in doInBackground, and the HTTP send is started from onPostExecute.
        ExAsyncTask<RequestParams> task = new ExAsyncTask<RequestParams>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public RequestParams doInBackground() {
                RequestParams params = new RequestParams();
                InputStream in = null;
                try {
                    // On API 14 and newer the image is sent as WEBP at quality 10, otherwise as
                    // JPEG at quality 50. The part name is "file" with a fixed filename, plus a
                    // matching "fileFileName" field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        in = ImageUtils.bitmap2InputStream(bitmap, Bitmap.CompressFormat.WEBP, 10);
                        params.addBodyParameter("file", in, in.available(), "123.webp");
                        params.addBodyParameter("fileFileName", "123.webp");
                    } else {
                        in = ImageUtils.bitmap2InputStream(bitmap, 50);
                        params.addBodyParameter("file", in, in.available(), "123.jpg");
                        params.addBodyParameter("fileFileName", "123.jpg");
                    }
                } catch (Exception e) {
                    // A compression failure is only logged. The params are still returned and
                    // sent, possibly without a file part.
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public void onPostExecute(RequestParams requestParams) {
                // Posts the multipart body to App.UPLOAD_URL_NEW. The response body is taken as
                // the cover URL.
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, requestParams, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException erro, String message) {
                        // An upload failure only shows the error message. path and the label keep
                        // their earlier values.
                        ToastUtils.getInstance(PrepareLiveActivity_JS.this).show(message);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> res) {
                        // Storing the URL here makes onClick prefer it over fmUrl. Changing the
                        // label text marks the cover as present for the open check.
                        path = res.result;
                        App.getInstance(PrepareLiveActivity_JS.this).getBitmapUtils().display(select_image, path);
                        // Hides the cover picker layout after a successful upload, which removes
                        // that click target.
                        add_fengmian_layout.setVisibility(View.GONE);
                        text_fengmian.setText("点击更换封面");

                        // Registers the uploaded URL as the live cover for the logged-in user's
                        // uid, and shows a completion toast when the server responds.
                        WebService.getInsance(PrepareLiveActivity_JS.this).useLiveCover(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                            @Override
                            public void onResponse(QXResponse<Boolean> response) {
                                super.onResponse(response);
                                ToastUtils.getInstance(PrepareLiveActivity_JS.this).show(ResUtils.getString(R.string.set_cover_finish));
                            }
                        }, "" + App.getInstance(PrepareLiveActivity_JS.this).getLoginUsers().getColUid(), res.result);

                    }
                });
            }
        };
        // Starts the background compression, which then chains into the upload.
        task.execute();

    }
}
