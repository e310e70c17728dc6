/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.analyzer;

import org.limp.basework.SimpleBean;
import org.limp.basework.Table;

/** Builds beans from a source of values keyed by form name. */
public interface SimpleBeanAnalyzer {

    /** The key under which a multi-row bean holds its row beans. */
    String MULTI_BEAN = "org.limp.basework.impl.MultiBean";

    /** The key under which each row bean holds its row suffix. */
    String MULTI_KEY_IDX = "org.limp.basework.impl.MultiBeanMultiKeyIdx";

    SimpleBean createSingleBean(Table table);

    SimpleBean createMultiBean(Table table, String counterName);
}
