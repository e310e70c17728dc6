/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a DataFilter does: rows equal in every compare column are merged, and each operation
 * column becomes the separator-joined values of the merged rows.
 */
public class FiltFaith {

    final Map<String, String> operations = new LinkedHashMap<String, String>();
    final Map<String, String> compares = new LinkedHashMap<String, String>();

    /** An empty specification. */
    public FiltFaith() {
    }

    /** A column whose values are joined. */
    public void addOperation(String column, String type) {
        operations.put(column, type);
    }

    /** A column that rows must share to be merged. */
    public void addCompare(String column, String type) {
        compares.put(column, type);
    }
}
