/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An uploaded file held in memory.
 */
public class AttMemoryFileItemImpl implements AttFileItem {

    private final String fileName;
    private final byte[] content;

    /** The file of the given name (without folders) and bytes. */
    public AttMemoryFileItemImpl(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public String getFileName() {
        return fileName;
    }
}
