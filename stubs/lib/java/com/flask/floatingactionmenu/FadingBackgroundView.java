// Working replacement for the floating action menu library: the dimmed backdrop shown while the menu is open.
package com.flask.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FadingBackgroundView extends View {

    public FadingBackgroundView(Context context) {
        this(context, null);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x99000000);
        setVisibility(GONE);
        setClickable(true);
    }

    void fade(boolean show) {
        if (show) {
            setAlpha(0f);
            setVisibility(VISIBLE);
            animate().alpha(1f).setDuration(150).setListener(null).start();
        } else {
            setVisibility(GONE);
        }
    }
}
