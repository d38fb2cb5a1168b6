/*
 * Describes one video: id, name, url, status text, an order number, a live time, a Users
 * reference, two boolean flags and a virtual class id, all through plain accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.Date;

public class ElVideo implements Serializable {
    private long id;
    private String name;
    private String url;
    private String videoStatus;
    /**
     * A boxed Integer, so an absent order is null, and unboxing that null into an int throws
     * NullPointerException.
     */
    private Integer squence;
    /**
     * A mutable Date held by reference, so changing the returned object changes this video's time.
     */
    private Date liveTime;
    private Users user;
    /**
     * Both flags default to false until set.
     */
    private boolean canOpenClass;
    private boolean canMyself;
    /**
     * Bean tools that derive property names from getVirtual_classId see a property called
     * virtual_classId.
     */
    private long virtual_classId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(String videoStatus) {
        this.videoStatus = videoStatus;
    }

    public Integer getSquence() {
        return squence;
    }

    public void setSquence(Integer squence) {
        this.squence = squence;
    }

    public Date getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(Date liveTime) {
        this.liveTime = liveTime;
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public boolean isCanOpenClass() {
        return canOpenClass;
    }

    public void setCanOpenClass(boolean canOpenClass) {
        this.canOpenClass = canOpenClass;
    }

    public boolean isCanMyself() {
        return canMyself;
    }

    public void setCanMyself(boolean canMyself) {
        this.canMyself = canMyself;
    }

    public long getVirtual_classId() {
        return virtual_classId;
    }

    public void setVirtual_classId(long virtual_classId) {
        this.virtual_classId = virtual_classId;
    }
}
