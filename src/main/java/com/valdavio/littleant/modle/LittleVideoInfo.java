/*
 * Holds one short video's id, cover path, content text, and its like and read counts, through
 * plain getters and setters.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class LittleVideoInfo implements Serializable {
    private long id;
    /**
     * Kept as received and null until set.
     */
    private String coverPath;
    private String videoContent;
    /**
     * Both counts are ints that the caller sets outright; nothing here increments them or rejects
     * negatives.
     */
    private int likeCount;
    private int readCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getVideoContent() {
        return videoContent;
    }

    public void setVideoContent(String videoContent) {
        this.videoContent = videoContent;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }
}
