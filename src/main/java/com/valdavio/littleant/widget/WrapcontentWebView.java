/*
 * Measures the page at its full height, as the list and grid here do with their rows, and routes
 * link taps through its own WebViewClient: by default a tapped URL goes to another app with
 * ACTION_VIEW, and after setOpenNewPage(false) the WebView loads it itself.
 */
package com.valdavio.littleant.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView as tall as its page, for question HTML inside lists and scroll views. Tapped links open
 * in the browser unless setOpenNewPage(false), then they load in place.
 */
public class WrapcontentWebView extends WebView {
    private boolean mOpenNewPage = true;

    public WrapcontentWebView(Context context) {
        super(context);
        init();
    }

    public WrapcontentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL in place.
                if (!mOpenNewPage) {
                    return false;
                }
                try {
                    // NEW_TASK lets this start an activity from a context that may not be an
                    // activity; if no app can open the URL the tap does nothing, and returning
                    // true still stops the in-place load.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });
    }

    public WebSettings getWebSettings() {
        return getSettings();
    }

    public void setOpenNewPage(boolean openNewPage) {
        mOpenNewPage = openNewPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
