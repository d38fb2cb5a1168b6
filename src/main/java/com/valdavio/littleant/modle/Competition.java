/*
 * Serializable holder for an id and an integer state; both are primitives and read 0 until set.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class Competition implements Serializable {
    private long id;
    private int state;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
