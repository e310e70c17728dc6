/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

/** A bean bound to a registered table. */
public interface SimpleBean4Table extends SimpleBean {

    Table getTable();

    /** The bean's row as XML column elements of a backup data set. */
    Object getDataSetObject(Object option);
}
