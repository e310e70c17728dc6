/*
 * Process-wide singleton that maps a query file name to its last-modified time. Every instance
 * method locks the instance, and getQueryFiles returns a copy so callers can iterate over it
 * without holding the lock.
 */
package jt.classic.system.tablequery;

import java.util.HashMap;
import java.util.Map;

public final class TableQueryFiles {
    private static TableQueryFiles tqf;

    private Map fileMap = new HashMap();

    private TableQueryFiles() {
    }

    public synchronized static TableQueryFiles getInstance() {

        if (tqf == null) {
            tqf = new TableQueryFiles();
        }

        return tqf;

    }

    public synchronized void setQueryFileLastModified(String fileName, long lastModified) {
        fileMap.put(fileName, lastModified);
    }

    public synchronized long getQueryFileLastModified(String fileName) {
        // Names that were never recorded return 0.
        long rnt = 0l;
        if (fileMap.containsKey(fileName)) {
            rnt = ( (Long) fileMap.get(fileName)).longValue();
        }

        return rnt;

    }

    public synchronized Map getQueryFiles() {
        return new HashMap(fileMap);
    }

}
