/*
 * Serializable holder for a class group: id, name, a createType string and the list of student
 * Users.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class ClassGroup implements Serializable {
    private long id;
    private String name;
    private String createType;
    private List<Users> students;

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

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public List<Users> getStudents() {
        return students;
    }

    public void setStudents(List<Users> students) {
        // Keeps the caller's list itself rather than a copy, so later changes to it are visible
        // here.
        this.students = students;
    }
}
