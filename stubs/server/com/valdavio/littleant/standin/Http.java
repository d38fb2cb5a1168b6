// Stand-in for the school server's web layer: one HTTP exchange of the stand-in server, with its
// query, form and multipart parameters and the reply envelope the app's QXResponse reads.
package com.valdavio.littleant.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one HttpExchange: the constructor reads the query string and then the body, whether
 * url-encoded or multipart, into params and files, so a body field replaces a query field of the
 * same name. param, need and num read those fields trimmed, giving an empty string, a Fail or the
 * default when a field is absent or unparsable. reply puts success, msg, result and any extras set
 * beforehand into one JSON object, and json turns quoted strings starting with /files/ into
 * absolute URLs built from the Host header.
 */
class Http {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** A refusal with the message the app shows. */
    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    final HttpExchange exchange;
    final String path;
    final Map<String, String> params = new HashMap<String, String>();
    /** Multipart file parts: field name to [file name, bytes]. */
    final Map<String, Object[]> files = new HashMap<String, Object[]>();
    /** Named objects of the reply besides result (pager, submit_user_count, user, ...). */
    final JSONObject extras = new JSONObject();

    Http(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.path = exchange.getRequestURI().getPath();
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim());
        } else if (body.length > 0) {
            parseForm(new String(body, UTF8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void parseForm(String s) throws IOException {
        if (s == null) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, UTF8);
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, end - headEnd - 4)];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Object[]{fileName, content});
                } else {
                    params.put(name, new String(content, UTF8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    /** A parameter that must be given. */
    String need(String name) {
        String v = param(name);
        if (v.length() == 0) {
            throw new Fail("缺少参数 " + name);
        }
        return v;
    }

    long num(String name, long dflt) {
        try {
            return Long.parseLong(param(name));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** http://host:port of this server, as the client reached it. */
    String base() {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    void send(int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    void text(String s) throws IOException {
        send(200, "text/plain; charset=UTF-8", s.getBytes(UTF8));
    }

    void json(Object o) throws IOException {
        // Stored paths ("/files/...") go out as URLs of this server.
        String text = JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
        send(200, "application/json; charset=UTF-8", text.replace("\"/files/", "\"" + base() + "/files/").getBytes(UTF8));
    }

    /** The envelope: success, msg, result and the extras. */
    void reply(boolean success, String msg, Object result) throws IOException {
        JSONObject o = new JSONObject(true);
        o.put("success", success);
        o.put("msg", msg);
        o.put("result", result);
        o.putAll(extras);
        json(o);
    }
}
