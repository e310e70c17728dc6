/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File and path helpers.
 */
public final class FileTool {

    private static final Logger LOG = Logger.getLogger(FileTool.class.getName());

    private FileTool() {
    }

    /** Turns a delim-separated logical path (delim "." when null) into an OS path. */
    public static String wash(String path, String delim) {
        if (path == null) {
            return "";
        }
        String d = (delim == null || delim.length() == 0) ? "." : delim;
        String s = path.replace(d, File.separator);
        return s.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** The top-most folder of the file's absolute path (the file system root). */
    public static File listFolder4Root(File f) {
        File r = f.getAbsoluteFile();
        while (r.getParentFile() != null) {
            r = r.getParentFile();
        }
        return r;
    }

    /** Writes (replaces) the file with content in the encoding; errors are logged. */
    public static void makeFull(String content, File f, String encoding) {
        makeFull(content, f, encoding, false);
    }

    /** Writes or appends content to the file in the encoding; errors are logged. */
    public static void makeFull(String content, File f, String encoding, boolean append) {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer w = null;
        try {
            w = new OutputStreamWriter(new FileOutputStream(f, append), encoding == null ? "UTF-8" : encoding);
            w.write(content == null ? "" : content);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "cannot write " + f, ex);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "cannot close " + f, ex);
                }
            }
        }
    }

    /** Creates an empty file if absent; with mkdirs true its missing folders are created first. */
    public static void createNewFile(File f, boolean mkdirs) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (mkdirs && parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        f.createNewFile();
    }

    /** Deletes the folder (or file) with everything inside it. */
    public static void deleteAllFile(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteAllFile(children[i]);
            }
        }
        folder.delete();
    }
}
