/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.analyzer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.DBColumnImpl;
import org.limp.basework.impl.DBTableImpl;
import org.limp.mine.XMLTool;

/**
 * Registry of table metadata, loaded from every *.table file in
 * &lt;XSYSTEM_SYSTEM_HOME&gt;/&lt;XSYSTEM_BIZKIT_TABLE&gt;. Changes are written back to the named file.
 */
public class TableRegisterCenter {

    private static final String SUFFIX = ".table";

    private static TableRegisterCenter instance;

    /** File name -> tables registered in it. */
    private final Map<String, List<Table>> files = new TreeMap<String, List<Table>>();

    private File folder;

    private TableRegisterCenter() {
    }

    /** The registry, loaded on first use (again while the system home is not yet resolved). */
    public static synchronized TableRegisterCenter getInstance() {
        if (instance == null || instance.folder == null) {
            TableRegisterCenter center = new TableRegisterCenter();
            center.load();
            instance = center;
        }
        return instance;
    }

    /** By real name (case ignored), then by fake name; null when not registered. */
    public synchronized Table findTable(String name) {
        return find(name, null);
    }

    /** By real name, then fake name, within one data source (empty = the default one). */
    public synchronized Table findTable(String name, String dataSource) {
        return find(name, defaultDS(dataSource));
    }

    public synchronized boolean containsTable(String name) {
        return find(name, null) != null;
    }

    public synchronized boolean containsTable(String name, String dataSource) {
        return find(name, defaultDS(dataSource)) != null;
    }

    /** Registers a new table and writes it into the named file. */
    public synchronized void setTable(Table table, String fileName) throws TableAnalyzerException {
        String file = fileName(fileName);
        if (exact(table.getName(), table.getDataSource()) != null) {
            throw new TableAnalyzerException("table '" + table.getName() + "' is already registered.");
        }
        tables(file).add(table);
        save(file);
    }

    /** Replaces the registration of the table of that name (or adds it) and writes the file. */
    public synchronized void resetTable(Table table, String fileName) throws TableAnalyzerException {
        String file = fileName(fileName);
        Table old = exact(table.getName(), table.getDataSource());
        String oldFile = old == null ? null : fileOf(old);
        List<Table> list = tables(file);
        int idx = list.indexOf(old);
        if (idx >= 0) {
            list.set(idx, table);
        } else {
            if (oldFile != null) {
                files.get(oldFile).remove(old);
                save(oldFile);
            }
            list.add(table);
        }
        save(file);
    }

    /** Unregisters the table and removes it from its file. */
    public synchronized void removeTable(String name, String dataSource) throws TableAnalyzerException {
        remove(find(name, defaultDS(dataSource)));
    }

    public synchronized void removeTable(String name) throws TableAnalyzerException {
        remove(find(name, null));
    }

    /** Names of the registration files. */
    public synchronized List allTablefiles() {
        return new ArrayList<String>(files.keySet());
    }

    /** Tables registered in the named file. */
    public synchronized List findAll(String fileName) {
        List<Table> list = files.get(normalize(fileName));
        return list == null ? new ArrayList<Table>() : new ArrayList<Table>(list);
    }

