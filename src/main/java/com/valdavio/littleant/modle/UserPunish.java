/*
 * Serializable wrapper around a single Users reference.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class UserPunish implements Serializable {
    private Users user;

    public Users getUser() {
        return user;
    }

    public void setUser(Users user) {
        this.user = user;
    }
}
