/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.analyzer;

/** Registration failures; deliberately not a BaseworkException (callers catch both, that one first). */
public class TableAnalyzerException extends Exception {

    public TableAnalyzerException(String message) {
        super(message);
    }

    public TableAnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }
}
