/*
 * Serializable bean of five fields: a long colPid and four strings for the name, file type,
 * colFilePname and a separate pdfPath. Each field is stored and returned as given, so a caller
 * that needs a PDF location reads pdfPath and not the other file fields.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class TeachPlans implements Serializable {
    private long colPid;
    private String colName;
    private String colFileType;
    private String colFilePname;
    /**
     * Held apart from colFilePname; neither setter derives or changes the other field.
     */
    private String pdfPath;

    public long getColPid() {
        return colPid;
    }

    public void setColPid(long colPid) {
        this.colPid = colPid;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColFileType() {
        return colFileType;
    }

    public void setColFileType(String colFileType) {
        this.colFileType = colFileType;
    }

    public String getColFilePname() {
        return colFilePname;
    }

    public void setColFilePname(String colFilePname) {
        this.colFilePname = colFilePname;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }
}
