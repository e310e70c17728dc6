/*
 * Manages user-defined form objects at two levels: the object definitions (WObject templates) and
 * the stored instances. A definition is built from a posted HTML form script. screenColumns turns
 * each input, select and textarea element into a column. A pass over tables whose id starts with
 * DOC_ claims some of those columns as multi-row tables. The remaining columns are packed into
 * single-row tables of at most defaultColumnSize columns, and the result is registered with
 * WObjectRegister along with js and css files under the application directory. An instance is one
 * ISYS_OBJECT row plus data-table rows, each linked to it by an ISYS_OBJECT_RELATION row; save,
 * update and auto write the system row first, then each template table in order, then call the
 * configured event handler class. Readers rebuild IObject values from those rows, and the static
 * builders compose permission queries over ISYS_PURVIEW.
 */
package jt.classic.system.object;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.group.IGroup;
import jt.classic.system.object.impl.IObjectImpl;
import jt.classic.system.purview.PurviewManager;
import jt.classic.system.role.IRole;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WObjectRegister;
import jt.classic.system.workflow.WSupport;
import jt.classic.system.workflow.WSupportCeneter;
import jt.classic.system.workflow.WSupportUGCenter;
import jt.classic.system.workflow.impl.WObjectImpl;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.tags.TableTag;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.ObjectFindingVisitor;
import org.limp.basework.Column;
import org.limp.basework.ColumnNotFoundException;
import org.limp.basework.ColumnWrap;
import org.limp.basework.ProcessorException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzer;
import org.limp.basework.analyzer.SimpleBeanAnalyzerWrap;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.DBColumnImpl;
import org.limp.basework.impl.DBTableImpl;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.basework.tools.SimpleBeanTransform;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.DateTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.RandomUtil;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;
import org.limp.mine.annex.transactor.AnnexTransactorException;

/**
 * 对象管理器,负责对象的新建(save),删除(delete),修改(update),查询
 */
public class ObjectManager extends SimpleManager {

	/**
	 * Comparison operators accepted as the mode argument of the permission SQL builders below. The
	 * mode is appended verbatim between PURVIEW and the number, so only these constants should be
	 * passed; a blank mode falls back to equal.
	 */
	public static final String greaterthan = ">";
	public static final String greaterthanequal = ">=";
	public static final String lessthan = "<";
	public static final String lessthanequal = "<=";
	public static final String equal = "=";
	/*
	 * 单数据存储表可容纳的表单字段个数.
	 * */
	private int defaultColumnSize = 20;

	/*-------------------------------------
	 * 构造对象
	 * -------------------------------------*/
	/**
	 * 构造一个对象管理器
	 */
	public ObjectManager () {
		super();
	}

	/**
	 * 构造一个对象管理器
	 * @param conn 数据库连接
	 */
	public ObjectManager (Connection conn) {
		// The inherited conn field is what every processor, AnnexTool, PurviewManager and
		// ObjectLCManager in this class is built with, so all reads and writes of one call share
		// this connection.
		super(conn);
	}

	/**
	 * 获取所有可以进行用户定义的对象(用于新建)
	 * @return 所有可以进行用户定义的对象的List。
	 */
	public List getNaturalObjectList () {
		// Keeps only registered definitions whose iview4diy() is true. createObject forces
		// VIEW4DIY to "true", so every definition created through it appears here. A null or empty
		// registry list yields a new empty list, never null.
		WObjectRegister register = WObjectRegister.getInstance();
		List result = new ArrayList();
		List list = register.getAllWObjectList();
		if (list == null || list.isEmpty()) {
			return result;
		} else {
			for (int i = 0 ; i < list.size() ; i++) {
				WObject obj = (WObject) list.get(i);
				if (obj.iview4diy()) result.add(obj);
			}
			return result;
		}
	}

	/**
	 * 获取所有对象(不论是否可以定义)
	 * @return 所有对象的List
	 */
	public List getAllObjectList() {
		// Returns the registry's own list unfiltered, so it may be null, and changes made to it by
		// a caller are changes to the registry's list.
		WObjectRegister register = WObjectRegister.getInstance();
		List list = register.getAllWObjectList();
		return list;
	}

	/**
	 * 格式化对象的HTML表单脚本，生成对象的数据存储表
	 * <p>
	 * 提取script中的input、select、textarea元素作为字段；id以DOC_开头的表格
	 * 生成多数据存储表，其余字段按defaultColumnSize分组存入新建的单数据存储表。
	 * </p>
	 * @param name 对象名称
	 * @param dataSource 数据源标志
	 * @param script HTML脚本
	 * @param encoding 脚本编码
	 * @return 元素为{table , 类型(single/multi) , ""}的Object数组的List
	 * @throws ISystemException 任何异常将导致对象解析失败
	 */
	@SuppressWarnings("unchecked")
	private List format4table (String name , String dataSource , String script , String encoding) 
	throws ISystemException {
		// Columns are keyed by name, so when two elements share a colname the later put wins.
		// Inputs are scanned first, then selects, then textareas, so a textarea overrides a select
		// or input with the same colname.
		Map map = new HashMap();
		List tables = new ArrayList();
		Parser parser = Parser.createParser(script,encoding);
		NodeFilter inputfilter = new TagNameFilter("input");
		NodeFilter selectfilter = new TagNameFilter("select");
		NodeFilter textareafilter = new TagNameFilter("textarea");
		try {
			screenColumns(map,parser.parse(inputfilter), "input");
			// parse() consumes the parser's input. reset() rewinds it so the next filter scans the
			// whole script again; without it the select and textarea passes would find nothing.
			parser.reset();
			screenColumns(map,parser.parse(selectfilter), "select");
			parser.reset();
			screenColumns(map,parser.parse(textareafilter), "textarea");
			// This last reset matters as well, because format4MultiTable walks the same parser
			// from the start to find the table tags.
			parser.reset();
		} catch (ParserException ex) {
			throw new ISystemException("format object 4 table error.", ex);
		}
		/*提取多数据存储表，其字段将从map中移除*/
		format4MultiTable(tables,map,parser,encoding,name,dataSource);
		/*剩余字段按defaultColumnSize分组存入新建的单数据存储表*/
		if (!map.isEmpty()) {
			DBTableImpl newTable = null;
			// HashMap iteration order decides which columns end up in the same generated table, so
			// grouping does not follow the order of the form.
			Iterator keys = map.keySet().iterator();
			int i = 0;
			while (keys.hasNext()) {
				ColumnWrap column = (ColumnWrap)map.get(keys.next());
				// A new table starts at the first column and at every multiple of
				// defaultColumnSize. With 45 columns and a size of 20, tables open at i = 0, 20
				// and 40 and hold 20, 20 and 5 columns. Each gets a DOC_ name with a 10-character
				// random suffix and an integer, not-null primary key named PK_ plus the table
				// name.
				if (i == 0 || (i%defaultColumnSize == 0)) {
					/*新建一个额外表*/
					String tableName = new StringBuilder("DOC_").
					append(RandomUtil.getRandomString(10, true)).toString();
					newTable = new DBTableImpl();
					newTable.setTableName(tableName);
					newTable.setTableDescription(new StringBuilder(String.valueOf(name)).append("单数据存储表").toString());
					newTable.setDataSource(dataSource);
					DBColumnImpl key = new DBColumnImpl();
					key.setIsNotNULL(true);
					key.setIsPremaryKey(true);
					key.setName(new StringBuilder("PK_").append(tableName).toString());
					key.setType(StringTool.transformType("integer"));
					key.setDescription("主键字段");
					key.setAssociateTable(newTable);
					// Each entry is the triple {table, "single", ""}. Multi-table triples were
					// added to the same list earlier, so they come first in the result.
					tables.add(new Object[]{newTable,"single",""});
				}
				// Every remaining column is attached to the table most recently opened above,
				// which is why the modulo check must run before this line.
				column.setAssociateTable(newTable);
				i ++;
			}
			// If every column was claimed by a DOC_ table, or the form had none, only the
			// multi-table entries (possibly none) are returned.
			return tables;
		} else {
			return tables;
		}
	}
	
