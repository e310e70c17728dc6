/*
 * Struts dispatch actions that manage registered form objects: listing them as JSON, preparing the
 * create and edit pages with the selectable systems, saving, updating and deleting, and preparing
 * a query definition page. Most handlers read a key from the request, look the object up through
 * the WObjectRegister singleton, and set request attributes for the forwarded view. Save, update
 * and delete pass the whole request and charsetName to an ObjectManager and report the outcome as
 * a short JSON-like result string carrying an errCode. Only delete opens its own connection,
 * committing or rolling it back itself.
 */
package jt.classic.system.object;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WObjectRegister;
import jt.classic.system.workflow.WSupport;
import jt.classic.system.workflow.WSupportCeneter;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.mine.StringTool;

/**
 * <p>Title: ObjectAction </p>
 * <p>Description: 对象表单模板的新建、编辑、列表、保存、更新和删除操作。</p>
 */
public class ObjectAction extends SimpleAction{
	
	/**
	 * description:准备新建对象页面所需的所属系统列表
	 */
	public ActionForward neu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		//准备勾选的所属系统项目
		WSupportCeneter supportCenter = WSupportCeneter.getInstance();
		WSupport framesupport = WSupportCeneter.getDefaultSupport();
		List supportlist = supportCenter.getSupportList();
		// The default support is appended to the list from the support center, so the page offers
		// it alongside the others as a selectable system.
		supportlist.add(framesupport);
		request.setAttribute("list", supportlist);
		
