/*
 * Serializable bean with a long id, a String title and a List of String images, exposed through
 * plain accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class Topic implements Serializable {
    private long id;
    private String title;
    private List<String> images;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the list passed to setImages, not a copy; it is null until set.
     */
    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
