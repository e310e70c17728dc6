/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * String helpers used all over the project.
 */
public final class StringTool {

    private StringTool() {
    }

    /** Trimmed text of the value, never null ("" for null). */
    public static String checkString(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /** Trimmed text of the value, or def when the value is null or blank. */
    public static String checkString(Object o, String def) {
        String s = checkString(o);
        return s.equals("") ? def : s;
    }

    /** The value itself, or def when it is null or blank. */
    public static String defaultForEmpty(String s, String def) {
        return (s == null || s.trim().equals("")) ? def : s;
    }

    /** Normalised lower-case column type name ("integer", "bigint", "decimal", "varchar", "text", "blob"). */
    public static String transformType(String typeName) {
        String t = checkString(typeName).toLowerCase();
        int p = t.indexOf('(');
        if (p > -1) {
            t = t.substring(0, p).trim();
        }
        if (t.equals("int") || t.equals("integer") || t.equals("number") || t.equals("smallint")
                || t.equals("tinyint") || t.equals("mediumint")) {
            return "integer";
        }
        if (t.equals("bigint") || t.equals("long")) {
            return "bigint";
        }
        if (t.equals("decimal") || t.equals("numeric") || t.equals("float") || t.equals("double")
                || t.equals("money") || t.equals("real")) {
            return "decimal";
        }
        if (t.equals("text") || t.equals("clob") || t.equals("longtext") || t.equals("mediumtext")) {
            return "text";
        }
        if (t.equals("blob") || t.equals("longblob") || t.equals("mediumblob") || t.equals("binary")
                || t.equals("varbinary")) {
            return "blob";
        }
        return "varchar";
    }

    /** Escapes &amp; &lt; &gt; &quot; and ' for XML text and attributes; null gives "". */
    public static String xmlEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
