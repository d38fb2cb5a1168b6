/*
 * Names where a message goes: an int type, a target id, and a Users and a ChatGroup reference.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class MessageToType implements Serializable {
    private int type;
    /**
     * toId, toUser and chatGroup are set independently, and nothing keeps them consistent with
     * each other or with type.
     */
    private long toId;
    private Users toUser;
    private ChatGroup chatGroup;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getToId() {
        return toId;
    }

    public void setToId(long toId) {
        this.toId = toId;
    }

    public Users getToUser() {
        return toUser;
    }

    public void setToUser(Users toUser) {
        this.toUser = toUser;
    }

    public ChatGroup getChatGroup() {
        return chatGroup;
    }

    public void setChatGroup(ChatGroup chatGroup) {
        this.chatGroup = chatGroup;
    }
}
