/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.tools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.limp.basework.ProcessorException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzer;
import org.limp.basework.analyzer.SimpleBeanAnalyzer4HSQ;
import org.limp.basework.analyzer.SimpleBeanAnalyzerWrap;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.processor.SingleBeanProcessor;

/** Request analysis (static) and writes on a caller's connection (instance, never committing). */
public class BaseworkUtil {

    public BaseworkUtil() {
    }

    /** A single bean of the table's columns present in the request data. */
    public static SimpleBean analyzerSimpleBean(Table table, CommonBean4HSQ cbh) {
        return new SimpleBeanAnalyzerWrap(cbh).createSingleBean(table);
    }

    public static SimpleBean analyzerSimpleBean(String tableName, CommonBean4HSQ cbh) {
        return analyzerSimpleBean(TableRegisterCenter.getInstance().findTable(tableName), cbh);
    }

    /** The row beans of the counter (each holding MULTI_KEY_IDX), possibly empty. */
    public static List analyzerSimpleBean(Table table, String counterName, CommonBean4HSQ cbh) {
        SimpleBean bean = new SimpleBeanAnalyzerWrap(cbh).createMultiBean(table, counterName);
        return (List) bean.getResource().get(SimpleBeanAnalyzer.MULTI_BEAN);
    }

    /** As analyzerSimpleBean(Table, String, cbh), but each row is a SimpleBean4Table of the table. */
    public static List analyzerSimpleBean1(String tableName, String counterName, CommonBean4HSQ cbh) {
        Table table = TableRegisterCenter.getInstance().findTable(tableName);
        List rows = analyzerSimpleBean(table, counterName, cbh);
        List result = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            SimpleBean4Table bean = new SimpleBean4TableImpl(table);
            bean.reload(((SimpleBean) rows.get(i)).getResource());
            result.add(bean);
        }
        return result;
    }

    public Map manualSave(Table table, SimpleBean bean, Connection conn) throws ProcessorException {
        return (Map) new SingleBeanProcessor(conn).doSave(bean, table);
    }

    public Map manualSave(String tableName, SimpleBean bean, Connection conn) throws ProcessorException {
        return manualSave(find(tableName), bean, conn);
    }

    public Map manualSave1(SimpleBean4Table bean, Connection conn) throws ProcessorException {
        return manualSave(bean.getTable(), bean, conn);
    }

    public Map manualUpdate(Table table, SimpleBean bean, Connection conn) throws ProcessorException {
        return (Map) new SingleBeanProcessor(conn).doUpdate(bean, table);
    }

    public Map manualUpdate(String tableName, SimpleBean bean, Connection conn) throws ProcessorException {
        return manualUpdate(find(tableName), bean, conn);
    }

    public Map manualUpdate1(SimpleBean4Table bean, Connection conn) throws ProcessorException {
        return manualUpdate(bean.getTable(), bean, conn);
    }

    public Map manualRemix(Table table, SimpleBean bean, Connection conn) throws ProcessorException {
        return (Map) new SingleBeanProcessor(conn).doRemix(bean, table);
    }

    public Map manualRemix(String tableName, SimpleBean bean, Connection conn) throws ProcessorException {
        return manualRemix(find(tableName), bean, conn);
    }

    /** Remixes the table's columns present in the request. */
    public Map manualRemix(String tableName, HttpServletRequest request, Connection conn) throws ProcessorException {
        Table table = find(tableName);
        return manualRemix(table, new SimpleBeanAnalyzer4HSQ(request).createSingleBean(table), conn);
    }

    /** Remixes each SimpleBean4Table on its own table; returns the result maps. */
    public List manualRemixX1(List beans, Connection conn) throws ProcessorException {
        List result = new ArrayList();
        for (int i = 0; beans != null && i < beans.size(); i++) {
            SimpleBean4Table bean = (SimpleBean4Table) beans.get(i);
            result.add(manualRemix(bean.getTable(), bean, conn));
        }
        return result;
    }

    public Map manualDelete(Table table, SimpleBean bean, Connection conn) throws ProcessorException {
        return (Map) new SingleBeanProcessor(conn).doDelete(bean, table);
    }

    public Map manualDelete(String tableName, SimpleBean bean, Connection conn) throws ProcessorException {
        return manualDelete(find(tableName), bean, conn);
    }

    public Map manualDelete1(SimpleBean4Table bean, Connection conn) throws ProcessorException {
        return manualDelete(bean.getTable(), bean, conn);
    }

    private static Table find(String tableName) throws ProcessorException {
        Table table = TableRegisterCenter.getInstance().findTable(tableName);
        if (table == null) {
            throw new ProcessorException("table " + tableName + " is not registered.");
        }
        return table;
    }
}
