/*
 * Serializable bean with two long ids (colVid and colTeacherUid), two name strings (cname and
 * clazzName) and start and finish Dates, all exposed through plain getters and setters.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.Date;

public class VirtualClass implements Serializable {
    private long colVid;
    private long colTeacherUid;
    /**
     * Kept apart from clazzName; neither value is derived from the other.
     */
    private String cname;
    private String clazzName;
    /**
     * The Date fields are stored and returned by reference, so changing a returned Date alters
     * this bean.
     */
    private Date colStartTime;
    private Date colFinishTime;

    public long getColVid() {
        return colVid;
    }

    public void setColVid(long colVid) {
        this.colVid = colVid;
    }

    public long getColTeacherUid() {
        return colTeacherUid;
    }

    public void setColTeacherUid(long colTeacherUid) {
        this.colTeacherUid = colTeacherUid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getClazzName() {
        return clazzName;
    }

    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    public Date getColStartTime() {
        return colStartTime;
    }

    public void setColStartTime(Date colStartTime) {
        this.colStartTime = colStartTime;
    }

    public Date getColFinishTime() {
        return colFinishTime;
    }

    public void setColFinishTime(Date colFinishTime) {
        this.colFinishTime = colFinishTime;
    }
}
