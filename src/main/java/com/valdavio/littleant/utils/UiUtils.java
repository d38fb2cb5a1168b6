package com.valdavio.littleant.utils;

import com.valdavio.littleant.App;

/**
 * The application object, for code without a Context at hand.
 */
public class UiUtils {

    public static App getContext() {
        return App.getContext();
    }
}
