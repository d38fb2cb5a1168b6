/*
 * Serializable holder with only a numeric id, which reads 0 until set.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class Collect implements Serializable {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
