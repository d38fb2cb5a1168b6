/*
 * Builds a WebView inside a pull-to-refresh layout with a thin progress bar on top, with loading
 * behaviour driven by overridable switches such as hasProgress, refreshable, hasLoading,
 * shareAble, fullAble and isCanShouldOverride. The first load is posted to run after
 * onActivityPrepared, so bridges that subclasses register have already been added, and mStarted
 * makes that load happen once. Page events keep mLoading, the progress bar and the refresh spinner
 * in step, and loadUrl moves to the main thread when called from elsewhere. The "phone"
 * JSInterface is kept so responseJSCallBack can answer the page. onDestroy detaches, destroys and
 * clears the WebView, after which the null checks make WebView calls do nothing.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valdavio.littleant.javascript.inf.JSInterface;

/**
 * 网页界面：打开 URL（有 post 数据时用 POST），网页可通过名为 "phone" 的 JSInterface 调用原生，
 * 返回键先在网页历史里后退。可下拉刷新、顶部进度条；标题栏右侧菜单可刷新、用浏览器打开、
 * 复制链接、记笔记。没有自定义标题时显示网页标题。
 */
@SuppressLint({"ValidFragment", "SetJavaScriptEnabled"})
public class WebViewFragment extends PagerItemFragment {

    /**
     * 要打开的地址；子类可在 super.onActivityPrepared 之前改它。
     */
    protected String mUrl;
    // POST body; when it is non-null, the first load uses postUrl with mUrl instead of loadUrl.
    private byte[] mPostData;
    private WebView mWebView;
    private SwipeRefreshLayout mRefreshLayout;
    private ProgressBar mProgress;
    private JSInterface mJsInterface;
    // True between onPageStarted and onPageFinished; read by isLoading.
    private boolean mLoading;
    // Set on the first load so that a second run of the posted task does not load the page again.
    private boolean mStarted;

    public WebViewFragment(String url) {
        mUrl = url;
    }

    /**
     * 以 POST 方式打开 mUrl，请求体为 postData。
     */
    public WebViewFragment(byte[] postData) {
        // This constructor leaves mUrl null, so nothing loads unless a subclass assigns mUrl
        // before the posted first load runs.
        mPostData = postData;
    }

    /**
     * 是否显示顶部加载进度条。
     */
    public boolean hasProgress() {
        return true;
    }

    /**
     * 是否可下拉刷新。
     */
    public boolean refreshable() {
        return true;
    }

    /**
     * true：网页里点的同站 http 链接在本界面内打开（其他链接交给系统）；false：交给 WebView 自己处理。
     */
    public boolean isCanShouldOverride() {
        return true;
    }

    /**
     * 加载网页时是否显示加载对话框。
     */
    protected boolean hasLoading() {
        return false;
    }

    /**
     * 标题栏右侧是否有网页菜单（刷新、浏览器打开、复制链接）。
     */
    protected boolean shareAble() {
        return true;
    }

    /**
     * 网页是否按宽视口铺满显示。
     */
    protected boolean fullAble() {
        return false;
    }

    /**
     * 注册为 "phone" 的桥；默认只有通用方法的 JSInterface。
     */
    protected JSInterface onCreateJsInterface() {
        return new JSInterface(this);
    }

