/*
 * Keeps an in-memory registry of the query definitions found in every .queryO XML file under the
 * system home's conf/queryO folder, and edits those files on request. init rebuilds three
 * structures that must stay in step: info maps each query id to its parsed ObjectQuery, list holds
 * the queries in load order, and fileMap maps each id to the path of the file that defined it.
 * initObjectQuery turns one query element into an ObjectQuery, resolving its data object through
 * WObjectRegister and its columns through TableRegisterCenter. add, update and remove rewrite a
 * file through writeXML and then refresh memory, and each reload stamps the file's lastModified in
 * QueryOFiles so QueryOTimer can tell changed files from loaded ones.
 */
package jt.classic.system.objectquery;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.objectquery.impl.ObjectQueryImpl;
import jt.classic.system.objectquery.impl.ObjectQueryItemImpl;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WObjectRegister;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * 数据查询登记器.
 * <p>
 * 提供对数据查询进行管理的增、删、改、查功能.
 */
public final class ObjectQueryRegister {
  /**
   * Single shared instance, created on the first getInstance call.
   */
  private static ObjectQueryRegister register;
  /**  全部数据查询类   */
  private List list;
  /** 文件保存Map   */
  private Map fileMap;
  /** 信息备份Map   */
  private Map info;
  /** 输出默认Encoding   */
  private String encoding = (String)XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
  /** 输出Format   */
  private OutputFormat format;

  /** 初始化构造函数.   */
  private ObjectQueryRegister(){
    info = new HashMap();
    fileMap = new HashMap();
    list = new ArrayList();
    // Format used by writeXML on every rewrite: encoding from XSYSTEM_CHARSETNAME, XML declaration
    // kept, newlines on.
    format = OutputFormat.createPrettyPrint();
    format.setEncoding(this.encoding);
    format.setSuppressDeclaration(false);
    format.setIndent(true);
    // Runs after setIndent(true), so the one-space indent replaces the default indent that call
    // sets.
    format.setIndent(" ");
    format.setNewlines(true);
  }

  /** 取得本类唯一实例.
   *
   * @return 本类唯一实例
   */
  public synchronized static ObjectQueryRegister getInstance() {
    // The method is static synchronized, so two threads making the first call cannot build two
    // instances.
    if (register == null) {
      register = new ObjectQueryRegister();
    }
    return register;
  }

  /** 取得数据初始化.   */
  public synchronized void init(){
    // Clearing first lets init run again as a full reload from disk, dropping queries from files
    // that no longer exist.
    if (!info.isEmpty()) {
      info.clear();
    }
    if (!list.isEmpty()) {
      list.clear();
    }
    if (!fileMap.isEmpty()) {
      fileMap.clear();
    }
    String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
    File folder = new File(systemHome,"conf" + File.separator + "queryO");
    // A missing folder leaves the registry empty and raises no error.
    if (folder.isDirectory()) {
      File[] files = folder.listFiles(new QueryOFileFilter());
      if (files != null && files.length > 0) {
        QueryOFiles qof = QueryOFiles.getInstance();
        for(int i = 0; i < files.length; i++) {
          // Each file has its own try block, so a file that fails to parse is only logged and the
          // remaining files still load.
          try {
            SAXReader reader = new SAXReader();
            Document document = reader.read(files[i]);
            Iterator iter = document.getRootElement().elementIterator("query");
            while(iter.hasNext()) {
              Element element = (Element)iter.next();
              ObjectQuery query = initObjectQuery(element);
              info.put(query.id(), query);
              list.add(query);
              // update and remove use this path to know which file to read and rewrite for a given
              // id.
              fileMap.put(query.id(), files[i].getPath());
            }
            // The stamp is written only after the whole file loaded; a file that throws earlier
            // has no stamp, so QueryOTimer reads 0 for it and calls recallQueryFile again on later
            // ticks.
            qof.setQueryFileLastModified(files[i].getName(), files[i].lastModified());
          }catch(Exception ex) {
            ISystem.catchException(this, ex);
          }
        }
      }
    }
  }
  /** 重新加载一个事物定义文件.
  * @param file XML文档
  */
  public synchronized void recallQueryFile(File file){
    // Re-parses one file and merges its queries into memory: each query overwrites the info and
    // fileMap entries for its id, replaces the matching list entry in place so list order is kept,
    // or is appended if its id is new.
    try {
      SAXReader reader = new SAXReader();
      Document document = reader.read(file);
      Iterator iter = document.getRootElement().elementIterator("query");
      while(iter.hasNext()) {
        Element element = (Element)iter.next();
        ObjectQuery query = initObjectQuery(element);
        info.put(query.id(), query);
        fileMap.put(query.id(), file.getPath());
        boolean found = false;
        if (list != null && !list.isEmpty()) {
          // The loop does not stop at the first hit, so every list entry with this id is replaced.
          for (int i = 0; i < list.size(); i++) {
            ObjectQuery temp = (ObjectQuery)list.get(i);
            if (temp.id().equals(query.id())) {
              list.set(i, query);
              found = true;
            }
          }
        }
        // 新增的查询定义加入列表
        if (!found) {
          list.add(query);
        }
      }
      // Stamping the current lastModified stops QueryOTimer from reloading this file again until
      // its timestamp changes.
      QueryOFiles qof = QueryOFiles.getInstance();
      qof.setQueryFileLastModified(file.getName(), file.lastModified());
    }catch(Exception ex) {
      ISystem.catchException(this, ex);
    }
  }

