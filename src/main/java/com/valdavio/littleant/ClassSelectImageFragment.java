/*
 * Lets the user pick up to six photos, uploads them one at a time and hands the joined server
 * addresses back to the opener. onActivityPrepared opens the photo picker once, and
 * onActivityResult turns the picked photos into local paths and starts uploadNext. uploadNext
 * uploads the path at index mUrls.size() and calls itself again from each success callback until
 * every path has an address. mUrls is the only progress state: its size is both the count of
 * finished uploads and the index of the next file, so uploads run strictly in order. The static
 * upload helper is also used by ClassShiwuZhanTaiFragment to send a single file.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 云图：选几张图片传到服务器，以 finishForResult 交回 "selectImagePaths"（服务器地址，逗号分隔）和
 * "cloudId"（云文件编号，这里的图片是新传的，没有编号，为 ""）。
 */
public class ClassSelectImageFragment extends BaseFragment {

    private TextView mStatus;
    /**
     * Keeps the picker from being opened a second time if onActivityPrepared runs again for this
     * instance.
     */
    private boolean mPicked;
    /**
     * Server addresses in the same order as the picked paths; its size is the index of the next
     * path to upload.
     */
    private final List<String> mUrls = new ArrayList<String>();

    @Override
    public String getTitle(Context context) {
        return "云图";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mStatus = new TextView(inflater.getContext());
        mStatus.setGravity(Gravity.CENTER);
        mStatus.setText("请选择图片");
        return mStatus;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        if (!mPicked) {
            mPicked = true;
            startActivityForResult(new Intent(getActivity(), PhotoSelectorActivity.class).putExtra("key_max", 6), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data gives null here, which then closes the screen. The
        // cast is unchecked, so the "photos" extra must hold an ArrayList of PhotoModel.
        ArrayList<PhotoModel> photos = resultCode == Activity.RESULT_OK && data != null
                ? (ArrayList<PhotoModel>) data.getSerializableExtra("photos") : null;
        // With nothing picked, the screen closes through finish and never calls finishForResult.
        if (photos == null || photos.isEmpty()) {
            finish();
            return;
        }
        List<String> paths = new ArrayList<String>();
        for (PhotoModel photo : photos) {
            paths.add(photo.getOriginalPath());
        }
        mStatus.setText("正在上传图片...");
        showLoadingDialog(false);
        uploadNext(paths);
    }

    private void uploadNext(final List<String> paths) {
        // Stops once every path has an address. With 3 paths, the third success makes both sizes 3
        // and the result is returned.
        if (mUrls.size() == paths.size()) {
            dismissLoadingDialog();
            StringBuilder joined = new StringBuilder();
            for (String url : mUrls) {
                // A comma goes before each address except the first, so ["a","b"] becomes "a,b".
                joined.append(joined.length() == 0 ? "" : ",").append(url);
            }
            Bundle bundle = new Bundle();
            bundle.putString("selectImagePaths", joined.toString());
            bundle.putString("cloudId", "");
            finishForResult(bundle);
            return;
        }
        // After two successes mUrls.size() is 2, so this sends paths.get(2).
        upload(new File(paths.get(mUrls.size())), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> info) {
                // Whitespace and line breaks around the returned address are trimmed before it is
                // stored.
                mUrls.add(info.result.trim());
                uploadNext(paths);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failure ends the chain. The screen stays open with the failure text, and
                // addresses already uploaded remain in mUrls.
                dismissLoadingDialog();
                mStatus.setText("图片上传失败");
                ToastUtils.getInstance(getActivity()).show("图片上传失败");
            }
        });
    }

    /**
     * 把一个文件传到 App.UPLOAD_URL_NEW（表单字段 file、fileFileName），回调拿到它在服务器上的地址。
     */
    static void upload(File file, RequestCallBack<String> callBack) {
        RequestParams params = new RequestParams();
        // The file part and the separate name field both carry the local file name.
        params.addBodyParameter("file", file, file.getName());
        params.addBodyParameter("fileFileName", file.getName());
        new HttpUtils().send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, callBack);
    }
}
