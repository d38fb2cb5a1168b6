/*
 * Serializable holder for a stored file: id, name and three separate path strings (path, htmlPath,
 * pdfPath). Each path is kept exactly as set, none is derived from another, and unset ones stay
 * null.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class CloudFile implements Serializable {
    private long id;
    private String name;
    private String path;
    private String htmlPath;
    private String pdfPath;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHtmlPath() {
        return htmlPath;
    }

    public void setHtmlPath(String htmlPath) {
        this.htmlPath = htmlPath;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }
}