  /**
   * Builds one ObjectQuery from a query element by filling its resource map with text fields, the
   * resolved data object, permission strings, handle flags and three item lists, then calling
   * reload. A failed object or column lookup is logged and the affected entry is left unset or
   * null, so a partly resolved query is still returned.
   */
  private ObjectQuery initObjectQuery(Element element) {
    ObjectQuery query = new ObjectQueryImpl();
    String id = element.attributeValue("ID");
    String name = StringTool.checkString(element.elementText("name"));
    String object = StringTool.checkString(element.elementText("object"));
    String desc = StringTool.checkString(element.elementText("desc"));
    String jsurl = StringTool.checkString(element.elementText("jsurl"));
    String cssurl = StringTool.checkString(element.elementText("cssurl"));
    String queryurl = StringTool.checkString(element.elementText("queryurl"));
    String resulturl = StringTool.checkString(element.elementText("resulturl"));
    // session and showchk pass "0" as checkString's second argument, and export passes "".
    String session = StringTool.checkString(element.elementText("session"),"0");
    String showchk = StringTool.checkString(element.elementText("showchk"),"0");
    String createstime = StringTool.checkString(element.elementText("createstime"));
    String createetime = StringTool.checkString(element.elementText("createetime"));
    String defaultlist = StringTool.checkString(element.elementText("defaultlist"));
    String export = StringTool.checkString(element.elementText("export"),"");
    query.getResource().put("id", id);
    query.getResource().put("jsurl",jsurl);
    query.getResource().put("cssurl",cssurl);
    query.getResource().put("name",name);
    query.getResource().put("desc",desc);
    query.getResource().put("queryurl", queryurl);
    query.getResource().put("resulturl",resulturl);
    query.getResource().put("session",session);
    query.getResource().put("showchk",showchk);
    query.getResource().put("createstime",createstime);
    query.getResource().put("createetime",createetime);
    query.getResource().put("defaultlist",defaultlist);
    query.getResource().put("export",export);
    try {
      // If the object lookup throws, the "object" key is never set and the query is still built.
      WObjectRegister register = WObjectRegister.getInstance();
      WObject obj = register.findWObject(object);
      query.getResource().put("object", obj);
    }catch(Exception ex) {
      ISystem.catchException(this,ex);
    }
    // 解析后设置到对象的权限范围中
    Element purviewItem = element.element("purview-item");
    // With no purview-item element, all three permission keys are stored as empty strings.
    String purview = "";
    String purviewname = "";
    String purviewstring = "";
    if (purviewItem != null) {
      Iterator purviewitems = purviewItem.elementIterator("item");
      while(purviewitems.hasNext()) {
        Element itemElement = (Element)purviewitems.next();
        String pid = StringTool.checkString(itemElement.attributeValue("id"));
        String pname = StringTool.checkString(itemElement.attributeValue("name"));
        String ptype = StringTool.checkString(itemElement.attributeValue("type"));
        // For items (r1, Admin, role) and (u9, Ops, user) the loop builds purview
        // "r1,role;u9,user;", purviewstring "r1,Admin,role;u9,Ops,user;" and purviewname
        // "Admin(角色),Ops(用户),".
        purview += pid + "," + ptype + ";";
        purviewstring += pid + "," + pname + "," + ptype + ";";
        purviewname += pname;
        // Type must match exactly: "role", "group" and "user" get a label suffix, and any other
        // type gets only the separating comma.
        if (ptype.equals("role")) {
          purviewname += "(角色),";
        }else if (ptype.equals("group")) {
          purviewname += "(组),";
        }else if (ptype.equals("user")) {
          purviewname += "(用户),";
        }else {
          purviewname += ",";
        }
      }
      // Drops the trailing separator the loop always leaves, giving "r1,role;u9,user" and
      // "Admin(角色),Ops(用户)" in the example above.
      if (purview.length() > 0) {
        purview = purview.substring(0,purview.length()-1);
      }
      if (purviewstring.length() > 0) {
        purviewstring = purviewstring.substring(0,purviewstring.length()-1);
      }
      if (purviewname.length() > 0) {
        purviewname = purviewname.substring(0,purviewname.length()-1);
      }
    }
    query.getResource().put("purview",purview);
    query.getResource().put("purviewname",purviewname);
    query.getResource().put("purviewstring",purviewstring);
    Element handleItem = element.element("handle-item");
    if (handleItem != null) {
      // Each flag passes "no" as checkString's second argument; handleMap is put only when
      // handle-item exists, so otherwise the query has no "handleMap" key.
      String insert = StringTool.checkString(handleItem.elementText("insert"),"no");
      String view = StringTool.checkString(handleItem.elementText("view"),"no");
      String update = StringTool.checkString(handleItem.elementText("update"),"no");
      String delete = StringTool.checkString(handleItem.elementText("delete"),"no");
      String purview1 = StringTool.checkString(handleItem.elementText("purview"), "no");
      String export1 = StringTool.checkString(handleItem.elementText("export"), "no");
      String copy = StringTool.checkString(handleItem.elementText("copy"), "no");
      Map handleMap = new HashMap();
      handleMap.put("insert", insert);
      handleMap.put("view", view);
      handleMap.put("update", update);
      handleMap.put("delete", delete);
      handleMap.put("purview",purview1);
      handleMap.put("export",export1);
      handleMap.put("copy",copy);
      query.getResource().put("handleMap", handleMap);
    }
    // 解析查询字段
    Element queryItem = element.element("query-item");
    if (queryItem != null) {
      Iterator queryitems = queryItem.elementIterator("item");
      List queryitemlist = new ArrayList();
      TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
      while(queryitems.hasNext()) {
        ObjectQueryItem item = new ObjectQueryItemImpl();
        Element itemElement = (Element)queryitems.next();
        String tableName = StringTool.checkString(itemElement.attributeValue("tableName"));
        String columnName = StringTool.checkString(itemElement.attributeValue("name"));
        // Any exception from table.column, including a NullPointerException when findTable returns
        // null, is logged and the item is still added with a null column.
        Table table = tableRegister.findTable(tableName);
        Column column = null;
        try {
          column = table.column(columnName);
        }catch(Exception ex) {
          ISystem.catchException(this,ex);
        }
        item.getResource().put("fieldName", columnName);
        item.getResource().put("column", column);
        item.getResource().put("class", StringTool.checkString(itemElement.attributeValue("class")));
        item.getResource().put("label", StringTool.checkString(itemElement.attributeValue("label")));
        item.getResource().put("type", StringTool.checkString(itemElement.attributeValue("type")));
        item.getResource().put("param", StringTool.checkString(itemElement.attributeValue("param")));
        item.getResource().put("mode", StringTool.checkString(itemElement.attributeValue("mode")));
        item.getResource().put("pointId", StringTool.checkString(itemElement.attributeValue("pointId")));
        item.getResource().put("pointName", StringTool.checkString(itemElement.attributeValue("pointName")));
        item.getResource().put("need", StringTool.checkString(itemElement.attributeValue("need")));
        item.getResource().put("idx", StringTool.checkString(itemElement.attributeValue("idx")));
        item.reload(null);
        queryitemlist.add(item);
      }
      ItemComparator comp = new ItemComparator();
      // Items are ordered by their idx attribute as text, so "10" sorts before "2" and a blank idx
      // sorts before any other value.
      Collections.sort(queryitemlist, comp);
      query.getResource().put("querylist", queryitemlist);
    }
    // 解析显示字段
    Element resultItem = element.element("result-item");
    if (resultItem != null) {
      Iterator resultitems = resultItem.elementIterator("item");
      TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
      List viewitemlist = new ArrayList();
      while(resultitems.hasNext()) {
          ObjectQueryItem item = new ObjectQueryItemImpl();
          Element itemElement = (Element)resultitems.next();
          String tableName = StringTool.checkString(itemElement.attributeValue("tableName"));
          String columnName = StringTool.checkString(itemElement.attributeValue("name"));
          String alien = StringTool.checkString(itemElement.attributeValue("alien"));
          // An item with alien "1" skips the table lookup and gets no "column" key at all; every
          // other value, blank included, is looked up.
          if (!alien.equals("1")) {
              Table table = tableRegister.findTable(tableName);
              Column column = null;
              try {
                  column = table.column(columnName);
              }catch(Exception ex) {
                  ISystem.catchException(this,ex);
              }
              item.getResource().put("column", column);
          }
          String clazz = StringTool.checkString(itemElement.attributeValue("class"));
          // A blank class falls back to the column name.
          if (clazz.equals("")) {
              clazz = columnName;
          }
          item.getResource().put("fieldName", columnName);
          item.getResource().put("param",StringTool.checkString(itemElement.attributeValue("param")));
          item.getResource().put("class", clazz);
          item.getResource().put("label", StringTool.checkString(itemElement.attributeValue("label")));
          item.getResource().put("idx", StringTool.checkString(itemElement.attributeValue("idx")));
          item.getResource().put("alien",alien);
          item.getResource().put("show", StringTool.checkString(itemElement.attributeValue("show")));
          item.reload(null);
          viewitemlist.add(item);
      }
      ItemComparator comp = new ItemComparator();
      Collections.sort(viewitemlist, comp);
      query.getResource().put("viewlist", viewitemlist);
    }
    // 解析约束条件
    Element restraintItem = element.element("restraint-item");
    if (restraintItem != null) {
      Iterator restraintitems = restraintItem.elementIterator("item");
      List restraintitemlist = new ArrayList();
      TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
      while(restraintitems.hasNext()) {
        ObjectQueryItem item = new ObjectQueryItemImpl();
        Element itemElement = (Element)restraintitems.next();
        String tableName = StringTool.checkString(itemElement.attributeValue("tableName"));
        String columnName = StringTool.checkString(itemElement.attributeValue("name"));
        Table table = tableRegister.findTable(tableName);
        Column column = null;
        try {
          column = table.column(columnName);
        }catch(Exception ex) {
          ISystem.catchException(this,ex);
        }
        item.getResource().put("column", column);
        item.getResource().put("fieldName",columnName);
        item.getResource().put("param", StringTool.checkString(itemElement.attributeValue("param")));
        item.getResource().put("mode", StringTool.checkString(itemElement.attributeValue("mode")));
        item.reload(null);
        restraintitemlist.add(item);
      }
      // Restraint items are not sorted and keep their order in the file.
      query.getResource().put("restraintlist", restraintitemlist);
    }
    query.reload(null);
    return query;
  }

