/*
 * Struts dispatch actions over the XSYSTEM_ANNEX attachment table: a paged JSON listing, file
 * download, lookup of an object's first attachment id, a redirect to an attachment's link, and
 * single or batch deletion. Each action takes its own connection from SystemDataSource and closes
 * it in finally, so no state is shared between requests. Actions that answer with data put a
 * string in the "result" request attribute and forward to a mapped view. Actions that write the
 * response themselves return null.
 */
package jt.classic.system.annex;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.utils.AnnexTool;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.Controller;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

public class AnnexAction extends DispatchAction {

	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;

		CommonBean4HSQ req = new CommonBean4HSQ(request);
        Map param = req.getResource();

        String qname = StringTool.checkString(param.get("qname"));
        String qtype = StringTool.checkString(param.get("qtype"));
        String pageNO = StringTool.checkString(param.get("pageNO"));
        String totalCount = StringTool.checkString(param.get("totalCount"));
        String start = StringTool.checkString(param.get("start"), "0");
        String size = StringTool.checkString(param.get("limit"), "20");

        // The page number is recomputed from the row offset and page size, so start 40 with limit
        // 20 gives 40 / 20 + 1 = 3. A non-numeric value or a limit of 0 throws here, before the
        // try block, so it leaves the method instead of producing the JSON failure result.
        pageNO = String.valueOf(Integer.parseInt(start) / Integer.parseInt(size) + 1);

        // Link base handed to the paginator for its page links.
        String url = request.getContextPath() + "/system/annex.do?method=list";

        // quotes are doubled so the search text stays inside the LIKE literal
        String where = " WHERE 1 = 1 ";
        if (!qname.equals("")) {
            where = where + " AND ANNEX_OBJECT LIKE '%"+ qname.replace("'", "''") +"%' ";
        }
        if (!qtype.equals("")) {
            where = where + " AND ANNEX_STYLE LIKE '%"+ qtype.replace("'", "''") +"%' ";
        }

        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();

            // Both queries share the same WHERE clause, so the total count matches the rows being
            // paged.
            String sql1 = "SELECT COUNT(XSYSTEM_ANNEX_ID) FROM XSYSTEM_ANNEX" + where;
            String sql2 = "SELECT XSYSTEM_ANNEX_ID,ANNEX_NAME,ANNEX_FOLDER,ANNEX_PATH,ANNEX_STYLE,FK_ANNEX_ID,ANNEX_OBJECT,ANNEX_OBJECT_FIELD,ANNEX_LOCATION FROM XSYSTEM_ANNEX " + where + " ORDER BY XSYSTEM_ANNEX_ID DESC";

            // The count query, the row query, the connection, the link, the page size and the page
            // number are all set before work() runs; its result is read as a list of column-name
            // maps.
            QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
            plus.setParameter("PAGINATION_SQL1", sql1);
            plus.setParameter("PAGINATION_SQL2", sql2);
            plus.setParameter("DATABASE_CONNECTION", conn);
            plus.setParameter("PAGINATION_LINKSTRING", url);
            plus.setParameter("PAGINATION_COUNT", size);
            plus.setParameter("PAGINATION_PAGENO", pageNO);

            List resultList = (List) plus.work();
            if (!resultList.isEmpty()) {
            	TableRegisterCenter center = TableRegisterCenter.getInstance();
            	// One DataItemList-based trimmer on the same connection is reused for every row's
            	// existence query.
            	DataTrimmerI trimmer = new DataTrimmerI(conn);
            	// VD: 1 = owning record exists, 0 = missing, -1 = cannot be checked
            	for (int i = 0; i < resultList.size(); i++) {
            		Map info = (Map) resultList.get(i);
            		String oId = (String) info.get("FK_ANNEX_ID");
            		String oName = (String) info.get("ANNEX_OBJECT");

            		// Only objects whose table name is registered, and whose table has a primary
            		// key, can be checked. Only the first primary key column is used, so with key
            		// column ID on table T the query is SELECT ID FROM T WHERE ID = ? bound to
            		// FK_ANNEX_ID.
            		if (center.containsTable(oName)) {
            			Table table = center.findTable(oName);
            			if (table.hasPrimaryKey()) {
            				String sql = "SELECT " + table.getPrimaryKey()[0] + " FROM " + oName + " WHERE " + table.getPrimaryKey()[0] + " = ?";
            				DataItemList dil = trimmer.createDIL();
            				dil.set(oId);
                			if (trimmer.haveMoreData(sql, dil)) {
                				info.put("VD", "1");
                			} else {
                				info.put("VD", "0");
                			}
            			} else {
            				info.put("VD", "-1");
            			}
            		} else {
            			info.put("VD", "-1");
            		}
            	}
            }
            Controller controller = plus.getController("form1");
            controller.setType("input");
            Label label = plus.getLabel();
            label.setType("href");
            Object[] result = new Object[4];
            result[0] = resultList;
            result[1] = label;
            result[2] = controller;
            result[3] = pageNO;

            // The response looks like {"totalCount":"57","annexList":[...]}, with the total taken
            // from the paginator's label as a quoted string.
            String jsonArray = JSON.toJSONString(resultList);
            String jsonString = "{\"totalCount\":\"" + label.totaldata() + "\",\"annexList\":";
            jsonString += jsonArray;
            jsonString += "}";

