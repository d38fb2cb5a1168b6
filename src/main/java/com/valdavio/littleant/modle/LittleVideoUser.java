/*
 * Wraps a single user id, which reads as 0 until set.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class LittleVideoUser implements Serializable {
    private long uid;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}