  /** 由一个id在系统全体数据查询中找出并返回.
   *
   * @param id 数据查询id值
   * @return 全体数据查询中其主键值与id相同的数据查询类
   * @see ObjectQuery#id()
   */
  public synchronized ObjectQuery get(String id) throws ISystemException {
    // Returns null when no query has this id.
    return (ObjectQuery)info.get(id);
  }

  /** 判断在事物信息中是否存在指定ID的事物定义.
  * @param id 主键值
  * @return true 如果存在指定ID的事物定义
  */
  public synchronized boolean contains(String id) {
    return info.containsKey(id);
  }

  /** 返回指定数据对象的数据查询列表.
   *
   * @param object 数据对象主键
   * @return 指定数据对象的数据查询列表
   */
  public synchronized List list(String object) throws ISystemException {
    // Matches each query's object key to the argument with equals and returns a new list, empty
    // when nothing matches.
    List temp = new ArrayList();
    if (list != null && !list.isEmpty()) {
      for (int i = 0; i < list.size(); i++) {
        ObjectQuery query = (ObjectQuery)list.get(i);
        if (query.iobject().ikey().equals(object)) {
          temp.add(query);
        }
      }
      return temp;
    }else {
      return temp;
    }
  }

  /** 返回系统数据查询全体列表.
   *
   * @return 系统数据查询全体列表
   */
  public synchronized List list() throws ISystemException {
    // Copies the list so callers cannot change the registry's own list; the query objects
    // themselves are shared.
    return new ArrayList(list);
  }
  /** 加入一个数据查询类.
   *
   * @param xmlscript 数据查询的XML描述
   * @throws ISystemException 若加入数据查询类出错将抛出本异常
   */
  public synchronized void add(String xmlscript) throws ISystemException{
    // New queries always go into default.queryO; if that file is missing the read fails and
    // surfaces as ISystemException.
    String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
    File file = new File(new File(systemHome, "conf" + File.separator + "queryO"), "default.queryO");
    try {
      SAXReader reader = new SAXReader();
      Document document = reader.read(file);
      Element root = document.getRootElement();
      Document tempDoc = parseScript(xmlscript);
      // Only the first child of the script's root is taken, so the script must wrap the query
      // element in some root element.
      Element newElement = (Element)tempDoc.getRootElement().elements().get(0);
      // createCopy gives an element with no parent, which dom4j requires before the element can be
      // added to another document.
      Element cc = newElement.createCopy();
      root.add(cc);
      // Writing before recallQueryFile means the reload reads the new file, so memory, fileMap and
      // the timestamp all reflect the written content.
      writeXML(file, root.getDocument());
      recallQueryFile(file);
    }catch(java.lang.Exception ex) {
      throw new ISystemException("add object query error.", ex);
    }
  }

