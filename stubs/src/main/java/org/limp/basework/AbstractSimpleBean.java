/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

import java.util.HashMap;
import java.util.Map;

/** Base of the project's beans: keeps the data map by reference. */
public abstract class AbstractSimpleBean implements SimpleBean {

    protected Map info;

    public AbstractSimpleBean() {
        this.info = new HashMap();
    }

    public Map getResource() {
        return this.info;
    }

    public void reload(Map info) {
        this.info = info;
    }
}
