/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * HTML text helpers.
 */
public final class HTMLTool {

    private HTMLTool() {
    }

    /** Escapes text for HTML and for a quoted script literal; null gives "". */
    public static String htmlEscape(String s) {
        return StringTool.xmlEscape(s).replace("\\", "&#92;").replace("\n", "&#10;").replace("\r", "&#13;");
    }
}
