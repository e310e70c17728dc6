/*
 * Struts admin actions for the data dictionary stored in table ISYS_DATAINDEX. Each request takes
 * its own connection from SystemDataSource. It commits on success, rolls back on failure and
 * closes the connection in finally. Results go to the "result" request attribute for the forward
 * of that name, except in delete, which writes straight to the response. The tree is loaded one
 * level per call through searchByParent, and each row becomes a DataBookJasonBean. Insert and
 * delete rebuild the cached dictionary script through updateDataIndexSxript on the same connection
 * before commit, so the rebuild already sees the uncommitted change.
 */
package jt.classic.system.databook.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.databook.DataBookJasonBean;
import jt.classic.system.databook.DataIndexJsonBean;
import jt.classic.system.databook.DataIndexManager;
import jt.classic.system.databook.DataIndexScriptManager;
import jt.classic.system.databook.IDataIndex;
import jt.classic.system.databook.impl.IDataIndexImpl;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.SimpleBean;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmer;
import org.limp.mine.StringTool;

/**
 * 数据字典管理
 * @ClassName: DataIndexAction 
 */
public class DataIndexAction extends AdminAction{
	
	/**
	 * 树
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward managetree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// The "node" parameter holds the id of the parent whose direct children are listed, so the
		// client expands the tree one level per request.
		String id = StringTool.checkString(param.get("node"));
		String result = "";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// Ordering by DI_ORDER keeps siblings in their configured sequence.
			String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_PARENT = ? ORDER BY DI_ORDER ASC";
			List list = searchByParent(conn, sql, id);
			if(list != null && !list.isEmpty()){
				for(int i = 0 ; i < list.size() ; i ++){
					Map info = (Map)list.get(i);
					// DI_VALID arrives as a string because searchByParent reads every column with
					// getString. A value of "0" selects the node/nodeFont styles, and any other
					// value selects nodei/nodeiFont.
					String valid = (String)info.get("DI_VALID");
					DataBookJasonBean dbjb = new DataBookJasonBean();
					dbjb.setId((String)info.get("DI_ID"));
					dbjb.setText((String)info.get("DI_NAME"));
					dbjb.setCode((String)info.get("DI_CODE"));
					dbjb.setKey((String)info.get("DI_KEY"));
					dbjb.setIconCls(valid.equals("0")?"node":"nodei");
					dbjb.setCls(valid.equals("0")?"nodeFont":"nodeiFont");
					dbjb.setParentId(id);
					// Each row map is replaced in place by its bean, so after the loop the list
					// holds only beans and serializes as a JSON array of tree nodes.
					list.set(i, dbjb);
				}
			}
			String jsonArray = JSON.toJSONString(list);
			result = jsonArray ;
		}catch(Exception ex){
			// On any failure the tree receives an empty array, so the client still gets valid
			// JSON.
			result = "[]" ;
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		request.setAttribute("result", result);
		return mapping.findForward("result");		
	}
	
	public ActionForward insert(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataIndexManager diManager = new DataIndexManager(conn);
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);
			BaseworkUtil util = new BaseworkUtil();
			SimpleBean sb = BaseworkUtil.analyzerSimpleBean("ISYS_DATAINDEX", cbh);
			// The new entry's code is derived from its parent (request field diparent). It must be
			// put into the bean's resource before manualRemix writes the row.
			String code = diManager.getNextInnerNumber((String)sb.getResource().get("diparent"));
			sb.getResource().put("dicode", code);
			util.manualRemix("ISYS_DATAINDEX", sb, conn);
			// Rebuilding here, on the same uncommitted connection, makes the cached script include
			// the new row. A failure here also rolls back the insert.
			updateDataIndexSxript(conn);
			conn.commit();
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
	
	public ActionForward save(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);
			Map param = cbh.getResource();
			// Request fields arrive under column names such as DI_NAME, but each is copied under a
			// lowercase key without underscores, e.g. DI_PYCODE becomes dipycode. reload then
			// swaps this map into cbh before analyzerSimpleBean reads it.
			Map m = new HashMap();
			String DI_NAME = (String)param.get("DI_NAME");
			m.put("diname", DI_NAME);
			String DI_DESC = (String)param.get("DI_DESC");
			m.put("didesc", DI_DESC);
			String DI_ID = (String)param.get("DI_ID");
			m.put("diid", DI_ID);
			String DI_KEY = (String)param.get("DI_KEY");
			m.put("dikey", DI_KEY);
			String DI_PYCODE = (String)param.get("DI_PYCODE");
			m.put("dipycode", DI_PYCODE);
			String DI_YWCODE = (String)param.get("DI_YWCODE");
			m.put("diywcode", DI_YWCODE);
			String DI_VALID = (String)param.get("DI_VALID");
			m.put("divalid", DI_VALID);
			String DI_ORDER = (String)param.get("DI_ORDER");
			m.put("diorder", DI_ORDER);
			BaseworkUtil util = new BaseworkUtil();
			cbh.reload(m);
			SimpleBean sb = BaseworkUtil.analyzerSimpleBean("ISYS_DATAINDEX", cbh);
			Map resultMap = util.manualUpdate("ISYS_DATAINDEX", sb, conn);
			// The updated data is echoed back to the client. A null result becomes an empty object
			// so the response stays valid JSON.
			String json = resultMap!=null?JSON.toJSONString(resultMap):"{}";
			conn.commit();
			request.setAttribute("result", "{success: true,data:"+json+"}");
		}catch(Exception ex){
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	public ActionForward edit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String id = StringTool.checkString(param.get("id"));
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataIndexManager diManager = new DataIndexManager(conn);
			IDataIndex iDataIndex = (IDataIndexImpl)diManager.getDataIndexById(id);
			// The entry is converted with fastjson, and only its "resource" property is returned
			// as data, giving {success: true,data :{...}}.
			JSONObject jsonObj = (JSONObject)JSON.toJSON(iDataIndex);
			conn.commit();
			request.setAttribute("result", "{success: true,data :"+jsonObj.getString("resource")+"}");
		}catch(Exception ex){
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	public void delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) 
					throws Exception {
		Connection conn = null;
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		Map param = req.getResource();
		// ids is a comma-separated list, e.g. "a,b" yields two cascaded deletions. All of them
		// share one transaction, so one failure rolls back every deletion.
		String[] isysObjIds = StringTool.checkString(param.get("ids")).split(",");
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			for(int i = 0 ; i < isysObjIds.length ; i ++){
				deleteDataIndex(isysObjIds[i], conn);
			}
			updateDataIndexSxript(conn);
			conn.commit();
			// This action writes to the response directly instead of forwarding, which is why the
			// method returns void.
			response.getWriter().print("{success:true}");
			response.getWriter().flush();
		}catch(Exception ex){
			response.getWriter().print("{success:false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		}finally{
			// Closing the writer in finally ends the response on both the success and the failure
			// path.
			response.getWriter().close();
			SystemDataSource.closeConnection(conn);
		}
	}
	
	/**
	 * 级联删除
	 * @param id
	 * @param conn
	 */
	private void deleteDataIndex(String id , Connection conn){
		// Deletion is depth-first: every child subtree is removed before the node itself. Checked
		// exceptions are rethrown as RuntimeException so they reach delete's catch, which rolls
		// back the whole batch.
		try{
			DataIndexManager diManager = new DataIndexManager(conn);
			List childrenList = diManager.getAllChildren(id);
			if(childrenList != null && !childrenList.isEmpty()){
				for(int i = 0 ; i < childrenList.size() ; i ++){
					Map m = (Map)childrenList.get(i);
					String objid = (String)m.get("DI_ID");
					deleteDataIndex(objid, conn);
				}
				diManager.delete(id);
				return ;
			}
			diManager.delete(id);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 更新数据字典脚本
	 * @param conn
	 */
	private void updateDataIndexSxript(Connection conn){
		// The script is rebuilt from scratch, starting at the virtual root id "-1" and read
		// through this connection.
		DataIndexScriptManager disManager = DataIndexScriptManager.getInstance();
		DataIndexJsonBean root = new DataIndexJsonBean();
		root.setId("-1");
		DataTrimmer trimmer = new DataTrimmer(conn);
		DataIndexManager diManager = new DataIndexManager(conn);
		disManager.initDataScript(root, trimmer, diManager);
		JSONObject jsonObj = (JSONObject)JSON.toJSON(root);
		// Only the root's "children" array is kept, stored as a JSON string in the shared
		// DataIndexScriptManager instance that all requests see.
		disManager.setDataScript(jsonObj.getString("children"));
	}
	
	/**
	 * Runs a query with one placeholder bound to parent and returns one map per row; no rows gives
	 * an empty list. Keys are upper-cased column labels, so lookups such as DI_ID work whatever
	 * case the driver reports. Every value is read as a string.
	 */
	private List searchByParent(Connection conn, String sql, String parent) throws SQLException {
		List list = new ArrayList();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, parent);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map row = new HashMap();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					row.put(md.getColumnLabel(c).toUpperCase(), rs.getString(c));
				}
				list.add(row);
			}
			rs.close();
		} finally {
			// The statement is closed in finally, so it is released even when the query fails.
			ps.close();
		}
		return list;
	}
	
	public ActionForward neu(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// pid is handed to the "neu" page as the parent of the entry about to be created.
		String pid = StringTool.checkString(request.getParameter("pid"));
		request.setAttribute("pid", pid);
		return mapping.findForward("neu");
	}
}
