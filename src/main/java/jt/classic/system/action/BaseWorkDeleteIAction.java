/*
 * Deletes one row of a primary table by the id parameter, then every row in each listed table
 * whose foreign key points at that id, all before a single commit. Each table's foreign column is
 * found from the primary table's first primary key column, and each delete is logged for the
 * session user, or for a guest. An optional listener's SimpleBeanMachining gets -3 before and 2
 * after each delete and 12 before the commit. After the connection is closed it gets -3001 or
 * 3001.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.listener.IListener;
import jt.classic.system.listener.ListenerCenter;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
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
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.StringTool;

/**
 * <p>
 * 基于Struts的特殊模型删除功能……
 */
public class BaseWorkDeleteIAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		ActionForward forward = null;
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String pkId = StringTool.checkString(param.get("id"));
		String primaryTableName = StringTool.checkString(param.get("primaryTableName"));
		String tableNames = StringTool.checkString(param.get("tableNames"));
		String listenerID = StringTool.checkString(param.get("listener"));
		String fwname = SystemTool.localURL(StringTool.checkString(param.get("forward")));
		Map returnMap = new HashMap();
		// Both primaryTableName and tableNames are required; otherwise nothing runs and the
		// response carries an empty result.
		if (!primaryTableName.equals("") && !tableNames.equals("")) {
			boolean doBasework = true;
			SimpleBeanMachining sbm = null;
			if (!listenerID.equals("")) {
				ListenerCenter lc = ListenerCenter.getInstance();
				IListener lis = lc.getListener(listenerID);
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

				// Replaced by 3001 only after a successful commit; the last listener call receives
				// whichever value was reached.
				int outro = -3001;
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();
					LogManager lm = new LogManager(conn);
					IUser user = ISystemContext.getSessionUser(request);
					if (user == null) {
						user = UserManager.createGuestUser();
					}

					BaseworkUtil util = new BaseworkUtil();
					SimpleBean4Table sb = new SimpleBean4TableImpl(
							primaryTableName);
					// The primary table must have a primary key, and only its first column is
					// used, both for the primary delete and for matching child foreign keys.
					Column primaryColumn = sb.getTable().column(sb.getTable().getPrimaryKey()[0]);
					sb.getResource().put(primaryColumn.getFormName(), pkId);
					// cb also gets the id, since cb is passed to every listener call and to each
					// child bean's constructor.
					cb.getResource().put(primaryColumn.getFormName(), pkId);
					if (sbm != null) {
						sbm.machining(sb, sb.getTable(), cb, conn, -3);
					}
					// The primary row is removed before its children, and everything happens
					// before the single commit at the end.
					util.manualDelete1(sb, conn);
					if (sbm != null) {
						sbm.machining(sb, sb.getTable(), cb, conn, 2);
					}
					lm.log(user, request.getRemoteAddr(), "", "", primaryTableName,
							"delete", sb.getResource().toString());

					if (tablestr.length > 0) {
						DataTrimmerI trimmer = new DataTrimmerI(conn);
						for (int i = 0; i < tablestr.length; i++) {
							String tableName = StringTool.checkString(tablestr[i]);
							SimpleBean4Table bean = new SimpleBean4TableImpl(
									tableName, cb);
							Column foreignColumn = bean.getTable().foreignKeyColumn4PrimaryTableColumn(
									primaryColumn);
							// A listed table with no foreign key to the primary column aborts the
							// request before the commit, and the connection goes to
							// rollbackConnection.
							if (foreignColumn == null) {
								throw new ISystemException(new StringBuilder(
										"not found foreign-column for primary-table<")
										.append(primaryTableName).append("> in table<")
										.append(tableName).append(">.").toString());
							} else {
								bean.getResource().put(foreignColumn.getFormName(), pkId);
								if (sbm != null) {
									sbm.machining(bean, bean.getTable(), cb, conn,
											-3);
								}
								// Child rows are removed by a direct SQL delete that matches the
								// foreign column against the id, so one statement can remove many
								// rows; the bean only carries the id for the listener and the log.
								String sql = new StringBuilder("DELETE FROM ")
										.append(tableName).append(" WHERE ").append(
												foreignColumn.getName()).append(" = ?").toString();
								DataTrimmerI.DataItemList dil = trimmer.createDIL();
								dil.set(pkId);
								trimmer.execute(sql, dil);
								if (sbm != null) {
									sbm.machining(bean, bean.getTable(), cb, conn,
											2);
								}
								lm.log(user, request.getRemoteAddr(), "", "", tableName,
										"delete", bean.getResource().toString());
							}
						}
					}

					if (sbm != null) {
						// Code 12 is sent once, after all deletes and before the commit.
						sbm.machining(null, null, cb, conn, 12);
					}
					conn.commit();
					returnMap.put("success", true);
					outro = 3001;
				} catch (Exception ex) {
					returnMap.put("success", false);
					returnMap.put("msg", ex.getMessage());
					SystemDataSource.rollbackConnection(conn);
					ISystem.catchException(request, this, ex);
				} finally {
					SystemDataSource.closeConnection(conn);
				}
				if (sbm != null) {
					try {
						// Called after the connection is closed, with a null connection; a throw
						// here turns the response into a failure even after a successful commit.
						sbm.machining(null, null, cb, null, outro);
					} catch (Exception ex) {
						returnMap.put("success", false);
						returnMap.put("msg", ex.getMessage());
						ISystem.catchException(request, this, ex);
					}
				}
			}
		}
		// Without a forward parameter the result is stored as JSON for the "jsonresult" forward;
		// otherwise the browser is redirected and the result is dropped.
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
