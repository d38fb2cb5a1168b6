/*
 * Shows a local PDF as a vertical list of pages. onCreateContentView builds a ListView with a
 * hidden message text over it. onActivityPrepared opens the file descriptor and PdfRenderer, sizes
 * a bitmap cache and attaches PageAdapter. getView renders each page on demand through renderPage,
 * which returns a cached bitmap when one exists. The descriptor, renderer and cache are released
 * in close() and onDestroy. If opening fails, the message is shown and the list gets no adapter.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;

import java.io.File;
import java.io.IOException;

/**
 * 显示已下载到本地的 PDF：逐页渲染（PdfRenderer），上下滚动浏览，标题为文件名。
 */
@SuppressLint("ValidFragment")
public class PDFViewFragment extends BaseFragment {

    private final String mPath;
    /**
     * mFd and mRenderer are either both open, between a successful open and close(), or both null.
     */
    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private ListView mList;
    private TextView mMessage;
    /**
     * Maps a page index to its rendered bitmap. The limit is counted in bytes through sizeOf.
     */
    private LruCache<Integer, Bitmap> mPages;

    public PDFViewFragment(String path) {
        mPath = path;
    }

    @Override
    public String getTitle(Context context) {
        // For example, "/sdcard/a/b.pdf" gives the title "b.pdf".
        return mPath == null ? "" : new File(mPath).getName();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.LTGRAY);
        mList = new ListView(ctx);
        // A 6dp divider lets the light gray background show between pages.
        mList.setDividerHeight((int) (6 * ctx.getResources().getDisplayMetrics().density));
        root.addView(mList, new FrameLayout.LayoutParams(-1, -1));
        mMessage = new TextView(ctx);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setVisibility(View.GONE);
        root.addView(mMessage, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        try {
            // Any exception lands in the catch, including the one new File throws for a null path.
            mFd = ParcelFileDescriptor.open(new File(mPath), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
        } catch (Exception e) {
            // Releases whatever was opened before the failure, for example a descriptor whose file
            // is not a valid PDF.
            close();
            mMessage.setText("无法打开此文件");
            mMessage.setVisibility(View.VISIBLE);
            return;
        }
        // The cache holds at most one eighth of the heap limit, capped at 64 MiB. A 256 MiB heap
        // gives 32 MiB; a 1 GiB heap would give 128 MiB, so the cap applies.
        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 64L * 1024 * 1024);
        mPages = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // Bitmap size in bytes, which is 4 bytes per pixel for the ARGB_8888 bitmaps made
                // here.
                return value.getByteCount();
            }
        };
        mList.setAdapter(new PageAdapter());
    }

    /**
     * 按列表宽度渲染第 index 页（白底）。
     */
    private Bitmap renderPage(int index) {
        Bitmap bitmap = mPages.get(index);
        if (bitmap != null) {
            return bitmap;
        }
        // Before layout the list width is 0, so the screen width is used instead.
        int width = mList.getWidth() > 0 ? mList.getWidth() : getResources().getDisplayMetrics().widthPixels;
        PdfRenderer.Page page = mRenderer.openPage(index);
        try {
            // Keeps the page's aspect ratio at the chosen width. A 612x792 page at width 1080
            // gives 1080*792/612 = 1397 by integer division. The max calls avoid division by zero
            // and a zero height.
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Filled white first so areas the page leaves transparent show white instead of the
            // gray background.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            // PdfRenderer allows only one open page at a time, so the page is closed even if
            // rendering throws.
            page.close();
        }
        mPages.put(index, bitmap);
        return bitmap;
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The list shows no rows until the renderer exists.
            return mRenderer == null ? 0 : mRenderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; only a new ImageView gets configured.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(parent.getContext());
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            }
            // Rendering happens synchronously on each bind. A cache hit skips it.
            image.setImageBitmap(renderPage(position));
            return image;
        }
    }

    /**
     * Safe to call repeatedly: each resource is closed once and its field is then set to null.
     */
    private void close() {
        if (mRenderer != null) {
            mRenderer.close();
            mRenderer = null;
        }
        if (mFd != null) {
            try {
                mFd.close();
            } catch (IOException e) {
                // 已关闭
            }
            mFd = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
        // mPages stays null when opening failed, because the cache is created only after success.
        if (mPages != null) {
            mPages.evictAll();
        }
    }
}