	/**
	 * 格式化对象的HTML表单脚本[更新用]
	 * <p>
	 * 已存在于对象单数据存储表中的字段关联到原表；新字段优先放入未满的单数据存储表，
	 * 其余新字段按defaultColumnSize分组存入新建的单数据存储表。
	 * </p>
	 * @param obj 基本对象
	 * @param script HTML脚本
	 * @param encoding 脚本编码
	 * @param dataSource 新建表的数据源
	 * @return 元素为{table , 类型(single/multi) , ""}的Object数组的List
	 * @throws ISystemException 任何异常将导致对象解析失败
	 */
	@SuppressWarnings("unchecked")
	private List format4updatetable (WObject obj , String script , String encoding , String dataSource) 
	throws ISystemException {
		// Update variant: existing single tables (handleTable == 0) are reused where possible, so
		// stored data keeps its place and only new columns need new storage.
		Map map = new HashMap();
		List singleTables = new ArrayList();
		List tables = obj.itables();
		for (int i = 0 ; i < tables.size() ; i++) {
			Table t = (Table)tables.get(i);
			if (obj.handleTable(t) == 0) { //说明是单数据存储表
				singleTables.add(t);
			}
		}
		List tablelist = new ArrayList();
		Parser parser = Parser.createParser(script,encoding);
		NodeFilter inputfilter = new TagNameFilter("input");
		NodeFilter selectfilter = new TagNameFilter("select");
		NodeFilter textareafilter = new TagNameFilter("textarea");
		try {
			screenColumns(map,parser.parse(inputfilter), "input");
			// Same rewind-before-next-filter rule as in format4table, and the final reset again
			// prepares the parser for the multi-table walk.
			parser.reset();
			screenColumns(map,parser.parse(selectfilter), "select");
			parser.reset();
			screenColumns(map,parser.parse(textareafilter), "textarea");
			parser.reset();
		} catch (ParserException ex) {
			throw new ISystemException("format object 4 table error.", ex);
		}
		/*提取多数据存储表，其字段将从map中移除*/
		format4UpdateMultiTable(tablelist,map,parser,encoding,obj,dataSource);
		/*剩余字段与已有的单数据存储表进行匹配*/
		Map newColumnMap = new HashMap(map);
		List oldColumns = new ArrayList();
		// First pass: any column whose name already exists in one of the object's single tables
		// counts as an old column and is taken out of newColumnMap. newColumnMap was copied from
		// map, so removing from it does not disturb the iteration over map.
		if (!map.isEmpty()) {
			Iterator keys = map.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				ColumnWrap column = (ColumnWrap)map.get(key);
				for (int j = 0 ; j < singleTables.size() ; j++) {
					Table temp = (Table)singleTables.get(j);
					if (temp.containsColumn(column.getName())) {
						oldColumns.add(column);
						newColumnMap.remove(key);
					}
				}
			}
			// Collects the keys placed in the current pass. They are removed from newColumnMap
			// only after the iterator over newColumnMap is finished, because removing during that
			// iteration would throw ConcurrentModificationException.
			Map newColumnCountHasSetMap = new HashMap();
			for (int i = 0 ; i < singleTables.size() ; i++) {
				Table temp = (Table)singleTables.get(i);
				for (int j = 0 ; j < oldColumns.size() ; j++) {
					ColumnWrap column = (ColumnWrap)oldColumns.get(j);
					if (temp.containsColumn(column.getName())) {
						// Old columns are re-attached to the single table that already holds them,
						// so their data stays in the same physical table.
						column.setAssociateTable(temp);
					}
				}
				if (!newColumnMap.isEmpty()) {
					// A table takes new columns only while it reports fewer than defaultColumnSize
					// + 1 common columns, and the check after each attach stops filling at that
					// count. If each attach adds one common column, a table with 18 takes 3 of 5
					// new columns and the other 2 move on to the next table or to a new one.
					if (temp.commonColumns().size() < defaultColumnSize + 1) {
						Iterator newColumnKeys = newColumnMap.keySet().iterator();
						while (newColumnKeys.hasNext()) {
							String newColumnKey = (String)newColumnKeys.next();
							ColumnWrap column = (ColumnWrap)newColumnMap.get(newColumnKey);
							// The newborn flag marks a column added to a table that already
							// exists, as opposed to a column of a freshly created table.
							column.setisnewborn(true);/*标记为新增字段，复用已存在的表*/
							column.setAssociateTable(temp);
							newColumnCountHasSetMap.put(newColumnKey, newColumnKey);
							if (temp.commonColumns().size() == defaultColumnSize + 1) break;
						}
					}
					Iterator newColumnCountHasSetIter = newColumnCountHasSetMap.keySet().iterator();
					while (newColumnCountHasSetIter.hasNext()) {
						newColumnMap.remove(newColumnCountHasSetIter.next());
					}
				}
				// Stops scanning once every new column has a home, so later tables are left
				// untouched.
				if (newColumnMap.isEmpty()) break;
			}
		}
		// Columns that no existing table could take are grouped into new DOC_ tables with the same
		// modulo rule as format4table. These tables are appended to singleTables so the loop below
		// emits them.
		if (newColumnMap != null && !newColumnMap.isEmpty()) {
			DBTableImpl newTable = null;
			Iterator newColumnKeys = newColumnMap.keySet().iterator();
			int i = 0;
			while (newColumnKeys.hasNext()) {
				String newColumnKey = (String)newColumnKeys.next();
				ColumnWrap column = (ColumnWrap)newColumnMap.get(newColumnKey);
				if (i == 0 || (i%defaultColumnSize == 0)) {
					/*新建一个额外表*/
					String tableName = new StringBuilder("DOC_").
					append(RandomUtil.getRandomString(10, true)).toString();
					newTable = new DBTableImpl();
					newTable.setTableName(tableName);
					newTable.setTableDescription(new StringBuilder(String.valueOf(obj.iname())).append("数据存储表").toString());
					newTable.setDataSource(dataSource);
					DBColumnImpl key = new DBColumnImpl();
					key.setIsNotNULL(true);
					key.setIsPremaryKey(true);
					key.setName(new StringBuilder("PK_").append(tableName).toString());
					key.setType(StringTool.transformType("integer"));
					key.setDescription("主键字段");
					key.setAssociateTable(newTable);
					singleTables.add(newTable);
				}
				column.setAssociateTable(newTable);
				i ++;
			}
		}
		// Every single table of the object is emitted, including ones the new form no longer
		// changes, after the multi-table triples already in tablelist.
		for (int i = 0 ; i < singleTables.size() ; i++) {
			Object[] t = new Object[3];
			t[0] = singleTables.get(i);
			t[1] = "single";
			t[2] = "";
			tablelist.add(t);
		}
		return tablelist;
	}
	
	/**
	 * 格式化多数据存储表，结果添加到tablesList中。
	 * <p>id以DOC_开头的表格将作为多数据存储表，表格内的input、select、textarea
	 * 元素作为该表的字段，并从单数据存储属性（signleItemMap）中移除。
	 * </p>
	 * @param tablesList 多数据存储的Table对象结果保存的List
	 * @param signleItemMap 单数据存储元素属性
	 * @param parser 已经定义好的表单解析器
	 * @param encoding 已经定义好的字符编码
	 * @param objName 当前对象名
	 * @param dataSource 标识数据源的字符标记
	 * @throws ISystemException 过程中失败抛出的异常
	 */
	private void format4MultiTable (List tablesList , Map signleItemMap , Parser parser , String encoding , 
			String objName , String dataSource)
	throws ISystemException {
		// ObjectFindingVisitor collects every table tag in the script, nested ones included. The
		// caller must have reset the parser so the walk starts at the beginning.
		try {
			ObjectFindingVisitor visitor = new ObjectFindingVisitor(TableTag.class);
			parser.visitAllNodesWith(visitor);
			Node[] tables = visitor.getTags();
			for (int i = 0 ; i < tables.length ; i++) {
				TableTag tableTag = (TableTag)tables[i];
				String id = StringTool.checkString(tableTag.getAttribute("id"));
				// Only tables whose id starts with DOC_ become multi-row tables. The id itself
				// becomes the table name, and the key column is PK_ plus the id.
				if (id.startsWith("DOC_")) {
					Map map = new HashMap();
					// The table's own HTML is re-parsed with a separate parser so the three
					// filters see only the elements inside this table, not the whole form.
					String tableHTML = tables[i].toHtml();
					Parser parser4Table = Parser.createParser(tableHTML,encoding);
					NodeFilter inputfilter = new TagNameFilter("input");                   
					NodeFilter selectfilter = new TagNameFilter("select");
					NodeFilter textareafilter = new TagNameFilter("textarea");
					screenColumns(map,parser4Table.parse(inputfilter), "input");
					parser4Table.reset();
					screenColumns(map,parser4Table.parse(selectfilter), "select");
					parser4Table.reset();
					screenColumns(map,parser4Table.parse(textareafilter), "textarea");
					// A DOC_ table with no form elements produces no storage table at all.
					if (!map.isEmpty()) {
						DBTableImpl newTable = new DBTableImpl();
						newTable.setTableName(id);
						newTable.setTableDescription(new StringBuilder(String.valueOf(objName)).append("多数据存储表").toString());
						newTable.setDataSource(dataSource);
						DBColumnImpl key = new DBColumnImpl();
						key.setIsNotNULL(true);
						key.setIsPremaryKey(true);
						key.setName(new StringBuilder("PK_").append(id).toString());
						key.setType(StringTool.transformType("integer"));
						key.setDescription("主键字段");
						key.setAssociateTable(newTable);
						Iterator keys = map.keySet().iterator();
						while (keys.hasNext()) {
							ColumnWrap column = (ColumnWrap)map.get(keys.next());
							column.setAssociateTable(newTable);
							// Removing by column name from the single-table map keeps the column
							// from also being packed into a single table. This works because
							// screenColumns keys that map by the same name.
							signleItemMap.remove(column.getName());
						}
						tablesList.add(new Object[]{newTable,"multi",""});
					}
				}
			}
		} catch (ParserException ex) {
			throw new ISystemException("format multi table error.", ex);
		}
	}
	
	/**
	 * 格式化多数据存储表，结果添加到tablesList中。[用于更新]
	 * <p>id以DOC_开头的表格将作为多数据存储表，表格内的input、select、textarea
	 * 元素作为该表的字段，并从单数据存储属性（signleItemMap）中移除。
	 * 对象中已存在的表将沿用原表，原表中不存在的字段被标记为新增字段。
	 * </p>
	 * @param tablesList 多数据存储的Table对象结果保存的List
	 * @param signleItemMap 单数据存储元素属性
	 * @param parser 已经定义好的表单解析器
	 * @param encoding 已经定义好的字符编码
	 * @param obj 当前对象
	 * @param dataSource 标识数据源的字符标记
	 * @throws ISystemException 过程中失败抛出的异常
	 */
	private void format4UpdateMultiTable (List tablesList , Map signleItemMap , Parser parser , String encoding , 
			WObject obj , String dataSource)
	throws ISystemException {
		// Same discovery as format4MultiTable. The difference is that a DOC_ table the object
		// already owns is reused rather than recreated, so its stored rows survive the update.
		try {
			ObjectFindingVisitor visitor = new ObjectFindingVisitor(TableTag.class);
			parser.visitAllNodesWith(visitor);
			Node[] tables = visitor.getTags();
			for (int i = 0 ; i < tables.length ; i++) {
				TableTag tableTag = (TableTag)tables[i];
				String id = StringTool.checkString(tableTag.getAttribute("id"));
				if (id.startsWith("DOC_")) {
					Map map = new HashMap();
					String tableHTML = tables[i].toHtml();
					Parser parser4Table = Parser.createParser(tableHTML,encoding);
					NodeFilter inputfilter = new TagNameFilter("input");                   
					NodeFilter selectfilter = new TagNameFilter("select");
					NodeFilter textareafilter = new TagNameFilter("textarea");
					screenColumns(map,parser4Table.parse(inputfilter), "input");
					parser4Table.reset();
					screenColumns(map,parser4Table.parse(selectfilter), "select");
					parser4Table.reset();
					screenColumns(map,parser4Table.parse(textareafilter), "textarea");
					if (!map.isEmpty()) {
						// itable(id) is null when the object has no table with this id, so a newly
						// added DOC_ table in the form gets a new table definition.
						if (obj.itable(id) == null) {
							/*表不属于当前对象,将添加属性映射并添加表*/
							DBTableImpl newTable = new DBTableImpl();
							newTable.setTableName(id);
							newTable.setTableDescription(new StringBuilder(String.valueOf(obj.iname())).append("多数据存储表").toString());
							newTable.setDataSource(dataSource);
							DBColumnImpl key = new DBColumnImpl();
							key.setIsNotNULL(true);
							key.setIsPremaryKey(true);
							key.setName(new StringBuilder("PK_").append(id).toString());
							key.setType(StringTool.transformType("integer"));
							key.setDescription("主键字段");
							key.setAssociateTable(newTable);
							Iterator keys = map.keySet().iterator();
							while (keys.hasNext()) {
								ColumnWrap column = (ColumnWrap)map.get(keys.next());
								column.setAssociateTable(newTable);
								signleItemMap.remove(column.getName());
							}
							tablesList.add(new Object[]{newTable,"multi",""});
						} else {
							/*表已经存在,以该表映射字段*/
							Table table = obj.itable(id);
							Iterator keys = map.keySet().iterator();
							while (keys.hasNext()) {
								ColumnWrap column = (ColumnWrap)map.get(keys.next());
								// In a reused table, only names the table lacks are flagged
								// newborn. Columns the table already has are simply re-attached,
								// and columns that vanished from the form are not removed here.
								if (!table.containsColumn(column.getName())) {
									column.setisnewborn(true); /*标记为新增字段，复用已存在的表*/
								}
								column.setAssociateTable(table);
								signleItemMap.remove(column.getName());
							}
							tablesList.add(new Object[]{table,"multi",""});
						}
					}
				}
			}
		} catch (ParserException ex) {
			throw new ISystemException("format multi table error.", ex);
		}
	}

	/**
	 * 根据HTML表单的POST请求创建一个新的对象，并创建对象的js、css文件
	 * @param request HTML表单的POST请求
	 * @param encoding 该表单编码
	 * @return 创建的对象
	 * @throws ISystemException 对象创建失败时发出此异常
	 */
	public WObject createObject(HttpServletRequest request,String encoding) 
	throws ISystemException {
		// The request is wrapped in CommonBean4HSQ, and any failure to read it is rethrown as
		// ISystemException.
		CommonBean4HSQ cbean = null;
		try {
			cbean = new CommonBean4HSQ(request);
		} catch (Exception ex) {
			throw new ISystemException("create object error.", ex);
		}
		Map param = cbean.getResource();
		// Form fields read here are oname, okey, ohandle, ocontent and system.
		String oname = StringTool.checkString(param.get("oname"));
		String okey = StringTool.checkString(param.get("okey"));
		String ohandle = StringTool.checkString(param.get("ohandle"));
		String ocontent = StringTool.checkString(param.get("ocontent"));
		String support = StringTool.checkString(param.get("system"));
		WObject obj = new WObjectImpl();
		Map info = new HashMap();
		// VIEW4DIY is forced to "true", so every object created here shows up in
		// getNaturalObjectList.
		info.put("VIEW4DIY", "true");/*强制用户可定制此属性*/
		info.put("NAME", oname);
		info.put("KEY", okey);
		info.put("EVENTHANDLE", ohandle);
		// The one posted script serves as the new, edit and view form alike.
		info.put("VIEW4NEW", ocontent);
		info.put("VIEW4EDIT", ocontent);
		info.put("VIEW4VIEW", ocontent);
		WSupportCeneter center = WSupportCeneter.getInstance();
		WSupport wsupport = null;
		// The value "grooveSV" selects the default support; any other value is looked up by name
		// in WSupportCeneter. The support's idatasource() becomes the data source of every
		// generated table.
		if (support.equals("grooveSV")) {
			wsupport = WSupportCeneter.getDefaultSupport();
		} else {
			wsupport = center.getSupport(support);
		}
		info.put("SUPPORT", wsupport);
		/*-----初始化对象的表----*/
		List simpleTables = format4table(oname,wsupport.idatasource(),ocontent,encoding);
		// TABLES is set only when parsing produced at least one table, so a form without any
		// column elements yields an object with no TABLES entry.
		if (simpleTables!= null && !simpleTables.isEmpty()) {
			info.put("TABLES", simpleTables);
		}
		// reload builds the definition from the assembled info map. The js and css paths below use
		// the key that reload establishes.
		obj.reload(info);
		WObjectRegister register = WObjectRegister.getInstance();
		try {
			/*创建对象的js、css文件*/
			String realpath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
			// Files live at <realpath>/application/<key>/js/<key>.js and .../css/<key>.css.
			// applicationFile rejects a key that resolves outside the application directory, for
			// example one containing "..", and that rejection happens before anything is
			// registered.
			File jsfile = applicationFile(realpath,new StringBuilder()
				.append(obj.ikey())/*relative private dir*/
				.append(File.separator).append("js")
				.append(File.separator).append(obj.ikey())
				.append(".js").toString()/*js filename*/);
			File cssfile = applicationFile(realpath,new StringBuilder()
				.append(obj.ikey())/*relative private dir*/
				.append(File.separator).append("css")
				.append(File.separator).append(obj.ikey())
				.append(".css").toString()/*css filename*/);
			// Registration comes before the files are written. If writing a file fails, the
			// wrapped ISystemException is thrown with the object already registered.
			register.createWObject(obj);
			FileTool.createNewFile(jsfile, true);
			// The js file gets an empty function named after the key plus an underscore; a key
			// "leave" gives function leave_(). It is written in UTF-8 whatever the form encoding.
			StringBuffer defaultJsFunction = new StringBuffer("/*该方法在流转过程中会自动调用,千万不能删除,否则会出现脚本调用异常*/\n");
			defaultJsFunction.append(new StringBuilder("function ").append(obj.ikey()).append("_(){\n").toString());
			defaultJsFunction.append("/*添加自定义的函数脚本*/\n");
			defaultJsFunction.append("}");
			FileTool.makeFull(defaultJsFunction.toString(), jsfile, "UTF-8");
			FileTool.createNewFile(cssfile, true);
		} catch (Exception ex) {
			throw new ISystemException("create object error.", ex);
		}
		return obj;
	}
	
	/**
	 * 根据HTML表单的POST请求更新一个对象，对象的js、css文件不存在时将被创建
	 * @param request HTML表单的POST请求
	 * @param encoding 该表单编码
	 * @return 更新后的对象
	 * @throws ISystemException 对象更新失败时发出此异常
	 */
	@SuppressWarnings("unchecked")
	public WObject updateObject(HttpServletRequest request,String encoding) 
	throws ISystemException {
		CommonBean4HSQ cbean = null;
		try {
			cbean = new CommonBean4HSQ(request);
		} catch (Exception ex) {
			throw new ISystemException("update object error.", ex);
		}
		Map param = cbean.getResource();
		String oname = StringTool.checkString(param.get("oname"));
		String okey = StringTool.checkString(param.get("okey"));
		String ohandle = StringTool.checkString(param.get("ohandle"));
		String ocontent = StringTool.checkString(param.get("ocontent"));
		String support = StringTool.checkString(param.get("system"));
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		try {
			// The definition is found by okey, so an update cannot change an object's key, and the
			// KEY entry is never rewritten below.
			obj = register.findWObject(okey);
		} catch (Exception ex) {
			throw new ISystemException("update object error.", ex);
		}
		WSupportCeneter center = WSupportCeneter.getInstance();
		WSupport wsupport = null;
		if (support.equals("grooveSV")) {
			wsupport = WSupportCeneter.getDefaultSupport();
		} else {
			wsupport = center.getSupport(support);
		}
		// Tables are computed from the object's current tables before its resource is changed.
		// handleTable and itables must still reflect the old definition at this point.
		List tables = format4updatetable(obj,ocontent,encoding,wsupport.idatasource());
		// The object's own resource map is modified in place and then fed back to reload, so
		// entries not set here, such as KEY and VIEW4DIY, carry over unchanged.
		obj.getResource().put("NAME", oname);
		obj.getResource().put("EVENTHANDLE", ohandle);
		obj.getResource().put("SUPPORT", wsupport);
		obj.getResource().put("VIEW4NEW", ocontent);
		obj.getResource().put("VIEW4EDIT", ocontent);
		obj.getResource().put("VIEW4VIEW", ocontent);
		obj.getResource().put("TABLES", tables);
		obj.reload(obj.getResource());
		try {
			// The registry is updated first. The js and css files are then created only when
			// missing, so edits made to existing files survive an update.
			register.updateWObject(obj);
			/*对象的js、css文件不存在时创建*/
			String realpath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
			File jsfile = applicationFile(realpath,new StringBuilder()
				.append(obj.ikey())/*relative private dir*/
				.append(File.separator).append("js")
				.append(File.separator).append(obj.ikey())
				.append(".js").toString()/*js filename*/);
			if (!jsfile.exists()) {
				FileTool.createNewFile(jsfile, true);
				StringBuffer defaultJsFunction = new StringBuffer("/*该方法在流转过程中会自动调用,千万不能删除,否则会出现脚本调用异常*/\n");
				defaultJsFunction.append(new StringBuilder("function ").append(obj.ikey()).append("_(){\n").toString());
				defaultJsFunction.append("/*添加自定义的函数脚本*/\n");
				defaultJsFunction.append("}");
				FileTool.makeFull(defaultJsFunction.toString(), jsfile, "UTF-8");
			}
			File cssfile = applicationFile(realpath,new StringBuilder()
				.append(obj.ikey())/*relative private dir*/
				.append(File.separator).append("css")
				.append(File.separator).append(obj.ikey())
				.append(".css").toString()/*css filename*/);
			if (!cssfile.exists()) {
				FileTool.createNewFile(cssfile, true);
			}
		} catch (Exception ex) {
			throw new ISystemException("update object error.", ex);
		}
		return obj;
	}
	
	/**
	 * 删除一个对象及其文件目录
	 * @param request HTML表单的POST请求
	 * @param encoding 该表单编码
	 * @throws ISystemException 删除对象失败时发出此异常
	 */
	public void deleteObject(HttpServletRequest request,String encoding) 
	throws ISystemException {
		CommonBean4HSQ cbean = null;
		try {
			cbean = new CommonBean4HSQ(request);
		} catch (Exception ex) {
			throw new ISystemException("delete object error.", ex);
		}
		Map param = cbean.getResource();
		String okey = StringTool.checkString(param.get("okey"));
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		try {
			// The folder is resolved through applicationFile before removeWObject. A key that
			// resolves outside the application directory therefore throws before the definition is
			// removed, and the files are deleted only after a successful removal.
			obj = register.findWObject(okey);
			/*删除对象的文件目录*/
			String realpath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
			File folder = applicationFile(realpath, String.valueOf(obj.ikey()));
			register.removeWObject(obj);
			FileTool.deleteAllFile(folder);
		} catch (Exception ex) {
			throw new ISystemException(ex);
		}
	}
	
	/**
	 * 获取application目录下的文件，路径必须位于该目录之内
	 * @param realpath 系统根路径
	 * @param relative 相对application目录的路径
	 * @return 对应的文件
	 * @throws IOException 路径不在application目录内时
	 */
	private static File applicationFile (String realpath , String relative) throws IOException {
		// getCanonicalFile resolves ".." segments and symbolic links on both paths, so the prefix
		// check below compares real locations.
		File base = new File(realpath, "application").getCanonicalFile();
		File file = new File(base, relative).getCanonicalFile();
		// Requiring the base path plus a separator rejects the base itself and sibling names that
		// merely share the prefix. For example, application2/x, or a relative path of ".", both
		// fail.
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException(new StringBuilder("path['").append(relative).append("'] is outside of application directory.").toString());
		}
		return file;
	}

	/**
	 * 权限指定方法
	 * @param oid 对象id
	 * @param user 要查询的用户
	 * @return 0-没权限;1-查询权限;2-可操作权限
	 */
	@SuppressWarnings("unchecked")
	public int purview (String oid , IUser user) {
		// Results: 0 none, 1 query, 2 operate. A lookup failure is logged and answered with 0
		// rather than thrown.
		int rnt = 0;
		IObject obj = null;
		try {
			obj = getObjectShellById(oid);
		} catch (Exception ex) {
			ISystem.catchException(ex);
			return rnt;
		}
		// The creator always gets full rights without consulting ISYS_PURVIEW.
		if (obj.icreatorid().equals(user.id())) {
			rnt = 2;
		} else {
			PurviewManager manager = new PurviewManager(conn);
			/*PurviewManager gives -2 without a record and -1 when denied: both mean no rights (0)*/
			rnt = Math.max(0, manager.purview(oid,obj.ikey(),user));
			/*组管理员对本单位的对象拥有查询权限*/
			if (rnt == 0 && user.irole("groupadmin") != null && user.igroup() != null) {
				String unitid = (String)obj.getResource().get("OBJ_UNITID");
				if (unitid.equals(user.igroup().id())) {
					rnt = 1;
				}
			}
		}
		return rnt;
	}

	/**
	 * 将表单元素解析为字段定义，以字段名为键存入map
	 * @param map 字段保存的Map
	 * @param nodeList 表单元素节点
	 * @param type 元素类型：input、select或textarea
	 */
	@SuppressWarnings("unchecked")
	private void screenColumns (Map map , NodeList nodeList , String type) {
		// Each node is cast according to type, so nodeList must hold only elements of that tag.
		// Both the column name and the form name come from colname, the description from collabel,
		// the length from colsize as text, the type from coltype via StringTool.transformType, and
		// the default from value.
		for (int i = 0 ; i < nodeList.size() ; i++) {
			Node node = nodeList.elementAt(i);
			String colname = null;
			String collabel = null;
			String coltype = null;
			String colsize = null;
			String defaultvalue = null;
			if (type.equals("input")) {
				colname = StringTool.checkString(((InputTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((InputTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((InputTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((InputTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((InputTag)node).getAttribute("value"));
			}
			else if (type.equals("select")) {
				colname = StringTool.checkString(((SelectTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((SelectTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((SelectTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((SelectTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((SelectTag)node).getAttribute("value"));
			}
			else if (type.equals("textarea")) {
				colname = StringTool.checkString(((TextareaTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((TextareaTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((TextareaTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((TextareaTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((TextareaTag)node).getAttribute("value"));
			}
			DBColumnImpl column = new DBColumnImpl();
			column.setDefaultValue(defaultvalue);
			column.setDescription(collabel);
			column.setFormName(colname);
			column.setLength(colsize);
			column.setName(colname);
			column.setType(StringTool.transformType(coltype));
			// Keying by column name means a repeated colname replaces the earlier column instead
			// of adding a second one.
			map.put(column.getName(), column);
		}
	}

	/**
	 * 将表单元素解析为字段并关联到table
	 * @param table 关联的表
	 * @param nodeList 表单元素节点
	 * @param type 元素类型：input、select或textarea
	 */
	private void filluptable (Table table , NodeList nodeList , String type) {
		// Reads the same five attributes as screenColumns, but attaches every column straight to
		// the given table instead of collecting them in a map, so repeated names are not merged
		// here.
		for (int i = 0 ; i < nodeList.size() ; i++) {
			Node node = nodeList.elementAt(i);
			String colname = null;
			String collabel = null;
			String coltype = null;
			String colsize = null;
			String defaultvalue = null;
			if (type.equals("input")) {
				colname = StringTool.checkString(((InputTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((InputTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((InputTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((InputTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((InputTag)node).getAttribute("value"));
			}
			else if (type.equals("select")) {
				colname = StringTool.checkString(((SelectTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((SelectTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((SelectTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((SelectTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((SelectTag)node).getAttribute("value"));
			}
			else if (type.equals("textarea")) {
				colname = StringTool.checkString(((TextareaTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((TextareaTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((TextareaTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((TextareaTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((TextareaTag)node).getAttribute("value"));
			}
			DBColumnImpl column = new DBColumnImpl();
			column.setDefaultValue(defaultvalue);
			column.setDescription(collabel);
			column.setFormName(colname);
			column.setLength(colsize);
			column.setName(colname);
			column.setType(StringTool.transformType(coltype));
			column.setAssociateTable(table);
		}
	}

	/**
	 * 将表单元素解析为字段，仅把table中不存在的字段标记为新增字段并关联到table
	 * @param table 关联的表
	 * @param nodeList 表单元素节点
	 * @param type 元素类型：input、select或textarea
	 */
	private void filluptable1 (Table table , NodeList nodeList , String type) {
		for (int i = 0 ; i < nodeList.size() ; i++) {
			Node node = nodeList.elementAt(i);
			String colname = null;
			String collabel = null;
			String coltype = null;
			String colsize = null;
			String defaultvalue = null;
			if (type.equals("input")) {
				colname = StringTool.checkString(((InputTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((InputTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((InputTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((InputTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((InputTag)node).getAttribute("value"));
			}
			else if (type.equals("select")) {
				colname = StringTool.checkString(((SelectTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((SelectTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((SelectTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((SelectTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((SelectTag)node).getAttribute("value"));
			}
			else if (type.equals("textarea")) {
				colname = StringTool.checkString(((TextareaTag)node).getAttribute("colname"));
				collabel = StringTool.checkString(((TextareaTag)node).getAttribute("collabel"));
				coltype = StringTool.checkString(((TextareaTag)node).getAttribute("coltype"));
				colsize = StringTool.checkString(((TextareaTag)node).getAttribute("colsize"));
				defaultvalue = StringTool.checkString(((TextareaTag)node).getAttribute("value"));
			}
			// Only names the table does not already contain are created, each flagged newborn, so
			// existing column definitions are never replaced.
			if (!table.containsColumn(colname)) {
				DBColumnImpl column = new DBColumnImpl();
				column.setDefaultValue(defaultvalue);
				column.setDescription(collabel);
				column.setFormName(colname);
				column.setLength(colsize);
				column.setName(colname);
				column.setType(StringTool.transformType(coltype));
				column.setisnewborn(true);
				column.setAssociateTable(table);
			}
		}
	}

	/**
	 * 自动产生一个新的对象
	 * @param key 对象的key值
	 * @param para HTML表单的POST请求
	 * @return 创建返回的对象实体，对象没有表时为null
	 * @throws ISystemException 对象解析失败时发出此异常
	 */
	@SuppressWarnings("unchecked")
	public IObject auto (String key , CommonBean4HSQ para) throws ISystemException {
		// A blank key or a null para is rejected before anything is written.
		if (StringTool.checkString(key).equals("") || para == null) throw new ISystemException("auto create object error, parameter is invalid.");
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		IObject newobj = null;
		try {
			obj = register.findWObject(key);
			// okey is put into para so the ISYS_OBJECT record built from para by
			// createSystemObject carries this definition's key.
			para.getResource().put("okey", key);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("auto create object['").append(key).append("'] error.").toString(), ex);
		}
		/*保存system对象*/
		String pkid = createSystemObject(para);
		/*分析对象属性*/
		List tables = obj.itables();
		// The ISYS_OBJECT record is already saved by this point, so a definition without tables
		// leaves that record in place and returns null.
		if (tables == null || tables.isEmpty()) return newobj;
		else {
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
			Map resultmap = new HashMap();
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					// The first primary-key column's name is used to read each saved row's
					// generated key from the map that doSave returns.
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error.").toString(), ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error,object table[").append(table.getName()).append("] must has primary key.").toString());
				// handleTable returns 0 for single-row tables and 1 for multi-row tables; a table
				// with any other value is skipped.
				if (obj.handleTable(table) == 0) {
					/*单数据存储表*/
					SimpleBean bean = analyzer.createSingleBean(table);
					String keyid = null;
					try {
						// The values doSave returns accumulate in resultmap, so later multi-row
						// tables can take foreign-key values from rows saved earlier in this loop.
						Map info = (Map)processor.doSave(bean, table);
						resultmap.putAll(info);
						keyid = (String)info.get(keycolumn.getName());
						// Each saved row gets one ISYS_OBJECT_RELATION record linking the object
						// id, the table name and the row key; the readers and the delete methods
						// find content only through these records.
						createSystemRelationObject(pkid,table.getName(),keyid);
					} catch (Exception ex) {
						throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error.").toString(), ex);
					}
				} else if (obj.handleTable(table) == 1) {
					/*多数据存储表*/
					String counterName = obj.countName(table);
					// createMultiBean, given the table's counter name, places the posted rows as a
					// list under "org.limp.basework.impl.MultiBean". When that key is absent, no
					// rows are saved for the table.
					SimpleBean bean = analyzer.createMultiBean(table, counterName);
					if (bean.getResource().containsKey("org.limp.basework.impl.MultiBean")) {
						Iterator iter = ((List)(List)bean.getResource().get("org.limp.basework.impl.MultiBean")).iterator();
						while (iter.hasNext()) {
							SimpleBean _sBean = (SimpleBean)iter.next();
							// Each row gets its foreign keys filled from resultmap before saving.
							// Rows saved here are not added to resultmap, so only single-table
							// results feed foreign keys.
							resetSimpleBean(_sBean,table,resultmap);
							String keyid = null;
							try {
								Map info = (Map)processor.doSave(_sBean, table);
								keyid = (String)info.get(keycolumn.getName());
								createSystemRelationObject(pkid,table.getName(),keyid);
							} catch (ProcessorException ex) {
								throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error.").toString(), ex);
							}
						}
					}
				}
			}
			ObjectLCManager olcm = new ObjectLCManager(conn);
			// The stored object is read back by id through ObjectLCManager so the caller and the
			// handler receive what was actually stored.
			newobj = olcm.getObjectById(pkid);
			/*event handle*/
			String handle = StringTool.checkString(obj.ieventhandler());
			// The handler runs only when a handler class name is configured. It receives the new
			// object under OBJECT and the request bean under CBH, with event type 3 here.
			if (!handle.equals("")) {
				/*外挂式事件处理机制入口*/
				SimpleBean resultSB = new SimpleBeanImpl();
				resultSB.getResource().put("OBJECT", newobj);
				resultSB.getResource().put("CBH", para);
				invokePlug(obj, resultSB, para.getRequest(), 3);
			}
			return newobj;
		}
	}

	/**
	 * 自动产生一个新的对象，创建者为当前会话用户
	 * @param key 对象的key值
	 * @param name 产生的对象命名
	 * @param para HTML表单的POST请求
	 * @return 创建返回的对象实体，对象没有表时为null
	 * @throws ISystemException 对象解析失败时发出此异常
	 */
	@SuppressWarnings("unchecked")
	public IObject auto (String key , String name , CommonBean4HSQ para) throws ISystemException {
		if (StringTool.checkString(key).equals("") || StringTool.checkString(name).equals("") || para == null) throw new ISystemException("auto create object error, parameter is invalid.");
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		IObject newobj = null;
		try {
			obj = register.findWObject(key);
			para.getResource().put("okey", key);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("auto create object['").append(key).append("'] error.").toString(), ex);
		}
		/*保存system对象*/
		IUser user = ISystemContext.getSessionUser(para.getRequest());
		para.getResource().put("oname", name);
		para.getResource().put("ocreatorid", user.id());
		para.getResource().put("ocreatorname", user.iname());
		para.getResource().put("ounitid", user.igroup().id());
		para.getResource().put("ounitname", user.igroup().iname());
		para.getResource().put("ounitnumber", user.igroup().inumber());
		// From here on the flow matches the two-argument auto: write the system record, save the
		// template tables in order, link each row, reload, then fire event type 3.
		String pkid = createSystemObject(para);
		/*分析对象属性*/
		List tables = obj.itables();
		if (tables == null || tables.isEmpty()) return newobj;
		else {
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
			Map resultmap = new HashMap();
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error.").toString(), ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error,object table[").append(table.getName()).append("] must has primary key.").toString());
				if (obj.handleTable(table) == 0) {
					/*单数据存储表*/
					SimpleBean bean = analyzer.createSingleBean(table);
					String keyid = null;
					try {
						Map info = (Map)processor.doSave(bean, table);
						resultmap.putAll(info);
						keyid = (String)info.get(keycolumn.getName());
						createSystemRelationObject(pkid,table.getName(),keyid);
					} catch (Exception ex) {
						throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error.").toString(), ex);
					}
				} else if (obj.handleTable(table) == 1) {
					/*多数据存储表*/
					String counterName = obj.countName(table);
					SimpleBean bean = analyzer.createMultiBean(table, counterName);
					if (bean.getResource().containsKey("org.limp.basework.impl.MultiBean")) {
						Iterator iter = ((List)(List)bean.getResource().get("org.limp.basework.impl.MultiBean")).iterator();
						while (iter.hasNext()) {
							SimpleBean _sBean = (SimpleBean)iter.next();
							resetSimpleBean(_sBean,table,resultmap);
							String keyid = null;
							try {
								Map info = (Map)processor.doSave(_sBean, table);
								keyid = (String)info.get(keycolumn.getName());
								createSystemRelationObject(pkid,table.getName(),keyid);
							} catch (ProcessorException ex) {
								throw new ISystemException(new StringBuilder("auto create object['").append(obj.iname()).append("'] error.").toString(), ex);
							}
						}
					}
				}
			}
			ObjectLCManager olcm = new ObjectLCManager(conn);
			newobj = olcm.getObjectById(pkid);
			/*event handle*/
			String handle = StringTool.checkString(obj.ieventhandler());
			if (!handle.equals("")) {
				/*外挂式事件处理机制入口*/
				SimpleBean resultSB = new SimpleBeanImpl();
				resultSB.getResource().put("OBJECT", newobj);
				resultSB.getResource().put("CBH", para);
				invokePlug(obj, resultSB, para.getRequest(), 3);
			}
			return newobj;
		}
	}

	/**
	 * 根据HTML表单的POST请求保存一个新的对象
	 * @param request HTML表单的POST请求
	 * @return 创建返回的对象实体
	 * @throws ISystemException 对象解析失败时发出此异常
	 */
	public IObject save (HttpServletRequest request) throws ISystemException {
		CommonBean4HSQ para = null;
		try {
			// Wraps the request and delegates; the save(CommonBean4HSQ) overload does the work.
			para = new CommonBean4HSQ(request);
		} catch (Exception ex) {
			throw new ISystemException("save object error.", ex);
		}
		return save(para);
	}
	
	/**
	 * 该方法主要用于更新request的对象
	 * @param request HTTP请求
	 * @return 更新后的对象
	 * @throws ISystemException
	 */
	public IObject update (HttpServletRequest request) throws ISystemException {
		CommonBean4HSQ para = null;
		try {
			// Wraps the request and delegates to update(CommonBean4HSQ).
			para = new CommonBean4HSQ(request);
		} catch (Exception ex) {
			throw new ISystemException("update object error.", ex);
		}
		return update(para);
	}

	/**
	 * 保存一个新的对象,请求中须提供objkey
	 * @param para HTML表单的POST请求
	 * @return 创建返回的对象实体，对象没有表时为null
	 * @throws ISystemException 对象解析失败时发出此异常
	 */
	@SuppressWarnings("unchecked")
	public IObject save (CommonBean4HSQ para) throws ISystemException {
		// The definition key comes from the objkey field, unlike auto, which takes the key as an
		// argument.
		String key = (String)para.getResource().get("objkey");
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		IObject newobj = null;
		try {
			obj = register.findWObject(key);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("save object['").append(key).append("'] error.").toString(), ex);
		}
		/*保存system对象*/
		String pkid = createSystemObject(para);
		/*分析对象属性*/
		List tables = obj.itables();
		// As in auto, the ISYS_OBJECT record has already been written when a definition without
		// tables returns null.
		if (tables == null || tables.isEmpty()) return newobj;
		else {
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
			Map resultmap = new HashMap();
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException(new StringBuilder("save object['").append(obj.iname()).append("'] error.").toString(), ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("save object['").append(obj.iname()).append("'] error,object table[").append(table.getName()).append("] must has primary key.").toString());
				if (obj.handleTable(table) == 0) {
					/*单数据存储表*/
					SimpleBean bean = analyzer.createSingleBean(table);
					// Single-row tables also get foreign keys here, so the order of itables()
					// matters. If table B references A's key, A must come earlier for resultmap to
					// hold A's value when B is saved.
					resetSimpleBean(bean,table,resultmap);
					String keyid = null;
					try {
						// The saved row's values are merged into resultmap, so any later table
						// whose foreign column matches one of these names receives the value.
						Map info = (Map)processor.doSave(bean, table);
						resultmap.putAll(info);
						keyid = (String)info.get(keycolumn.getName());
						createSystemRelationObject(pkid,table.getName(),keyid);
					} catch (Exception ex) {
						throw new ISystemException(new StringBuilder("save object['").append(obj.iname()).append("'] error.").toString(), ex);
					}
				} else if (obj.handleTable(table) == 1) {
					/*多数据存储表*/
					String counterName = obj.countName(table);
					SimpleBean bean = analyzer.createMultiBean(table, counterName);
					if (bean.getResource().containsKey("org.limp.basework.impl.MultiBean")) {
						// The multi-row bean's list holds one bean per posted row; each is saved
						// separately and linked separately.
						Iterator iter = ((List)(List)bean.getResource().get("org.limp.basework.impl.MultiBean")).iterator();
						while (iter.hasNext()) {
							SimpleBean _sBean = (SimpleBean)iter.next();
							resetSimpleBean(_sBean,table,resultmap);
							String keyid = null;
							try {
								Map info = (Map)processor.doSave(_sBean, table);
								keyid = (String)info.get(keycolumn.getName());
								createSystemRelationObject(pkid,table.getName(),keyid);
							} catch (ProcessorException ex) {
								throw new ISystemException(new StringBuilder("save object['").append(obj.iname()).append("'] error.").toString(), ex);
							}
						}
					}
				}
			}
			ObjectLCManager olcm = new ObjectLCManager(conn);
			newobj = olcm.getObjectById(pkid);
			//event handle
			String handle = StringTool.checkString(obj.ieventhandler());
			if (!handle.equals("")) {
				/*外挂式事件处理机制入口*/
				SimpleBean resultSB = new SimpleBeanImpl();
				resultSB.getResource().put("OBJECT", newobj);
				resultSB.getResource().put("CBH", para);
				// Event type 0 marks a save for the handler.
				invokePlug(obj, resultSB, para.getRequest(), 0);
			}
			return newobj;
		}
	}

	/**
	 * 更新一个对象,请求中须提供objkey
	 * @param para HTML表单的POST请求
	 * @return 更新后的对象实体，对象没有表时为null
	 * @throws ISystemException 对象解析失败时发出此异常
	 */
	@SuppressWarnings("unchecked")
	public IObject update (CommonBean4HSQ para) throws ISystemException {
		// Like save, the definition key comes from objkey. updateSystemObject returns the ID of
		// the record it updated, which is then used to link new rows.
		String key = (String)para.getResource().get("objkey");
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		IObject object = null;
		try {
			obj = register.findWObject(key);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("update object['").append(key).append("'] error.").toString(), ex);
		}
		/*更新system对象*/
		String pkid = updateSystemObject(para);
		/*分析对象属性*/
		List tables = obj.itables();
		// The system record has already been updated when a definition without tables returns
		// null.
		if (tables == null || tables.isEmpty()) return object;
		else {
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
			Map resultmap = new HashMap();
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error.").toString(), ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error,object table[").append(table.getName()).append("] must has primary key.").toString());
				if (obj.handleTable(table) == 0) {
					/*单数据存储表*/
					SimpleBean bean = analyzer.createSingleBean(table);
					try {
						// Single-row tables are updated in place with doUpdate. No relation is
						// created, since the row is expected to be linked already.
						Map info = (Map)processor.doUpdate(bean, table);
						resultmap.putAll(info);
					} catch (Exception ex) {
						throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error.").toString(), ex);
					}
				} else if (obj.handleTable(table) == 1) {
					/*多数据存储表，新记录将补建对象关联*/
					String counterName = obj.countName(table);
					SimpleBean bean = analyzer.createMultiBean(table, counterName);
					if (bean.getResource().containsKey("org.limp.basework.impl.MultiBean")) {
						Iterator iter = ((List)(List)bean.getResource().get("org.limp.basework.impl.MultiBean")).iterator();
						while (iter.hasNext()) {
							SimpleBean _sBean = (SimpleBean)iter.next();
							resetSimpleBean(_sBean,table,resultmap);
							String keyid = null;
							try {
								// doRemix writes each posted row. A relation is created only when
								// containsRelation finds none, so a row that already belongs to
								// the object keeps exactly one link and a newly added row gets its
								// first.
								Map info = (Map)processor.doRemix(_sBean, table);
								keyid = (String)info.get(keycolumn.getName());
								if (!containsRelation(pkid,table.getName(),keyid)) {
									createSystemRelationObject(pkid,table.getName(),keyid);
								}
							} catch (ProcessorException ex) {
								throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error.").toString(), ex);
							}
						}
					}
				}
			}
			ObjectLCManager olcm = new ObjectLCManager(conn);
			object = olcm.getObjectById(pkid);
			/*event handle*/
			String handle = StringTool.checkString(obj.ieventhandler());
			if (!handle.equals("")) {
				/*外挂式事件处理机制入口*/
				SimpleBean resultSB = new SimpleBeanImpl();
				resultSB.getResource().put("OBJECT", object);
				resultSB.getResource().put("CBH", para);
				// Event type 1 marks an update for the handler.
				invokePlug(obj, resultSB, para.getRequest(), 1);
			}
			return object;
		}
	}

	/**
	 * 更新一个对象并修改其名称
	 * @param key 对象的KEY
	 * @param name 修改的名称
	 * @param para HTML表单的POST请求
	 * @return 更新后的对象实体，对象没有表时为null
	 * @throws ISystemException 对象解析失败时发出此异常
	 */
	@SuppressWarnings("unchecked")
	public IObject update (String key , String name , CommonBean4HSQ para) throws ISystemException {
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		IObject object = null;
		try {
			obj = register.findWObject(key);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("update object['").append(key).append("'] error.").toString(), ex);
		}
		/*更新system对象*/
		para.getResource().put("oname", name);
		// The oname entry is overwritten with the given name before the system record is updated.
		// The rest follows update(CommonBean4HSQ), except that the definition comes from the key
		// argument instead of objkey.
		String pkid = updateSystemObject(para);
		/*分析对象属性*/
		List tables = obj.itables();
		if (tables == null || tables.isEmpty()) return object;
		else {
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
			Map resultmap = new HashMap();
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error.").toString(), ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error,object table[").append(table.getName()).append("] must has primary key.").toString());
				if (obj.handleTable(table) == 0) {
					/*单数据存储表*/
					SimpleBean bean = analyzer.createSingleBean(table);
					try {
						Map info = (Map)processor.doUpdate(bean, table);
						resultmap.putAll(info);
					} catch (Exception ex) {
						throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error.").toString(), ex);
					}
				} else if (obj.handleTable(table) == 1) {
					/*多数据存储表，新记录将补建对象关联*/
					String counterName = obj.countName(table);
					SimpleBean bean = analyzer.createMultiBean(table, counterName);
					if (bean.getResource().containsKey("org.limp.basework.impl.MultiBean")) {
						Iterator iter = ((List)(List)bean.getResource().get("org.limp.basework.impl.MultiBean")).iterator();
						while (iter.hasNext()) {
							SimpleBean _sBean = (SimpleBean)iter.next();
							resetSimpleBean(_sBean,table,resultmap);
							String keyid = null;
							try {
								Map info = (Map)processor.doRemix(_sBean, table);
								keyid = (String)info.get(keycolumn.getName());
								if (!containsRelation(pkid,table.getName(),keyid)) {
									createSystemRelationObject(pkid,table.getName(),keyid);
								}
							} catch (ProcessorException ex) {
								throw new ISystemException(new StringBuilder("update object['").append(obj.iname()).append("'] error.").toString(), ex);
							}
						}
					}
				}
			}
			ObjectLCManager olcm = new ObjectLCManager(conn);
			object = olcm.getObjectById(pkid);
			/*event handle*/
			String handle = StringTool.checkString(obj.ieventhandler());
			if (!handle.equals("")) {
				/*外挂式事件处理机制入口*/
				SimpleBean resultSB = new SimpleBeanImpl();
				resultSB.getResource().put("OBJECT", object);
				resultSB.getResource().put("CBH", para);
				// Event type 1, as in the other update overload.
				invokePlug(obj, resultSB, para.getRequest(), 1);
			}
			return object;
		}
	}

	/**
	 * 拷贝一个对象，包括其各表的内容和附件
	 * @param newName 拷贝后对象的新的名称
	 * @param titleColumnName 内容中该字段的值将被替换为新的名称
	 * @param obj 所要拷贝的对象
	 * @param request POST请求
	 * @return 经拷贝的新对象
	 * @throws ISystemException 对象拷贝失败时发出异常
	 */
	public IObject copy (String newName , String titleColumnName , IObject obj , HttpServletRequest request) throws ISystemException {
		/*保存system对象*/
		SimpleBean objsb = new SimpleBeanImpl();
		// The new system record starts from the source object's resource and is converted against
		// the ISYS_OBJECT table before the overrides below are applied.
		objsb.getResource().putAll(obj.getResource());
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table otable = center.findTable("ISYS_OBJECT");
		SimpleBeanTransform.trunRight(objsb, otable);
		objsb.getResource().put("oname", newName);
		IUser user = ISystemContext.getSessionUser(request);
		// Creator and unit fields are replaced only when a session user exists and differs from
		// the source's creator, and the unit fields only when that user has a group; copying one's
		// own object keeps the original values.
		if (user != null && !obj.icreatorid().equals(user.id())) {
			objsb.getResource().put("ocreatorid", user.id());
			objsb.getResource().put("ocreatorname", user.iname());
			if (user.igroup() != null) {
				objsb.getResource().put("ounitid", user.igroup().id());
				objsb.getResource().put("ounitname", user.igroup().iname());
				objsb.getResource().put("ounitnumber", user.igroup().inumber());
			}
		}
		// The copy gets a fresh create time and a blank update time.
		objsb.getResource().put("ocreatetime", DateTrimmer.getYMDHMS());
		objsb.getResource().put("oupdatetime", "");
		// Removing okid keeps the source object's id out of the bean, so manualSave stores a new
		// record whose id comes back under ID.
		objsb.getResource().remove("okid");
		String oid = null;
		IObject Dobj = null;
		CommonBean4HSQ para = null;
		try {
			// The request bean is built here only to be handed to the event handler under CBH.
			para = new CommonBean4HSQ(request);
			BaseworkUtil util = new BaseworkUtil();
			Map resultMap = util.manualSave(otable.getName(), objsb, conn);
			oid = (String)resultMap.get("ID");
		} catch (Exception ex) {
			throw new ISystemException("copy object error.", ex);
		}
		/*分析对象属性*/
		List tables = obj.iobject().itables();
		if (tables != null && !tables.isEmpty()) {
			Map resultmap = new HashMap();
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException("copy object error.", ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("copy object error,object table[").append(table.getName()).append("] must has primary key.").toString());
				// icontent(table) gives the source rows of one table; a null list means the table
				// has no content, and it is skipped.
				List contents = (List)obj.icontent(table);
				if (contents == null) continue; /*该表没有内容*/
				for (int j = 0 ; j < contents.size() ; j++) {
					Map temp = (Map)contents.get(j);
					// The title value is replaced in the source row map itself before the copy is
					// taken, so the source object's in-memory content also shows the new name
					// afterwards.
					if (temp.containsKey(titleColumnName)) {
						temp.put(titleColumnName, newName);
					}
					SimpleBean sb = new SimpleBeanImpl();
					sb.reload(new HashMap(temp));
					SimpleBeanTransform.trunRight(sb, table);
					// The primary-key value is removed under its form name, so doSave stores a new
					// row with its own key instead of colliding with the source row.
					sb.getResource().remove(keycolumn.getFormName());
					String keyid = null;
					try {
						Map info = (Map)processor.doSave(sb, table);
						resultmap.putAll(info);
						keyid = (String)info.get(keycolumn.getName());
						createSystemRelationObject(oid,table.getName(),keyid);
					} catch (Exception ex) {
						throw new ISystemException("copy object error.", ex);
					}
					/*保存表格对应值的附件信息*/
					if (table.hasAnnex()) {/*存着附件，需要拷贝*/
						// The source row's key is read by column name, not form name, from the
						// original map, since the copied bean no longer holds it.
						String originpkid = (String)temp.get(keycolumn.getName());/*被拷贝的那个ID*/
						AnnexTool tool = new AnnexTool(conn);
						AnnexInfo[] annexInfos = tool.getAnnexs(originpkid, table.getName());
						if (annexInfos != null && annexInfos.length > 0) {
							for (int m = 0 ; m < annexInfos.length ; m++) {
								AnnexInfo annexInfo = annexInfos[m];
								// Each fetched annex record is pointed at the new row before
								// copyAnnex, so the copy is attached to the copied row while the
								// original stays with the source row.
								annexInfo.setObjectID(keyid);/*设定新的表单ID*/
								try {
									tool.copyAnnex(annexInfo);
								} catch (Exception ex) {
									throw new ISystemException("copy object error.", ex);
								}
							}
						}
					}
				}
			}
		}
		ObjectLCManager olcm = new ObjectLCManager(conn);
		Dobj = olcm.getObjectById(oid);
		/*event handle*/
		String handle = StringTool.checkString(obj.iobject().ieventhandler());
		if (!handle.equals("")) {
			/*外挂式事件处理机制入口*/
			SimpleBean resultSB = new SimpleBeanImpl();
			resultSB.getResource().put("OBJECT", obj);
			resultSB.getResource().put("DOBJECT", Dobj);
			resultSB.getResource().put("CBH", para);
			// Event type 4 marks a copy; the handler receives the source under OBJECT and the new
			// object under DOBJECT.
			invokePlug(obj.iobject(), resultSB, request, 4);
		}
		return Dobj;
	}
	
	/**
	 * 拷贝一个对象，包括其各表的内容和附件
	 * @param obj 所要拷贝的对象
	 * @param request POST请求
	 * @return 经拷贝的新对象
	 * @throws ISystemException 对象拷贝失败时发出异常
	 */
	public IObject copy (IObject obj , HttpServletRequest request) throws ISystemException {
		/*保存system对象*/
		SimpleBean objsb = new SimpleBeanImpl();
		// Same steps as the renaming copy, except the original name is kept and no title column is
		// rewritten.
		objsb.getResource().putAll(obj.getResource());
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table otable = center.findTable("ISYS_OBJECT");
		SimpleBeanTransform.trunRight(objsb, otable);
		objsb.getResource().put("oname", obj.iname());
		IUser user = ISystemContext.getSessionUser(request);
		if (user != null && !obj.icreatorid().equals(user.id())) {
			objsb.getResource().put("ocreatorid", user.id());
			objsb.getResource().put("ocreatorname", user.iname());
			if (user.igroup() != null) {
				objsb.getResource().put("ounitid", user.igroup().id());
				objsb.getResource().put("ounitname", user.igroup().iname());
				objsb.getResource().put("ounitnumber", user.igroup().inumber());
			}
		}
		objsb.getResource().put("ocreatetime", DateTrimmer.getYMDHMS());
		objsb.getResource().put("oupdatetime", "");
		objsb.getResource().remove("okid");
		String oid = null;
		IObject Dobj = null;
		CommonBean4HSQ para = null;
		try {
			para = new CommonBean4HSQ(request);
			BaseworkUtil util = new BaseworkUtil();
			Map resultMap = util.manualSave(otable.getName(), objsb, conn);
			oid = (String)resultMap.get("ID");
		} catch (Exception ex) {
			throw new ISystemException("copy object error.", ex);
		}
		/*分析对象属性*/
		List tables = obj.iobject().itables();
		if (tables != null && !tables.isEmpty()) {
			Map resultmap = new HashMap();
			SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
			for (int i = 0 ; i < tables.size() ; i++) {
				Table table = (Table)tables.get(i);
				Column keycolumn = null;
				try {
					keycolumn = table.column(table.getPrimaryKey()[0]);
				} catch (ColumnNotFoundException ex) {
					throw new ISystemException("copy object error.", ex);
				}
				if (!table.hasPrimaryKey()) throw new ISystemException(new StringBuilder("copy object error,object table[").append(table.getName()).append("] must has primary key.").toString());
				List contents = (List)obj.icontent(table);
				if (contents == null) continue; /*该表没有内容*/
				for (int j = 0 ; j < contents.size() ; j++) {
					Map temp = (Map)contents.get(j);
					SimpleBean sb = new SimpleBeanImpl();
					sb.reload(new HashMap(temp));
					SimpleBeanTransform.trunRight(sb, table);
					sb.getResource().remove(keycolumn.getFormName());
					String keyid = null;
					try {
						Map info = (Map)processor.doSave(sb, table);
						resultmap.putAll(info);
						keyid = (String)info.get(keycolumn.getName());
						createSystemRelationObject(oid,table.getName(),keyid);
					} catch (Exception ex) {
						throw new ISystemException("copy object error.", ex);
					}
					/*保存表格对应值的附件信息*/
					if (table.hasAnnex()) {/*存着附件，需要拷贝*/
						String originpkid = (String)temp.get(keycolumn.getName());/*被拷贝的那个ID*/
						AnnexTool tool = new AnnexTool(conn);
						AnnexInfo[] annexInfos = tool.getAnnexs(originpkid, table.getName());
						if (annexInfos != null && annexInfos.length > 0) {
							for (int m = 0 ; m < annexInfos.length ; m++) {
								AnnexInfo annexInfo = annexInfos[m];
								annexInfo.setObjectID(keyid);/*设定新的表单ID*/
								try {
									tool.copyAnnex(annexInfo);
								} catch (Exception ex) {
									throw new ISystemException("copy object error.", ex);
								}
							}
						}
					}
				}
			}
		}
		ObjectLCManager olcm = new ObjectLCManager(conn);
		Dobj = olcm.getObjectById(oid);
		/*event handle*/
		String handle = StringTool.checkString(obj.iobject().ieventhandler());
		if (!handle.equals("")) {
			/*外挂式事件处理机制入口*/
			SimpleBean resultSB = new SimpleBeanImpl();
			resultSB.getResource().put("OBJECT", obj);
			resultSB.getResource().put("DOBJECT", Dobj);
			resultSB.getResource().put("CBH", para);
			// Event type 4, with source and copy passed as in the other copy overload.
			invokePlug(obj.iobject(), resultSB, request, 4);
		}
		return Dobj;
	}

	/**
	 * 删除一个对象，包括其关联、权限、各表的内容和附件
	 * @param id 删除的ID
	 * @throws ISystemException 删除操作失败
	 */
	@SuppressWarnings("unchecked")
	public void delete (String id) throws ISystemException {
		ObjectLCManager olcm = new ObjectLCManager(conn);
		// The object is loaded before anything is deleted so the handler can still receive it.
		// getObjectById throws for an unknown id, which stops the delete before any change.
		IObject object = olcm.getObjectById(id);
		/*for the key*/
		String sql1 = "SELECT OBJ_KEY FROM ISYS_OBJECT WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		// OBJ_KEY is read first because the ISYS_OBJECT row is gone once the batch runs, and the
		// definition is needed afterwards for the handler.
		Map objinfo = trimmerI.searchSingleData(sql1, dil);
		/*for the relation*/
		String sql = "SELECT * FROM ISYS_OBJECT_RELATION WHERE ID = ?";
		List list = trimmerI.searchMultiData(sql, dil);
		/*for delete batch*/
		StringBuffer sqlString = new StringBuffer();
		// The statements are joined with semicolons and matched one-to-one with parameter lists in
		// listDil. The first three each take only the object id, so the same dil is added three
		// times.
		sqlString.append("DELETE FROM ISYS_OBJECT WHERE ID = ?");sqlString.append(";");
		sqlString.append("DELETE FROM ISYS_OBJECT_RELATION WHERE ID = ?");sqlString.append(";");
		sqlString.append("DELETE FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = 'object' AND OBJ_TABLE = 'ISYS_OBJECT'");sqlString.append(";");
		List listDil = new ArrayList();
		listDil.add(dil);listDil.add(dil);listDil.add(dil);
		if (list != null && !list.isEmpty()) {
			AnnexTool tool = new AnnexTool(conn);
			for (int i = 0 ; i < list.size() ; i++) {
				Map info = (Map)list.get(i);
				String oid = (String)info.get("OBJ_PKID");
				String oname = (String)info.get("OBJ_TABLE");
				/*在此之前先将附件去掉*/
				try {
					// Annexes of each linked row are removed as the relations are read, before the
					// batch runs. They are not part of the batch, so they are already gone if the
					// batch later fails.
					tool.deleteAnnex(oid, oname);
				} catch (AnnexTransactorException ex) {
					throw new ISystemException(new StringBuilder("delete object['").append(id).append("']'s annex error.").toString(), ex);
				}
				/*extent the table*/
				TableRegisterCenter center = TableRegisterCenter.getInstance();
				Table table = center.findTable(oname);
				// A row in a table without a primary key is not deleted; only its relation record
				// goes, with the batch's relation delete.
				if (table.hasPrimaryKey()) {
					Column keycolumn = null;
					try {
						keycolumn = table.column(table.getPrimaryKey()[0]);
					} catch (ColumnNotFoundException ex) {
						throw new ISystemException(new StringBuilder("delete object['").append(id).append("'] error.").toString(), ex);
					}
					sql = new StringBuilder("DELETE FROM ").append(table.getName()).append(" WHERE ").append(keycolumn.getName()).append(" = ?").toString();
					sqlString.append(";");sqlString.append(sql);
					DataItemList dil1 = trimmerI.createDIL();
					dil1.set(oid);
					listDil.add(dil1);
				}
			}
		}
		// executeBatch reporting false turns into an ISystemException. The definition lookup and
		// the handler call below happen only after a successful batch.
		if (!trimmerI.executeBatch(sqlString.toString(), listDil)) throw new ISystemException(new StringBuilder("delete object['").append(id).append("'] error.").toString());
		String objkey = (String)objinfo.get("OBJ_KEY");
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		try {
			obj = register.findWObject(objkey);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("delete object['").append(objkey).append("'] error.").toString(), ex);
		}
		/*event handle*/
		String handle = StringTool.checkString(obj.ieventhandler());
		if (!handle.equals("")) {
			/*外挂式事件处理机制入口*/
			SimpleBean resultSB = new SimpleBeanImpl();
			resultSB.getResource().put("OBJECT", object);
			// Event type 2 marks a delete. No request exists here, so null is passed and the
			// handler gets the object loaded at the start.
			invokePlug(obj, resultSB, null, 2);
		}
	}

	/**
	 * 删除对象内部某个表中的一条数据，包括其对象关联和附件
	 * @param id 待删除数据的ID
	 * @param tableName 数据所属表名
	 * @throws ISystemException 删除操作失败
	 */
	@SuppressWarnings("unchecked")
	public void deleteItem (String id , String tableName) throws ISystemException {
		// The owning object's key is found through the relation join first, because the relation
		// record is deleted by the batch below.
		String sql = "SELECT ISYS_OBJECT.OBJ_KEY FROM ISYS_OBJECT,ISYS_OBJECT_RELATION WHERE ISYS_OBJECT.ID = ISYS_OBJECT_RELATION.ID AND OBJ_PKID = ? AND OBJ_TABLE = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);dil.set(tableName);
		Map objinfo = trimmerI.searchSingleData(sql, dil);
		StringBuffer sqlString = new StringBuffer();
		sqlString.append("DELETE FROM ISYS_OBJECT_RELATION WHERE OBJ_PKID = ? AND OBJ_TABLE = ?");
		AnnexTool tool = new AnnexTool(conn);
		try {
			// Annexes are removed before the batch, outside it.
			tool.deleteAnnex(id, tableName);
		} catch (AnnexTransactorException ex) {
			throw new ISystemException(new StringBuilder("delete object item['").append(id).append("']'s annex error.").toString(), ex);
		}
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table table = center.findTable(tableName);
		/*for batch*/
		List list = new ArrayList();
		list.add(dil);
		// The data row itself is deleted only when its table has a primary key; otherwise only its
		// relation record is removed.
		if (table.hasPrimaryKey()) {
			Column keycolumn = null;
			try {
				keycolumn = table.column(table.getPrimaryKey()[0]);
			} catch (ColumnNotFoundException ex) {
				throw new ISystemException(new StringBuilder("delete object item['").append(id).append("'] error.").toString(), ex);
			}
			sqlString.append(";");sqlString.append(new StringBuilder("DELETE FROM ").append(table.getName()).append(" WHERE ").append(keycolumn.getName()).append(" = ?").toString());
			DataItemList dil1 = trimmerI.createDIL();
			dil1.set(id);
			list.add(dil1);
		}
		if (!trimmerI.executeBatch(sqlString.toString(), list)) throw new ISystemException(new StringBuilder("delete object item['").append(id).append("'] error.").toString());
		String objkey = (String)objinfo.get("OBJ_KEY");
		WObjectRegister register = WObjectRegister.getInstance();
		WObject obj = null;
		try {
			obj = register.findWObject(objkey);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("delete object['").append(objkey).append("'] error.").toString(), ex);
		}
		/*event handle*/
		String handle = StringTool.checkString(obj.ieventhandler());
		if (!handle.equals("")) {
			/*外挂式事件处理机制入口*/
			SimpleBean resultSB = new SimpleBeanImpl();
			resultSB.getResource().put("OBJ_ITEM_ID", id);
			resultSB.getResource().put("OBJ_ITEM_TABLENAME", tableName);
			// Event type 3 is passed, with the deleted row's id and table name instead of an
			// object.
			invokePlug(obj, resultSB, null, 3);
		}
	}

	/**
	 * 根据key和创建者查询最新创建的对象
	 * @param key 对象的key
	 * @param creatorid 用户的id
	 * @return 对象，找不到时为null
	 * @throws ISystemException 抛出错误时
	 */
	@SuppressWarnings("unchecked")
	public IObject getObjectByCreator (String key , String creatorid) throws ISystemException {
		// The query orders by OBJ_CREATETIME descending and only one row is taken, so when several
		// objects match, the result is the one searchSingleData returns from that ordering. No row
		// means null, not an exception.
		String sql = "SELECT ID FROM ISYS_OBJECT WHERE OBJ_KEY = ? AND OBJ_CREATORID = ? ORDER BY OBJ_CREATETIME DESC";
		DataItemList dil = trimmerI.createDIL();
		dil.set(key);dil.set(creatorid);
		Map info = trimmerI.searchSingleData(sql, dil);
		IObject obj = null;
		if (info != null) {
			String id = (String)info.get("ID");
			obj = getObjectById(id);
		}
		return obj;
	}
	
	/**
	 * 获得对象的信息及其内容，如果找不到，会抛出异常。
	 * @param id 对象id
	 * @return object简易对象
	 * @throws ISystemException 如果抛出即查找失败
	 */
	@SuppressWarnings("unchecked")
	public IObject getObjectById (String id) throws ISystemException {
		// The ISYS_OBJECT row is augmented with CREATOR, WOBJECT and CONTENT before reload, so the
		// returned IObject carries its definition, its creator and its table rows.
		String sql = "SELECT * FROM ISYS_OBJECT WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		WObject object = null;
		IObject obj = new IObjectImpl();
		if (info != null) {
			String key = (String)info.get("OBJ_KEY");
			String userid = (String)info.get("OBJ_CREATORID");
			WObjectRegister register = WObjectRegister.getInstance();
			WSupportUGCenter center = null;
			try {
				object = register.findWObject(key);
				center = object.isupport().iusergroupcenter();
				// The user-group center is given this manager's connection for the lookup. The
				// finally block cleans it only when its data source is not the default one, and it
				// runs on both success and failure.
				center.setConnection(conn);/*采用当前Manager的连接*/
				IUser creator = center.getUserById(userid);
				info.put("CREATOR", creator);
				info.put("WOBJECT", object);
				Map content = getObjectContentById(id,object);
				info.put("CONTENT", content);
			} catch (Exception ex) {
				throw new ISystemException(new StringBuilder("can't find object['").append(key).append("']").toString(), ex);
			} finally {
				if (center != null && !center.datasourceIsDefault()) center.clean();
			}
			obj.reload(info);
			return obj;
		}
		// Reached only when no ISYS_OBJECT row matches; unlike getObjectByCreator, a miss here is
		// an exception.
		throw new ISystemException(new StringBuilder("can't find object by id['").append(id).append("']").toString());
	}
	
	/**
	 * 获得对象的信息（不含内容），如果找不到，会抛出异常。
	 * @param id 对象id
	 * @return object简易对象
	 * @throws ISystemException 如果抛出即查找失败
	 */
	@SuppressWarnings("unchecked")
	public IObject getObjectShellById (String id) throws ISystemException {
		// Same as getObjectById but without CONTENT, which skips every relation and data-table
		// query; purview and getObjectShellByRelation use it for that reason.
		String sql = "SELECT * FROM ISYS_OBJECT WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		WObject object = null;
		IObject obj = new IObjectImpl();
		if (info != null) {
			String key = (String)info.get("OBJ_KEY");
			String userid = (String)info.get("OBJ_CREATORID");
			WObjectRegister register = WObjectRegister.getInstance();
			WSupportUGCenter center = null;
			try {
				object = register.findWObject(key);
				center = object.isupport().iusergroupcenter();
				center.setConnection(conn);/*采用当前Manager的连接*/
				IUser creator = center.getUserById(userid);
				info.put("CREATOR", creator);
				info.put("WOBJECT", object);
			} catch (Exception ex) {
				throw new ISystemException(new StringBuilder("can't find object['").append(key).append("']").toString(), ex);
			} finally {
				if (center != null && !center.datasourceIsDefault()) center.clean();
			}
			obj.reload(info);
			return obj;
		}
		throw new ISystemException(new StringBuilder("can't find object by id['").append(id).append("']").toString());
	}
	
	/**
	 * 取出对象各表的内容，以表名为键，值为该表内容（含附件）的List
	 * @param id 对象id
	 * @param object 对象模板
	 * @return 对象的内容
	 * @throws ISystemException
	 */
	@SuppressWarnings("unchecked")
	public Map getObjectContentById(String id , WObject object) 
	throws ISystemException {
		// The result maps each table name to a list of row maps. Rows are found through the
		// object's relation records and then read one by one by primary key.
		Map result = new HashMap();
		List tables = object.itables();
		if (tables == null || tables.isEmpty()) return result;
		for (int i = 0 ; i < tables.size() ; i++) {
			Table table = (Table)tables.get(i);
			Column column = null;
			try {
				column = table.column(table.getPrimaryKey()[0]);
			} catch (Exception ex) {
				ISystem.catchException(this,ex);
			}
			String sql = "SELECT * FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ?";
			DataItemList dil = trimmerI.createDIL();
			dil.set(id);dil.set(table.getName());
			List list = trimmerI.searchMultiData(sql, dil);
			// A table with no relation records for this object is left out of the result entirely,
			// not mapped to an empty list.
			if (list == null || list.isEmpty()) continue;
			else {
				for (int k = 0 ; k < list.size() ; k++) {
					Map objContent = (Map)list.get(k);
					String tname = (String)objContent.get("OBJ_TABLE");
					String tkvalue = (String)objContent.get("OBJ_PKID");
					sql = new StringBuilder("SELECT * FROM ").append(tname).append(" WHERE ").append(column.getName()).append(" = ?").toString();
					sql += " ORDER BY "+column.getName();
					DataItemList dil1 = trimmerI.createDIL();
					dil1.set(tkvalue);
					Map content = trimmerI.searchSingleData(sql, dil1);
					// A relation whose row no longer exists is skipped silently here, whereas the
					// single-table overload logs it.
					if (content == null) continue;
					/*读取附件信息*/
					if (table.hasAnnex()) {
						String[] annexs = table.getAnnex();
						if (annexs != null) {
							AnnexTool tool = new AnnexTool(conn);
							for (int j = 0 ; j < annexs.length ; j++) {
								String ax = annexs[j];
								try {
									Column annexColumn = table.column(ax);
									// Annex columns whose form name is ALLFREE or ALLRESTRICT, in
									// any case, fetch every annex of the row by table. Any other
									// annex column fetches only the annexes of its own field.
									if (!"ALLFREE".equals(annexColumn.getFormName().toUpperCase()) && !"ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase())) {
										/*按附件字段查询*/
										AnnexInfo[] annexinfos = tool.getAnnexs(tkvalue, table.getName(), annexColumn.getFormName());
										if (annexinfos != null && annexinfos.length > 0) {
											for (int g = 0 ; g < annexinfos.length ; g++) {
												// Each fetched annex record is replaced in the array
												// by cloneAnnex of its id before the array is stored
												// under the annex column's name.
												AnnexInfo _annex = tool.cloneAnnex(annexinfos[g].getID());
												annexinfos[g] = _annex;
											}
											content.put(ax, annexinfos);
										}
									} else {
										/*此时需要使用表，而非附件字段进行查询*/
										AnnexInfo[] annexinfos = tool.getAnnexs(tkvalue, table.getName());
										if (annexinfos != null && annexinfos.length > 0) {
											for (int g = 0 ; g < annexinfos.length ; g++) {
												AnnexInfo _annex = tool.cloneAnnex(annexinfos[g].getID());
												annexinfos[g] = _annex;
											}
											content.put(ax, annexinfos);
										}
									}
								} catch (Exception ex) {
									// A failure on one annex column is logged and the remaining
									// columns are still processed, so partial annex data is
									// possible.
									ISystem.catchException(this,ex);
								}
							}
						}
					}
					if (result.containsKey(tname)) {
						((List)(List)result.get(tname)).add(content);
					} else {
						List l = new ArrayList();
						l.add(content);
						result.put(tname, l);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 取出对象指定表的内容（含附件）
	 * @param id 对象id
	 * @param object 对象模板
	 * @param tableName 指定的表格
	 * @return 该表内容的List
	 * @throws ISystemException
	 */
	public List getObjectContentById(String id , WObject object , String tableName) 
	throws ISystemException {
		// Only the named table is read. The method returns as soon as that table is handled, and
		// returns an empty list when the definition has no table by that name or no rows are
		// linked.
		List l = new ArrayList();
		List tables = object.itables();
		if (tables == null || tables.isEmpty()) return l;
		for (int i = 0 ; i < tables.size() ; i++) {
			Table table = (Table)tables.get(i);
			if (table.getName().equals(tableName)) {
				Column column = null;
				try {
					column = table.column(table.getPrimaryKey()[0]);
				} catch (Exception ex) {
					ISystem.catchException(this,ex);
				}
				String sql = "SELECT * FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ?";
				DataItemList dil = trimmerI.createDIL();
				dil.set(id);dil.set(table.getName());
				List list = trimmerI.searchMultiData(sql, dil);
				if (list == null || list.isEmpty()) return l;
				else {
					for (int k = 0 ; k < list.size() ; k++) {
						Map objContent = (Map)list.get(k);
						String tname = (String)objContent.get("OBJ_TABLE");
						String tkvalue = (String)objContent.get("OBJ_PKID");
						sql = new StringBuilder("SELECT * FROM ").append(tname).append(" WHERE ").append(column.getName()).append(" = ?").toString();
						sql += " ORDER BY "+column.getName();
						DataItemList dil1 = trimmerI.createDIL();
						dil1.set(tkvalue);
						Map content = trimmerI.searchSingleData(sql, dil1);
						if (content != null) {
							/*读取附件信息*/
							if (table.hasAnnex()) {
								String[] annexs = table.getAnnex();
								if (annexs != null) {
									AnnexTool tool = new AnnexTool(conn);
									for (int j = 0 ; j < annexs.length ; j++) {
										String ax = annexs[j];
										try {
											Column annexColumn = table.column(ax);
											if (!"ALLFREE".equals(annexColumn.getFormName().toUpperCase()) && !"ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase())) {
												/*按附件字段查询*/
												AnnexInfo[] annexinfos = tool.getAnnexs(tkvalue, table.getName(), annexColumn.getFormName());
												if (annexinfos != null && annexinfos.length > 0) {
													for (int g = 0 ; g < annexinfos.length ; g++) {
														AnnexInfo _annex = tool.cloneAnnex(annexinfos[g].getID());
														annexinfos[g] = _annex;
													}
													content.put(ax, annexinfos);
												}
											} else {
												/*此时需要使用表，而非附件字段进行查询*/
												AnnexInfo[] annexinfos = tool.getAnnexs(tkvalue, table.getName());
												if (annexinfos != null && annexinfos.length > 0) {
													for (int g = 0 ; g < annexinfos.length ; g++) {
														AnnexInfo _annex = tool.cloneAnnex(annexinfos[g].getID());
														annexinfos[g] = _annex;
													}
													content.put(ax, annexinfos);
												}
											}
										} catch (Exception ex) {
											ISystem.catchException(this,ex);
										}
									}
								}
							}
							l.add(content);
						} else {
							// A missing row is reported through ISystem.catchException rather than
							// thrown, so the list simply lacks that row.
							ISystem.catchException(new ISystemException(new StringBuilder("object's content {table['").append(tname).append("'], id['")
									.append(tkvalue).append("']} is missing.").toString()));
						}
					}
					return l;
				}
			} else continue;
		}
		return l;
	}
	
	/**
	 * 用key来获取对象，获取对象是按照从新到旧的顺序进行的
	 * @param key 表对象特征
	 * @param size 查询条数
	 * @return List of IObject
	 * @throws ISystemException 处理错误的异常
	 */
	@SuppressWarnings("unchecked")
	public List getObjectByKey (String key , int size) throws ISystemException {
		// size caps the rows fetched, newest first. Each row is then replaced in the same list by
		// a full IObject, which costs one getObjectById, with all its content queries, per row.
		String sql = "SELECT * FROM ISYS_OBJECT WHERE OBJ_KEY = ? ORDER BY OBJ_CREATETIME DESC";
		DataItemList dil = trimmerI.createDIL();
		dil.set(key);
		List list = trimmerI.searchMultiData(sql,size,dil);
		// A null result from the query is returned as null, not as an empty list.
		if (list == null || list.isEmpty()) return list;
		else {
			for (int i = 0 ; i < list.size() ; i++) {
				Map info = (Map)list.get(i);
				String id = (String)info.get("ID");
				IObject obj = getObjectById(id);
				list.set(i, obj);
			}
		}
		return list;
	}
	
	/**
	 * 用key来获取对象（不含内容），获取对象是按照从新到旧的顺序进行的
	 * @param key 表对象特征
	 * @param size 查询条数
	 * @return List of IObject
	 * @throws ISystemException 处理错误的异常
	 */
	@SuppressWarnings("unchecked")
	public List getObjectShellByKey(String key, int size) 
	throws ISystemException {
		String sql = "SELECT * FROM ISYS_OBJECT WHERE OBJ_KEY = ? ORDER BY OBJ_CREATETIME DESC";
		DataItemList dil = trimmerI.createDIL();
		dil.set(key);
		List list = trimmerI.searchMultiData(sql,size,dil);
		if (list == null || list.isEmpty()) return list;
		else {
			WObjectRegister register = WObjectRegister.getInstance();
			for (int i = 0 ; i < list.size() ; i++) {
				Map info = (Map)list.get(i);
				String userid = (String)info.get("OBJ_CREATORID");
				WSupportUGCenter center = null;
				try {
					// Every row shares the same key, yet the definition is looked up again per
					// row. The user-group center is cleaned in finally the same way as in
					// getObjectShellById.
					WObject object = register.findWObject(key);
					center = object.isupport().iusergroupcenter();
					center.setConnection(conn);/*采用当前Manager的连接*/
					IUser creator = center.getUserById(userid);
					info.put("CREATOR", creator);
					info.put("WOBJECT", object);
				} catch (Exception ex) {
					throw new ISystemException(new StringBuilder("can't find object['").append(key).append("']").toString(), ex);
				} finally {
					if (center != null && !center.datasourceIsDefault()) center.clean();
				}
				IObject obj = new IObjectImpl();
				obj.reload(info);
				list.set(i, obj);
			}
		}
		return list;
	}
	
	/**
	 * 查询用户是否创建过此对象
	 * @param userId 用户ID
	 * @param key 对象KEY
	 */
	public boolean hasObjectByMe (String userId , String key) {
		// True when at least one ISYS_OBJECT row has this key and creator.
		String sql = "SELECT * FROM ISYS_OBJECT WHERE OBJ_KEY = ? AND OBJ_CREATORID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(key);dil.set(userId);
		return trimmerI.haveMoreData(sql, dil);
	}

	/**
	 * 根据对象关联查找对象
	 * @param tableName 标识对象的表名
	 * @param pkid 标识对象的ID值
	 * @return 对象，找不到时为null
	 */
	@SuppressWarnings("unchecked")
	public IObject getObjectByRelation (String tableName , String pkid) throws ISystemException {
		// Finds the owning object of one data row through its relation record and loads it with
		// content; no relation gives null.
		String sql = "SELECT ISYS_OBJECT.ID FROM ISYS_OBJECT,ISYS_OBJECT_RELATION WHERE ISYS_OBJECT.ID = ISYS_OBJECT_RELATION.ID AND OBJ_TABLE = ? AND OBJ_PKID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(tableName);dil.set(pkid);
		Map info = trimmerI.searchSingleData(sql, dil);
		IObject obj = null;
		if (info != null) {
			String id = (String)info.get("ID");
			return getObjectById(id);
		}
		return obj;
	}
	
	/**
	 * 根据对象关联查找对象（不含内容）
	 * @param tableName 标识对象的表名
	 * @param pkid 标识对象的ID值
	 * @return 对象，找不到时为null
	 */
	@SuppressWarnings("unchecked")
	public IObject getObjectShellByRelation (String tableName , String pkid) 
	throws ISystemException {
		// Same lookup as getObjectByRelation, but loads the object without content.
		String sql = "SELECT ISYS_OBJECT.ID FROM ISYS_OBJECT,ISYS_OBJECT_RELATION WHERE ISYS_OBJECT.ID = ISYS_OBJECT_RELATION.ID AND ISYS_OBJECT_RELATION.OBJ_TABLE = ? AND OBJ_PKID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(tableName);
		dil.set(pkid);
		Map info = trimmerI.searchSingleData(sql, dil);
		IObject obj = null;
		if (info != null) {
			String id = (String)info.get("ID");
			obj = getObjectShellById(id);
		}
		return obj;
	}
	
	/**
	 * 获取用户、所属group、role所有赋予权限的对象的SQL，排除对用户禁止(PURVIEW = -1)的对象
	 * @param key 对象的key
	 * @param user 当前登陆的用户
	 */
	public static String getObjectPurviewSQL (String key , IUser user , int purview , String mode) {
		// Builds SQL text, not a prepared statement. String values go through sqlValue, the
		// purview number is appended directly, and mode is inserted verbatim.
		if (StringTool.checkString(mode).equals("")) mode = ObjectManager.equal;
		StringBuffer sql = new StringBuffer();
		// A null user or a negative purview produces a query with WHERE 1 = -1, which matches no
		// rows, so callers can still embed the result.
		if (user != null && purview > -1) {
			String selectSql = new StringBuilder("SELECT OBJ_ID,OBJ_NAME FROM ISYS_PURVIEW WHERE OBJ_TYPE = '").append(sqlValue(key)).append("' AND PURVIEW ")
				.append(mode).append(" ").append(purview).toString();
			sql.append(selectSql);
			// One branch per grantee, joined with UNION: the user, each group from iallgroup(),
			// and each role. For user u1 in group g1, key doc, purview 1 and mode >=, that gives
			// two branches, PURVIEW >= 1 with ROLE_ID 'u1' type user and with ROLE_ID 'g1' type
			// group.
			sql.append(new StringBuilder(" AND ROLE_ID = '").append(sqlValue(user.id())).append("' AND ROLE_TYPE = 'user'").toString());
			List groupList = user.iallgroup();
			if (groupList != null && !groupList.isEmpty()) {
				for (int i = 0 ; i < groupList.size() ; i++) {
					IGroup group = (IGroup)groupList.get(i);
					sql.append(" UNION ");
					sql.append(selectSql);
					sql.append(new StringBuilder(" AND ROLE_ID = '").append(sqlValue(group.id())).append("' AND ROLE_TYPE = 'group'").toString());
				}
			}
			List roleList = user.iroles();
			if (roleList != null && !roleList.isEmpty()) {
				for (int i = 0 ; i < roleList.size() ; i++) {
					IRole role = (IRole)roleList.get(i);
					sql.append(" UNION ");
					sql.append(selectSql);
					sql.append(new StringBuilder(" AND ROLE_ID = '").append(sqlValue(role.id())).append("' AND ROLE_TYPE = 'role'").toString());
				}
			}
			// Only denials recorded for the user (PURVIEW = -1, ROLE_TYPE user) are excluded. A -1
			// set for one of the user's groups or roles does not remove the object.
			String sqlHaving = new StringBuilder("SELECT OBJ_ID FROM ISYS_PURVIEW WHERE OBJ_TYPE = '")
				.append(sqlValue(key)).append("' AND PURVIEW = -1 AND ROLE_ID = '").append(sqlValue(user.id())).append("' AND ROLE_TYPE = 'user'").toString();
			sql = new StringBuffer(new StringBuilder("SELECT A.OBJ_ID FROM (").append(sql.toString())
					.append(") A WHERE A.OBJ_ID NOT IN (SELECT B.OBJ_ID FROM (").append(sqlHaving).append(") B )").toString());
		} else sql.append("SELECT OBJ_ID,OBJ_NAME FROM ISYS_PURVIEW WHERE 1 = -1");
		return sql.toString();
	}
	
	/**
	 * 获取用户、所属group、role所有赋予权限的对象的SQL,仅含PURVIEW_INHERIT=1的权限，
	 * 排除对用户禁止(PURVIEW = -1)的对象
	 * @param key 对象的key
	 * @param user 当前登陆的用户
	 */
	public static String getObjectInheritPurviewSQL (String key , IUser user , int purview , String mode) {
		// Identical to getObjectPurviewSQL except every grant branch also requires PURVIEW_INHERIT
		// = 1. The user-denial subquery has no such filter, so any user-level denial still
		// excludes the object.
		if (StringTool.checkString(mode).equals("")) mode = ObjectManager.equal;
		StringBuffer sql = new StringBuffer();
		if (user != null && purview > -1) {
			String selectSql = new StringBuilder("SELECT OBJ_ID,OBJ_NAME FROM ISYS_PURVIEW WHERE OBJ_TYPE = '").
				append(sqlValue(key)).append("' AND PURVIEW ").append(mode).append(" ").append(purview).append(" AND PURVIEW_INHERIT = 1").toString();
			sql.append(selectSql);
			sql.append(new StringBuilder(" AND ROLE_ID = '").append(sqlValue(user.id())).append("' AND ROLE_TYPE = 'user'").toString());
			List groupList = user.iallgroup();
			if (groupList != null && !groupList.isEmpty()) {
				for (int i = 0 ; i < groupList.size() ; i++) {
					IGroup group = (IGroup)groupList.get(i);
					sql.append(" UNION ");
					sql.append(selectSql);
					sql.append(new StringBuilder(" AND ROLE_ID = '").append(sqlValue(group.id())).append("' AND ROLE_TYPE = 'group'").toString());
				}
			}
			List roleList = user.iroles();
			if (roleList != null && !roleList.isEmpty()) {
				for (int i = 0 ; i < roleList.size() ; i++) {
					IRole role = (IRole)roleList.get(i);
					sql.append(" UNION ");
					sql.append(selectSql);
					sql.append(new StringBuilder(" AND ROLE_ID = '").append(sqlValue(role.id())).append("' AND ROLE_TYPE = 'role'").toString());
				}
			}
			String sqlHaving = new StringBuilder("SELECT OBJ_ID FROM ISYS_PURVIEW WHERE OBJ_TYPE = '")
				.append(sqlValue(key)).append("' AND PURVIEW = -1 AND ROLE_ID = '").append(sqlValue(user.id())).append("' AND ROLE_TYPE = 'user'").toString();
			sql = new StringBuffer(new StringBuilder("SELECT A.OBJ_ID FROM (").append(sql.toString())
					.append(") A WHERE A.OBJ_ID NOT IN (SELECT B.OBJ_ID FROM (").append(sqlHaving).append(") B )").toString());
		} else sql.append("SELECT OBJ_ID,OBJ_NAME FROM ISYS_PURVIEW WHERE 1 = -1");
		return sql.toString();
	}
	
	/**
	 * 获取用户自己设定权限的所有对象的SQL。
	 * @param key 对象的key
	 * @param user 当前登陆的用户
	 */
	public static String getObjectPurviewByMySettingSQL (String key , IUser user , int purview , String mode) {
		// Matches on USER_ID rather than on ROLE_ID and ROLE_TYPE, with no union and no denial
		// exclusion, and a negative purview is allowed. Only a null user yields the empty query.
		if (StringTool.checkString(mode).equals("")) mode = ObjectManager.equal;
		StringBuffer sql = new StringBuffer();
		if (user != null) {
			sql.append(new StringBuilder("SELECT OBJ_ID,OBJ_NAME FROM ISYS_PURVIEW WHERE OBJ_TYPE = '").
				append(sqlValue(key)).append("' AND PURVIEW ").append(mode).append(" ").append(purview).
				append(" AND USER_ID = '").append(sqlValue(user.id())).append("'").toString());
		} else sql.append("SELECT OBJ_ID,OBJ_NAME FROM ISYS_PURVIEW WHERE 1 = -1");
		return sql.toString();
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 * @param value 值
	 * @return 可置于单引号内的字符串
	 */
	private static String sqlValue (Object value) {
		// Doubling each single quote lets the value sit inside a quoted SQL literal, so it's
		// becomes it''s. A null value becomes the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 查询对象关联是否已存在
	 * @param oid 对象的ID
	 * @param tableName 关联表的名称
	 * @param id 表对应的ID
	 */
	private boolean containsRelation (String oid , String tableName , String id) {
		// True when the exact object, table and row triple is already linked; update uses it to
		// avoid linking a row twice.
		String sql = "SELECT * FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ? AND OBJ_PKID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(oid);
		dil.set(tableName);
		dil.set(id);
		return trimmerI.haveMoreData(sql, dil);
	}
	
	/**
	 * 用已保存的结果为bean的外键字段赋值
	 * @param bean 被提交的bean
	 * @param table 对应的表
	 * @param resultmap SQL执行中返回的数据结果集
	 */
	private void resetSimpleBean (SimpleBean bean , Table table , Map resultmap) {
		// For each foreign-key column of the table, a value saved earlier under the referenced
		// column name is written into the bean under the column's form name, replacing any posted
		// value. With resultmap {PK_A: 17} and a column whose foreign column is PK_A and whose
		// form name is a_id, the bean gets a_id = 17. Missing names are left as posted.
		List list = table.foreignKeyColumns();
		if (list == null || list.isEmpty()) return;
		else {
			for (int i = 0 ; i < list.size() ; i++) {
				Column col = (Column)list.get(i);
				if (resultmap.containsKey(col.getForeignColumn())) {
					bean.getResource().put(col.getFormName(), resultmap.get(col.getForeignColumn()));
				}
			}
		}
	}

	/**
	 * 保存对象的系统记录
	 * @return 返回保存的ObjectID
	 * @throws ISystemException 保存错误的异常
	 */
	@SuppressWarnings("unchecked")
	private String createSystemObject (CommonBean4HSQ para) throws ISystemException {
		Map objinfo = null;
		String opkid = null;
		SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
		SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table otable = center.findTable("ISYS_OBJECT");
		try {
			SimpleBean bean = analyzer.createSingleBean(otable);
			// The create time is set on the server side and overrides any posted ocreatetime; the
			// new record's id is read from the ID entry that doSave returns.
			bean.getResource().put("ocreatetime", DateTrimmer.getYMDHMS());
			objinfo = (Map)processor.doSave(bean, otable);
			opkid = (String)objinfo.get("ID");
			return opkid;
		} catch (Exception ex) {
			throw new ISystemException("save object system error.",ex);
		}
	}
	
	/**
	 * 更新对象的系统记录
	 * @return 返回更新的ObjectID
	 * @throws ISystemException 保存错误的异常
	 */
	@SuppressWarnings("unchecked")
	private String updateSystemObject (CommonBean4HSQ para) throws ISystemException {
		Map objinfo = null;
		String opkid = null;
		SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
		SimpleBeanAnalyzer analyzer = new SimpleBeanAnalyzerWrap(para);
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table otable = center.findTable("ISYS_OBJECT");
		try {
			SimpleBean bean = analyzer.createSingleBean(otable);
			// Stamps oupdatetime and updates the ISYS_OBJECT record addressed by the posted bean,
			// returning the ID from the processor's result map.
			bean.getResource().put("oupdatetime", DateTrimmer.getYMDHMS());
			objinfo = (Map)processor.doUpdate(bean, otable);
			opkid = (String)objinfo.get("ID");
			return opkid;
		} catch (Exception ex) {
			throw new ISystemException("update object system error.",ex);
		}
	}
	
	/**
	 * 创建对象与其数据表记录的关联
	 * @param pkid 对象的ID
	 * @param tableName 关联表的名称
	 * @param foid 表对应的ID
	 */
	@SuppressWarnings("unchecked")
	public void createSystemRelationObject (String pkid , String tableName , String foid) 
	throws ISystemException {
		SimpleBean bean = new SimpleBeanImpl();
		SimpleBeanProcessor processor = new SingleBeanProcessor(conn);
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table otable = center.findTable("ISYS_OBJECT_RELATION");
		try {
			// The relation bean is filled under the form names okid, otable and opkid. No
			// duplicate check is made here, so callers that may repeat a link call
			// containsRelation first.
			bean.getResource().put("okid", pkid);
			bean.getResource().put("otable", tableName);
			bean.getResource().put("opkid", foid);
			processor.doSave(bean, otable);
		} catch (Exception ex) {
			throw new ISystemException("save object relation error.",ex);
		}
	}
	
	/**
	 * 删除对象与一条数据表记录的关联
	 * @param pkid 对象ID
	 * @param tableName 表名
	 * @param foid 关系ID
	 */
	@SuppressWarnings("unchecked")
	public void removeSystemRelationObject (String pkid , String tableName , String foid) 
	throws ISystemException {
		// Removes exactly one link, leaving the data row itself untouched; a false result from
		// execute becomes an ISystemException.
		String sql = "DELETE FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ? AND OBJ_PKID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pkid);dil.set(tableName);dil.set(foid);
		if (!trimmerI.execute(sql, dil)) throw new ISystemException("remove object relation error.");
	}
	
	/**
	 * 删除对象与某个表的全部关联
	 * @param pkid 对象ID
	 * @param table 表
	 */
	public void removeSystemRelationObject (String pkid , Table table) 
	throws ISystemException {
		// Removes every link between the object and one table, again without touching the data
		// rows.
		String sql = "DELETE FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pkid);dil.set(table.getName());
		if (!trimmerI.execute(sql, dil)) throw new ISystemException("remove object relation error.");
	}
	
	/**
	 * 删除某个表中一条记录的全部关联
	 * @param table 表
	 * @param foid 关系ID
	 */
	public void removeSystemRelationObject (Table table , String foid) 
	throws ISystemException {
		// Removes every object's link to one data row, whichever object owned it.
		String sql = "DELETE FROM ISYS_OBJECT_RELATION WHERE OBJ_TABLE = ? AND OBJ_PKID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(table.getName());dil.set(foid);
		if (!trimmerI.execute(sql, dil)) throw new ISystemException("remove object relation error.");
	}
	
	/**
	 * Removes the first column in the list with the same name as item and stops there, so at most
	 * one entry goes even when names repeat.
	 */
	@SuppressWarnings("unchecked")
	private void removeItemInList (Column item , List list) {
		for (int i = 0 ; i < list.size() ; i++) {
			Column column = (Column) list.get(i);
			if (item.getName().equals(column.getName())) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Returns a new list with the non-null elements in their original order; the input list is not
	 * changed.
	 */
	@SuppressWarnings("unchecked")
	private List rearrange (List list) {
		List temp = new ArrayList();
		for (int i = 0 ; i < list.size() ; i++) {
			if (list.get(i)!=null) temp.add(list.get(i));
		}
		return temp;
	}
	
	/**
	 * 调用对象配置的外挂事件处理类
	 * @param obj 对象
	 * @param bean 传递给处理类的SimpleBean
	 * @param request 请求，可为null
	 * @param eventType 事件类型
	 * @throws ISystemException 任何执行类操作异常
	 */
	private void invokePlug (WObject obj , SimpleBean bean , HttpServletRequest request , int eventType) 
	throws ISystemException {
		// The handler class named by ieventhandler() is loaded and instantiated through its
		// no-argument constructor on every call, so it must implement SimpleBeanMachining. The
		// event types used in this class are 0 save, 1 update, 2 delete, 3 auto and item delete,
		// and 4 copy.
		String handleClassName = obj.ieventhandler();
		try {
			/*get cbh*/
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);
			SimpleBeanMachining machining = (SimpleBeanMachining)Class.forName(handleClassName).newInstance();
			// The handler gets the bean, a null second argument, the request bean, this manager's
			// connection and the event type. Any failure, including a class that cannot be loaded
			// or cast, is rethrown with the object's name.
			machining.machining(bean, null, cbh, this.conn, eventType);
		} catch (Exception ex) {
			throw new ISystemException(new StringBuilder("invoke WObject['")
				.append(obj.iname()).append("'] error.").toString(), ex);
		}
	}
}
