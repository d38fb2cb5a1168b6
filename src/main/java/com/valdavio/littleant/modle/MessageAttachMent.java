/*
 * Describes a message attachment: id, address string, int type, creation time and a Users
 * reference, with plain accessors and no validation.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.Date;

public class MessageAttachMent implements Serializable {
    private long id;
    private String address;
    /**
     * Defaults to 0 and accepts any int.
     */
    private int type;
    /**
     * A mutable Date shared by reference with whoever set it.
     */
    private Date createTime;
    /**
     * Null until set.
     */
    private Users user;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }
}
