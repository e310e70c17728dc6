/*
 * Loads, validates, edits and unloads table-view definitions and keeps them in memory as TableView
 * objects. Each definition is a <view> element inside a *.view XML file under the system home's
 * conf/view folder. init and recallViewFile parse whole files. saveTableView, updateTableQuery and
 * deleteRealTableView(TableView) each change one view element in its file and then refresh the
 * in-memory copy. initTableView turns an element into a TableView by resolving its tables through
 * TableRegisterCenter and its items into components, groups, lists and tabs, then writes a JSON
 * file for the view under the real path. The id map, the ordered view list and the id-to-file map
 * are state shared by the single instance, and every public method that changes them is
 * synchronized.
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.plugin.JSCSSPlugin;
import jt.classic.system.wordbook.WordBookUtil;
import jt.classic.system.wordbook.XWordbookQuery;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.FileModifiedLog;
import org.limp.mine.FileTool;
import org.limp.mine.RandomUtil;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;
import org.xml.sax.SAXException;

/**
 * The class is final and its constructor private, so getInstance is the only way to obtain the
 * object.
 */
public final class TableViewCenter {
    /**
     * The lazily created single instance, set and read only under getInstance's class-level lock.
     */
    private static TableViewCenter tqc;
    /**
     * Pretty-print XML output settings built in the constructor from the system charset:
     * declaration kept, space indentation and newlines.
     */
    private OutputFormat format;
    /**
     * Loaded views in registration order. getTableViewList hands out copies of it and
     * deleteRealTableView(String) searches it linearly, so it must hold exactly the views that
     * info holds.
     */
    private List list;
    /**
     * View id to TableView, used for lookups and duplicate-ID checks; every add and removal in
     * this class updates it together with list.
     */
    private Map info;
    /**
     * Filled by initTableView for each view it builds and read by initTableViewStuff; init and the
     * unload methods leave its entries in place.
     */
    private Map tableviewStuff; // key = tableview-id,
                                // value = 当前TableView数据参照文件名称

    // 系统编码
    private String encoding = (String) XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
    /**
     * Web root read from configuration when the instance is built; it is the base of the
     * temp-store/jsstuff output folders.
     */
    private String realPath = (String) XSystemConfig.config().getProperty("XSYSTEM_REALPATH");

    /**
     * encoding and realPath are field initializers, so they are already set when the constructor
     * body hands the charset to the output format.
     */
    private TableViewCenter() {
        this.format = OutputFormat.createPrettyPrint();
        this.format.setEncoding(encoding);
        this.format.setSuppressDeclaration(false); // 保留xml声明
        this.format.setIndent(true); // 设置xml缩进
        this.format.setIndent(" "); // 以空格方式实现缩进
        this.format.setNewlines(true); // 设置换行

        list = new Vector();
        info = new HashMap();
        tableviewStuff = new HashMap();
    }

    /**
     * Lazily creates the instance on first call. The static synchronized modifier makes the null
     * check and the creation one step, so concurrent first callers get the same object. It does
     * not call init, so the containers stay empty until init runs.
     */
    public synchronized static TableViewCenter getInstance() {
        if (tqc == null) tqc = new TableViewCenter();
        return tqc;
    }

