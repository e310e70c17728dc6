/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

/** Metadata of one column. */
public interface Column {

    String getName();

    /** The request/bean alias; the name when none is set. */
    String getFormName();

    String getDescription();

    /** The lower-case type name, as StringTool.transformType gives it. */
    String getType();

    int length();

    boolean isPrimaryKey();

    boolean isNotNULL();

    boolean isNumber();

    boolean isAnnex();

    boolean isLob();

    boolean autoIncrement();

    /** The referenced column of the parent table, or null. */
    String getForeignColumn();

    Table associateTable();
}
