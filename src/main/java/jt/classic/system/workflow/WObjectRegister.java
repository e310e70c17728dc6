/*
 * Keeps one process-wide registry of workflow objects, read from object.xml in the conf/workflow
 * folder under the XSYSTEM_SYSTEM_HOME directory, and writes changes back to that file. init and
 * reinit turn each object element into a WObjectImpl through createObject and fill three caches:
 * one by key, one list in file order, and one by tableview id. createWObject, updateWObject and
 * removeWObject edit a freshly parsed copy of the file, write it with setObjectElement, then
 * create, rebuild or drop the object's database tables, register or unregister them with
 * TableRegisterCenter, and end with reinit so the caches follow the file. synObject4XML merges an
 * uploaded document into the table registry and the file in the same way. Most public methods are
 * synchronized on the single instance from getInstance; init and reinit are not, but reinit runs
 * inside the synchronized editing methods.
 */
package jt.classic.system.workflow;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.plugin.JSCSSPlugin;
import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.workflow.impl.WObjectImpl;
import jt.classic.system.workflow.impl.WPlugImpl;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.tools.TableBuilder;
import org.limp.mine.DataTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;

/**
 * Final class with a private constructor, so the instance created in getInstance is the only one
 * and all callers share its caches.
 */
public final class WObjectRegister {
	/* WObjectRegister的静态实例 */
	private static WObjectRegister register = null;
	/* 信息列表 */
	private java.util.Map info = new java.util.HashMap();
	/* 信息列表： tableviewid -> WObject */
	private java.util.Map infoFromTableView = new java.util.HashMap();
	/* 列表 */
	private java.util.List list = new java.util.ArrayList();
	/* 是否已经初始化 */
	private boolean initialized = false;
	/* 字符集编号 */
	private String encoding = (String) XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
	/* 文件输出 */
	private OutputFormat format = OutputFormat.createPrettyPrint();

	/**
	 * 缺省构造子
	 */
	private WObjectRegister() {
		// The output format is used only by writeXML; it gets the same configured charset that
		// writeXML gives its OutputStreamWriter, so the encoding declared in the file matches the
		// bytes written.
		format.setEncoding(encoding);
		format.setSuppressDeclaration(false);
		format.setIndent(true);
		// This call replaces the indent set by setIndent(true) on the line before, so each nesting
		// level is indented by one space.
		format.setIndent(" ");
		format.setNewlines(true);
	}

	/**
	 * 获取WObjectRegister的静态实例
	 * 
	 * @return WObjectRegister实例
	 */
	public static synchronized WObjectRegister getInstance() {
		// Created lazily on first use; because the method is synchronized, two threads calling it
		// at the same time still get the same instance.
		if (register == null) {
			register = new WObjectRegister();
		}
		return register;
	}

	/**
	 * 初始化实例
	 */
	public void init() {
		// 首先获得系统目录
		String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		// 定位流转注册文件object.xml
		File file = new File(new File(systemHome, FileTool.wash("conf.workflow", ".")), "object.xml");
		// 对流转注册文件进行分析
		try {
			// The whole file is parsed at once. A parse error or an ISystemException from
			// createObject ends the loop at that object; objects cached before it stay registered
			// and the rest are not loaded.
			SAXReader reader = new SAXReader();
			Document document = reader.read(file);
			// 逐个将object对象写入缓存
			java.util.Iterator iter = document.getRootElement().elementIterator("object");
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				WObject obj = this.createObject(element);
				// The first object with a given key wins. A later duplicate is only reported on
				// stderr and its tableview ids are not indexed, although createObject has already
				// run for it, including its plugin registration.
				if (info.containsKey(obj.ikey())) {
					System.err.println(new StringBuilder("reduplicate workflow object '").append(obj.ikey()).append("' in register file.").toString());
				} else {
					info.put(obj.ikey(), obj);
					list.add(obj);
					java.util.Iterator tvIter = element.elementIterator("tableview");
					while (tvIter.hasNext()) {
						// Keys are the trimmed tableview text; if two objects list the same id,
						// the later object replaces the earlier one in this map.
						infoFromTableView.put(((Element) tvIter.next()).getTextTrim(), obj);
					}
				}
			}
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
		// Set whether or not the file was read without error.
		this.initialized = true;
	}

	/**
	 * 重新初始化实例
	 */
	public void reinit() {
		// 对object-info缓存清除
		info.clear();
		// The caches are emptied before the file is read again. If the read fails, no objects
		// remain registered, rather than the old ones.
		list.clear();
		infoFromTableView.clear();
		// 首先获得系统目录
		String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		// 定位流转注册文件object.xml
		File file = new File(new File(systemHome, new StringBuilder("conf").append(java.io.File.separator).append("workflow").toString()), "object.xml");
		// 对流转注册文件进行分析
		try {
			// Same parse as init, but the folder is built from "conf", the platform separator and
			// "workflow", the same path that the writing methods use.
			SAXReader reader = new SAXReader();
			Document document = reader.read(file);
			// 逐个将object对象写入缓存
			java.util.Iterator iter = document.getRootElement().elementIterator("object");
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				WObject obj = this.createObject(element);
				// Duplicate keys are handled as in init: the first object is kept and later ones
				// are only reported.
				if (info.containsKey(obj.ikey())) {
					System.err.println(new StringBuilder("reduplicate workflow object '").append(obj.ikey()).append("' in register file.").toString());
				} else {
					info.put(obj.ikey(), obj);
					list.add(obj);
					java.util.Iterator tvIter = element.elementIterator("tableview");
					while (tvIter.hasNext()) {
						infoFromTableView.put(((Element) tvIter.next()).getTextTrim(), obj);
					}
				}
			}
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
		this.initialized = true;
	}

