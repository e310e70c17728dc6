/*
 * Struts dispatch actions for administering roles: creating, editing and deleting roles and their
 * object links, and returning role lists as JSON or forwarding to role pages. Each method opens
 * its own connection from SystemDataSource, does its work through RoleManager, DataTrimmer,
 * XSystemConsole or QueryJack, and closes the connection in a finally block. Write methods record
 * a LogManager entry with the session user and remote address before calling conn.commit(), so the
 * log row and the data change are committed together and rolled back together. Outcomes go to the
 * "result" request attribute as small JSON-like strings that carry errCode values.
 */
package jt.classic.system.role;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.console.XSystemConsole;
import org.limp.basework.console.XSystemConsoleRunException;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.Controller;
import org.limp.mine.DataTrimmer;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;

/**
 * 角色标准管理action
 */
public class RoleAction extends AdminAction {

	/**
	 * 角色信息准备
	 */
	public ActionForward neu(	ActionMapping mapping, ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response) throws Exception {
		// Forwards straight to the "neu" page with no database access.
		return mapping.findForward("neu");
	}
	
	/**
	 * 新建角色
	 */
	public ActionForward save(	ActionMapping mapping, ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response) throws Exception {
	
		// Starts as null so the finally block can pass it to closeConnection even when
		// getConnection fails.
		Connection conn = null;
		
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();	
			
			// Only rkey is checked here; the role row itself is built by RUN2SAVE from the
			// request's parameters.
			String rkey = StringTool.checkString(request.getParameter("rkey"));
			
			//角色识别代码不能为空
			if(!rkey.equals("")) {
				
				// The uniqueness check and the insert share one connection, and the check must run
				// first so a duplicate key never reaches RUN2SAVE.
				RoleManager manager = new RoleManager(conn);
				
				//目前角色中不得出现相同的角色识别代码
				if(!manager.containsRoleKey(rkey)) {
					
					//执行新建角色
					XSystemConsole console = new XSystemConsole();
										
					//取得执行结果
					Map result = (Map)console.RUN2SAVE(request,conn);
					
					//纳入系统log记录当中
					LogManager lm = new LogManager(conn);
					// The log text is the toString of the map returned by RUN2SAVE, so it records
					// what was actually saved.
					IUser u = ISystemContext.getSessionUser(request);
					lm.log(u,request.getRemoteAddr(),"","","addRole","insert",result.toString());
					
					//提交数据库操作
					conn.commit();
					
					//返回英文信息
					request.setAttribute("result","{success: true}");
					
				}else {
					//-2表示角色识别代码已存在
					request.setAttribute("result","{success: false, errCode: '-2'}");
				}				
			}else {
				//-3表示角色识别代码为空
				request.setAttribute("result","{success: false, errCode: '-3'}");
			}

		}catch(XSystemConsoleRunException ex) {
			
			//返回英文errorCode代码
			request.setAttribute("result","{success: false, errCode: '-1'}");
			
			// Only XSystemConsoleRunException is caught; any other exception skips this rollback
			// and reaches the caller after finally closes the connection.
			SystemDataSource.rollbackConnection(conn);
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// Forwards to "result", while the other JSON methods in this class use "jsonresult".
		return mapping.findForward("result");
		
	}
		
