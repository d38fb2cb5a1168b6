package com.valdavio.littleant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay for cutting a part of the screen: everything outside the dragged rectangle is dimmed
 * and the rectangle is outlined. The owner feeds the drag corners through setSeat; the sign flag
 * tells the owner's touch handler to let touches through.
 */
public class ExCutView extends View {
    private final Paint mShade = new Paint();
    private final Paint mFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mStartX, mStartY, mEndX, mEndY;
    private boolean mSign;

    public ExCutView(Context context) {
        this(context, null);
    }

    public ExCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShade.setColor(Color.argb(90, 0, 0, 0));
        mFrame.setColor(Color.parseColor("#3DA9F5"));
        mFrame.setStyle(Paint.Style.STROKE);
        mFrame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** The corners of the dragged rectangle, in this view's coordinates (any order). */
    public void setSeat(int startX, int startY, int endX, int endY) {
        mStartX = startX;
        mStartY = startY;
        mEndX = endX;
        mEndY = endY;
    }

    public void setSign(boolean sign) {
        mSign = sign;
    }

    public boolean isSign() {
        return mSign;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int l = Math.min(mStartX, mEndX), r = Math.max(mStartX, mEndX);
        int t = Math.min(mStartY, mEndY), b = Math.max(mStartY, mEndY);
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, t, mShade);
        canvas.drawRect(0, b, w, h, mShade);
        canvas.drawRect(0, t, l, b, mShade);
        canvas.drawRect(r, t, w, b, mShade);
        if (r > l && b > t) {
            canvas.drawRect(l, t, r, b, mFrame);
        }
    }
}
