/*
 * Pairs an expression item's numeric id with an address string; Message refers to it through its
 * expressionItem field.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class ExpressionItem implements Serializable {
    private long id;
    private String address;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
