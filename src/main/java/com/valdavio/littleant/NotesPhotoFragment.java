/*
 * A photo viewer that runs alone or as one page inside a PagerFragment, and drops its own action
 * bar in the second case. mPhotos and mIndex are the shared state, and show(index) is the single
 * path that range-checks, updates the counter title and loads the image. Touches on the root go
 * through a GestureDetector, where a fling or a tap on either half moves by one. The first show
 * runs in onActivityPrepared, after mImage exists.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.List;

/**
 * 看图：从 first 那张开始，左右滑动（或点左右两侧）翻看 photos（本地路径、网址或 assets/ 下的文件）。
 */
@SuppressLint("ValidFragment")
public class NotesPhotoFragment extends PagerItemFragment {

    private final List<String> mPhotos;
    /**
     * Holds the last index show accepted, or the starting index from the constructor.
     */
    private int mIndex;
    private ImageView mImage;
    /**
     * 显示当前图片的视图（打开者可截它推送）。
     */
    protected View rootView;

    public NotesPhotoFragment(List<String> photos, String first) {
        mPhotos = photos;
        // indexOf returns -1 when first is not in the list, which falls back to 0. photos must be
        // non-null.
        mIndex = Math.max(0, photos.indexOf(first));
    }

    @Override
    public String getTitle(Context context) {
        return "图片";
    }

    @Override
    protected boolean hasActionBar() {
        // Inside a PagerFragment the tab strip already shows the title, so no bar of its own.
        return !(getParentFragment() instanceof PagerFragment);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        mImage = new ImageView(inflater.getContext());
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(mImage, new FrameLayout.LayoutParams(-1, -1));
        final GestureDetector detector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector reports flings and taps only if onDown consumes the down event.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A negative horizontal velocity means a leftward swipe, which goes to the next
                // photo. A rightward swipe goes back.
                show(mIndex + (velocityX < 0 ? 1 : -1));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on the right half goes forward and the left half goes back. For example,
                // with width 1080 a tap at x 700 is past 540, so it goes to the next photo.
                show(mIndex + (e.getX() > rootView.getWidth() / 2f ? 1 : -1));
                return true;
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        rootView = root;
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        show(mIndex);
    }

    private void show(int index) {
        // Out-of-range requests are ignored, so paging stops at both ends. An empty list leaves
        // the image and title untouched.
        if (mPhotos.isEmpty() || index < 0 || index >= mPhotos.size()) {
            return;
        }
        mIndex = index;
        // For example, index 0 of 5 photos gives "图片(1/5)".
        setTitle("图片(" + (index + 1) + "/" + mPhotos.size() + ")");
        String path = mPhotos.get(index);
        if (path.startsWith("assets/")) {
            try {
                // The "assets/" prefix is stripped before opening, so "assets/a.png" opens "a.png"
                // from the app's assets.
                InputStream in = getResources().getAssets().open(path.substring("assets/".length()));
                mImage.setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (Exception e) {
                // Any failure to open or decode the asset clears the image.
                mImage.setImageDrawable(null);
            }
        } else {
            // Local paths and web addresses both go to the app's BitmapUtils.
            App.getInstance(getActivity()).getBitmapUtils().display(mImage, path);
        }
    }
}
