/*
 * Struts dispatch actions that administer user accounts. Each public method reads request
 * parameters, works through UserManager or direct SQL on ISYS_DEPT_USER, puts a JSON-like or flag
 * string in the request attribute "result", and forwards to a named view. Write methods follow a
 * fixed order: change data, write an audit entry through LogManager on the same connection,
 * commit, then refresh the in-memory UserCenter cache and mark affected groups in GroupMapScript
 * so their user trees are rebuilt. Each method that opens a SystemDataSource connection closes it
 * in a finally block, and write methods roll back when they catch a failure. The list method
 * builds a filtered, paged query and serialises UserJsonBean rows with fastjson.
 */
package jt.classic.system.user;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.GroupMapScript;
import jt.classic.system.group.IGroup;
import jt.classic.system.log.LogManager;
import jt.classic.system.role.IRole;
import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;
import jt.classic.system.wordbook.XWordbookQuery;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.console.XSystemConsole;
import org.limp.basework.console.XSystemConsoleRunException;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.Controller;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;

/**
 * Relies on AdminAction for manualSave and manualSaveX, which update and updatepart call with a
 * table name, the request and the open connection so their writes join the current transaction.
 */
public class UserAction extends AdminAction {
  
  /**
   * Prepares the new-user form by loading three wordbook lists (job, user-type and user-rating) as
   * request attributes for the "neu" view; no database connection is opened here.
   */
  public ActionForward neu(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    XWordbookMain wbmain = XWordbookMain.getInstance();
    
    List list = wbmain.getWord("job");
    request.setAttribute("list", list);
    
    List utypelist = wbmain.getWord("user-type");
    request.setAttribute("utypelist", utypelist);
    
    List uratinglist = wbmain.getWord("user-rating");
    request.setAttribute("uratinglist", uratinglist);
    
    return mapping.findForward("neu");
  }
  
