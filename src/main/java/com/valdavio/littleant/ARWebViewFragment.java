/*
 * A Fragment that hosts an ARProgressWebView inside a pull-to-refresh layout, with an error panel
 * and a reload button. onCreateView builds the views, then onActivityCreated runs
 * onActivityPrepared, which configures settings, installs a WebViewClient and a WebChromeClient,
 * and loads the URL or byte data given to the constructor. The client callbacks share the isError
 * and isSuccess flags: an error swaps the web view for the error panel, and the next page finish
 * resets isError. Overridable methods such as hasBg, zoomAble, fullAble, hasProgress, refreshable,
 * shouldOverrideUrlLoading, onPageStarted, onPageFinished and beforeClear let subclasses change
 * this behaviour. mWeb is null before onCreateView and after onDestroy.
 */
package com.valdavio.littleant;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ARWebViewFragment extends Fragment {

    /**
     * Preferred over mData when both are set; onActivityPrepared loads it through loadWebUrl.
     */
    protected String mUrl;

    /**
     * A fixed placeholder, replaced by the page title unless that title looks like a URL.
     */
    protected String mTitle = "这是一个链接";
    protected ARProgressWebView mWeb;
    protected ExSwipeRefreshLayout mPulltorefresh;
    /**
     * Cleared at every page start; its first element is the cover that onCreateCover returns.
     */
    protected List<String> mImages = new ArrayList<String>();
    /**
     * Turned into text with new String(byte[]), which uses the platform default charset.
     */
    private byte[] mData;
    private View mErrorView;
    private boolean mIsErrorPage;
    private LinearLayout ll_error;
    /**
     * True only after a page finished with no error since the previous finish.
     */
    private boolean isSuccess = false;

    /**
     * A fragment the system re-creates uses this constructor, so mUrl and mData are then null and
     * onActivityPrepared loads nothing.
     */
    public ARWebViewFragment() {
    }

    public ARWebViewFragment(String url) {
        this.mUrl = url;
        Log.d("xgw2", "_" + mUrl);
    }

    public ARWebViewFragment(byte[] data) {
        this.mData = data;
    }

    protected boolean hasBg() {
        return false;
    }

    protected boolean zoomAble() {
        return false;
    }

    protected boolean shareAble() {
        return true;
    }

    public void autoRefresh() {
        reload();
    }

    public boolean isLoading() {
        // Reports true while no web view exists.
        return mWeb == null ? true : mWeb.isLoading();
    }

    public boolean hasProgress() {
        return true;
    }

    public boolean getIsError() {
        return isError;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mWeb, mPulltorefresh and ll_error already exist.
        onActivityPrepared(savedInstanceState);
    }

    protected void onActivityPrepared(Bundle bundle) {
        // Pull-to-refresh starts disabled; only the reload button turns it on.
        mPulltorefresh.setCanRefresh(false);
        mWeb.getSettings().setLoadWithOverviewMode(true);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setDatabaseEnabled(true);

        // getDir creates the private directory if it is absent, and its path becomes the app cache
        // location.
        String cacheDirPath = getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE)
                .getPath();
        Log.d("xgw2", "cacheDirPath::" + cacheDirPath);
        mWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWeb.getSettings().setAppCachePath(cacheDirPath);
        mWeb.getSettings().setAppCacheEnabled(true);
        // hasProgress returns true here, so the bar is shown unless a subclass overrides it.
        if (hasProgress()) {
            mWeb.setProgressVisiblity(true);
        } else {
            mWeb.setProgressVisiblity(false);
        }
        if (fullAble()) {
            mWeb.getSettings().setUseWideViewPort(true);

        }
        // Mixed-content mode exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            mWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWeb.getSettings().setDomStorageEnabled(true);
        if (zoomAble()) {
            mWeb.getSettings().setBuiltInZoomControls(true);
            mWeb.getSettings().setSupportZoom(true);
            mWeb.getSettings().setDisplayZoomControls(false);
        }
        mWeb.getSettings().setGeolocationEnabled(true);
        mWeb.setWebViewClient(new WebViewClient() {
            private boolean isFirst;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defers the decision to the fragment's overridable method.
                return ARWebViewFragment.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the refresh spinner, in case the load came from a pull.
                if (refreshable()) {
                    mPulltorefresh.setRefreshing(false);
                }
                // The subclass hook runs before the flags change, so getIsError inside it still
                // shows an error from this load.
                ARWebViewFragment.this.onPageFinished(view, url);
                // Example: an error sets isError; at finish isSuccess stays false, then isError is
                // reset for the next load.
                if (!isError) {
                    isSuccess = true;
                }
                isError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                isError = true;
                isSuccess = false;
                mWeb.setVisibility(View.GONE);
                ll_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // Every client-certificate request is cancelled, so no certificate is supplied.
                super.onReceivedClientCertRequest(view, request);
                Log.d("xgw2", "onReceivedClientCertRequest");
                request.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("xgw2", "onPageStarted");
                // Images are cleared before the subclass hook runs for the new page.
                mImages.clear();
                ARWebViewFragment.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d("xgw2", "onLoadResource");
            }
        });

        // ARProgressWebView stores this client and forwards to it, while progress stays with its
        // own wrapper.
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title.contains("http") || title.contains("www")) {
                    mTitle = "这是一个链接";
                } else {
                    mTitle = title;
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false leaves console messages to default handling.
                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // With no usable activity, location access is denied without a dialog.
                if (getActivity() == null || getActivity().isFinishing()) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // The dialog shows only the origin and cannot be dismissed without a choice; both
                // answers pass false for retain, so the page asks again next time.
                new AlertDialog.Builder(getActivity())
                        .setMessage(origin)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are cancelled and reported as handled, so no dialog appears.
                result.cancel();
                return true;
            }
        });
        // Runs the subclass hook, then loads the URL or else the data; when both are null nothing
        // loads.
        beforeClear();
        if (mUrl != null) {
            loadWebUrl(mUrl);
        } else if (mData != null) {
            loadData(new String(mData));
        }
        Log.e("webdebug","mUrl:"+mUrl);
    }

    protected boolean fullAble() {
        return false;
    }

    public void loadWebUrl(String mUrl) {
        if (mUrl != null && mUrl.startsWith("www.")) {
            mUrl = ("http://" + mUrl);
        }
        loadUrl(mUrl);
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mTitle == null) {
            return false;
        } else {
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                if (scheme != null && !"http".equals(scheme) && !"rtmp".equals(scheme) && !"www".equals(scheme)
                        && !"https".equals(scheme) && !"weixin://".equals(scheme) && !"mqq://".equals(scheme)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    protected void addJavascriptInterface(Object addJs, String name) {
        mWeb.addJavascriptInterface(addJs, name);
    }

    public void loadData(String data) {
        // A null base URL means relative links in the data have no page address to resolve
        // against.
        mWeb.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    public void loadUrl(String url) {
        mWeb.loadUrl(url);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return onCreateContentView(inflater, container);
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching; the container supplies layout parameters only.
        ViewGroup r = (ViewGroup) inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_webview_layout, container, false);
        mPulltorefresh = (ExSwipeRefreshLayout) r.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
        // The web view is built in code and added at index 0 of the refresh layout.
        mWeb = new ARProgressWebView(inflater.getContext());
        mWeb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (hasBg()) {
            mWeb.setBackgroundColor(getResources().getColor(com.valdavio.littleant.teacher.R.color.main_bg_color));
        }
        ll_error = (LinearLayout) r.findViewById(com.valdavio.littleant.teacher.R.id.ll_error);
        tv_reload = (TextView) r.findViewById(com.valdavio.littleant.teacher.R.id.tv_reload);
        // Hides the error panel, shows the page again, enables pull-to-refresh and reloads.
        tv_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_error.setVisibility(View.GONE);
                mWeb.setVisibility(View.VISIBLE);
                mPulltorefresh.setCanRefresh(true);
                reload();
            }
        });
        mPulltorefresh.addView(mWeb, 0);

        return r;
    }

    /**
     * Set by onReceivedError and cleared by onPageFinished in the client above.
     */
    private boolean isError = false;
    private boolean isFinishWeb = true;
    private TextView tv_reload;

    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    protected void onPageFinished(WebView view, String url) {
    }

    public boolean refreshable() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops loading, removes child views including the progress bar, destroys the view and
        // drops the reference.
        mWeb.stopLoading();
        mWeb.removeAllViews();
        mWeb.destroy();
        mWeb = null;
    }

    public boolean canGoBack() {
        // Always false unless a subclass makes isNeedWebGoBack return true.
        return isNeedWebGoBack() ? mWeb.canGoBack() : false;
    }

    public boolean isNeedWebGoBack() {
        return false;
    }

    public void goBack() {

        mWeb.goBack();
        mWeb.requestLayout();
        mWeb.invalidate();

    }

    public String onCreateCover() {
        String cover = "";
        // Returns an empty string when no image was recorded.
        if (mImages.size() > 0) {
            cover = mImages.get(0);
        }
        return cover;
    }

    public void reload() {
        // Layout and redraw are requested along with the reload.
        mWeb.reload();
        mWeb.requestLayout();
        mWeb.invalidate();
    }

    public boolean canBack() {
        return true;
    }

    public void execute(String command) {
        // Runs script through a javascript: URL; execute("f()") loads "javascript:f()".
        loadUrl("javascript:" + command);
    }

    public static final int SELECT_PHOTOS = 0x1f;

    /**
     * An empty hook, called just before the first load.
     */
    public void beforeClear() {
    }

}
