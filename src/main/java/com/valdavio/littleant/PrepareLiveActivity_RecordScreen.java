/*
 * Collects the settings for a screen-recording live session (a topic, a cover image, and public or
 * password access) and hands them back to the calling activity. onCreate reads the stream URL and
 * an optional existing cover URL from the intent, then shows either the add-cover prompt or the
 * cover image. Picking a photo runs through onActivityResult into savePictureToHandout, which
 * compresses the image off the main thread, uploads it, stores the returned URL in path and
 * registers it as the user's live cover. The open button checks the network, the topic, the cover
 * and the password in that order. showDialog then shows a notice, and its OK button sets result
 * code 10 with the collected extras and finishes.
 */
package com.valdavio.littleant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.valdavio.littleant.utils.DialogUtil;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.ResUtils;
import com.valdavio.littleant.utils.ToastUtils;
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

public class PrepareLiveActivity_RecordScreen extends BaseActivity implements View.OnClickListener {
    private LinearLayout add_fengmian_layout;
    private LinearLayout camera_layout;
    private ImageView select_image;
    private ImageView fufeiImage;
    private ImageView freeImage;
    private ImageView imageGongkai;
    private ImageView imageMi;
    private EditText edit_mima;
    private EditText edit_live;
    /**
     * Trimmed topic text, captured only when the open button gets past the network check;
     * showDialog's OK handler reads it later.
     */
    private String edit_liveText;
    private LinearLayout checkGongkai;
    private LinearLayout checkMi;
    /**
     * Stream address passed in by the caller and returned unchanged in the result intent.
     */
    private String mRtmpUrl;
    private View mClose;
    private View mOpen;
    /**
     * Cover URL supplied by the caller; returned as the cover only while path is still null or
     * empty.
     */
    private String fmUrl;
    /**
     * URL returned by the upload server for a newly picked cover; once set, it takes precedence
     * over fmUrl in the result.
     */
    private String path;
    /**
     * Notice text shown by showDialog before the session starts.
     */
    private String tishi = "温馨提示：\n1、本次直播将会把您的所有操作及屏幕内容展示给学生\n2、跳转至其他应用界面仍会继续直播屏幕及操作\n3、当弹出[小蚂蚁_老师将开始截取屏幕...]的提示框时,请点击立即开始\n4、请老师正常下课，方可结束本次直播";
    /**
     * Caps the password field at six characters. When a change makes the text longer than six, the
     * character just before the cursor is deleted and the text is written back. For example,
     * typing 7 after 123456 removes that 7.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Keeps the latest text so afterTextChanged can check its length.
            temp = s;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable s) {
            editStart = edit_mima.getSelectionStart();
            editEnd = edit_mima.getSelectionEnd();
            // Only lengths above six trigger the trim, so exactly six digits are accepted.
            if (temp.length() > 6) {
                ToastUtils.getInstance(PrepareLiveActivity_RecordScreen.this).show(ResUtils.getString(R.string.input_exceeds_the_limit));
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                edit_mima.setText(s);
                edit_mima.setSelection(tempSelection);
            }
        }
    };
    /**
     * Password returned to the caller. An empty string means public access. It is filled by the
     * open-button check and cleared when the public option is chosen.
     */
    String passWord = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.valdavio.littleant.teacher.R.layout.prepare_live_record_screen_layout);
        // Both extras may be absent. fmUrl is null-checked below, and mRtmpUrl is only passed
        // through.
        mRtmpUrl = getIntent().getStringExtra("rtmpUrl");
        fmUrl = getIntent().getStringExtra("fmUrl");
        camera_layout = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.camera_layout);
        add_fengmian_layout = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.add_fengmian_layout);
        select_image = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.select_image);
        edit_live = (EditText) findViewById(com.valdavio.littleant.teacher.R.id.edit_live);
        edit_mima = (EditText) findViewById(com.valdavio.littleant.teacher.R.id.edit_mima);
        freeImage = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.freeImage);
        imageGongkai = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.image_Gongkai);
        imageMi = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.image_mi);
        checkGongkai = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.layout_gongkai);
        checkMi = (LinearLayout) findViewById(com.valdavio.littleant.teacher.R.id.layout_mi);
        fufeiImage = (ImageView) findViewById(com.valdavio.littleant.teacher.R.id.fufeiImage);
        // Restricts the password field to a numeric keyboard.
        edit_mima.setInputType(InputType.TYPE_CLASS_NUMBER);

        add_fengmian_layout.setOnClickListener(this);
        freeImage.setOnClickListener(this);
        fufeiImage.setOnClickListener(this);
        camera_layout.setOnClickListener(this);
        edit_mima.addTextChangedListener(mTextWatcher);
        mClose = findViewById(com.valdavio.littleant.teacher.R.id.close);
        mOpen = findViewById(com.valdavio.littleant.teacher.R.id.open_live);
        checkGongkai.setOnClickListener(this);
        checkMi.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mOpen.setOnClickListener(this);

        // A non-blank cover URL counts as an existing cover: the image is shown and the add prompt
        // is hidden. onClick later treats a visible add prompt as "no cover yet" and refuses to
        // open the session.
        if (fmUrl != null && !fmUrl.trim().equals("")) {
            App.getInstance(this).getBitmapUtils().display(select_image, fmUrl);
            add_fengmian_layout.setVisibility(View.GONE);
            camera_layout.setVisibility(View.VISIBLE);
        } else {
            add_fengmian_layout.setVisibility(View.VISIBLE);
            camera_layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled. The selector is launched with key_max 1, so only the
        // first photo is used; it is decoded from its file path and uploaded.
        if (resultCode == Activity.RESULT_OK) {
            List<PhotoModel> photos = (List<PhotoModel>) data.getSerializableExtra("photos");
            String path = photos.get(0).getOriginalPath();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            savePictureToHandout(bitmap);
        }
    }

    /**
     * @return -1：没有网络  1：WIFI网络 2：wap网络 3：net网络
     */
    public static int GetNetype(Context context) {
        // Network types other than mobile and Wi‑Fi also fall through to -1, so onClick treats
        // them the same as having no connection. For a mobile network, only extra info equal to
        // cmnet (ignoring case) gives 3; a null or different value gives 2.
        int netType = -1;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet")) {
                netType = 3;
            } else {
                netType = 2;
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        }
        return netType;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // All clickable views share this handler, and the branches compare the clicked view by
        // identity.
        if (v == mClose) {
            finish();
        } else if (v == mOpen) {
            // With no usable network, a non-cancelable dialog as wide as the screen is shown and
            // the open flow stops.
            if (GetNetype(getApplicationContext()) == -1) {
                ExDialogUtils exDialogUtils = new ExDialogUtils(this);
                exDialogUtils.setMessage(ResUtils.getString(R.string.not_connect));
                WindowManager wm = this.getWindowManager();

                int width = wm.getDefaultDisplay().getWidth();
                exDialogUtils.setDialogAndShow(false, width);
                exDialogUtils.setCancelable(false);
            } else {
                // Validation stops at the first failure: an empty topic, then a missing cover,
                // then an empty password when private mode is on.
                edit_liveText = edit_live.getText().toString().trim();
                if ("".equals(edit_liveText)) {
                    Toast.makeText(this, ResUtils.getString(R.string.enter_the_video_program_theme), Toast.LENGTH_SHORT).show();
                } else if (add_fengmian_layout.getVisibility() == View.VISIBLE) {
                    Toast.makeText(this, ResUtils.getString(R.string.select_video_open_cover), Toast.LENGTH_SHORT).show();
                } else {
                    // A visible password field means private mode was chosen. An empty password
                    // shows a toast and returns before the notice dialog.
                    if (edit_mima.getVisibility() == View.VISIBLE) {
                        String pw = edit_mima.getText().toString().trim();
                        if ("".equals(pw)) {
                            ToastUtils.getInstance(getApplicationContext()).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.enter_the_live_password));
                            return;
                        }
                        passWord = edit_mima.getText().toString().trim();
                    } else {
                        passWord = "";
                    }
                    // The result is only sent after the user confirms the notice shown here.
                    showDialog();
                }
            }
        } else if (v == add_fengmian_layout) {
            // Both cover areas open the same selector limited to one photo. Request code 0 is not
            // checked in onActivityResult.
            Intent intent = new Intent(this, PhotoSelectorActivity.class);
            intent.putExtra("key_max", 1);
            startActivityForResult(intent, 0);
        } else if (v == camera_layout) {
            Intent intent = new Intent(this, PhotoSelectorActivity.class);
            intent.putExtra("key_max", 1);
            startActivityForResult(intent, 0);
        } else if (v == checkGongkai || v == checkMi ) {
            imageGongkai.setImageResource(com.valdavio.littleant.teacher.R.drawable.new_checked_normal);
            imageMi.setImageResource(com.valdavio.littleant.teacher.R.drawable.new_checked_normal);
            if (v == checkGongkai) {
                imageGongkai.setImageResource(com.valdavio.littleant.teacher.R.drawable.new_checked_press);
                edit_mima.setVisibility(View.GONE);
                passWord = "";
            } else if (v == checkMi) {
                imageMi.setImageResource(com.valdavio.littleant.teacher.R.drawable.new_checked_press);
                edit_mima.setVisibility(View.VISIBLE);

            }
        }
    }

    public void showEditDialog() {
        // Starts from an empty password, so closing the dialog without confirming leaves private
        // access unset.
        passWord = "";
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        final AlertDialog dialog = build.create();
        View dialogView = LayoutInflater.from(this)
                .inflate(com.valdavio.littleant.teacher.R.layout.edit_dialog_layout, null);
        TextView title = (TextView) dialogView.findViewById(org.webrtc.R.id.title);
        title.setText(ResUtils.getString(com.valdavio.littleant.teacher.R.string.enter_the_live_password) + ":");
        dialog.setView(dialogView);
        final EditText dialog_edit = (EditText) dialogView.findViewById(com.valdavio.littleant.teacher.R.id.edit_message);
        dialog_edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        View edit_cancel = dialogView.findViewById(com.valdavio.littleant.teacher.R.id.edit_cancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On any dismissal, the private icon shows checked only if a non-empty password
                // was confirmed.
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
                String fenshu = dialog_edit.getText().toString().trim();
                // Confirming with empty input keeps the dialog open and shows a toast instead.
                if (!fenshu.equals("")) {
                    passWord = fenshu;
                    dialog.dismiss();
                } else {
                    ToastUtils.getInstance(PrepareLiveActivity_RecordScreen.this).show(ResUtils.getString(com.valdavio.littleant.teacher.R.string.enter_the_live_password));
                }

            }
        });
        dialog.show();
    }


    private void savePictureToHandout(final Bitmap bitmap) {
        // A null bitmap, for example from a file that could not be decoded, skips the upload
        // entirely.
        if (bitmap != null) {
            new ExAsyncTask<RequestParams>() {

                @Override
                public void onPreExecute() {
                }

                public RequestParams doInBackground() {
                    RequestParams params = new RequestParams();
                    try {
                        // On API 14 and above, the image is sent as WEBP at quality 10, otherwise
                        // as JPEG at quality 50. The file name goes both into the file part and
                        // into a separate fileFileName field.
                        if (Build.VERSION.SDK_INT >= 14) {
                            InputStream in = ImageUtils.bitmap2InputStream(bitmap, Bitmap.CompressFormat.WEBP, 10);

                            params.addBodyParameter("file", in, in.available(), "123.webp");
                            params.addBodyParameter("fileFileName", "123.webp");
                        } else {
                            InputStream in = ImageUtils.bitmap2InputStream(bitmap, 50);

                            params.addBodyParameter("file", in, in.available(), "123.jpg");
                            params.addBodyParameter("fileFileName", "123.jpg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return params;
                }

                // Runs after the background step and posts the multipart params to
                // App.UPLOAD_URL_NEW.
                public void onPostExecute(RequestParams params) {
                    HttpUtils http = new HttpUtils();
                    http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params,
                            new RequestCallBack<String>() {

                                /**
                                 * 失败
                                 */
                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    // Upload failure only shows the library's message; path and
                                    // the layout visibility stay unchanged.
                                    ToastUtils.getInstance(PrepareLiveActivity_RecordScreen.this).show(msg);
                                }

                                /**
                                 * 成功上传
                                 */
                                @Override
                                public void onSuccess(ResponseInfo<String> res
                                ) {
                                    // The response body is taken as the image URL. Swapping the
                                    // visibility here is what lets the open button's cover check
                                    // pass. The URL is then registered as the live cover for the
                                    // logged-in user's uid, with a toast when the server responds.
                                    path = res.result;
                                    App.getInstance(PrepareLiveActivity_RecordScreen.this).getBitmapUtils().display(select_image, path);
                                    add_fengmian_layout.setVisibility(View.GONE);
                                    camera_layout.setVisibility(View.VISIBLE);
                                    WebService.getInsance(PrepareLiveActivity_RecordScreen.this).useLiveCover(new ObjectRequest<Boolean, QXResponse<Boolean>>() {
                                        @Override
                                        public void onResponse(QXResponse<Boolean> response) {
                                            super.onResponse(response);
                                            ToastUtils.getInstance(PrepareLiveActivity_RecordScreen.this).show(ResUtils.getString(R.string.set_cover_finish));
                                        }
                                    }, App.getInstance(PrepareLiveActivity_RecordScreen.this).getLoginUsers().getColUid() + "", res.result);
                                }
                            });
                }
            }.execute();
        }
    }

    public void showDialog() {
        // Non-cancelable notice; only the OK handler is set here, so nothing is returned unless OK
        // is pressed.
        DialogUtil dialogUtil = new DialogUtil(PrepareLiveActivity_RecordScreen.this);
        dialogUtil.builderOkCancel(false);
        dialogUtil.setCancelable(false);
        dialogUtil.setMessage(tishi);
        dialogUtil.setOnDiaLogClickListener(new DialogUtil.OnDiaLogClickListener() {
            @Override
            public void onOkClick(AlertDialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent();
                // A freshly uploaded cover wins over the one passed in. For example, with fmUrl
                // set and path null or empty, the original fmUrl is returned.
                if (path != null && !path.equals("")) {
                    intent.putExtra("fmUrl", path);
                } else {
                    intent.putExtra("fmUrl", fmUrl);
                }
                intent.putExtra("content", edit_liveText);
                intent.putExtra("rtmpUrl", mRtmpUrl);
                intent.putExtra("password", passWord);
                // The caller receives result code 10 instead of RESULT_OK, with the extras fmUrl,
                // content, rtmpUrl and password.
                setResult(10, intent);
                finish();
            }
        });
        dialogUtil.show();
    }
}
