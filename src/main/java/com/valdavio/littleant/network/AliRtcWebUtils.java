/*
 * Runs a GET request on its own thread and hands the outcome to a callback on the main thread.
 * doGet first routes the url through onServer, which swaps in the configured service URL when the
 * paths match, and then appends the URL-encoded parameters. A worker thread reads the body, from
 * the error stream for codes of 400 and above, and posts exactly one of onSuccess or onError
 * through the main-looper Handler. One lazily created instance serves all callers.
 */
package com.valdavio.littleant.network;

import android.os.Handler;
import android.os.Looper;

import com.valdavio.littleant.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET requests to the RTC login and push-relay services. Their fixed hosts in the code are replaced
 * by App's server setting (App.RTC_LOGIN_URL, App.PUSH_RELAY_URL, matched by path). The callback
 * runs on the main thread.
 */
public class AliRtcWebUtils {

    public interface HttpCallBack {
        void onError(String error);

        void onSuccess(String result);
    }

    private static AliRtcWebUtils sInstance;
    /**
     * Bound to the main looper, so runnables posted from the worker thread run on the UI thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized AliRtcWebUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AliRtcWebUtils();
        }
        return sInstance;
    }

    /** The service URL of the server setting whose path url ends with, else url itself. */
    private static String onServer(String url) {
        for (String u : new String[]{App.RTC_LOGIN_URL, App.PUSH_RELAY_URL}) {
            int p = u == null || u.indexOf("://") < 0 ? -1 : u.indexOf('/', u.indexOf("://") + 3);
            // Matching is by suffix, so a url carrying a query string after the path does not
            // match and is used unchanged.
            if (p > 0 && url.endsWith(u.substring(p))) {
                return u;
            }
        }
        return url;
    }

    public void doGet(String url, Map<String, String> params, final HttpCallBack callBack) {
        final StringBuilder full = new StringBuilder(onServer(url));
        try {
            // The first parameter starts with '?', or with '&' when the url already has a query.
            char sep = full.indexOf("?") < 0 ? '?' : '&';
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // A null value drops the whole pair, key included. A null params map adds
                    // nothing.
                    if (e.getValue() != null) {
                        // Both key and value are form-encoded, so "a b" becomes "a+b".
                        full.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                        sep = '&';
                    }
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        // A new thread is started for each call, which keeps the network I/O off the main thread,
        // where Android forbids it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(full.toString()).openConnection();
                    // Connecting or reading for longer than 15 seconds throws, and the catch below
                    // turns that into onError.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    int code = conn.getResponseCode();
                    // getErrorStream can return null, which is why the read loop checks in for
                    // null.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    conn.disconnect();
                    String body = new String(out.toByteArray(), "UTF-8");
                    // Example: a 404 with body "no" gives the error "HTTP 404 no" and a null
                    // result. Any code below 400 counts as success, even with an empty body.
                    error = code < 400 ? null : "HTTP " + code + " " + body;
                    result = code < 400 ? body : null;
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so err is never
                    // null here and onError still fires.
                    error = String.valueOf(e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Copied into final locals so the posted anonymous Runnable can capture them.
                final String r = result;
                final String err = error;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed: the request still runs and its result is
                        // discarded.
                        if (callBack == null) {
                            return;
                        }
                        if (err == null) {
                            callBack.onSuccess(r);
                        } else {
                            callBack.onError(err);
                        }
                    }
                });
            }
        }, "AliRtcWebUtils").start();
    }
}
