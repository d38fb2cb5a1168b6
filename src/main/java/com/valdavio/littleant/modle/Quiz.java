/*
 * Describes a quiz by id, int type, int state and a nested Subject that carries course and
 * subject-type strings.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class Quiz implements Serializable {
    private long id;
    /**
     * type and state default to 0 and take any int; nothing here limits their values.
     */
    private int type;
    private int state;
    private Subject subject;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    /**
     * Static, so it can be created without a Quiz instance, and Serializable, so serializing a
     * Quiz with a subject does not fail on this field.
     */
    public static class Subject implements Serializable {
        private String course;
        private String subjectType;

        public String getCourse() {
            return course;
        }

        public void setCourse(String course) {
            this.course = course;
        }

        public String getSubjectType() {
            return subjectType;
        }

        public void setSubjectType(String subjectType) {
            this.subjectType = subjectType;
        }
    }
}