	/***************************************************************************
	 * 从注册文档中，创建流转对象，并加入到注册管理中
	 * 
	 * @param element
	 *            Element
	 * @throws ISystemException
	 * @return WObject
	 */
	private WObject createObject(Element element) throws ISystemException {
		// The object is created before its settings are collected so that each plug built below
		// can hold a reference to it; reload at the end fills this same instance.
		WObject obj = new WObjectImpl();
		// Collects every setting under upper-case keys (plus tableView); the map is handed to
		// obj.reload in one call at the end.
		java.util.Map temp = new java.util.HashMap();
		// 获得流转对象的标识关键字
		Attribute keyAtt = element.attribute("key");
		String key = null;
		if (keyAtt != null) {
			// A key attribute that is blank after StringTool.checkString throws here, and a
			// missing one throws at 179; either way init or reinit stops loading at this object.
			if (StringTool.checkString(keyAtt.getText()).equals("")) {
				throw new ISystemException("object key is not empty.");
			} else {
				key = StringTool.checkString(keyAtt.getText());
				temp.put("KEY", key);
			}
		} else {
			throw new ISystemException("object key is not null.");
		}
		// 获得流转对象的名称
		Attribute nameAtt = element.attribute("name");
		if (nameAtt == null) {
			// An object without a name attribute gets a fixed default display name instead of
			// failing.
			temp.put("NAME", "未命名的流转对象");
		} else {
			temp.put("NAME", StringTool.checkString(nameAtt.getText()));
		}
		// 获得流转对象的描述信息
		Attribute memoAtt = element.attribute("memo");
		if (memoAtt == null) {
			temp.put("MEMO", "");
		} else {
			temp.put("MEMO", StringTool.checkString(memoAtt.getText()));
		}
		// 设置流转对象所在的支撑系统
		Attribute supportAtt = element.attribute("support");
		if (supportAtt == null) {
			// Without a support attribute the default support system is used; a support key
			// unknown to WSupportCeneter leaves SUPPORT unset and only prints a message at 207.
			WSupport support = WSupportCeneter.getDefaultSupport();
			temp.put("SUPPORT", support);
		} else {
			String supportKey = StringTool.checkString(supportAtt.getText());
			WSupportCeneter center = WSupportCeneter.getInstance();
			WSupport support = center.getSupport(supportKey);
			if (support != null) {
				temp.put("SUPPORT", support);
			} else {
				System.out.println("workflow-object definition error: object's support system is wrong.");
			}
		}
		// 自定义视图的设置
		Element view4diyElement = element.element("view");
		// A view child element with non-blank text switches on custom view mode and supplies the
		// same text for the new, edit and view views; createWObject and updateWObject write custom
		// views in this form.
		if ((view4diyElement != null) && (!view4diyElement.getTextTrim().equals(""))) {
			temp.put("VIEW4DIY", "true");
			String view4diy = view4diyElement.getTextTrim();
			temp.put("VIEW4NEW", view4diy);
			temp.put("VIEW4EDIT", view4diy);
			temp.put("VIEW4VIEW", view4diy);
		}
		boolean view4diy = temp.containsKey("VIEW4DIY") && "true".equals(temp.get("VIEW4DIY"));
		// 对新建页面的设置
		Attribute page4neuAtt = element.attribute("page4neu");
		if (page4neuAtt != null) {
			temp.put("PAGE4NEU", StringTool.checkString(page4neuAtt.getText()));
		}
		// 对编辑页面的设置
		Attribute page4editAtt = element.attribute("page4edit");
		if (page4editAtt != null) {
			temp.put("PAGE4EDIT", StringTool.checkString(page4editAtt.getText()));
		}
		// 对查看页面的设置
		Attribute page4viewAtt = element.attribute("page4view");
		if (page4viewAtt != null) {
			temp.put("PAGE4VIEW", StringTool.checkString(page4viewAtt.getText()));
		}
		// 对新建视图的设置
		Attribute viewAtt = element.attribute("view");
		// A specific view4new, view4edit or view4view attribute takes precedence over the shared
		// view attribute, and any of them overwrites text from the view element above. Example:
		// view="v1" view4edit="v2" gives VIEW4NEW v1, VIEW4EDIT v2, VIEW4VIEW v1.
		Attribute view4new = element.attribute("view4new");
		if (view4new == null) {
			if (viewAtt != null) {
				temp.put("VIEW4NEW", StringTool.checkString(viewAtt.getText()));
			}
		} else {
			temp.put("VIEW4NEW", StringTool.checkString(view4new.getText()));
		}
		// 对编辑视图的设置
		Attribute view4edit = element.attribute("view4edit");
		if (view4edit == null) {
			if (viewAtt != null) {
				temp.put("VIEW4EDIT", StringTool.checkString(viewAtt.getText()));
			}
		} else {
			temp.put("VIEW4EDIT", StringTool.checkString(view4edit.getText()));
		}
		// 对查看视图的设置
		Attribute view4view = element.attribute("view4view");
		if (view4view == null) {
			if (viewAtt != null) {
				temp.put("VIEW4VIEW", StringTool.checkString(viewAtt.getText()));
			}
		} else {
			temp.put("VIEW4VIEW", StringTool.checkString(view4view.getText()));
		}
		// 对查询页面的设置
		Attribute view4query = element.attribute("view4query");
		// The query, pending, done, encyclic, cc and index views are optional; each missing
		// attribute is stored as an empty string.
		if (view4query == null) {
			// 可不设置
			temp.put("VIEW4QUERY", "");
		} else {
			temp.put("VIEW4QUERY", StringTool.checkString(view4query.getText()));
		}
		// 对我的申请页面的设置
		Attribute view4pending = element.attribute("view4pending");
		if (view4pending == null) {
			// 可不设置
			temp.put("VIEW4PENDING", "");
		} else {
			temp.put("VIEW4PENDING", StringTool.checkString(view4pending.getText()));
		}
		// 对申请审批完毕页面的设置
		Attribute view4done = element.attribute("view4done");
		if (view4done == null) {
			// 可不设置
			temp.put("VIEW4DONE", "");
		} else {
			temp.put("VIEW4DONE", StringTool.checkString(view4done.getText()));
		}
		// 对申请注销页面的设置
		Attribute view4encyclic = element.attribute("view4encyclic");
		if (view4encyclic == null) {
			// 可不设置
			temp.put("VIEW4ENCYCLIC", "");
		} else {
			temp.put("VIEW4ENCYCLIC", StringTool.checkString(view4encyclic.getText()));
		}
		// 对申请抄送页面的设置
		Attribute view4cc = element.attribute("view4cc");
		if (view4cc == null) {
			// 可不设置
			temp.put("VIEW4CC", "");
		} else {
			temp.put("VIEW4CC", StringTool.checkString(view4cc.getText()));
		}
		// 对申请组织页面的设置
		Attribute view4index = element.attribute("view4index");
		if (view4index == null) {
			// 可不设置
			temp.put("VIEW4INDEX", "");
		} else {
			temp.put("VIEW4INDEX", StringTool.checkString(view4index.getText()));
		}
		// JS插件的设置
		String jsurl = StringTool.checkString(element.elementText("jsurl"));
		if (!jsurl.equals("")) {
			JSCSSPlugin.setPlugin(jsurl);
		}
		// CSS插件的设置
		String cssurl = StringTool.checkString(element.elementText("cssurl"));
		if (!cssurl.equals("")) {
			JSCSSPlugin.setPlugin(cssurl);
		}
		// 表格视图
		Iterator<Element> tableviewIterator = element.elementIterator("tableview");
		if (tableviewIterator != null) {
			java.util.List tableViewList = new ArrayList();
			while (tableviewIterator.hasNext()) {
				Element tableviewElement = tableviewIterator.next();
				String viewId = tableviewElement.getTextTrim();
				if (viewId.equals("")) {
					throw new ISystemException(new StringBuilder("flow object[").append(key).append("]'s tableview is invalid.").toString());
				}
				TableView view = TableViewCenter.getInstance().getTableView(viewId);
				if (view == null) {
					throw new ISystemException(new StringBuilder("flow object[").append(key).append("]'s tableview[").append(viewId).append("] is null.").toString());
				}
				tableViewList.add(view);
			}
			temp.put("tableView", tableViewList);
		}

		// Each export2table entry needs both from and to attributes naming tables registered in
		// TableRegisterCenter; faulty entries are skipped with a message instead of failing, and
		// each kept entry is a map holding the from and to Table.
		List exporttabElement = element.elements("export2table");
		if ((exporttabElement != null) && (!exporttabElement.isEmpty())) {
			java.util.List tables = new java.util.ArrayList();
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			for (int i = 0; i < exporttabElement.size(); i++) {
				Element ele = (Element) exporttabElement.get(i);
				Attribute tbfrom = ele.attribute("from");
				Attribute tbto = ele.attribute("to");
				if ((tbfrom != null) && (tbto != null)) {
					String tbfromName = StringTool.checkString(ele.attribute("from").getValue());
					String tbtoName = StringTool.checkString(ele.attribute("to").getValue());
					if (center.containsTable(tbfromName) && center.containsTable(tbtoName)) {
						java.util.Map m = new java.util.HashMap();
						m.put("from", center.findTable(tbfromName));
						m.put("to", center.findTable(tbtoName));
						tables.add(m);
					} else {
						System.out.println("workflow-object definition error: export from-to table is wrong.");
					}
				} else {
					System.out.println("workflow-object definition error: half-baked export definition(check attribute 'from || to' out).");
				}
			}
			temp.put("EXPORTTABLES", tables);
		}
		// 获取对象发布信息
		List exportobjElement = element.elements("export2object");
		if ((exportobjElement != null) && (!exportobjElement.isEmpty())) {
			java.util.List objs = new java.util.ArrayList();
			for (int i = 0; i < exportobjElement.size(); i++) {
				Element ele = (Element) exportobjElement.get(i);
				objs.add(StringTool.checkString(ele.getText()));
			}
			temp.put("EXPORTOBJECTS", objs);
		}
		// 对象的数据存储表: the <table mode="single|multi">NAME</table> elements that
		// createWObject and updateWObject write, as TABLES entries {Table, mode, countName}.
		List tableElements = element.elements("table");
		if ((tableElements != null) && (!tableElements.isEmpty())) {
			java.util.List tables = new java.util.ArrayList();
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			for (int i = 0; i < tableElements.size(); i++) {
				Element ele = (Element) tableElements.get(i);
				String tableName = StringTool.checkString(ele.getText());
				if (center.containsTable(tableName)) {
					// Tables not registered in TableRegisterCenter are skipped with a message, so
					// TABLES can be shorter than the list of table elements; the mode is kept as
					// the attribute's string.
					tables.add(new Object[] { center.findTable(tableName), StringTool.checkString(ele.attributeValue("mode")), "" });
				} else {
					System.out.println("workflow-object definition error: table '" + tableName + "' is not registered.");
				}
			}
			temp.put("TABLES", tables);
		}
		// 插件设置，按步骤建立plug
		Map plugMap = new HashMap();
		List plugElement = element.elements("plug");
		if ((plugElement != null) && (!plugElement.isEmpty())) {
			for (int i = 0; i < plugElement.size(); i++) {
				Element ele = (Element) plugElement.get(i);
				Attribute stepA = ele.attribute("step");
				Attribute handleA = ele.attribute("handler");
				Attribute typeA = ele.attribute("type");
				if ((stepA != null) && (handleA != null)) {
					java.util.Map m = new java.util.HashMap();
					m.put("SID", stepA.getStringValue());
					m.put("HANDLER", handleA.getStringValue());
					// The plug receives this very object, which is only filled by reload at 424,
					// so the plug sees the object's final settings.
					m.put("WOBJECT", obj);

					if (typeA != null) {
						m.put("TYPE", typeA.getStringValue());
					}
					WPlug plug = new WPlugImpl();
					plug.reload(m);

					plugMap.put(stepA.getStringValue(), plug);
				}
			}
		}
		temp.put("PLUGMAP", plugMap);
		// 获取流转对象EVENT HANDLE
		Element evtElement = element.element("eventhandler");
		// The eventhandler text is stored only when the element exists; otherwise EVENTHANDLE is
		// absent from the settings.
		if (evtElement != null) {
			temp.put("EVENTHANDLE", StringTool.checkString(evtElement.getText()));
		}
		// reload
		obj.reload(temp);
		// 返回
		return obj;
	}

