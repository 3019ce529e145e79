/*
 * Pairs the key field name with the name-to-value map that BaseDAO's update builder splits into
 * set and where parts.
 */
package com.evrotro.sql.model;

import java.util.HashMap;
import java.util.Map;

public class UpdateModel {
    /**
     * This empty default never matches an allowed name in createUpdate.
     */
    private String keyId = "";
    private Map<String, Object> value = new HashMap<>();

    public UpdateModel() {
    }

    public UpdateModel(String keyId, Map<String, Object> value) {
        this.keyId = keyId;
        this.value = value;
    }

    public String getKeyId() {
        return keyId;
    }

    public Map<String, Object> getValue() {
        return value;
    }
}