  /** 更新系统内的一个对象描述.
   *
   * @param id 原系统内对象查询描述的ID值
   * @param xmlscript 内容描述
   * @throws ISystemException 若更新系统内的一个对象描述失败则抛出本异常
   */
  public synchronized void update(String id,String xmlscript) throws ISystemException{
    // An id missing from fileMap gives a null path, so new File throws and the call ends in
    // ISystemException.
    String filePath = (String)fileMap.get(id);
    try {
      File file = new File(filePath);
      SAXReader reader = new SAXReader();
      Document document = reader.read(file);
      Element root = document.getRootElement();
      // If the file holds no element with this id, nothing is written or reloaded and no error is
      // raised.
      Element orgElement = root.elementByID(id);
      if (orgElement != null) {
        root.remove(orgElement);
        Document tempDoc = parseScript(xmlscript);
        Element newElement = (Element)tempDoc.getRootElement().elements().get(0);
        Element cc = newElement.createCopy();
        // The replacement is appended at the end of the root, so it moves to the last position in
        // the file.
        root.add(cc);
        writeXML(file, root.getDocument());
        //重新加载query
        recallQueryFile(file);
      }
    }catch(java.lang.Exception ex) {
      throw new ISystemException("update object query error.", ex);
    }
  }

  /** 从系统中删除一个对象描述.
   *
   * @param id 系统内对象查询描述的ID值
   * @throws ISystemException 表示删除ID相同的对象查询描述失败
   */
  public synchronized void remove(String id) throws ISystemException{
    String filePath = (String)fileMap.get(id);
    try {
      File file = new File(filePath);
      SAXReader reader = new SAXReader();
      Document document = reader.read(file);
      Element element = document.getRootElement().elementByID(id);
      if (element != null) {
        document.getRootElement().remove(element);
        writeXML(file, document);
        // Memory is updated only after writeXML succeeds, so a failed write leaves the registry
        // and the file matching.
        info.remove(id);
        fileMap.remove(id);
        if (list != null && !list.isEmpty()) {
          // Removes only the first list entry with this id.
          for (int i = 0; i < list.size(); i++) {
            ObjectQuery temp = (ObjectQuery)list.get(i);
            if (temp.id().equals(id)) {
              list.remove(i);
              break;
            }
          }
        }
        // Stamping after the write stops QueryOTimer from treating this change as a new edit.
        QueryOFiles qof = QueryOFiles.getInstance();
        qof.setQueryFileLastModified(file.getName(), file.lastModified());
      }
    }catch(java.lang.Exception ex) {
      throw new ISystemException("remove object query error.", ex);
    }
  }