	/***************************************************************************
	 * 列出所有流转对象
	 * 
	 * @return
	 */
	public synchronized java.util.List getAllWObjectList() {
		// Returns a new list holding the same objects, so callers can reorder or shrink it without
		// touching the registry order.
		return new java.util.ArrayList(this.list);
	}

	/***************************************************************************
	 * 在某个支撑系统下的对象
	 * 
	 * @param supportKey
	 *            String
	 * @return List
	 */
	public synchronized java.util.List getWObjectInSupport(String supportKey) {
		// Returns a new list of the objects whose support key equals supportKey exactly, in
		// registry order; it is empty when nothing matches.
		java.util.List olist = new java.util.ArrayList();
		// 过滤空列表
		if ((this.list == null) || (this.list.isEmpty())) {
			return olist;
		}
		for (int i = 0; i < list.size(); i++) {
			WObject obj = (WObject) this.list.get(i);
			// 比较支撑系统是否一致
			if (obj.isupport().ikey().equals(supportKey)) {
				olist.add(obj);
			}
		}
		return olist;
	}

	/**
	 * 获得所有的存档的流转对象记录，以Map形式返回
	 * 
	 * @return java.util.Map
	 */
	public synchronized java.util.Map getAllWObjectMap() {
		// A shallow copy: the map can be changed freely, but its values are the cached objects
		// themselves.
		java.util.Map rnt = new java.util.HashMap(this.info);
		return rnt;
	}

