/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An existing disk file presented as an upload item.
 */
public class AttDiscFileItemImpl implements AttFileItem {

    private final File file;

    /** Wraps the file (the encoding is that of the file name and needs no work in Java). */
    public AttDiscFileItemImpl(File file, String encoding) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public String getFileName() {
        return file.getName();
    }
}
