/*
 * Deletes records from one or more registered tables named in the request, inside one connection
 * with a single commit, and reports the outcome as JSON or by redirect. The parameters give
 * comma-separated table names, matching handle types ("single" or "multi") and optional counter
 * names. An optional listener supplies a SimpleBeanMachining that is called with stage codes
 * around each delete, before the commit, and after the connection is closed.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.listener.IListener;
import jt.classic.system.listener.ListenerCenter;
import jt.classic.system.log.LogManager;
import jt.classic.system.purview.PurviewManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.SystemTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;

/**
 * <p>
 * 标准基于Struts的模型删除功能……
 */
public class BaseWorkDeleteAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		ActionForward forward = null;
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String tableNames = StringTool.checkString(param.get("tableNames"));
		String handleTypes = StringTool.checkString(param.get("handleTypes"));
		String counterNames = StringTool.checkString(param.get("counterNames"));
		String listenerID = StringTool.checkString(param.get("listener"));
		String fwname = SystemTool.localURL(StringTool.checkString(param.get("forward")));
		Map returnMap = new HashMap();
		// With no table names nothing runs and returnMap stays empty, so the JSON result is {}.
		if (!tableNames.equals("")) {
			boolean doBasework = true;
			SimpleBeanMachining sbm = null;
			if (!listenerID.equals("")) {
				ListenerCenter lc = ListenerCenter.getInstance();
				IListener lis = lc.getListener(listenerID);
				// An unknown listener id, or one whose getSBM throws, stops all deletes; the
				// failure goes into returnMap and into the request's error attribute.
				if (lis == null) {
					returnMap.put("success", false);
					returnMap.put("msg", new StringBuilder("listener[").append(listenerID)
							.append("] is null.").toString());
					ISystem.catchErrorMessage(request, new StringBuilder("listener[")
							.append(listenerID).append("] is null.").toString());
					doBasework = false;
				} else {
					try {
						sbm = lis.getSBM();
					} catch (Exception ex) {
						returnMap.put("success", false);
						returnMap.put("msg", ex.getMessage());
						ISystem.catchException(request, this, ex);
						doBasework = false;
					}
				}
			}
			if (doBasework) {
				String[] tablestr = tableNames.split(",");
				String[] handlestr = handleTypes.split(",");
				String[] counterstr = counterNames.split(",");
				// Stays at -3000 unless the commit succeeds, when it becomes 3000; the final
				// listener call receives whichever value was reached.
				int outro = -3 * 1000;
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();
					LogManager lm = new LogManager(conn);
					IUser user = ISystemContext.getSessionUser(request);
					if (user == null) {
						user = UserManager.createGuestUser();
					}
					Map result = new HashMap();
					BaseworkUtil util = new BaseworkUtil();
					// The lists are matched by index. handleTypes needs at least as many entries
					// as tableNames, because handlestr[i] is read unguarded, while a missing
					// counter name becomes empty. For example, tableNames "a,b" with handleTypes
					// "single" throws on b and goes to the catch block.
					for (int i = 0; i < tablestr.length; i++) {
						String tableName = StringTool.checkString(tablestr[i]);
						String handleType = StringTool.checkString(handlestr[i]);
						String counterName = StringTool.checkString(i < counterstr.length ? counterstr[i] : "");
						TableRegisterCenter center = TableRegisterCenter.getInstance();
						Table table = center.findTable(tableName);
						// Any handle type other than "single" or "multi" leaves that table
						// untouched without an error.
						if (handleType.equals("single")) {// 单条删除……
							SimpleBean sb = BaseworkUtil.analyzerSimpleBean(table, cb);
							if (sbm != null) {
								// The listener sees the request-built bean with code -3 before the
								// row is deleted, and again with code 2 after manualDelete's
								// returned values are merged into it.
								sbm.machining(sb, table, cb, conn, -3);
							}
							Map temp = util.manualDelete(table, sb, conn);
							if (table.hasPrimaryKey()) {
								// Only the first primary key column's value selects the purview
								// entries to remove, and an empty value skips that step.
								Column column = table.column(table.getPrimaryKey()[0]);
								String kid = StringTool.checkString(temp.get(column.getName()));
								if (!kid.equals("")) {
									PurviewManager pm = new PurviewManager(conn);
									pm.removeTPurview(kid, tableName);
								}
							}
							lm.log(user, request.getRemoteAddr(), "", "", tableName, "delete",
									StringTool.checkString(temp));
							result.putAll(temp);
							if (sbm != null) {
								sb.getResource().putAll(temp);
								sbm.machining(sb, table, cb, conn, 2);
							}
						} else if (handleType.equals("multi")) {// 批量删除……
							// Builds one bean per row from the request using counterName; a null
							// or empty list deletes nothing for this table.
							List list = BaseworkUtil.analyzerSimpleBean(table, counterName, cb);
							if (list != null && !list.isEmpty()) {
								for (int j = 0; j < list.size(); j++) {
									SimpleBean sb = (SimpleBean) list.get(j);
									if (sbm != null) {
										sbm.machining(sb, table, cb, conn, -3);
									}
									Map temp = util.manualDelete(table, sb, conn);
									if (table.hasPrimaryKey()) {
										Column column = table.column(table.getPrimaryKey()[0]);
										String kid = StringTool.checkString(temp.get(column.getName()));
										if (!kid.equals("")) {
											PurviewManager pm = new PurviewManager(conn);
											pm.removeTPurview(kid, tableName);
										}
									}
									lm.log(user, request.getRemoteAddr(), "", "", tableName,
											"delete", StringTool.checkString(temp));
									if (sbm != null) {
										sb.getResource().putAll(temp);
										sbm
												.machining(sb, table, cb, conn,
														2);
									}
								}
							}
						}
					}
					if (sbm != null) {
						// Called once, with code 12 and no bean or table, after all tables are
						// processed and before the commit, so a listener throw here also skips the
						// commit.
						sbm.machining(null, null, cb, conn, 12);
					}
					conn.commit();
					returnMap.put("success", true);
					outro = 3 * 1000;
				} catch (Exception ex) {
					returnMap.put("success", false);
					returnMap.put("msg", ex.getMessage());
					// Any failure, including a listener throw, skips the commit and hands the
					// connection to rollbackConnection.
					SystemDataSource.rollbackConnection(conn);
					ISystem.catchException(request, this, ex);
				} finally {
					SystemDataSource.closeConnection(conn);
				}
				if (sbm != null) {
					try {
						// Runs after the connection is closed, so the listener gets a null
						// connection; a throw here marks the response as failed even if the commit
						// already happened.
						sbm.machining(null, null, cb, null, outro);
					} catch (Exception ex) {
						returnMap.put("success", false);
						returnMap.put("msg", ex.getMessage());
						ISystem.catchException(request, this, ex);
					}
				}
			}
		}
		// Without a forward parameter the JSON goes to the "jsonresult" forward; with one, the
		// browser is redirected and returnMap is not sent.
		if (fwname.equals("")) {
			request.setAttribute("result", JSON.toJSONString(returnMap));
			forward = mapping.findForward("jsonresult");
		} else {
			forward = new ActionForward();
			forward.setPath(fwname);
			forward.setRedirect(true);
		}
		return forward;
	}
}
