/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

public class ColumnNotFoundException extends BaseworkException {

    public ColumnNotFoundException(String message) {
        super(message);
    }
}
