/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * Paging information of a QueryJack: total rows, total pages and current page.
 */
public class Label {

    private int totaldata;
    private int totalfan;
    private int current = 1;

    Label() {
    }

    void set(int totaldata, int totalfan, int current) {
        this.totaldata = totaldata;
        this.totalfan = totalfan;
        this.current = current;
    }

    /** Sets the link style name (nothing here renders the links, so it is not kept). */
    public void setType(String type) {
    }

    /** Total row count. */
    public int totaldata() {
        return totaldata;
    }

    /** Total page count. */
    public int totalfan() {
        return totalfan;
    }

    /** Current page number (1-based). */
    public int current() {
        return current;
    }
}
