/*
 * Carries one course entry: its own id, the ids of its class and leader user, the course and class
 * names, a count and an optional use date, through plain getters and setters with no checks.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class Course implements Serializable {
    /**
     * The long ids cannot be null, so an unset id reads as 0.
     */
    private long colCid;
    private long colClazzId;
    private long colLeaderUid;
    private String colCourse;
    private String clazzName;
    private int hcount;
    /**
     * A boxed Long, so a missing use date stays null.
     */
    private Long useDate;

    public long getColCid() {
        return colCid;
    }

    public void setColCid(long colCid) {
        this.colCid = colCid;
    }

    public long getColClazzId() {
        return colClazzId;
    }

    public void setColClazzId(long colClazzId) {
        this.colClazzId = colClazzId;
    }

    public long getColLeaderUid() {
        return colLeaderUid;
    }

    public void setColLeaderUid(long colLeaderUid) {
        this.colLeaderUid = colLeaderUid;
    }

    public String getColCourse() {
        return colCourse;
    }

    public void setColCourse(String colCourse) {
        this.colCourse = colCourse;
    }

    public String getClazzName() {
        return clazzName;
    }

    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    public int getHcount() {
        return hcount;
    }

    public void setHcount(int hcount) {
        this.hcount = hcount;
    }

    public Long getUseDate() {
        return useDate;
    }

    public void setUseDate(Long useDate) {
        this.useDate = useDate;
    }
}