		return mapping.findForward("neu");
	}

	/**
	 * description:编辑对象
	 */
	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		ActionForward af = null;
		
		//获取对象KEY
		String objKey = StringTool.checkString(request.getParameter("key"));
		
		//获取指定的对象
		WObjectRegister wr = WObjectRegister.getInstance();
		WObject wobj = wr.findWObject(objKey);
		
		//非用户自定义表单不提供编辑
		if(wobj.iview4diy()){
			//准备勾选的系统项目
			WSupportCeneter supportCenter = WSupportCeneter.getInstance();
			WSupport framesupport = WSupportCeneter.getDefaultSupport();
			List supportlist = supportCenter.getSupportList();
			supportlist.add(framesupport);
			request.setAttribute("list", supportlist);
			
			request.setAttribute("obj", wobj);
			af = mapping.findForward("edit4ext");
		}else{
			request.setAttribute("error", "该对象表单视图不能自定义编辑");
			af = mapping.findForward("error");
		}
		
		return af;
	}
	
	/**
	 * description:列出所有的系统表单模板
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		//获取所有的表单对象列表
		ObjectManager objManager = new ObjectManager(null);
		List list = objManager.getAllObjectList();
		if (list!=null&&!list.isEmpty()){
			for (int i=0;i<list.size();i++){
				WObject wObject = (WObject)list.get(i);
				
				ObjectJsonBean jobj = new ObjectJsonBean();
				jobj.setId(wObject.ikey());
				jobj.setName(wObject.iname());
				jobj.setKey(wObject.ikey());
				jobj.setMemo(wObject.imemo());
				jobj.setHandler(wObject.ieventhandler());
				jobj.setSystem(wObject.isupport()!=null?wObject.isupport().iname():"");
				jobj.setViewdiy(wObject.iview4diy());
				
				// Each WObject is replaced in place by an ObjectJsonBean, so the list serialized
				// below holds only beans. Both id and key carry ikey, and system is an empty
				// string when the object has no support.
				list.set(i, jobj);
			}
		}
		
		//打包JSON对象返回
		String jsonObj = JSON.toJSONString(list);
		// For three objects the result reads {"totalCount":"3","objectList":[...]}, with the count
		// written as a quoted string.
		String result = "{\"totalCount\":\"" + list.size() + "\",\"objectList\":";
		result+=jsonObj;
		result+="}";
		
		request.setAttribute("result", result);
		return mapping.findForward("jsonresult");
	}

	/**
	 * description:保存一个表单对象
	 */
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		//验证数据
		//获取表单定义内容
		String okey = StringTool.checkString(request.getParameter("okey"));
		String ocontent = StringTool.checkString(request.getParameter("ocontent"));
		
		// The checks run in a fixed order and each decides the errCode. Empty content gives 2,
		// then an empty key gives 0, a key that is already registered gives 1, and an exception
		// while creating gives -1. Success returns {success: true}.
		if (ocontent.equals("")){
			request.setAttribute("result", "{success: false, errCode: '2'}");
		}else{
			
			if (okey.equals("")){
				request.setAttribute("result", "{success: false, errCode: '0'}");
			}else{
				
				//检查对象是否已注册
				WObjectRegister wr = WObjectRegister.getInstance();
				if (!wr.containsWObject(okey)){
					
					try{
						ObjectManager objManager = new ObjectManager(null);
						// createObject receives the whole request and charsetName, not the values
						// checked above.
						objManager.createObject(request, charsetName);
						request.setAttribute("result", "{success: true}");
					}catch (Exception e) {
						//ajax form.要求返回false boolean值                                      
						request.setAttribute("result", "{success: false, errCode: '-1'}");
						// The false result is set before catchException is called, so the client
						// gets an error code rather than an unhandled exception.
						ISystem.catchException(request, this, e);
					}
				}else{
					request.setAttribute("result", "{success: false, errCode: '1'}");
				}
			}
		}
		
		return mapping.findForward("result");
	}

	/**
	 * description:更新一个表单对象
	 */
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		//验证数据
		String bodypath = StringTool.checkString(request.getParameter("ocontent"));
		// Only the content parameter is checked here. Unlike save, there is no key or registration
		// check before updateObject.
		if (bodypath.equals("")){
			request.setAttribute("result","{success: false, errCode: '2'}");
		}else{
			
			try{
				ObjectManager objmanager = new ObjectManager(null);
				objmanager.updateObject(request,charsetName);
				request.setAttribute("result", "{success: true}");
			}catch(Exception e) {
				//ajax form.要求返回false boolean值                                      
				request.setAttribute("result", "{success: false, errCode: '-1'}");
				ISystem.catchException(request, this, e);
			}
		}
		
		return mapping.findForward("result");
	}

	/**
	 * description:删除一个表单对象
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Declared outside the try so that the catch block can roll back, and the finally block
		// can close, the same connection.
		Connection conn = null;

		try {
			
			//打开数据源的连接
			SystemDataSource sds = SystemDataSource.getInstance();
			conn = sds.getConnection();

			// Unlike the other handlers, this manager gets a live connection, and the work is
			// committed only after deleteObject returns without an exception.
			ObjectManager objManager = new ObjectManager(conn);
			objManager.deleteObject(request, charsetName);
			
			//提交事务
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception e) {
			//ajax form.要求返回false boolean值                                      
			request.setAttribute("result", "{success: false, errCode: '-1'}");

			//事务回滚
			SystemDataSource.rollbackConnection(conn);
			// On any exception the connection is rolled back before the error is recorded. The
			// finally block closes the connection on both the success and the failure paths.
			ISystem.catchException(request, this, e);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		
		return mapping.findForward("result");
	}
	
	/**
	 * Description: 添加查询对象定义
	 */
	public ActionForward neuqueryset(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ActionForward af = null;
		
			String sKey = StringTool.checkString(request.getParameter("objkey"));
			
			//获取指定的项目注册对象
			WObjectRegister wr = WObjectRegister.getInstance();
			try{
				// A failed lookup forwards to error instead of propagating. A found object is
				// passed to the page under the attribute name "object".
				WObject wObject = wr.findWObject(sKey);
				
				//填充返回页面
				request.setAttribute("object", wObject);
				
				//转发
				af = mapping.findForward("neuqueryset");
			} catch(Exception e){
				af = mapping.findForward("error");
				ISystem.catchException(request, this, e);
			}
		
		
		return af;
	}
}
