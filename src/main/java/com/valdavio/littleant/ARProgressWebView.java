/*
 * A WebView that draws its own page-load progress bar as a child view, hides it with a fade once
 * progress reaches 100, and then tells an optional page-load listener. In the constructor the
 * platform's chrome-client slot is filled with an inner client, and setWebChromeClient only stores
 * the caller's client in chromeClient. Each callback the inner client overrides is forwarded to
 * that stored client, except progress changes, which are handled only here. Scrolling moves the
 * bar along with the scroll offset and reports top or end of page to an optional scroll listener.
 * The isVisiblity flag, set by setProgressVisiblity, decides whether the bar may reappear when a
 * new load starts.
 */
package com.valdavio.littleant;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

@SuppressWarnings("deprecation")
public class ARProgressWebView extends WebView {
    /**
     * The caller's client, or null until setWebChromeClient is called; every forwarder checks for
     * null, and the boolean ones then return false, meaning the event was not handled.
     */
    private WebChromeClient chromeClient;

    /**
     * Placed with AbsoluteLayout params, because WebView is an AbsoluteLayout and positions child
     * views in content coordinates.
     */
    private ProgressBar progressbar;
    private OnPageLoadListener onPageLoadListener;
    /**
     * Remembered across page loads; onProgressChanged reads it when a new load begins after the
     * bar was hidden.
     */
    private boolean isVisiblity = true;

    public void setOnPageLoadListener(OnPageLoadListener onPageLoadListener) {
        this.onPageLoadListener = onPageLoadListener;
    }

    public ARProgressWebView(Context context) {
        super(context);
        // The horizontal style attribute gives the determinate bar that setProgress drives below.
        progressbar = new CircularProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is as wide as the parent, dp_3_4 pixels tall, and starts at x 0, y 0.
        int dp_3_4 = getResources().getDimensionPixelSize(com.keyboard.view.R.dimen.dp_3_4);
        android.widget.AbsoluteLayout.LayoutParams lp = new android.widget.AbsoluteLayout.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT, dp_3_4, 0,
                0);
        progressbar.setLayoutParams(lp);
        // getDrawable(int) is the deprecated form, which the class-level SuppressWarnings covers.
        Drawable d = context.getResources().getDrawable(com.valdavio.littleant.teacher.R.drawable.webvew_loading);//这里是自定义Drawable
        progressbar.setProgressDrawable(d);

        // Added as a child, so the bar is drawn over the page content.
        addView(progressbar);
        
