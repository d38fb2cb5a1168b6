/*
 * Serializable holder that pairs an int type with a Users and a ChatGroup, each exposed through
 * plain getters and setters; nothing here ties the value of type to which of the two references is
 * set.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class ShareUser implements Serializable {
    private int type;
    private Users user;
    private ChatGroup chatGroup;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public ChatGroup getChatGroup() {
        return chatGroup;
    }

    public void setChatGroup(ChatGroup chatGroup) {
        this.chatGroup = chatGroup;
    }
}
