/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBeanImpl;

/**
 * Builds beans from a CommonBean4HSQ's resource (read at each call). Multi-row data: the
 * counter value is a comma list of row suffixes and each row's fields are {@code formName_suffix};
 * a row without its own value of a non-key column takes the plain {@code formName} value.
 */
public class SimpleBeanAnalyzerWrap implements SimpleBeanAnalyzer {

    private final CommonBean4HSQ cbh;

    public SimpleBeanAnalyzerWrap(CommonBean4HSQ cbh) {
        this.cbh = cbh;
    }

    /** A bean holding, under its form name, each column value present in the source. */
    public SimpleBean createSingleBean(Table table) {
        SimpleBean bean = new SimpleBeanImpl();
        Map source = cbh.getResource();
        if (table == null || source == null) {
            return bean;
        }
        List columns = table.columns();
        for (int i = 0; i < columns.size(); i++) {
            String formName = ((Column) columns.get(i)).getFormName();
            if (source.containsKey(formName)) {
                bean.getResource().put(formName, source.get(formName));
            }
        }
        return bean;
    }

    /** A bean whose resource holds MULTI_BEAN: the row beans, each with MULTI_KEY_IDX = its suffix. */
    public SimpleBean createMultiBean(Table table, String counterName) {
        SimpleBean bean = new SimpleBeanImpl();
        Map source = cbh.getResource();
        List rows = new ArrayList();
        bean.getResource().put(MULTI_BEAN, rows);
        Object counter = source == null || counterName == null ? null : source.get(counterName);
        if (table == null || counter == null) {
            return bean;
        }
        List columns = table.columns();
        String[] suffixes = counter.toString().split(",");
        for (int s = 0; s < suffixes.length; s++) {
            String suffix = suffixes[s].trim();
            if (suffix.equals("")) {
                continue;
            }
            SimpleBean row = new SimpleBeanImpl();
            boolean own = false;
            for (int i = 0; i < columns.size(); i++) {
                Column column = (Column) columns.get(i);
                String formName = column.getFormName();
                String key = formName + "_" + suffix;
                if (source.containsKey(key)) {
                    row.getResource().put(formName, source.get(key));
                    own = true;
                } else if (!column.isPrimaryKey() && source.containsKey(formName)) {
                    row.getResource().put(formName, source.get(formName));
                }
            }
            if (own) {
                row.getResource().put(MULTI_KEY_IDX, suffix);
                rows.add(row);
            }
        }
        return bean;
    }
}
