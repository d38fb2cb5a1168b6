// Working replacement for xUtils 2 BitmapDisplayConfig: the size a bitmap was decoded for.
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
    public final int maxWidth;
    public final int maxHeight;

    public BitmapDisplayConfig(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }
}