	/***************************************************************************
	 * 通过关键字检索流转对象
	 * 
	 * @param key
	 *            String
	 * @throws WorkflowException
	 * @return WObject
	 */
	public synchronized WObject findWObject(String key) throws WorkflowException {
		// 判断是否存在
		if (!info.containsKey(key)) {
			// An unknown key throws instead of returning null; containsWObject is the non-throwing
			// check.
			throw new WorkflowException(new StringBuilder("not register wobject '").append(key).append("'.").toString());
		}
		// Returns a new WObjectImpl reloaded from the cached object's resource rather than the
		// cached instance itself.
		WObject temp = new WObjectImpl();
		temp.reload(((WObject) info.get(key)).getResource());
		return temp;
	}

	/***************************************************************************
	 * 通过表格视图检索流转对象
	 * 
	 * @param tableViewID
	 *            String
	 * @throws WorkflowException
	 * @return WObject
	 */
	public synchronized WObject findWObjectFromTableView(String tableViewID) throws WorkflowException {
		// 判断是否存在
		if (!infoFromTableView.containsKey(tableViewID)) {
			throw new WorkflowException(new StringBuilder("not register wobject from tableview '").append(tableViewID).append("'.").toString());
		}
		// Unlike findWObject, this returns the cached instance itself, the one indexed by init or
		// reinit.
		return (WObject) infoFromTableView.get(tableViewID);
	}

	/***************************************************************************
	 * 判断流转对象是否已经存在
	 * 
	 * @param key
	 *            String
	 * @return boolean
	 */
	public synchronized boolean containsWObject(String key) {
		// The key is normalized with StringTool.checkString before lookup, while findWObject looks
		// up the key exactly as given.
		return this.info.containsKey(StringTool.checkString(key));
	}

