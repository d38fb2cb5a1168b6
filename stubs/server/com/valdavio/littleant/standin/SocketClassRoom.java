// Stand-in for the class relay server's rooms: what /class of SocketStandIn does with teachers' and students' frames.
package com.valdavio.littleant.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdavio.littleant.standin.SocketStandIn.SocketPeer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One open class (vid). A teacher opens it with teacherLogin (class code), teacherLiveClass (B/B1)
 * or teacherElearningLiveClass (C/C1) and gets the same command back with the vid and the roster;
 * logging in again with the same class (a reconnect, a co-teacher, "continue class") joins the
 * open room. A student device joins with studentLogin. Teachers' other commands are relayed to
 * the room's students; some are also answered to the sender (ECHO) or to every teacher (TO_ALL).
 * Students' frames go to the teachers with "student" {uid, uname} and "user" added. The room is
 * recorded in the store's "vclasses" table and closed by classOver.
 */
class SocketClassRoom {

    /** Commands whose sender waits for the same command back. */
    private static final Set<String> ECHO = new HashSet<String>(Arrays.asList("pushHandout", "pushImageSubject",
            "pushBraceletSubject", "pushSubject", "pushUrl", "classGroupMessage", "biaoxianBiaoyang", "biaoxianPiping",
            "biaoxianSonghua", "biaoxianTishi", "pushKickOff", "competitionToWall", "command_teacher_push_elearning_warn"));
    /** Room state every teacher's screen shows. */
    private static final Set<String> TO_ALL = new HashSet<String>(Arrays.asList("screen_lock", "elearnig_mute_audio"));

    private final SocketStandIn s;
    private final long vid;
    private final String key;
    private final String classCode;
    private final String command;
    private final JSONObject row;
    private final List<JSONObject> roster;
    private final List<SocketPeer> teachers = new ArrayList<SocketPeer>();
    private final List<SocketPeer> students = new ArrayList<SocketPeer>();
    private final Map<Long, JSONObject> joinedTeachers = new LinkedHashMap<Long, JSONObject>();
    private final JSONArray micUsers = new JSONArray();
    private final List<Long> muted = new ArrayList<Long>();
    private JSONObject speaker;
    private boolean screenLock;
    private String raceStatus;
    private JSONObject competition;
    private String handWrite = "close";
    private long maiHolder;

    private SocketClassRoom(SocketStandIn s, String key, String command, JSONObject in, SocketPeer opener, List<JSONObject> roster) {
        this.s = s;
        this.key = key;
        this.command = command;
        this.roster = roster;
        classCode = in.getString("classCode");
        String type = in.getString("classType");
        if (type == null) type = in.getIntValue("mode") == 1 ? "A1" : "A";
        row = new JSONObject(true).fluentPut("classCode", classCode).fluentPut("userId", opener.uid).fluentPut("type", type)
                .fluentPut("content", in.get("content")).fluentPut("clazzIds", in.get("clazzIds")).fluentPut("state", "open")
                .fluentPut("createTime", System.currentTimeMillis());
        s.store.add("vclasses", "vid", row);
        vid = row.getLongValue("vid");
        speaker = opener.user;
        maiHolder = opener.uid;
        s.rooms.put(vid, this);
    }

    static void frame(SocketStandIn s, SocketPeer peer, String command, JSONObject in) {
        if (command.equals("teacherLogin") || command.equals("teacherLiveClass") || command.equals("teacherElearningLiveClass")) {
            teacherLogin(s, peer, command, in);
        } else if (command.equals("studentLogin")) {
            if (peer.room != null) peer.room.leave(peer);
            if (!s.login(peer, in.get("uid"))) return;
            peer.teacher = false;
            SocketClassRoom room = find(s, null, in.get("vid") != null ? in.getString("vid") : in.getString("classCode"));
            if (room == null) {
                SocketStandIn.error(peer, "课堂不存在或已结束");
                return;
            }
            room.join(peer);
            SocketStandIn.info(peer, SocketStandIn.reply(command).fluentPut("vid", room.vid).fluentPut("screen_lock", room.screenLock));
        } else if (peer.room == null) {
            SocketStandIn.warn(peer, "未进入课堂");
        } else if (peer.teacher) {
            peer.room.fromTeacher(peer, command, in);
        } else {
            peer.room.fromStudent(peer, command, in);
        }
    }

