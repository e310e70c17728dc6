/*
 * Struts actions that edit and list wordbooks, which are typed lists of items with an id, desc,
 * idx and text value, held by the XWordbookMain singleton and saved in XML files. The item and
 * type writers each change the store, reload the affected file through WordBookInitializtion, and
 * ask the mounted WordBookSynchronizer to reload. When XSYSTEM_WORDBOOK_SYNC is "yes", they also
 * mirror the change in the database through WordBookInDB, inside a commit-or-rollback block of
 * their own. Write results go into the "result" request attribute as JSON-like text and forward to
 * "result". The two listing actions forward to "jsonresult".
 */
package jt.classic.system.wordbook.action;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.filter.Special4Filter;
import jt.classic.system.init.Initializtion;
import jt.classic.system.init.SystemMounting;
import jt.classic.system.utils.SystemTool;
import jt.classic.system.wordbook.WordBookInDB;
import jt.classic.system.wordbook.WordBookInitializtion;
import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;
import jt.classic.system.wordbook.XWordbookQuery;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Element;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.StringTool;

public class WordBookAction extends SimpleAction {

    /**
     * Read from system config when the action is constructed. Only the exact value "yes" turns on
     * database mirroring in the write handlers below.
     */
    private String XSYSTEM_WORDBOOK_SYNC = StringTool.checkString(XSystemConfig.config().getProperty("XSYSTEM_WORDBOOK_SYNC"));
    
    public WordBookAction() {
        
    }

