/*
 * Pairs an html path with a pdf path, each set and read on its own; either stays null until its
 * setter is called.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class OfficeHandleFile implements Serializable {
    private String htmlPath;
    private String pdfPath;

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
