/*
 * Draws a percentage as a ring: a full grey circle as the track, then a green round-capped arc
 * over it whose sweep is the percentage times 3.6 degrees. setPercent clamps the value and calls
 * invalidate, so onDraw repaints with it.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage (e.g. a question's correct rate): grey track, green arc clockwise
 * from the top.
 */
public class PercentLemon extends View {
    private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mPercent;

    public PercentLemon(Context context) {
        this(context, null);
    }

    public PercentLemon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both strokes are 4 dp, converted to pixels with the screen density, e.g. 8 px at density
        // 2.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mTrack.setStyle(Paint.Style.STROKE);
        mTrack.setStrokeWidth(stroke);
        mTrack.setColor(Color.parseColor("#E5E5E5"));
        mArc.setStyle(Paint.Style.STROKE);
        mArc.setStrokeWidth(stroke);
        mArc.setStrokeCap(Paint.Cap.ROUND);
        mArc.setColor(Color.parseColor("#5CC27E"));
    }

    /** 0 to 100; values outside are clamped. */
    public void setPercent(float percent) {
        mPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so the oval is inset by half the stroke width to keep
        // the ring inside the largest centred square.
        float half = mTrack.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        mOval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawOval(mOval, mTrack);
        // -90 degrees starts at the top; e.g. 25 percent sweeps 90 degrees clockwise to three
        // o'clock.
        canvas.drawArc(mOval, -90, mPercent * 3.6f, false, mArc);
    }
}
