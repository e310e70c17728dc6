/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.io.IOException;
import java.io.InputStream;

/**
 * One uploaded or disk file.
 */
public interface AttFileItem {

    /** A new stream over the file's bytes. */
    InputStream getInputStream() throws IOException;

    /** Original file name with its extension, without folders. */
    String getFileName();
}
