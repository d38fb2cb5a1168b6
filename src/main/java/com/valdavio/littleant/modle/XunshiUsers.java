/*
 * Users subtype that adds a list of Integer punish codes. It inherits Users.equals and hashCode,
 * so two instances are equal on colUid even when their codes differ.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class XunshiUsers extends Users {
    private List<Integer> punishCode;

    public List<Integer> getPunishCode() {
        return punishCode;
    }

    public void setPunishCode(List<Integer> punishCode) {
        this.punishCode = punishCode;
    }
}
