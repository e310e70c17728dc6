/*
 * Serves Struts actions that read and change purview rows in the ISYS_PURVIEW table, which link a
 * role to an object. Each handler that opens a connection takes it from SystemDataSource and
 * releases it in finally. Reads go through PurviewManager and RoleManager. Writes go through
 * BaseworkUtil and XSystemConsole, are audited by LogManager, and are committed once at the end,
 * with rollbackConnection on failure. Results are text in the request attribute "result",
 * forwarded to "jsonresult". On success, update instead redirects to the purview listing.
 */
package jt.classic.system.purview;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;
import jt.classic.system.role.RoleManager;
import jt.classic.system.user.IUser;
import jt.classic.system.wordbook.WordBookInXML;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzerWrap;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConsole;
import org.limp.basework.console.XSystemConsoleRunException;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;
import org.limp.mine.filter.DataFilter;
import org.limp.mine.filter.DataTypes;
import org.limp.mine.filter.FiltFaith;
import org.limp.mine.fountain.Provider;
import org.limp.mine.fountain.TempDataProvider;

public class PurviewAction extends SimpleAction {
	
	/**
	 * Reads role id/type and object id/type from the request, gets the matching rows from
	 * PurviewManager.givenPurview, and wraps the fastjson array as data.purviewList. Any exception
	 * becomes {success: false}.
	 */
	public ActionForward givenPurview(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)throws Exception {
		String rid = StringTool.checkString(request.getParameter("rid"));
		String rtype = StringTool.checkString(request.getParameter("rtype"));
		String oid = StringTool.checkString(request.getParameter("oid"));
		String otype = StringTool.checkString(request.getParameter("otype"));
		Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			PurviewManager pm = new PurviewManager(conn);
			List list = pm.givenPurview(rid, rtype, oid, otype);
			// The wrapper keys are unquoted, so the client must parse this text as a JavaScript
			// object literal rather than strict JSON.
			request.setAttribute("result",
					"{success: true, data:{purviewList: " + JSON.toJSONString(list) + "}}");
			
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			request.setAttribute("result", "{success: false}");
		} finally {
			// Runs on both the success and the exception path, so the connection is released
			// either way.
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}
	
