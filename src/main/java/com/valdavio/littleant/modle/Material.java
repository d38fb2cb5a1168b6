/*
 * Describes one material: id, name, source path, html and pdf paths, cover, an int type, a point
 * id, a user id and a list of MaterialAttachment entries.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class Material implements Serializable {
    private long id;
    private String name;
    private String path;
    /**
     * htmlPath and pdfPath are independent strings, so either may be null while path is set.
     */
    private String htmlPath;
    private String pdfPath;
    private String cover;
    private int type;
    private long pointId;
    private long userId;
    /**
     * The setter keeps the list it is given, so later changes to that list show through
     * getAttachements.
     */
    private List<MaterialAttachment> attachements;

    /**
     * Values intended for type; setType takes any int and nothing here compares it with these
     * constants, and a new Material has type 0, which matches none of them.
     */
    public static final int TYPE_JIAOFU = 1;
    public static final int TYPE_JIANGTANG = 2;
    public static final int TYPE_ATTACHEMENT_WEIKE = 3;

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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getPointId() {
        return pointId;
    }

    public void setPointId(long pointId) {
        this.pointId = pointId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public List<MaterialAttachment> getAttachements() {
        return attachements;
    }

    public void setAttachements(List<MaterialAttachment> attachements) {
        this.attachements = attachements;
    }
}
