/*
 * Serializable bean holding a long colUid and a String colName, read and written through plain
 * accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class Student implements Serializable {
    private long colUid;
    private String colName;

    public long getColUid() {
        return colUid;
    }

    public void setColUid(long colUid) {
        this.colUid = colUid;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }
}
