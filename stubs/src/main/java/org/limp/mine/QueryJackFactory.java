/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * Gives out paged queries.
 */
public final class QueryJackFactory {

    private static final QueryJackFactory INSTANCE = new QueryJackFactory();

    private QueryJackFactory() {
    }

    /** The single instance. */
    public static QueryJackFactory getInstance() {
        return INSTANCE;
    }

    /** A new paged query (the flag is accepted for compatibility and has no effect). */
    public QueryJack createQueryJack(boolean flag) {
        return new QueryJack();
    }
}
