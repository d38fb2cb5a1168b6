/*
 * Holds a subject entry's id, content and type name, plus a boolean check flag.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class PushSubject implements Serializable {
    private long id;
    private String content;
    private String typeName;
    /**
     * Starts false on each new instance; isCheck follows the JavaBeans form for boolean getters,
     * so bean tools see a property named check.
     */
    private boolean check;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
