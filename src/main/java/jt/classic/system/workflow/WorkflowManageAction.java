/*
 * Serves the administration screens for workflow definitions: flows in WF_CATEGORY, their steps in
 * WF_STEP, step-to-step transitions in WF_BYWHAT, handler rows in WF_HANDLE, numbering types in
 * WF_NUMBER_TYPE and document templates in WF_DOCTEMP. Every handler reads its request parameters,
 * takes its own connection from the SystemDataSource singleton and closes it in a finally block,
 * so no connection or other state is shared between calls. Writing handlers commit once after
 * their database work and roll back in the catch, while reading handlers never commit. Results go
 * back as text in the "result" request attribute or as model objects, and the forward the handler
 * names renders them.
 */
package jt.classic.system.workflow;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;
import jt.classic.system.plugin.JSCSSPlugin;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.utils.SystemTool;
import jt.classic.system.wordbook.WordBookInXML;
import jt.classic.system.workflow.engine.GrooveWorkflowEngine;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.basework.tools.SimpleBeanTransform;
import org.limp.mine.Controller;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.RandomUtil;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;
import org.limp.mine.annex.AnnexInfo;

/**
 * Handlers reply in four styles. Grid lists forward to "jsonresult" with a JSON object holding
 * totalCount and a row array. Form actions forward to "result" with a success flag and, on
 * failure, usually a result code: 0 for a duplicate or missing record, 1 for an unregistered
 * object, -1 for an exception. editstep, editstate and findhandle forward to views named after
 * themselves, with model objects in the request. drawflow writes the HTTP response itself.
 */
public class WorkflowManageAction extends SimpleAction {

