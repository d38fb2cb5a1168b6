package com.valdavio.littleant.ws.protocol.clazz;

import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * Opens a live class on the class socket. Class type "B" live, "B1" recorded live, "C" e-learning
 * live, "C1" e-learning recording. B/B1 log in with "teacherLiveClass", C/C1 with
 * "teacherElearningLiveClass"; the server answers with the same command.
 */
public class VideoTeachLoginProtocol extends JsonProtocol {

    public VideoTeachLoginProtocol(Users user, int mode, String content, String password, String classType,
                                   String clazzIds, String livePassword) {
        super(classType != null && classType.startsWith("C") ? "teacherElearningLiveClass" : "teacherLiveClass");
        put("uid", user.getColUid());
        put("name", user.getName());
        put("mode", mode);
        put("content", content);
        put("password", password);
        put("classType", classType);
        put("clazzIds", clazzIds);
        put("livePassword", livePassword);
    }

    /** E-learning: targetType and targetId name what the class is about (e.g. a course video). */
    public VideoTeachLoginProtocol(Users user, int mode, String content, String password, String classType,
                                   String targetType, String targetId, String clazzIds, String livePassword) {
        this(user, mode, content, password, classType, clazzIds, livePassword);
        put("targetType", targetType);
        put("targetId", targetId);
    }
}
