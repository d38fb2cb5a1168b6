/*
 * A handwriting screen. onCreateContentView stacks a white FrameLayout board, an optional picture
 * loaded from the save folder, and a full-size PaintView on top. PaintView records each finger
 * stroke as a Path and redraws all of them. Tapping the Save right text hands the whole board to
 * createViewBitmap and passes the result to saveBitmap under the same uuid used to load the
 * picture, then closes. mVid only changes the title.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 记笔记：在白页上，或在打开者存下的截图（保存目录/uuid.jpg）上手写；保存时把笔记存回这张图。
 */
@SuppressLint("ValidFragment")
public class NotesFragment extends BaseFragment implements View.OnClickListener {

    private final String mUUID;
    private final Long mVid;
    /**
     * When true, any existing picture for this uuid is ignored and writing starts on white.
     */
    private final boolean mBlank;
    private FrameLayout mBoard;

    public NotesFragment(String uuid, boolean blank) {
        this(uuid, null, blank);
    }

    /**
     * vid：课堂里记的笔记所属的课堂。
     */
    public NotesFragment(String uuid, Long vid, boolean blank) {
        mUUID = uuid;
        mVid = vid;
        mBlank = blank;
    }

    @Override
    public String getTitle(Context context) {
        return mVid != null ? "课堂笔记" : "笔记";
    }

    /**
     * Returning false turns off the base fragment's note-taking hook on this screen.
     */
    @Override
    protected boolean hasCreateNotes() {
        return false;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        mBoard = new FrameLayout(ctx);
        mBoard.setBackgroundColor(Color.WHITE);
        // The picture is looked up as <save folder>/<uuid>.jpg. For example, uuid "ab" gives
        // "ab.jpg".
        File shot = new File(App.getSaveFolder(), mUUID + ".jpg");
        // A missing file also gives a plain white board, even when blank is false.
        if (!mBlank && shot.exists()) {
            ImageView image = new ImageView(ctx);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(BitmapFactory.decodeFile(shot.getAbsolutePath()));
            mBoard.addView(image, new FrameLayout.LayoutParams(-1, -1));
        }
        // Added last, so it lies above the picture and receives touches first.
        mBoard.addView(new PaintView(ctx), new FrameLayout.LayoutParams(-1, -1));
        return mBoard;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        setRightText("保存");
        getRightText().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The whole board is captured, so the background, the picture and the strokes end up in
        // one bitmap.
        saveBitmap(createViewBitmap(mBoard), mUUID);
        ToastUtils.getInstance(getActivity()).show("笔记已保存");
        finish();
    }

    /**
     * 手指写字的画板。
     */
    private static class PaintView extends View {
        /**
         * One Path per stroke, kept for the view's lifetime and all redrawn on every onDraw.
         */
        private final List<Path> mPaths = new ArrayList<Path>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PaintView(Context context) {
            super(context);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width is 4dp. For example, density 3.0 gives 12px.
            mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new path and MOVE extends the newest one. Other actions add nothing
            // but still trigger a redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                mPaths.add(path);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && !mPaths.isEmpty()) {
                mPaths.get(mPaths.size() - 1).lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Path path : mPaths) {
                canvas.drawPath(path, mPaint);
            }
        }
    }
}
