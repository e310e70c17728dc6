/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory record of the last-modified times of files that have been loaded.
 */
public final class FileModifiedLog {

    private static final FileModifiedLog INSTANCE = new FileModifiedLog();

    private final Map<String, Long> times = new ConcurrentHashMap<String, Long>();

    private FileModifiedLog() {
    }

    /** The single instance. */
    public static FileModifiedLog getInstance() {
        return INSTANCE;
    }

    /** The recorded time of the file, or 0 when none was recorded. */
    public long getFileLastModified(String fileName) {
        Long t = fileName == null ? null : times.get(fileName);
        return t == null ? 0L : t.longValue();
    }

    /** Records the time of the file. */
    public void logFileLastModified(String fileName, long time) {
        if (fileName != null) {
            times.put(fileName, Long.valueOf(time));
        }
    }
}