        // super is required here: the overridden setWebChromeClient would store this wrapper in
        // chromeClient, and every forwarder would then call itself until the stack overflows.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                if (chromeClient != null) {
                    chromeClient.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
                }
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                long estimatedDatabaseSize,
                                                long totalQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                if (chromeClient != null) {
                    chromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota,
                            quotaUpdater);
                }
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                if (chromeClient != null) {
                    chromeClient.onConsoleMessage(message, lineNumber, sourceID);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (chromeClient != null) {
                    chromeClient.onShowCustomView(view, callback);
                }
            }

            @TargetApi(14)
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                if (chromeClient != null) {
                    chromeClient.onShowCustomView(view, requestedOrientation, callback);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false when no client is stored leaves the event to WebView's default
                // handling.
                return chromeClient == null ? false : chromeClient.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return chromeClient == null ? false : chromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return chromeClient == null ? false : chromeClient.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return chromeClient == null ? false : chromeClient.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return chromeClient == null ? false : chromeClient.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return chromeClient == null ? false : chromeClient.onJsPrompt(view, url, message, defaultValue, result);
            }

            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return chromeClient == null ? false : chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (chromeClient != null) {
                    chromeClient.onCloseWindow(window);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                if (chromeClient != null) {
                    chromeClient.onGeolocationPermissionsHidePrompt();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (chromeClient != null) {
                    chromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (chromeClient != null) {
                    chromeClient.onHideCustomView();
                }
            }

            @TargetApi(21)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (chromeClient != null) {
                    chromeClient.onPermissionRequest(request);
                }
            }

            @TargetApi(21)
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (chromeClient != null) {
                    chromeClient.onPermissionRequestCanceled(request);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At completion the bar is set full, hidden, and given a 400 ms fade from opaque
                // to transparent; clearAnimation drops any fade still running. The listener fires
                // on every report of 100 or more.
                if (newProgress >= 100) {
                    progressbar.setProgress(100);
                    AlphaAnimation aa = new AlphaAnimation(1f, 0f);
                    progressbar.setVisibility(View.GONE);
                    aa.setDuration(400);
                    progressbar.clearAnimation();
                    progressbar.startAnimation(aa);
                    if (onPageLoadListener != null) onPageLoadListener.onPageLoaded();
                } else {
                    // Visibility is reconsidered only when the bar is GONE, as after a finished
                    // load. For example, after setProgressVisiblity(false), a new load at 10 keeps
                    // the bar hidden but still records 10.
                    if (progressbar.getVisibility() == View.GONE) {
                        if (isVisiblity)
                            progressbar.setVisibility(View.VISIBLE);
                        else
                            progressbar.setVisibility(View.GONE);
                    }

                    progressbar.setProgress(newProgress);
                }
                // This is WebChromeClient's own default; the stored client's onProgressChanged is
                // never called.
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                if (chromeClient != null) {

                    chromeClient.onReceivedIcon(view, icon);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (chromeClient != null) {
                    chromeClient.onReceivedTitle(view, title);
                }
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                if (chromeClient != null) {
                    chromeClient.onReceivedTouchIconUrl(view, url, precomposed);
                }
            }

            @Override
            public void onRequestFocus(WebView view) {
                if (chromeClient != null) {
                    chromeClient.onRequestFocus(view);
                }
            }

            @Override
            public boolean onJsTimeout() {
                return chromeClient == null ? false : chromeClient.onJsTimeout();
            }
        });
    }

    /**
     * Only records the client; the wrapper installed in the constructor stays the real chrome
     * client and forwards to it.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.chromeClient = client;
    }


    /**
     * onPageEnd or onPageTop fires first when its condition holds, then onScrollChanged fires on
     * every scroll.
     */
    public static interface OnScrollChangeListener {
        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Also assignable through setOnScrollChangeListener; null disables all three callbacks.
     */
    public OnScrollChangeListener listener;


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // keep the progress bar pinned to the visible top edge
        android.widget.AbsoluteLayout.LayoutParams lp = (android.widget.AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
        // Scroll offsets equal the visible top-left in content coordinates; after scrolling down
        // 500 px, t is 500 and the bar sits at y 500.
        lp.x = l;
        lp.y = t;
        progressbar.setLayoutParams(lp);

        // The bar is moved before the superclass and listeners see the scroll.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Content height is in CSS pixels and is scaled to view pixels with the deprecated
            // getScale. For example, 2000 at scale 1.5 gives 3000, so an 800 px tall view reaches
            // the end at scrollY 2200.
            float contentHeight = getContentHeight() * getScale();
            // End is tested first, so on a page shorter than the view, scrollY 0 reports onPageEnd
            // and never onPageTop.
            if (getHeight() + getScrollY() >= contentHeight) {
                listener.onPageEnd(l, t, oldl, oldt);
            } else if (getScrollY() == 0) {
                listener.onPageTop(l, t, oldl, oldt);
            }
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }
    public static interface OnPageLoadListener {
        void onPageLoaded();
    }

    /**
     * Derived from the bar's visibility, so with progress display switched off this returns false
     * even while a page loads.
     */
    public boolean isLoading() {
        return progressbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Changes the bar at once and stores the choice for later loads.
     */
    public void setProgressVisiblity(boolean isVisiblity) {
        progressbar.setVisibility(isVisiblity ? View.VISIBLE : View.GONE);
        this.isVisiblity = isVisiblity;
    }

}
