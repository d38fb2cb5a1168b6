/*
 * Records one gift entry: id, gift name and icon, a count, a creation time and a Users reference,
 * with plain accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.sql.Timestamp;

public class GiftGiven implements Serializable {
    private long id;
    private String giftName;
    private String giftIcon;
    /**
     * A primitive int, so an unset count reads as 0.
     */
    private int counts;
    /**
     * java.sql.Timestamp is a Date subclass with nanosecond precision; it is mutable and kept by
     * reference.
     */
    private Timestamp createTime;
    /**
     * Null until set; nothing here requires a user.
     */
    private Users user;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getGiftIcon() {
        return giftIcon;
    }

    public void setGiftIcon(String giftIcon) {
        this.giftIcon = giftIcon;
    }

    public int getCounts() {
        return counts;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }
}
