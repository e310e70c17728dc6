/*
 * Keeps an in-memory registry of table-query definitions read from the *.query XML files in the
 * conf/query folder under the system home, held both as an ID-keyed map and as a list in load
 * order. init scans that folder and parses every file. saveTableQuery, updateTableQuery and
 * deleteTableQuery edit one file's XML, rewrite it, record its modification time with
 * TableQueryFiles and then patch the registry. Each definition is turned into a TableQuery by
 * initTableQuery. That step also writes a per-query JSON description under
 * temp-store/jsstuff/tablequery and records the query's file name, which initTableQueryStuff later
 * writes out as a script. Every public instance method synchronizes on the one shared instance, so
 * the map, the list and the file edits change together.
 */
package jt.classic.system.tablequery;

import com.alibaba.fastjson.JSON;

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
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.plugin.JSCSSPlugin;
import jt.classic.system.tablequery.impl.TableQueryImpl;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;
import org.xml.sax.SAXException;

/**
 * 表格查询中心。<br>
 * 
 */
public final class TableQueryCenter {

	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static TableQueryCenter tqc;

	/**
	 * Pretty-print XML output settings built in the constructor with the configured charset, a
	 * one-space indent and newlines enabled.
	 */
	private OutputFormat format;

	/**
	 * Every loaded TableQuery in load order, a Vector kept in step with info: each entry added or
	 * removed here is added or removed there under the same ID.
	 */
	private List list;

	/**
	 * Maps query ID to TableQuery; getTableQuery reads it and checkTableQuery uses it to refuse an
	 * ID that is already registered.
	 */
	private Map info;

	/**
	 * Charset from XSYSTEM_CHARSETNAME, used for the generated JSON and script files; the query
	 * XML files themselves are always written as UTF-8.
	 */
	private String encoding;

	/**
	 * Root folder from XSYSTEM_REALPATH; the generated files go under its temp-store/jsstuff
	 * subfolder.
	 */
	private String realPath;

	/**
	 * Data-source key used when a query definition has no dataSource element or it is blank.
	 */
	private String defaultDS;
	
	/**
	 * Query ID mapped to that query's toFileName(), filled by initTableQuery and written out by
	 * initTableQueryStuff; init does not clear it.
	 */
	private Map tablequeryStuff;

