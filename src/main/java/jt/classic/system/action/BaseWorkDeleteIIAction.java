/*
 * Handles a request that physically deletes rows from one registered Basework table where a named
 * column equals the given id, then answers through the JSON result view or a redirect. An optional
 * listener's SimpleBeanMachining is called with phase -3 before and 2 after the delete, inside the
 * same transaction. It is called once more after the connection is closed, with -3001 on failure
 * or 3001 on success. The delete, the hooks and the audit log share one connection, which is
 * committed only when all of them succeed.
 */
package jt.classic.system.action;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.listener.IListener;
import jt.classic.system.listener.ListenerCenter;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.ResultJsonLoader;
import jt.classic.system.utils.SystemTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.Column;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.StringTool;

/**
 * 此Action只删除Basework框架下表中的数据
 * 此方式为物理删除,如果需要逻辑删除,请修改表,添加delete标识字段,并Register该字段
 */
public class BaseWorkDeleteIIAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Connection conn = null;
		ActionForward forward = null;

		// Parameters are read from this bean's resource map, and the same bean is handed to every
		// listener hook.
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();

		String pkId = StringTool.checkString(param.get("id"));
		String columnName = StringTool.checkString(param.get("columnName"));
		String tableName = StringTool.checkString(param.get("tableName"));		
		String listenerID = StringTool.checkString(param.get("listener"));
		String fwname = SystemTool.localURL(StringTool.checkString(param.get("forward")));

		// Both table and column are required; if either is empty nothing is deleted, no error
		// result is set, and control goes straight to the forward choice.
		if (!columnName.equals("") && !tableName.equals("")) {

			boolean doBasework = true;
			SimpleBeanMachining sbm = null;

			if (!listenerID.equals("")) { // 有附加监听
				ListenerCenter lc = ListenerCenter.getInstance();
				IListener lis = lc.getListener(listenerID);
				if (lis == null) {
					ResultJsonLoader.loadErrorJson(request, new StringBuilder(
							"listener(").append(listenerID).append(") is null.")
							.toString());
					ISystem.catchErrorMessage(request, new StringBuilder(
							"listener[").append(listenerID).append("] is null.")
							.toString());
					// A missing or failing listener cancels the delete before any connection is
					// opened.
					doBasework = false;
				} else {
					try {
						sbm = lis.getSBM();
					} catch (Exception ex) {
						ResultJsonLoader.loadErrorJson(request, ex.getMessage());
						ISystem.catchException(request, this, ex);
						doBasework = false;
					}
				}
			}

			if (doBasework) { // basework 还需执行操作

				// Stays -3001 unless the commit succeeds, so the closing hook receives the
				// outcome.
				int outro = -3001;
				try {

					// 获取数据连接
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();
					LogManager lm = new LogManager(conn);
					IUser user = ISystemContext.getSessionUser(request);
					if (user == null) {
						user = UserManager.createGuestUser();
					}

					SimpleBean4Table sb = new SimpleBean4TableImpl(tableName);
					if (sbm != null) {
						sbm.machining(sb, sb.getTable(), cb, conn, -3);
					} // 前期准备

					Column column = sb.getTable().column(columnName);
					// Table and column names come from the registered table metadata, while the id
					// is bound as a parameter.
					String sql = new StringBuilder("DELETE FROM ").append(
							sb.getTable().getName()).append(" WHERE ").append(
							column.getName()).append(" = ?").toString();
					DataTrimmerI trimmer = new DataTrimmerI(conn);
					DataItemList dil = trimmer.createDIL();
					dil.set(pkId);
					trimmer.execute(sql, dil);					

					if (sbm != null) {
						sbm.machining(sb, sb.getTable(), cb, conn, 2);
					} // basework结束操作					

					lm.log(user, request.getRemoteAddr(), "", "", tableName,
							"delete", sb.getResource().toString());

					// One commit covers the delete, any listener changes and the log entry; an
					// exception before it rolls all of them back.
					conn.commit();
					ResultJsonLoader.loadSuccessJson(request, null);

					outro = 3001;
				} catch (Exception ex) {
					ResultJsonLoader.loadErrorJson(request, ex.getMessage());
					SystemDataSource.rollbackConnection(conn);
					ISystem.catchException(request, this, ex);
				} finally {
					SystemDataSource.closeConnection(conn);
				}
				if (sbm != null) {
					try {
						// Runs after the connection is closed, so only the request bean and the
						// outcome code are passed; a failure here overwrites the result with an
						// error.
						sbm.machining(null, null, cb, null, outro);
					} catch (Exception ex) {
						ResultJsonLoader
								.loadErrorJson(request, ex.getMessage());
						ISystem.catchException(request, this, ex);
					}
				}
			}
		}

		// With no forward parameter, the jsonresult mapping renders the loaded result. Otherwise
		// the client is redirected, which starts a new request, so request attributes set here do
		// not reach that page.
		if (fwname.equals("")) {
			forward = mapping.findForward("jsonresult");
		} else {
			forward = new ActionForward();
			forward.setPath(fwname);
			forward.setRedirect(true);
		}

		return forward;
	}
}
