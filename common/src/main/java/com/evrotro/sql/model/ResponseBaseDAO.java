package com.evrotro.sql.model;

import java.util.Map;

/**
 * Holds the built query text and the named parameter values that the caller binds to it.
 */
public class ResponseBaseDAO {
    private String sql;
    private Map<String, Object> values;

    public ResponseBaseDAO(String sql, Map<String, Object> values) {
        this.sql = sql;
        this.values = values;
    }

    public String getSql() {
        return sql;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
