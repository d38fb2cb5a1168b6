// Working replacement for the emoticon keyboard library's EmoticonBean: one picked emoticon (its
// expression item id and image address), passed between screens as a Serializable extra.
package com.keyboard.bean;

import java.io.Serializable;

public class EmoticonBean implements Serializable {
    private final long expressionItemId;
    private final String iconUri;

    public EmoticonBean(long expressionItemId, String iconUri) {
        this.expressionItemId = expressionItemId;
        this.iconUri = iconUri;
    }

    public long getExpressionItemId() {
        return expressionItemId;
    }

    public String getIconUri() {
        return iconUri;
    }
}