            request.setAttribute("result", jsonString);
        } catch (Exception ex) {
            // On any failure the same jsonresult forward is used, with this minimal body instead
            // of the list.
            request.setAttribute("result", "{success: false}");
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }

		return mapping.findForward("jsonresult");
	}

	/**
	 * Streams the attachment with the given id straight into the response. Returning null tells
	 * Struts the response is already written, so no forward happens.
	 */
	public ActionForward load(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;

		String id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();

			AnnexTool tool = new AnnexTool(conn);
			tool.download(id, response);
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return null;
	}

	/**
	 * Answers with the id of the first attachment that AnnexTool returns for the object id and
	 * object name. The answer is "0" when nothing matches or an error occurs.
	 */
	public ActionForward get(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;

		String oid = StringTool.checkString(request.getParameter("oid"));
		String oname = StringTool.checkString(request.getParameter("oname"));

		// Preset so that both the empty case and the catch block report "0".
		String id = "0";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();

			AnnexTool tool = new AnnexTool(conn);

			AnnexInfo annex[] = tool.getAnnexs(oid, oname);
			if (annex != null && annex.length > 0) {
				id = annex[0].getID();
			}

			request.setAttribute("result", id);
		} catch (Exception ex) {
			request.setAttribute("result", id);
			ISystem.catchException(this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return mapping.findForward("result");
	}

	/**
	 * Same download path as load, by attachment id.
	 */
	public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;

		String id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();

			AnnexTool tool = new AnnexTool(conn);
			tool.download(id, response);

		} catch (Exception ex) {
			ISystem.catchException(this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return null;
	}

	/**
	 * Redirects the browser to the attachment's link string under the context path. A null forward
	 * is returned after a successful redirect.
	 */
	public ActionForward seeit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		ActionForward forward = null;

		String id = StringTool.checkString(request.getParameter("id"));

		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();

			AnnexTool tool = new AnnexTool(conn);

			AnnexInfo info = tool.getAnnex(id);
			// For an attachment whose location is "free", the link comes from the AnnexInfo that
			// cloneAnnex returns rather than from the stored record.
			if (info.getLocation().equals("free")) {
				info = tool.cloneAnnex(id);
			}
			String url = info.getLinkString();

			response.sendRedirect(ISystemContext.getContextPath() + url);
		} catch (Exception ex) {
			ISystem.catchException(this, ex);
			request.setAttribute("error", ex.getMessage());
			// Only on failure does the action forward, to the "error" view with the exception
			// message.
			forward = mapping.findForward("error");
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return forward;
	}

	/**
	 * delete prompt by ajax.
	 * the param can set object id or (oid + obj) to indicate only one object's annexs to be deleted.
	 * but, must be aware of the retention or foreign key relationship.
	 * method = "post"
	 * param = ("id" || ("oid"      &&      "obj"))
	 * 
	 * response to a json format "{success:boolean,(errCode:'int value')}" result.
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (request.getMethod().toLowerCase().equals("post")) {
			Connection conn = null;
			try {
				conn = SystemDataSource.getInstance().getConnection();
				
				String id = StringTool.checkString(request.getParameter("id"));	// annex id
				String oid = StringTool.checkString(request.getParameter("oid"));	// object id
				String obj = StringTool.checkString(request.getParameter("obj"));	// object name
				AnnexTool tool = new AnnexTool(conn);
				
				// An annex id takes priority. The object id and name pair is used only when no id
				// is given, and both must be non-empty. With neither, nothing is deleted but
				// success is still reported and the commit runs.
				if (!id.equals("")) {
					tool.deleteAnnex(id);
				} else if (!oid.equals("") && !obj.equals("")) {
					tool.deleteAnnex(oid, obj);
				}
				
				// The success result is set before the commit. If the commit throws, the catch
				// block overwrites it with the failure result.
				request.setAttribute("result", "{success:true}");
				conn.commit();
			} catch (Exception ex) {
				// Rolls back any deletions already made on this connection before reporting
				// errCode -1.
				SystemDataSource.rollbackConnection(conn);
				request.setAttribute("result", "{success:false, errCode:'-1'}");
				ISystem.catchException(this, ex);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		} else {
			// Requests that are not POST are refused with errCode -2 and touch no data.
			request.setAttribute("result", "{success:false, errCode:'-2'}");
		}
		
		return mapping.findForward("result");
	}
	
	/**
	 * delete multiple prompt
	 * this action only allow annex ids to be deleted, and not include thier objects information.
	 * method = "post"
	 * param = "ids"
	 * 
	 * response to a json format "{success:boolean,(errCode:'int value')}" result.
	 */
	public ActionForward batchDelete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (request.getMethod().toLowerCase().equals("post")) {
			Connection conn = null;
			try {
				conn = SystemDataSource.getInstance().getConnection();
				
				String ids = StringTool.checkString(request.getParameter("ids"));
				// An empty ids parameter splits into one empty string, which is still passed to
				// deleteAnnex.
				String[] idArray = ids.split(",");
				
				AnnexTool tool = new AnnexTool(conn);
				
				// All deletions run on one connection and are committed together, so an exception
				// in any of them rolls back the whole batch.
				for (int i = 0; i < idArray.length; i ++) {
					tool.deleteAnnex(idArray[i]);
				}
				request.setAttribute("result", "{success:true}");
				conn.commit();
			} catch (Exception ex) {
				SystemDataSource.rollbackConnection(conn);
				request.setAttribute("result", "{success:false, errCode:'-1'}");
				ISystem.catchException(this, ex);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		} else {
			request.setAttribute("result", "{success:false, errCode:'-2'}");
		}
		
		return mapping.findForward("result");
	}
	
}