    /**
     * 创建不解析外部实体和外部DTD的XML读取器
     */
    private static SAXReader createSafeReader() throws ISystemException {
        // Turns off external general entities, external parameter entities and loading of an
        // external DTD, so parsed documents cannot pull in outside content. Every XML read in this
        // class gets its reader from here.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            // A parser that rejects any of these features fails here with ISystemException instead
            // of returning a reader that would still resolve external content.
            throw new ISystemException(ex);
        }
        return reader;
    }

    /*
        初始化容器
    */
    public synchronized void init() {
        // 初始化容器
        if (!info.isEmpty()) info.clear();
        // Only info and list are cleared; tableviewStuff keeps earlier entries, which
        // initTableView adds to or overwrites as views load again.
        if (!list.isEmpty()) list.clear();

        // 取得系统安装目录
        String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
        // Resolves <system home>/conf/view. When that folder does not exist, nothing is loaded and
        // the containers stay empty.
        File folder = new File(systemHome, new StringBuilder("conf").append(File.separator).append("view").toString());
        if (folder.isDirectory()) {
            // Only regular files ending in .view are read. File does not define the order
            // listFiles returns, so when two files define the same ID, which one is kept depends
            // on that order.
            File[] files = folder.listFiles(new ViewFileFilter());
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        // A file that cannot be parsed is reported and skipped, and the remaining
                        // files still load. Broken views inside a readable file are handled one by
                        // one in analyzeViewFile.
                        analyzeViewFile(files[i]);
                    } catch (Exception ex) {
                        ISystem.catchException(this, ex);
                    }
                }
            }
        }
    }

    /**
     * 重新调入TableView文件
     *
     * @param file
     */
    public synchronized void recallViewFile(File file) {
        try {
            // Re-reads one file and replaces any loaded view that shares an ID with one of its
            // elements. Errors are reported, not thrown, so callers cannot tell whether the reload
            // worked.
            reanalyzeViewFile(file);
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
    }

    /*
        取得一个TableView
    */
    public synchronized TableView getTableView(String id) {
        TableView view = null;
        // Returns null for an id that is not loaded.
        if (info.containsKey(id)) view = (TableView) info.get(id);
        return view;
    }

    /*
       取得系统中所有的TableView
    */
    public synchronized List getTableViewList() {
        // Returns a copy, so callers can iterate or change the list without holding the lock and
        // without altering the registered list; the TableView objects inside are shared.
        return new ArrayList(list);
    }

    /**
     * 保存一个新的表格视图配置<br>
     *
     * @param xmlString
     * @param fileName
     * @throws ISystemException
     */
    public synchronized void saveTableView(String xmlString, String fileName) throws ISystemException {
        // 取得系统安装目录
        String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
        // fileName is resolved inside conf/view. A name such as ../other.view resolves outside
        // that folder and is rejected before any file is created or written.
        File folder = new File(systemHome, new StringBuilder("conf").append(File.separator).append("view").toString());
        File file = new File(folder, fileName);
        if (!isInsideFolder(folder, file)) {
            throw new ISystemException(new StringBuilder("invalid table-view-file name<'").append(fileName).append("'>.").toString());
        }
        // 该文件名在本地磁盘还不存在
        if (!file.exists()) {
            // A new file is seeded with an empty <table-view> root in UTF-8, so the later read of
            // the file has a root to append to.
            try {
                file.createNewFile();
            } catch (Exception ex) {
                throw new ISystemException(new StringBuilder("create table-view-file<'").append(fileName).append("'> error.").toString());
            }
            StringBuffer fileString = new StringBuffer();
            fileString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            fileString.append("<table-view>");
            fileString.append("</table-view>");
            FileTool.makeFull(fileString.toString(), file, "UTF-8");
        }

        SAXReader reader;
        StringReader read;
        Document doc;
        // The submitted XML is parsed into its own document, whose root element is the view
        // definition that gets validated, appended and loaded.
        reader = createSafeReader();
        read = new StringReader(xmlString);
        try {
            doc = reader.read(read);
            // 检查TableView的配置信息
            checkTableView(doc.getRootElement(), true);

            // 新视图元素没问题后，将它追加到指定的视图文件中
            Document document = reader.read(file);
            // The new element goes at the end of the file's root, after any views already there.
            document.getRootElement().add(doc.getRootElement());
            // The file is rewritten with a UTF-8 format, whatever the system charset is.
            XMLTool.writeXML(file, document, XMLTool.defaultFormat("UTF-8"));
            // 更新日志中的时间
            FileModifiedLog tml = FileModifiedLog.getInstance();
            // Logged after the write, so the stored time is that of the rewritten file.
            tml.logFileLastModified(file.getName(), file.lastModified());

            // 加载新的TableView配置并将其加到运行环境中
            TableView view = initTableView(doc.getRootElement(), file);
            // The view is registered only after the file write succeeded. If initTableView throws,
            // the file already holds the element but memory does not hold the view.
            info.put(view.id(), view);
            list.add(view);
        } catch (Exception ex) {
            // Any failure after the reader is created, whether parsing, validation, file writing
            // or view building, is wrapped once as ISystemException.
            throw new ISystemException(ex);
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideFolder(File folder, File file) {
        // Canonical paths resolve ".", ".." and symbolic links before comparing. The separator is
        // appended to the base so that a sibling folder sharing the prefix fails: with base
        // /h/conf/view, /h/conf/view2/a.view is rejected and /h/conf/view/a.view is accepted. The
        // folder itself also fails, because its path lacks the trailing separator.
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            // A path that cannot be made canonical counts as outside the folder.
            return false;
        }
    }

    /**
     * 更新一个表格视图配置
     *
     * @param xmlString
     * @param tv
     * @throws ISystemException
     */
    public synchronized void updateTableQuery(String xmlString, TableView tv) throws ISystemException {
        // The edited view stays in the file it was loaded from, taken from tv's recorded path.
        File file = new File(tv.toFilePath());
        SAXReader reader;
        StringReader read;
        Document doc;
        reader = createSafeReader();
        read = new StringReader(xmlString);
        try {
            doc = reader.read(read);
            // The duplicate check against loaded views runs only when the new ID differs from
            // tv's, because an unchanged ID is registered by tv itself and would always collide.
            String newid = StringTool.checkString(doc.getRootElement().attributeValue("ID"));
            // TableView的ID有更改，检验是否在当前工作空间存在同名的ID
            checkTableView(doc.getRootElement(), !newid.equals(tv.id()));

            // 从原来的table-view文件中移除该视图对应的元素
            Document document = reader.read(file);
            // Finds the first <view> whose ID equals tv's old ID. When none matches, nothing is
            // removed and the new element is simply appended.
            Iterator iter = document.getRootElement().elementIterator("view");
            Element element = null;
            while (iter.hasNext()) {
                Element current = (Element) iter.next();
                String id = StringTool.checkString(current.attributeValue("ID"));
                if (tv.id().equals(id)) {
                    element = current;
                    break;
                }
            }
            if (element != null) document.getRootElement().remove(element);
            // 新视图元素没问题后，将它追加到指定的视图文件中
            document.getRootElement().add(doc.getRootElement());
            // The file is written before memory changes, so a write failure leaves the old view
            // loaded.
            XMLTool.writeXML(file, document, XMLTool.defaultFormat("UTF-8"));

            // 更新日志中的时间
            FileModifiedLog tml = FileModifiedLog.getInstance();
            tml.logFileLastModified(file.getName(), file.lastModified());
            // 加载新的TableView配置并将其加到运行环境中
            TableView view = initTableView(doc.getRootElement(), file);
            // Both IDs are unloaded before the new view is registered. The new ID covers an
            // unchanged ID, and the old ID removes tv after a rename. Renaming A to B removes
            // nothing for B, which checkTableView has already shown is free, then removes A, then
            // adds B.
            deleteRealTableView(view.id());
            deleteRealTableView(tv.id());

            info.put(view.id(), view);
            // The replacement is appended, so an edited view moves to the end of list.
            list.add(view);
        } catch (Exception ex) {
            throw new ISystemException(ex);
        }
    }

    /**
     * 从工作空间中移除一个TableView配置信息<br>
     * <p/>
     * <p>
     * 1.从其对应文件中删除该视图元素
     * 2.从运行环境中移除该视图<br>
     * </p>
     *
     * @param tv
     * @throws ISystemException
     */
    public synchronized void deleteRealTableView(TableView tv) throws ISystemException {
        // The element is removed from tv's source file first and the view is unloaded only
        // afterwards, so a failed read or write leaves the view loaded.
        File file = new File(tv.toFilePath());
        SAXReader reader;
        reader = createSafeReader();
        try {
            // 从原来的table-view文件中移除该视图对应的元素
            Document document = reader.read(file);
            Iterator iter = document.getRootElement().elementIterator("view");
            Element element = null;
            while (iter.hasNext()) {
                Element current = (Element) iter.next();
                String id = StringTool.checkString(current.attributeValue("ID"));
                if (tv.id().equals(id)) {
                    element = current;
                    break;
                }
            }
            // When no element matches, the file is rewritten with its content unchanged and the
            // view is still unloaded.
            if (element != null) document.getRootElement().remove(element);
            XMLTool.writeXML(file, document, XMLTool.defaultFormat("UTF-8"));

            // 更新日志中的时间
            FileModifiedLog tml = FileModifiedLog.getInstance();
            tml.logFileLastModified(file.getName(), file.lastModified());
            // 卸载该TableView
            deleteRealTableView(tv.id());
        } catch (Exception ex) {
            throw new ISystemException(ex);
        }
    }

    /**
     * 移除一个表格视图
     */
    public synchronized void removeTableView1(String id) {
        // Unloads from memory only. The view's file and JSON output stay as they are, so init, or
        // recallViewFile on that file, loads the view again.
        deleteRealTableView(id);
    }

    /**
     * 从运行环境中卸载一个表格视图<br>
     *
     * @param id
     */
    private void deleteRealTableView(String id) {
        // Linear scan of list that removes the first view with this id from list and info
        // together. An id missing from list leaves info as it is, and tableviewStuff is not
        // touched.
        if (list == null || list.isEmpty()) return;
        for (int i = 0; i < list.size(); i++) {
            TableView temp = (TableView) list.get(i);
            if (temp.id().equals(id)) {
                list.remove(i);
                info.remove(id);
                break;
            }
        }
    }

    /*
        分析视图文件
    */
    private void analyzeViewFile(File file) throws ISystemException {
        Document document = null;
        try {
            SAXReader reader = createSafeReader();
            // A file that cannot be read is rethrown with its absolute path, so init's report
            // names the file.
            document = reader.read(file);
        } catch (Exception ex) {
            throw new ISystemException(new StringBuilder("analyze tablq-view file(").append(file.getAbsolutePath()).append(") error.").toString(), ex);
        }
        // Each <view> is built and registered on its own. An error in one is reported and the loop
        // goes on with the next element.
        Iterator iter = document.getRootElement().elementIterator("view");
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            TableView view = null;
            try {
                view = initTableView(element, file);
                // The definition loaded first keeps the ID. A later one with the same ID is
                // rejected, and its message names both files.
                if (info.containsKey(view.id())) {
                    TableView temp = (TableView) info.get(view.id());
                    throw new ISystemException(new StringBuilder("Duplicate(").append(temp.id()).
                            append(") definition in table-view(").append(file.getName()).
                            append(") and table-view(").append(temp.ifileName()).append(").").toString());
                } else {
                    info.put(view.id(), view);
                    list.add(view);
                }
                // 更新日志中的时间
                FileModifiedLog tml = FileModifiedLog.getInstance();
                // The timestamp is logged only after a view registers, so a file with no views, or
                // whose views all fail, gets no entry.
                tml.logFileLastModified(file.getName(), file.lastModified());
            } catch (Exception ex) {
                ISystem.catchException(ex);
            }
        }
    }

    /**
     * 分析视图配置文件，更新之前已经加载过的TableView对应的界面配置信息<br>
     * <p/>
     * <p>
     * 对于之前工作环境不存在的TableView视图将被追加到工作环境中
     * </p>
     *
     * @param file
     * @throws ISystemException
     */
    private void reanalyzeViewFile(File file) throws ISystemException {
        Document document = null;
        try {
            SAXReader reader = createSafeReader();
            // Any read failure is thrown to recallViewFile, which reports it.
            document = reader.read(file);
        } catch (Exception ex) {
            throw new ISystemException(ex);
        }
        // 更新日志中的时间
        FileModifiedLog tml = FileModifiedLog.getInstance();
        // Unlike analyzeViewFile, the timestamp is logged right after parsing, before any view is
        // built.
        tml.logFileLastModified(file.getName(), file.lastModified());
        try {
            // One try covers the whole loop, so the first view that fails stops the rest of the
            // file from reloading; views already replaced stay replaced.
            Iterator iter = document.getRootElement().elementIterator("view");
            while (iter.hasNext()) {
                Element element = (Element) iter.next();
                TableView view = initTableView(element, file);

                /******** 如果工作空间存在同名的TableView则删除之 ********/
                if (info.containsKey(view.id())) deleteRealTableView(view.id());
                info.put(view.id(), view);
                list.add(view);
            }
        } catch (Exception ex) {
            ISystem.catchException(ex);
        }
    }

    /**
     * 由XML元素<view></view>初始化TableView
     *
     * @param element
     * @param file
     * @return
     * @throws ISystemException
     */
    private TableView initTableView(Element element, File file) throws ISystemException {
        // Builds the view's resource map in three steps: scalar settings with defaults, the
        // primary and foreign tables with their handle types and counter names, then the component
        // tree. Elements from files and from submitted XML go through the same path.
        TableView view = new TableView();
        // The ID is kept as read and is null when the attribute is absent; only the save and
        // update paths run checkTableView, which rejects an empty ID.
        String id = element.attributeValue("ID");
        String name = StringTool.checkString(element.elementText("name"));
        String desc = StringTool.checkString(element.elementText("desc"));
        String jsurl = StringTool.checkString(element.elementText("jsurl"));
        // Each non-empty script or stylesheet URL is registered with JSCSSPlugin while the view is
        // built.
        if (!jsurl.equals("")) {
            JSCSSPlugin.setPlugin(jsurl);
        }
        String cssurl = StringTool.checkString(element.elementText("cssurl"));
        if (!cssurl.equals("")) {
            JSCSSPlugin.setPlugin(cssurl);
        }
        String purview = StringTool.checkString(element.elementText("purview"));
        String iconcls = StringTool.checkString(element.elementText("iconcls"));
        String size = StringTool.checkString(element.elementText("size")); // 弹出窗口的大小设置
        // Empty settings fall back to defaults: size and param become an empty JSON object,
        // displaymode becomes window and handlemode becomes insert.
        if (size.equals("")) size = "{}";
        String displaymode = StringTool.checkString(element.elementText("displaymode")); // 配置文件显示模式
        if (displaymode.equals("")) displaymode = "window";
        String handlemode = StringTool.checkString(element.elementText("handlemode")); // 窗口处理模式
        if (handlemode.equals("")) handlemode = "insert";
        String param = StringTool.checkString(element.elementText("param")); // 配置文件中可以参考使用的扩展参数
        if (param.equals("")) param = "{}";
        Map<String,Table> tablesMap = new HashMap<String, Table>(); // key = table-name, value = table
        String listener = StringTool.checkString(element.elementText("listener")); // 每个listener就是一个function

        /************ 调入VIEW配置对应的基础元数据（数据库对象）************/

        // TableView IO配置需要依赖的主表
        String primaryTableName = StringTool.checkString(element.elementText("primaryTable"));
        // The primary table must be registered in TableRegisterCenter; a view naming an unknown
        // table does not load.
        Table primaryTable = TableRegisterCenter.getInstance().findTable(primaryTableName);

        if (primaryTable == null)
            throw new ISystemException(new StringBuilder("init table-view(").append(id).append(")" +
                    " error, not found view-primary-table <").append(primaryTableName).append(">.").toString());
        // tablesMap is keyed by real table name and holds the primary table and every foreign
        // table. Later item and list lookups accept only these tables.
        tablesMap.put(primaryTable.getName(),primaryTable);
        // 主表操作 模式
        String handleType = (element.element("primaryTable").attribute("handleType"))!=null?(StringTool.checkString(element.element("primaryTable").attribute("handleType").getValue())):"single";
        // 循复模式中计数列的名称
        String counterName = (element.element("primaryTable").attribute("counterName"))!=null?(StringTool.checkString(element.element("primaryTable").attribute("counterName").getValue())):"-1";

        // Handle types and counter names are keyed by fake name. The primary table gets single and
        // -1 when the attributes are absent, and the checked attribute value when they are
        // present.
        Map tableHandleTypeMap = new HashMap(); // key = table fake name
                                                // value = table handle type
        Map tableCounterNameMap = new HashMap(); // key = table fake name
                                                 // value = table counter name
        tableHandleTypeMap.put(primaryTable.getFakeName(),handleType);
        tableCounterNameMap.put(primaryTable.getFakeName(),counterName);

        // Foreign tables are optional. Each one must be registered, must differ from the primary
        // table and must have a foreign-key column for the primary table's primary column;
        // otherwise loading stops with an exception.
        List<Element> foreignTableList = element.elements("foreignTable");
        // 从表集合，元素是Table的数组
        if (foreignTableList != null && !foreignTableList.isEmpty()) {
            Table[] foreignTables = new Table[foreignTableList.size()];
            for (int i = 0; i < foreignTableList.size(); i++) {
                Element foreignTableElement = foreignTableList.get(i);
                String foreignTableName = StringTool.checkString(foreignTableElement.getText().trim());
                if (primaryTableName.equals(foreignTableName))
                    throw new ISystemException(new StringBuilder("init table-view(").append(id).
                            append(") error, view-primary-table conflict with view-foreign-table <").append(foreignTableName).append(">.").toString());

                Table foreignTable = TableRegisterCenter.getInstance().findTable(foreignTableName);
                if (foreignTable == null)
                    throw new ISystemException(new StringBuilder("init table-view error(").append(id).append("), " +
                            "not found view-foreign-table <").append(foreignTableName).append(">.").toString());

                // 检查从表和主表是否存在（1 to N）的依赖关系
                Column foreignColumn = foreignTable.foreignKeyColumn4PrimaryTableColumn(primaryTable.getPrimaryColumn());
                if (foreignColumn == null)
                    throw new ISystemException(new StringBuilder("incidence relation is missing between primary-table(").
                            append(primaryTable.getName()).append(") and foreign-table(").append(foreignTable.getName()).append(").").toString());

                // 从表操作 模式
                String handleType_ = (foreignTableElement.attribute("handleType")) != null ? StringTool.defaultForEmpty(foreignTableElement.attribute("handleType").getValue(), "single") : "single";
                // Tables that are not multi get -1 as their counter name. A multi table without a
                // counterName attribute gets its fake name plus _counter, so fake name ITEM gives
                // ITEM_counter.
                String counterName_ = "-1";
                if (handleType_.equals("multi")) {
                    // 循复模式中计数列的名称
                    counterName_ = (foreignTableElement.attribute("counterName") != null) ?
                            StringTool.defaultForEmpty(foreignTableElement.attribute("counterName").getValue(), new StringBuilder(String.valueOf(foreignTable.getFakeName())).append("_counter").toString()) :
                            new StringBuilder(String.valueOf(foreignTable.getFakeName())).append("_counter").toString(); // 默认为 ForeignTableFakeName_counter
                }
                tableHandleTypeMap.put(foreignTable.getFakeName(), handleType_);
                tableCounterNameMap.put(foreignTable.getFakeName(),counterName_);
                // foreignTables keeps the document order of the foreignTable elements.
                foreignTables[i] = foreignTable;
                tablesMap.put(foreignTable.getName(),foreignTable);
            }
            // The foreignTables key is set only when at least one foreign table is declared.
            view.getResource().put("foreignTables", foreignTables);
        }
        view.getResource().put("id", id);
        view.getResource().put("name", name);
        view.getResource().put("desc", desc);
        view.getResource().put("jsurl", jsurl);
        view.getResource().put("cssurl", cssurl);
        view.getResource().put("purview", purview);
        view.getResource().put("displaymode", displaymode);
        // The raw element XML and the source file's name and path are stored on the view.
        // updateTableQuery and deleteRealTableView(TableView) later open that file through
        // toFilePath.
        view.getResource().put("xml", element.asXML());
        view.getResource().put("fileName", file.getName());
        view.getResource().put("filePath", file.getPath());
        view.getResource().put("handlemode",handlemode);
        view.getResource().put("listener",listener);
        view.getResource().put("primaryTable", primaryTable);
        view.getResource().put("iconcls",iconcls);
        view.getResource().put("size",size);
        view.getResource().put("tableCounterNames",tableCounterNameMap);
        view.getResource().put("tableHandleTypes", tableHandleTypeMap);
        // param is parsed here, so malformed JSON in <param> stops this view from loading with
        // fastjson's parse exception.
        view.getResource().put("param", JSONObject.parseObject(param));

        /************ 初始化视图界面配置 ************/

        Element componentElement = element.element("component");

        // A view without a <component> child does not load.
        if (componentElement != null) {
            // allItemList is shared with every parseViewComponent call below. It collects the
            // items of the component element and of all its tabs, plus any toggle items, in parse
            // order. List items are not added to it.
            List allItemList = new ArrayList(); // item的简单集合，装载所有Element结点的item的VC对象
            view.getResource().put("allitems", allItemList);

            /**** 取得component结点下的item列表 ****/
            Map vcResultMap = parseViewComponent(id,componentElement,allItemList,tablesMap,tableCounterNameMap,primaryTable);
            // Merges the items, componentInGroup and list entries that parseViewComponent built
            // for the component element.
            view.getResource().putAll(vcResultMap);

            /**************** 取得component结点下的list列表 ****************/
            List<ViewComponentInList> vclList = getViewComponentInList(id,componentElement,tablesMap,tableCounterNameMap);
            // Builds the list entries again from the same element and replaces the list value
            // merged just above with this new list.
            view.getResource().put("list", vclList);

            /**** 取得component结点下的tabpanel列表 ****/
            Iterator tabpanelIterator = componentElement.elementIterator("tabpanel");
            // Each tabpanel gets a param object, empty when the attribute is absent, and a tab
            // list. The tab list is stored in the resource before its tabs are parsed and is
            // filled afterwards.
            List<ViewComponentTabPanel> vctpList = new ArrayList<ViewComponentTabPanel>();
            view.getResource().put("componentTabpanel", vctpList);
            while (tabpanelIterator.hasNext()) {
                Element tabpanelElement = (Element) tabpanelIterator.next();
                Iterator tabIterator = tabpanelElement.elementIterator("tab");
                String tabpanelParam = StringTool.defaultForEmpty(tabpanelElement.attributeValue("param"), "{}");
                List<ViewComponentTab> tabList = new ArrayList<ViewComponentTab>();
                ViewComponentTabPanel vctp = new ViewComponentTabPanel();
                vctp.getResource().put("param", JSON.parseObject(tabpanelParam));
                vctp.getResource().put("tabList",tabList);
                vctp.reload(null);
                vctpList.add(vctp);
                /**** 取得tabpanel结点下的每个tab元素 ****/
                while (tabIterator.hasNext()) {
                    Element tabElement = (Element) tabIterator.next();
                    String tabName = StringTool.checkString(tabElement.attributeValue("name"));
                    String tabParam = StringTool.defaultForEmpty(tabElement.attributeValue("param"),"{}");
                    JSONObject paramJson = JSON.parseObject(tabParam);
                    // A tab is parsed like the component element, against the same tables and the
                    // shared item list. The result map becomes the tab's resource once its name
                    // and param are added.
                    Map vcResultMap1 = parseViewComponent(id,tabElement,allItemList,tablesMap,tableCounterNameMap,primaryTable);
                    vcResultMap1.put("name",tabName);
                    vcResultMap1.put("param",paramJson);
                    ViewComponentTab vct = new ViewComponentTab();
                    // The tab is reloaded from the map built here rather than from null.
                    vct.reload(vcResultMap1);
                    tabList.add(vct);
                }
            }
            // Reloaded only after every resource entry is in place, and before the JSON output is
            // built from the view's accessors.
            view.reload(null);
            // Records the source file name. If the same ID is built again from another file, that
            // file's name overwrites this entry.
            tableviewStuff.put(view.id(),view.ifileName()); // 记录该TableView数据的来源文件
            // 生成TableView的JSON文件
            createTableViewJSONFile(view);
            return view;
        } else
            throw new ISystemException(new StringBuilder("init table-view(").append(id).
                    append(") error, not give component for view<'").append(id).append("'.").toString());
    }

    /**
     * 分析解析的Element为ViewComponent列表
     *
     * @param tableViewID TableView ID
     * @param componentElement
     * @param allItemList
     * @param tablesMap
     * @param tableCounterNameMap
     * @param primaryTable
     * @return
     * @throws ISystemException
     */
    public Map parseViewComponent(String tableViewID, Element componentElement, List allItemList, Map<String,Table> tablesMap, Map tableCounterNameMap, Table primaryTable) throws ISystemException {
        // Splits the element's <item> children, in document order, into ungrouped items and
        // groups. An item whose param has a group key opens a new group, and each following item
        // without that key joins it; items before the first group stay ungrouped. For A, B(group),
        // C, D(group), E the result is items [A] and the groups [B, C] and [D, E].
        Iterator items = componentElement.elementIterator("item");
        Map resultMap = new HashMap(); // key = items,componentInGroup,list
        List itemList = new ArrayList();
        resultMap.put("items", itemList);
        if (items != null) {
            // Id of the group now being filled; it stays null until the first item with a group
            // key appears.
            String currentGroupId = null; // 当前正在寻找的Group ID
            Map cigMap = new HashMap(); // 装载正在搜寻的按组排列的结果集,key = group id,value = ViewComponentInGroup
            List<ViewComponentInGroup> cigList = new ArrayList<ViewComponentInGroup>(); // 装载按组排列的结果集
            resultMap.put("componentInGroup", cigList);
            while (items.hasNext()) {
                Element itemElement = (Element) items.next();
                ViewComponent vc = getViewComponent(tableViewID,itemElement,tablesMap,primaryTable);
                allItemList.add(vc);

                // currentGroupId == null && 当前VC节点有窗体布局管理信息：新布局块的开始
                if (currentGroupId == null && vc.iparam().containsKey("group")) {
                    // The group is keyed in cigMap by the opening item's id.
                    // getViewComponentInGroup may also add a hidden toggle item to the ungrouped
                    // list.
                    currentGroupId = vc.id(); // 将该组节点中的第一个VC作为该容器的ID
                    ViewComponentInGroup cig = getViewComponentInGroup(vc,tableViewID,tablesMap,allItemList,itemList,primaryTable);
                    cigMap.put(currentGroupId, cig);
                    cigList.add(cig);
                }
                // currentGroupId != null && 当前VC节点有窗体布局管理信息：新布局块
                else if (currentGroupId != null && vc.iparam().containsKey("group")) {
                    // 结束当前布局节点的搜寻
                    ViewComponentInGroup cig = (ViewComponentInGroup) cigMap.get(currentGroupId);
                    // The group being closed is sorted by idx before the next one opens, since no
                    // further item can join it.
                    ItemComparator comp = new ItemComparator();
                    Collections.sort(cig.items(),comp);

                    currentGroupId = vc.id(); // 将该组节点中的第一个VC作为该容器的ID
                    ViewComponentInGroup newCig = getViewComponentInGroup(vc,tableViewID,tablesMap,allItemList,itemList,primaryTable);
                    cigMap.put(currentGroupId,newCig);
                    cigList.add(newCig);
                }
                // currentGroupId == null && 当前VC节点没有窗体布局管理信息：仍然属于非窗体布局块容器
                else if (currentGroupId == null && !vc.iparam().containsKey("group")) {
                    // currentGroupId is never reset to null, so this branch is reached only before
                    // the first group opens; after that, every item without a group key joins the
                    // current group.
                    itemList.add(vc);
                }
                // currentGroupId != null && 当前VC节点没有窗体布局管理信息：属于当前布局块
                else if (currentGroupId != null && !vc.iparam().containsKey("group")) {
                    ViewComponentInGroup cig = (ViewComponentInGroup) cigMap.get(currentGroupId);
                    cig.items().add(vc);
                }
            }

            // 对最后一个布局块中的元素排序
            if (!cigMap.isEmpty()) {
                // The last group has no later group to close it, so it is sorted here.
                ViewComponentInGroup cig = (ViewComponentInGroup) cigMap.get(currentGroupId);
                ItemComparator comp = new ItemComparator();
                Collections.sort(cig.items(),comp);
            }

            if (!itemList.isEmpty()) {
                ItemComparator comp = new ItemComparator();
                // Ungrouped items, toggle items included, are sorted by their idx strings.
                Collections.sort(itemList,comp);
            }
        }

        /**************** 取得component结点下的list列表 ****************/
        List<ViewComponentInList> vclList = getViewComponentInList(tableViewID,componentElement,tablesMap,tableCounterNameMap);
        // The list entries come from this element's own <list> children, so each tab carries its
        // own lists.
        resultMap.put("list", vclList);

        return resultMap;
    }

    /**
     * Element解析为一个ViewComponentInList对象
     *
     * @param componentElement
     * @return List<ViewComponentInList>
     * @throws ISystemException
     */
    private List<ViewComponentInList> getViewComponentInList(String tableViewID, Element componentElement, Map<String,Table> tablesMap,Map tableCounterNameMap) throws ISystemException {
        // Each <list> child becomes a ViewComponentInList bound to one of the view's tables
        // through its forTable real name.
        Iterator list = componentElement.elementIterator("list");
        List<ViewComponentInList> componentInList = new ArrayList<ViewComponentInList>(); // 装载list结果集
        if (list != null && componentElement.elements("list").size() > 0) {
            while (list.hasNext()) {
                ViewComponentInList vcl = new ViewComponentInList();
                componentInList.add(vcl);
                Element listElement = (Element) list.next();
                String listId = StringTool.checkString(listElement.attributeValue("id"));
                String forTable = StringTool.checkString(listElement.attributeValue("forTable"));
                // mode falls back to self and counterName to defaultCTN_ plus the list id, so list
                // id goods gives defaultCTN_goods.
                String mode = StringTool.checkString(listElement.attributeValue("mode"),"self");
                String counterName = StringTool.checkString(listElement.attributeValue("counterName"),new StringBuilder("defaultCTN_").append(listId).toString());
                String groupBy = StringTool.checkString(listElement.attributeValue("groupBy"));
                String orderBy = StringTool.checkString(listElement.attributeValue("orderBy"));
                String param = StringTool.defaultForEmpty(listElement.attributeValue("param"),"{}");
                // forTable must name the primary table or a foreign table of this view, because
                // only those tables are in tablesMap.
                Table foreignTable = (Table)tablesMap.get(forTable);
                JSONObject paramJson = JSON.parseObject(param);

                vcl.getResource().put("id", listId);
                vcl.getResource().put("mode",mode);
                // If the counter name resolves to empty, the counter name initTableView recorded
                // for the table's fake name is used.
                vcl.getResource().put("counterName",counterName.equals("") ? tableCounterNameMap.get(foreignTable.getFakeName()) : counterName);
                vcl.getResource().put("tableName",foreignTable.getFakeName());
                vcl.getResource().put("param",paramJson);
                vcl.getResource().put("groupBy",groupBy);
                vcl.getResource().put("orderBy",orderBy);
                List<ViewComponent> itemInList = new ArrayList<ViewComponent>();
                vcl.getResource().put("items",itemInList);
                // The item list is stored before the reload and filled afterwards.
                vcl.reload(null);

                // 处理List中的Item
                Iterator listItems = listElement.elementIterator("item");
                while (listItems.hasNext()) {
                    Element itemElement = (Element) listItems.next();
                    // List items default to the list's own table rather than the primary table,
                    // and they are not added to the view's allItemList.
                    ViewComponent vc = getViewComponent(tableViewID,itemElement,tablesMap,foreignTable);
                    itemInList.add(vc);
                }
                ItemComparator comp = new ItemComparator();
                // Sorted by idx once all items of the list are read.
                Collections.sort(itemInList,comp);
            }
            return componentInList;
        } else
            return componentInList;
    }

    /**
     * 检查一个TableView的合法性<br>
     *
     * @param element
     * @param checkID
     * @throws ISystemException
     */
    private void checkTableView(Element element, boolean checkID) throws ISystemException {
        // The rules checked here: the ID is non-empty, and unique among loaded views when checkID
        // is true. The primary table and every foreign table are registered, and no foreign table
        // repeats the primary table. At least one component child exists, and every items entry under
        // it names a registered table and an existing column.
        String id = StringTool.checkString(element.attributeValue("ID"));
        // saveTableView and updateTableQuery run this before changing any view element, so a
        // broken rule means the new element is never written.
        if (id.equals("")) throw new ISystemException("table-view ID is not-null.");
        // Compares only with views loaded in info, not with elements stored in the files.
        if (checkID && info.containsKey(id))
            throw new ISystemException(new StringBuilder("Duplicate definition<ID='").append(id).append("'> in table-view.").toString());

        String primaryTableName = StringTool.checkString(element.elementText("primaryTable"));
        // 检查主表
        Table primaryTable = TableRegisterCenter.getInstance().findTable(primaryTableName);
        if (primaryTable == null)
            throw new ISystemException(new StringBuilder("check table-view error, not found view-primary-table <").append(primaryTableName).append(">.").toString());
        // 检查从表
        List<Element> foreignTableList = element.elements("foreignTable");
        if (foreignTableList != null && !foreignTableList.isEmpty()) {
           for (int i = 0; i < foreignTableList.size(); i++) {
               Element foreignTableElement = (Element) foreignTableList.get(i);
                String foreignTableName = StringTool.checkString(foreignTableElement.getText().trim());
                if (primaryTableName.equals(foreignTableName)) {
                    throw new ISystemException(new StringBuilder("check table-view error, view-primary-table conflict with view-foreign-table <").append(foreignTableName).append(">.").toString());
                } else {
                    Table foreignTable = TableRegisterCenter.getInstance().findTable(foreignTableName);
                    if (foreignTable == null)
                        throw new ISystemException(new StringBuilder("check table-view error, not found view-foreign-table <").append(foreignTableName).append(">.").toString());
                }
            }
        }

        // At least one <component> child is required.
        Iterator viewItems = element.elementIterator("component");
        if (viewItems != null && viewItems.hasNext()) {
            TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
            while (viewItems.hasNext()) {
                Element viewElement = (Element) viewItems.next();

                // Checks the items children of each component, and their tableName against the
                // whole registry rather than only this view's tables.
                Iterator items = viewElement.elementIterator("items");
                if (items != null && items.hasNext()) {
                    while (items.hasNext()) {
                        Element itemElement = (Element) items.next();
                        String tableName = StringTool.checkString(itemElement.attributeValue("tableName"));
                        String columnName = StringTool.checkString(itemElement.attributeValue("name"));
                        Table table = tableRegister.findTable(tableName);
                        if (table == null)
                            throw new ISystemException(new StringBuilder("check table-view error, not found view-item-table '").append(tableName).append("'.").toString());
                        // 检查表字段
                        try {
                            // column reports an unknown column by throwing; the cause is kept
                            // inside the wrapping exception.
                            table.column(columnName);
                        } catch (Exception ex) {
                            throw new ISystemException("check table-view error.", ex);
                        }
                    }
                }
            }
        } else
            throw new ISystemException(new StringBuilder("check table-view error, not give component for view<'").append(id).append("'>.").toString());
    }

    /**
     * 分析TableView界面配置文件中定义的组件
     *
     * @param tableViewID TableView ID
     * @param itemElement
     * @param tabelsMap
     * @param defaultTable
     * @return
     * @throws ISystemException
     */
    private ViewComponent getViewComponent(String tableViewID, Element itemElement, Map<String,Table> tabelsMap,Table defaultTable) throws ISystemException {
        // Builds one ViewComponent from an <item>. Only an alien value of exactly 1 marks an item
        // that is not a table column; any other value, or none, binds the item to a column.
        ViewComponent vc = new ViewComponent();
        String alien = StringTool.checkString(itemElement.attributeValue("alien")); // 是否是表字段之外的元素
        if (!alien.equals("1")) {
            // tableName falls back to the default table's real name, and it must be one of the
            // view's own tables, not just any registered table.
            String tableName = StringTool.defaultForEmpty(itemElement.attributeValue("tableName"), defaultTable.getName());
            String columnName = StringTool.checkString(itemElement.attributeValue("name"));
            Table table = (Table) tabelsMap.get(tableName);
            if (table == null)
                throw new ISystemException(new StringBuilder("init table-view(").append(tableViewID).
                        append(") error, not found view-item-table '").append(tableName).append("'.").toString());
            Column column = null;
            try {
                column = table.column(columnName);
            } catch (Exception ex) {
                throw new ISystemException(new StringBuilder("init table-view(").append(tableViewID).
                        append(") error.").toString(), ex);
            }
            String label = StringTool.checkString(itemElement.attributeValue("label"));
            // label falls back to the column description.
            if (label.equals("")) label = column.getDescription(); // 如果为空以默认描述为主
            // Fake name USER and form name NAME give the id USER_NAME, so two items on the same
            // column of the same table get the same id.
            String id = new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(column.getFormName()).toString(); // ID由TABLE的拟命+字段名称生成，如：USER_NAME
            // type falls back to number for numeric columns and to input otherwise.
            String type = StringTool.checkString(itemElement.attributeValue("type"),(column.isNumber() ? "number" : "input")); // 默认是文本框，除数字类型字段外
            String param = StringTool.defaultForEmpty(itemElement.attributeValue("param"), "{}");
            JSONObject paramJson = JSON.parseObject(param);

            // 不是只读情况下，并且非空字段，统一设置allowBlank参数
            if (column.isNotNULL() && !paramJson.getBooleanValue("readOnly")) {
                // Not-null columns get allowBlank false unless param marks the item readOnly, in
                // which case any allowBlank already in param stays as given.
                paramJson.put("allowBlank",false);
            } else if (type.equals("number")) {
            }

            // 之后对JSON选项参数必须的一些转换
            // 1. 将target(targetName,...)在默认view中的配置转换成在当前运行时下的配置，
            // 如，修改前：{target: CITY}，修改后：{target: APPLY_CITY}
            if (paramJson.containsKey("target")) {
                // target, forItem, targetName and targetType each name a column of the same table.
                // A key equal to that column name is added, mapped to the column's component id,
                // and the original key stays: {target: CITY} on fake name APPLY with form name
                // CITY ends as {target: CITY, CITY: APPLY_CITY}. An unknown column stops loading.
                Column targetColumn = null;
                try {
                    targetColumn = table.column(paramJson.getString("target"));
                } catch (Exception ex) {
                    throw new ISystemException(new StringBuilder("init table-view(").append(tableViewID).
                            append(") error, target column not found.").toString(), ex);
                }
                paramJson.put(paramJson.getString("target"),new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(targetColumn.getFormName()).toString());
            }
            if (paramJson.containsKey("forItem")) {
                Column targetColumn = null;
                try {
                    targetColumn = table.column(paramJson.getString("forItem"));
                } catch (Exception ex) {
                    throw new ISystemException(new StringBuilder("init table-view(").append(tableViewID).
                            append(") error, forItem column not found.").toString(), ex);
                }
                paramJson.put(paramJson.getString("forItem"),new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(targetColumn.getFormName()).toString());
            }
            if (paramJson.containsKey("targetName")) {
                Column targetColumn = null;
                try {
                    targetColumn = table.column(paramJson.getString("targetName"));
                } catch (Exception ex) {
                    throw new ISystemException(new StringBuilder("init table-view(").append(tableViewID).
                            append(") error, targetName column not found.").toString(), ex);
                }
                paramJson.put(paramJson.getString("targetName"),new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(targetColumn.getFormName()).toString());
            }
            if (paramJson.containsKey("targetType")) {
                Column targetColumn = null;
                try {
                    targetColumn = table.column(paramJson.getString("targetType"));
                } catch (Exception ex) {
                    throw new ISystemException(new StringBuilder("init table-view(").append(tableViewID).
                            append(") error, targetType column not found.").toString(), ex);
                }
                paramJson.put(paramJson.getString("targetType"),new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(targetColumn.getFormName()).toString());
            }
            // 下拉编辑框，单选，复选框，使用的词库：wordbook名称
            if ((type.equals("radio") || type.equals("checkbox") || type.equals("select")) && paramJson != null) {
                // For radio, checkbox and select, the entries of the wordbook named in param are
                // put into items; when getWordBookQuery returns null, items is an empty list.
                String wbName = paramJson.getString("wordbook");
                // 将词库的词条信息放在items中传到客户端
                XWordbookQuery wbQuery = WordBookUtil.getWordBookQuery(wbName);
                if (wbQuery != null)
                    paramJson.put("items",wbQuery.getJsonList());
                else
                    paramJson.put("items",new ArrayList());
            }

            vc.getResource().put("id", id);
            vc.getResource().put("name", column.getName()); // name标示表的字段名称，本文称作真实名称
            // length is recorded only for columns for which both isAnnex and isLob are false.
            if (!column.isAnnex() && !column.isLob())
                vc.getResource().put("length", column.length());
            vc.getResource().put("column", column);
            vc.getResource().put("param", paramJson);
            vc.getResource().put("class", StringTool.checkString(itemElement.attributeValue("class")));
            vc.getResource().put("label", label);
            vc.getResource().put("type", type);
            vc.getResource().put("dv", StringTool.checkString(itemElement.attributeValue("dv")));
            vc.getResource().put("idx", StringTool.checkString(itemElement.attributeValue("idx")));
            // alien is stored as the attribute string, not as a boolean.
            vc.getResource().put("alien",alien);
            vc.reload(null);
        }
        else {
            // Alien items default to type input and have no column, so the column, length and
            // not-null handling above does not apply to them.
            String type = StringTool.checkString(itemElement.attributeValue("type"),"input"); // 默认是文本框
            String vcName = StringTool.checkString(itemElement.attributeValue("name"));
            // View ORDER and item name REMARK give the id ORDER_REMARK.
            String id = new StringBuilder(String.valueOf(tableViewID)).append("_").append(vcName).toString(); // ID由TableView ID+组件名称生成
            String label = StringTool.checkString(itemElement.attributeValue("label"));
            String param = StringTool.defaultForEmpty(itemElement.attributeValue("param"), "{}");
            // The target-style keys of alien items are mapped with the view ID prefix and no
            // column check, so {target: CITY} in view ORDER gains CITY: ORDER_CITY.
            JSONObject paramJson = JSON.parseObject(param);

            // 之后对JSON选项参数必须的一些转换
            // 1. 将target(targetName,...)在默认view中的配置转换成在当前运行时下的配置，
            // 如，修改前：{target: CITY}，修改后：{target: APPLY_CITY}
            if (paramJson.containsKey("target"))
                paramJson.put(paramJson.getString("target"),new StringBuilder(String.valueOf(tableViewID)).append("_").append(paramJson.getString("target")).toString());
            if (paramJson.containsKey("forItem"))
                paramJson.put(paramJson.getString("forItem"),new StringBuilder(String.valueOf(tableViewID)).append("_").append(paramJson.getString("forItem")).toString());
            if (paramJson.containsKey("targetName"))
                paramJson.put(paramJson.getString("targetName"),new StringBuilder(String.valueOf(tableViewID)).append("_").append(paramJson.getString("targetName")).toString());
            if (paramJson.containsKey("targetType"))
                paramJson.put(paramJson.getString("targetType"),new StringBuilder(String.valueOf(tableViewID)).append("_").append(paramJson.getString("targetType")).toString());
            // 下拉编辑框，单选，复选框，使用的词库：wordbook名称
            if ((type.equals("radio") || type.equals("checkbox") || type.equals("select")) && paramJson != null) {
                String wbName = paramJson.getString("wordbook");
                // 将词库的词条信息放在items中传到客户端
                XWordbookQuery wbQuery = WordBookUtil.getWordBookQuery(wbName);
                if (wbQuery != null)
                    paramJson.put("items",wbQuery.getJsonList());
                else
                    paramJson.put("items",new ArrayList());
            }

            vc.getResource().put("id",id);
            vc.getResource().put("name", vcName);
            vc.getResource().put("class", StringTool.checkString(itemElement.attributeValue("class")));
            vc.getResource().put("label", label);
            vc.getResource().put("type", type);
            vc.getResource().put("param", paramJson);
            vc.getResource().put("dv", StringTool.checkString(itemElement.attributeValue("dv")));
            vc.getResource().put("idx", StringTool.checkString(itemElement.attributeValue("idx")));
            vc.getResource().put("alien",alien);
            vc.reload(null);
        }

        return vc;
    }

    /**
     * Opens a group from its first item, whose param supplies the group settings. The returned
     * group starts with that item alone, and parseViewComponent adds the following items to it.
     */
    private ViewComponentInGroup getViewComponentInGroup(ViewComponent vc,String tableViewID,Map<String,Table> tablesMap,List allitemList,List itemList,Table primaryTable) throws ISystemException {
        String groupName = vc.iparam().getString("group"); // 组的名称
        // getIntValue gives 0 when groupWidth or columnCount is missing.
        int groupWidth = vc.iparam().getIntValue("groupWidth"); // 组的宽度
        int columnCount = vc.iparam().getIntValue("columnCount"); // 列数
        String hookList = vc.iparam().getString("hookList"); // 组件的钩子
        JSONObject groupParam = null;
        if (vc.iparam().containsKey("groupParam")) {
            groupParam = vc.iparam().getJSONObject("groupParam");
        } else {
            groupParam = JSON.parseObject("{}");
        }

        // groupParam 中一定有ID配置
        if(groupParam.get("id") == null)
            groupParam.put("id", RandomUtil.getRandomString(10));

        // A missing group id has just been replaced by a random 10-character string, so such a
        // group's id changes on every load. toggleItem must be a JSON object with a name, and its
        // tableName, which falls back to the primary table's real name, must be one of the view's
        // tables.
        if (groupParam.containsKey("toggleItem")) {
            // json-object:{name: CITY, class: ..., label: 城市, param: ..., type:..., dv: ..., value: ...}
            JSONObject toggleItemJson = null;
            try {
                toggleItemJson = groupParam.getJSONObject("toggleItem");
            } catch (Exception ex) {
                throw new ISystemException(new StringBuilder("table-view(").append(tableViewID).
                        append(") -> item(").append(vc.iname()).append(") group.toggleItem is invalid, must be json-object.").toString());
            }

            if (!toggleItemJson.containsKey("tableName"))
                toggleItemJson.put("tableName",primaryTable.getName()); // 默认隐藏域字段取自于主表中
            if (!toggleItemJson.containsKey("name"))
                throw new ISystemException(new StringBuilder("table-view(").append(tableViewID).
                        append(") -> item(").append(vc.iname()).append(") group.toggleItem(").append(toggleItemJson.toJSONString()).append(") is invalid.").toString());

            String name = toggleItemJson.getString("name");
            String tableName = toggleItemJson.getString("tableName");
            if (!tablesMap.containsKey(tableName))
                throw new ISystemException(new StringBuilder("table-view(").append(tableViewID).
                        append(") -> item(").append(vc.iname()).append(") group.toggleItem is invalid, not found toggleItem.tableName(").append(tableName).append(") in table-view.").toString());
            Table toggleItemTable = (Table)tablesMap.get(tableName);
            try {
                Column toggleItemColumn = toggleItemTable.column(name);
                ViewComponent toggleItemVC = new ViewComponent();
                // The hidden component gets the usual fake-name_form-name id. The id is also
                // written back into toggleItemJson, which sits inside groupParam, so it appears in
                // the group's param.
                String id = new StringBuilder(String.valueOf(toggleItemTable.getFakeName())).append("_").append(toggleItemColumn.getFormName()).toString();
                toggleItemJson.put("id", id);
                toggleItemVC.getResource().put("id", id);
                toggleItemVC.getResource().put("name", toggleItemColumn.getName());
                if (!toggleItemColumn.isAnnex() && !toggleItemColumn.isLob())
                    toggleItemVC.getResource().put("length", toggleItemColumn.length());
                toggleItemVC.getResource().put("column", toggleItemColumn);
                // Unlike getViewComponent, param and class are taken from the JSON as given, the
                // label is always the column description and the type is always hidden.
                toggleItemVC.getResource().put("param", toggleItemJson.containsKey("param") ? toggleItemJson.get("param") : JSON.parseObject("{}"));
                toggleItemVC.getResource().put("class", toggleItemJson.get("class"));
                toggleItemVC.getResource().put("label", toggleItemColumn.getDescription());
                toggleItemVC.getResource().put("type", "hidden");
                toggleItemVC.getResource().put("dv", StringTool.checkString(toggleItemJson.get("dv")));
                toggleItemVC.getResource().put("alien", false);
                toggleItemVC.reload(null);

                // The toggle item goes into the full item list and the ungrouped list, not into
                // the group that declared it.
                allitemList.add(toggleItemVC);
                itemList.add(toggleItemVC);
            } catch (Exception ex) {
                throw new ISystemException(new StringBuilder("table-view(").append(tableViewID).
                        append(") -> item(").append(vc.iname()).append(") group.toggleItem is invalid, not found toggleItem.name(").append(name).append(") in table(").append(tableName).append(").").toString(), ex);
            }
        }

        List<ViewComponent> cigItems = new ArrayList();
        cigItems.add(vc);
        ViewComponentInGroup cig = new ViewComponentInGroup();
        cig.getResource().put("groupName",groupName);
        cig.getResource().put("groupWidth",groupWidth);
        cig.getResource().put("columnCount",columnCount);
        cig.getResource().put("hookList",hookList);
        cig.getResource().put("param",groupParam);
        cig.getResource().put("items",cigItems);
        cig.reload(null);
        return cig;
    }

    /*
        view文件过滤器
    */
    private class ViewFileFilter implements FileFilter {
        /**
         * Accepts regular files whose text after the last dot is exactly view, with matching case:
         * a.view passes, while a.view.bak, A.VIEW and a file named just view do not.
         */
        public boolean accept(File file) {
            if (file.isFile()) {
                String fileName = file.getName();
                String expandName = fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length() ?
                        fileName.substring(fileName.lastIndexOf(".") + 1) : "";
                return expandName.equals("view");
            } else
                return false;
        }
    }

    /*
        ViewComponent排序
    */
    private class ItemComparator implements Comparator {
        /**
         * Compares idx values as text, so 10 sorts before 9 and 02 before 1; numeric order needs
         * values of equal width such as 01, 02 and 10.
         */
        public int compare(Object o1, Object o2) {
            ViewComponent c1 = (ViewComponent) o1;
            ViewComponent c2 = (ViewComponent) o2;
            String c1idx = StringTool.checkString(c1.idx());
            // An empty idx sorts before any non-empty idx, and two empty ones are equal.
            if (c1idx.equals("")) return StringTool.checkString(c2.idx()).equals("") ? 0 : -1;
            String c2idx = StringTool.checkString(c2.idx());
            return c1idx.compareTo(c2idx);
        }
    }

    /**
     * 为TableView创建对应的Json数据文件
     *
     * @param tv
     */
    private void createTableViewJSONFile(TableView tv) {
        Map resultMap = new HashMap();
        resultMap.put("success", true);
        resultMap.put("id", tv.id());
        resultMap.put("js", tv.ijsurl());
        resultMap.put("css", tv.icssurl());
        resultMap.put("name", tv.iname());
        resultMap.put("concls", tv.iconcls());
        resultMap.put("desc", tv.idesc());
        resultMap.put("displaymode", tv.idisplaymode());
        resultMap.put("handlemode", tv.ihandlemode());
        resultMap.put("listener", tv.ilistener());
        resultMap.put("size", tv.isize());
        resultMap.put("param", tv.iparam());

        // Tables are referred to by fake name throughout the JSON.
        resultMap.put("primaryTable", tv.iprimarytable().getFakeName());
        resultMap.put("primaryTableHandleType", tv.ihandletype(tv.iprimarytable().getFakeName()));
        resultMap.put("primaryTableCounterName", tv.icountername(tv.iprimarytable().getFakeName()));

        // Primary-key column names are added only when the table has a primary key.
        if (tv.iprimarytable().hasPrimaryKey()) {
            resultMap.put("primaryTableColumn", tv.iprimarytable().getPrimaryColumn().getName());
            resultMap.put("primaryTableColumnFormName", tv.iprimarytable().getPrimaryColumn().getFormName());
        }

        Table[] tables = tv.iforeigntables();
        String foreignNames = "";
        if (tables != null && tables.length > 0) {
            Map foreignTablesMap = new HashMap();
            resultMap.put("foreignTables",foreignTablesMap);
            // foreignTables is keyed by fake name and is present only when the view has foreign
            // tables.
            for (Table table : tables) {
                Map foreignTable = new HashMap();
                foreignTablesMap.put(table.getFakeName(),foreignTable);
                foreignTable.put("foreignTable",table.getFakeName());
                foreignTable.put("foreignTableHandleType",tv.ihandletype(table.getFakeName()));
                foreignTable.put("foreignTableCounterName",tv.icountername(table.getFakeName()));
                if (table.hasPrimaryKey()) {
                    foreignTable.put("foreignTableColumn",table.getPrimaryColumn().getName());
                    foreignTable.put("foreignTableColumnFormName",table.getPrimaryColumn().getFormName());
                }
            }
        }
        List<ViewComponent> vcList = tv.getComponents();

        /**************** 输出json格式的组件信息 ****************/
        Map vcJsonMap = new HashMap(); // key = vc.id, value = Map
        // 单记录操作表的主键字段配置信息
        List<Table> singleHandleTables = tv.isingleHandleTables();
        // Each single-handle table with a primary key gets a hidden entry for that key under its
        // fake-name_form-name id, added before the view's own components, so a component with the
        // same id replaces it.
        if (singleHandleTables != null && !singleHandleTables.isEmpty()) {
            for (int i = 0; i < singleHandleTables.size(); i++) {
                Table table = (Table) singleHandleTables.get(i);
                if (table.hasPrimaryKey()) {
                    // 获得表中主键字段配置信息
                    Map primaryJsonBean = new HashMap();
                    primaryJsonBean.put("id",new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(table.getPrimaryColumn().getFormName()).toString());
                    primaryJsonBean.put("name",table.getPrimaryColumn().getName());
                    primaryJsonBean.put("tableName",table.getFakeName());
                    primaryJsonBean.put("formName",table.getPrimaryColumn().getFormName());
                    primaryJsonBean.put("label","");
                    primaryJsonBean.put("param", JSON.parseObject("{}"));
                    primaryJsonBean.put("type","hidden");
                    primaryJsonBean.put("defaultValue","");
                    primaryJsonBean.put("alien",false);
                    vcJsonMap.put(primaryJsonBean.get("id"),primaryJsonBean);
                }
            }
        }
        // Every component of the view appears here in full, keyed by id; the layout sections only
        // point at these ids.
        if (vcList != null && !vcList.isEmpty()) {
            for (int i = 0; i < vcList.size(); i++) {
                ViewComponent vc = (ViewComponent) vcList.get(i);
                Map vcJsonBean = new HashMap();
                vcJsonBean.put("id", vc.id());
                vcJsonBean.put("name", vc.iname());
                vcJsonBean.put("length",vc.ilength());
                // Alien components have no column, so the form name falls back to the name, and
                // the table and primary-key fields are set to -1.
                vcJsonBean.put("formName", vc.ialien() ? vc.iname() : vc.icolumn().getFormName());
                vcJsonBean.put("tableName", vc.ialien() ? "-1" : vc.icolumn().associateTable().getFakeName());
                vcJsonBean.put("primaryColumnName", vc.ialien() ? "-1" : vc.icolumn().associateTable().getPrimaryColumn().getName());
                vcJsonBean.put("primaryColumnFormName", vc.ialien() ? "-1" : vc.icolumn().associateTable().getPrimaryColumn().getFormName());
                vcJsonBean.put("label", vc.ilabel());
                // param goes through a serialize and parse round trip, so the map holds a separate
                // copy of the component's param.
                vcJsonBean.put("param", JSONObject.parse(JSONObject.toJSONString(vc.iparam())));
                vcJsonBean.put("type", vc.itype());
                vcJsonBean.put("defaultValue", vc.idefaultValue());
                vcJsonBean.put("alien",vc.ialien());
                vcJsonMap.put(vc.id(), vcJsonBean);
            }
        }

        resultMap.put("component", vcJsonMap);
        // The top-level layout, with primary-key entries, is merged in as componentNowhere,
        // componentInGroup and componentInList.
        Map segmenMap = createTableViewSegmenJSON(tv, tv.getComponentsNowhere(),tv.getComponentInGroup(),tv.getComponentList(),true);
        resultMap.putAll(segmenMap);

        /**************** 输出json格式的tabpanel信息 ****************/
        List<ViewComponentTabPanel> tabpanelList = tv.getComponentTabPanel();
        List tabpanelJsonList = new ArrayList();
        resultMap.put("componentTabpanel", tabpanelJsonList);
        // componentTabpanel is always present, as an empty list when the view has no tab panels.
        if (tabpanelList != null && !tabpanelList.isEmpty()) {
            for (int j = 0; j < tabpanelList.size(); j++) {
                ViewComponentTabPanel vctp = (ViewComponentTabPanel) tabpanelList.get(j);
                Map vctpJsonMap = new HashMap();
                // tabpanel param info
                vctpJsonMap.put("param", vctp.iparam());
                // tabpanel all tabs
                List<ViewComponentTab> tabList = vctp.iviewComponentTab();
                List tabJsonList = new ArrayList();
                vctpJsonMap.put("tabs", tabJsonList);
                tabpanelJsonList.add(vctpJsonMap);

                // begin to collect all tabs info
                if (tabList != null && !tabList.isEmpty()) {
                    for (int i = 0; i < tabList.size(); i++) {
                        ViewComponentTab vcTab = (ViewComponentTab) tabList.get(i);
                        Map tabJsonBean = new HashMap();
                        tabJsonBean.put("name",vcTab.iname());
                        tabJsonBean.put("param", JSONObject.parse(JSONObject.toJSONString(vcTab.iparam())));
                        // Tab layouts are built without the primary-key entries, which the top
                        // level already carries.
                        Map tabSegmenJsonBean = createTableViewSegmenJSON(tv, vcTab.iviewComponent(),vcTab.iviewComponentInGroup(),vcTab.iviewComponentInList(),false);
                        tabJsonBean.put("resultJson", tabSegmenJsonBean);
                        tabJsonList.add(tabJsonBean);
                    }
                }
            }
        }

        File rootFile = new File(new File(realPath, "temp-store"), "jsstuff");
        // One folder per source file, so views with the same ID in different files write different
        // JSON files.
        File tableViewFolder = new File(new File(rootFile,"tableview"),tv.ifileName());
        if(!tableViewFolder.exists()) tableViewFolder.mkdirs();
        File file = new File(tableViewFolder,new StringBuilder(String.valueOf(tv.id())).append(".json").toString());
        // Rejects an ID that would leave the view's folder, such as one containing ../; the folder
        // itself has already been created by then.
        if (!isInsideFolder(tableViewFolder, file)) {
            ISystem.catchException(new ISystemException(new StringBuilder("invalid table-view ID<'").append(tv.id()).append("'>.").toString()));
            return;
        }
        try {
            // createNewFile leaves an existing file alone, and makeFull then writes the content in
            // the system charset.
            file.createNewFile();
            String jsonString = JSON.toJSONString(resultMap);
            FileTool.makeFull(jsonString,file,encoding);
        } catch (Exception ex) {
            ISystem.catchException(ex);
        }
    }

    /**
     * 生成TableView JSON配置数据的TABLE,COMPONENT片段
     *
     * @param tv
     * @param vcnowhereList
     * @param vcInGroupList
     * @param vcInList
     * @param loadPK 是否要加载主键配置信息
     * @return
     */
    private Map createTableViewSegmenJSON(TableView tv, List vcnowhereList,List<ViewComponentInGroup> vcInGroupList,List<ViewComponentInList> vcInList, boolean loadPK) {
        // Builds the layout part of the JSON: ungrouped components, groups and lists, each holding
        // ids and idx values that point into a component map.
        Map resultMap = new HashMap();
        List vcnowhereJsonList = new ArrayList(); // 不在布局块中的组件信息JSON镜像
        // With loadPK, hidden primary-key entries of single-handle tables, holding only id and
        // form name, come first in componentNowhere.
        if (loadPK) {
            // 单记录操作表的主键字段配置信息
            List<Table> singleHandleTables = tv.isingleHandleTables();
            if (singleHandleTables != null && !singleHandleTables.isEmpty()) {
                for (int i = 0; i < singleHandleTables.size(); i++) {
                    Table table = (Table) singleHandleTables.get(i);
                    if (table.hasPrimaryKey()) {
                        Map vcJsonBean = new HashMap();
                        vcJsonBean.put("id",new StringBuilder(String.valueOf(table.getFakeName())).append("_").append(table.getPrimaryColumn().getFormName()).toString());
                        vcJsonBean.put("formName",table.getPrimaryColumn().getFormName());
                        vcnowhereJsonList.add(vcJsonBean);
                    }
                }
            }
        }
        if (vcnowhereList != null && !vcnowhereList.isEmpty()) {
            for (int i = 0; i < vcnowhereList.size(); i++) {
                ViewComponent vc = (ViewComponent) vcnowhereList.get(i);
                Map vcJsonBean = new HashMap();
                vcJsonBean.put("id", vc.id());
                vcJsonBean.put("idx", vc.idx());
                vcnowhereJsonList.add(vcJsonBean);
            }
        }
        resultMap.put("componentNowhere", vcnowhereJsonList);

        List cigJsonList = new ArrayList(); // 按Group组织的元素
        resultMap.put("componentInGroup", cigJsonList);

        // Groups keep their order, and each item in a group is reduced to its id and idx.
        if (vcInGroupList != null && !vcInGroupList.isEmpty()) {
            for (int i = 0; i < vcInGroupList.size(); i++) {
                ViewComponentInGroup cig = (ViewComponentInGroup) vcInGroupList.get(i);
                Map cigJsonBean = new HashMap();
                cigJsonList.add(cigJsonBean);
                cigJsonBean.put("groupName", cig.igroupName());
                cigJsonBean.put("groupWidth", cig.igroupWidth());
                cigJsonBean.put("hookList", cig.ihookList());
                cigJsonBean.put("columnCount", cig.icolumnCount());
                cigJsonBean.put("param",cig.iparam());
                List<ViewComponent> cigItemList = cig.items();
                List temp = new ArrayList();
                for (int j = 0; j < cigItemList.size(); j++) {
                    ViewComponent vc = (ViewComponent) cigItemList.get(j);
                    Map vcJsonBean = new HashMap();
                    vcJsonBean.put("id", vc.id());
                    vcJsonBean.put("idx", vc.idx());
                    temp.add(vcJsonBean);
                }
                cigJsonBean.put("items", temp);
            }
        }

        /**************** 输出json格式的list信息 ****************/
        List vclJsonList = new ArrayList();
        // Each list carries its own component map and item order, since list items are not part of
        // the view's component map.
        if (vcInList != null && !vcInList.isEmpty()) {
            for (int i = 0; i < vcInList.size(); i++) {
                ViewComponentInList vcl = (ViewComponentInList) vcInList.get(i);
                Map vclJsonBean = new HashMap();
                vclJsonList.add(vclJsonBean);
                vclJsonBean.put("id",vcl.id());
                vclJsonBean.put("mode",vcl.imode());
                vclJsonBean.put("forTable",vcl.itableName());
                vclJsonBean.put("counterName",vcl.icounterName());
                vclJsonBean.put("param",vcl.iparam());
                List temp = new ArrayList(); // 一维：表格中的元素集合装载
                Map tempMap = new HashMap(); // key = item.id, value = jsonbean

                // The list's table is looked up through the view by the fake name stored on the
                // list.
                Table foreignTable = tv.iforeigntable(vcl.itableName());
                // When that table has a primary key, a hidden entry for it with showInGrid false
                // comes first in items and is added to the list's component map.
                if (foreignTable.hasPrimaryKey()) {
                    Column foreignPrimaryColumn = foreignTable.getPrimaryColumn();
                    vclJsonBean.put("forTablePrimaryColumnFormName",foreignPrimaryColumn.getFormName());
                    vclJsonBean.put("forTablePrimaryColumnName",foreignPrimaryColumn.getName());

                    Map primaryJsonBean = new HashMap();
                    primaryJsonBean.put("id",new StringBuilder(String.valueOf(foreignTable.getFakeName())).append("_").append(foreignPrimaryColumn.getFormName()).toString());
                    primaryJsonBean.put("name",foreignPrimaryColumn.getName());
                    primaryJsonBean.put("formName",foreignPrimaryColumn.getFormName());
                    primaryJsonBean.put("tableName",foreignTable.getFakeName());
                    primaryJsonBean.put("label",foreignPrimaryColumn.getDescription());
                    primaryJsonBean.put("param",JSON.parseObject("{showInGrid:false}"));
                    primaryJsonBean.put("type","hidden");
                    primaryJsonBean.put("defaultValue","");
                    primaryJsonBean.put("alien",false);
                    tempMap.put(primaryJsonBean.get("id"),primaryJsonBean);

                    Map jsonBean = new HashMap();
                    jsonBean.put("id",primaryJsonBean.get("id"));
                    jsonBean.put("formName",primaryJsonBean.get("formName"));
                    jsonBean.put("name",primaryJsonBean.get("name"));
                    temp.add(jsonBean);
                }

                // Each list item appears twice: in full in the list's component map, and in items
                // as id, name, idx and, for column items, form name.
                List<ViewComponent> vclItemList = vcl.items();
                for (int j = 0; j < vclItemList.size(); j++) {
                    ViewComponent vc = (ViewComponent) vclItemList.get(j);
                    Map vcJsonBean = new HashMap();
                    vcJsonBean.put("id",vc.id());
                    vcJsonBean.put("name",vc.iname());
                    vcJsonBean.put("formName", vc.ialien() ? vc.iname() : vc.icolumn().getFormName());
                    vcJsonBean.put("tableName", vc.ialien() ? "-1" : vc.icolumn().associateTable().getFakeName());
                    vcJsonBean.put("primaryColumnFormName", vc.ialien() ? "-1" : vc.icolumn().associateTable().getPrimaryColumn().getFormName());
                    vcJsonBean.put("primaryColumnName", vc.ialien() ? "-1" : vc.icolumn().associateTable().getPrimaryColumn().getName());
                    vcJsonBean.put("length",vc.ilength());
                    vcJsonBean.put("label",vc.ilabel());
                    vcJsonBean.put("param",JSONObject.parse(JSONObject.toJSONString(vc.iparam())));
                    vcJsonBean.put("type",vc.itype());
                    vcJsonBean.put("defaultValue", vc.idefaultValue());
                    vcJsonBean.put("alien",vc.ialien());
                    tempMap.put(vc.id(),vcJsonBean);

                    Map jsonBean = new HashMap();
                    jsonBean.put("id",vc.id());
                    if (!vc.ialien()) {
                        jsonBean.put("formName", vc.icolumn().getFormName());
                    }
                    jsonBean.put("name",vc.iname());
                    jsonBean.put("idx",vc.idx());
                    temp.add(jsonBean);
                }
                vclJsonBean.put("component",tempMap);
                vclJsonBean.put("items",temp);
            }
        }
        resultMap.put("componentInList", vclJsonList);

        return resultMap;
    }

    /**
     * 创建一个存储TableView与其数据来源文件对照信息的js文件
     */
    public synchronized void initTableViewStuff() {
        // Writes a script under temp-store/jsstuff/tableview that declares one global variable per
        // id in tableviewStuff and then assigns the id-to-file map as JSON to tableviewStuff. With
        // ids A and B from x.view it writes var A;var B;var tableviewStuff =
        // {"A":"x.view","B":"x.view"}; with the ids in HashMap order.
        File rootFile = new File(new File(realPath, "temp-store"), "jsstuff");
        File tableViewFolder = new File(rootFile,"tableview");
        if(!tableViewFolder.exists()) tableViewFolder.mkdirs();
        File file = new File(tableViewFolder,"bestboy.js");
        try {
            file.createNewFile();
            StringBuffer jsonString = new StringBuffer();
            // An empty map still produces the assignment, as var tableviewStuff = {};.
            if (!tableviewStuff.isEmpty()) {
                Iterator keys = tableviewStuff.keySet().iterator();
                while (keys.hasNext()) {
                    String tableViewId = (String) keys.next();
                    jsonString.append(new StringBuilder("var ").append(tableViewId).append(";").toString());
                }
            }
            jsonString.append("var tableviewStuff = ");
            jsonString.append(new StringBuilder(String.valueOf(JSON.toJSONString(tableviewStuff))).append(";").toString());
            FileTool.makeFull(jsonString.toString(),file,encoding);
        } catch (Exception ex) {
            // Errors are reported, not thrown, so callers cannot tell whether the file was
            // written.
            ISystem.catchException(ex);
        }
    }
}