  /**
   * Creates a user. The result codes are errCode '0' for an empty logid, '1' when the logid is
   * already taken and '-1' when XSystemConsole fails. Only XSystemConsoleRunException is caught,
   * so any other exception propagates after the connection is closed, with no rollback in this
   * method.
   */
  public ActionForward save(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      String logid = StringTool.checkString(request.getParameter("logid"));
      UserManager manager = new UserManager(conn);
      // Both checks run before any write, so the two rejection branches leave the database
      // untouched and need no rollback.
      if (logid.equals(""))
        request.setAttribute("result", "{success: false, errCode: '0'}");
      else if (manager.duplicateLogID(logid))
        request.setAttribute("result", "{success: false, errCode: '1'}");
      else {
        XSystemConsole console = new XSystemConsole();
        // RUN2SAVE writes the record described by the request on this connection and returns a Map
        // whose toString becomes the audit detail.
        Map result = (Map) console.RUN2SAVE(request, conn);
        
        LogManager lm = new LogManager(conn);
        IUser u = ISystemContext.getSessionUser(request);
        // The audit row shares the connection and the later commit, so it is kept or rolled back
        // together with the new user.
        lm.log(u, request.getRemoteAddr(), "", "", "addUser", "insert", result.toString());
        
        // The cache and tree updates come only after commit, so a failed save never puts a user
        // into UserCenter. The user is reloaded by logid because the request carries no id for the
        // new row.
        conn.commit();
        // cache the new added user.
        IUser user = manager.getUserByLogID(logid);
        UserCenter center = UserCenter.getInstance();
        center.reset(user);
        
        //change the Group for linking reset USER TREE
        List list = user.iallgroup();
        // Each group the new user belongs to is flagged with setUpdate so its user tree is
        // regenerated; a user with no groups skips this.
        if (list != null && !list.isEmpty()) {
        	GroupMapScript gms = GroupMapScript.getInstance();
        	for(int i = 0; i < list.size(); i++) { 
        		IGroup group = (IGroup) list.get(i);
        		gms.setUpdate(group.id());
        	}
        }
        request.setAttribute("result", "{success: true}");
      }
    } catch (XSystemConsoleRunException ex) {
      request.setAttribute("result", "{success: false, errCode: '-1'}");
      SystemDataSource.rollbackConnection(conn);
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Loads the user by id with a UserManager that manages its own connection. clean() sits in
   * finally so it runs even when the lookup throws, and the user then goes to the "edit" view.
   */
  public ActionForward edit(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    String id = StringTool.checkString(request.getParameter("id"));
    
    UserManager manager = new UserManager();
    IUser user;
    try {
      user = manager.getUserById(id);
    } finally {
      manager.clean();
    }
    
    request.setAttribute("user", user);
    
    return mapping.findForward("edit");
  }

  /**
   * Updates a user, with the same result codes as save. The logid is accepted when it is unchanged
   * or not used by anyone else. For example, keeping 'abc' as 'abc' passes without the duplicate
   * lookup, while renaming it to another user's logid yields errCode '1'.
   */
  public ActionForward update(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String id = StringTool.checkString(request.getParameter("uid"));
    String logid = StringTool.checkString(request.getParameter("logid"));
    // gid_0 is the primary group submitted with the form and is compared with the user's current
    // primary group below.
    String gid = StringTool.checkString(request.getParameter("gid_0"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      UserManager manager = new UserManager(conn);
      // The old user is read before any change so the groups it belonged to can still be flagged
      // for refresh after the update.
      IUser oldUser = manager.getUserById(id);
      
      if (logid.equals(""))
        request.setAttribute("result", "{success: false, errCode: '0'}");
      else if (oldUser.ilogid().equals(logid) || !manager.duplicateLogID(logid)) {
        // Both branches call removeUserInGroup. When the primary group changes the new gid is
        // passed, and when it is unchanged null is passed. A user with no current primary group
        // skips the call entirely.
        if (oldUser.igroup() != null && !oldUser.igroup().id().equals(gid)) {
          //remove groups
          manager.removeUserInGroup(id, gid);
        } else if (oldUser.igroup() != null && oldUser.igroup().id().equals(gid)) {
        	manager.removeUserInGroup(id, null);
        }
        // manualSaveX runs before RUN2UPDATE on the same uncommitted connection, with "countP"
        // passed through to AdminAction.
        super.manualSaveX("ISYS_DEPT_USER", "countP", request, conn);
        
        XSystemConsole console = new XSystemConsole();
        Map result = (Map) console.RUN2UPDATE(request, conn);
        
        LogManager lm = new LogManager(conn);
        IUser u = ISystemContext.getSessionUser(request);
        lm.log(u, request.getRemoteAddr(), "", "", "editUser", "update", result.toString());
        
        // Commit first, then reload the user so UserCenter holds the state after the update rather
        // than oldUser.
        conn.commit();
        // reset the cache of the user.
        IUser user = manager.getUserById(id);
        UserCenter center = UserCenter.getInstance();
        center.reset(user);
        
        // change the Group for linking reset USER TREE
        if (oldUser.igroup() != null) {
        	List list = oldUser.iallgroup();
        	if(list != null && !list.isEmpty()) {
        		GroupMapScript gms = GroupMapScript.getInstance();
        		for(int i = 0; i < list.size(); i++) { 
        			IGroup group = (IGroup) list.get(i);
        			gms.setUpdate(group.id());
        		}
        	}
        }
        
        if(user.igroup() != null) {
        	List list = user.iallgroup();
        	if(list != null && !list.isEmpty()) {
        		GroupMapScript gms = GroupMapScript.getInstance();
        		for(int i = 0; i < list.size(); i++) { 
        			IGroup group = (IGroup) list.get(i);
        			gms.setUpdate(group.id());
        		}
        	}
        }
        
        request.setAttribute("result", "{success: true}");
      } else
        request.setAttribute("result", "{success: false, errCode: '1'}");
    } catch (XSystemConsoleRunException ex) {
      request.setAttribute("result", "{success: false, errCode: '-1'}");
      SystemDataSource.rollbackConnection(conn);
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Loads one user and one group, each through a manager that owns its connection and is cleaned
   * in finally. Both go to the "editpart" view, which edits that user's ISYS_DEPT_USER row for the
   * group.
   */
  public ActionForward editpart(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    String userId = StringTool.checkString(request.getParameter("userId"));
    String groupId = StringTool.checkString(request.getParameter("groupId"));
    
    UserManager manager = new UserManager();
    IUser user;
    try {
      user = manager.getUserById(userId);
    } finally {
      manager.clean();
    }
    GroupManager gmanager = new GroupManager();
    IGroup group;
    try {
      group = gmanager.getGroupById(groupId);
    } finally {
      gmanager.clean();
    }
    
    request.setAttribute("user", user);
    request.setAttribute("group", group);
    
    return mapping.findForward("editpart");
  }

  /**
   * Upserts the ISYS_DEPT_USER row for one user and one group. An existing row gets its job,
   * rating and display order replaced; otherwise manualSave inserts a row from the request. Unlike
   * save and update, this method catches every Exception, so any failure rolls back and yields
   * errCode '-1'.
   */
  public ActionForward updatepart(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String userId = StringTool.checkString(request.getParameter("uid"));
    String groupId = StringTool.checkString(request.getParameter("gid"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      String sql = "SELECT * FROM ISYS_DEPT_USER WHERE DEPT_ID = ? AND USER_ID = ?";
      boolean exists;
      PreparedStatement pstmt = conn.prepareStatement(sql);
      try {
        pstmt.setString(1, groupId);
        pstmt.setString(2, userId);
        ResultSet rs = pstmt.executeQuery();
        // Only whether at least one row matches matters; no columns are read.
        exists = rs.next();
        rs.close();
      } finally {
        pstmt.close();
      }
      
      if (exists) {
        // Parameters map to columns as upj to PARTJOB, upr to PARTRATING and upo to DISPORDER. All
        // three are bound as strings, and a missing parameter is bound as whatever checkString
        // returns.
        String upr = StringTool.checkString(request.getParameter("upr"));
        String upj = StringTool.checkString(request.getParameter("upj"));
        String upo = StringTool.checkString(request.getParameter("upo"));
        sql = "UPDATE ISYS_DEPT_USER SET PARTJOB = ?,PARTRATING = ?,DISPORDER = ? WHERE DEPT_ID = ? AND USER_ID = ?";
        pstmt = conn.prepareStatement(sql);
        try {
          pstmt.setString(1, upj);
          pstmt.setString(2, upr);
          pstmt.setString(3, upo);
          pstmt.setString(4, groupId);
          pstmt.setString(5, userId);
          pstmt.executeUpdate();
        } finally {
          pstmt.close();
        }
      } else
        super.manualSave("ISYS_DEPT_USER", request, conn);
      
      // The membership change is committed before the user is reloaded and re-cached. Unlike
      // update, no group tree is flagged here.
      conn.commit();
      // cache a new user.
      UserManager manager = new UserManager(conn);
      IUser user = manager.getUserById(userId);
      
      UserCenter center = UserCenter.getInstance();
      center.reset(user);
      
      request.setAttribute("result", "{success: true}");
    } catch (Exception ex) {
      request.setAttribute("result", "{success: false, errCode: '-1'}");
      SystemDataSource.rollbackConnection(conn);
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Deletes the membership row for the given user and group. The update count is not checked, so a
   * call for a row that does not exist still reports success.
   */
  public ActionForward deletepart(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String userId = StringTool.checkString(request.getParameter("uid"));
    String groupId = StringTool.checkString(request.getParameter("gid"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      String sql = "DELETE FROM ISYS_DEPT_USER WHERE DEPT_ID = ? AND USER_ID = ?";
      PreparedStatement pstmt = conn.prepareStatement(sql);
      try {
        pstmt.setString(1, groupId);
        pstmt.setString(2, userId);
        pstmt.executeUpdate();
      } finally {
        pstmt.close();
      }
      // As in updatepart, the commit comes first and then the cache is refreshed from the user
      // reloaded on this connection.
      conn.commit();
      // cache a new user.
      UserManager manager = new UserManager(conn);
      IUser user = manager.getUserById(userId);
      
      UserCenter center = UserCenter.getInstance();
      center.reset(user);
      
      request.setAttribute("result", "{success: true}");
    } catch (Exception ex) {
      request.setAttribute("result", "{success: false, errCode: '-1'}");
      SystemDataSource.rollbackConnection(conn);
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Doubles single quotes so a value can be embedded in an SQL string literal.
   */
  private static String escapeSql(String value) {
    // For example, O'Neil becomes O''Neil, which the database reads back as a single quote.
    return value.replace("'", "''");
  }

  /**
   * Escapes a value for an SQL string literal, also doubling backslashes
   * when the database treats them as escape characters.
   */
  private static String escapeSql(String value, boolean backslashEscapes) {
    // Backslashes are doubled before quotes are. The input \' therefore becomes \\'' in which the
    // backslash pair stands for one backslash and the quote pair for one quote, so the literal
    // cannot end early.
    String escaped = backslashEscapes ? value.replace("\\", "\\\\") : value;
    return escapeSql(escaped);
  }

  /**
   * Decides from the driver-reported product name, compared in lower case, whether backslash
   * doubling applies. A null name means no doubling.
   */
  private static boolean usesBackslashEscapes(Connection conn) throws SQLException {
    String product = conn.getMetaData().getDatabaseProductName();
    if (product == null) return false;
    String name = product.toLowerCase();
    return name.indexOf("mysql") >= 0 || name.indexOf("mariadb") >= 0;
  }

  /**
   * Returns one page of users as JSON for a grid. Paging comes from start and limit, which default
   * to 0 and 20; the incoming pageNO is overwritten and totalCount is not used. Users with logid
   * 'admin' are excluded, and only rows whose department link has PARTTIME = 0 are counted and
   * listed.
   */
  public ActionForward list(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    CommonBean4HSQ req = new CommonBean4HSQ(request);
    Map param = req.getResource();
    String pageNO = StringTool.checkString(param.get("pageNO"));
    StringTool.checkString(param.get("totalCount"));
    String start = StringTool.checkString(param.get("start"), "0");
    String size = StringTool.checkString(param.get("limit"), "20");
    String sort = StringTool.checkString(param.get("sort"));
    // Only four sort keys are accepted, each mapped to a fixed column name. Any other value clears
    // sort, which selects the default ordering used in sql2.
    if(sort.equals("name")) sort = "ISYS_USER.NAME";
    else if(sort.equals("logid")) sort = "ISYS_USER.LOGID";
    else if(sort.equals("number")) sort = "ISYS_USER.EMPLOYEENUMBER";
    else if(sort.equals("rating")) sort = "ISYS_USER.RATING";
    else sort = "";
    // dir ends up as exactly "DESC" or "ASC". Any other value, including a missing one, becomes
    // ASC.
    String dir = "DESC".equalsIgnoreCase(StringTool.checkString(param.get("dir"), "ASC")) ? "DESC" : "ASC";
    
    // The page number is derived from the offset: start=40 with limit=20 gives 40/20+1 = page 3. A
    // non-numeric value or limit=0 throws here, before the try block, so no result attribute is
    // set.
    pageNO = String.valueOf(Integer.parseInt(start) / Integer.parseInt(size) + 1);
    
    String qname = StringTool.checkString(param.get("qname"));
    String qlogid = StringTool.checkString(param.get("qlogid"));
    String qnumber = StringTool.checkString(param.get("qnumber"));
    String qarea = StringTool.checkString(param.get("qarea"));
    String qtype = StringTool.checkString(param.get("qtype"));
    String qgid = StringTool.checkString(param.get("qgid"));
    String qflag = StringTool.checkString(param.get("qflag"));
    String qworkstatus = StringTool.checkString(param.get("qworkstatus"));
    
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      // Checked once per request so every filter value below is escaped the same way for this
      // database.
      boolean bs = usesBackslashEscapes(conn);
      
      // Each non-empty filter appends an AND clause with its value escaped and quoted, and empty
      // parameters add nothing. The name and employee-number filters use LIKE with wildcards on
      // both sides, so they match anywhere in the column.
      StringBuffer where = new StringBuffer(" WHERE ISYS_USER.LOGID <> 'admin' ");
      
      if (!qname.equals(""))
        where.append(" AND ISYS_USER.NAME LIKE '%" + escapeSql(qname, bs) + "%' ");
      
      if (!qlogid.equals(""))
        where.append(" AND ISYS_USER.LOGID = '" + escapeSql(qlogid, bs) + "' ");
      
      if (!qtype.equals(""))
        where.append(" AND ISYS_USER.RATING = '" + escapeSql(qtype, bs) + "' ");
      
      if (!qnumber.equals(""))
        where.append(" AND ISYS_USER.EMPLOYEENUMBER LIKE '%" + escapeSql(qnumber, bs) + "%' ");
      
      if (!qarea.equals(""))
        where.append(" AND ISYS_DEPARTMENT.AREA = '" + escapeSql(qarea, bs) + "' ");
      
      if (!qgid.equals(""))
        where.append(" AND ISYS_DEPARTMENT.ID = '" + escapeSql(qgid, bs) + "' ");
      
      if (!qflag.equals(""))
        where.append(" AND ISYS_USER.FLAG = '" + escapeSql(qflag, bs) + "' ");
      
      if (!qworkstatus.equals(""))
        where.append(" AND ISYS_USER.WORKSTATUS = '" + escapeSql(qworkstatus, bs) + "' ");
      
      // The raw filter values go back to the view so the search form can show them again.
      Map query = new HashMap();
      query.put("qname", qname);
      query.put("qlogid", qlogid);
      query.put("qnumber", qnumber);
      query.put("qarea", qarea);
      query.put("qtype", qtype);
      query.put("qgid", qgid);
      query.put("qflag", qflag);
      query.put("qworkstatus", qworkstatus);
      request.setAttribute("query", query);
      
      // The count query and the id query share the same joins and WHERE text so the total matches
      // the paged rows. The appended "AND" always follows the admin condition that the WHERE
      // clause starts with.
      String sql1 = "SELECT COUNT(ISYS_USER.ID) FROM ISYS_USER LEFT OUTER JOIN ISYS_DEPT_USER ON ISYS_USER.ID = ISYS_DEPT_USER.USER_ID"
          + " LEFT OUTER JOIN ISYS_DEPARTMENT ON ISYS_DEPT_USER.DEPT_ID = ISYS_DEPARTMENT.ID "
          + where.toString() + "AND (ISYS_DEPT_USER.PARTTIME = 0)  ";
      
      // The default order is by area, then department order, then the user's order within the
      // department.
      String sql2 = "SELECT ISYS_USER.ID FROM ISYS_USER LEFT OUTER JOIN ISYS_DEPT_USER ON ISYS_USER.ID = ISYS_DEPT_USER.USER_ID"
          + " LEFT OUTER JOIN ISYS_DEPARTMENT ON ISYS_DEPT_USER.DEPT_ID = ISYS_DEPARTMENT.ID "
          + where.toString()
          + "AND (ISYS_DEPT_USER.PARTTIME = 0) ORDER BY "
          + (sort.equals("") ? "ISYS_DEPARTMENT.AREA,ISYS_DEPARTMENT.DISPORDER,ISYS_DEPT_USER.DISPORDER ASC" : sort + " " + dir);
      
      String url = request.getContextPath() + "/system/user.do?method=list";
      
      // QueryJack runs the count and id queries on this connection and pages them. Each returned
      // Map carries the ID and PAGINATION_NUMBER keys that the loop below reads.
      QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
      plus.setParameter("PAGINATION_SQL1", sql1);
      plus.setParameter("PAGINATION_SQL2", sql2);
      plus.setParameter("DATABASE_CONNECTION", conn);
      plus.setParameter("PAGINATION_LINKSTRING", url);
      plus.setParameter("PAGINATION_COUNT", size);
      plus.setParameter("PAGINATION_PAGENO", pageNO);
      
      List resultList = plus.work();
      
      // Each row is replaced in place by a UserJsonBean built from the full user, so resultList
      // ends up holding beans instead of Maps.
      if (!resultList.isEmpty()) {
        UserManager manager = new UserManager(conn);
        
        XWordbookMain wbmain = XWordbookMain.getInstance();
        XWordbookQuery utQuery = wbmain.getWordbookQuery("user-rating");
        
        for (int i = 0; i < resultList.size(); i++) {
          String id = (String) ((Map) resultList.get(i)).get("ID");
          String index = (String) ((Map) resultList.get(i)).get("PAGINATION_NUMBER");
          IUser user = manager.getUserById(id);
          
          UserJsonBean jbean = new UserJsonBean();
          jbean.setIndex(index);
          jbean.setId(user.id());
          jbean.setName(user.iname());
          jbean.setLogid(user.ilogid());
          jbean.setNumber(user.inumber());
          jbean.setFlag(user.iflag());
          jbean.setWorkstatusLabel(user.iworkstatuslabel());
          
          List roles = user.iroles();
          if (roles != null && !roles.isEmpty()) {
            String rolesLabel = "";
            // Roles are joined as name(key) with commas between them and none at the end. For
            // example, roles A with key k1 and B with key k2 give A(k1),B(k2).
            for (int j = 0; j < roles.size(); j++) {
              IRole role = (IRole) roles.get(j);
              if (j == roles.size() - 1) {
                rolesLabel = rolesLabel + role.iname() + "(" + role.ikey() + ")";
              } else {
                rolesLabel = rolesLabel + role.iname() + "(" + role.ikey() + "),";
              }
            }
            jbean.setRoles(rolesLabel);
          }
          // When the user-rating wordbook exists, the numeric rating is shown by its word's name,
          // or as empty when no word matches. Without the wordbook the raw number is shown.
          if (utQuery != null) {
            XWordbook wb = utQuery.query(String.valueOf(user.irating()));
            jbean.setRating(wb != null ? wb.getName() : "");
          } else {
            jbean.setRating(String.valueOf(user.irating()));
          }
          jbean.setSex(user.isex());
          // A user without a primary group makes this call throw, which sends the whole list into
          // the catch branch.
          jbean.setGroupName(user.igroup().iflumelabel(null));
          
          resultList.set(i, jbean);
        }
      }
      Controller controller = plus.getController("form1");
      controller.setType("input");
      
      // The label supplies totaldata(), which becomes the totalCount of the JSON below.
      Label label = plus.getLabel();
      label.setType("href");
      
      Object[] result = null;
      result = new Object[4];
      result[0] = resultList;
      result[1] = label;
      result[2] = controller;
      result[3] = pageNO;
      
      String jsonArray = JSON.toJSONString(resultList);
      // The response has the shape {"totalCount":"N","userList":[...]}, with the total quoted as a
      // string.
      String jsonString = "{\"totalCount\":\"" + label.totaldata() + "\",\"userList\":";
      jsonString += jsonArray;
      jsonString += "}";
      request.setAttribute("result", jsonString);
    } catch (Exception ex) {
      // Nothing was written, so an error only reports {success: false} and does not roll back.
      request.setAttribute("result", "{success: false}");
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("jsonresult");
  }

  /**
   * Deletes every user in the comma-separated ids within one transaction. The database changes
   * commit together, or the first failure rolls back every deletion made by this request.
   */
  public ActionForward delete(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String ids = StringTool.checkString(request.getParameter("ids"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      // split never returns null, and an empty ids string yields one empty id, so the loop still
      // runs once.
      String[] idstr = ids.split(",");
      if (idstr != null && idstr.length > 0) {
        UserManager manager = new UserManager(conn);
        
        LogManager lm = new LogManager(conn);
        for (int i = 0; i < idstr.length; i++) {
          // The user is loaded before deletion so its data can be logged and its groups flagged
          // afterwards.
          IUser user = manager.getUserById(idstr[i]);

          IUser u = ISystemContext.getSessionUser(request);
          lm.log(u, request.getRemoteAddr(), "", "", "deleteUser", "delete", user.getResource().toString());
          manager.delete(idstr[i]);
          
          UserCenter center = UserCenter.getInstance();
          // Unlike the other write methods, the cache entry is removed inside the loop, before the
          // commit.
          center.remove(idstr[i]);
          
          // change the Group for linking reset USER TREE
          List list = user.iallgroup();
          if (list!=null && !list.isEmpty()) {
          	GroupMapScript gms = GroupMapScript.getInstance();
          	for(int j = 0; j < list.size(); j++) { 
          		IGroup group = (IGroup) list.get(j);
          		// Each id in the group's comma-joined iflumeid string is flagged, not only the
          		// group's own id. For example, "a,b,c" flags a, b and c.
          		String[] groupids = group.iflumeid(",").split(",");
          		if(groupids != null && groupids.length > 0) {
          			for(int k = 0; k < groupids.length; k++) {
          				gms.setUpdate(groupids[k]);
          			}
          		}
          	}
          }
        }
      }
      conn.commit();
      request.setAttribute("result", "{success:true}");
    } catch (Exception ex) {
      request.setAttribute("result", "{success:false}");
      SystemDataSource.rollbackConnection(conn);
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Logs the user's current data, resets the password through UserManager, commits, and then
   * refreshes the cache with the user object loaded before the reset.
   */
  public ActionForward resetpwd(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String id = StringTool.checkString(request.getParameter("id"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      UserManager manager = new UserManager(conn);
      IUser user = manager.getUserById(id);

      LogManager lm = new LogManager(conn);

      IUser u = ISystemContext.getSessionUser(request); 
      lm.log(u, request.getRemoteAddr(), "", "", "resetUserPWD", "update", user.getResource().toString());
      manager.resetpwd(id);
      conn.commit();
      UserCenter center = UserCenter.getInstance();
      center.reset(user);
      request.setAttribute("result", "{success: true}");
    } catch (Exception ex) {
      SystemDataSource.rollbackConnection(conn);
      request.setAttribute("result", "{success: false}");
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Disables the user, then reloads, logs and commits. The result is the plain string '1' on
   * success and '0' on any failure, not the JSON used by the other methods.
   */
  public ActionForward disabled(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String id = StringTool.checkString(request.getParameter("id"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      UserManager manager = new UserManager(conn);
      manager.disabled(id);
      
      // Loaded after disabled() on the same connection, so the log entry and the cached user both
      // see this transaction's change.
      IUser user = manager.getUserById(id);
      LogManager lm = new LogManager(conn);
      IUser u = ISystemContext.getSessionUser(request);
      lm.log(u, request.getRemoteAddr(), "", "", "disableUser", "update", user.getResource().toString());
      
      conn.commit();
      
      UserCenter center = UserCenter.getInstance();
      center.reset(user);
      
      //change the Group for linking reset USER TREE
      List list = user.iallgroup();
      if (list!=null && !list.isEmpty()) {
      	GroupMapScript gms = GroupMapScript.getInstance();
      	for(int i = 0; i < list.size(); i++) { 
      		IGroup group = (IGroup) list.get(i);
      		gms.setUpdate(group.id());
      	}
      }
      
      request.setAttribute("result", "1");
    } catch (Exception ex) {
      SystemDataSource.rollbackConnection(conn);
      request.setAttribute("result", "0");
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }

  /**
   * Mirrors disabled: it calls abled(), logs the ableUser action and returns the same '1' or '0'
   * result, then refreshes the cache and the group trees.
   */
  public ActionForward abled(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String id = StringTool.checkString(request.getParameter("id"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      UserManager manager = new UserManager(conn);
      manager.abled(id);
      
      IUser user = manager.getUserById(id);
      LogManager lm = new LogManager(conn);
      IUser u = ISystemContext.getSessionUser(request);
      lm.log(u, request.getRemoteAddr(), "", "", "ableUser", "update", user.getResource().toString());
      
      conn.commit();
      
      UserCenter center = UserCenter.getInstance();
      center.reset(user);
      
      //change the Group for linking reset USER TREE
      List list = user.iallgroup();
      if (list!=null && !list.isEmpty()) {
      	GroupMapScript gms = GroupMapScript.getInstance();
      	for(int i = 0; i < list.size(); i++) { 
      		IGroup group = (IGroup) list.get(i);
      		gms.setUpdate(group.id());
      	}
      }
      
      request.setAttribute("result", "1");
    } catch (Exception ex) {
      SystemDataSource.rollbackConnection(conn);
      request.setAttribute("result", "0");
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }
  
  /**
   * Answers '1' when the logid is already in use and '0' otherwise. An empty logid is passed to
   * duplicateLogID unchanged, and an error also answers '0'.
   */
  public ActionForward checklogid(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    Connection conn = null;
    String logid = StringTool.checkString(request.getParameter("logid"));
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection();
      
      UserManager manager = new UserManager(conn);
      if (manager.duplicateLogID(logid))
        request.setAttribute("result", "1");
      else
        request.setAttribute("result", "0");
    } catch (Exception ex) {
      request.setAttribute("result", "0");
      ISystem.catchException(request, this, ex);
    } finally {
      SystemDataSource.closeConnection(conn);
    }
    return mapping.findForward("result");
  }
}