    /** Tables of the given type (-1 = system tables). */
    public synchronized List findAll(int type) {
        List<Table> result = new ArrayList<Table>();
        for (List<Table> list : files.values()) {
            for (Table t : list) {
                if (t.getType() == type) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /** Name of the file holding the table, or null. */
    public synchronized String tableInFileInfo(String name, String dataSource) {
        Table t = find(name, defaultDS(dataSource));
        return t == null ? null : fileOf(t);
    }

    /** Names of the registered tables (same data source) with a foreign key to the given table. */
    public synchronized List<String> hookTables(Table parent) {
        List<String> result = new ArrayList<String>();
        for (List<Table> list : files.values()) {
            for (Table t : list) {
                if (t == parent || t.getName().equalsIgnoreCase(parent.getName())
                        || !same(t.getDataSource(), parent.getDataSource())) {
                    continue;
                }
                for (Object o : t.foreignKeyColumns()) {
                    if (o instanceof DBColumnImpl
                            && parent.getName().equalsIgnoreCase(((DBColumnImpl) o).getForeignTable())) {
                        result.add(t.getName());
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Parses a registration document into tables, without registering them. */
    public List<Table> analyze(InputStream in) throws TableAnalyzerException {
        Element root = read(in).getRootElement();
        List<Table> result = new ArrayList<Table>();
        if (root.getName().equals("table")) {
            result.add(translate(root));
        } else {
            for (Iterator it = root.elementIterator("table"); it.hasNext();) {
                result.add(translate((Element) it.next()));
            }
        }
        return result;
    }

    /** Builds one table from a &lt;table name="..."&gt; element of the registration format. */
    public static Table translate(Element element) throws TableAnalyzerException {
        String name = attr(element, "name");
        if (name.equals("")) {
            throw new TableAnalyzerException("table element without name.");
        }
        DBTableImpl table = new DBTableImpl();
        table.setTableName(name);
        table.setFakeName(attr(element, "fakeName"));
        table.setTableDescription(attr(element, "description"));
        String ds = attr(element, "dataSource");
        table.setDataSource(ds);
        String type = attr(element, "type");
        try {
            table.setType(type.equals("") ? 0 : Integer.parseInt(type));
        } catch (NumberFormatException ex) {
            throw new TableAnalyzerException("table '" + name + "' has a bad type '" + type + "'.", ex);
        }
        for (Iterator it = element.elementIterator("column"); it.hasNext();) {
            Element e = (Element) it.next();
            DBColumnImpl c = new DBColumnImpl();
            c.setName(attr(e, "name"));
            if (c.getName().equals("")) {
                throw new TableAnalyzerException("table '" + name + "' has a column without name.");
            }
            c.setFormName(attr(e, "formName"));
            c.setDescription(attr(e, "description"));
            c.setType(attr(e, "type"));
            c.setLength(attr(e, "length"));
            c.setScale(attr(e, "scale"));
            if (e.attribute("default") != null) {
                c.setDefaultValue(e.attributeValue("default"));
            }
            c.setIsNotNULL(bool(e, "notNull"));
            c.setIsPremaryKey(bool(e, "primaryKey"));
            if (e.attribute("autoIncrement") != null) {
                c.setAutoIncrement(bool(e, "autoIncrement"));
            }
            c.setForeignTable(attr(e, "foreignTable"));
            c.setForeignColumn(attr(e, "foreignColumn"));
            c.setAnnex(bool(e, "annex"));
            c.setAssociateTable(table);
        }
        return table;
    }

    private void load() {
        Object home = XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
        if (home == null || home.toString().startsWith("%")) {
            return;
        }
        Object sub = XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_TABLE");
        folder = new File(home.toString(), sub == null ? "conf/bizkit/table" : sub.toString());
        File[] list = folder.listFiles();
        if (list == null) {
            System.err.println("TableRegisterCenter: folder '" + folder + "' not found, no tables registered.");
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (!f.isFile() || !f.getName().endsWith(SUFFIX)) {
                continue;
            }
            List<Table> tables = new ArrayList<Table>();
            files.put(f.getName(), tables);
            try {
                InputStream in = new FileInputStream(f);
                try {
                    for (Table t : analyze(in)) {
                        if (exact(t.getName(), t.getDataSource()) != null) {
                            System.err.println("TableRegisterCenter: table '" + t.getName() + "' in '" + f.getName() + "' is registered twice, skipped.");
                        } else {
                            tables.add(t);
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                files.remove(f.getName());
                System.err.println("TableRegisterCenter: can't load '" + f + "': " + ex);
            }
        }
    }

    private void save(String file) throws TableAnalyzerException {
        if (folder == null) {
            throw new TableAnalyzerException("table folder unknown (XSYSTEM_SYSTEM_HOME not set).");
        }
        File f = new File(folder, file);
        List<Table> list = files.get(file);
        if (list == null || list.isEmpty()) {
            files.remove(file);
            if (f.exists() && !f.delete()) {
                throw new TableAnalyzerException("can't delete '" + f + "'.");
            }
            return;
        }
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("tables");
        for (Table t : list) {
            write(root.addElement("table"), t);
        }
        if (!XMLTool.writeXML(f, doc, XMLTool.defaultFormat("UTF-8"))) {
            throw new TableAnalyzerException("can't write '" + f + "'.");
        }
    }

    private static void write(Element e, Table t) {
        e.addAttribute("name", t.getName());
        if (!t.getFakeName().equals(t.getName())) {
            e.addAttribute("fakeName", t.getFakeName());
        }
        if (!same(t.getDataSource(), defaultDS(null))) {
            e.addAttribute("dataSource", t.getDataSource());
        }
        if (t.getType() != 0) {
            e.addAttribute("type", String.valueOf(t.getType()));
        }
        put(e, "description", t.getDescription());
        for (Object o : t.columns()) {
            Column c = (Column) o;
            Element ce = e.addElement("column");
            ce.addAttribute("name", c.getName());
            if (!c.getFormName().equals(c.getName())) {
                ce.addAttribute("formName", c.getFormName());
            }
            ce.addAttribute("type", c.getType());
            if (c.length() > 0) {
                ce.addAttribute("length", String.valueOf(c.length()));
            }
            if (c.isPrimaryKey()) {
                ce.addAttribute("primaryKey", "true");
                if (!c.autoIncrement()) {
                    ce.addAttribute("autoIncrement", "false");
                }
            }
            if (c.isNotNULL()) {
                ce.addAttribute("notNull", "true");
            }
            if (c instanceof DBColumnImpl) {
                DBColumnImpl dc = (DBColumnImpl) c;
                if ("decimal".equals(dc.getType())) {
                    ce.addAttribute("scale", String.valueOf(dc.scale()));
                }
                if (dc.getDefaultValue() != null) {
                    ce.addAttribute("default", dc.getDefaultValue());
                }
                put(ce, "foreignTable", dc.getForeignTable());
            }
            put(ce, "foreignColumn", c.getForeignColumn());
            if (c.isAnnex()) {
                ce.addAttribute("annex", "true");
            }
            put(ce, "description", c.getDescription());
        }
    }

    private void remove(Table t) throws TableAnalyzerException {
        String file = t == null ? null : fileOf(t);
        if (file != null) {
            files.get(file).remove(t);
            save(file);
        }
    }

    private Table find(String name, String dataSource) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        for (int pass = 0; pass < 2; pass++) {
            for (List<Table> list : files.values()) {
                for (Table t : list) {
                    boolean hit = pass == 0 ? t.getName().equalsIgnoreCase(n) : t.getFakeName().equals(n);
                    if (hit && (dataSource == null || same(t.getDataSource(), dataSource))) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    private Table exact(String name, String dataSource) {
        for (List<Table> list : files.values()) {
            for (Table t : list) {
                if (t.getName().equalsIgnoreCase(name) && same(t.getDataSource(), dataSource)) {
                    return t;
                }
            }
        }
        return null;
    }

    private String fileOf(Table t) {
        for (Map.Entry<String, List<Table>> e : files.entrySet()) {
            if (e.getValue().contains(t)) {
                return e.getKey();
            }
        }
        return null;
    }

    private List<Table> tables(String file) {
        List<Table> list = files.get(file);
        if (list == null) {
            list = new ArrayList<Table>();
            files.put(file, list);
        }
        return list;
    }

    private static String fileName(String fileName) throws TableAnalyzerException {
        String file = normalize(fileName);
        if (file.equals(SUFFIX)) {
            throw new TableAnalyzerException("no registration file name given.");
        }
        return file;
    }

    /** The bare file name with the .table suffix. */
    private static String normalize(String fileName) {
        String file = fileName == null ? "" : new File(fileName.trim()).getName();
        return file.endsWith(SUFFIX) ? file : file + SUFFIX;
    }

    private static Document read(InputStream in) throws TableAnalyzerException {
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(in);
        } catch (Exception ex) {
            throw new TableAnalyzerException("can't parse table definitions.", ex);
        }
    }

    private static String defaultDS(String dataSource) {
        if (dataSource == null || dataSource.trim().equals("")) {
            Object ds = XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");
            return ds == null ? "" : ds.toString();
        }
        return dataSource.trim();
    }

    private static boolean same(String a, String b) {
        return defaultDS(a).equals(defaultDS(b));
    }

    private static String attr(Element e, String name) {
        String v = e.attributeValue(name);
        return v == null ? "" : v.trim();
    }

    private static boolean bool(Element e, String name) {
        String v = attr(e, name).toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes");
    }

    private static void put(Element e, String name, String value) {
        if (value != null && !value.equals("")) {
            e.addAttribute(name, value);
        }
    }
}