	/**
	 * Reads the three config values once, so later config changes are not seen by this instance.
	 */
	private TableQueryCenter() {
		encoding=(String)XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
		realPath=(String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
		defaultDS=(String)XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");
		format = OutputFormat.createPrettyPrint();
		format.setEncoding(encoding);
		format.setSuppressDeclaration(false);
		format.setIndent(true);
		format.setIndent(" ");
		format.setNewlines(true);
		list = new Vector();
		info = new HashMap();
		tablequeryStuff = new HashMap();
	}

	/**
	 * 创建不解析外部实体的XML读取器.
	 */
	private static SAXReader createReader() {
		// Each call builds a new reader, so feature settings never leak between parses.
		SAXReader reader = new SAXReader();
		try {
			// With external general and parameter entities and the external DTD load turned off,
			// parsing a submitted query string does not pull in other files or URLs named inside
			// it.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			// If the parser rejects a feature, the error is only reported and the reader is still
			// returned with whatever features were already set.
			ISystem.catchException(ex);
		}
		return reader;
	}

	/**
	 * 判断文件是否位于指定目录之内.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links before the prefix test, so
		// "a/../../x" is judged by where it really lands.
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling folder from matching: without it "/conf/query2/a"
		// would start with "/conf/query". The folder itself is not inside itself, because
		// "/conf/query" does not start with "/conf/query/".
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return filePath.startsWith(folderPath);
	}

	/**
	 * 取得唯一实例对象.
	 * 
	 * @return TableQueryCenter 表格查询中心
	 */
	public static synchronized TableQueryCenter getInstance() {
		// The method is synchronized on the class, so two first callers cannot each build their
		// own instance.
		if (tqc == null) {
			tqc = new TableQueryCenter();
		}
		return tqc;
	}

	/**
	 * 初始化.
	 */
	public synchronized void init() {
		// Clearing first makes a second init a full reload from disk instead of adding duplicates;
		// tablequeryStuff is left as it is.
		if (!info.isEmpty()) {
			info.clear();
		}
		if (!list.isEmpty()) {
			list.clear();
		}
		String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		// The conf/query folder under XSYSTEM_SYSTEM_HOME; when it is missing or not a directory,
		// the registry stays empty.
		File folder = new File(systemHome, "conf" + File.separator + "query");
		if (folder.isDirectory()) {
			// Only regular files whose extension is exactly "query" pass (see QueryFileFilter).
			// The order listFiles returns sets the order of the list.
			File[] files = folder.listFiles(new QueryFileFilter());
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					try {
						// Each file has its own catch, so one bad file is reported and the rest
						// still load; queries that file registered before its failing element stay
						// registered.
						analyzeQueryFile(files[i]);
					} catch (Exception ex) {
						ISystem.catchException(this, ex);
					}
				}
			}
		}
	}

	/**
	 * 回调分析查询文件.
	 * 
	 * @param file
	 */
	public synchronized void recallQueryFile(File file) {
		try {
			// Reloads one file and replaces registered queries that have the same IDs; errors are
			// reported rather than thrown to the caller.
			reanalyzeQueryFile(file);
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
	}

	/**
	 * 取得表格查询.
	 * 
	 * @param id
	 *            查询ID
	 * @return TableQuery 查询。
	 */
	public synchronized TableQuery getTableQuery(String id) {
		TableQuery query = null;
		// An unknown ID gives null, the same as an ID that was removed.
		if (info.containsKey(id)) {
			query = (TableQuery) info.get(id);
		}
		return query;
	}

	/**
	 * 取得表格查询列表.
	 * 
	 * @return List 查询列表。
	 */
	public synchronized List getTableQueryList() {
		// Returns a copy, so callers can't add to or remove from the registry's list; the
		// TableQuery objects in it are still the shared ones.
		return new ArrayList(list);
	}

	/**
	 * 保存表格查询.
	 * 
	 */
	public synchronized void saveTableQuery(String xmlString, String fileName) throws ISystemException {
		String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		File folder = new File(systemHome, "conf" + File.separator + "query");
		// fileName is taken relative to conf/query and may include subfolders as long as it stays
		// inside.
		File file = new File(folder, fileName);
		try {
			// A name such as "../x.query" resolves outside conf/query and is refused; an
			// IOException while computing canonical paths is refused the same way.
			if (!isInsideFolder(folder, file)) {
				throw new ISystemException("invalid table-query-file<'" + fileName + "'>.");
			}
		} catch (IOException ex) {
			throw new ISystemException("invalid table-query-file<'" + fileName + "'>.");
		}
		// A new file is seeded with an empty table-query root in UTF-8, so the read below always
		// has a document to append to.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception ex) {
				throw new ISystemException("create table-query-file<'" + fileName + "'> error.");
			}
			StringBuffer fileString = new StringBuffer();
			fileString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			fileString.append("<table-query>");
			fileString.append("</table-query>");
			FileTool.makeFull(fileString.toString(), file, "UTF-8");
		}
		SAXReader reader = createReader();
		StringReader read = new StringReader(xmlString);
		try {
			Document doc = reader.read(read);
			// Validation runs on the submitted XML before the file is read or changed, with
			// checkID true, so an ID already in info is refused.
			checkTableQuery(doc.getRootElement(), true);
			Document document = reader.read(file);
			// The submitted root element, one query definition, becomes the last child of the
			// file's root.
			document.getRootElement().add(doc.getRootElement());
			XMLTool.writeXML(file, document, XMLTool.defaultFormat("UTF-8"));
			TableQueryFiles tqf = TableQueryFiles.getInstance();
			// Records the modification time of this write under the file's name.
			tqf.setQueryFileLastModified(file.getName(), file.lastModified());
			// The TableQuery is built only after the file is written; an error here is wrapped in
			// ISystemException, and by then the file already holds the new element.
			TableQuery query = initTableQuery(doc.getRootElement(), file);
			info.put(query.id(), query);
			list.add(query);
		} catch (Exception ex) {
			throw new ISystemException(ex);
		}
	}

	/**
	 * 更新表格查询.
	 * 
	 */
	public synchronized void updateTableQuery(String xmlString, TableQuery tq) throws ISystemException {
		// The query is rewritten in the same file it was loaded from, found through toFilePath.
		File file = new File(tq.toFilePath());
		SAXReader reader = createReader();
		StringReader read = new StringReader(xmlString);
		try {
			Document doc = reader.read(read);
			String newid = StringTool.checkString(doc.getRootElement().attributeValue("ID"));
			// The duplicate-ID check applies only when the ID changes, because info still holds
			// the old definition under its ID. Example: updating "orders" and keeping ID "orders"
			// gives checkID false; renaming it to "orders2" gives checkID true, which fails if
			// "orders2" is already loaded.
			checkTableQuery(doc.getRootElement(), !newid.equals(tq.id()) );
			Document document = reader.read(file);
			// Looks for the first query element whose ID equals the old ID; if none matches, the
			// new element is simply appended.
			Iterator iter = document.getRootElement().elementIterator("query");
			Element element = null;
			while (iter.hasNext()) {
				Element current = (Element) iter.next();
				String id = StringTool.checkString(current.attributeValue("ID"));
				if (tq.id().equals(id)) {
					element = current;
					break;
				}
			}
			if (element != null) {
				document.getRootElement().remove(element);
			}
			// The replacement goes to the end of the root, not to the old element's position.
			document.getRootElement().add(doc.getRootElement());
			XMLTool.writeXML(file, document, XMLTool.defaultFormat("UTF-8"));
			TableQueryFiles tqf = TableQueryFiles.getInstance();
			tqf.setQueryFileLastModified(file.getName(), file.lastModified());
			TableQuery query = initTableQuery(doc.getRootElement(), file);
			// The old entry must go before the new one is put. When the ID is unchanged, deleting
			// afterwards would find the old list entry first but then remove the ID from info,
			// dropping the new query from the map.
			deleteRealTableQuery(tq.id());
			info.put(query.id(), query);
			list.add(query);
		} catch (Exception ex) {
			throw new ISystemException(ex);
		}
	}

	/**
	 * 删除表格查询.
	 * 
	 */
	public synchronized void deleteTableQuery(TableQuery tq) throws ISystemException {
		// Only the first matching query element is removed; if none matches, the file is rewritten
		// unchanged and the registry entry is still dropped.
		File file = new File(tq.toFilePath());
		SAXReader reader = createReader();
		try {
			Document document = reader.read(file);
			Iterator iter = document.getRootElement().elementIterator("query");
			Element element = null;
			while (iter.hasNext()) {
				Element current = (Element) iter.next();
				String id = StringTool.checkString(current.attributeValue("ID"));
				if (tq.id().equals(id)) {
					element = current;
					break;
				}
			}
			if (element != null) {
				document.getRootElement().remove(element);
			}
			XMLTool.writeXML(file, document, XMLTool.defaultFormat("UTF-8"));
			TableQueryFiles tqf = TableQueryFiles.getInstance();
			tqf.setQueryFileLastModified(file.getName(), file.lastModified());
			deleteRealTableQuery(tq.id());
		} catch (Exception ex) {
			throw new ISystemException(ex);
		}
	}

	/**
	 * 删除表格查询.
	 * 
	 * @param id
	 *            表格查询ID
	 */
	public synchronized void removeTableQuery1(String id) {
		// Removes the query from the registry only; the XML file and the generated JSON file are
		// left as they are.
		deleteRealTableQuery(id);
	}

	/**
	 * Finds the first list entry with this ID and removes it and the map entry for that ID
	 * together; if no list entry matches, info is not touched. Callers already hold the instance
	 * lock.
	 */
	private void deleteRealTableQuery(String id) {
		if (list == null || list.isEmpty()) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			TableQuery temp = (TableQuery) list.get(i);
			if (temp.id().equals(id)) {
				list.remove(i);
				info.remove(id);
				break;
			}
		}
	}

	/**
	 * 分析查询文件.
	 * 
	 * @param file
	 */
	private void analyzeQueryFile(File file) throws ISystemException {
		// Builds one TableQuery per query child of the file's root, in document order, and each ID
		// must not already have been loaded from any file.
		try {
			SAXReader reader = createReader();
			Document document = reader.read(file);
			Iterator iter = document.getRootElement().elementIterator("query");
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				TableQuery query = initTableQuery(element, file);
				// The duplicate is caught only after initTableQuery has run, so that query's JSON
				// file and tablequeryStuff entry have already been written. The exception then
				// stops the rest of this file.
				if (info.containsKey(query.id())) {
					throw new ISystemException("Duplicate definition in table-query[" + file.getName() + "].");
				}
				info.put(query.id(), query);
				list.add(query);
				TableQueryFiles tqf = TableQueryFiles.getInstance();
				// The time is recorded once per loaded element, so a file that has no query
				// elements never gets its time recorded.
				tqf.setQueryFileLastModified(file.getName(), file.lastModified());
			}
		} catch (Exception ex) {
			throw new ISystemException("analyze tablq-query file(" + file.getAbsolutePath() + ") error.", ex);
		}
	}

	/**
	 * Unlike analyzeQueryFile, an existing ID is replaced instead of refused, and the file time is
	 * recorded before parsing. Queries that have disappeared from the file since the last load
	 * stay registered, because only IDs that are present get replaced.
	 */
	private void reanalyzeQueryFile(File file) throws ISystemException {
		TableQueryFiles tqf = TableQueryFiles.getInstance();
		tqf.setQueryFileLastModified(file.getName(), file.lastModified());
		try {
			SAXReader reader = createReader();
			Document document = reader.read(file);
			Iterator iter = document.getRootElement().elementIterator("query");
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				TableQuery query = initTableQuery(element, file);
				if (info.containsKey(query.id())) {
					// Removing the old entry first keeps the list from holding two entries with
					// one ID.
					deleteRealTableQuery(query.id());
				}
				info.put(query.id(), query);
				list.add(query);
			}
		} catch (Exception ex) {
			throw new ISystemException(ex);
		}
	}

	/**
	 * 初始化表格查询内容.
	 * 
	 * @param element
	 *            查询元素
	 * @param file
	 *            查询文件
	 * @throws ISystemException
	 *             初始化出错
	 */
	private TableQuery initTableQuery(Element element, File file) throws ISystemException {
		// Every parsed value goes into the query's resource map under a fixed key; a missing
		// required part throws ISystemException naming the query ID.
		TableQuery query = new TableQueryImpl();
		String id = element.attributeValue("ID");
		// A blank dataSource falls back to the default key, and the key must resolve to a
		// non-empty name through SystemDataSource; that name scopes the table lookups below.
		String dataSourceKey = StringTool.checkString(element.elementText("dataSource"));
		if( dataSourceKey.equals("")){
			dataSourceKey = defaultDS;
		}
		String dataSource = StringTool.checkString(SystemDataSource.getInstance().getDSName(dataSourceKey));
		if (dataSource.equals("")) {
			throw new ISystemException("unrecognized dataSource(" + dataSourceKey + ") in table-query(" + id + ").");
		}
		String name = StringTool.checkString(element.elementText("name"));
		String desc = StringTool.checkString(element.elementText("desc"));
		String jsurl = StringTool.checkString(element.elementText("jsurl")); // 脚本路径
		// Non-empty script and style paths are registered with JSCSSPlugin as a side effect of
		// loading the query.
		if (!jsurl.equals("")) {
			JSCSSPlugin.setPlugin(jsurl);
		}
		String cssurl = StringTool.checkString(element.elementText("cssurl")); // 样式路径
		if (!cssurl.equals("")) {
			JSCSSPlugin.setPlugin(cssurl);
		}
		
		String showchk = StringTool.checkString(element.elementText("showchk")); // 显示选择框
		String purview = StringTool.checkString(element.elementText("purview")); // 是否要权限
		String purviewRole = StringTool.checkString(element.elementText("purviewRole")); // 是否要角色权限
		String defaultlist = StringTool.checkString(element.elementText("defaultlist")); // 是否显示缺省查询条件
		// export and param pass "{}" as the fallback to checkString, the same fallback used for
		// each query item's jsonParam.
		String export = StringTool.checkString(element.elementText("export"), "{}"); // 导出处理器的参数
		String toolbar = StringTool.checkString(element.elementText("toolbar")); // table-query工具条
		query.getResource().put("toolbar", toolbar);
		String param = StringTool.checkString(element.elementText("param"), "{}"); // table-query参数
		query.getResource().put("param", param);
		query.getResource().put("id", id);
		query.getResource().put("dataSource", dataSourceKey);
		query.getResource().put("name", name);
		query.getResource().put("desc", desc);
		query.getResource().put("jsurl", jsurl);
		query.getResource().put("cssurl", cssurl);
		query.getResource().put("showchk", showchk);
		query.getResource().put("purview", purview);
		query.getResource().put("purviewRole", purviewRole);
		query.getResource().put("defaultlist", defaultlist);
		query.getResource().put("export", export);
		// The element's full XML text is stored together with the name and path of the file it
		// came from.
		query.getResource().put("xml", element.asXML());
		query.getResource().put("fileName", file.getName());
		query.getResource().put("filePath", file.getPath());
		// tables keeps the XML order: its first table is the default for any item without a
		// tableName attribute, and it supplies the primary key in the JSON file. tablesMap finds
		// tables by their registered name.
		List tables = new ArrayList();
		Map tablesMap = new HashMap();
		Iterator tableItems = element.elementIterator("table"); // 涉及的表
		if (tableItems == null || !tableItems.hasNext()) {
			throw new ISystemException("init table-query<" + id + "> error, not give table.");
		}
		TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
		while (tableItems.hasNext()) {
			Element itemElement = (Element) tableItems.next();
			String tableName = StringTool.checkString(itemElement.getText());
			// A table name that is not registered for the resolved data source fails the whole
			// query.
			Table table = tableRegister.findTable(tableName, dataSource);
			if (table == null) {
				throw new ISystemException("init table-query<" + id + "> error, not found table '" + tableName + "'.");
			}
			tables.add(table);
			tablesMap.put(table.getName(), table);
		}
		query.getResource().put("tables", tables);
		// 以下判断是否有自定义SQL
		Element plugsqlItem = element.element("plugsql");
		// When plugsql is present its trimmed text must not be empty; outrosql and renderClass are
		// stored trimmed even when empty.
		if (plugsqlItem != null) {
			String plugSQL = plugsqlItem.getTextTrim();
			if (plugSQL.equals("")) {
				throw new ISystemException("init table-query<" + id + "> error, plugSQL is empty.");
			}
			query.getResource().put("plugSQL", plugSQL);
		}
		Element outrosqlItem = element.element("outrosql");
		if (outrosqlItem != null) {
			String outroSQL = outrosqlItem.getTextTrim();
			query.getResource().put("outroSQL", outroSQL);
		}
		// 自定义渲染转换类
		Element renderClassItem = element.element("renderClass");
		if (renderClassItem != null) {
			String renderClass = renderClassItem.getTextTrim();
			query.getResource().put("renderClass", renderClass);
		}

		Iterator relateItems = element.elementIterator("relate-item"); // 关联信息
		// With more than one table and no plugsql, at least one relate-item is required; with one
		// table or custom SQL they are optional, but any that are given are still parsed and
		// checked.
		if (tables.size() > 1 && !query.getResource().containsKey("plugSQL")) { // 不是单表、也无自定义SQL，则需要定义关联
			if (relateItems == null || !relateItems.hasNext()) {
				throw new ISystemException("init table-query<" + id + "> error, not give relate item for tables.");
			}
		}
		List relateitemlist = new ArrayList();
		while (relateItems.hasNext()) {
			Element relateItem = (Element) relateItems.next();
			// Each relate-item needs both a leftitem and a rightitem, and each must name one of
			// the listed tables and a column that table.column resolves.
			Element leftRelateItem = relateItem.element("leftitem");
			Element rightRelateItem = relateItem.element("rightitem");
			if (leftRelateItem == null || rightRelateItem == null) {
				throw new ISystemException("init table-query<" + id + "> error, give null relate item for tables.");
			}
			Map item = new HashMap();
			String leftRelateTableName = StringTool.checkString(leftRelateItem.attributeValue("tableName"));
			String leftRelateColumnName = StringTool.checkString(leftRelateItem.attributeValue("name"));
			Table leftRelateTable = (Table) tablesMap.get(leftRelateTableName);
			if (leftRelateTable == null) {
				throw new ISystemException("init table-query<" + id + "> error, not found left-relate-table '" + leftRelateTableName + "'.");
			}
			try {
				Column leftRelateColumn = leftRelateTable.column(leftRelateColumnName);
				item.put("leftRelateColumn", leftRelateColumn);
			} catch (Exception ex) {
				throw new ISystemException("init table-query<" + id + "> error.", ex);
			}
			String rightRelateTableName = StringTool.checkString(rightRelateItem.attributeValue("tableName"));
			String rightRelateColumnName = StringTool.checkString(rightRelateItem.attributeValue("name"));
			Table rightRelateTable = (Table) tablesMap.get(rightRelateTableName);
			if (rightRelateTable == null) {
				throw new ISystemException("init table-query<" + id + "> error, not found right-relate-table '" + rightRelateTableName + "'.");
			}
			try {
				Column rightRelateColumn = rightRelateTable.column(rightRelateColumnName);
				item.put("rightRelateColumn", rightRelateColumn);
			} catch (Exception ex) {
				throw new ISystemException("init table-query<" + id + "> error.", ex);
			}
			relateitemlist.add(item);
		}
		query.getResource().put("relateItems", relateitemlist);
		Element queryItem = element.element("query-item"); // 查询条件
		if (queryItem != null) {
			Iterator queryitems = queryItem.elementIterator("item");
			List queryitemlist = new ArrayList();
			while (queryitems.hasNext()) {
				Element itemElement = (Element) queryitems.next();
				// When tableName is absent, the item binds to the first listed table.
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				Table table = (Table) tablesMap.get(tableName);
				if (table == null) {
					throw new ISystemException("init table-query<" + id + "> error, not found query-item-table '" + tableName + "'.");
				}
				Column column = null;
				try {
					column = table.column(columnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query<" + id + "> error.", ex);
				}
				String label = StringTool.checkString(itemElement.attributeValue("label"));
				// An empty label falls back to the column's description.
				if (label.equals("")) {
					label = column.getDescription();
				}
				Map item = new HashMap();
				item.put("fieldName", columnName);
				item.put("column", column);
				item.put("class", StringTool.checkString(itemElement.attributeValue("class")));
				item.put("defaultValue", StringTool.checkString(itemElement.attributeValue("dv"),""));
				item.put("label", label);
				// defaultForEmpty supplies "input" for type and "01" for mode when the attribute
				// is missing or empty.
				item.put("type", StringTool.defaultForEmpty(itemElement.attributeValue("type"), "input"));
				item.put("param", StringTool.checkString(itemElement.attributeValue("param")));
				item.put("jsonParam", StringTool.checkString(itemElement.attributeValue("jsonParam"),"{}"));
				item.put("mode", StringTool.defaultForEmpty(itemElement.attributeValue("mode"), "01"));
				item.put("pointId", StringTool.checkString(itemElement.attributeValue("pointId"))); // 控制id
				item.put("pointName", StringTool.checkString(itemElement.attributeValue("pointName"))); // 控制名
				item.put("need", StringTool.checkString(itemElement.attributeValue("need")));//是否必填项
				item.put("idx", StringTool.checkString(itemElement.attributeValue("idx"))); // 排序号
				queryitemlist.add(item);
			}
			ItemComparator comp = new ItemComparator();
			// Query items are reordered by their idx text (see ItemComparator) before they are
			// stored.
			Collections.sort(queryitemlist, comp);
			query.getResource().put("queryItems", queryitemlist);
		}
		Element resultItem = element.element("result-item"); // 显示字段
		if (resultItem != null) {
			Iterator resultitems = resultItem.elementIterator("item");
			List viewitemlist = new ArrayList();
			while (resultitems.hasNext()) {
				Map item = new HashMap();
				Element itemElement = (Element) resultitems.next();
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				// alien "1" marks a result field that is not bound to a table column: no lookup is
				// done, no "column" entry is stored, and the label stays exactly as written.
				String alien = StringTool.checkString(itemElement.attributeValue("alien"));
				String align = StringTool.defaultForEmpty(itemElement.attributeValue("align"), "center");
				String show = StringTool.checkString(itemElement.attributeValue("show")); // 列影藏
				String itemtoolbar = StringTool.checkString(itemElement.attributeValue("toolbar")); // 列工具条
				String label = StringTool.checkString(itemElement.attributeValue("label"));
				String width = StringTool.defaultForEmpty(itemElement.attributeValue("width"), "100");
				String sortable = StringTool.checkString(itemElement.attributeValue("sortable")); // 列排序
				String render = StringTool.checkString(itemElement.attributeValue("render")); // 渲染
				// conflictName defaults to the column name; createTableQueryJSONFile uses it as
				// the output field name only when it differs from the name.
				String conflictName = StringTool.defaultForEmpty( StringTool.checkString(itemElement.attributeValue("conflictName")), columnName); //结果集字段
				if (!alien.equals("1")) { // 非别名
					Table table = (Table) tablesMap.get(tableName);
					if (table == null) {
						throw new ISystemException("init table-query<" + id + "> error, not found result-item-table '" + tableName + "'.");
					}
					Column column = null;
					try {
						column = table.column(columnName);
					} catch (Exception ex) {
						throw new ISystemException("init table-query<" + id + "> error.", ex);
					}
					item.put("column", column);
					if (label.equals("")) {
						label = column.getDescription();
					}
				}
				String clazz = StringTool.checkString(itemElement.attributeValue("class"));
				// An empty class attribute falls back to the column name.
				if (clazz.equals("")) {
					clazz = columnName;
				}
				item.put("fieldName", columnName);
				item.put("param", StringTool.checkString(itemElement.attributeValue("param")));
				item.put("class", clazz);
				item.put("label", label);
				item.put("idx", StringTool.checkString(itemElement.attributeValue("idx")));
				item.put("alien", alien);
				// show and sortable default to "1"; createTableQueryJSONFile hides an item only
				// for show "-1" and marks it sortable only for "1".
				item.put("show", show.equals("") ? "1" : show);
				item.put("sortable", sortable.equals("") ? "1" : sortable);
				item.put("toolbar", itemtoolbar);
				item.put("width", width);
				item.put("align", align);
				item.put("render", render);
				item.put("conflictName",conflictName);
				viewitemlist.add(item);
			}
			ItemComparator comp = new ItemComparator();
			Collections.sort(viewitemlist, comp);
			query.getResource().put("resultItems", viewitemlist);
		}
		Element restraintItem = element.element("restraint-item"); // 条件值
		if (restraintItem != null) {
			Iterator restraintitems = restraintItem.elementIterator("item");
			List restraintitemlist = new ArrayList();
			while (restraintitems.hasNext()) {
				Map item = new HashMap();
				Element itemElement = (Element) restraintitems.next();
				// Restraint items resolve table and column the same way as query items, but keep
				// only column, name, param and mode, in XML order with no sorting.
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				Table table = (Table) tablesMap.get(tableName);
				if (table == null) {
					throw new ISystemException("init table-query<" + id + "> error, not found restraint-item-table '" + tableName + "'.");
				}
				Column column = null;
				try {
					column = table.column(columnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query<" + id + "> error.", ex);
				}
				item.put("column", column);
				item.put("fieldName", columnName);
				item.put("param", StringTool.checkString(itemElement.attributeValue("param")));
				item.put("mode", StringTool.checkString(itemElement.attributeValue("mode")));
				restraintitemlist.add(item);
			}
			query.getResource().put("restraintItems", restraintitemlist);
		}
		Element orderbyItem = element.element("orderby-item"); // 排序字段
		if (orderbyItem != null) {
			Iterator orderbyitems = orderbyItem.elementIterator("item");
			List orderbyitemlist = new ArrayList();
			while (orderbyitems.hasNext()) {
				Map item = new HashMap();
				Element itemElement = (Element) orderbyitems.next();
				// Order-by items keep XML order, which is the order they are stored in.
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				Table table = (Table) tablesMap.get(tableName);
				if (table == null) {
					throw new ISystemException("init table-query<" + id + "> error, not found orderby-item-table '" + tableName + "'.");
				}
				Column column = null;
				try {
					column = table.column(columnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query<" + id + "> error.", ex);
				}
				item.put("column", column);
				item.put("fieldName", columnName);
				item.put("mode", StringTool.checkString(itemElement.attributeValue("mode")));
				orderbyitemlist.add(item);
			}
			query.getResource().put("orderbyItems", orderbyitemlist);
		}
		// reload runs only after every resource entry has been put, and the JSON file and
		// tablequeryStuff entry are produced from the query after that.
		query.reload(null);
		createTableQueryJSONFile(query);
		tablequeryStuff.put(query.id(),query.toFileName());
		return query;
	}

	/**
	 * Applies the same lookups as initTableQuery but builds nothing and writes nothing;
	 * saveTableQuery and updateTableQuery run it before the file is changed.
	 */
	private void checkTableQuery(Element element, boolean checkID) throws ISystemException {
		List tables = new ArrayList();
		// The ID must be non-blank and, when checkID is set, not already registered.
		String id = StringTool.checkString(element.attributeValue("ID"));
		if( id.equals("")){
			throw new ISystemException("table-query ID is not-null.");
		}
		if( checkID ){
			if( info.containsKey(id)){
				throw new ISystemException("Duplicate definition<ID='"+id+"'> in table-query.");
			}
		}
		String dataSourceKey = StringTool.checkString(element.elementText("dataSource"));
		if( dataSourceKey.equals("")){
			dataSourceKey = defaultDS;
		}
		if (dataSourceKey.equals("")) {
			dataSourceKey = defaultDS;
		}
		String dataSource = StringTool.checkString(SystemDataSource.getInstance().getDSName(dataSourceKey));
		if (dataSource.equals("")) {
			throw new ISystemException("unrecognized dataSource(" + dataSourceKey + ") in table-query(" + id + ").");
		}
		Iterator tableItems = element.elementIterator("table"); // 涉及的表
		Map tablesMap = new HashMap();
		if (tableItems == null || !tableItems.hasNext()) {
			throw new ISystemException("init table-query error, not give table.");
		}
		TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
		while (tableItems.hasNext()) {
			Element itemElement = (Element) tableItems.next();
			String tableName = StringTool.checkString(itemElement.getText());
			Table table = tableRegister.findTable(tableName,dataSource);
			if (table == null) {
				throw new ISystemException("init table-query error, not found table '" + tableName + "'.");
			}
			tables.add(table);
			tablesMap.put(table.getName(), table);
		}
		// 以下判断是否有自定义SQL
		Element plugsqlItem = element.element("plugsql");
		// Relate items are checked only when there is no plugsql, whereas initTableQuery parses
		// any that are given either way.
		if (plugsqlItem == null) {
			// 没有自定义SQL则判断关系是否合法。
			Iterator relateItems = element.elementIterator("relate-item"); // 关联信息
			if (tables.size() > 1 && (relateItems == null || !relateItems.hasNext())) {
				throw new ISystemException("init table-query error, not give relate item for tables.");
			}
			while (relateItems.hasNext()) {
				Element relateItem = (Element) relateItems.next();
				Element leftRelateItem = relateItem.element("leftitem");
				Element rightRelateItem = relateItem.element("rightitem");
				if (leftRelateItem == null || rightRelateItem == null) {
					throw new ISystemException("init table-query error, give null relate item for tables.");
				}
				String leftRelateTableName = StringTool.checkString(leftRelateItem.attributeValue("tableName"));
				String leftRelateColumnName = StringTool.checkString(leftRelateItem.attributeValue("name"));
				Table leftRelateTable = (Table) tablesMap.get(leftRelateTableName);
				if (leftRelateTable == null) {
					throw new ISystemException("init table-query error, not found left-relate-table '" + leftRelateTableName + "'.");
				}
				try {
					leftRelateTable.column(leftRelateColumnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query error, not found left-relate-column '" + leftRelateColumnName + "'.", ex);
				}
				String rightRelateTableName = StringTool.checkString(rightRelateItem.attributeValue("tableName"));
				String rightRelateColumnName = StringTool.checkString(rightRelateItem.attributeValue("name"));
				Table rightRelateTable = (Table) tablesMap.get(rightRelateTableName);
				if (rightRelateTable == null) {
					throw new ISystemException("init table-query error, not found right-relate-table '" + rightRelateTableName + "'.");
				}
				try {
					rightRelateTable.column(rightRelateColumnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query error, not found right-relate-column '" + rightRelateColumnName + "'.", ex);
				}
			}
		} else {
			String plugSQL = plugsqlItem.getTextTrim();
			if (plugSQL.equals("")) {
				throw new ISystemException("init table-query<" + id + "> error, plugSQL is empty.");
			}
		}
		// The item sections are checked in turn, and the first unknown table or column throws with
		// the section named in the message.
		Element queryItem = element.element("query-item"); // 查询条件
		if (queryItem != null) {
			Iterator queryitems = queryItem.elementIterator("item");
			while (queryitems.hasNext()) {
				Element itemElement = (Element) queryitems.next();
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				Table table = (Table) tablesMap.get(tableName);
				if (table == null) {
					throw new ISystemException("init table-query error, not found query-item-table '" + tableName + "'.");
				}
				try {
					table.column(columnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query error, not found query-item-column '" + columnName + "'.", ex);
				}
			}
		}
		Element resultItem = element.element("result-item"); // 显示字段
		if (resultItem != null) {
			Iterator resultitems = resultItem.elementIterator("item");
			while (resultitems.hasNext()) {
				Element itemElement = (Element) resultitems.next();
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				String alien = StringTool.checkString(itemElement.attributeValue("alien"));
				// Alien result fields skip the table and column check here as well.
				if (!alien.equals("1")) { // 非别名
					Table table = (Table) tablesMap.get(tableName);
					if (table == null) {
						throw new ISystemException("init table-query error, not found result-item-table '" + tableName + "'.");
					}
					try {
						table.column(columnName);
					} catch (Exception ex) {
						throw new ISystemException("init table-query error, not found reslut-item-column '" + columnName + "'.", ex);
					}
				}
			}
		}
		Element restraintItem = element.element("restraint-item"); // 条件值
		if (restraintItem != null) {
			Iterator restraintitems = restraintItem.elementIterator("item");
			while (restraintitems.hasNext()) {
				Element itemElement = (Element) restraintitems.next();
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				Table table = (Table) tablesMap.get(tableName);
				if (table == null) {
					throw new ISystemException("init table-query error, not found restraint-item-table '" + tableName + "'.");
				}
				try {
					table.column(columnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query error, not found restraint-item-column '" + columnName + "'.", ex);
				}
			}
		}
		Element orderbyItem = element.element("orderby-item"); // 排序字段
		if (orderbyItem != null) {
			Iterator orderbyitems = orderbyItem.elementIterator("item");
			while (orderbyitems.hasNext()) {
				Element itemElement = (Element) orderbyitems.next();
				String tableName = StringTool.checkString(itemElement.attributeValue("tableName"), ((Table) tables.get(0)).getName());
				String columnName = StringTool.checkString(itemElement.attributeValue("name"));
				Table table = (Table) tablesMap.get(tableName);
				if (table == null) {
					throw new ISystemException("init table-query error, not found orderby-item-table '" + tableName + "'.");
				}
				try {
					table.column(columnName);
				} catch (Exception ex) {
					throw new ISystemException("init table-query error, not found orderby-item-column '" + columnName + "'.", ex);
				}
			}
		}
	}

	/**
	 * 查询文件过滤器.
	 */
	private class QueryFileFilter implements FileFilter {

		/**
		 * Accepts only files whose text after the last dot is exactly "query", matched
		 * case-sensitively. Examples: "a.query" passes; "a.QUERY", "a.query.bak" and "query" (no
		 * dot, so the extension is "") fail. Directories always fail.
		 */
		public boolean accept(File file) {
			if (file.isFile()) {
				String fileName = file.getName();
				String expandName = fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length() ? fileName
						.substring(fileName.lastIndexOf(".") + 1)
						: "";
				return expandName.equals("query");
			} else {
				return false;
			}
		}
	}

	/**
	 * idx values are compared as plain text, not as numbers, so "10" sorts before "9", "02" before
	 * "1", and an empty idx before any other. Collections.sort is stable, so items with equal idx
	 * keep their XML order.
	 */
	private class ItemComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Map c1 = (Map) o1;
			Map c2 = (Map) o2;
			String c1idx = StringTool.checkString(c1.get("idx"),"");
			String c2idx = StringTool.checkString(c2.get("idx"),"");
			if (c1idx.compareTo(c2idx) < 0) {
				return -1;
			} else if (c1idx.compareTo(c2idx) == 0) {
				return 0;
			} else {
				return 1;
			}
		}
	}
	
	/* 生成查询的JSON文件*/
	private void createTableQueryJSONFile(TableQuery tq) {
		// The first table from itables supplies the hidden primary-key field; only the first
		// column of its primary key is used.
		Table table = (Table)tq.itables().get(0);
		List fieldNameList = new ArrayList();
		List viewList = tq.iresultItems();
		List viewJsonList = new ArrayList();
		List hideJsonList = new ArrayList();
		// 主键作为隐藏字段用于编辑和删除
		if(table.hasPrimaryKey()){
			try {
				Column column = table.column(table.getPrimaryKey()[0]);
				Map fieldNameMap = new HashMap();
				fieldNameMap.put("name", column.getName());
				fieldNameList.add(fieldNameMap);
				Map hidenMap = new HashMap();
				hidenMap.put("name", column.getName());
				hidenMap.put("display", column.getDescription());
				hidenMap.put("hide", true);
				hideJsonList.add(hidenMap);
			} catch (Exception ex) {
				ISystem.catchException(ex);
			}
		}
		// A PAGINATION_NUMBER row-number column is placed first, but only when the query has
		// result items.
		if(viewList != null && !viewList.isEmpty()){
			// 查询字段集合
			Map fieldNameMap = new HashMap();
			fieldNameMap.put("name", "PAGINATION_NUMBER");
			fieldNameMap.put("type", "int");
			fieldNameList.add(fieldNameMap);
			Map viewMap = new HashMap();
			viewMap.put("display", "序号");
			viewMap.put("name", "PAGINATION_NUMBER");
			viewMap.put("width", "50");
			viewMap.put("clazz", "PAGINATION_NUMBER");
			viewMap.put("sortable", true);
			viewMap.put("align", "center");
			viewMap.put("hide", false);
			viewMap.put("alien", "0");
			viewJsonList.add(viewMap);
			for(int i=0; i<viewList.size(); i++){
				Map item = (Map)viewList.get(i);
				String fieldName = (String)item.get("fieldName");
				String conflictName = (String)item.get("conflictName");
				Map fieldNameMap1 = new HashMap();
				// The output name is conflictName when it differs from fieldName. Example: name
				// "ID" with conflictName "ORDER_ID" gives "ORDER_ID".
				if(fieldName.equals(conflictName)){
					fieldNameMap1.put("name", item.get("fieldName"));
				}else{
					fieldNameMap1.put("name", item.get("conflictName"));
				}
				fieldNameList.add(fieldNameMap1);
				// 查询字段
				if("-1".equals(item.get("show"))){
					Map hidenMap = new HashMap();
					if(fieldName.equals(conflictName)){
						hidenMap.put("name", item.get("fieldName"));
					}else{
						hidenMap.put("name", item.get("conflictName"));
					}
					hidenMap.put("display", item.get("label"));
					hidenMap.put("hide", true);
					hideJsonList.add(hidenMap);
				}else{
					Map viewMap1 = new HashMap();
					viewMap1.put("display", item.get("label"));
					viewMap1.put("name", item.get("fieldName"));
					if(fieldName.equals(conflictName)){
						viewMap1.put("name", item.get("fieldName"));
					}else{
						viewMap1.put("name", item.get("conflictName"));
					}
					viewMap1.put("width", item.get("width"));
					// clazz here is the column name, not the class attribute that initTableQuery
					// stored.
					viewMap1.put("clazz", item.get("fieldName"));
					// sortable is true only for exactly "1".
					viewMap1.put("sortable", "1".equals(item.get("sortable")));
					viewMap1.put("align", item.get("align"));
					viewMap1.put("hide", false);
					viewMap1.put("alien", item.get("alien"));
					viewMap1.put("render", item.get("render"));
					viewJsonList.add(viewMap1);
				}
			}
		}
		// 查询条件列表
		
		List queryJsonList = new ArrayList();
		List queryList = tq.iqueryItems();
		if(queryList != null && !queryList.isEmpty()){
			for(int i=0; i<queryList.size(); i++){
				Map item = (Map)queryList.get(i);
				Map queryMap = new HashMap();
				queryMap.put("label", item.get("label"));
				queryMap.put("defaultValue", item.get("defaultValue"));
				queryMap.put("column", ((Column)item.get("column")).getName());
				queryMap.put("formName", ((Column)item.get("column")).getFormName());
				queryMap.put("type", StringTool.checkString(item.get("type"),"input"));
				queryMap.put("itemType", 1);
				queryMap.put("mode", item.get("mode"));
				queryMap.put("need", item.get("need"));
				queryMap.put("pointId", item.get("pointId"));
				queryMap.put("pointName", item.get("pointName"));
				queryMap.put("param", item.get("param"));
				// A jsonParam that fastjson can't parse throws here, outside the try below, so it
				// fails the whole initTableQuery call.
				queryMap.put("jsonParam", JSON.parseObject((String)item.get("jsonParam")));
				queryMap.put("table", ((Column)item.get("column")).associateTable().getName());
				queryMap.put("tableName", ((Column)item.get("column")).associateTable().getDescription());
				queryMap.put("columnType", ((Object)((Column)item.get("column")).getType()).toString());
				// itemType 1 and tableHandleType 0 are the same for every query item.
				queryMap.put("tableHandleType", 0);
				queryJsonList.add(queryMap);
			}
		}
		// 放入表格查询信息
		Map resultMap = new HashMap();
		resultMap.put("id", tq.id());
		resultMap.put("name", tq.iname());
		resultMap.put("desc", tq.idesc());
		resultMap.put("purview", tq.ipurview());
		resultMap.put("purviewRole", tq.ipurviewRole());
		resultMap.put("showchk", tq.ishowchk());
		resultMap.put("jsurl", tq.ijsurl());
		resultMap.put("cssurl", tq.icssurl());
		resultMap.put("showchk", tq.ishowchk());
		resultMap.put("toolbars", tq.itoolbar());

		resultMap.put("columnModel", viewJsonList);
		resultMap.put("hiddenModel", hideJsonList);
		resultMap.put("queryModel", queryJsonList);
		
		resultMap.put("fieldName", fieldNameList);
		resultMap.put("param", tq.iparam());
		resultMap.put("exporter", tq.iexport());
		// 生成文件
		File rootFile = new File(new File(realPath,"temp-store"),"jsstuff");
		File tableQueryFolder = new File(new File(rootFile,"tablequery"),tq.toFileName());
		if( !tableQueryFolder.exists()){
			tableQueryFolder.mkdirs();
		}
		File file = new File(tableQueryFolder,tq.id()+".json");
		try {
			// The ID comes from the XML and becomes the file name, so an ID that resolves outside
			// the folder, such as "../x", is refused. Write errors are only reported, so loading
			// goes on without the JSON file.
			if (!isInsideFolder(tableQueryFolder, file)) {
				throw new IOException("invalid table-query id<'" + tq.id() + "'>.");
			}
			file.createNewFile();
			Map jsonMap = new HashMap();
			// The file holds {"success": true, "resultData": ...} with the query's description as
			// resultData.
			jsonMap.put("success", true);
			jsonMap.put("resultData",resultMap);
			String jsonString = JSON.toJSONString(jsonMap);
			FileTool.makeFull(jsonString, file, encoding);
		}catch(Exception ex){
			ISystem.catchException(ex);
		}
	}
	
	/**
	 * Writes "var tablequeryStuff = " followed by the JSON of every ID-to-file-name pair recorded
	 * so far into bestboy.js, so it reflects only the queries built before the call. Errors are
	 * reported, not thrown.
	 */
	public synchronized void initTableQueryStuff(){
		File rootFile = new File(new File(realPath,"temp-store"),"jsstuff");
		File tableViewFolder = new File(rootFile,"tablequery");
		if( !tableViewFolder.exists() ){
			tableViewFolder.mkdirs();
		}
		File file = new File(tableViewFolder,"bestboy.js");
		try {
			file.createNewFile();
			StringBuffer jsonString = new StringBuffer();
			jsonString.append("var tablequeryStuff = ");
			jsonString.append(JSON.toJSONString(tablequeryStuff));
			FileTool.makeFull(jsonString.toString(), file, encoding);
		}catch(Exception ex){
			ISystem.catchException(ex);
		}
	}
	
}
