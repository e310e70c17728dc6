/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

/** Database dialect detection. */
public class Database {

    /** Dialect id for a JDBC product name: mysql, oracle, sqlserver, else the lower-cased name. */
    public static String adaptive(String productName) {
        String name = productName == null ? "" : productName.trim().toLowerCase();
        if (name.contains("mariadb") || name.contains("mysql")) {
            return "mysql";
        }
        if (name.contains("oracle")) {
            return "oracle";
        }
        if (name.contains("microsoft sql server")) {
            return "sqlserver";
        }
        return name;
    }
}