    private static void teacherLogin(SocketStandIn s, SocketPeer peer, String command, JSONObject in) {
        if (peer.room != null) peer.room.leave(peer);
        if (!s.login(peer, in.get("uid"))) return;
        if (!peer.teacher) {
            SocketStandIn.error(peer, "只有教师可以开课");
            return;
        }
        boolean live = !command.equals("teacherLogin");
        String classCode = in.getString("classCode");
        String key = live ? command + "|" + peer.uid + "|" + in.get("classType") + "|" + in.get("clazzIds") + "|" + in.get("targetId")
                : "A|" + classCode;
        SocketClassRoom room = find(s, key, live ? null : classCode);
        if (room == null) {
            if (in.getBooleanValue("assistant")) {
                SocketStandIn.error(peer, "课堂不存在或已结束");
                return;
            }
            List<JSONObject> roster = new ArrayList<JSONObject>();
            if (live) {
                String ids = in.getString("clazzIds");
                for (String id : (ids == null ? "" : ids).split(",")) addStudents(s, id.trim(), roster);
            } else {
                JSONObject clazz = s.store.find("classes", "id", classCode);
                if (clazz == null) clazz = s.store.find("classes", "classCode", classCode);
                if (clazz == null) {
                    SocketStandIn.error(peer, "班级不存在");
                    return;
                }
                addStudents(s, clazz.getString("id"), roster);
            }
            room = new SocketClassRoom(s, key, command, in, peer, roster);
        }
        room.join(peer);
        SocketStandIn.info(peer, room.loginReply());
    }

    /** The open room with this key, or whose class code or vid is code. */
    private static SocketClassRoom find(SocketStandIn s, String key, String code) {
        for (SocketClassRoom r : s.rooms.values()) {
            if (r.key.equals(key) || (code != null && (code.equals(r.classCode) || code.equals(String.valueOf(r.vid))))) return r;
        }
        return null;
    }

    private static void addStudents(SocketStandIn s, String clazzId, List<JSONObject> roster) {
        if (clazzId.length() == 0) return;
        for (JSONObject st : s.store.where("students", "clazzId", clazzId)) {
            JSONObject u = SocketStandIn.user(st);
            if (!contains(roster, u.getLongValue("colUid"))) roster.add(u);
        }
    }

    private static boolean contains(List<JSONObject> users, long uid) {
        for (JSONObject u : users) {
            if (u.getLongValue("colUid") == uid) return true;
        }
        return false;
    }

    private void join(SocketPeer peer) {
        peer.room = this;
        if (peer.teacher) {
            teachers.add(peer);
            joinedTeachers.put(peer.uid, peer.user);
        } else {
            students.add(peer);
        }
    }

    /** The peer's socket closed (or it logged in elsewhere); the room stays open. */
    void leave(SocketPeer peer) {
        peer.room = null;
        teachers.remove(peer);
        if (students.remove(peer)) {
            JSONObject leave = SocketStandIn.reply("studentLeave").fluentPut("student", brief(peer.user));
            for (SocketPeer t : teachers) SocketStandIn.info(t, leave);
        }
    }

    private JSONObject loginReply() {
        JSONObject r = SocketStandIn.reply(command).fluentPut("vid", vid).fluentPut("classCode", classCode)
                .fluentPut("speaker", speaker).fluentPut("screen_lock", screenLock);
        if (command.equals("teacherLogin")) {
            JSONArray all = new JSONArray();
            for (JSONObject u : roster) all.add(brief(u));
            JSONArray in = new JSONArray();
            for (JSONObject u : online()) in.add(brief(u));
            r.put("students", all);
            r.put("members", in);
            if (raceStatus != null) r.put("raceStatus", raceStatus);
            if (competition != null) r.put("competition", competition);
        } else {
            JSONArray mai = new JSONArray();
            for (JSONObject t : joinedTeachers.values()) {
                mai.add(((JSONObject) t.clone()).fluentPut("checked", t.getLongValue("colUid") == maiHolder));
            }
            r.put("hand_write_state", handWrite);
            r.put("teacher_mai_list", mai);
            r.put("vclass_mai_list", micUsers);
            r.put("push_url", "rtmp://127.0.0.1:" + s.port + "/live/" + vid);
            r.put("elearing_muted_uids", muted);
        }
        return r;
    }

