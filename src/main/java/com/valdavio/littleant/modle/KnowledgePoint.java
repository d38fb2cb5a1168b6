/*
 * Holds a knowledge point as just an id and a description text; both setters accept any value,
 * including null for the description.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class KnowledgePoint implements Serializable {
    private long id;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
