/*
 * Holds the data of one virtual class: its vid and user id, a class code and type, lists of join
 * types and of united class and teacher ids, and a nested LiveInfo with its own vid. The setters
 * keep the lists and the LiveInfo they are given, so later changes by the caller show through the
 * getters.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class DisconnectedVclass implements Serializable {
    private long vid;
    private long userId;
    private String classCode;
    private String type;
    /**
     * Null until set; getJoinType returns the same list the setter received, not a copy.
     */
    private List<String> joinType;
    private List<Long> unionClassIds;
    private List<Long> unionTeacherIds;
    private LiveInfo liveInfo;

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getJoinType() {
        return joinType;
    }

    public void setJoinType(List<String> joinType) {
        this.joinType = joinType;
    }

    public List<Long> getUnionClassIds() {
        return unionClassIds;
    }

    public void setUnionClassIds(List<Long> unionClassIds) {
        this.unionClassIds = unionClassIds;
    }

    public List<Long> getUnionTeacherIds() {
        return unionTeacherIds;
    }

    public void setUnionTeacherIds(List<Long> unionTeacherIds) {
        this.unionTeacherIds = unionTeacherIds;
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    public void setLiveInfo(LiveInfo liveInfo) {
        this.liveInfo = liveInfo;
    }

    /**
     * Static, so it carries no hidden reference to an outer object, and Serializable, so
     * serializing a DisconnectedVclass with a liveInfo does not fail on this field.
     */
    public static class LiveInfo implements Serializable {
        private long vid;

        public long getVid() {
            return vid;
        }

        public void setVid(long vid) {
            this.vid = vid;
        }
    }
}
