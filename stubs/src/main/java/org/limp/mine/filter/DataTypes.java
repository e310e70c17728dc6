/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.filter;

/**
 * Value types of filter columns (the same names as Column.getType()).
 */
public final class DataTypes {

    /** Text, compared as is. */
    public static final String VARCHAR = "varchar";

    /** Whole numbers, compared by value. */
    public static final String INTEGER = "integer";

    private DataTypes() {
    }
}
