/*
 * Serializable data holder for a Biu record: a numeric id, text content, its Users object and a
 * list of attachment strings. It does no checks, and unset fields stay 0 or null.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class Biu implements Serializable {
    private long id;
    private String content;
    private Users user;
    private List<String> attachments;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this object.
     */
    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
