package com.valdavio.littleant.ws.protocol.clazz;

import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * Opens or joins a class on the class socket; the server answers "teacherLogin" with the vid and
 * the roster. On a reconnect the connection adds "reconnect": true.
 */
public class TeachLoginProtocol extends JsonProtocol {

    /** The main teacher opens (or continues) the class with this code; mode 0 tablet, 1 whiteboard. */
    public TeachLoginProtocol(Users user, String classCode, int mode) {
        super("teacherLogin");
        put("uid", user.getColUid());
        put("name", user.getName());
        put("classCode", classCode);
        put("mode", mode);
    }

    /** An assistant teacher joins the open class with this code (or vid). */
    public TeachLoginProtocol(Users user, String classCode, int mode, boolean assistant) {
        this(user, classCode, mode);
        put("assistant", assistant);
    }
}
