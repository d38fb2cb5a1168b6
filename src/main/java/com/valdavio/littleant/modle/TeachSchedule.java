/*
 * Serializable bean with a long colTsId, a String colTitle and a Date colUseDate, each set and
 * read through plain accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.Date;

public class TeachSchedule implements Serializable {
    private long colTsId;
    private String colTitle;
    private Date colUseDate;

    public long getColTsId() {
        return colTsId;
    }

    public void setColTsId(long colTsId) {
        this.colTsId = colTsId;
    }

    public String getColTitle() {
        return colTitle;
    }

    public void setColTitle(String colTitle) {
        this.colTitle = colTitle;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference also
     * changes this bean.
     */
    public Date getColUseDate() {
        return colUseDate;
    }

    public void setColUseDate(Date colUseDate) {
        this.colUseDate = colUseDate;
    }
}
