/*
 * Groups one recent-subject entry: the teacher, the Course, a creation date, a count and the list
 * of TeachSchedule entries, with plain accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RecentSubjects implements Serializable {
    private Users teacher;
    private Course course;
    /**
     * A mutable Date held by reference.
     */
    private Date createDate;
    private int count;
    /**
     * Stored and returned by reference and null until set; its size is not tied to count.
     */
    private List<TeachSchedule> schedules;

    public Users getTeacher() {
        return teacher;
    }

    public void setTeacher(Users teacher) {
        this.teacher = teacher;
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<TeachSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<TeachSchedule> schedules) {
        this.schedules = schedules;
    }
}
