/*
 * Pairs a presentation url with a page number; currentPage defaults to 0 and accepts any int
 * without a range check.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class PPTOpenInfo implements Serializable {
    private String pptUrl;
    private int currentPage;

    public String getPptUrl() {
        return pptUrl;
    }

    public void setPptUrl(String pptUrl) {
        this.pptUrl = pptUrl;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