    /**
     * Returns no forward, so Struts dispatches to no view for this method.
     */
    public ActionForward edit(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception {
        return null;
    }

    public ActionForward update(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception {
        return null;
    }
    
    /**
     * Upserts one item of wordbook wbtype, keyed by itemid. The query object decides whether the
     * item exists. Success is reported only if both the file write and the optional database
     * mirror succeed. A failed synchronizer reload is logged and does not change the result.
     */
    public ActionForward updateitem(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
      CommonBean4HSQ cb = new CommonBean4HSQ(request);
     Map param = cb.getResource();
     String wbtype = StringTool.checkString(param.get("wbtype"));
     String itemid = StringTool.checkString(param.get("itemid"));
     String itemidesc = StringTool.checkString(param.get("itemidesc"));
     String itemvalue = StringTool.checkString(param.get("itemvalue"));
     String itemidx = StringTool.checkString(param.get("itemidx"));

     XWordbookMain wbmain = XWordbookMain.getInstance();
     // A null query means wbtype is not a registered wordbook, which answers errCode -1 without
     // touching any file.
     XWordbookQuery wbquery = wbmain.getWordbookQuery(wbtype);
     
     if (wbquery != null) {
  XWordbook wb = wbquery.query(itemid);
  Element element = wbmain.getObjectElement(wbtype);
  
  Element itemElement = null;
  // Update path. dom4j's addAttribute replaces an attribute of the same name, and setText replaces
  // the element's text, so the existing item is overwritten in place.
  if (wb != null) {
   // update
   itemElement = wbmain.getItemElement(wbtype, itemid);
   List list = new ArrayList();
   
   itemElement.addAttribute("id", itemid);
      itemElement.addAttribute("desc", itemidesc);
      itemElement.addAttribute("idx", itemidx);
      
      itemElement.setText(itemvalue);
      
      if (!list.isEmpty())
    itemElement.setAttributes(list);
  } else {
   // insert
      itemElement = element.addElement("item");
   itemElement.addAttribute("id", itemid);
      itemElement.addAttribute("desc", itemidesc);
      itemElement.addAttribute("idx", itemidx);
      
   itemElement.addText(itemvalue);
  }
  
  // The touched element and the wordbook's file path are handed over for saving. The returned flag
  // feeds the final result.
  boolean written = wbmain.setObjectElement(wbtype, itemElement, wbmain.getWordFilePath(wbtype));
  
  // Reloads the saved file so the in-memory wordbook matches what was just written.
  WordBookInitializtion init = new WordBookInitializtion();
  init.reload(wbmain.getWordFilePath(wbtype));
  
  // wbsync.
     try {
      // The synchronizer is found by class name among the mounted initializers. Any exception
      // here, including a null from find, is caught and logged.
      Initializtion wbs = SystemMounting.getInstance().find("jt.classic.system.wordbook.WordBookSynchronizer");
         wbs.reload();
     } catch (Exception ex) {
      ISystem.catchException(ex);
     }
     boolean synced = true;
     // One pooled connection per request. It is committed on success, rolled back on any
     // exception, which also clears synced, and closed in every case.
     if (XSYSTEM_WORDBOOK_SYNC.equals("yes")) {
         Connection conn = null;
         try {
             conn = SystemDataSource.getInstance().getConnection();
             WordBookInDB wbid = new WordBookInDB(conn);
             wbid.updateWordbook(wbtype, 1);
             SystemDataSource.commitConnection(conn);
         } catch(Exception ex) {
             SystemDataSource.rollbackConnection(conn);
             ISystem.catchException(ex);
             synced = false;
         } finally {
             SystemDataSource.closeConnection(conn);
         }
     }
  
     // Items of the filterException wordbook are also cached by Special4Filter, so that cache is
     // rebuilt after each change.
     if (wbtype.equals("filterException")) {
      Special4Filter.reloadFilterException();
     }
     // Example: written true and synced false gives "{success: false, errCode: '-1'}".
     request.setAttribute("result", written && synced ? "{success: true}" : "{success: false, errCode: '-1'}");
     } else {
  request.setAttribute("result", "{success: false, errCode: '-1'}");
     }
     return actionmapping.findForward("result");
    }
    
    /**
     * Removes one item from wordbook wbtype. An unknown wordbook answers errCode -1. An item that
     * is not found is treated as already deleted and answers success without writing anything.
     */
    public ActionForward deleteitem(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
                     HttpServletResponse response) throws Exception {
     CommonBean4HSQ cb = new CommonBean4HSQ(request);
     Map param = cb.getResource();
     String wbtype = StringTool.checkString(param.get("wbtype"));
     String itemid = StringTool.checkString(param.get("itemid"));
     
     XWordbookMain wbmain = XWordbookMain.getInstance();
     XWordbookQuery wbquery = wbmain.getWordbookQuery(wbtype);
     
     if (wbquery != null) {
  XWordbook wb = wbquery.query(itemid);
  if (wb != null) {
   // item exist.
   Element itemElement = wbmain.getItemElement(wbtype, itemid);
   // The item is detached through its parent, and that parent, not the removed item, is what gets
   // saved back to the file.
   Element tpElement =  itemElement.getParent(); 
   
   tpElement.remove(itemElement);
   
   boolean written = wbmain.setObjectElement(wbtype, tpElement, wbmain.getWordFilePath(wbtype));
   
   WordBookInitializtion init = new WordBookInitializtion();
   init.reload(wbmain.getWordFilePath(wbtype));
   
    try {
     Initializtion wbs = SystemMounting.getInstance().find("jt.classic.system.wordbook.WordBookSynchronizer");
      wbs.reload();
    } catch (Exception ex) {
     ISystem.catchException(ex);
    }
    boolean synced = true;
    if (XSYSTEM_WORDBOOK_SYNC.equals("yes")) {
     Connection conn = null;
     try {
      conn = SystemDataSource.getInstance().getConnection();
      WordBookInDB wbid = new WordBookInDB(conn);
      wbid.updateWordbook(wbtype, 1);
      SystemDataSource.commitConnection(conn);
     } catch(Exception ex) {
      SystemDataSource.rollbackConnection(conn);
      ISystem.catchException(ex);
      synced = false;
     } finally {
      SystemDataSource.closeConnection(conn);
     }
    }
    if (wbtype.equals("filterException")) {
      Special4Filter.reloadFilterException();
     }
    request.setAttribute("result", written && synced ? "{success: true}" : "{success: false, errCode: '-1'}");
  } else {
   // item is not exist. skip.
   request.setAttribute("result", "{success: true}");
  }
     } else {
  request.setAttribute("result", "{success: false, errCode: '-1'}");
     }
     
     return actionmapping.findForward("result");
    }
    
    /**
     * Registers a new wordbook type in fileName, which defaults to "wordbook.xml". An unsafe file
     * name or a failed insert gives errCode -1, and a wbtype that already exists gives errCode -2.
     */
    public ActionForward savetype(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
                  HttpServletResponse response) throws Exception {
     CommonBean4HSQ cb = new CommonBean4HSQ(request);
     Map param = cb.getResource();
     String fileName = StringTool.checkString(param.get("fileName"), "wordbook.xml"); 
     String wbtype = StringTool.checkString(param.get("wbtype"));
     String wbtypename = StringTool.checkString(param.get("wbtypename"));
        
     XWordbookMain wbmain = XWordbookMain.getInstance();

     // The path check runs before any store or file access, so a rejected name changes nothing.
     if (!isRelativeFileName(fileName)) {
  request.setAttribute("result", "{success: false, errCode: '-1'}");
     } else if (wbmain.getWordbookQuery(wbtype) != null) {
  request.setAttribute("result", "{success: false, errCode: '-2'}");
     } else {  
  boolean rnt = wbmain.insertWordbook(wbtype, wbtypename, fileName);
  
  // if successful.
  if (rnt) {
   WordBookInitializtion init = new WordBookInitializtion();
   // The file is reloaded by the relative name the caller supplied.
   init.reload(fileName);
   
      try {
       Initializtion wbs = SystemMounting.getInstance().find("jt.classic.system.wordbook.WordBookSynchronizer");
          wbs.reload();
      } catch (Exception ex) {
       ISystem.catchException(ex);
      }
      boolean synced = true;
      if (XSYSTEM_WORDBOOK_SYNC.equals("yes")) {
          Connection conn = null;
          try {
              conn = SystemDataSource.getInstance().getConnection();
              WordBookInDB wbid = new WordBookInDB(conn);
              wbid.insertWordbook(wbtype, wbtypename);
              SystemDataSource.commitConnection(conn);
          } catch(Exception ex) {
              SystemDataSource.rollbackConnection(conn);
              ISystem.catchException(ex);
              synced = false;
          } finally {
              SystemDataSource.closeConnection(conn);
          }
      }
   // Example: wbtype "color" and wbtypename "Colors" give {success: true, data:{wbtypeid :
   // 'color', wbtypename : 'Colors'}}. Both values are escaped with jsText.
   StringBuilder sb = new StringBuilder();
   sb.append("{success: true, data:{wbtypeid : '").append(SystemTool.jsText(wbtype))
     .append("', wbtypename : '").append(SystemTool.jsText(wbtypename)).append("'}}");
   // A database failure answers errCode -1 even though the file insert and reload have already
   // taken place.
   request.setAttribute("result", synced ? sb.toString() : "{success: false, errCode: '-1'}");
  } else {
   request.setAttribute("result", "{success: false, errCode: '-1'}");
  }
     }
     return actionmapping.findForward("result");
    }
    
    /**
     * Accepts only a relative path that cannot climb out of its base. It rejects absolute paths, a
     * leading slash or backslash, any colon, and any segment equal to "..", splitting on both
     * separators. Examples: "dict/a.xml" passes, "../a.xml" and "C:a.xml" fail, and "a..b.xml"
     * passes because only whole segments are compared.
     */
    private static boolean isRelativeFileName(String fileName) {
     if (new File(fileName).isAbsolute() || fileName.startsWith("/") || fileName.startsWith("\\")
       || fileName.indexOf(':') >= 0) {
      return false;
     }
     for (String part : fileName.split("[/\\\\]")) {
      if (part.equals("..")) {
       return false;
      }
     }
     return true;
    }
    
    /**
     * Deletes a whole wordbook type through the store, then drops it from memory with removeWord.
     * This path reloads neither a file nor the synchronizer; only the optional database delete
     * follows.
     */
    public ActionForward deletetype(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
                HttpServletResponse response) throws Exception {
     CommonBean4HSQ cb = new CommonBean4HSQ(request);
     Map param = cb.getResource();  
     String wbtype = StringTool.checkString(param.get("wbtype"));
        
     XWordbookMain wbmain = XWordbookMain.getInstance();
     boolean rnt = wbmain.deleteWordbook(wbtype);
     if (rnt) {
  wbmain.removeWord(wbtype);
  boolean synced = true;
  if (XSYSTEM_WORDBOOK_SYNC.equals("yes")) {
      Connection conn = null;
      try {
       conn = SystemDataSource.getInstance().getConnection();
       WordBookInDB wbid = new WordBookInDB(conn);
       wbid.deleteWordbook(wbtype);
       SystemDataSource.commitConnection(conn);
      } catch(Exception ex) {
       SystemDataSource.rollbackConnection(conn);
       ISystem.catchException(ex);
       synced = false;
      } finally {
       SystemDataSource.closeConnection(conn);
      }
  }
  request.setAttribute("result", synced ? "{success: true}" : "{success: false, errCode: '-1'}");
     } else {
  request.setAttribute("result", "{success: false, errCode: '-1'}");
     }     
     return actionmapping.findForward("result");
    }
    
    /**
     * Lists the items of one wordbook. An empty dataType gives an array literal whose rows are
     * [id, name, desc, type, idx]. "json" gives a fastjson array of maps with the same fields. Any
     * other dataType sets no result. An unknown or empty wordbook yields "[]" in both formats.
     */
    public ActionForward store(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
                   HttpServletResponse response) throws Exception {
     String type = StringTool.checkString(request.getParameter("type"));
     String dataType = StringTool.checkString(request.getParameter("dataType"));
     
     XWordbookMain wbmain = XWordbookMain.getInstance();
     
        List gratinglist = wbmain.getWord(type);
        
        if (dataType.equals("")) {
         StringBuffer sb = new StringBuffer();
      sb.append("[");
      if (gratinglist != null && !gratinglist.isEmpty()) {
       XWordbook wb = null;
       for (int i = 0; i < gratinglist.size(); i ++) {
        wb = (XWordbook)gratinglist.get(i);
        // Every field goes through jsText because it is embedded between single quotes. A missing
        // desc or idx becomes an empty string.
        sb.append("['")
          .append(SystemTool.jsText(wb.getID())).append("','")
          .append(SystemTool.jsText(wb.getName())).append("', '")
          .append(SystemTool.jsText(StringTool.checkString(wb.getContent("desc")))).append("', '")
          .append(SystemTool.jsText(type)).append("','")
          .append(SystemTool.jsText(StringTool.checkString(wb.getContent("idx"))))
          .append("']");
        // A comma is added only between rows, so no trailing comma follows the last one.
        if (i < gratinglist.size() - 1) {
         sb.append(",");
        }
       }
      }
      sb.append("]");
      request.setAttribute("result", sb.toString());
        } else if (dataType.equals("json")) {
         List resultList = new ArrayList();
         if (gratinglist != null && !gratinglist.isEmpty()) {
          XWordbook wb = null;
       for (int i = 0; i < gratinglist.size(); i ++) {
        wb = (XWordbook)gratinglist.get(i);
        Map map = new HashMap();
        map.put("wid", wb.getID());
        map.put("wname", wb.getName());
        map.put("desc", StringTool.checkString(wb.getContent("desc")));
        map.put("wtype", type);
        map.put("idx", StringTool.checkString(wb.getContent("idx")));
        
        resultList.add(map);
       }
         }
         request.setAttribute("result", JSON.toJSONString(resultList));
        }
        return actionmapping.findForward("jsonresult");
    }
    
    /**
     * Lists wordbook types, restricted to one file when fileName is given. Each list entry is an
     * Object[] whose first element is the type key. Any type value other than "json" selects the
     * array-literal form.
     */
    public ActionForward storetype(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
         HttpServletResponse response) throws Exception {
     
     String fileName = StringTool.checkString(request.getParameter("fileName"));
     String type = StringTool.checkString(request.getParameter("type"));
     
     XWordbookMain wbmain = XWordbookMain.getInstance();
        List list = fileName.equals("") ? wbmain.getWords() : wbmain.getWords(fileName);
        Map wordDescMap = wbmain.getWordDescMap();
        
        if (!type.equals("json")) {
         StringBuffer sb = new StringBuffer();
      sb.append("[");
      Object obj[] = null;
      int count = 0;
      if (list != null && !list.isEmpty()) {
       for (int i = 0; i < list.size(); i ++) {
        obj = (Object[])list.get(i);
        
        String key = (String)obj[0];
        // The display name comes from wordDescMap, with a fixed fallback label when no description
        // is found. Example: key "sex" with description "Gender" becomes ['sex','Gender (sex)'].
        String name = !StringTool.checkString(wordDescMap.get(key)).equals("") ? 
          StringTool.checkString(wordDescMap.get(key)) : 
           "未知的字典类别";
        
        sb.append("['").append(SystemTool.jsText(key)).append("','")
          .append(SystemTool.jsText(name)).append(" (").append(SystemTool.jsText(key)).append(")")
          .append("']");
        if (i < list.size() - 1) {
         sb.append(",");
        }
       }
      }
      sb.append("]");
      request.setAttribute("result", sb.toString());
        } else if (type.equals("json")){
   List resultList = new ArrayList();
         if (list != null && !list.isEmpty()) {
          Map map = null;
          Object obj[] = null;
       for (int i = 0; i < list.size(); i ++) {
        map = new HashMap();
        obj = (Object[])list.get(i);
        
        String key = (String)obj[0];
           String name = !StringTool.checkString(wordDescMap.get(key)).equals("") ? 
           StringTool.checkString(wordDescMap.get(key)) : 
         "未知的字典类别";
           
           map.put("wbtypeid", key);
           map.put("wbtypename", name + " (" + key + ")");
           
           resultList.add(map);
       }
         }
         // The JSON form wraps the entries with their count, e.g.
         // {"wbtypeList":[...],"totalCount":2}.
         Map resultMap = new HashMap();
         resultMap.put("wbtypeList", resultList);
   resultMap.put("totalCount",resultList.size());
   request.setAttribute("result", JSON.toJSONString(resultMap));
        }
        return actionmapping.findForward("jsonresult");
    }
}
