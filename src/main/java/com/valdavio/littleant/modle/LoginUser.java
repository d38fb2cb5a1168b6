/*
 * Extends Users with a login account, a password string and a school id, and inherits every Users
 * field and accessor.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class LoginUser extends Users {
    private String colAccount;
    private String colPasswd;
    /**
     * A primitive long, so a missing school id reads as 0.
     */
    private long schoolId;

    public String getColAccount() {
        return colAccount;
    }

    public void setColAccount(String colAccount) {
        this.colAccount = colAccount;
    }

    public String getColPasswd() {
        return colPasswd;
    }

    public void setColPasswd(String colPasswd) {
        this.colPasswd = colPasswd;
    }

    public long getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(long schoolId) {
        this.schoolId = schoolId;
    }
}
