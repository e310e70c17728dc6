/*
 * Serves the admin screens that manage table queries: each handler reads request parameters, works
 * through the TableQueryCenter or TableQueryFiles singletons and puts its reply text in the
 * "result" request attribute before forwarding. list and neu forward to "jsonresult", while edit,
 * update, save and delete forward to "result". Query XML goes to the client through
 * XMLTool.xml2html in edit and comes back through XMLTool.html2xml in update and save. Failures in
 * update, save and delete are caught, logged through ISystem.catchException and reported as
 * success false with the HTML-escaped exception message.
 */
package jt.classic.system.tablequery;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.utils.ResultJsonLoader;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.Table;
import org.limp.mine.HTMLTool;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;

/**
 * 查询管理 Action 
 *
 */
public class TableQueryManageAction extends AdminAction {

	/**
	 * Replaces each TableQuery in the center's list, in place, with a TableQueryJsonBean and then
	 * serializes the whole list with fastjson, so the bean's properties decide the JSON field
	 * names.
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		
		TableQueryCenter tqc = TableQueryCenter.getInstance();
		List list = tqc.getTableQueryList();
				
		for(int i=0;i<list.size();i++){
			TableQuery query = (TableQuery)list.get(i);
			List tables = query.itables();
			// Joins the query's table names with commas, so tables A, B and C give "A,B,C"; a null
			// or empty table list gives an empty string.
			StringBuffer tableNames = new StringBuffer();
			if (tables != null && !tables.isEmpty()){
				for(int j=0;j<tables.size();j++){
					Table table = (Table)tables.get(j);
					tableNames.append(table.getName());
					if(j<tables.size()-1){
						tableNames.append(",");
					}
				}
			}
			
			TableQueryJsonBean queryBean = new TableQueryJsonBean();
			queryBean.setId(query.id());
			queryBean.setName(query.iname());
			queryBean.setDesc(query.idesc());
			queryBean.setJsfile(query.ijsurl());
			queryBean.setCssfile(query.icssurl());
			queryBean.setTableNames(tableNames.toString());
			queryBean.setCheck(query.ishowchk());
			// The purview flag is true whenever the query's purview string is not empty.
			queryBean.setPurview(!query.ipurview().equals(""));
			queryBean.setFileName(query.toFileName());
			queryBean.setXmlString(query.toXML());
			
			// Overwriting element i leaves the index and the size unchanged, so the loop still
			// visits every entry.
			list.set(i, queryBean);
		}
		String jsonArray = JSON.toJSONString(list);
		// totalCount is written as a quoted string, so three queries give
		// {"totalCount":"3","tableList":[...]}.
		String jsonString = "{\"totalCount\":\""+list.size()+"\",\"tableList\":";
		jsonString += jsonArray;
		jsonString += "}";
		request.setAttribute("result", jsonString);
		
		return mapping.findForward("jsonresult");
	}
	
	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		
		String id = StringTool.checkString(request.getParameter("id"));
		TableQueryCenter tqc = TableQueryCenter.getInstance();
		TableQuery tq = tqc.getTableQuery(id);
		
		// An id that matches no query gives {success: false}.
		if (tq != null) {
			// The stored XML is converted with XMLTool.xml2html before it goes inside the quoted
			// xmlString value; update and save apply XMLTool.html2xml to what the client sends
			// back.
			request.setAttribute("result", "{success: true, data:{xmlString: \""+ XMLTool.xml2html(tq.toXML()) +"\"}}");
		}else{
			request.setAttribute("result", "{success: false}");
		}
		
		return mapping.findForward("result");
	}
	
	public ActionForward neu(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		
		// Only the value "json" selects the list-of-maps reply; any other value, or none, gives a
		// nested array string.
		String type = StringTool.checkString(request.getParameter("type"));
		TableQueryFiles tqf = TableQueryFiles.getInstance();
		Map files = tqf.getQueryFiles();
		
		if (type.equals("json")){
			Iterator fileNames = files.keySet().iterator();
			List resultList = new ArrayList();
			if (fileNames != null) {
				while (fileNames.hasNext()) {
					String fileName = (String) fileNames.next();
					Map map = new HashMap();
					// fid and fname both carry the file name, which is a key of the
					// TableQueryFiles map.
					map.put("fid", fileName);
					map.put("fname", fileName);
					resultList.add(map);
				}
			}
			ResultJsonLoader.loadReturnListJson(request, "tqfileList", resultList);
		}else{
			StringBuffer fileNameString = new StringBuffer("[");
			Iterator fileNames = files.keySet().iterator();
			if (fileNames != null) {
				int size = files.size();
				for (int index = 0; fileNames.hasNext(); index++) {
					String fileName = (String) fileNames.next();
					// Each file becomes a pair ["name", "name"] with a comma after every pair but
					// the last, so a.query and b.query give [["a.query", "a.query"],["b.query",
					// "b.query"]].
					fileNameString.append((index < (size - 1)) ? "[\"" + fileName
							+ "\", \"" + fileName + "\"]," : "[\"" + fileName
							+ "\", \"" + fileName + "\"]");
				}
			}
			fileNameString.append("]");
			request.setAttribute("result", fileNameString.toString());
		}
		return mapping.findForward("jsonresult");
	}
	
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)throws Exception {

		String id = StringTool.checkString(request.getParameter("id"));
		String xmlString = StringTool.checkString(request.getParameter("xmlString"));
		try {
			TableQueryCenter tqc = TableQueryCenter.getInstance();
			TableQuery tq = tqc.getTableQuery(id);
			if (tq != null) {
				// The existing TableQuery is passed together with the converted XML so the center
				// updates that query; an unknown id is instead reported with the id in the
				// message.
				tqc.updateTableQuery(XMLTool.html2xml(xmlString), tq);
				request.setAttribute("result", "{success: true}");				
			}else{
				request.setAttribute("result", "{success: false, msg : 'not fount tablequery<"+ id +">'}");
			}
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, msg: '"+ HTMLTool.htmlEscape(ex.getMessage()) +"'}");
			ISystem.catchException(this, ex);
		}
		
		return mapping.findForward("result");
	}
	
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)throws Exception {

		String fname = StringTool.checkString(request.getParameter("fname"));
		String xmlString = StringTool.checkString(request.getParameter("xmlString"));
		try {
			// The name is checked before any conversion or write, so a rejected name reaches the
			// catch block and is reported like any other failure.
			if (!isPlainFileName(fname)) {
				throw new IllegalArgumentException("invalid file name<" + fname + ">");
			}
			TableQueryCenter tqc = TableQueryCenter.getInstance();
			tqc.saveTableQuery(XMLTool.html2xml(xmlString), fname);
			request.setAttribute("result", "{success: true}");			
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, msg: '"+ HTMLTool.htmlEscape(ex.getMessage()) +"'}");
			ISystem.catchException(this, ex);
		}
		
		return mapping.findForward("result");
	}
	
	/**
	 * Accepts only a bare name: ".", ".." and any name holding a forward or back slash are
	 * refused, and the final comparison refuses anything java.io.File would split into a parent
	 * and a name. "orders.query" passes, while "conf/orders.query" and "..\x" fail.
	 */
	private static boolean isPlainFileName(String name) {
		if (name.equals(".") || name.equals("..") || name.indexOf('/') > -1 || name.indexOf('\\') > -1) {
			return false;
		}
		return new File(name).getName().equals(name);
	}
	
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)throws Exception {
		
		String ids = StringTool.checkString(request.getParameter("ids"));
		// Ids are comma separated, so "q1,q2" deletes q1 and then q2; an exception ends the loop,
		// and ids after the failing one are not processed.
		String idstring[] = ids.split(",");
		if(idstring != null && idstring.length>0){
			try {
				TableQueryCenter tqc = TableQueryCenter.getInstance();
				for(int i=0;i<idstring.length;i++){
					TableQuery tq = tqc.getTableQuery(idstring[i]);
					tqc.deleteTableQuery(tq);
				}
				request.setAttribute("result", "{success: true}");			
			} catch (Exception ex) {
				request.setAttribute("result", "{success: false, msg: '"+ HTMLTool.htmlEscape(ex.getMessage()) +"'}");
				ISystem.catchException(this, ex);
			}
		}else{
			request.setAttribute("result", "{success: true}");			
		}
		
		return mapping.findForward("result");
	}
}