	/**
	 * 修改角色资料
	 */
	public ActionForward update(ActionMapping mapping, ActionForm form,
			
		HttpServletRequest request, HttpServletResponse response) throws Exception {
					
		Connection conn = null;
		
		// rkey and rid are read before the try block; rid selects the role to edit and rkey is its
		// requested new key.
		String rkey = StringTool.checkString(request.getParameter("rkey"));
		
		String rid = StringTool.checkString(request.getParameter("rid"));
		
		try {
			
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
						
			//目标角色识别代码不能为空
			if(!rkey.equals("")) {
				
				RoleManager manager = new RoleManager(conn);
										
				// The current role is loaded so its existing key can be compared with the
				// submitted one.
				IRole role = manager.getRoleById(rid);
				
				// Passes when the key is unchanged or no role uses it. Example: a role keyed
				// "admin" resubmitted with "admin" passes through the first test, although
				// containsRoleKey("admin") is true.
				if(rkey.equals(role.ikey()) || !manager.containsRoleKey(rkey)) {//目标角色识别代码未被其他角色占用
					
					//删除原有角色与功能对象记录
					manualDelete("ISYS_ROLE_OBJ", request, conn);
					
					//更新角色主表数据
					Map result = manualUpdate("ISYS_ROLE", request, conn);
					
					//新建角色+功能对象
					List resultList = manualSaveX("ISYS_ROLE_OBJ", "countO", request, conn);
					
					//取得返回结果，纳入log log记录处理
					result.put("org.limp.basework.impl.MultiBean", resultList);
					
					//纳入系统log记录当中
					LogManager lm = new LogManager(conn);
					IUser u = ISystemContext.getSessionUser(request);
					lm.log(u,request.getRemoteAddr(),"","","editRole","update",result.toString());
					
					//提交数据变更结果
					conn.commit();
					
					//返回英文信息
					request.setAttribute("result","{success: true}");
					
				}else {
					//-2表示角色识别代码已存在
					request.setAttribute("result","{success: false, errCode: '-2'}");
				}
				
			}else {
				
				//-3表示角色识别代码为空
				request.setAttribute("result","{success: false, errCode: '-3'}");
			}
		}catch(Exception ex) {
			
			//返回英文errorCode代码
			request.setAttribute("result","{success: false, errCode: '-1'}");//update fail
			
			// The links are deleted, the main row updated and the links re-inserted from the
			// request as one transaction; rolling back restores the old links if any step fails.
			SystemDataSource.rollbackConnection(conn);
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);    
		}

