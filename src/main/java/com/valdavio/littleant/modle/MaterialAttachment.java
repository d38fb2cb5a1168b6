/*
 * Holds one attachment of a Material as an id and a path string; the path stays null until it is
 * set.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class MaterialAttachment implements Serializable {
    private long id;
    private String path;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
