// Stand-in for the school's server, which can't be had: an HTTP server on 127.0.0.1 serving what
// the app calls (the WebService API, uploads, stored files, quiz audio, RTC login and push relay)
// from the in-memory Store, plus the websocket side (SocketStandIn) on the next port.
package com.valdavio.littleant.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /** Paths served by a raw handler of Api (it writes the reply itself). Prefixes end in "/". */
    private static final String[][] RAW = {
            {"/upload", "upload"},
            {"/phone_service/subjects/batchAddSubjects", "batchAddSubjects"},
            {"/aliRtc/app/v1/login", "rtcLogin"},
            {"/aliPangluPush/app/v1/login", "pushRelay"},
            {"/files/", "file"},
            {"/education/", "file"},
            {"/phone_service/quiz_audio/", "quizAudio"},
    };
    /** JSON API: API_ROOT + "group/name" is answered by Api.name(Http) (the group only sorts the paths), whose return is the result. */
    private static final String API_ROOT = "/phone_service/";

    private final Store store;
    private final Api api;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SocketStandIn sockets;
    private final int port;

    private StandInServer(int port) throws IOException {
        this.port = port;
        store = new Store();
        api = new Api(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(executor);
        sockets = new SocketStandIn(store, port + 1);
    }

    /** Starts both sides on port and port + 1 (0: a free pair on 127.0.0.1). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port == 0 ? freePair() : port);
        s.http.start();
        try {
            s.sockets.start();
        } catch (Exception e) {
            s.http.stop(0);
            throw new IOException("socket stand-in did not start", e);
        }
        return s;
    }

    private static int freePair() throws IOException {
        for (int i = 0; i < 50; i++) {
            int p;
            ServerSocket a = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
            p = a.getLocalPort();
            a.close();
            try {
                new ServerSocket(p + 1, 1, java.net.InetAddress.getByName("127.0.0.1")).close();
                return p;
            } catch (IOException busy) {
                // try another pair
            }
        }
        throw new IOException("no free pair of ports");
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public Store getStore() {
        return store;
    }

    public SocketStandIn getSockets() {
        return sockets;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            sockets.stop();
        } catch (Exception ignored) {
            // already stopped
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Http h = null;
        try {
            h = new Http(exchange);
            String name = null;
            for (String[] r : RAW) {
                if (r[0].endsWith("/") ? h.path.startsWith(r[0]) : h.path.equals(r[0])) {
                    name = r[1];
                }
            }
            boolean raw = name != null;
            if (!raw && h.path.startsWith(API_ROOT)) {
                name = h.path.substring(h.path.lastIndexOf('/') + 1);
            }
            Method m = null;
            try {
                m = name == null ? null : Api.class.getDeclaredMethod(name, Http.class);
            } catch (NoSuchMethodException e) {
                // not served
            }
            if (m == null || Modifier.isPrivate(m.getModifiers()) || raw != (m.getReturnType() == void.class)) {
                h.send(404, "text/plain; charset=UTF-8", ("not served: " + h.path).getBytes(Http.UTF8));
                return;
            }
            Object result;
            synchronized (store) {
                result = m.invoke(api, h);
            }
            if (!raw) {
                h.reply(true, "", result);
            }
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof Http.Fail) {
                h.reply(false, c.getMessage(), null);
            } else {
                c.printStackTrace();
                h.send(500, "text/plain; charset=UTF-8", String.valueOf(c).getBytes(Http.UTF8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Starts on the port given (or a free pair) and prints the base URL. */
    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getBaseUrl());
    }
}