    /**
     * 网页加载完成时调用。
     */
    public void onPageLoaded() {
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        FrameLayout root = new FrameLayout(ctx);
        mRefreshLayout = new SwipeRefreshLayout(ctx);
        // Disabling the layout turns off the pull gesture, but autoRefresh still reloads.
        mRefreshLayout.setEnabled(refreshable());
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        mWebView = new WebView(ctx);
        // -1 is MATCH_PARENT: the WebView fills the refresh layout, which fills the root.
        mRefreshLayout.addView(mWebView, new ViewGroup.LayoutParams(-1, -1));
        root.addView(mRefreshLayout, new FrameLayout.LayoutParams(-1, -1));
        mProgress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        mProgress.setVisibility(View.GONE);
        // The bar is 3 dp tall converted to pixels, so a density of 2.0 gives 6 px. It is added
        // after the refresh layout so it draws on top.
        root.addView(mProgress, new FrameLayout.LayoutParams(-1, (int) (3 * ctx.getResources().getDisplayMetrics().density)));

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(fullAble());
        settings.setLoadWithOverviewMode(fullAble());
        // Compatibility mode lets a secure page load some insecure subresources, as the platform
        // decides.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself.
                if (!isCanShouldOverride() || url == null) {
                    return false;
                }
                // Same-host http or https links load in place. Anything else, such as another host
                // or a non-http scheme, goes to the system through ACTION_VIEW, with a toast if no
                // app can open it.
                if ((url.startsWith("http://") || url.startsWith("https://")) && isSameHost(url)) {
                    view.loadUrl(url);
                } else if (getActivity() != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "无法打开此链接", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returns true in both branches, so the WebView never navigates on its own here;
                // when the fragment is detached, the link is dropped.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoading = true;
                if (hasLoading()) {
                    showLoadingDialog();
                }
                if (hasProgress()) {
                    mProgress.setProgress(0);
                    mProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading = false;
                if (hasLoading()) {
                    dismissLoadingDialog();
                }
                // The bar is hidden whatever hasProgress returns, and this also ends the spinner
                // started by a pull or by autoRefresh.
                mProgress.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);
                onPageLoaded();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title is used only while the fragment has no title of its own, so a
                // title set by the caller is kept.
                if (getActivity() != null && TextUtils.isEmpty(getTitle(getActivity())) && title != null) {
                    setTitle(title);
                }
            }
        });
        return root;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        super.onActivityPrepared(savedInstanceState);
        // The default bridge is registered before the posted first load, so the page can call
        // "phone" during that load.
        addJavascriptInterface(onCreateJsInterface(), "phone");
        // The menu button needs both shareAble and an action bar. getRightLogo can still return
        // null, hence the check.
        if (shareAble() && hasActionBar()) {
            setRightLogo(android.R.drawable.ic_menu_more);
            if (getRightLogo() != null) {
                getRightLogo().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPageMenu(v);
                    }
                });
            }
        }
        // 排到本轮之后再打开，子类在 super 之后注册的桥也能在第一次加载时用上
        post(new Runnable() {
            @Override
            public void run() {
                // An empty mUrl means nothing loads; mStarted stops a second load.
                if (!mStarted && mWebView != null && !TextUtils.isEmpty(mUrl)) {
                    mStarted = true;
                    if (mPostData != null) {
                        mWebView.postUrl(mUrl, mPostData);
                    } else {
                        mWebView.loadUrl(mUrl);
                    }
                }
            }
        });
    }

    private boolean isSameHost(String url) {
        // A link counts as same-site when its host equals mUrl's host or App.MOBILE_DOMAIN,
        // ignoring case. A link with no host never matches, and when mUrl is null only
        // MOBILE_DOMAIN matches.
        String host = Uri.parse(url).getHost();
        String own = mUrl == null ? null : Uri.parse(mUrl).getHost();
        return host != null && (host.equalsIgnoreCase(own) || host.equalsIgnoreCase(App.MOBILE_DOMAIN));
    }

    private void showPageMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        // Item ids 1 to 4 are matched in the click listener; the notes item is added only when
        // hasCreateNotes returns true.
        menu.getMenu().add(Menu.NONE, 1, 0, "刷新");
        menu.getMenu().add(Menu.NONE, 2, 1, "用浏览器打开");
        menu.getMenu().add(Menu.NONE, 3, 2, "复制链接");
        if (hasCreateNotes()) {
            menu.getMenu().add(Menu.NONE, 4, 3, "记笔记");
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Acts on the page currently shown, which may differ from mUrl after navigation,
                // and falls back to mUrl once the WebView is destroyed.
                String url = mWebView == null ? mUrl : mWebView.getUrl();
                if (item.getItemId() == 1) {
                    autoRefresh();
                } else if (item.getItemId() == 2 && url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "没有可用的浏览器", Toast.LENGTH_SHORT).show();
                    }
                } else if (item.getItemId() == 3 && url != null) {
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("url", url));
                    Toast.makeText(getActivity(), "链接已复制", Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == 4) {
                    showNoteDialog();
                }
                // Consumes every click, including browser or copy when no URL is known.
                return true;
            }
        });
        menu.show();
    }

    /**
     * 向网页注册一个 Java 对象；JSInterface 会得到这个 WebView 以便回调网页。
     */
    protected void addJavascriptInterface(Object itf, String name) {
        // Calls made before onCreateContentView or after onDestroy are dropped.
        if (mWebView == null || itf == null) {
            return;
        }
        if (itf instanceof JSInterface) {
            ((JSInterface) itf).setWebView(mWebView);
            // Only the bridge named "phone" becomes the target of responseJSCallBack; a later
            // "phone" registration replaces the earlier one.
            if ("phone".equals(name)) {
                mJsInterface = (JSInterface) itf;
            }
        }
        mWebView.addJavascriptInterface(itf, name);
    }

    /**
     * 回复网页最近一次等待回调的调用（如 "refresh"）。
     */
    public void responseJSCallBack(String response) {
        if (mJsInterface != null) {
            mJsInterface.responseCallBack(response);
        }
    }

    public void loadUrl(final String url) {
        if (mWebView == null || url == null) {
            return;
        }
        // WebView must be used from the main thread, so other threads post the load to the view's
        // queue. The posted task re-checks mWebView in case onDestroy ran first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mWebView.loadUrl(url);
        } else {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebView != null) {
                        mWebView.loadUrl(url);
                    }
                }
            });
        }
    }

    /**
     * 在网页里执行一段脚本。
     */
    public void execute(String script) {
        // Runs as a javascript: URL through loadUrl, so it also works from other threads; for
        // example, "f()" becomes "javascript:f()".
        loadUrl("javascript:" + script);
    }

    public void reload() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * 显示刷新圈并重新加载。
     */
    public void autoRefresh() {
        if (mRefreshLayout != null && refreshable()) {
            // The spinner shows only if pulling is enabled. The reload happens either way, and
            // onPageFinished hides the spinner.
            mRefreshLayout.setRefreshing(true);
        }
        reload();
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    @Override
    public boolean back() {
        // Back first walks the web history; only at its start does the base class handle back.
        if (canGoBack()) {
            goBack();
            return true;
        }
        return super.back();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The WebView is removed from its parent before destroy, and the field is cleared so
            // later calls fall into the null checks.
            if (mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }
}