  /** 解析传入的XML描述, 不加载外部实体. */
  private Document parseScript(String xmlscript) throws Exception {
    // External general entities, external parameter entities and external DTD loading are all
    // turned off, so the parsed content comes only from the given string.
    SAXReader reader = new SAXReader();
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return reader.read(new StringReader(xmlscript));
  }

  /**
   * Overwrites the file from the start with the document in the shared format and encoding; a
   * failed write throws ISystemException, a failed close is only printed, and any normal return
   * gives true.
   */
  private boolean writeXML(File file, Document document) throws ISystemException{
    XMLWriter writer = null;
    boolean rnt = false;
    try {
      writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file),encoding), format);
      writer.write(document);
    }catch(Exception ex) {
      throw new ISystemException("write query.xml error.",ex);
    }finally {
      if (writer != null) {
        try{
          writer.close();
        }catch(Exception ex) {
          ex.printStackTrace(System.out);
        }
      }
      rnt = true;
    }
    return rnt;
  }

  /**
   * Accepts regular files whose text after the last dot is exactly "queryO", case-sensitive:
   * "a.b.queryO" passes, "a.QUERYO" fails, and a name with no dot yields "" and fails.
   */
  private class QueryOFileFilter implements FileFilter {
    public boolean accept(File file) {
      if (file.isFile()) {
        String fileName = file.getName();
        String expandName = (fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length()) ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
        return expandName.equals("queryO");
      }
      return false;
    }
  }

  /**
   * Orders SimpleBean items by their idx resource compared as text, with a missing idx treated as
   * ""; e.g. "10" comes before "2".
   */
  private class ItemComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      SimpleBean c1 = (SimpleBean)o1;
      SimpleBean c2 = (SimpleBean)o2;
      String c1idx = StringTool.checkString(c1.getResource().get("idx"),"");
      String c2idx = StringTool.checkString(c2.getResource().get("idx"),"");
      if (c1idx.compareTo(c2idx) < 0) {
        return -1;
      }else if (c1idx.compareTo(c2idx) == 0){
        return 0;
      }else {
        return 1;
      }
    }
  }
}
