/*
 * Struts admin handlers for creating, editing, deleting, sorting and moving groups stored in
 * ISYS_DEPARTMENT. Most handlers follow the same pattern. They take a connection from
 * SystemDataSource and do the work through GroupManager or the basework bean utilities. They then
 * commit, tell GroupMapScript which group ids changed, and put a small object-literal string in
 * the "result" request attribute before forwarding to "result". On failure they set success false,
 * roll back where they wrote, and pass the exception to ISystem.catchException. The neu, append
 * and sort handlers only fill request attributes for pages. moveit writes its reply straight to
 * the response.
 */
package jt.classic.system.group;

import static jt.classic.system.utils.SystemTool.jsText;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.group.machining.GroupMachining;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.wordbook.WordBookInXML;
import jt.classic.system.wordbook.XWordbookMain;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;

/**
 * Each public method has the standard Struts handler signature (mapping, form, request, response);
 * none of them reads the ActionForm argument.
 */
public class GroupAction extends AdminAction{

	//edit
	public ActionForward edit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		String id = StringTool.checkString(request.getParameter("id"));
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GroupManager manager = new GroupManager(conn);
			IGroup group = manager.getGroupById(id);
			String result = null;
			// When no group matches the id, the reply is just {success: false} and no data object
			// is built.
			if(group == null){
				result = "{success: false}";
			}else{
				// The area and group-rating wordbooks turn stored codes into display labels, which
				// are sent as garea_ and grating_ beside the raw codes garea and grating.
				String areaName = WordBookInXML.getWordBookItemName("area", group.iarea());
				String ratingName = WordBookInXML.getWordBookItemName("group-rating", StringTool.checkString(group.irating()));
				// Every value goes through jsText before it is placed between single quotes;
				// gbranch is the one value encoded here, as "1" or "0" from isbranch().
				result = new StringBuffer("{success: true, data:{")
							.append("gid:'").append(jsText(group.id()))
							.append("', gname:'").append(jsText(group.iname()))
							.append("',gintro:'").append(jsText(group.idesc()))
							.append("',garea:'").append(jsText(group.iarea()))
							.append("', garea_:'").append(jsText(areaName))
							.append("', gnumber:'").append(jsText(group.inumber()))
							.append("', gcode:'").append(jsText(group.ideptCode()))
							.append("', grating:'").append(jsText(group.irating()))
							.append("', grating_:'").append(jsText(ratingName))
							.append("', gbranch:'").append((group.isbranch())?("1"):("0"))
							.append("',provNode:'").append(jsText(group.iprovNode()))
							.append("',provName:'").append(jsText(group.iprovName()))
							.append("',cityNode:'").append(jsText(group.icityNode()))
							.append("',cityName:'").append(jsText(group.icityName()))
							.append("',addDtl:'").append(jsText(group.iaddDtl()))
							.append("',email:'").append(jsText(group.iemail()))
							.append("',tel:'").append(jsText(group.itel()))
							.append("'}}").toString();
			}
			request.setAttribute("result", result);
		}catch(Exception ex){
			// The reply is reset to failure here because an exception can be thrown after result
			// was already assigned.
			request.setAttribute("result", "{success: false}");
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	//neu
	public ActionForward neu(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String pid = StringTool.checkString(request.getParameter("pid"));
		// No connection is opened here; the "neu" page gets the parent id and the area and
		// group-rating word lists for its selectors.
		request.setAttribute("pid", pid);
		//加载worldbook大类:area
		XWordbookMain wbmain =  XWordbookMain.getInstance();
		List list = wbmain.getWord("area");
		request.setAttribute("list", list);
		List gratinglist = wbmain.getWord("group-rating");
		request.setAttribute("gratinglist", gratinglist);
		return mapping.findForward("neu");
	}
	
	//append
	public ActionForward append(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String pid = StringTool.checkString(request.getParameter("pid"));
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn =  ds.getConnection();
			GroupManager manager = new GroupManager(conn);
			// The parent group is loaded so the form can show it; if this throws, the handler
			// still forwards to "append" with only the attributes set so far.
			IGroup parent = manager.getGroupById(pid);
			//加载worldbook大类:area
			XWordbookMain wbmain =  XWordbookMain.getInstance();
			List list = wbmain.getWord("area");
			request.setAttribute("list", list);
			List gratinglist = wbmain.getWord("group-rating");
			request.setAttribute("gratinglist", gratinglist);
			request.setAttribute("parent", parent);
		}catch(Exception ex){
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("append");
	}
	
	//save指派上级,创建组
	public ActionForward save(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			CommonBean4HSQ chb = new CommonBean4HSQ(request);
			// The bean binds the request's fields to ISYS_DEPARTMENT columns through the
			// CommonBean4HSQ wrapper, and both save and update build it the same way.
			SimpleBean4Table bean = new SimpleBean4TableImpl("ISYS_DEPARTMENT",chb);
			// The bean is prepared against the open connection before manualSave1 writes it, so
			// the insert includes whatever this step sets.
			GroupMachining.initGroupFlumeIDNAME(bean, conn);
			BaseworkUtil util = new BaseworkUtil();
			// The returned map holds the saved column values; its "ID" entry is what the client
			// receives as the new group's id.
			Map info = util.manualSave1(bean, conn);
			LogManager lm = new LogManager(conn);
			IUser u = ISystemContext.getSessionUser(request);
			// The log row is written on the same connection before the commit, so the insert and
			// its log entry are committed or rolled back together.
			lm.log(u, request.getRemoteAddr(), "", "", "addGroup", "insert", info.toString());	
			String id = (String)info.get("ID");
			conn.commit();
			
			//GROUP_SCRIPT
			GroupMapScript gms = GroupMapScript.getInstance();
			// The script refresh comes only after a successful commit, so a failed save jumps to
			// the catch block and never requests it.
			gms.setUpdate(id);
			request.setAttribute("result", new StringBuilder("{success: true, id: '").append(jsText(id)).append("'}").toString());
		}catch(Exception ex){
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	//update编辑组
	public ActionForward update(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			CommonBean4HSQ chb = new CommonBean4HSQ(request);
			SimpleBean4Table bean = new SimpleBean4TableImpl("ISYS_DEPARTMENT",chb);
			GroupMachining.initGroupFlumeIDNAME(bean, conn);
			BaseworkUtil util = new BaseworkUtil();
			// manualUpdate1 returns the updated values; NAME is sent back as gname so the client
			// can relabel the edited node.
			Map info = util.manualUpdate1(bean, conn);
			LogManager lm = new LogManager(conn);
			IUser u = ISystemContext.getSessionUser(request);
			lm.log(u, request.getRemoteAddr(), "", "", "editGroup", "update", info.toString());	
			String id = (String)info.get("ID");
			String name = (String)info.get("NAME");
			conn.commit();
			
			//GROUP_SCRIPT==>context.
			GroupMapScript gms = GroupMapScript.getInstance();
			gms.setUpdate(id);
			request.setAttribute("result", new StringBuilder("{success: true, gname: '").append(jsText(name)).append("'}").toString());
		}catch(Exception ex){
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	//delete删除群组
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		// delete reads the group id from the "gid" parameter, not "id" as edit and sort do.
		String id = StringTool.checkString(request.getParameter("gid"));
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GroupManager manager = new GroupManager(conn);
			// The group is fetched before the row is removed, so its resource map for the log and
			// its parent id for the script refresh are still available afterwards.
			IGroup group = manager.getGroupById(id);
			LogManager lm = new LogManager(conn);
			IUser u = ISystemContext.getSessionUser(request);
			lm.log(u, request.getRemoteAddr(), "", "", "deleteGroup", "delete", group.getResource().toString());	
			manager.delete(id);
			conn.commit();
			
			//GROUP_SCRIPT
			GroupMapScript gms = GroupMapScript.getInstance();
			// The parent's script entry is refreshed first and the deleted group's own entry is
			// removed second; both happen only after the commit.
			gms.setUpdate(group.iparendid());//弹出，则更新上级，在删除
			gms.removeScript(id);
			request.setAttribute("result", "{success: true}");
		}catch(Exception ex){
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	//sort 排序上面容器
	public ActionForward sort(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		ActionForward forward = null;
		//参数
		String id = StringTool.checkString(request.getParameter("id"));
		// tp picks which members the sort page lists: "group" for child groups, "user" for users
		// in the group.
		String tp = StringTool.checkString(request.getParameter("tp"));	//子id，type，子列表
		request.setAttribute("tp", tp);
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GroupManager manager = new GroupManager(conn);
			IGroup group = manager.getGroupById(id);
			if(group == null){
				// A missing group sends the page to the "error" forward with a message attribute
				// instead of "sort".
				request.setAttribute("error", "\u7ec4\u5df2\u88ab\u5220\u9664");
				forward = mapping.findForward("error");
			}else{
				request.setAttribute("group", group);
				//加载列表
				if(tp.equals("group")){
					List list = manager.findChildGroup(id);
					request.setAttribute("list", list);
				}else if(tp.equals("user")){
					List list = manager.findUserInGroup(id);
					request.setAttribute("list", list);
				}
				forward = mapping.findForward("sort");
			}
		}catch(Exception ex){
			forward = mapping.findForward("error");
			ISystem.catchException(request, this, ex);
			
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return forward;
	}
	
	//savesort 保存排序
	public ActionForward savesort(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		// ids and idxs are comma-separated lists paired by position, so the i-th id gets the i-th
		// sort number.
		String ids = StringTool.checkString(request.getParameter("ids"));
		String idxs = StringTool.checkString(request.getParameter("idxs"));
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GroupManager manager = new GroupManager(conn);
			//GROUP_SCRIPT
			GroupMapScript gms = GroupMapScript.getInstance();
			// For example, ids "a,b" and idxs "2,1" call updateGroupSort("a", 2) and then
			// updateGroupSort("b", 1). A non-numeric index or an idxs list with fewer entries
			// throws inside the loop, which rolls back every update.
			if(!ids.equals("") && !idxs.equals("")){
				String idstr[] = ids.split(",");
				String idxstr[] = idxs.split(",");
				for(int i=0;i<idstr.length;i++){
					String id = idstr[i];
					String idx = idxstr[i];
					manager.updateGroupSort(id, Integer.parseInt(idx));
				}
			}
			conn.commit();
			// ids is split again after the commit so that each reordered group is refreshed in
			// GroupMapScript only once its new order is stored.
			if(!ids.equals("") && !idxs.equals("")){
				String idstr[] = ids.split(",");
				for(int i=0;i<idstr.length;i++){
					gms.setUpdate(idstr[i]);
				}
			}
			request.setAttribute("result", "{success: true}");
		}catch(Exception ex){
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	//移动某id下的子成员至某id下
	public ActionForward moveit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		String oid = StringTool.checkString(request.getParameter("oid"));
		String otp = StringTool.checkString(request.getParameter("otp"));
		String tid = StringTool.checkString(request.getParameter("tid"));
		String ttp = StringTool.checkString(request.getParameter("ttp"));
		// idx defaults to "0" and is parsed only for group-to-group moves, where it gives the
		// group's position under the new parent.
		String idx = StringTool.checkString(request.getParameter("idx"),"0");	//若组移，则idx是移后的顺序号
		// The content type is set before the writer is obtained so the JSON reply carries it.
		response.setContentType("text/json;charset=utf-8");
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GroupManager manager = new GroupManager(conn);
			// Only user-to-group ("u" to "g") and group-to-group ("g" to "g") moves change
			// anything; any other otp/ttp pair still commits and reports success.
			if(otp.equals("u") && ttp.equals("g")){
				//更改用户级
				manager.moveUserToGroup(oid, tid);
			}else if(otp.equals("g") && ttp.equals("g")){
				//更改组级
				manager.moveGroupToGroup(oid, tid, Integer.parseInt(idx));
			}
			conn.commit();
			//GROUP_SCRIPT
			GroupMapScript gms = GroupMapScript.getInstance();
			// Both kinds of move refresh the script entry for oid, the moved member, whether it is
			// a user or a group.
			gms.setUpdate(oid);
			response.getWriter().println("{success:true,msg:'login'}");
		}catch(Exception ex){
			response.getWriter().println("{success:false,msg:'login'}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		// Returning null tells Struts not to forward, because the reply has already been written
		// to the response.
		return null;
	}
}