	/**
	 * Builds the purview grid for one object: puts every role into request attribute "list", loads
	 * the object's rows for purviewType, labels them, passes them through DataFilter, turns each
	 * row into a PurviewJsonBean and returns totalCount plus purviewList.
	 */
	public ActionForward purview(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String oid = StringTool.checkString(request.getParameter("oid"));
		String otype = StringTool.checkString(request.getParameter("otype"));
		String purviewType = StringTool.checkString(request.getParameter("purviewType"));
		String wbtype = StringTool.checkString(request.getParameter("wbtype"));
		Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			RoleManager manager = new RoleManager(conn);
			List list = manager.getList();

			request.setAttribute("list", list);
			PurviewManager pmanager = new PurviewManager(conn);
			List purviewList = pmanager.purviewList(oid, otype, purviewType);
			if(purviewList!=null&&!purviewList.isEmpty()){
				for(int i = 0;i<purviewList.size();i++){
					Map info = (Map) purviewList.get(i);
					// With a wbtype, PURVIEWNAME is the word-book label for the row's PURVIEW
					// code. Without one, the raw code is copied, so every row carries PURVIEWNAME
					// before the filter columns below are read.
					if(!wbtype.equals("")){
						String wbname = WordBookInXML.getWordBookItemName(wbtype,(String)info.get("PURVIEW"));
						info.put("PURVIEWNAME", wbname);
					}else{
						info.put("PURVIEWNAME", (String)info.get("PURVIEW"));
					}
					
				}
			}
			
			
			Provider provider = new TempDataProvider(purviewList);
			FiltFaith faith = new FiltFaith();
			
			// ID, PURVIEW and PURVIEWNAME are registered as operation columns. The role, object
			// and inherit columns are registered as compare columns, with PURVIEW_INHERIT typed as
			// an integer. DataFilter gets "," as its separator, and doFilt returns the list used
			// from here on.
			faith.addOperation("ID", DataTypes.VARCHAR);
			faith.addOperation("PURVIEW", DataTypes.VARCHAR);
			faith.addOperation("PURVIEWNAME",DataTypes.VARCHAR);
			
			faith.addCompare("ROLE_ID", DataTypes.VARCHAR);
			faith.addCompare("ROLE_TYPE", DataTypes.VARCHAR);
			faith.addCompare("OBJ_ID", DataTypes.VARCHAR);
			faith.addCompare("OBJ_TYPE", DataTypes.VARCHAR);
			faith.addCompare("PURVIEW_INHERIT", DataTypes.INTEGER);
			DataFilter filter = new DataFilter(faith, ",");
			purviewList = filter.doFilt(provider);
			if(purviewList!=null&&!purviewList.isEmpty()){
				// Each row map is replaced in place by a bean, so fastjson writes the bean's
				// getter properties (pid, rid, purviewName, inheritChk, ...) instead of the raw
				// column keys.
				for(int i = 0;i<purviewList.size();i++){
					Map info = (Map) purviewList.get(i);
					PurviewJsonBean bean = new PurviewJsonBean();
					// reload parses PURVIEW_INHERIT with Integer.parseInt, so a missing or
					// non-numeric value throws and the response becomes {success: false}.
					bean.reload(info);
					purviewList.set(i, bean);
				}
			}
			String jsonArray = JSON.toJSONString(purviewList);
			// totalCount is written as a quoted string; for three rows this gives
			// "totalCount":"3".
			String jsonString = "{\"totalCount\":\"" + purviewList.size() + "\"," + "\"purviewList\":";
			jsonString = jsonString + jsonArray.toString();
			jsonString = jsonString + "}";
			request.setAttribute("result", jsonString);

		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			request.setAttribute("result", "{success: false}");
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * Saves one ISYS_PURVIEW row per comma-separated purview value. A base bean is built from the
	 * request through the table definition. Each row then copies that base and overrides purview,
	 * pid and the session user's uid/uname. It is saved through manualRemix and audited, and the
	 * returned IDs are sent back as resultCode.
	 */
	public ActionForward remix(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String pid = StringTool.checkString(param.get("pid"));
		String purview = StringTool.checkString(param.get("purview"));
		SimpleBeanAnalyzerWrap sbaw = new SimpleBeanAnalyzerWrap(cbh);
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table table  = center.findTable("ISYS_PURVIEW");
		SimpleBean sb = sbaw.createSingleBean(table);
		// The two lists are matched by position: the i-th purview goes with the i-th pid, so pid
		// needs at least as many entries. For example, purview "1,2" with pid "0,15" saves purview
		// 1 with an empty pid and purview 2 with pid 15.
		String[] purviewString = purview.split(",");
		String[] pidString = pid.split(",");
		// An empty purview still splits into one empty string, so the equals("") test is what
		// sends it to the failure branch.
		if(!purview.equals("") && purviewString != null && purviewString.length > 0){
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();
					
					BaseworkUtil util = new BaseworkUtil();
					
					String resultIds = "";
					LogManager lm = new LogManager(conn);
					IUser u = ISystemContext.getSessionUser(request);
					for(int i = 0;i<purviewString.length;i++){
						SimpleBean temp = new SimpleBeanImpl();
						// Copying the base map for each row keeps one row's overrides from leaking
						// into the next.
						temp.getResource().putAll(sb.getResource());
						temp.getResource().put("purview", purviewString[i]);
						// A pid of "0" is passed to manualRemix as an empty string.
						temp.getResource().put("pid", pidString[i].equals("0")?"":pidString[i]);
						temp.getResource().put("uid", user.id());
						temp.getResource().put("uname", user.iname());
						
						Map info = util.manualRemix("ISYS_PURVIEW", temp, conn);
						// One audit entry per saved row; the map returned by manualRemix serves as
						// the log detail.
						lm.log(u, request.getRemoteAddr(), "", "", "remixPurview", "remix", info.toString());
						String id = (String) info.get("ID");
						// IDs are joined with commas and no trailing comma; returned IDs a and b
						// give resultCode 'a,b'.
						if(i==purviewString.length-1){
							resultIds += id;
						}else{
							resultIds += id + ",";	
						}
					}	
					// There is one commit after the whole loop. A failure on any row jumps to
					// rollbackConnection before any commit for this request.
					conn.commit();
					request.setAttribute("result", "{success: true, resultCode: '" + resultIds +"'}");
		        } catch(Exception ex) {
		        	request.setAttribute("result", "{success: false, errCode: '-1'}");
		            SystemDataSource.rollbackConnection(conn);
		        	ISystem.catchException(request, this, ex);
		        } finally {
		        	SystemDataSource.closeConnection(conn);
		        }
		}else{
			request.setAttribute("result", "{success: false, errCode: '-1'}");
		}
        return mapping.findForward("jsonresult");
    }
	
