// Working replacement for the floating action menu library: a vertical group of FloatingActionButtons
// whose toggle button shows or hides the other buttons (and the fading backdrop); every click is
// reported to the OnFloatingActionMenuSelectedListener.
package com.flask.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionMenu extends LinearLayout {
    private FadingBackgroundView fadingBackgroundView;
    private OnFloatingActionMenuSelectedListener listener;
    private FloatingActionToggleButton toggle;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof FloatingActionButton)) {
                continue;
            }
            final FloatingActionButton fab = (FloatingActionButton) child;
            if (fab instanceof FloatingActionToggleButton) {
                toggle = (FloatingActionToggleButton) fab;
                toggle.setMenu(this);
            } else {
                fab.setVisibility(GONE);
            }
            fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fab == toggle) {
                        toggle.toggle();
                    }
                    if (listener != null) {
                        listener.onFloatingActionMenuSelected(fab);
                    }
                }
            });
        }
    }

    public void setFadingBackgroundView(FadingBackgroundView view) {
        fadingBackgroundView = view;
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggle != null) {
                    toggle.toggleOff();
                }
            }
        });
    }

    public void setOnFloatingActionMenuSelectedListener(OnFloatingActionMenuSelectedListener listener) {
        this.listener = listener;
    }

    void onToggle(boolean open) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FloatingActionButton && child != toggle) {
                child.setVisibility(open ? VISIBLE : GONE);
            }
        }
        if (fadingBackgroundView != null) {
            fadingBackgroundView.fade(open);
        }
    }
}
