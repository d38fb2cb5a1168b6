/*
 * Serializable bean carrying a long id and a String name through plain getters and setters.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class Structure implements Serializable {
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
