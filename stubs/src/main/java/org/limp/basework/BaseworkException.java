/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

public class BaseworkException extends Exception {

    public BaseworkException(String message) {
        super(message);
    }

    public BaseworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
