/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

/** The mutable view of a column. */
public interface ColumnWrap extends Column {

    /** Sets the owner and adds this column to it, replacing one of the same name. */
    void setAssociateTable(Table table);

    void setAutoIncrement(boolean autoIncrement);

    /** Marks a column added to an existing table; TableBuilder adds any missing column without it. */
    void setisnewborn(boolean newborn);
}
