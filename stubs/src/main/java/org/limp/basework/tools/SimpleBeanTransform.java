/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.tools;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;

/** Re-keys bean data between column names and form names. */
public class SimpleBeanTransform {

    /** In place: each column's value moves from its column name to its form name; other keys stay. */
    public static void trunRight(SimpleBean bean, Table table) {
        if (bean == null || table == null || bean.getResource() == null) {
            return;
        }
        Map res = bean.getResource();
        Map moved = new LinkedHashMap();
        List columns = table.columns();
        for (int i = 0; i < columns.size(); i++) {
            Column c = (Column) columns.get(i);
            if (res.containsKey(c.getName()) && !c.getName().equals(c.getFormName())) {
                moved.put(c.getFormName(), res.remove(c.getName()));
            }
        }
        res.putAll(moved);
    }
}