	/**
	 * Returns one page of WF_CATEGORY rows as {"totalCount":"n","flowList":[...]}. Each row is
	 * first tagged with the support name of the workflow object that its OBJ_NAME column refers
	 * to.
	 */
	public ActionForward flowlist(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得请求参数
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		// 获得当前分页信息
		Map param = cbh.getResource();
		// 获得当前的分页起始条数
		String start = StringTool.checkString(param.get("start"), "0");
		// 获得当前的分页页面数
		String size = StringTool.checkString(param.get("limit"), "20");
		// 计算当前页
		String pageNO = String.valueOf((Integer.parseInt(start) / Integer
				.parseInt(size)) + 1);
		// 获得排序字段
		String sort = StringTool.checkString(param.get("sort"), "CG_ID");
		// 排序字段只允许合法列名
		if (!sort.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			// sort is appended into the ORDER BY text rather than bound as a parameter, so any
			// value that is not a plain identifier falls back to CG_ID. For example, "CG_NAME
			// DESC" contains a space and is replaced.
			sort = "CG_ID";
		}
		// 获得排序方向
		String dir = StringTool.checkString(param.get("dir"), "ASC");
		// Only DESC, in any letter case, is kept. An empty, misspelled or other value becomes ASC,
		// so dir can only ever add one of these two words to the SQL.
		dir = "DESC".equalsIgnoreCase(dir) ? "DESC" : "ASC";
		// 分页第一条SQL
		String sql1 = "SELECT COUNT(CG_ID) FROM WF_CATEGORY ";
		// 分页第二条SQL
		String sql2 = new StringBuilder("SELECT * FROM WF_CATEGORY").append(
				" ORDER BY ").append(sort).append(" ").append(dir).toString();
		// The link string points back at this same handler through method=flowlist. The context
		// path is prefixed so the link works under any deployment path.
		String url = new StringBuilder(String.valueOf(ISystemContext.getContextPath()))
				.append("/system/flowmanage.do?method=flowlist").toString();
		// From here on the connection is open, so every failure is routed to the catch and the
		// finally block still closes it.
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			QueryJack plus = QueryJackFactory.getInstance().createQueryJack(
					false);
			// sql1 counts all flows and sql2 selects them in the chosen order. QueryJack receives
			// both under the pagination keys, together with the open connection, page size and
			// page number, and work() returns the rows of the requested page.
			plus.setParameter("PAGINATION_SQL1", sql1);
			plus.setParameter("PAGINATION_SQL2", sql2);
			plus.setParameter("DATABASE_CONNECTION", conn);
			plus.setParameter("PAGINATION_LINKSTRING", url);
			plus.setParameter("PAGINATION_COUNT", size);
			// pageNO is computed from start and limit outside the try block. For example, start 40
			// and limit 20 give page 3. A limit of 0 or a non-numeric value throws before a
			// connection is opened. PAGINATION_COUNT above uses the same limit.
			plus.setParameter("PAGINATION_PAGENO", pageNO);
			// Rows come back as maps keyed by column name; the loop below casts each one to Map
			// and adds a key to it in place.
			List resultList = plus.work();
			if (resultList != null && !resultList.isEmpty()) {
				// The register is a singleton that maps OBJ_NAME keys to WObject instances.
				WObjectRegister or = WObjectRegister.getInstance();
				for (int i = 0, n = resultList.size(); i < n; i++) {
					Map temp = (Map) resultList.get(i);
					String oname = (String) temp.get("OBJ_NAME");
					// If findWObject returns null for an unregistered name, obj.isupport() throws
					// a NullPointerException. The catch then passes it to ISystem.catchException,
					// and no result attribute is set.
					WObject obj = or.findWObject(oname);
					// The extra SURPORT key is serialized with the row, so the grid receives it as
					// one more column.
					temp.put("SURPORT", obj.isupport().iname());
				}
			}
			Controller controller = plus.getController("form1");
			controller.setType("input");
			// The Label's totaldata() supplies totalCount below, so the count reflects all flows,
			// not just the current page.
			Label label = plus.getLabel();
			label.setType("href");
			Object[] result = new Object[4];
			result[0] = resultList;
			result[1] = label;
			result[2] = controller;
			result[3] = pageNO;
			String jsonArray = JSON.toJSONString(resultList);
			// totalCount is written as a quoted string. For example, 45 flows give
			// {"totalCount":"45","flowList":[...]} whatever the page size.
			String jsonString = new StringBuilder("{\"totalCount\":\"").append(
					label.totaldata()).append("\",\"flowList\":").toString();
			jsonString = new StringBuilder(jsonString).append(jsonArray)
					.toString();
			jsonString = new StringBuilder(jsonString).append("}").toString();
			request.setAttribute("result", jsonString);
		} catch (Exception ex) {
			// On any exception no "result" attribute is set, yet the handler still forwards to
			// "jsonresult".
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * Loads one flow by CG_ID and replies with a script object literal: unquoted keys,
	 * single-quoted values, each value passed through SystemTool.jsText first. The reply carries
	 * the flow's key, name, memo, JS, CSS, keep-data flag, object key and object name, plus its
	 * two opinion table fields.
	 */
	public ActionForward editflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String id = StringTool.checkString(request.getParameter("id"));
		Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			// The id is bound as a parameter, so it needs no quoting here, unlike the gid in
			// steplist.
			String sql = "SELECT * FROM WF_CATEGORY WHERE CG_ID = ?";
			DataItemList dil = trimmer.createDIL();
			dil.set(id);
			Map info = trimmer.searchSingleData(sql, dil);
			// A null info means no row matched the id, which gives result 0 further down.
			if (info != null) {
				String objkey = (String) info.get("OBJ_NAME");
				WObjectRegister register = WObjectRegister.getInstance();
				WObject obj = register.findWObject(objkey);
				// A flow whose OBJ_NAME no longer resolves to a registered object gives result 1
				// instead of a half-filled form.
				if (obj != null) {
					request.setAttribute("result", new StringBuilder(
							"{success: true, data :{gid:'").append(
							SystemTool.jsText(info.get("CG_ID"))).append("',ikey:'").append(
							SystemTool.jsText(info.get("CG_KEY"))).append("',iname:'").append(
							SystemTool.jsText(info.get("CG_NAME"))).append("',imemo:'").append(
							SystemTool.jsText(info.get("CG_MEMO"))).append("',ijs:'").append(
							SystemTool.jsText(info.get("CG_JS"))).append("',icss:'").append(
							SystemTool.jsText(info.get("CG_CSS"))).append("',ikeepdata:'").append(
							SystemTool.jsText(info.get("CG_KEEPDATA"))).append("',iobj:'").append(
							SystemTool.jsText(objkey)).append("',iobjname:'").append(
							SystemTool.jsText(obj.iname())).append("',iopinion:'").append(
							SystemTool.jsText(info.get("OPINION_TABLE"))).append(
							"',iopinionQuery:'").append(
							SystemTool.jsText(info.get("OPINION_TABLEQUERY"))).append("'}}")
							.toString());
				} else {
					request.setAttribute("result",
							"{success: false, result : 1}");
				}
			} else {
				request.setAttribute("result", "{success: false, result : 0}");
			}
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			// The attribute is set after catchException, so the client always receives result -1
			// for a failure here.
			request.setAttribute("result", "{success: false, result : -1}");
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Inserts a new flow only when its key is not already used, then registers the flow's JS and
	 * CSS plugins. Replies success, result 0 for a duplicate key, or result -1 on an exception.
	 */
	public ActionForward saveflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		try {
			// 获得客提交的参数
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);
			// 获得参数集合
			Map param = cbh.getResource();
			// 获得Key信息
			String key = StringTool.checkString(param.get("ikey"));
			// 获得数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// 构建工作流管理器
			WorkflowManager wfmanager = new WorkflowManager(conn);
			// 验证值是否重复,key字段不允许重复.
			boolean rnt = wfmanager.containsKey(key);
			if (!rnt) {
				BaseworkUtil util = new BaseworkUtil();
				// 将表单与WF_CATEGORY进行绑定,形成域对象
				SimpleBean sb = BaseworkUtil.analyzerSimpleBean("WF_CATEGORY",
						cbh);
				util.manualSave("WF_CATEGORY", sb, conn);
				// The commit comes before the plugin registration. If setPlugin then throws, the
				// row stays saved, the rollback has nothing to undo, and the client still receives
				// result -1.
				conn.commit();
				String js = StringTool.checkString(param.get("ijs"));
				// An empty ijs value skips registration, and icss below is treated the same way.
				if (!js.equals("")) {
					JSCSSPlugin.setPlugin(js);
				}
				String css = StringTool.checkString(param.get("icss"));
				if (!css.equals("")) {
					JSCSSPlugin.setPlugin(css);
				}
				request.setAttribute("result", "{success: true}");
			} else {
				request.setAttribute("result", "{success: false, result : 0}");
			}
		} catch (Exception ex) {
			// The failure reply is set before the rollback and the logging, so it is in place even
			// if either of them misbehaves.
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Creates a new flow by copying the flow whose id arrives as icopyid, under the submitted
	 * name, key and object. Duplicate keys are refused with result 0, exactly as in saveflow.
	 */
	public ActionForward copyflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		try {
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);
			Map param = cbh.getResource();
			String key = StringTool.checkString(param.get("ikey"));
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager wfmanager = new WorkflowManager(conn);
			boolean rnt = wfmanager.containsKey(key);
			if (!rnt) {
				String name = StringTool.checkString(param.get("iname"));
				String object = StringTool.checkString(param.get("iobj"));
				String fid = StringTool.checkString(param.get("icopyid"));
				// The copy writes through the manager's connection, so a failure before the commit
				// is undone by the rollback in the catch.
				wfmanager.copy(name, key, object, fid);
				conn.commit();
				request.setAttribute("result", "{success: true}");
			} else {
				request.setAttribute("result", "{success: false, result : 0}");
			}
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Runs WorkflowManager.export for the given id inside a transaction and commits afterwards.
	 * Unlike the other writers, it logs the exception before rolling back.
	 */
	public ActionForward exportflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 获得请求参数
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		// 获得参数集合
		Map param = cbh.getResource();
		// 定义数据库连接
		Connection conn = null;
		try {
			String id = StringTool.checkString(param.get("id"));
			// 获得数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager wfmanager = new WorkflowManager(conn);
			wfmanager.export(id);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			ISystem.catchException(request, this, ex);
			SystemDataSource.rollbackConnection(conn);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Streams a flow's definition to the client as an XML file download. On success it returns
	 * null so that Struts performs no forward, since the response has already been written. On
	 * failure it forwards to "result" with result -1.
	 */
	public ActionForward drawflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 获得请求参数
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		// 获得参数集合
		Map param = cbh.getResource();
		// 定义数据库连接
		Connection conn = null;
		try {
			String id = StringTool.checkString(param.get("id"));
			// 获得数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager wfmanager = new WorkflowManager(conn);
			// Assuming the lookup returns a flow, its ikey() names the file and its toXML output
			// fills it.
			WFlow flow = wfmanager.getWFlowById(id);
	        // The download file is created in a private temp directory as "<ikey>.xml", so the
	        // client receives the flow key as its file name. The file and its directory are removed
	        // once the download ends.
	        File tempFile = Files.createTempDirectory(RandomUtil.getRandomString(10)).toFile();
	        File xmlFile = new File(tempFile,new StringBuilder(String.valueOf(flow.ikey())).append(".xml").toString());
	        try {
	            xmlFile.createNewFile();
	            String flowxml = flow.toXML(null);
	            // The XML is written with UTF-8 as the encoding passed to XMLTool.defaultFormat.
	            XMLTool.writeXML(flowxml, xmlFile, XMLTool.defaultFormat("UTF-8"));
	            AnnexTool.download(xmlFile, response);
	        } finally {
	            // The file is deleted before its directory because File.delete fails on a
	            // directory that is not empty. The inner finally runs even when the download
	            // throws.
	            xmlFile.delete();
	            tempFile.delete();
	        }
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			ISystem.catchException(request, this, ex);
			// Returning from the catch still runs the outer finally, so the connection is closed
			// on this path too.
			return mapping.findForward("result");
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		// The null return is reached only after a download that did not throw.
		return null;
	}

	/**
	 * Updates an existing flow. It rejects a key already used by another flow, registers JS and
	 * CSS plugins after the commit as saveflow does, and replies with success, result 0 or result
	 * -1.
	 */
	public ActionForward updateflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		try {
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);
			Map param = cbh.getResource();
			String gid = StringTool.checkString(param.get("gid"));
			String key = StringTool.checkString(param.get("ikey"));
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// The CG_ID <> ? test excludes the flow being edited. For example, flow 7 keeping its
			// own key "leave" passes, while flow 7 taking a key held by flow 9 finds a row and
			// gives result 0.
			String sql = "SELECT CG_KEY FROM WF_CATEGORY WHERE CG_ID <> ? AND CG_KEY = ?";
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			if (!trimmer.haveMoreData(sql, new Object[] { gid, key })) {
				BaseworkUtil util = new BaseworkUtil();
				SimpleBean sb = BaseworkUtil.analyzerSimpleBean("WF_CATEGORY",
						cbh);
				// manualUpdate uses the bean built from the request. The gid field is what
				// identifies the row, because the duplicate check above already relied on it.
				util.manualUpdate("WF_CATEGORY", sb, conn);
				conn.commit();
				String js = StringTool.checkString(param.get("ijs"));
				if (!js.equals("")) {
					JSCSSPlugin.setPlugin(js);
				}
				String css = StringTool.checkString(param.get("icss"));
				if (!css.equals("")) {
					JSCSSPlugin.setPlugin(css);
				}
				request.setAttribute("result", "{success: true}");
			} else {
				request.setAttribute("result", "{success: false, result : 0}");
			}
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Deletes a flow by its gid through WorkflowManager.deleteFlow and commits. Any exception
	 * rolls back and replies with result -1.
	 */
	public ActionForward deleteflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		ISystemContext.getSessionUser(request);
		String gid = StringTool.checkString(request.getParameter("gid"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager wmanager = new WorkflowManager(conn);
			wmanager.getWFlowById(gid);
			wmanager.deleteFlow(gid);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	/**
	 * Reinitialises a flow through GrooveWorkflowEngine using the session user, all on one
	 * connection with a single commit. Its failure reply carries no result code, only success
	 * false.
	 */
	public ActionForward reinit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得当前的用户
		IUser user = ISystemContext.getSessionUser(request);
		// 获得流程的ID
		String id = StringTool.checkString(request.getParameter("id"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager manager = new WorkflowManager(conn);
			WFlow flow = manager.getWFlowById(id);
			GrooveWorkflowEngine engine = new GrooveWorkflowEngine(conn);
			engine.reinit(flow, user);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Returns one page of the steps of flow gid as {"totalCount":"n","stepList":[...]}. Sorting is
	 * by S_NO unless a valid column name is supplied.
	 */
	public ActionForward steplist(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得请求参数
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		// 获得当前分页信息
		Map param = cbh.getResource();
		// 获得当前的分页起始条数
		String start = StringTool.checkString(param.get("start"), "0");
		// 获得当前的分页页面数
		String size = StringTool.checkString(param.get("limit"), "20");
		// 计算当前页
		String pageNO = String.valueOf((Integer.parseInt(start) / Integer
				.parseInt(size)) + 1);
		// 获得流程ID
		String gid = StringTool.checkString(request.getParameter("gid"));
		// 获得排序字段
		String sort = StringTool.checkString(param.get("sort"), "S_NO");
		// 排序字段只允许合法列名
		if (!sort.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			// sort is appended into the ORDER BY clause, so only identifier-shaped values are kept
			// and anything else reverts to S_NO.
			sort = "S_NO";
		}
		// 获得排序方向
		String dir = StringTool.checkString(param.get("dir"), "ASC");
		// As in flowlist, dir is forced to exactly DESC or ASC.
		dir = "DESC".equalsIgnoreCase(dir) ? "DESC" : "ASC";
		// 流程ID作为字符串常量转义
		String quotedGid = new StringBuilder("'").append(gid.replace("'", "''"))
				.append("'").toString();
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// gid is placed in the SQL as a literal. Each single quote in it is doubled and the
			// whole value wrapped in quotes, so a'b becomes 'a''b', and the count and row queries
			// use the same literal.
			String sql1 = new StringBuilder(
					"SELECT COUNT(S_ID) FROM WF_STEP WHERE CG_ID = ").append(
					quotedGid).toString();
			String sql2 = new StringBuilder("SELECT * FROM WF_STEP WHERE CG_ID = ")
					.append(quotedGid).append(" ORDER BY ").append(sort).append(" ")
					.append(dir).toString();
			QueryJack plus = QueryJackFactory.getInstance().createQueryJack(
					false);
			plus.setParameter("PAGINATION_SQL1", sql1);
			plus.setParameter("PAGINATION_SQL2", sql2);
			plus.setParameter("DATABASE_CONNECTION", conn);
			// An empty link string is passed because this grid pages through start and limit
			// rather than through generated links.
			plus.setParameter("PAGINATION_LINKSTRING", "");
			plus.setParameter("PAGINATION_COUNT", size);
			plus.setParameter("PAGINATION_PAGENO", pageNO);
			List resultList = plus.work();
			Controller controller = plus.getController("form1");
			controller.setType("input");
			Label label = plus.getLabel();
			label.setType("href");
			Object[] result = new Object[4];
			result[0] = resultList;
			result[1] = label;
			result[2] = controller;
			result[3] = pageNO;
			String jsonArray = JSON.toJSONString(resultList);
			String jsonString = new StringBuilder("{\"totalCount\":\"").append(
					label.totaldata()).append("\",\"stepList\":").toString();
			jsonString = new StringBuilder(jsonString).append(jsonArray)
					.toString();
			jsonString = new StringBuilder(jsonString).append("}").toString();
			request.setAttribute("result", jsonString);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * Lists the outgoing transitions of step sid as {"totalCount":"n","stepList":[...]}. Each row
	 * describes one target step together with the transition data the source step holds for it.
	 * All targets are returned in one reply, and totalCount is the list size.
	 */
	public ActionForward trendlist(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得请求参数
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		// 获得当前分页信息
		Map param = cbh.getResource();
		// 获得当前的分页起始条数
		String start = StringTool.checkString(param.get("start"), "0");
		// 获得当前的分页页面数
		String size = StringTool.checkString(param.get("limit"), "20");
		// 计算当前页
		String pageNO = String.valueOf((Integer.parseInt(start) / Integer
				.parseInt(size)) + 1);
		// 获得环节ID
		String sid = StringTool.checkString(request.getParameter("sid"));
		// 获得排序字段
		String sort = StringTool.checkString(param.get("sort"), "S_NO");
		// 获得排序方向
		String dir = StringTool.checkString(param.get("dir"), "ASC");
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager wm = new WorkflowManager(conn);
			WStep step = wm.getStepByID(sid);
			// A null or empty list of next steps leaves resultList empty, giving
			// {"totalCount":"0","stepList":[]}.
			List<WStep> nextStepList = step.iallnextSteps();
			List resultList = new ArrayList();
			if (nextStepList != null && !nextStepList.isEmpty()) {
				for (int i = 0; i < nextStepList.size(); i++) {
					WStep nextStep = nextStepList.get(i);
					// The four transition values are read from the source step, keyed by the
					// target step's id, because a transition belongs to the source-target pair
					// rather than to either step alone.
					String bywhat = step.ibywhat(nextStep.id());
					String trendName = step.itrendName(nextStep.id());
					String yesorno = step.iyesorno(nextStep.id());
					String ynresponse = step.iYNResponse(nextStep.id());
					Map info = new HashMap();
					// The map is added before it is filled. This is harmless because the list
					// holds a reference, and every key is in place before serialization.
					resultList.add(info);
					// PAGINATION_NUMBER is numbered from 1, giving the grid the same row-number
					// column as the paged lists.
					info.put("PAGINATION_NUMBER", i + 1);
					info.put("S_ID", nextStep.id());
					info.put("S_NAME", nextStep.iname());
					info.put("S_NO", nextStep.ino());
					info.put("S_TYPE", nextStep.itype());
					info.put("S_INNER", nextStep.inner());
					info.put("S_STATUS", nextStep.istatus());
					info.put("CG_ID", nextStep.iflow().id());
					info.put("BYWHAT", bywhat);
					info.put("TRENDNAME", trendName);
					info.put("YESORNO", yesorno);
					info.put("YNRESPONSE", ynresponse);
					// The inner and type codes are turned into strings so they can be looked up in
					// the "inner-type" and "step-type" word books. The display names are added
					// beside the raw codes.
					info.put("S_INNERNAME", WordBookInXML.getWordBookItemName(
							"inner-type", String.valueOf(nextStep.inner())));
					info.put("S_TYPENAME", WordBookInXML.getWordBookItemName(
							"step-type", String.valueOf(nextStep.itype())));
				}
			}
			String jsonArray = JSON.toJSONString(resultList);
			String jsonString = new StringBuilder("{\"totalCount\":\"").append(
					resultList.size()).append("\",\"stepList\":").toString();
			jsonString = new StringBuilder(jsonString).append(jsonArray)
					.toString();
			jsonString = new StringBuilder(jsonString).append("}").toString();
			request.setAttribute("result", jsonString);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * Loads a single step by id and puts it in the request as "step" for the editstep view. On an
	 * exception the view is still shown, without the attribute.
	 */
	public ActionForward editstep(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 获得流程环节ID
		String id = StringTool.checkString(request.getParameter("id"));

		// 定义数据库连接
		Connection conn = null;
		try {
			// 获得连接信息
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// 获得流程管理器
			WorkflowManager manager = new WorkflowManager(conn);
			WStep step = manager.getStepByID(id);
			request.setAttribute("step", step);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("editstep");
	}

	/**
	 * Binds the submitted fields to a WF_STEP bean and updates the matching row through
	 * manualUpdate1 in one transaction.
	 */
	public ActionForward updatestep(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			SimpleBean4Table sbt = new SimpleBean4TableImpl("WF_STEP", cbh);
			BaseworkUtil util = new BaseworkUtil();
			util.manualUpdate1(sbt, conn);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Creates or updates the transition from step fstepid to step tstepid in WF_BYWHAT, so the
	 * pair holds at most one row written by this handler.
	 */
	public ActionForward updatebywhat(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// These values are taken as submitted without defaults. A missing field is stored as
			// null through the bound parameter.
			String fstepid = (String) cbh.getResource().get("fstepid");
			String tstepid = (String) cbh.getResource().get("tstepid");
			String bywhat = (String) cbh.getResource().get("bywhat");
			String trendname = (String) cbh.getResource().get("trendname");
			String ynresponse = (String) cbh.getResource().get("ynresponse");
			// An empty or missing yesorno is stored as "yes". For example, posting yesorno=""
			// saves "yes", while "no" is kept as it is.
			String yesorno = StringTool.defaultForEmpty((String) cbh
					.getResource().get("yesorno"), "yes");
			String sql = "SELECT BYWHAT FROM WF_BYWHAT WHERE F_STEPID = ? AND T_STEPID = ?";
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			// The existence check and the write both run on this connection before one commit, so
			// the update and insert branches are chosen per step pair.
			if (trimmer.haveMoreData(sql, new Object[] { fstepid, tstepid })) {
				sql = "UPDATE WF_BYWHAT SET BYWHAT = ?,TRENDNAME = ?,YESORNO = ?,YNRESPONSE = ?  WHERE F_STEPID = ? AND T_STEPID = ?";
				// Parameter order here differs from the insert below. The four values come first
				// and the two step ids go last, matching the WHERE clause.
				trimmer.execute(sql, new Object[] { bywhat, trendname, yesorno, ynresponse, fstepid, tstepid });
			} else {
				sql = "INSERT INTO WF_BYWHAT (F_STEPID, T_STEPID, BYWHAT, TRENDNAME, YESORNO, YNRESPONSE) VALUES (?, ?, ?, ?, ?, ?)";
				trimmer.execute(sql, new Object[] { fstepid, tstepid, bywhat, trendname, yesorno, ynresponse });
			}
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Deletes one step by id and records the action with the LogManager on the same connection.
	 * The deletion and the log row are committed together.
	 */
	public ActionForward deletestep(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// id, name and fname are read without defaults. A null name or fname is appended to the
		// log text as the word "null".
		String id = (String) param.get("id");
		String name = (String) param.get("name");
		String fname = (String) param.get("fname");
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager manager = new WorkflowManager(conn);
			manager.deleteStep(id);
			LogManager log = new LogManager(conn);
			// The log entry takes the session user and the client address. Its message states the
			// flow name, the step id and the step name.
			log.log(
					user,
					request.getRemoteAddr(),
					"",
					"",
					"deleteStep",
					"delete",
					new StringBuilder("删除流程[").append(fname).append("]的环节[").append(
							id).append(",").append(name).append("]").toString());
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Loads flow gid, then finds step sid within that flow rather than by id alone, and exposes
	 * both to the editstate view.
	 */
	public ActionForward editstate(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得环节ID
		String sid = StringTool.checkString(request.getParameter("sid"));
		// 获得流程ID
		String gid = StringTool.checkString(request.getParameter("gid"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// 构建工作流管理器
			WorkflowManager manager = new WorkflowManager(conn);
			WFlow flow = manager.getWFlowById(gid);
			WStep step = flow.istep(sid);
			request.setAttribute("flow", flow);
			request.setAttribute("step", step);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("editstate");
	}

	/**
	 * Same lookup as editstate, forwarding to the findhandle view instead.
	 */
	public ActionForward findhandle(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得环节ID
		String sid = StringTool.checkString(request.getParameter("sid"));
		// 获得流程ID
		String gid = StringTool.checkString(request.getParameter("gid"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// 构建工作流管理器
			WorkflowManager manager = new WorkflowManager(conn);
			WFlow flow = manager.getWFlowById(gid);
			WStep step = flow.istep(sid);
			request.setAttribute("flow", flow);
			request.setAttribute("step", step);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("findhandle");
	}

	/**
	 * Builds a list of WF_HANDLE beans from the request, passing "countName" to the binder, and
	 * writes them all through manualRemixX1 in one transaction.
	 */
	public ActionForward updatestate(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			BaseworkUtil util = new BaseworkUtil();
			List list = BaseworkUtil.analyzerSimpleBean1("WF_HANDLE",
					"countName", cbh);
			util.manualRemixX1(list, conn);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * Returns one page of WF_NUMBER_TYPE rows, always ordered by PKID, as
	 * {"totalCount":"n","numberList":[...]}.
	 */
	public ActionForward numberlist(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		// 获得请求参数
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		// 获得当前分页信息
		Map param = cbh.getResource();
		// 获得当前的分页起始条数
		String start = StringTool.checkString(param.get("start"), "0");
		// 获得当前的分页页面数
		String size = StringTool.checkString(param.get("limit"), "20");
		// 计算当前页
		String pageNO = String.valueOf((Integer.parseInt(start) / Integer
				.parseInt(size)) + 1);
		// 分页第一条SQL
		String sql1 = "SELECT COUNT(PKID) FROM WF_NUMBER_TYPE";
		// 分页第二条SQL
		String sql2 = "SELECT * FROM WF_NUMBER_TYPE ORDER BY PKID";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
			plus.setParameter("PAGINATION_SQL1", sql1);
			plus.setParameter("PAGINATION_SQL2", sql2);
			plus.setParameter("DATABASE_CONNECTION", conn);
			plus.setParameter("PAGINATION_LINKSTRING", "");
			plus.setParameter("PAGINATION_COUNT", size);
			plus.setParameter("PAGINATION_PAGENO", pageNO);
			List resultList = plus.work();
			String jsonArray = JSON.toJSONString(resultList);
			Label label = plus.getLabel();
			String jsonString = new StringBuilder("{\"totalCount\":\"").append(
					label.totaldata()).append("\",\"numberList\":").toString();
			jsonString = new StringBuilder(jsonString).append(jsonArray)
					.toString();
			jsonString = new StringBuilder(jsonString).append("}").toString();
			request.setAttribute("result", jsonString);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}
	
	/**
	 * Adds a numbering type unless one already exists for the same OBJ_ID and WOBJECT pair. The
	 * pair is read from the objid and wobject fields, and a clash gives result 0.
	 */
	public ActionForward savenumber(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String gid = (String)param.get("objid");
		String wobject = (String)param.get("wobject");
		String sql = "SELECT PKID FROM WF_NUMBER_TYPE WHERE OBJ_ID = ? AND WOBJECT = ?";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			DataItemList dil = trimmer.createDIL();
			dil.set(gid);
			dil.set(wobject);
			// Both values are bound in the order of the two placeholders: the object id first,
			// then the object key.
			if (trimmer.haveMoreData(sql, dil)) {
				request.setAttribute("result", "{success: false, result : 0}");
			} else {
				SimpleBean4Table sbt = new SimpleBean4TableImpl("WF_NUMBER_TYPE",cbh);
				BaseworkUtil util = new BaseworkUtil();
				util.manualSave1(sbt, conn);
				conn.commit();
				request.setAttribute("result", "{success: true}");
			}
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			// This variant of catchException is given only the exception, not the request or the
			// action.
			ISystem.catchException(ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	/**
	 * Loads one numbering type by PKID and replies with {success: true, data:{...}} holding its
	 * columns plus three display fields.
	 */
	public ActionForward editnumber(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 定义数据库连接
		Connection conn = null;
		String id = request.getParameter("id");
		String sql = "SELECT * FROM WF_NUMBER_TYPE WHERE PKID = ?";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			DataItemList dil = trimmer.createDIL();
			dil.set(id);
			Map info = trimmer.searchSingleData(sql, dil);
			// _gname copies OBJ_NAME, while wobjectName and _oname both take the registered
			// object's name. If no row matched, info is null, this put throws, and the reply is
			// result -1.
			info.put("_gname",info.get("OBJ_NAME"));
			String wobject = (String)info.get("WOBJECT");
			WObject obj = WObjectRegister.getInstance().findWObject(wobject);
			info.put("wobjectName", obj.iname());
			info.put("_oname", obj.iname());
			SimpleBean4Table sbt = new SimpleBean4TableImpl("WF_NUMBER_TYPE");
			// The row map, including the added display keys, is reloaded into a WF_NUMBER_TYPE
			// bean. SimpleBeanTransform.trunRight processes it before its resource map is
			// serialized.
			sbt.reload(info);
			SimpleBeanTransform.trunRight(sbt, sbt.getTable());
			String json = JSON.toJSONString(sbt.getResource());
			String jsonString = "{success: true, data:";
			jsonString = new StringBuilder(jsonString).append(json).toString();
			jsonString = new StringBuilder(jsonString).append("}").toString();
			request.setAttribute("result", jsonString);
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			ISystem.catchException(ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	/**
	 * Updates a numbering type unless another row, one with a different PKID, already holds the
	 * same OBJ_ID and WOBJECT pair.
	 */
	public ActionForward updatenumber(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String pkid = (String)param.get("pkid");
		String gid = (String)param.get("objid");
		String wobject = (String)param.get("wobject");
		// The PKID <> ? condition lets a row keep its own pair. For example, row 3 saving its
		// current pair passes, while row 3 moving to row 5's pair gives result 0.
		String sql = "SELECT PKID FROM WF_NUMBER_TYPE WHERE OBJ_ID = ? AND WOBJECT = ? AND PKID <> ?";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			DataItemList dil = trimmer.createDIL();
			dil.set(gid);
			dil.set(wobject);
			dil.set(pkid);
			if (trimmer.haveMoreData(sql, dil)) {
				request.setAttribute("result", "{success: false, result : 0}");
			} else {
				SimpleBean4Table sbt = new SimpleBean4TableImpl("WF_NUMBER_TYPE",cbh);
				BaseworkUtil util = new BaseworkUtil();
				util.manualUpdate1(sbt, conn);
				conn.commit();
				request.setAttribute("result", "{success: true}");
			}
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	/**
	 * Removes a numbering type from WF_NUMBER_TYPE and the WF_NUMBER rows with the same PKID, both
	 * in one commit.
	 */
	public ActionForward deletenumber(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		String id = request.getParameter("id");
		// Two statements share one string, separated by a semicolon, and executeBatch receives
		// them with one parameter list entry for each.
		String sql = "DELETE FROM WF_NUMBER_TYPE WHERE PKID = ?;DELETE FROM WF_NUMBER WHERE PKID = ?";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			DataItemList dil = trimmer.createDIL();
			dil.set(id);
			List list = new ArrayList();
			// The same DataItemList is added twice, so both delete statements bind the same id.
			list.add(dil);
			list.add(dil);
			trimmer.executeBatch(sql, list);
			conn.commit();
			request.setAttribute("result", "{success: true}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false, result : -1}");
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}
	
	/**
	 * Returns all document templates of flow fid, ordered by TEMP_NAME, without paging. Each row
	 * is tagged with the id of its first attachment.
	 */
	public ActionForward doclist(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String fid = (String)param.get("fid");
		String sql = "SELECT * FROM WF_DOCTEMP WHERE CG_ID = ? ORDER BY TEMP_NAME";
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmerI trimmer = new DataTrimmerI(conn);
			DataItemList dil = trimmer.createDIL();
			dil.set(fid);
			List list = trimmer.searchMultiData(sql, dil);
			if (list != null && !list.isEmpty()) {
				AnnexTool tool = new AnnexTool(conn);
				for (int i = 0; i < list.size(); i++) {
					Map info = (Map)list.get(i);
					String docid = (String)info.get("TEMP_ID");
					// Attachments are looked up by the template's TEMP_ID under the "WF_DOCTEMP"
					// table name. Rows with no attachment get no ANNEXID key at all.
					AnnexInfo[] annexs = tool.getAnnexs(docid, "WF_DOCTEMP");
					if (annexs != null && annexs.length > 0) {
						info.put("ANNEXID", annexs[0].getID());
					}
				}
			}
			String jsonArray = JSON.toJSONString(list);
			// If searchMultiData returned null, list.size() throws here. The catch then leaves the
			// result attribute unset.
			String jsonString = new StringBuilder("{\"totalCount\":\"").append(list.size()).append("\",\"docList\":").toString();
			jsonString = new StringBuilder(jsonString).append(jsonArray).toString();
			jsonString = new StringBuilder(jsonString).append("}").toString();
			request.setAttribute("result", jsonString);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}
}
