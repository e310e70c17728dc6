/*
 * Struts dispatch actions that create, show, edit, copy and delete workflow objects; each method
 * either picks a view or writes a result string into the request attribute "result". Methods that
 * touch stored objects open a connection from SystemDataSource and build an ObjectManager (and
 * sometimes an ObjectLCManager) on it. They commit only after the work succeeds, roll back on
 * failure in most write paths, and close the connection in finally. Access is gated by
 * ObjectManager.purview: 0 blocks viewing and copying, values below 2 block editing and deleting,
 * and only exactly 2 reaches purview setting. save, save4session, update and deleteS redirect to
 * the object list when querykey is given, to returnURL when that is given, and otherwise answer
 * with a JSON-like result.
 */
package jt.classic.system.object;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.SystemTool;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WObjectRegister;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.SimpleBean;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;

/**
 * 对象建立控制器
 */
public class ObjectCreatorAction extends SimpleAction {
	/**
	 * 建立新对象
	 */
	public	ActionForward	neu(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Only the registered definition is read here; nothing is stored, so no connection is
		// opened.
		ActionForward	forward = null;
		String			key = StringTool.checkString(request.getParameter("key"));
		String			querykey = StringTool.checkString(request.getParameter("querykey"));
		WObjectRegister	register = WObjectRegister.getInstance(); 
		// findWObject throws for an unknown key; the check below expects null instead.
		WObject			object = register.containsWObject(key) ? register.findWObject(key) : null;

		//如果指定的KEY没有对应的WOBJECT定义则报错
		if (object == null) {
			request.setAttribute("error", "系统中不存在对象['" + key + "']的定义");
			forward = mapping.findForward("error");
		}
		else if (object.iview4diy()) {
			// readonly "false" and action "neu" mark a blank create form. querykey is passed along
			// because save uses a non-empty querykey to redirect to the object list.
			request.setAttribute("querykey", querykey);
			request.setAttribute("readonly", "false");
			request.setAttribute("action", "neu");
			request.setAttribute("wobject", object);
			forward = mapping.findForward("edit");
		}
		else if (!object.iview4diy()){
			if (object.ipage4neu().equals("")) {
				request.setAttribute("error", "未定义对象['" + key + "']的操作视图");
				forward = mapping.findForward("error");
			}
			else {
				request.setAttribute("querykey", querykey);
				request.setAttribute("readonly", "false");
				request.setAttribute("action", "neu");
				request.setAttribute("wobject", object);
				// A new ActionForward carries the definition's own path, so the target page does
				// not come from the mapping's named forwards.
				forward = new ActionForward();
				forward.setPath(object.ipage4neu());
			}
		}
		return forward;
	}
	/**
	 * 建立新对象
	 */
	public	ActionForward	save(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection	conn = null;
		ActionForward	forward = null;
		String			querykey = StringTool.checkString(request.getParameter("querykey"));
		// Both redirect targets are read before the try so the catch can use them to choose
		// between the error page and a JSON-like failure result.
		String returnURL = SystemTool.localURL(StringTool.checkString(request.getParameter("returnURL")));
		try {
			SystemDataSource ds	= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// manager.save takes the submitted fields from the request. Nothing is committed until
			// the next line, so an exception from either step leads to the rollback below.
			IObject obj = manager.save(request);
			conn.commit();
			// Redirect order: a non-empty querykey wins over returnURL, so querykey "abc" sends
			// the browser to /objectarg.do?method=list&querykey=abc. With neither set, the new id
			// is returned, e.g. {success: true, id : '42'}.
			if (!querykey.equals("")) {
				String url = "/objectarg.do?method=list&querykey=" + querykey;
				forward = new ActionForward();
				forward.setPath(url);
				forward.setRedirect(true);
			}
			else if (!returnURL.equals("")) {
				forward = new ActionForward();
				forward.setPath(returnURL);
				forward.setRedirect(true);
			}
			else {
				request.setAttribute("result", "{success: true, id : '" + obj.id() + "'}");
				forward = mapping.findForward("result");
			}
		}
		catch (Exception ex) {
			// The exception is recorded in either case. Callers that supplied a redirect target
			// then get the error page, and plain callers get {success: false}.
			ISystem.catchException(request, this, ex);
			SystemDataSource.rollbackConnection(conn);
			if (querykey.equals("") && returnURL.equals("")) {
				request.setAttribute("result", "{success: false}");
				forward = mapping.findForward("result");
			}
			else {
				forward = mapping.findForward("error");
			}
		}
		finally {
			// Runs on success and on failure alike, after the commit or rollback.
			SystemDataSource.closeConnection(conn);
		}
		return forward;
	}
	/**
	 * 建立新对象(以当前登录用户作为创建者后保存新建对象)
	 */
	public	ActionForward	save4session(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection	conn = null;
		ActionForward	forward = null;
		String			querykey = StringTool.checkString(request.getParameter("querykey"));
		String returnURL = SystemTool.localURL(StringTool.checkString(request.getParameter("returnURL")));

		// 读取当前登录用户
		IUser user = ISystemContext.getSessionUser(request);
		// 设置新建对象创建者
		request.setAttribute("ocreatorid", user.id());
		request.setAttribute("ocreatorname", user.iname());
		// A user with no group gets empty strings for the three unit attributes rather than null.
		// These attributes are set before the try, so they are already on the request when
		// manager.save receives it, and an exception here escapes the action instead of producing
		// a result.
		request.setAttribute("ounitid", user.igroup()!=null ? user.igroup().id() : "");
		request.setAttribute("ounitname", user.igroup()!=null ? user.igroup().iname() : "");
		request.setAttribute("ounitnumber", user.igroup()!=null ? user.igroup().inumber() : "");

		// From here the flow matches save: commit after a successful save, the same querykey,
		// returnURL and result choice, and the same failure routing.
		try {
			SystemDataSource ds	= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			IObject obj = manager.save(request);
			conn.commit();
			if (!querykey.equals("")) {
				String url = "/objectarg.do?method=list&querykey=" + querykey;
				forward = new ActionForward();
				forward.setPath(url);
				forward.setRedirect(true);
			}
			else if (!returnURL.equals("")) {
				forward = new ActionForward();
				forward.setPath(returnURL);
				forward.setRedirect(true);
			}
			else {
				request.setAttribute("result", "{success: true, id : '" + obj.id() + "'}");
				forward = mapping.findForward("result");
			}
		}
		catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			SystemDataSource.rollbackConnection(conn);
			if (querykey.equals("") && returnURL.equals("")) {
				request.setAttribute("result", "{success: false}");
				forward = mapping.findForward("result");
			}
			else {
				forward = mapping.findForward("error");
			}
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return forward;
	}
	/**
	 * 编辑对象
	 */
	public	ActionForward	edit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward	forward = null;
		Connection		conn = null;
		// The id is not validated up front. The loaded object is tested through iobject(), and a
		// null object itself would throw into the catch and show the error page.
		String			id = StringTool.checkString(request.getParameter("id"));
		String			querykey = StringTool.checkString(request.getParameter("querykey"));

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// The object is loaded through ObjectLCManager here, while ObjectManager is used only
			// for the purview check.
			ObjectLCManager	lcmanager = new ObjectLCManager(conn);
			IObject			object = lcmanager.getObjectById(id);
			
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				request.setAttribute("error", "系统中不存在该对象的定义");
				forward = mapping.findForward("error");
			}
			else {
				//检测是否有编辑权限
				IUser	user = ISystemContext.getSessionUser(request);
				// Editing needs a purview of at least 2, so a value of 1 passes view's check but
				// is refused here.
				if (manager.purview(id, user)<2) {
					request.setAttribute("error", "您没有编辑该对象的权限");
					forward = mapping.findForward("error");
				}
				else {
					if (object.iobject().iview4diy()) {
						// The object, its definition and its content all go on the request.
						// readonly "false" and action "edit" set this apart from view, which uses
						// the same forward.
						request.setAttribute("querykey", querykey);
						request.setAttribute("object", object);
						request.setAttribute("wobject", object.iobject());	//同时带入定义
						request.setAttribute("objectContent", object.icontent());
						request.setAttribute("readonly", "false");
						request.setAttribute("action", "edit");
						forward = mapping.findForward("edit");
					}
					else if (!object.iobject().iview4diy()){
						// As in neu, an empty ipage4edit is an error; otherwise the definition's
						// own path is used directly.
						if (object.iobject().ipage4edit().equals("")) {
							request.setAttribute("error", "未定义对象['" + object.iobject().ikey() + "']的操作视图");
							forward = mapping.findForward("error");
						}
						else {
							request.setAttribute("querykey", querykey);
							request.setAttribute("object", object);
							request.setAttribute("wobject", object.iobject());	//同时带入定义
							request.setAttribute("objectContent", object.icontent());
							request.setAttribute("readonly", "false");
							request.setAttribute("action", "edit");
							forward = new ActionForward();
							forward.setPath(object.iobject().ipage4edit());
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure, including getting the connection, goes to the error page. Nothing is
			// written here, so no rollback is needed.
			forward = mapping.findForward("error");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	forward;
	}
	/**
	 * 编辑对象(基于JSON数据交互)
	 */
	public	ActionForward	edit4json(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward	forward = null;
		Connection		conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// 读取完整Object实体，但不包含CONTENT
			IObject	object = manager.getObjectShellById(id);
			
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				request.setAttribute("error", "系统中不存在该对象的定义");
				forward = mapping.findForward("error");
			}
			else {
				// Unlike edit, no content or purview value is read here, and the forward is the
				// definition's ipage4edit path taken as is.
				request.setAttribute("object", object);
				request.setAttribute("wobject", object.iobject());	//同时带入定义
				// 仅给出标准编辑视图地址
				forward = new ActionForward();
				forward.setPath(object.iobject().ipage4edit());
			}
		}
		catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			forward = mapping.findForward("error");
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	forward;
	}
	/**
	 * 编辑对象(基于JSON数据交互，提交加载信息接口)
	 */
	public	ActionForward	load4json(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward	forward = null;
		Connection		conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			ObjectLCManager	lcmanager = new ObjectLCManager(conn);
			// The object is loaded the same way as in edit, but every outcome is a result string
			// with an errCode instead of an error page.
			IObject			object = lcmanager.getObjectById(id);
			
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				// errCode -1：下达加载对象请求，系统中不存在对象。
				request.setAttribute("result", "{success: false, errCode : '-1'}");
				forward = mapping.findForward("result");
			}
			else {
				//检测是否有编辑权限
				IUser	user = ISystemContext.getSessionUser(request);
				if (manager.purview(id, user)<2) {
					// errCode -2：下达加载对象请求，当前用户在该对象上无编辑权限。
					request.setAttribute("result", "{success: false, errCode : '-2'}");
					forward = mapping.findForward("result");
				}
				else {
					// Only the loaded object is attached before handing on to the named forward
					// edit4json.
					request.setAttribute("object", object);
					// 仅给出标准编辑视图转发至Action
					forward = mapping.findForward("edit4json");
				}
			}
		}
		catch (Exception ex) {
			// errCode -3：系统异常。
			request.setAttribute("result", "{success: false, errCode : '-3'}");
			forward = mapping.findForward("result");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	forward;
	}
	/**
	 * 查看对象
	 */
	public	ActionForward	view(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward	forward = null;
		Connection		conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));
		String			querykey = StringTool.checkString(request.getParameter("querykey"));

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// View loads through ObjectManager.getObjectById, not through ObjectLCManager as edit
			// does.
			IObject			object = manager.getObjectById(id);
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				request.setAttribute("error", "系统中不存在该对象的定义");
				forward = mapping.findForward("error");
			}
			else {
				//检测是否有读取权限
				IUser	user = ISystemContext.getSessionUser(request);
				// Only purview 0 is refused, so any non-zero value allows reading.
				if (manager.purview(id, user)==0) {
					request.setAttribute("error", "您没有访问该对象的权限");
					forward = mapping.findForward("error");
				}
				else {
					if (object.iobject().iview4diy()) {
						request.setAttribute("querykey", querykey);
						request.setAttribute("object", object);
						request.setAttribute("wobject", object.iobject());
						request.setAttribute("objectContent", object.icontent());
						// These are the same attributes as edit, but readonly "true" and action
						// "view" mark the shared form as read-only.
						request.setAttribute("readonly", "true");
						request.setAttribute("action", "view");
						forward = mapping.findForward("edit");
					}
					else if (!object.iobject().iview4diy()){
						// This branch uses ipage4view, so a definition with an edit page can still
						// fail here if its view page is empty.
						if (object.iobject().ipage4view().equals("")) {
							request.setAttribute("error", "未定义对象['" + object.iobject().ikey() + "']的操作视图");
							forward = mapping.findForward("error");
						}
						else {
							request.setAttribute("querykey", querykey);
							request.setAttribute("object", object);
							request.setAttribute("wobject", object.iobject());	//同时带入定义
							request.setAttribute("objectContent", object.icontent());
							request.setAttribute("readonly", "true");
							request.setAttribute("action", "view");
							forward = new ActionForward();
							forward.setPath(object.iobject().ipage4view());
						}
					}
				}
			}
		}
		catch (Exception ex) {
			forward = mapping.findForward("error");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	forward;
	}
	/**
	 * 对象权限设置
	 */
	public	ActionForward	purviewset(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward	forward = null;
		Connection		conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			IObject			object = manager.getObjectById(id);
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				request.setAttribute("error", "系统中不存在该对象的定义");
				forward = mapping.findForward("error");
			}
			else {
				//检测是否有设置权限
				IUser	user = ISystemContext.getSessionUser(request);
				// Only a purview of exactly 2 reaches the purviewset page.
				if (manager.purview(id, user)!=2) {
					request.setAttribute("error", "您不能对该对象进行权限设置");
					forward = mapping.findForward("error");
				}
				else {
					request.setAttribute("object", object);
					forward = mapping.findForward("purviewset");
				}
			}
		}
		catch (Exception ex) {
			forward = mapping.findForward("error");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	forward;
	}
	/**
	 * 删除一组对象
	 */
	public	ActionForward	deleteS(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward	forward = null;
		Connection	conn = null;
		StringTool.checkString(request.getParameter("key"));
		String		querykey = StringTool.checkString(request.getParameter("querykey"));
		String returnURL = SystemTool.localURL(StringTool.checkString(request.getParameter("returnURL")));
		// ids is a comma-separated list, e.g. "7,9" becomes ["7","9"]. An empty value leaves idstr
		// null, so nothing is deleted and the method returns a null forward.
		String			ids = StringTool.checkString(request.getParameter("ids"));
		
		String[]	idstr = null;
		if (!ids.equals("")) {
			idstr = ids.split(",");
		}
		if (idstr != null) {
			try {
				SystemDataSource ds	= SystemDataSource.getInstance();
				conn = ds.getConnection();
				ObjectManager	manager	= new ObjectManager(conn);
				IUser	user = ISystemContext.getSessionUser(request);
				// Each id is checked and then deleted in turn. The first id with purview below 2
				// throws, and because the commit after the loop is never reached, the catch rolls
				// back deletions already made for earlier ids.
				for (int i = 0; i < idstr.length; i++) {
						if (manager.purview(idstr[i], user)<2) {
							throw new Exception("您没有删除该对象的权限");
						}
						manager.delete(idstr[i]);
				}
				conn.commit();
				if (!querykey.equals("")) {
					String url = "/objectarg.do?method=list&querykey=" + querykey;
					forward = new ActionForward();
					forward.setPath(url);
					forward.setRedirect(true);
				}
				else if (!returnURL.equals("")) {
					forward = new ActionForward();
					forward.setPath(returnURL);
					forward.setRedirect(true);
				}
				else {
					request.setAttribute("result", "{success: true}");
					forward = mapping.findForward("result");
				}
			}
			catch (Exception ex) {
				SystemDataSource.rollbackConnection(conn);
				// In JSON mode the failure is reported only as {success: false} and catchException
				// is not called. With a redirect target, the failure is recorded and the error
				// page is shown.
				if (querykey.equals("") && returnURL.equals("")) {
					request.setAttribute("result", "{success: false}");
					forward = mapping.findForward("result");
				}
				else {
					ISystem.catchException(request, this, ex);
					forward = mapping.findForward("error");
				}
			}
			finally {
				SystemDataSource.closeConnection(conn);
			}
		}
		return	forward;
	}
	/**
	 * 修改对象
	 */
	public	ActionForward	update(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection	conn = null;
		ActionForward	forward = null;
		String			querykey = StringTool.checkString(request.getParameter("querykey"));
		String returnURL = SystemTool.localURL(StringTool.checkString(request.getParameter("returnURL")));
		try {
			SystemDataSource ds	= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// manager.update takes the object and its fields from the request and returns the
			// updated object, whose id goes into the success result. Redirect choice and failure
			// routing are the same as in save.
			IObject obj = manager.update(request);
			conn.commit();
			if (!querykey.equals("")) {
				String url = "/objectarg.do?method=list&querykey=" + querykey;
				forward = new ActionForward();
				forward.setPath(url);
				forward.setRedirect(true);
			}
			else if (!returnURL.equals("")) {
				forward = new ActionForward();
				forward.setPath(returnURL);
				forward.setRedirect(true);
			}
			else {
				request.setAttribute("result", "{success: true, id : '" + obj.id() + "'}");
				forward = mapping.findForward("result");
			}
		}
		catch (Exception ex) {
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
			if (querykey.equals("") && returnURL.equals("")) {
				request.setAttribute("result", "{success: false}");
				forward = mapping.findForward("result");
			}
			else {
				forward = mapping.findForward("error");
			}
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	forward;
	}
	/**
	 * 复制对象
	 */
	public	ActionForward	copy(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection	conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));
		
		// The XML body is parsed before the try, so a malformed body throws out of the action
		// instead of producing result "-1". oname and otitle come from this body, while id comes
		// from the query string.
		Map	param = XMLTool.parseXML2Param(request.getInputStream(), "UTF-8");
		String	oname = StringTool.checkString(param.get("oname"));
		String	otitle = StringTool.checkString(param.get("otitle"));
		StringTool.checkString(request.getParameter("querykey"));
		try {
			SystemDataSource ds	= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			IObject obj = manager.getObjectById(id);
			IUser	user = ISystemContext.getSessionUser(request);
			// Copying needs only read access: purview 0 is refused and any other value allows it.
			if (manager.purview(id, user)==0) {
				throw new Exception("您没有访问该对象的权限");
			}
			manager.copy(oname, otitle, obj, request);
			conn.commit();
			// The result here is a plain "1" or "-1", not one of the JSON-like strings the other
			// methods use.
			request.setAttribute("result", "1");
		}
		catch (Exception ex) {
			request.setAttribute("result", "-1");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	/**
	 * 删除某个工作对象的附件信息
	 */
	public ActionForward deleteitem(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection	conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));
		String			tableName = StringTool.checkString(request.getParameter("tableName"));
		try {
			SystemDataSource ds	= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// The owning object is found from the item's table name and id, and permission is
			// checked on that object's id rather than the item id.
			IObject			object = manager.getObjectShellByRelation(tableName, id);
			// A missing owner and a purview below 2 raise the same exception, so the client sees
			// {success: false} either way.
			if (object == null || manager.purview(object.id(), ISystemContext.getSessionUser(request))<2) {
				throw new Exception("您没有删除该对象的权限");
			}
			manager.deleteItem(id, tableName);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		}
		catch (Exception ex) {
			request.setAttribute("result", "{success: false}");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	/**
	 * 读取必要字段：名称、摘要、关键词、备注
	 */
	public	ActionForward	editcore(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection		conn = null;
		String			id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// Only the shell is read, since the name, summary, keyword and remark fields need no
			// content.
			IObject			object = manager.getObjectShellById(id);
			
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				// errCode -1 表示系统中不存在该对象的定义。
				request.setAttribute("result", "{success: false, errCode: '-1'}");
			}
			else {
				IUser	user = ISystemContext.getSessionUser(request);
				if (manager.purview(id, user)<2) {
					// errCode -2 表示没有编辑该对象的权限。
					request.setAttribute("result", "{success: false, errCode: '-2'}");
				}
				else {
					// Each value passes through SystemTool.jsText before being placed inside
					// single quotes. okid is the same key that updatecore reads the id from.
					request.setAttribute("result", "{success: true, data:{okid: '" 
										+ SystemTool.jsText(object.id()) + "',oname : '" 
										+ SystemTool.jsText(object.iname()) + "', osummary : '" 
										+ SystemTool.jsText(object.isummary()) + "', okeyword : '" 
										+ SystemTool.jsText(object.ikeyword()) + "',oremark :'"
										+ SystemTool.jsText(object.idesc()) +"'}}");
				}
			}
		}
		catch (Exception ex) {
			// errCode -3 表示系统异常。
			request.setAttribute("result", "{success: false, errCode: '-3'}");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	mapping.findForward("result");
	}
	/**
	 * 更新必要字段：名称、摘要、关键词、备注
	 */
	public	ActionForward	updatecore(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection		conn = null;
		CommonBean4HSQ	cb = new CommonBean4HSQ(request);
		// The id comes from the bean's "okid" entry, cast directly to String. The bean is built
		// from the request before the try, so a failure here escapes the action.
		String			id = (String) cb.getResource().get("okid");

		try {
			SystemDataSource ds		= SystemDataSource.getInstance();
			conn = ds.getConnection();
			ObjectManager	manager	= new ObjectManager(conn);
			// 读取完整Object实体，但不包含CONTENT
			IObject			object = manager.getObjectShellById(id);
			//如果指定的ID没有对应的IObject定义则报错
			if (object.iobject() == null) {
				// errCode -1 表示系统中不存在该对象的定义。
				request.setAttribute("result", "{success: false, errCode: '-1'}");
			}
			else {
				IUser	user = ISystemContext.getSessionUser(request);
				if (manager.purview(id, user)<2) {
					// errCode -2 表示没有编辑该对象的权限。
					request.setAttribute("result", "{success: false, errCode: '-2'}");
				}
				else {
					// The whole bean is mapped onto the ISYS_OBJECT table and written with
					// manualUpdate, and the commit follows directly. The existence and purview
					// checks above only decide whether this step runs.
					SimpleBean		sb = BaseworkUtil.analyzerSimpleBean("ISYS_OBJECT",	cb);
					BaseworkUtil	util = new BaseworkUtil();
					util.manualUpdate("ISYS_OBJECT",  sb, conn);
					conn.commit();
					request.setAttribute("result", "{success: true}");
				}
			}
		}
		catch (Exception ex) {
			// errCode -3 表示系统异常。
			request.setAttribute("result", "{success: false, errCode: '-3'}");
			ISystem.catchException(request, this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		return	mapping.findForward("result");
	}
}
