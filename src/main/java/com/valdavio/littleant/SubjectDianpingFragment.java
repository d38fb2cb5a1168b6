/*
 * Shows an image fetched from the URL passed to the constructor and lets the user switch between
 * viewing it and drawing a comment over it on a TouchVG surface held by mHelper. onCreateActionBar
 * finds the toolbar views and onCreateContentView inflates the photo view. onActivityPrepared then
 * wires the toolbar, fills the mode list and starts the image load, so it relies on the toolbar
 * fields already being set. Picking a mode in the popup goes through MyItemListener to
 * onModeChanged(int) and changeHandsWriteMode. Saving snapshots the drawing, compresses it in the
 * background, posts it, and hands the server reply back to the hosting activity.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.utils.PaintColorUtils;
import com.valdavio.littleant.utils.ToastUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import rhcad.touchvg.IViewHelper;
import rhcad.touchvg.ViewFactory;

import uk.co.senab.photoview.PhotoView;

/**
 * ValidFragment is suppressed because the only constructor takes the image URL, which is kept in a
 * field rather than in fragment arguments.
 */
@SuppressLint({"SdCardPath", "ValidFragment"})
public class SubjectDianpingFragment extends BaseFragment implements View.OnClickListener, PopupMenuCompat.OnMenuItemClickListener {
    private static final String PATH = "/mnt/sdcard/LittleAnt/Notes/";
    private ViewGroup mRoot;
    private PhotoView mPhotoView;
    private FrameLayout mWriteView;
    // Single drawing helper for the whole fragment: command, zoom, line colour, clearing and
    // snapshot all go through it, and its surface view is only created on the first switch into
    // comment mode.
    private IViewHelper mHelper = ViewFactory.createHelper();
    private boolean mFirst = true;
    private TextView mSave;
    private View mSplines, mEraser, mBrushColor;
    private View mBrushContainer;
    private Spinner mModeSpinner;
    private ArrayAdapter<CharSequence> mAdapter;
    // Guards both onModeChanged variants so two mode switches never run changeHandsWriteMode at
    // the same time.
    private Object mLock = new Object();
    private String mImageUrl;
    private TextView tvMode;
    private LinearLayout llMode;
    private PopupWindow popWindow;
    private ListView listView;
    private MyAdapter madapter;
    // Labels for the mode popup; list position doubles as the mode index read by
    // onModeChanged(int).
    private List<String> modes = new ArrayList<String>();

    public SubjectDianpingFragment(String url) {
        this.mImageUrl = url;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirst) {
            mFirst = false;
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mRoot = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.image_show_layout, container, false);
        mPhotoView = (PhotoView) mRoot.findViewById(com.valdavio.littleant.teacher.R.id.photo_view);
        return mRoot;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        // Toolbar views come from onCreateActionBar, and every click is routed to onClick below.
        mSave.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mSplines.setOnClickListener(this);

        mEraser.setOnClickListener(this);
        mBrushColor.setOnClickListener(this);


        // Order matters: position 0 is view mode and position 1 is comment mode in
        // onModeChanged(int).
        modes.add(getResources().getString(R.string.select_mode));
        modes.add(getResources().getString(R.string.Comment_mode));

        BitmapUtils utils = new BitmapUtils(getActivity());
        // BitmapUtils loads asynchronously and hands the decoded bitmap to the callback instead of
        // setting it directly.
        utils.display(mPhotoView, mImageUrl, new BitmapLoadCallBack<PhotoView>() {
            @Override
            public void onLoadCompleted(PhotoView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                // Fades from a transparent layer to the loaded bitmap over 500 ms rather than
                // popping the image in.
                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                        new BitmapDrawable(container.getResources(), bitmap)
                });

                container.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(500);
            }

