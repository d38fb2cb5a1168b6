// Stand-in for the school's socket servers (class relay, message server, bracelet box, simple sync): a Java-WebSocket server on 127.0.0.1.
package com.valdavio.littleant.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves /class (class rooms, see SocketClassRoom), /message (chat and quiz pool), /bracelet (the
 * bracelet box) and /simple (AR play sync). Frames are JSON; answers are wrapped as the app's
 * WsResult reads them: {"statusCode":1,"infoResult":{...}}, 0 with "warnResult", -1 with
 * "errorResult" (the app closes the socket after an error). All handling runs under one lock.
 */
public class SocketStandIn {

    /** One connected socket. */
    static class SocketPeer {
        final WebSocket conn;
        final String path;
        long uid;
        JSONObject user;
        boolean teacher;
        boolean receivingQuiz;
        SocketClassRoom room;

        SocketPeer(WebSocket conn, String path) {
            this.conn = conn;
            this.path = path;
        }
    }

    final Store store;
    final int port;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<WebSocket, SocketPeer> peers = new LinkedHashMap<WebSocket, SocketPeer>();
    final Map<Long, SocketClassRoom> rooms = new HashMap<Long, SocketClassRoom>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer server;

    public SocketStandIn(Store store, int port) {
        this.store = store;
        this.port = port;
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                opened(conn, handshake.getResourceDescriptor());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                synchronized (received) { // a test sees a frame only with its handling done
                    received.add(message);
                    frame(conn, message);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
    }

    /** Starts listening on 127.0.0.1:port and returns once it does. */
    public void start() {
        server.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("socket stand-in did not start on " + port);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every text frame received, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    private synchronized void opened(WebSocket conn, String path) {
        String p = path == null ? "" : path.split("\\?")[0];
        if (!p.equals("/class") && !p.equals("/message") && !p.equals("/bracelet") && !p.equals("/simple")) {
            conn.close(1008, "unknown path " + p);
            return;
        }
        peers.put(conn, new SocketPeer(conn, p));
    }

    private synchronized void closed(WebSocket conn) {
        SocketPeer peer = peers.remove(conn);
        if (peer != null && peer.room != null) {
            synchronized (store) {
                peer.room.leave(peer);
            }
        }
    }

    private synchronized void frame(WebSocket conn, String text) {
        synchronized (store) {
            frameLocked(conn, text);
        }
    }

    private void frameLocked(WebSocket conn, String text) {
        SocketPeer peer = peers.get(conn);
        if (peer == null) return;
        JSONObject in;
        try {
            in = JSON.parseObject(text);
        } catch (RuntimeException e) {
            warn(peer, "无法识别的消息");
            return;
        }
        String command = in == null ? null : in.getString("command");
        if (command == null) {
            warn(peer, "缺少 command");
        } else if (peer.path.equals("/class")) {
            SocketClassRoom.frame(this, peer, command, in);
        } else if (peer.path.equals("/message")) {
            message(peer, command, in);
        } else if (peer.path.equals("/bracelet")) {
            bracelet(peer, command, in);
        } else {
            for (SocketPeer other : peers("/simple")) {
                if (other != peer) info(other, in);
            }
        }
    }

    // ---- /message: login, chat messages, the quiz pool ----

    private void message(SocketPeer peer, String command, JSONObject in) {
        if (command.equals("login")) {
            if (!login(peer, in.get("uid"))) return;
            JSONArray pending = new JSONArray();
            for (JSONObject m : store.where("messages", "toType", 1, "toId", peer.uid)) {
                if (!Boolean.TRUE.equals(m.getBoolean("delivered"))) {
                    m.put("delivered", true);
                    pending.add(m);
                }
            }
            info(peer, reply("messageList").fluentPut("messages", pending));
            return;
        }
        if (peer.user == null) {
            warn(peer, "请先登录");
            return;
        }
        if (command.equals("message")) {
            JSONObject m = in.getJSONObject("message");
            if (m == null) return;
            boolean delivered = false;
            if (m.getIntValue("toType") == 1) {
                for (SocketPeer to : peers("/message")) {
                    if (to.uid == m.getLongValue("toId") && to.user != null) {
                        info(to, reply("message").fluentPut("message", m));
                        delivered = true;
                    }
                }
            }
            JSONObject row = (JSONObject) m.clone();
            row.put("delivered", delivered);
            store.add("messages", "id", row);
            info(peer, reply("message").fluentPut("message", m));
        } else if (command.equals("startRecieveQuiz") || command.equals("stopRecieveQuiz")) {
            peer.receivingQuiz = command.startsWith("start");
            info(peer, reply(command).fluentPut("success", true));
            if (peer.receivingQuiz) {
                info(peer, reply("unrecievedQuizes").fluentPut("quizes", new JSONArray(new ArrayList<Object>(store.where("quizzes", "state", 0)))));
            }
        } else if (command.equals("grabQuiz")) {
            JSONObject quiz = store.find("quizzes", "id", in.get("quizId"));
            if (quiz == null || quiz.getIntValue("state") != 0) {
                info(peer, reply("grabQuiz").fluentPut("success", false).fluentPut("quizId", in.get("quizId")));
                return;
            }
            quiz.put("state", 1);
            quiz.put("teacherId", peer.uid);
            info(peer, reply("grabQuiz").fluentPut("success", true).fluentPut("quiz", quiz));
            for (SocketPeer other : peers("/message")) {
                if (other != peer && other.receivingQuiz) {
                    info(other, reply("quizStateChange").fluentPut("quizId", quiz.get("id")).fluentPut("state", 1).fluentPut("quiz", quiz));
                }
            }
        } else if (command.equals("makeSubjectQuiz")) {
            JSONObject quiz = in.getJSONObject("quiz");
            if (quiz == null) return;
            quiz.put("state", 0);
            quiz.put("userId", peer.uid);
            store.add("quizzes", "id", quiz);
            toQuizPool(reply("makeSubjectQuiz").fluentPut("quiz", quiz));
        } else if (command.equals("appendQuizAntCoin")) {
            JSONObject quiz = store.find("quizzes", "id", in.get("quizId"));
            if (quiz == null) return;
            quiz.put("antCoin", quiz.getIntValue("antCoin") + in.getIntValue("antCoin"));
            toQuizPool(reply("appendQuizAntCoin").fluentPut("quizId", quiz.get("id")).fluentPut("antCoin", quiz.get("antCoin")));
        }
        // app_launched and anything else: kept in received() only.
    }

    private void toQuizPool(JSONObject out) {
        for (SocketPeer p : peers("/message")) {
            if (p.receivingQuiz) info(p, out);
        }
    }

    // ---- /bracelet: the bracelet box ----

    private void bracelet(SocketPeer peer, String command, JSONObject in) {
        if (command.equals("braceletTeacherBoxConnect")) {
            JSONArray macs = new JSONArray();
            for (String table : new String[]{"students", "users"}) {
                for (Object o : store.table(table)) {
                    JSONObject watch = ((JSONObject) o).getJSONObject("watch");
                    String mac = watch == null ? null : watch.getString("macAddress");
                    if (mac != null && !macs.contains(mac)) macs.add(mac);
                }
            }
            info(peer, reply(command).fluentPut("machine", in.get("machine")).fluentPut("braceletMacs", macs).fluentPut("stepInterval", "60"));
        } else if (command.equals("message")) {
            info(peer, reply("message").fluentPut("message", in.get("message")));
        }
        // heart rates and steps (bracelet_heart_analysis, bracelet_sport_steps): kept in received().
    }

    // ---- shared helpers (also used by SocketClassRoom) ----

    /** Sets the peer's user from the store; answers an error when there is no such account. */
    boolean login(SocketPeer peer, Object uid) {
        JSONObject row = uid == null ? null : store.user(uid);
        if (row == null) row = uid == null ? null : store.find("students", "colUid", uid);
        if (row == null) {
            error(peer, "用户不存在");
            return false;
        }
        peer.uid = row.getLongValue("colUid");
        peer.user = user(row);
        String type = row.getString("colUtype");
        peer.teacher = type == null || !type.equals("STUD");
        return true;
    }

    /** A user as the app's Users reads it (colUid, name, userName, avatar, colUtype). */
    static JSONObject user(JSONObject row) {
        String name = row.getString("name");
        if (name == null) name = row.getString("colName");
        if (name == null) name = row.getString("userName");
        JSONObject u = new JSONObject();
        u.put("colUid", row.getLongValue("colUid"));
        u.put("name", name);
        u.put("userName", name);
        u.put("colName", name);
        u.put("avatar", row.get("avatar"));
        u.put("colUtype", row.get("colUtype"));
        return u;
    }

    List<SocketPeer> peers(String path) {
        List<SocketPeer> list = new ArrayList<SocketPeer>();
        for (SocketPeer p : peers.values()) {
            if (p.path.equals(path)) list.add(p);
        }
        return list;
    }

    static JSONObject reply(String command) {
        return new JSONObject(true).fluentPut("command", command);
    }

    static void info(SocketPeer peer, JSONObject protocol) {
        send(peer, new JSONObject(true).fluentPut("statusCode", 1).fluentPut("infoResult", protocol));
    }

    static void warn(SocketPeer peer, String message) {
        send(peer, new JSONObject(true).fluentPut("statusCode", 0).fluentPut("warnResult", new JSONObject().fluentPut("message", message)));
    }

    static void error(SocketPeer peer, String message) {
        send(peer, new JSONObject(true).fluentPut("statusCode", -1).fluentPut("errorResult", new JSONObject().fluentPut("message", message)));
    }

    private static void send(SocketPeer peer, JSONObject frame) {
        try {
            if (peer.conn.isOpen()) peer.conn.send(JSON.toJSONString(frame, SerializerFeature.DisableCircularReferenceDetect));
        } catch (RuntimeException ignored) {
            // the peer went away meanwhile
        }
    }
}
