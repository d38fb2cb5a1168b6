// Working replacement for xUtils 2 HttpUtils: send and download over HttpURLConnection on a background
// thread (multipart/form-data when there are file parts), callbacks delivered on the main Looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private static final int TIMEOUT = 15000;
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Returns nothing, so a started request cannot be cancelled, unlike xUtils, whose send returns
     * an HttpHandler for that.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        start(callBack, new Job<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public ResponseInfo<T> run(Progress progress) throws Exception {
                HttpURLConnection conn = open(url);
                conn.setRequestMethod(method.name());
                if (method == HttpRequest.HttpMethod.POST) {
                    conn.setDoOutput(true);
                    writeBody(conn, params, progress);
                }
                int code = conn.getResponseCode();
                String body = readText(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                conn.disconnect();
                if (code >= 300) {
                    throw new Failure(new HttpException(code, "HTTP " + code, null), body);
                }
                return new ResponseInfo<T>(code, (T) body);
            }
        });
    }

    /**
     * Like send, this returns no HttpHandler, unlike xUtils, so a download cannot be cancelled
     * once started.
     */
    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        start(callBack, new Job<File>() {
            @Override
            public ResponseInfo<File> run(Progress progress) throws Exception {
                HttpURLConnection conn = open(url);
                int code = conn.getResponseCode();
                if (code >= 300) {
                    String body = readText(conn.getErrorStream());
                    conn.disconnect();
                    throw new Failure(new HttpException(code, "HTTP " + code, null), body);
                }
                File file = new File(target);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out, total, progress, false);
                } finally {
                    out.close();
                    in.close();
                    conn.disconnect();
                }
                return new ResponseInfo<File>(code, file);
            }
        });
    }

    // ---- plumbing ----

    private interface Job<T> {
        ResponseInfo<T> run(Progress progress) throws Exception;
    }

    /** Posts onLoading to the main thread when the percentage moves. */
    private static class Progress {
        private final RequestCallBack<?> cb;
        private long lastPercent = -1;

        Progress(RequestCallBack<?> cb) {
            this.cb = cb;
        }

        void update(final long total, final long current, final boolean uploading) {
            // onLoading is throttled to one post per whole-percent step (or per 64 KiB when the
            // length is unknown), not by time as with the rate that xUtils RequestCallBack uses.
            long percent = total > 0 ? current * 100 / total : current / 65536;
            if (percent == lastPercent && current != total) {
                return;
            }
            lastPercent = percent;
            main().post(new Runnable() {
                @Override
                public void run() {
                    cb.onLoading(total, current, uploading);
                }
            });
        }
    }

    private static class Failure extends Exception {
        final HttpException error;
        final String msg;

        Failure(HttpException error, String msg) {
            this.error = error;
            this.msg = msg;
        }
    }

    private static <T> void start(final RequestCallBack<T> cb, final Job<T> job) {
        main().post(new Runnable() {
            @Override
            public void run() {
                cb.onStart();
            }
        });
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                Runnable done;
                try {
                    final ResponseInfo<T> info = job.run(new Progress(cb));
                    done = new Runnable() {
                        @Override
                        public void run() {
                            cb.onSuccess(info);
                        }
                    };
                } catch (Failure f) {
                    final Failure failure = f;
                    done = new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure(failure.error, failure.msg);
                        }
                    };
                } catch (final Exception e) {
                    done = new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailure(new HttpException(0, String.valueOf(e), e), String.valueOf(e.getMessage()));
                        }
                    };
                }
                main().post(done);
            }
        });
    }

    /** Made per use, so that it always posts to the current main Looper. */
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT * 2);
        return conn;
    }

    private static void writeBody(HttpURLConnection conn, RequestParams params, Progress progress) throws IOException {
        List<RequestParams.Part> parts = params == null ? new ArrayList<RequestParams.Part>() : params.getParts();
        if (params == null || !params.hasFiles()) {
            StringBuilder sb = new StringBuilder();
            for (RequestParams.Part p : parts) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.name, "UTF-8")).append('=').append(URLEncoder.encode(p.value, "UTF-8"));
            }
            byte[] body = sb.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return;
        }
        String boundary = "----xu" + UUID.randomUUID().toString().replace("-", "");
        // Stream parts are read into memory first so that the body length is exact.
        List<byte[]> heads = new ArrayList<byte[]>();
        List<byte[]> data = new ArrayList<byte[]>();
        long total = 0;
        for (RequestParams.Part p : parts) {
            StringBuilder h = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(p.name).append('"');
            byte[] d = null;
            if (p.isFile()) {
                String type = URLConnection.guessContentTypeFromName(p.fileName);
                h.append("; filename=\"").append(p.fileName).append("\"\r\nContent-Type: ")
                        .append(type == null ? "application/octet-stream" : type);
                if (p.file == null) {
                    d = readBytes(p.stream);
                }
                total += d != null ? d.length : p.file.length();
            } else {
                h.append("\r\nContent-Type: text/plain; charset=UTF-8");
                d = p.value.getBytes("UTF-8");
                total += d.length;
            }
            byte[] head = h.append("\r\n\r\n").toString().getBytes("UTF-8");
            heads.add(head);
            data.add(d);
            total += head.length + 2;
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        total += tail.length;
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(total);
        OutputStream out = conn.getOutputStream();
        long sent = 0;
        for (int i = 0; i < parts.size(); i++) {
            out.write(heads.get(i));
            sent += heads.get(i).length;
            if (data.get(i) != null) {
                out.write(data.get(i));
                sent += data.get(i).length;
            } else {
                InputStream in = parts.get(i).open();
                try {
                    sent += copy(in, out, -1, null, true);
                } finally {
                    in.close();
                }
            }
            out.write("\r\n".getBytes("UTF-8"));
            sent += 2;
            progress.update(total, sent, true);
        }
        out.write(tail);
        out.close();
        progress.update(total, total, true);
    }

    private static long copy(InputStream in, OutputStream out, long total, Progress progress, boolean uploading)
            throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null) {
                progress.update(total, done, uploading);
            }
        }
        return done;
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            copy(in, bos, -1, null, false);
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    private static String readText(InputStream in) throws IOException {
        return in == null ? "" : new String(readBytes(in), "UTF-8");
    }
}
