/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

import java.util.Map;

/** A bean whose data is one live, mutable map. */
public interface SimpleBean {

    Map getResource();

    void reload(Map info);
}
