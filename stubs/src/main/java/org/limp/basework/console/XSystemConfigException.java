/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.console;

import org.limp.basework.BaseworkException;

/** A settings change refused after lock(). */
public class XSystemConfigException extends BaseworkException {

    public XSystemConfigException(String message) {
        super(message);
    }
}
