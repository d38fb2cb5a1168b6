// Working replacement for the floating action menu library: the button that opens and closes the menu.
package com.flask.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionToggleButton extends FloatingActionButton {
    private boolean on;
    private FloatingActionMenu menu;

    public FloatingActionToggleButton(Context context) {
        super(context);
    }

    public FloatingActionToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setMenu(FloatingActionMenu menu) {
        this.menu = menu;
    }

    public void toggle() {
        if (on) {
            toggleOff();
        } else {
            toggleOn();
        }
    }

    public void toggleOn() {
        setToggle(true);
    }

    public void toggleOff() {
        setToggle(false);
    }

    private void setToggle(boolean value) {
        on = value;
        animate().rotation(on ? 45 : 0).setDuration(150).start();
        if (menu != null) {
            menu.onToggle(on);
        }
    }
}
