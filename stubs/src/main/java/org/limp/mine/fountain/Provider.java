/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.fountain;

import java.util.List;

/**
 * A source of row maps.
 */
public interface Provider {

    /** The rows (never null). */
    List getData();
}
