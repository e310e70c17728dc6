/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.fountain;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows already in memory.
 */
public class TempDataProvider implements Provider {

    private final List rows;

    /** Wraps the rows (null is taken as none). */
    public TempDataProvider(List rows) {
        this.rows = rows == null ? new ArrayList() : rows;
    }

    public List getData() {
        return rows;
    }
}