	/**
	 * Lets BaseworkUtil.analyzerSimpleBean1 build several ISYS_PURVIEW beans from the request,
	 * using the "countName" key. Each bean is stamped with the session user's id and name, saved
	 * with manualRemix and audited. A null or empty list still commits and reports success.
	 */
	public ActionForward remixM(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			List list = BaseworkUtil.analyzerSimpleBean1("ISYS_PURVIEW", "countName", cbh);
			if(list!=null&&!list.isEmpty()){
				LogManager lm = new LogManager(conn);
				IUser u = ISystemContext.getSessionUser(request);
				BaseworkUtil util = new BaseworkUtil();
				for(int i = 0;i<list.size();i++){
					SimpleBean4Table temp = (SimpleBean4Table)list.get(i);
					temp.getResource().put("uid", user.id());
					temp.getResource().put("uname", user.iname());
					util.manualRemix("ISYS_PURVIEW", temp, conn);
					lm.log(u, request.getRemoteAddr(), "", "", "remixPurview", "remix", temp.getResource().toString());
				}
			}
			conn.commit();
			request.setAttribute("result", "{success: true}");
        } catch(Exception ex) {
        	request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
        	ISystem.catchException(request, this, ex);
        } finally {
        	SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
	
	/**
	 * Deletes the purview rows whose IDs arrive comma-separated in the pid parameter and returns
	 * the deleted IDs joined with commas, in input order.
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;		
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String purview = StringTool.checkString(param.get("pid"));
		String[] purviewString = purview.split(",");
		if(purviewString != null && purviewString.length > 0){
			BaseworkUtil uitl = new BaseworkUtil();
			String resultIds = "";
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				for(int i = 0;i<purviewString.length;i++){
					SimpleBean temp = new SimpleBeanImpl();
					temp.getResource().put("pid", purviewString[i]);
					PurviewManager pmanager = new PurviewManager(conn);
					// The row is loaded before manualDelete, so the audit entry records the data
					// as it was before removal.
					List list = pmanager.purview4List(purviewString[i]);
					
					LogManager lm = new LogManager(conn);
					IUser u = ISystemContext.getSessionUser(request);
					lm.log(u, request.getRemoteAddr(), "", "", "deletePurview", "delete", list.toString());
					Map info = uitl.manualDelete("ISYS_PURVIEW", temp, conn);
					
					// The returned ID comes from the map that manualDelete gives back, not from
					// the input string.
					String id = (String) info.get("ID");
					if(i==purviewString.length-1){
						resultIds += id;
					}else{
						resultIds += id + ",";	
					}
				}
				// As in remix, all deletions share one commit, and any failure goes to
				// rollbackConnection.
				conn.commit();
				request.setAttribute("result", "{success: true, resultCode: '" + resultIds +"'}");
	        } catch(Exception ex) {
	        	request.setAttribute("result", "{success: false, errCode: '-1'}");
	            SystemDataSource.rollbackConnection(conn);
	        	ISystem.catchException(request, this, ex);
	        } finally {
	        	SystemDataSource.closeConnection(conn);
	        }
		}
        return mapping.findForward("jsonresult");
	}
	
	/**
	 * Replaces the purview set of one object. It first removes the existing rows for
	 * oid/otype/otname, then lets XSystemConsole.RUN2SAVE store the submitted rows from the
	 * request on the same connection. It commits once and redirects to the purview listing. Only
	 * XSystemConsoleRunException is turned into a JSON failure; other exceptions propagate after
	 * finally closes the connection.
	 */
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;		
		ActionForward forward = null;
		String oid = StringTool.checkString(request.getParameter("oid"));
		String oname = StringTool.checkString(request.getParameter("oname"));
		// Takes the characters of oname as ISO-8859-1 bytes and decodes them as UTF-8. This
		// recovers UTF-8 text that the container had read as Latin-1, and the name is URL-encoded
		// again for the redirect.
		oname = new String(oname.getBytes("ISO-8859-1"),"UTF-8");
		String otype = StringTool.checkString(request.getParameter("otype"));
		String otable = StringTool.checkString(request.getParameter("otname"));
		String type = StringTool.checkString(request.getParameter("type"));
		String include = StringTool.checkString(request.getParameter("include"));
		if (type.equals("")) {
			type = "purview";
        }
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			
			PurviewManager pmanager = new PurviewManager(conn);
			// Removal happens before the save on the same connection, and the single commit below
			// applies both together.
			pmanager.removePurview(oid, otype,otable);
			
			XSystemConsole console = new XSystemConsole();
        	console.RUN2SAVE(request, conn);
        	conn.commit();
        	// The redirect carries the object table as "otable", although this handler reads it
        	// from "otname".
        	String url = "/purview.do?method=purview&type="+type+"&oid="+oid+"&otype="+otype+"&otable="+otable+"&include="+include+
        	"&oname="+URLEncoder.encode(oname, "UTF-8");
        	forward = new ActionForward();
        	forward.setPath(url);
        	// A redirect makes the browser request the listing afresh, so reloading that page does
        	// not repeat the update.
        	forward.setRedirect(true);
        	
		} catch(XSystemConsoleRunException ex) {
			SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request, this, ex);
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            forward = mapping.findForward("jsonresult");
        } finally {
			SystemDataSource.closeConnection(conn);
        }
        return forward;
	}
	
	/**
	 * Returns, for one role and purview type, the OBJ_ID, OBJ_TYPE and ID values of its rows as
	 * three parallel comma lists. The purview parameter is parsed as an int, so a non-numeric
	 * value ends in {success:false}.
	 */
	public ActionForward rolePurviewList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;		
		ActionForward forward = null;
		String rid = StringTool.checkString(request.getParameter("rid"));
		String purview = StringTool.checkString(request.getParameter("purview"));
		String purviewType = StringTool.checkString(request.getParameter("purviewType"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			
			PurviewManager pmanager = new PurviewManager(conn);
			List<Map> purviewList = pmanager.rolePurview(rid, purviewType, Integer.parseInt(purview));
			StringBuilder objIds = new StringBuilder();
			StringBuilder objTypes = new StringBuilder();
			StringBuilder ids = new StringBuilder();
			if(purviewList!=null){
				for(int i=0;i<purviewList.size();i++){
					Map temp = purviewList.get(i);
					// A separator is added before every entry except the first. Rows (o1,t1,p1)
					// and (o2,t2,p2) give objIds "o1,o2", objTypes "t1,t2" and ids "p1,p2".
					if(i!=0){
						objIds.append(",");
						objTypes.append(",");
						ids.append(",");
					}
					objIds.append(temp.get("OBJ_ID"));
					objTypes.append(temp.get("OBJ_TYPE"));
					ids.append(temp.get("ID"));
				}
			}
			// Position k in each of the three lists belongs to the same row; a null purviewList
			// yields three empty strings.
			String jsonString = "{success: true,objIds:\"" + objIds.toString() + "\",objTypes:\"" + objTypes.toString() + "\",ids:\"" + ids.toString() + "\"}";
			request.setAttribute("result", jsonString);
        } catch(Exception ex) {
        	request.setAttribute("result", "{success:false}");
            SystemDataSource.rollbackConnection(conn);
        	ISystem.catchException(request, this, ex);
        } finally {
        	SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
	}
	
}
