/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.console;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzer;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.basework.tools.BaseworkUtil;

/**
 * Runs a request's process on a caller's connection, without committing. Processes are read from
 * the *.process files in XSYSTEM_SYSTEM_HOME/XSYSTEM_BIZKIT_PROCESS:
 * <pre>
 * &lt;processes&gt;
 *   &lt;process path="/system/user.do" method="save" machining="a.Machining"&gt;
 *     &lt;table name="ISYS_USER"/&gt;&lt;table name="ISYS_DEPT_USER" counter="countP"/&gt;
 *   &lt;/process&gt;
 * &lt;/processes&gt;
 * </pre>
 * The process matches the servlet path (+ path info) and the request parameter "method"; one
 * without a method attribute matches when none names the method. A table with a counter is
 * multi-row. Values are the request data, overridden by request attributes of the same form
 * name. The keys written to a single-row table flow into the foreign key columns of later
 * tables (or, without one, into a column of the same form name). The machining, if any, is
 * called before (negative code) and after each row. The result is the first table's result map
 * (keyed by column name).
 */
public class XSystemConsole {

    private static final int SAVE = 0;
    private static final int UPDATE = 1;
    private static final int REMIX = 2;
    private static final String[] NAMES = {"save", "update", "remix"};
    /** Machining codes {before, after} per operation. */
    private static final int[][] CODES = {{-1, 0}, {-2, 1}, {-4, 3}};

    public XSystemConsole() {
    }

    public Object RUN2SAVE(HttpServletRequest request, Connection conn) throws XSystemConsoleRunException {
        return run(request, conn, SAVE);
    }

    public Object RUN2UPDATE(HttpServletRequest request, Connection conn) throws XSystemConsoleRunException {
        return run(request, conn, UPDATE);
    }

    public Object RUN2REMIX(HttpServletRequest request, Connection conn) throws XSystemConsoleRunException {
        return run(request, conn, REMIX);
    }

    private Object run(HttpServletRequest request, Connection conn, int op) throws XSystemConsoleRunException {
        CommonBean4HSQ cbh = new CommonBean4HSQ(request);
        Map param = cbh.getResource();
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        String method = param.get("method") == null ? "" : param.get("method").toString();

        List<String> tables = new ArrayList<String>();
        List<String> counters = new ArrayList<String>();
        Element process = findProcess(path, method);
        for (Object o : process == null ? Collections.emptyList() : process.elements("table")) {
            Element e = (Element) o;
            tables.add(e.attributeValue("name", "").trim());
            counters.add(e.attributeValue("counter", "").trim());
        }
        if (tables.isEmpty()) {
            throw new XSystemConsoleRunException("no process for path '" + path + "', method '" + method + "'.");
        }
        String machining = process.attributeValue("machining", "").trim();

        try {
            SimpleBeanMachining sbm = machining.equals("") ? null
                    : (SimpleBeanMachining) Class.forName(machining).newInstance();
            SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
            Map first = null;
            List<Object[]> parents = new ArrayList<Object[]>(); // {Table, result} of single-row tables
            for (int t = 0; t < tables.size(); t++) {
                Table table = TableRegisterCenter.getInstance().findTable(tables.get(t));
                if (table == null) {
                    throw new XSystemConsoleRunException("table '" + tables.get(t) + "' is not registered.");
                }
                boolean multi = !counters.get(t).equals("");
                List rows = multi ? BaseworkUtil.analyzerSimpleBean(table, counters.get(t), cbh)
                        : Collections.singletonList(BaseworkUtil.analyzerSimpleBean(table, cbh));
                List results = new ArrayList();
                for (int r = 0; r < rows.size(); r++) {
                    SimpleBean bean = (SimpleBean) rows.get(r);
                    flowKeys(bean, table, parents);
                    if (sbm != null) {
                        sbm.machining(bean, table, cbh, conn, CODES[op][0]);
                    }
                    Map result = (Map) (op == SAVE ? processor.doSave(bean, table)
                            : op == UPDATE ? processor.doUpdate(bean, table) : processor.doRemix(bean, table));
                    results.add(result);
                    if (sbm != null) {
                        bean.getResource().putAll(result);
                        sbm.machining(bean, table, cbh, conn, CODES[op][1]);
                    }
                }
                Map tableResult;
                if (multi) {
                    tableResult = new HashMap();
                    tableResult.put(SimpleBeanAnalyzer.MULTI_BEAN, results);
                } else {
                    tableResult = (Map) results.get(0);
                    parents.add(new Object[] {table, tableResult});
                }
                if (first == null) {
                    first = tableResult;
                }
            }
            return first;
        } catch (XSystemConsoleRunException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XSystemConsoleRunException(NAMES[op] + " of '" + path + "' failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Puts each earlier table's written key under the form name of the column referencing it
     * (declared foreign key, else a non-key column sharing the key's form name).
     */
    private static void flowKeys(SimpleBean bean, Table table, List<Object[]> parents) {
        for (int i = 0; i < parents.size(); i++) {
            Table parent = (Table) parents.get(i)[0];
            Object key = parent.hasPrimaryKey() ? ((Map) parents.get(i)[1]).get(parent.getPrimaryColumn().getName()) : null;
            if (key == null) {
                continue;
            }
            Column pk = parent.getPrimaryColumn();
            Column fk = table.foreignKeyColumn4PrimaryTableColumn(pk);
            List columns = table.columns();
            for (int c = 0; fk == null && c < columns.size(); c++) {
                Column column = (Column) columns.get(c);
                if (!column.isPrimaryKey() && column.getFormName().equals(pk.getFormName())) {
                    fk = column;
                }
            }
            if (fk != null) {
                bean.getResource().put(fk.getFormName(), key);
            }
        }
    }

    /** The process of the path naming the method, else the path's process without a method. */
    private static Element findProcess(String path, String method) throws XSystemConsoleRunException {
        Object home = XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
        Object folder = XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_PROCESS");
        if (home == null || folder == null) {
            return null;
        }
        File[] files = new File(home.toString(), folder.toString()).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        Element loose = null;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isFile() || !files[i].getName().endsWith(".process")) {
                continue;
            }
            Document doc;
            try {
                doc = new SAXReader().read(files[i]);
            } catch (Exception ex) {
                throw new XSystemConsoleRunException("can't read process file " + files[i] + ": " + ex.getMessage(), ex);
            }
            for (Object o : doc.getRootElement().elements("process")) {
                Element e = (Element) o;
                if (!path.equals(e.attributeValue("path"))) {
                    continue;
                }
                String m = e.attributeValue("method", "");
                if (m.equals(method)) {
                    return e;
                }
                if (m.equals("") && loose == null) {
                    loose = e;
                }
            }
        }
        return loose;
    }
}
