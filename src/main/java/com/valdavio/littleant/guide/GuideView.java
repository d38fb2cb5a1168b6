/*
 * Draws a shade over a whole activity window with a clear hole around one target view, and places
 * a hint view next to that hole. A Builder fills in the private fields, and show() attaches the
 * guide to the window's decor view. onLayout works out the hole from where the target sits and
 * positions the hint. dispatchDraw paints the shade before the children, so the hint stays on top.
 * The guide fills the window and is clickable, so taps land on it rather than on the screen below.
 */
package com.valdavio.littleant.guide;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * First-run guide: shades the whole window except a hole (ellipse or rectangle) around the target
 * view, and shows a custom hint view above or below the hole. A tap anywhere goes to the
 * OnClickCallback (hides the guide when there is none).
 */
public class GuideView extends FrameLayout {

    public enum Direction {TOP, BOTTOM}

    public enum MyShape {ELLIPSE, RECTANGULAR}

    public interface OnClickCallback {
        void onClickedGuideView();
    }

    /**
     * The shade color comes from setBgColor; a new Paint draws opaque black until then.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mHole = new RectF();
    private View mTarget;
    private View mCustom;
    private Direction mDirection = Direction.BOTTOM;
    private MyShape mShape = MyShape.ELLIPSE;
    private OnClickCallback mCallback;

    private GuideView(Context context) {
        super(context);
        setWillNotDraw(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onClickedGuideView();
                } else {
                    hide();
                }
            }
        });
    }

    public void show() {
        Context c = getContext();
        // Unwraps ContextWrapper layers until an Activity is found, since a wrapped or themed
        // context is not itself the activity.
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // Does nothing without an activity or when the guide is already attached, so repeated
        // calls add it only once.
        if (!(c instanceof Activity) || getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) ((Activity) c).getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cleared first, so a target with zero width (for example one not laid out yet) gives no
        // hole, and the hint is then centered.
        mHole.setEmpty();
        if (mTarget != null && mTarget.getWidth() > 0) {
            int[] me = new int[2];
            int[] it = new int[2];
            getLocationInWindow(me);
            mTarget.getLocationInWindow(it);
            float pad = 6 * getResources().getDisplayMetrics().density;
            // The target's position in this view's coordinates, grown by 6dp each way. A target at
            // window (100,200) of size 50x40, with density 2 and the guide at (0,0), gives a hole
            // of (88,188)-(162,252).
            mHole.set(it[0] - me[0] - pad, it[1] - me[1] - pad,
                    it[0] - me[0] + mTarget.getWidth() + pad, it[1] - me[1] + mTarget.getHeight() + pad);
        }
        if (mCustom != null) {
            int w = mCustom.getMeasuredWidth(), h = mCustom.getMeasuredHeight();
            int width = r - l, height = b - t;
            int left = (width - w) / 2, top = (height - h) / 2;
            if (!mHole.isEmpty()) {
                // Centered on the hole, then clamped to stay inside horizontally: width 1080, hint
                // 400 and hole center 100 give 100-200=-100, clamped to 0.
                left = Math.max(0, Math.min(width - w, (int) mHole.centerX() - w / 2));
                // BOTTOM puts the hint just under the hole; any other value, null included, puts
                // it just above. The vertical position is not clamped.
                top = mDirection == Direction.BOTTOM ? (int) mHole.bottom : (int) mHole.top - h;
            }
            mCustom.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mPath.reset();
        // With EVEN_ODD the hole lies inside two shapes and is left unfilled, which cuts it out of
        // the full-size rectangle.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!mHole.isEmpty()) {
            if (mShape == MyShape.ELLIPSE) {
                mPath.addOval(mHole, Path.Direction.CW);
            } else {
                mPath.addRect(mHole, Path.Direction.CW);
            }
        }
        canvas.drawPath(mPath, mPaint);
        super.dispatchDraw(canvas);
    }

    public static class Builder {
        private final GuideView mGuide;

        private Builder(Context context) {
            mGuide = new GuideView(context);
        }

        public static Builder newInstance(Context context) {
            return new Builder(context);
        }

        public Builder setTargetView(View target) {
            mGuide.mTarget = target;
            return this;
        }

        public Builder setCustomGuideView(View view) {
            // A view can have only one parent, so it is removed from its old one before being
            // added here.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mGuide.mCustom = view;
            mGuide.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return this;
        }

        public Builder setDirction(Direction direction) {
            mGuide.mDirection = direction;
            return this;
        }

        public Builder setShape(MyShape shape) {
            // Null keeps the current shape, which is ELLIPSE by default.
            if (shape != null) {
                mGuide.mShape = shape;
            }
            return this;
        }

        public Builder setBgColor(int color) {
            mGuide.mPaint.setColor(color);
            return this;
        }

        public Builder setOnclickListener(OnClickCallback callback) {
            mGuide.mCallback = callback;
            return this;
        }

        public GuideView build() {
            return mGuide;
        }
    }
}