		// Every outcome of update goes to the same JSON forward; the errCode in "result" tells
		// them apart.
		return mapping.findForward("jsonresult");
	
	}
	
	/**
	 * 角色概览
	 */
	public ActionForward list(	ActionMapping mapping, ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response) throws Exception {
			
		Connection conn = null;
		
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();	
			
			RoleManager manager = new RoleManager(conn);
			
			// The raw role list goes to the "list" page without JSON conversion.
			List list = manager.getList();
			
			request.setAttribute("list",list);
		
		}catch(Exception ex) {
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);
		}
		
		return mapping.findForward("list");
		
	}
	
	/**
	 * 角色列表
	 */
	public ActionForward listp(	ActionMapping mapping, ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response) throws Exception {
			
		Connection conn = null;
		
		//按照basework生成资源
		CommonBean4HSQ req = new CommonBean4HSQ(request);		
		Map param = req.getResource();
		
		String pageNO = StringTool.checkString(param.get("pageNO"));
		String totalCount = StringTool.checkString(param.get("totalCount"));
		
		//根据start和limit计算页码
		String start = StringTool.checkString(param.get("start"),"0");
		String size = StringTool.checkString(param.get("limit"),"20");
		
		// Turns the offset into a 1-based page number. Example: start=40, limit=20 gives 40/20+1 =
		// 3; start=45 also gives 3. A non-numeric value throws before the try block, so nothing is
		// written to "result".
		pageNO = String.valueOf(Integer.parseInt(start)/Integer.parseInt(size)+1);
		
		//分页超链接
		String url = request.getContextPath()+"/system/role.do?method=listp";
		
		try {
			
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();	
			
			// sql1 counts all roles for the pagination totals; sql2 gives the ordered IDs that
			// QueryJack cuts into one page.
			String sql1 = "SELECT COUNT(ID) FROM ISYS_ROLE";
			String sql2 = "SELECT ID FROM ISYS_ROLE ORDER BY ID ASC";
			
			//创建打壳对象
			QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
			
			//设置分页打壳参数
			plus.setParameter("PAGINATION_SQL1",sql1);
			plus.setParameter("PAGINATION_SQL2",sql2);
			plus.setParameter("DATABASE_CONNECTION",conn);	
			plus.setParameter("PAGINATION_LINKSTRING",url);//分页超链接
			plus.setParameter("PAGINATION_COUNT",size);//分页每页记录数
			plus.setParameter("PAGINATION_PAGENO",pageNO);//分页页码
			
			//执行打壳对象
			List resultList = (List)plus.work();
			
			// Each ID row is replaced by a RoleJsonBean loaded through RoleManager, costing one
			// getRoleById call per role on the page.
			if(!resultList.isEmpty()) {
							
				RoleManager manager = new RoleManager(conn);
				
				for(int i=0;i<resultList.size();i++) {
					
					Map info = (Map)resultList.get(i);
					
					String id = (String)info.get("ID");
					
					IRole role = manager.getRoleById(id);
					
					RoleJsonBean bean = new RoleJsonBean();
					
					bean.setId(role.id());
					
					bean.setKey(role.ikey());
					
					bean.setMemo(role.imemo());
					
					bean.setName(role.iname());
					
					bean.setRaccede(role.iaccede());
					
					// The boolean ireal flag becomes 1 or 0 in the JSON.
					bean.setRv(role.ireal()?1:0);//need to convert to number
					
					bean.setRvtype(role.irvtype());
					
					bean.setRvrating(role.irvrating());
					
					//重新写入信息
					resultList.set(i,bean);
					
				}			
			}
			

			//产生分页控制要素
			Controller controller = plus.getController("form1");
			
			controller.setType("input");
			
			//产生分页超链接要素
			Label label = plus.getLabel();
			
			label.setType("href");

			//设置要返回request对象的内容
			Object[] result = new Object[]{resultList,label,controller,pageNO};
			
			String jsonArray = JSON.toJSONString(resultList);
			// totalCount comes from label.totaldata() rather than the page size and is written as
			// a quoted string, e.g. {"totalCount":"5","roleList":[...]}.
			String jsonString = "{\"totalCount\":\""+label.totaldata()+"\"" + ",\"roleList\":";
			jsonString += jsonArray;
			jsonString += "}";
			
			request.setAttribute("result",jsonString);//返回json
					
		}catch(Exception ex) {
			
			// Failure JSON carries no errCode, unlike the write methods.
			request.setAttribute("result","{success: false}");
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);
		}
		
		return mapping.findForward("jsonresult");
		
	}
	
	/**
	 * 取角色简单列表，用于下拉选框列表
	 */
	public ActionForward selectlist(ActionMapping mapping, ActionForm form,
			
		HttpServletRequest request, HttpServletResponse response) throws Exception {
					
			Connection conn = null;
			
			//取角色所有it编码
			String sql = "SELECT ID FROM ISYS_ROLE ORDER BY ID ASC";
			
			try {
				
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
							
				//带出元数据内容
				DataTrimmer trimmer = new DataTrimmer(conn);
	
				// Loads every role ID with no paging.
				List resultList = trimmer.searchMultiData(sql);
				
				if(!resultList.isEmpty()) {
								
					RoleManager manager = new RoleManager(conn);
					
					for(int i=0;i<resultList.size();i++) {
						
						Map info = (Map)resultList.get(i);
						
						String id = (String)info.get("ID");
						
						IRole role = manager.getRoleById(id);
						
						RoleJsonBean bean = new RoleJsonBean();
						
						bean.setId(role.id());
						
						bean.setKey(role.ikey());
						
						bean.setMemo(role.imemo());
						
						bean.setName(role.iname());
						
						bean.setRaccede(role.iaccede());
						
						bean.setRv(role.ireal()?1:0);//need to convert to number
						
						bean.setRvtype(role.irvtype());
						
						bean.setRvrating(role.irvrating());
						
						//重新写入信息
						resultList.set(i,bean);
						
					}			
				}
				
				String jsonArray = JSON.toJSONString(resultList);
				// Here totalCount is simply the list size, e.g. three roles give "3".
				String jsonString = "{\"totalCount\":\""+resultList.size()+"\"" + ",\"roleList\":";
				jsonString += jsonArray;
				jsonString += "}";
				
				request.setAttribute("result",jsonString);//返回json
						
			}catch(Exception ex) {
				
				request.setAttribute("result","{success: false}");
				
				ISystem.catchException(request, this, ex);
				
			}finally {
				SystemDataSource.closeConnection(conn);
			}
			
			return mapping.findForward("jsonresult");
			
		}
			
	/**
	 * 角色资料
	 */
	public ActionForward edit(	ActionMapping mapping, ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response) throws Exception {
	
		Connection conn = null;
		
		String id = StringTool.checkString(request.getParameter("id"));
		
		try {
			
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();	
			
			RoleManager manager = new RoleManager(conn);
			
			// The role object itself is handed to the "edit4ext" page.
			IRole role = manager.getRoleById(id);
	
			request.setAttribute("role", role);
		
		}catch(Exception ex) {
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);
		}
		
		return mapping.findForward("edit4ext");
		
	}
	
	/**
	 * 角色+对象列表
	 */
	public ActionForward objlist(	ActionMapping mapping, ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response) throws Exception {
	
		Connection conn = null;
		
		String id = StringTool.checkString(request.getParameter("id"));
		
		try {
			
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();	
			
			RoleManager manager = new RoleManager(conn);
			
			// Loads the same role as edit does but forwards to the object-list page.
			IRole role = manager.getRoleById(id);
			
			request.setAttribute("role", role);
		
		}catch(Exception ex) {
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);
		}
		
		return mapping.findForward("objlist4ext");
		
	}
	
	/**
	 * 删除子对象
	 */
	public ActionForward deleteobj(ActionMapping mapping, ActionForm form,HttpServletRequest request,
			
		HttpServletResponse response) throws Exception {
					
		Connection conn = null;
		
		String rid = StringTool.checkString(request.getParameter("rid"));
		String oid = StringTool.checkString(request.getParameter("oid"));
		String otype = StringTool.checkString(request.getParameter("otype"));
		
		try {
			
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
				
			//参数值以绑定参数传入
			String sql = "DELETE FROM ISYS_ROLE_OBJ WHERE ROLE_ID = ? AND OBJ_ID = ? AND OBJ_TYPE = ?";

			// false means the DELETE threw SQLException (errCode -1); any other exception lands in
			// the catch with errCode -2.
			if(executeDelete(conn, sql, rid, oid, otype)) {
				
				RoleManager manager = new RoleManager(conn);
				
				// The role is read after the delete only to build the log text, which ends with
				// the removed link written as {oid:otype}.
				IRole role = manager.getRoleById(rid);
				
				//纳入系统log记录当中
				LogManager lm = new LogManager(conn);
				IUser u = ISystemContext.getSessionUser(request);
				lm.log(u,request.getRemoteAddr(),"","","deleteRoleObject","delete",role.getResource().toString()+","+"{"+oid+":"+otype+"}");
				
				conn.commit();
				
				request.setAttribute("result","{success: true}");
								
			}else {
				
				// Rolls back explicitly, since the failed path never commits.
				SystemDataSource.rollbackConnection(conn);
				
				request.setAttribute("result","{success: false, errCode: '-1'}");
			}
			
		}catch(Exception ex) {
			
			request.setAttribute("result","{success: false, errCode: '-2'}");
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);    
		}

		return mapping.findForward("jsonresult");
	
	}
	
	/**
	 * Binds rid, oid and otype to the three placeholders in that order. It returns true whenever
	 * the statement runs, even if no row matched, and closes the statement in finally while
	 * ignoring errors from close.
	 */
	private boolean executeDelete(Connection conn, String sql, String rid, String oid, String otype) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, rid);
			ps.setString(2, oid);
			ps.setString(3, otype);
			ps.executeUpdate();
			return true;
		}catch(SQLException ex) {
			return false;
		}finally {
			if(ps != null) {
				try {
					ps.close();
				}catch(SQLException ignore) {
				}
			}
		}
	}
	
	/**
	 * 删除角色
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			
			HttpServletRequest request, HttpServletResponse response) throws Exception {
						
		Connection conn = null;
		
		String rid = StringTool.checkString(request.getParameter("rid"));

		try {			
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			
			RoleManager manager = new RoleManager(conn);	
			
			// The role is loaded before manager.delete so its data can still be written to the
			// log.
			IRole role = manager.getRoleById(rid);
			
			//纳入系统log记录当中
			LogManager lm = new LogManager(conn);
			IUser u = ISystemContext.getSessionUser(request);
			// The log entry is written before the delete; both commit together, and a failure in
			// either rolls back both.
			lm.log(u,request.getRemoteAddr(),"","","deleteRole","delete",role.getResource().toString());
			
			manager.delete(rid);
			
			conn.commit();
			
			request.setAttribute("result","{success: true}");
			
		}catch(Exception ex) {
			
			request.setAttribute("result","{success: false, errCode: '-1'}");
			
			SystemDataSource.rollbackConnection(conn);
			
			ISystem.catchException(request, this, ex);
			
		}finally {
			SystemDataSource.closeConnection(conn);    
		}

		return mapping.findForward("jsonresult");
	
	}
	
}
