/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.console;

import org.limp.basework.BaseworkException;

/** A failed XSystemConsole run (no process, unknown table, SQL or machining error). */
public class XSystemConsoleRunException extends BaseworkException {

    public XSystemConsoleRunException(String message) {
        super(message);
    }

    public XSystemConsoleRunException(String message, Throwable cause) {
        super(message, cause);
    }
}
