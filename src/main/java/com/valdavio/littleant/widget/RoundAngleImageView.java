/*
 * Clips the image's drawing to a rectangle with 8 dp rounded corners covering the whole view.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with rounded corners (8 dp).
 */
public class RoundAngleImageView extends ImageView {
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public RoundAngleImageView(Context context) {
        super(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = 8 * getResources().getDisplayMetrics().density;
        mRect.set(0, 0, getWidth(), getHeight());
        // The path is rebuilt on every draw so it follows the current size, e.g. a 100 by 60 px
        // view at density 2 gets 16 px corner radii.
        mPath.reset();
        mPath.addRoundRect(mRect, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