    private static JSONObject brief(JSONObject user) {
        return new JSONObject(true).fluentPut("uid", user.getLongValue("colUid")).fluentPut("name", user.getString("name"))
                .fluentPut("uname", user.getString("name"));
    }

    /** Students connected now, once each, as the app's Users / XunshiUsers. */
    private List<JSONObject> online() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (SocketPeer p : students) {
            if (!contains(list, p.uid)) list.add(((JSONObject) p.user.clone()).fluentPut("punishCode", new JSONArray()));
        }
        return list;
    }

    private void fromTeacher(SocketPeer peer, String command, JSONObject in) {
        if (command.equals("classKaoqin")) {
            SocketStandIn.info(peer, SocketStandIn.reply(command).fluentPut("users", online()));
        } else if (command.equals("teacherJoinList")) {
            JSONArray online = new JSONArray();
            for (SocketPeer t : teachers) if (!online.contains(t.user)) online.add(t.user);
            SocketStandIn.info(peer, SocketStandIn.reply(command)
                    .fluentPut("unionedTeachers", new JSONArray(new ArrayList<Object>(joinedTeachers.values()))).fluentPut("onlineTeachers", online));
        } else if (command.equals("changeSpeaker")) {
            long id = num(in.get("speakerId"));
            JSONObject sp = joinedTeachers.get(id);
            JSONObject account = sp == null ? s.store.user(id) : null;
            if (sp == null && account == null) {
                SocketStandIn.warn(peer, "教师不存在");
                return;
            }
            speaker = sp != null ? sp : SocketStandIn.user(account);
            toAll(SocketStandIn.reply(command).fluentPut("speaker", speaker), null);
        } else if (command.equals("classGroup")) {
            group(peer, in);
        } else if (command.equals("classOver")) {
            row.put("state", "over");
            s.rooms.remove(vid);
            toAll(SocketStandIn.reply(command).fluentPut("vid", vid), peer);
            for (SocketPeer p : all()) p.room = null;
            teachers.clear();
            students.clear();
        } else if (command.equals("competition")) {
            competition = new JSONObject(true).fluentPut("id", vid).fluentPut("vid", vid)
                    .fluentPut("state", "start".equals(in.getString("order")) ? 0 : 1);
            toAll(SocketStandIn.reply(command).fluentPut("competition", competition), null);
        } else {
            keepState(peer, command, in);
            for (SocketPeer st : new ArrayList<SocketPeer>(students)) SocketStandIn.info(st, in);
            if (TO_ALL.contains(command)) {
                for (SocketPeer t : teachers) SocketStandIn.info(t, in);
            } else if (ECHO.contains(command)) {
                SocketStandIn.info(peer, in);
            }
            if (command.equals("pushKickOff")) {
                for (SocketPeer st : new ArrayList<SocketPeer>(students)) {
                    if (st.uid == num(in.get("uid"))) st.conn.close();
                }
            }
        }
    }

    private void keepState(SocketPeer peer, String command, JSONObject in) {
        if (command.equals("screen_lock")) {
            screenLock = in.getBooleanValue("screen_lock");
        } else if (command.equals("braceletAnswerRaceSwitch")) {
            raceStatus = in.getString("raceStatus");
        } else if (command.equals("open_hand_write") || command.equals("close_hand_write")) {
            handWrite = command.startsWith("open") ? "open" : "close";
        } else if (command.equals("changeMai")) {
            maiHolder = in.getIntValue("type") == 0 ? peer.uid : num(in.get("userId"));
        } else if (command.equals("agree_connect_mai") || command.equals("disconnect_mai")) {
            long id = num(in.get("userId"));
            for (Iterator<Object> it = micUsers.iterator(); it.hasNext(); ) {
                if (((JSONObject) it.next()).getLongValue("userId") == id) it.remove();
            }
            if (command.startsWith("agree")) {
                JSONObject account = s.store.user(id);
                if (account == null) account = s.store.find("students", "colUid", id);
                JSONObject u = account == null ? new JSONObject().fluentPut("colUid", id) : SocketStandIn.user(account);
                micUsers.add(u.fluentPut("userId", id));
            }
        } else if (command.equals("elearnig_mute_audio")) {
            Long id = num(in.get("streamId"));
            muted.remove(id);
            if (in.getIntValue("type") == 0) muted.add(id);
        }
    }

    private void fromStudent(SocketPeer peer, String command, JSONObject in) {
        if (command.equals("classGroup")) {
            group(peer, in);
            return;
        }
        JSONObject out = (JSONObject) in.clone();
        if (!out.containsKey("student")) out.put("student", brief(peer.user));
        if (!out.containsKey("user")) out.put("user", peer.user);
        for (SocketPeer t : teachers) SocketStandIn.info(t, out);
    }

    /** classGroup actions on the store's "classGroups" rows (id, vid, name, createType, points, students). */
    private void group(SocketPeer peer, JSONObject in) {
        String action = String.valueOf(in.get("action"));
        JSONObject out = SocketStandIn.reply("classGroup").fluentPut("action", action);
        if (peer.teacher && (action.equals("random") || action.equals("hand"))) {
            boolean random = action.equals("random");
            boolean clean = random || "Y".equals(in.getString("isClean"));
            if (clean) {
                for (Iterator<Object> it = s.store.table("classGroups").iterator(); it.hasNext(); ) {
                    if (((JSONObject) it.next()).getLongValue("vid") == vid) it.remove();
                }
            }
            int before = s.store.where("classGroups", "vid", vid).size();
            int count = Math.max(1, (int) num(in.get("count")));
            List<JSONObject> pool = new ArrayList<JSONObject>(roster);
            Collections.shuffle(pool);
            JSONArray groups = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONArray members = new JSONArray();
                for (int j = i; random && j < pool.size(); j += count) members.add(pool.get(j));
                groups.add(s.store.add("classGroups", "id", new JSONObject(true).fluentPut("vid", vid)
                        .fluentPut("name", "第" + (before + i + 1) + "组").fluentPut("createType", action)
                        .fluentPut("points", 0).fluentPut("students", members)));
            }
            out.put("classGroups", groups);
            if (!random) out.put("isClean", clean ? "Y" : "N");
        } else {
            JSONObject g = s.store.find("classGroups", "id", in.get("classGroupId"));
            if (g == null || g.getLongValue("vid") != vid) {
                SocketStandIn.warn(peer, "小组不存在");
                return;
            }
            JSONArray members = g.getJSONArray("students");
            out.put("classGroupId", String.valueOf(g.get("id")));
            if (peer.teacher && action.equals("kick")) {
                JSONObject u = in.getJSONObject("user");
                long uid = u == null ? 0 : u.getLongValue("colUid");
                for (Iterator<Object> it = members.iterator(); it.hasNext(); ) {
                    if (((JSONObject) it.next()).getLongValue("colUid") == uid) it.remove();
                }
                out.put("user", u);
            } else if (peer.teacher && action.equals("removeGroup")) {
                s.store.table("classGroups").remove(g);
            } else if (peer.teacher && action.equals("update")) {
                g.put("name", in.getString("classGroupName"));
                out.put("classGroupName", g.getString("name"));
            } else if (peer.teacher && action.equals("addPoint")) {
                g.put("points", g.getIntValue("points") + (int) num(in.get("points")));
                out.put("points", g.get("points"));
            } else if (!peer.teacher && action.equals("join")) {
                if (!contains(members.toJavaList(JSONObject.class), peer.uid)) members.add(peer.user);
                out.put("classGroup", g);
                out.put("user", peer.user);
            } else {
                SocketStandIn.warn(peer, "不支持的分组操作");
                return;
            }
        }
        toAll(out, null);
    }

    private List<SocketPeer> all() {
        List<SocketPeer> list = new ArrayList<SocketPeer>(teachers);
        list.addAll(students);
        return list;
    }

    private void toAll(JSONObject out, SocketPeer except) {
        for (SocketPeer p : all()) {
            if (p != except) SocketStandIn.info(p, out);
        }
    }

    private static long num(Object o) {
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
