/*
 * Describes a class entry with an id, a name, a nested Grade and a checked flag, plus plain
 * accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class PBClazz implements Serializable {
    private long id;
    private String name;
    private Grade grade;
    /**
     * Defaults to false and changes only through setChecked.
     */
    private boolean checked;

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

    public Grade getGrade() {
        return grade;
    }

    public void setGrade(Grade grade) {
        this.grade = grade;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Static, so it holds no hidden reference to a PBClazz, and Serializable, so serializing a
     * PBClazz with a grade does not fail on this field.
     */
    public static class Grade implements Serializable {
        private long id;
        private String name;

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
    }
}