            @Override
            public void onLoadFailed(PhotoView mPhotoView, String url, Drawable drawable) {

            }
        });
    }

    @Override
    public String getTitle(Context context) {

        return "图片答案";
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }


    private void buildCommand() {

        // Turns the two toolbar toggles into a TouchVG command name; spline drawing wins if both
        // were selected, and if neither is selected the helper's current command is left
        // unchanged.
        if (mSplines.isSelected()) {
            mHelper.setCommand("splines");

        } else if (mEraser.isSelected()) {
            mHelper.setCommand("erase");
        }
    }

    private void onModeChanged() {
        synchronized (mLock) {
            // Reads the spinner position and maps 0 to view mode and 1 to comment mode; other
            // positions change nothing.
            int idx = mModeSpinner.getSelectedItemPosition();

            if (idx == 0) { // 查看模式
                changeHandsWriteMode(false);
            } else if (idx == 1) { // 手写模式
                changeHandsWriteMode(true);
            }
        }
    }

    // Popup variant: besides switching mode it updates the toolbar label, and any position other
    // than 0 or 1 is ignored.
    private void onModeChanged(int idx) {
        synchronized (mLock) {

            if (idx == 0) { // 查看模式
                changeHandsWriteMode(false);
                tvMode.setText("查看模式");
            } else if (idx == 1) { // 手写模式
                tvMode.setText("点评模式");
                changeHandsWriteMode(true);
            }
        }
    }

    /**
     * 切换手写和查看模式状态
     *
     * @param isHandWriteMode 是否是手写模式状态
     */
    private void changeHandsWriteMode(boolean isHandWriteMode) {

        // Only on the first switch is a FrameLayout added to content_container and the drawing
        // surface created inside it; later switches just show it again.
        if (isHandWriteMode) {

            if (mWriteView == null) {// 首次创建写字界面

                mWriteView = new FrameLayout(getActivity());
                ViewGroup mContainer = (ViewGroup) getView().findViewById(com.valdavio.littleant.teacher.R.id.content_container);
                mContainer.addView(mWriteView);
                mHelper.createSurfaceView(getActivity(), mWriteView, new Bundle());

            } else {
                mWriteView.setVisibility(View.VISIBLE);
            }

            // Reapplied on every entry so the surface uses the currently selected tool, the saved
            // comment colour and no zoom, letting touches draw instead of pan.
            buildCommand();
            mHelper.setZoomEnabled(false);
            mHelper.setLineColor(PaintColorUtils.getInstance(getActivity()).getCommentColor());
            mBrushContainer.setVisibility(View.VISIBLE);
        } else {

            // Leaving comment mode clears all shapes, so a drawing is lost when the user switches
            // back to view mode without saving.
            mHelper.clearShapes();
            mHelper.eraseView();

            if (mWriteView != null) {
                mWriteView.setVisibility(View.GONE);
            }
            mBrushContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected ViewGroup onCreateActionBar(LayoutInflater inflater, ViewGroup container) {
        // Builds the custom toolbar; splines start selected and the eraser deselected, so the
        // first command built is "splines".
        ViewGroup ab = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_dianping_actionbar_layout, container, false);
        tvMode = (TextView) ab.findViewById(com.valdavio.littleant.teacher.R.id.tv_mode);
        llMode = (LinearLayout) ab.findViewById(R.id.ll_mode);
        mBrushContainer = ab.findViewById(com.valdavio.littleant.teacher.R.id.brush_container);
        mBrushColor = ab.findViewById(R.id.brush_color);
        mSplines = ab.findViewById(com.valdavio.littleant.teacher.R.id.splines);
        mSplines.setSelected(true);
        mEraser = ab.findViewById(R.id.eraser);
        mEraser.setSelected(false);
        mSave = (TextView) ab.findViewById(com.valdavio.littleant.teacher.R.id.save);
        View mLogoContainer = ab.findViewById(com.valdavio.littleant.teacher.R.id.logo_container);
        llMode.setOnClickListener(this);
        mLogoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        return ab;
    }

    @Override
    public void onClick(View view) {
        // Dispatch compares view identity against the stored toolbar fields.
        if (view == mSave) {
            saveComment();
        } else if (view == mSplines) {
            // The two toggles are kept mutually exclusive, then buildCommand pushes the new tool
            // to the helper.
            mSplines.setSelected(true);
            mEraser.setSelected(false);
            buildCommand();

        } else if (view == mEraser) {

            mSplines.setSelected(false);
            mEraser.setSelected(true);
            buildCommand();
        } else if (view == mBrushColor) {

            // The picker opens at the helper's current colour; a picked colour is applied at once
            // and persisted, so changeHandsWriteMode restores it on the next entry into comment
            // mode.
            ColorPickerDialog mDialog = new ColorPickerDialog(getActivity(), mHelper.getLineColor());
            mDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                @Override
                public void onColorChanged(int color) {
                    mHelper.setLineColor(color);
                    PaintColorUtils.getInstance(getActivity()).setCommentColor(color);
                }
            });
            mDialog.setAlphaSliderVisible(true);
            mDialog.show();
        } else if (view == llMode) {
            showPopwindow();
        }
    }

    private void showPopwindow() {

        // List and adapter are built once and reused; the mode labels are added only at that
        // point.
        if (listView == null && madapter == null) {
            listView = new ListView(getActivity());
            madapter = new MyAdapter();
            listView.setAdapter(madapter);
            madapter.addAll(modes);
            listView.setOnItemClickListener(new MyItemListener());
            listView.setDivider(null);
            listView.setBackgroundResource(R.drawable.dp_listview_bg);
        }
        if (popWindow == null) {
            // Width is taken from llMode when the popup is first created, so it matches the mode
            // button's width at that moment.
            popWindow = new PopupWindow(listView, llMode.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background plus focusable lets the popup be dismissed by touching outside it.
            BitmapDrawable dw = new BitmapDrawable();
            popWindow.setBackgroundDrawable(dw);
            popWindow.setTouchable(true);
            popWindow.setFocusable(true);
        }
        popWindow.showAsDropDown(llMode);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Same save path as the toolbar save button; the event is always reported as handled.
        if (item.getItemId() == com.valdavio.littleant.teacher.R.id.menu_save)
            saveComment();

        return true;
    }

    @Override
    public boolean back() {
        // Closes the hosting activity without setting a result, unlike a successful save.
        getActivity().finish();
        return true;
    }

    private void saveComment() {

        // Snapshot is taken on the calling thread before the task starts; the background step only
        // compresses it.
        final Bitmap bitmap = mHelper.snapshot();

        new ExAsyncTask<RequestParams>() {

            @Override
            public void onPreExecute() {
                showLoadingDialog(false);
            }

            @Override
            public RequestParams doInBackground() {
                // On API 14 and above the snapshot is encoded as WEBP at quality 10, otherwise
                // through the other ImageUtils overload at 80 and named .jpg; available() is used
                // as the stream length.
                RequestParams params = new RequestParams();

                try {
                    if (Build.VERSION.SDK_INT >= 14) {
                        InputStream is = ImageUtils.bitmap2InputStream(bitmap, Bitmap.CompressFormat.WEBP, 10);
                        params.addBodyParameter("file", is, is.available(), "123.webp");
                        params.addBodyParameter("fileFileName", "123.webp");
                    } else {
                        InputStream is = ImageUtils.bitmap2InputStream(bitmap, 80);
                        params.addBodyParameter("file", is, is.available(), "123.jpg");
                        params.addBodyParameter("fileFileName", "123.jpg");
                    }
                } catch (Exception e) {
                    // Any encoding failure returns null, which onPostExecute treats as a failed
                    // comment.
                    e.printStackTrace();
                    return null;
                }
                return params;
            }

            @Override
            public void onPostExecute(RequestParams params) {
                // Without params no request is sent; the loading dialog is closed and a failure
                // toast shown.
                if (params == null) {
                    dismissLoadingDialog();
                    ToastUtils.getInstance(getActivity()).show("添加点评失败了");
                    return;
                }
                HttpUtils http = new HttpUtils();
                // The reply body is passed back unparsed as the "dianping_url" extra with
                // RESULT_OK, and the activity finishes; on failure the user stays on the screen
                // with a toast.
                http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException erro, String tip) {
                        dismissLoadingDialog();
                        ToastUtils.getInstance(getActivity()).show("添加点评失败了");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> res) {
                        dismissLoadingDialog();
                        String json = res.result;
                        Intent bundle = new Intent();
                        bundle.putExtra("dianping_url", json);
                        getActivity().setResult(Activity.RESULT_OK, bundle);
                        getActivity().finish();
                    }
                });
            }
        }.execute();
    }

    // Clicked position is passed straight to onModeChanged(int), then the popup is closed.
    class MyItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            onModeChanged(position);
            if (popWindow != null) {
                popWindow.dismiss();
            }
        }
    }

    // Row adapter for the mode popup using the holder pattern: a new row is inflated only when
    // there is no recycled view, otherwise the cached TextView is reused.
    class MyAdapter extends EXBaseAdapter<String> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;

            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(getActivity(),
                        R.layout.dianping_item_layout, null);
                holder.textview = (TextView) convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Row text is the label at the same position in the adapter's data list.
            holder.textview.setText(getDatas().get(position));

            return convertView;
        }

        private class Holder {
            TextView textview;
        }

    }

}
