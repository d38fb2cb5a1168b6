/*
 * Downloads a page on a background thread and extracts its title. getAllHtml runs load on a new
 * thread and posts the result to the main looper; getTitle is synchronous and is usually given
 * that HTML. load takes the charset from the Content-Type header, otherwise from a charset= in the
 * first 2048 bytes of the body, and otherwise uses UTF-8.
 */
package com.valdavio.littleant.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a web page over HTTP and reads its title (for links shared into the app).
 */
public class HtmlUtil {

    public interface OnAllhtml {
        void getAll(String html);
    }

    public interface OnGetTitle {
        void getTitle(String title);
    }

    /**
     * Captures the name after charset=, with an optional quote, so it matches both the header form
     * and the meta-tag form.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets the title span several lines, and the lazy match stops at the first closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Loads the page in the background and hands its HTML ("" on failure) to the main thread. */
    public static void getAllHtml(final String url, final OnAllhtml callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String html = load(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread even when loading failed, and then receives "".
                        callback.getAll(html);
                    }
                });
            }
        }).start();
    }

    /** The text of the page's title element, or "" when it has none. */
    public static void getTitle(String html, OnGetTitle callback) {
        Matcher m = TITLE.matcher(html == null ? "" : html);
        // Html.fromHtml decodes entities such as &amp; and drops any tags inside the title.
        String title = m.find() ? Html.fromHtml(m.group(1)).toString().trim() : "";
        callback.getTitle(title);
    }

    private static String load(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads the whole response body into memory before choosing a charset.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] body = out.toByteArray();
            String charset = "UTF-8";
            Matcher m = CHARSET.matcher(conn.getContentType() == null ? "" : conn.getContentType());
            // ISO-8859-1 maps every byte to one char and never fails, so ASCII markup such as a
            // meta charset can be found before the real charset is known.
            Matcher meta = CHARSET.matcher(new String(body, 0, Math.min(body.length, 2048), "ISO-8859-1"));
            if (m.find()) {
                charset = m.group(1);
            } else if (meta.find()) {
                charset = meta.group(1);
            }
            // An unknown charset name throws here and is caught below, giving "".
            return new String(body, charset);
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
