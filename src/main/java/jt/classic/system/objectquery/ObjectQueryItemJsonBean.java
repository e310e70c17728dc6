package jt.classic.system.objectquery;

import jt.classic.system.tablequery.TableQueryItemJsonBean;

/** JSON description of one object query item: the same fields as a table query item. */
public class ObjectQueryItemJsonBean extends TableQueryItemJsonBean {
}
