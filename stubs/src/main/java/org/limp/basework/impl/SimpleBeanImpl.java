/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.impl;

import java.util.HashMap;
import java.util.Map;

import org.limp.basework.AbstractSimpleBean;

/** A plain bean over a mutable map; reload keeps the given map by reference. */
public class SimpleBeanImpl extends AbstractSimpleBean {

    public SimpleBeanImpl() {
        super();
    }

    /** Takes the map as is; null gives an empty map. */
    public void reload(Map info) {
        this.info = info == null ? new HashMap() : info;
    }
}
