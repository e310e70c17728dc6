/*
 * Read-only Struts actions that return the data dictionary as JSON for pages outside admin. tree
 * loads one level of children of a node, keeping only rows with DI_VALID = 1, and maps them to
 * DataBookJasonBean as the admin listing does. alltree asks DataIndexManager for a whole subtree
 * script chosen by key, by id or from the root. Each call uses its own connection, closed in
 * finally, and sends "[]" on failure through the "result" attribute.
 */
package jt.classic.system.databook.action;

import com.alibaba.fastjson.JSON;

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
import jt.classic.system.action.SimpleAction;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.databook.DataBookJasonBean;
import jt.classic.system.databook.DataIndexManager;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DataTrimmer;
import org.limp.mine.StringTool;

/**
 * 返回树形结构的数据字典
 * @ClassName: DataIndexShowAction 
 */
public class DataIndexShowAction extends SimpleAction{
	
	/**
	 * 树
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward tree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String id = StringTool.checkString(param.get("node"));
		String result = "";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// The DI_VALID = 1 filter hides disabled entries from this view, unlike the admin
			// tree, which lists every row.
			String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_PARENT = ?"
					+" AND DI_VALID = 1"
					+" ORDER BY DI_ORDER ASC";
			List list = searchByParent(conn, sql, id);
			if(list != null && !list.isEmpty()){
				for(int i = 0 ; i < list.size() ; i ++){
					Map info = (Map)list.get(i);
					// Values come back as strings from searchByParent. "0" maps to the
					// node/nodeFont styles and any other value to nodei/nodeiFont.
					String valid = (String)info.get("DI_VALID");
					DataBookJasonBean dbjb = new DataBookJasonBean();
					dbjb.setId((String)info.get("DI_ID"));
					dbjb.setText((String)info.get("DI_NAME"));
					dbjb.setCode((String)info.get("DI_CODE"));
					dbjb.setKey((String)info.get("DI_KEY"));
					dbjb.setIconCls(valid.equals("0")?"node":"nodei");
					dbjb.setCls(valid.equals("0")?"nodeFont":"nodeiFont");
					dbjb.setParentId(id);
					// Rows are replaced in place by beans, so the serialized list is a JSON array
					// of tree nodes.
					list.set(i, dbjb);
				}
			}
			result = JSON.toJSONString(list);
		}catch(Exception ex){
			result = "[]" ;
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		request.setAttribute("result", result);
		return mapping.findForward("result");		
	}
	
	/**
	 * Binds parent to the single placeholder and returns one map per row, keyed by upper-cased
	 * column label with string values. An empty result gives an empty list, and the statement is
	 * closed in finally.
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
			ps.close();
		}
		return list;
	}
	
	public ActionForward alltree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String key = StringTool.checkString(param.get("key"));
		String id = StringTool.checkString(param.get("id"));
		String showLevel = StringTool.checkString(param.get("showLevel"));
		int showLevel_ = -1;
		if(!showLevel.equals("")){
			// A showLevel that fails to parse stays -1, the same as when it is absent.
			try{showLevel_ = Integer.parseInt(showLevel);}catch(Exception ex){}
		}
		String result = "";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataIndexManager dim = new DataIndexManager(conn);
			// key takes precedence over id. When neither is given, "-1" is passed as the key, the
			// same root id that the admin script rebuild starts from.
			if(!key.equals("")){
				result = dim.getDataScript(key, false, showLevel_);
			}else if(!id.equals("")){
				result = dim.getDataScriptById(id, false, showLevel_);
			}else{
				result = dim.getDataScript("-1", false, showLevel_);
			}
		}catch(Exception ex){
			// On failure the client receives an empty JSON array.
			result = "[]" ;
			ISystem.catchException(request, this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		request.setAttribute("result", result);
		return mapping.findForward("result");		
	}
}
