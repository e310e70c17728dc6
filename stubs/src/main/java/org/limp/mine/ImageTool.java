/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * Image helpers.
 */
public final class ImageTool {

    private ImageTool() {
    }

    /** True when the extension (with or without dot, any case) names a web image type. */
    public static boolean isImage(String type) {
        String t = StringTool.checkString(type).toLowerCase();
        if (t.startsWith(".")) {
            t = t.substring(1);
        }
        return t.equals("jpg") || t.equals("jpeg") || t.equals("gif") || t.equals("png") || t.equals("bmp");
    }
}
