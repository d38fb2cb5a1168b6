/*
 * Model of a user with a long colUid, a colUtype string, two interchangeable name fields, an
 * avatar string and an optional nested Watch. Because equality and hashing depend on colUid alone,
 * instances work as map keys or set members whatever their other fields hold.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

/** A user of the school; two Users are equal when their colUid is. name and userName stand in for each other when one is missing. */
public class Users extends Contact {
    private long colUid;
    private String colUtype;
    private String userName;
    private String name;
    private String avatar;
    private Watch watch;

    public long getColUid() {
        return colUid;
    }

    public void setColUid(long colUid) {
        this.colUid = colUid;
    }

    public String getColUtype() {
        return colUtype;
    }

    public void setColUtype(String colUtype) {
        this.colUtype = colUtype;
    }

    /**
     * Returns userName, or name when userName is null, and null when both are. For example,
     * userName null and name "A" gives "A".
     */
    public String getUserName() {
        return userName != null ? userName : name;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getName() {
        // Mirror of getUserName: name is preferred, and userName is the fallback.
        return name != null ? name : userName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Watch getWatch() {
        return watch;
    }

    public void setWatch(Watch watch) {
        this.watch = watch;
    }

    @Override
    public boolean equals(Object o) {
        // Names, avatar and watch are ignored. Because the test uses instanceof, a XunshiUsers
        // equals a plain Users with the same colUid.
        return o instanceof Users && ((Users) o).colUid == colUid;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit colUid into 32 bits the same way Long.hashCode does, so equal colUids
        // hash alike. For example, colUid 5 gives 5, and 1L<<32 gives 1.
        return (int) (colUid ^ (colUid >>> 32));
    }

    /**
     * Serializable device record with a name and a MAC address string, attached to a Users through
     * setWatch.
     */
    public static class Watch implements Serializable {
        private String name;
        private String macAddress;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }
    }
}
