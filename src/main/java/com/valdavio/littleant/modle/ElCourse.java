/*
 * Groups a course id and name, a series marker held as a String rather than a boolean, and the
 * list of ElVideo entries of the course.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class ElCourse implements Serializable {
    private long id;
    private String courseName;
    private String isSeries;
    /**
     * Kept by reference and null until set, so callers check it before iterating.
     */
    private List<ElVideo> videos;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getIsSeries() {
        return isSeries;
    }

    public void setIsSeries(String isSeries) {
        this.isSeries = isSeries;
    }

    public List<ElVideo> getVideos() {
        return videos;
    }

    public void setVideos(List<ElVideo> videos) {
        this.videos = videos;
    }
}
