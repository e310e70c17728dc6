/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.limp.mine.fountain.Provider;

/**
 * Merges rows by the compare columns of a FiltFaith, joining the operation columns.
 */
public class DataFilter {

    private final FiltFaith faith;
    private final String separator;

    /** Filter with the specification and the join separator. */
    public DataFilter(FiltFaith faith, String separator) {
        this.faith = faith;
        this.separator = separator == null ? "," : separator;
    }

    /**
     * New mutable list of merged rows in first-seen order. Other columns come from the group's
     * first row; operation values keep their row order (null as ""), so joined columns line up.
     */
    public List doFilt(Provider provider) {
        Map<List<Object>, Map<Object, Object>> groups = new LinkedHashMap<List<Object>, Map<Object, Object>>();
        List rows = provider.getData();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Map row = (Map) rows.get(i);
            List<Object> key = new ArrayList<Object>();
            for (Iterator it = faith.compares.entrySet().iterator(); it.hasNext();) {
                Map.Entry en = (Map.Entry) it.next();
                key.add(value(row.get(en.getKey()), (String) en.getValue()));
            }
            Map<Object, Object> merged = groups.get(key);
            if (merged == null) {
                merged = new LinkedHashMap<Object, Object>(row);
                for (Iterator it = faith.operations.keySet().iterator(); it.hasNext();) {
                    Object col = it.next();
                    merged.put(col, text(row.get(col)));
                }
                groups.put(key, merged);
            } else {
                for (Iterator it = faith.operations.keySet().iterator(); it.hasNext();) {
                    Object col = it.next();
                    merged.put(col, merged.get(col) + separator + text(row.get(col)));
                }
            }
        }
        return new ArrayList<Object>(groups.values());
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** Comparison value: numbers by value for INTEGER columns, text otherwise. */
    private static Object value(Object o, String type) {
        String s = text(o).trim();
        if (DataTypes.INTEGER.equals(type) && s.length() > 0) {
            try {
                return new BigDecimal(s).stripTrailingZeros();
            } catch (NumberFormatException ex) {
                return s;
            }
        }
        return o == null ? null : String.valueOf(o);
    }
}
