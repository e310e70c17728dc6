/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex.transactor;

/**
 * Failure while storing, reading or removing an annex.
 */
public class AnnexTransactorException extends Exception {

    private static final long serialVersionUID = 1L;

    /** With a message. */
    public AnnexTransactorException(String message) {
        super(message);
    }

    /** With a message and cause. */
    public AnnexTransactorException(String message, Throwable cause) {
        super(message, cause);
    }
}