	/**
	 * 在注册表中添加一个流转对象的元素
	 * 
	 * @param obj
	 *            WObject
	 * @throws WorkflowException
	 */
	public synchronized void createWObject(WObject obj) throws WorkflowException {
		// The duplicate check at 529 uses the in-memory cache, not the file, so it relies on the
		// last init or reinit having read the current file.
		if (obj == null) {
			throw new WorkflowException("can't create NULL object in register.");
		}
		// 判断是否已经存在
		if (this.info.containsKey(obj.ikey())) {
			throw new WorkflowException(new StringBuilder("wobject '").append(obj.ikey()).append("' exites in register.").toString());
		}
		// 首先获取根节点
		Element root = this.getObjectRootElement();
		// 在根节点下加入object节点
		Element element = root.addElement("object");
		element.addAttribute("name", obj.iname());
		element.addAttribute("key", obj.ikey());
		element.addAttribute("memo", obj.imemo());
		element.addAttribute("support", obj.isupport().ikey());
		// Outside custom view mode only non-empty view attributes are written. In custom view mode
		// only a view element with iview4new as CDATA is written, which createObject reads back as
		// VIEW4DIY with that text for new, edit and view.
		if (!obj.iview4diy()) {
			if (!obj.iview4new().equals("")) {
				element.addAttribute("view4new", obj.iview4new());
			}
			if (!obj.iview4edit().equals("")) {
				element.addAttribute("view4edit", obj.iview4edit());
			}
			if (!obj.iview4view().equals("")) {
				element.addAttribute("view4view", obj.iview4view());
			}
			if (!obj.iview4query().equals("")) {
				element.addAttribute("view4query", obj.iview4query());
			}
			if (!obj.iview4pending().equals("")) {
				element.addAttribute("view4pending", obj.iview4pending());
			}
			if (!obj.iview4done().equals("")) {
				element.addAttribute("view4done", obj.iview4done());
			}
			if (!obj.iview4encyclic().equals("")) {
				element.addAttribute("view4encyclic", obj.iview4encyclic());
			}
			if (!obj.iview4cc().equals("")) {
				element.addAttribute("view4cc", obj.iview4cc());
			}
			if (!obj.iview4index().equals("")) {
				element.addAttribute("view4index", obj.iview4index());
			}
		} else {
			Element viewelement = element.addElement("view");
			viewelement.addCDATA(obj.iview4new());
		}
		// 支持多表情形
		java.util.List list = obj.itables();
		if ((list != null) && (!list.isEmpty())) {
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				Element tableelement = element.addElement("table");
				// handleTable 0 is written as mode single and 1 as multi; any other value leaves
				// the table element without a mode. The element text is the table name that
				// createObject looks up again.
				if (obj.handleTable(table) == 0) {
					tableelement.addAttribute("mode", "single");
				} else if (obj.handleTable(table) == 1) {
					tableelement.addAttribute("mode", "multi");
				}
				tableelement.setText(table.getName());
			}
		}
		// The eventhandler element is written only for a non-blank handler, matching createObject,
		// which reads it only when present.
		if (!StringTool.checkString(obj.ieventhandler()).equals("")) {
			Element evtelement = element.addElement("eventhandler");
			evtelement.setText(obj.ieventhandler());
		}
		// 修改元素
		this.setObjectElement(element.getDocument());
		// 对新增表格需要逐一在数据库中建立，失败时删除对象的所有表
		if ((list != null) && (!list.isEmpty())) {
			// object.xml has already been written at this point. If creating a table fails, the
			// entry is removed from object.xml again, all tables of the object are dropped and the
			// error is rethrown before registration and reinit.
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				try {
					this.createTable4DB(table);
				} catch (WorkflowException ex) {
					// root and element belong to the same parsed document, so removing the element
					// and writing the document takes the object out of object.xml again before its
					// tables are dropped.
					root.remove(element);
					this.setObjectElement(root.getDocument());
					this.dropAllTable4DB(obj);
					throw ex;
				}
			}
			// 将表注册到TableRegisterCenter
			TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				try {
					// 注册入缓存与数据库
					tableRegister.setTable(table, new StringBuilder("app_").append(obj.ikey().toLowerCase()).append(".table").toString());
				} catch (Exception ex) {
					// The underlying exception is not attached here; object.xml and the tables
					// created above stay in place, and reinit is not reached.
					throw new WorkflowException("create object'table in table-register error.");
				}
			}
		}
		// 重新加载
		this.reinit();
	}

	/**
	 * 在注册表中更新一个流转对象的元素
	 * 
	 * @param obj
	 *            WObject
	 * @throws WorkflowException
	 */
	public synchronized void updateWObject(WObject obj) throws WorkflowException {
		// The object's existing element comes from a fresh parse by getObjectElement, so all edits
		// below apply to that document until setObjectElement writes it.
		if (obj == null) {
			throw new WorkflowException("can't update NULL object in register.");
		}
		// 首先获取对用的节点
		Element element = this.getObjectElement(obj.ikey());
		// Child nodes and the view attributes are cleared, and the other attributes stay.
		// addAttribute replaces an attribute with the same name. The custom view mode writes only
		// the view element, so there the query to index views keep their attributes.
		element.clearContent();
		// With the ten names here, i runs 0..3 in custom view mode (view, view4new, view4edit,
		// view4view) and 0..9 otherwise.
		String[] views = { "view", "view4new", "view4edit", "view4view", "view4query", "view4pending", "view4done", "view4encyclic", "view4cc", "view4index" };
		for (int i = 0; i < (obj.iview4diy() ? 4 : views.length); i++) {
			Attribute a = element.attribute(views[i]);
			if (a != null) {
				element.remove(a);
			}
		}
		// addAttribute replaces these four attributes in place, so they keep their position in the
		// element.
		element.addAttribute("name", obj.iname());
		element.addAttribute("key", obj.ikey());
		element.addAttribute("memo", obj.imemo());
		element.addAttribute("support", obj.isupport().ikey());
		if (!obj.iview4diy()) {
			if (!obj.iview4new().equals("")) {
				element.addAttribute("view4new", obj.iview4new());
			}
			if (!obj.iview4edit().equals("")) {
				element.addAttribute("view4edit", obj.iview4edit());
			}
			if (!obj.iview4view().equals("")) {
				element.addAttribute("view4view", obj.iview4view());
			}
			if (!obj.iview4query().equals("")) {
				element.addAttribute("view4query", obj.iview4query());
			}
			if (!obj.iview4pending().equals("")) {
				element.addAttribute("view4pending", obj.iview4pending());
			}
			if (!obj.iview4done().equals("")) {
				element.addAttribute("view4done", obj.iview4done());
			}
			if (!obj.iview4encyclic().equals("")) {
				element.addAttribute("view4encyclic", obj.iview4encyclic());
			}
			if (!obj.iview4cc().equals("")) {
				element.addAttribute("view4cc", obj.iview4cc());
			}
			if (!obj.iview4index().equals("")) {
				element.addAttribute("view4index", obj.iview4index());
			}
		} else {
			Element viewelement = element.addElement("view");
			viewelement.addCDATA(obj.iview4new());
		}
		// 多表情形
		java.util.List list = obj.itables();
		if ((list != null) && (!list.isEmpty())) {
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				Element tableelement = element.addElement("table");
				// Table entries are rebuilt from itables with the same mode mapping as
				// createWObject: 0 single, 1 multi.
				if (obj.handleTable(table) == 0) {
					tableelement.addAttribute("mode", "single");
				} else if (obj.handleTable(table) == 1) {
					tableelement.addAttribute("mode", "multi");
				}
				tableelement.setText(table.getName());
			}
		}
		if (!StringTool.checkString(obj.ieventhandler()).equals("")) {
			Element evtelement = element.addElement("eventhandler");
			evtelement.setText(obj.ieventhandler());
		}
		// 修改元素
		this.setObjectElement(element.getDocument());
		// 对更新的表格需要更新到数据库
		if ((list != null) && (!list.isEmpty())) {
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				try {
					// Each table is rebuilt through TableBuilder; the first failure is rethrown
					// unchanged after object.xml has already been rewritten.
					this.updateTable4DB(table);
				} catch (WorkflowException ex) {
					throw ex;
				}
			}
			// 将表注册到TableRegisterCenter，如果表存在，则只需要更新结构
			TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				try {
					// A table name already in the registry is reset, otherwise it is added, both
					// under app_<lower-case key>.table, as createWObject uses.
					if (tableRegister.containsTable(table.getName())) {
						tableRegister.resetTable(table, new StringBuilder("app_").append(obj.ikey().toLowerCase()).append(".table").toString());
					} else {
						tableRegister.setTable(table, new StringBuilder("app_").append(obj.ikey().toLowerCase()).append(".table").toString());
					}
				} catch (Exception ex) {
					throw new WorkflowException("update object'table in table-register error.");
				}
			}
		}
		// 重新加载
		this.reinit();
	}

	/**
	 * 通过关键字搜索，并在注册表中删除一个流转对象元素
	 * 
	 * @param obj
	 *            WObject
	 * @throws WorkflowException
	 */
	public synchronized void removeWObject(WObject obj) throws WorkflowException {
		// 首先获取对用的节点
		if (obj == null) {
			throw new WorkflowException("can't remove NULL object in register.");
		}
		// The element comes from a fresh parse; its owning document is the one rewritten at 749.
		Element element = this.getObjectElement(obj.ikey());
		// 在文档中取消节点
		Document doc = element.getDocument();
		// Removing the element from the root and writing the document takes the object out of
		// object.xml before any table is dropped.
		doc.getRootElement().remove(element);
		// 修改元素
		this.setObjectElement(doc);
		// 删除表
		java.util.List list = obj.itables();
		// Only objects with tables touch the database; dropAllTable4DB also deletes the object's
		// ISYS_OBJECT row and relation rows before the tables are unregistered.
		if ((list != null) && (!list.isEmpty())) {
			// 删除所有的数据及表
			this.dropAllTable4DB(obj);
			// 从TableRegisterCenter注销
			TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
			for (int i = 0; i < list.size(); i++) {
				Table table = (Table) list.get(i);
				try {
					// Only tables still present in TableRegisterCenter are removed, so a table
					// missing from the registry does not stop the rest.
					if (tableRegister.containsTable(table.getName())) {
						tableRegister.removeTable(table.getName());
					}
				} catch (Exception ex) {
					throw new WorkflowException(new StringBuilder("remove object['").append(obj.iname()).append("'] error.").toString());
				}
			}
		}
		// 重新加载
		this.reinit();
	}

	/***************************************************************************
	 * 通过关键字检索对应的节点
	 * 
	 * @param key
	 *            String
	 * @return Element
	 */
	public synchronized Element getObjectElement(String key) {
		// 首先获得系统目录
		String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		// 定位流转注册文件object.xml
		File file = new File(new File(systemHome, new StringBuilder("conf").append(java.io.File.separator).append("workflow").toString()), "object.xml");
		// 对流转注册文件进行分析
		Element element = null;
		// The file is parsed anew on each call, and the first object whose normalized key equals
		// key is returned; the result is null when nothing matches or parsing fails. Each result
		// belongs to its own document, so changes reach the file only through setObjectElement.
		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(file);
			// 逐个比较object节点的关键字
			java.util.Iterator iter = document.getRootElement().elementIterator("object");
			while (iter.hasNext()) {
				Element candidate = (Element) iter.next();
				Attribute keyAtt = candidate.attribute("key");
				if ((keyAtt != null) && (StringTool.checkString(keyAtt.getText()).equals(key))) {
					element = candidate;
					break;
				}
			}
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
		// 返回
		return element;
	}

	/***************************************************************************
	 * 获取根节点
	 * 
	 * @return Element
	 */
	private Element getObjectRootElement() {
		// 首先获得系统目录
		String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		// 定位流转注册文件object.xml
		File file = new File(new File(systemHome, new StringBuilder("conf").append(java.io.File.separator).append("workflow").toString()), "object.xml");
		// 对流转注册文件进行分析
		Element root = null;
		// On a parse failure the exception goes to ISystem.catchException and null is returned.
		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(file);
			root = document.getRootElement();
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
		// 返回
		return root;
	}

	/***************************************************************************
	 * 修改/加入节点
	 * 
	 * @param document
	 *            Document
	 * @throws WorkflowException
	 */
	public synchronized void setObjectElement(Document document) throws WorkflowException {
		// 首先获得系统目录
		String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		// 定位流转注册文件object.xml
		File file = new File(new File(systemHome, new StringBuilder("conf").append(java.io.File.separator).append("workflow").toString()), "object.xml");
		// The whole object.xml is replaced by the given document.
		this.writeXML(file, document);
	}

	private boolean writeXML(File file, Document document) throws WorkflowException {
		XMLWriter writer = null;
		boolean rnt = false;
		try {
			// FileOutputStream truncates object.xml before writing, and the writer uses the
			// configured charset and the pretty-print format set up in the constructor.
			writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file), this.encoding), this.format);
			writer.write(document);
		} catch (Exception ex) {
			// Any write failure is wrapped with its cause in a WorkflowException, which the
			// editing methods pass on to their callers.
			throw new WorkflowException("write object.xml error.", ex);
		} finally {
			if (writer != null) {
				try {
					// A failure while closing is only printed, so it does not hide the result of
					// the write.
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			}
			// Whenever the method returns normally it returns true; failures surface only as the
			// exception thrown at 851.
			rnt = true;
		}
		return rnt;
	}

	/**
	 * 将文档中的内容与已有的对象设置进行同步处理
	 * 
	 * @param inputstream
	 *            InputStream
	 * @return int
	 */
	public synchronized int synObject4XML(InputStream inputstream) {
		// Returns 0 only when a new object was appended; updating an existing object, a document
		// without an object element, or any exception leaves -1.
		int rnt = -1;
		try {
			SAXReader reader = new SAXReader();
			// The uploaded document is parsed with external general and parameter entities and
			// loading of external DTDs turned off.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The stream is decoded with the configured charset, and the reader is given the same
			// encoding.
			InputStreamReader utf8In = new InputStreamReader(new BufferedInputStream(inputstream), this.encoding);
			reader.setEncoding(this.encoding);

			Document document = reader.read(utf8In);
			// Only the first object element and the first tableinfo element under the root are
			// used.
			Element objElement = document.getRootElement().element("object");
			Element tabElement = document.getRootElement().element("tableinfo");
			// Tables are handled before the object, so that when reinit runs createObject the
			// object's table elements find their tables registered.
			if (tabElement != null) {
				List list = tabElement.elements("table");
				if (list != null && !list.isEmpty()) {

					TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
					for (int i = 0; i < list.size(); i++) {
						Element ele = (Element) list.get(i);
						String tableName = StringTool.checkString(ele.attributeValue("name"));
						// A table new to the registry is registered under document.table and then
						// created in the database; an already registered one is only reset in the
						// registry, and its database table is not rebuilt here.
						Table tab = TableRegisterCenter.translate(ele);
						if (!tableRegister.containsTable(tableName)) {
							tableRegister.setTable(tab, "document.table");
							this.createTable4DB(tab);
						} else {
							tableRegister.resetTable(tab, "document.table");
						}
					}

				}

			}

			if (objElement != null) {
				// 判断是否存在
				String key = objElement.attributeValue("key");
				// 首先获得系统目录
				String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
				// 定位流转注册文件object.xml
				File file = new File(new File(systemHome, new StringBuilder("conf").append(java.io.File.separator).append("workflow").toString()), "object.xml");
				// For a key already cached, only the view element is replaced, and only when both
				// the stored object and the incoming one have one; in every other case nothing is
				// written.
				if (info.containsKey(key)) {
					Element ele = this.getObjectElement(key);

					if (ele.element("view") == null || objElement.element("view") == null) {
					} else {
						// The old view element is removed and a new one holding the incoming view
						// text as CDATA is added.
						ele.remove(ele.element("view"));

						CDATA viewData = DocumentHelper.createCDATA(objElement.elementText("view"));
						Element viewElement = DocumentHelper.createElement("view");
						viewElement.add(viewData);

						ele.add(viewElement);

						// ele belongs to the document parsed by getObjectElement, so writing that
						// document saves the whole file with the new view.
						writeXML(file, ele.getDocument());
					}

				} else {
					// For a new key the file is read again with the same reader, and all content
					// of the incoming root, tableinfo included, is appended to the root of
					// object.xml; init and reinit read only its object elements.
					Document objDocument = reader.read(file);
					objDocument.getRootElement().appendContent(document.getRootElement());
					writeXML(file, objDocument);
					rnt = 0;
				}
				// reinit runs in both branches, so the caches follow the file even when nothing
				// was written.
				this.reinit();
			}
		} catch (Exception ex) {
			// Errors are only printed; the caller sees them as the -1 result.
			ex.printStackTrace(System.out);
		}
		return rnt;
	}

	/***************************************************************************
	 * 独立建立所需表格,用于表格创建和修改
	 * 
	 * @param table
	 *            Table
	 * @throws WorkflowException
	 */
	private void createTable4DB(Table table) throws WorkflowException {
		// 获取数据库连接
		SystemDataSource source = SystemDataSource.getInstance();
		// The table is built and committed on one connection; on failure the connection is rolled
		// back and the cause is wrapped.
		Connection conn = null;
		try {
			conn = source.getConnection();
			// 建立TABLE构造器
			TableBuilder tableBuilder = new TableBuilder();
			tableBuilder.build(table, conn);
			conn.commit();
		} catch (Exception ex) {
			try {
				conn.rollback();
			} catch (Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			throw new WorkflowException("create object's table error.", ex);
		} finally {
			// The connection is closed in every case, after either commit or rollback.
			SystemDataSource.closeConnection(conn);
		}
	}

	/***************************************************************************
	 * 独立更新所需表格,用于表格创建和修改
	 * 
	 * @param table
	 *            Table
	 * @throws WorkflowException
	 */
	private void updateTable4DB(Table table) throws WorkflowException {
		// 获取数据库连接
		SystemDataSource source = SystemDataSource.getInstance();
		Connection conn = null;
		try {
			conn = source.getConnection();
			// 建立TABLE构造器
			TableBuilder tableBuilder = new TableBuilder();
			// Same TableBuilder call as createTable4DB, but without a commit or rollback here;
			// failures are only wrapped.
			tableBuilder.build(table, conn);
		} catch (Exception ex) {
			throw new WorkflowException("update object's table error.", ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
	}

	/***************************************************************************
	 * 独立删除对象的所有表及数据库和AnnexTable中数据
	 * 
	 * @param obj
	 *            WObject
	 * @throws WorkflowException
	 */
	private void dropAllTable4DB(WObject obj) throws WorkflowException {
		java.util.List list = obj.itables();
		// Objects without tables return at once, so their ISYS_OBJECT row is not deleted here.
		if ((list == null) || (list.isEmpty())) {
			return;
		}
		// 获取数据库连接
		SystemDataSource source = SystemDataSource.getInstance();
		Connection conn = null;
		try {
			conn = source.getConnection();
			DataTrimmer trimmer = new DataTrimmer(conn);
			if ((list != null) && (!list.isEmpty())) {
				// 建立TABLE构造器
				TableBuilder tableBuilder = new TableBuilder();
				for (int i = 0; i < list.size(); i++) {
					Table table = (Table) list.get(i);
					// Tables missing from the database are skipped, so a partly created object can
					// still be dropped.
					if (trimmer.exitsTable(table.getName())) {
						// 按照table查询需要删除的数据
						String sql = new StringBuilder("SELECT * FROM ").append(table.getName()).toString();
						// The rows are read before the table is destroyed because their primary
						// keys are still needed afterwards to delete attachments.
						List items = trimmer.searchMultiData(sql);
						// 删除table
						tableBuilder.destory(table, conn);
						// 将数据相关的附件全部删除，若此步出现错误，则整个执行rollback
						AnnexTool tool = new AnnexTool(conn);
						for (int j = 0; j < items.size(); j++) {
							Map item = (Map) items.get(j);
							// The value of the first primary-key column, cast to String,
							// identifies each row's attachments together with the table name.
							String pkid = (String) item.get(table.getPrimaryKey()[0]);
							tool.deleteAnnex(pkid, table.getName());
						}
						// 删除所有的关联
						PreparedStatement relationStatement = conn.prepareStatement("DELETE FROM ISYS_OBJECT_RELATION WHERE OBJ_TABLE = ?");
						try {
							relationStatement.setString(1, table.getName());
							relationStatement.executeUpdate();
						} finally {
							relationStatement.close();
						}
					}
				}
				// 删除object记录
				PreparedStatement objectStatement = conn.prepareStatement("DELETE FROM ISYS_OBJECT WHERE OBJ_KEY = ?");
				try {
					objectStatement.setString(1, obj.ikey());
					objectStatement.executeUpdate();
				} finally {
					objectStatement.close();
				}
				// One commit after every table; any exception before it leads to the rollback at
				// 1053 and a wrapped WorkflowException.
				conn.commit();
			}
		} catch (Exception ex) {
			try {
				// A rollback failure is only reported, so the original cause is still the one
				// thrown.
				conn.rollback();
			} catch (Exception ex1) {
				ISystem.catchException(ex1);
			}
			throw new WorkflowException("drop objec all table from database error", ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
	}
}
