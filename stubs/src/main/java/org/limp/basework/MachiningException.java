/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

public class MachiningException extends BaseworkException {

    public MachiningException(String message) {
        super(message);
    }

    public MachiningException(String message, Throwable cause) {
        super(message, cause);
    }
}
