/*
 * Wraps a single cover string, null until setCover is called.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class LiveCover implements Serializable {
    private String cover;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
