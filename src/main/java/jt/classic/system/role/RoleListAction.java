/*
 * Read-only Struts action that returns every role as JSON for drop-down and input selects; it
 * works the same way as RoleAction.selectlist but extends SimpleAction instead of AdminAction. It
 * opens a connection from SystemDataSource, lists role IDs with DataTrimmer, loads each role
 * through RoleManager into a RoleJsonBean, and closes the connection in finally.
 */
package jt.classic.system.role;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.database.SystemDataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.mine.DataTrimmer;

/**
 * 角色列表获取action
 */
public class RoleListAction extends SimpleAction {
	
	/**
	 * 取角色简单列表，用于下拉选框列表以及录入select当中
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
	
				// One row per role with only the ID column, in ascending ID order.
				List resultList = trimmer.searchMultiData(sql);
				
				if(!resultList.isEmpty()) {
								
					RoleManager manager = new RoleManager(conn);
					
					for(int i=0;i<resultList.size();i++) {
						
						Map info = (Map)resultList.get(i);
						
						String id = (String)info.get("ID");
						
						// One getRoleById call per ID, each on the same connection.
						IRole role = manager.getRoleById(id);
						
						RoleJsonBean bean = new RoleJsonBean();
						
						bean.setId(role.id());
						
						bean.setKey(role.ikey());
						
						bean.setMemo(role.imemo());
						
						bean.setName(role.iname());
						
						bean.setRaccede(role.iaccede());
						
						// The boolean ireal flag is sent as 1 or 0.
						bean.setRv(role.ireal()?1:0);//need to convert to number
						
						bean.setRvtype(role.irvtype());
						
						bean.setRvrating(role.irvrating());
						
						//重新写入信息
						resultList.set(i,bean);
						
					}			
				}
				
				String jsonArray = JSON.toJSONString(resultList);
				// totalCount is the list size written as a string, e.g.
				// {"totalCount":"2","roleList":[...]}; an empty table gives "0" and an empty
				// array.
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
		
}
