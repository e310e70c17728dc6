/*
 * Handles a request that inserts rows into one or more registered Basework tables through
 * BaseworkUtil.manualSave in one transaction and returns the generated keys as JSON. tableNames,
 * handleTypes and counterNames are parallel comma lists. At each position a table is handled as
 * "single", one bean from the form's top-level fields, or "multi", a list of beans grouped by the
 * counter name. Values written by single tables are carried into later beans, so parent tables
 * must come first. An optional listener is called with -1 and 0 around each bean, 10 before
 * commit, and -1000 or 1000 after the connection is closed.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;

public class BaseWorkSaveAction extends Action {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		Connection conn = null;
		ActionForward forward = null;

		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();

		String tableNames = StringTool.checkString(param.get("tableNames"));
		String handleTypes = StringTool.checkString(param.get("handleTypes"));
		String counterNames = StringTool.checkString(param.get("counterNames"));
		String listenerID = StringTool.checkString(param.get("listener"));
		String fwname = SystemTool.localURL(StringTool.checkString(param.get("forward")));

		// Holds success, msg and resultData; an empty tableNames leaves it empty, so the JSON
		// result is an empty object.
		Map returnMap = new HashMap();

		if (!tableNames.equals("")) {

			boolean doBasework = true;
			SimpleBeanMachining sbm = null;

			if (!listenerID.equals("")) { // 有附加监听
				ListenerCenter lc = ListenerCenter.getInstance();
				IListener lis = lc.getListener(listenerID);
				if (lis == null) {
					returnMap.put("success", false);
					returnMap.put("msg", new StringBuilder("listener[").append(
							listenerID).append("] is null.").toString());
					ISystem.catchErrorMessage(request, new StringBuilder(
							"listener[").append(listenerID).append("] is null.")
							.toString());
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

			if (doBasework) { // basework 还需执行操作

				// String.split drops trailing empty entries. handleTypes needs an entry for every
				// table, because a shorter list makes the lookup below throw and the whole batch
				// roll back.
				String[] tablestr = tableNames.split(",");
				String[] handlestr = handleTypes.split(",");
				String[] counterstr = counterNames.split(",");

				// Stays -1000 unless the commit succeeds, so the closing hook receives the
				// outcome.
				int outro = -1000;
				try {

					// 获取数据连接
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();
					LogManager lm = new LogManager(conn);
					IUser user = ISystemContext.getSessionUser(request);
					if (user == null) {
						user = UserManager.createGuestUser();
					}

					// 获取主键值
					Map resultData = new HashMap();
					// result accumulates the written values of single tables and is the source of
					// the values copied into later beans.
					Map result = new HashMap();
					Map temp;
					SimpleBean sb;

					String previousTable = null;
					BaseworkUtil util = new BaseworkUtil();

					for (int i = 0; i < tablestr.length; i++) {

						String tableName = StringTool.checkString(tablestr[i]);
						String handleType = StringTool.checkString(handlestr[i]);
						// counterNames may be shorter than tableNames; for example, "" splits to
						// one entry, so every later position gets an empty counter name.
						String counterName = StringTool
								.checkString(i < counterstr.length ? counterstr[i] : "");
						TableRegisterCenter center = TableRegisterCenter
								.getInstance();
						Table table = center.findTable(tableName);

						// An unregistered table name aborts the whole batch through the catch
						// below, so earlier inserts are rolled back too.
						if (table == null) {
							throw new ISystemException(new StringBuilder(
									"basework save error, table(").append(
									tablestr[i]).append(") is null").toString());
						}

						if (handleType.equals("single")) { // 单表数据数据以form第一层字段

							sb = BaseworkUtil.analyzerSimpleBean(table, cb);

							if (!result.isEmpty()) {
								// 添加前一表中保存后的结果,为SimpleBean关联构建数据
								if (table.hasPrimaryKey()) {
									// Keeps an earlier table's key of this table's primary key
									// name out of the insert. It stays removed from result until
									// this table's written values are merged back in.
									result.remove(table.getPrimaryKey()[0]);
								}
								@SuppressWarnings("unchecked")
								List<Column> colsList = table
										.foreignKeyColumns();
								Iterator iter = colsList.iterator();
								while (iter.hasNext()) {
									Column column = (Column) iter.next();
									// For example, if an earlier table returned {ID=7} and a
									// column here has ID as its foreign column, the bean gets 7
									// under that column's form name.
									if (result.containsKey(column
											.getForeignColumn())) {
										Object value = result.get(column
												.getForeignColumn());
										sb.getResource().put(
												column.getFormName(), value);
									}
								}

								// Raw carried keys are added last, so a key equal to a form name
								// overwrites the foreign-key value set above.
								sb.getResource().putAll(result);
							}

							if (sbm != null) {
								sbm.machining(sb, table, cb, conn, -1);
							} // basework前期准备

							// The returned map holds the inserted row's values by column name and
							// feeds the response, the request attribute, the log and result.
							temp = util.manualSave(table, sb, conn);
							if (table.hasPrimaryKey()) {
								resultData.put(table.getPrimaryColumn()
										.getFormName(), temp.get(table
										.getPrimaryColumn().getName()));
								// Exposes the generated key as a request attribute named after the
								// primary key, where later code in this request, such as listener
								// hooks, can read it.
								cb.getRequest().setAttribute(
										table.getPrimaryKey()[0],
										temp.get(table.getPrimaryKey()[0]));
							}
							lm.log(user, request.getRemoteAddr(), "", "",
									tableName, "insert", StringTool
											.checkString(temp));

							result.putAll(temp);
							if (sbm != null) {
								sb.getResource().putAll(temp);
								sbm.machining(sb, table, cb, conn, 0);
							} // basework结束操作

						} else if (handleType.equals("multi")) {

							List list = BaseworkUtil.analyzerSimpleBean(table,
									counterName, cb);

							// A multi table with no beans for its counter is skipped without
							// error.
							if (list == null || list.isEmpty()) {
								continue;
							}

							for (int j = 0; j < list.size(); j++) {
								sb = (SimpleBean) list.get(j);

								if (!result.isEmpty()) {

									// 添加前一表中保存后的结果,为SimpleBean关联构建数据
									sb.getResource().putAll(result);
									@SuppressWarnings("unchecked")
									List<Column> colsList = table
											.foreignKeyColumns();
									Iterator iter = colsList.iterator();
									while (iter.hasNext()) {
										Column column = (Column) iter.next();
										if (result.containsKey(column
												.getForeignColumn())) {
											Object value = result.get(column
													.getForeignColumn());
											sb.getResource().put(
													column.getFormName(), value);
										}
									}
									// Removes this table's primary key from the bean, so a carried
									// value of that name never reaches the insert.
									if (table.hasPrimaryKey()) {
										sb.getResource().remove(
												table.getPrimaryKey()[0]);
									}

								}

								if (sbm != null) {
									sbm.machining(sb, table, cb, conn, -1);
								} // basework前期准备

								temp = util.manualSave(table, sb, conn);
								// A key is reported only for a bean carrying the multi-bean index
								// entry, stored under that entry's value.
								if (table.hasPrimaryKey()
										&& sb
												.getResource()
												.containsKey(
														"org.limp.basework.impl.MultiBeanMultiKeyIdx")) {
									resultData
											.put(
													sb
															.getResource()
															.get(
																	"org.limp.basework.impl.MultiBeanMultiKeyIdx"),
													temp.get(table
															.getPrimaryColumn()
															.getName()));
								}

								lm.log(user, request.getRemoteAddr(), "", "",
										tableName, "insert", StringTool
												.checkString(temp));
								if (sbm != null) {
									sb.getResource().putAll(temp);
									// Multi results are merged into the bean for the after-hook
									// but not into result, so later tables do not see them.
									sbm.machining(sb, table, cb, conn, 0);
								} // basework结束操作
							}
						}
					}

					if (sbm != null) {
						// Phase 10 runs once after all tables, inside the transaction, so an
						// exception from the listener rolls every insert back.
						sbm.machining(null, null, cb, conn, 10);
					}									
					
					conn.commit();
					returnMap.put("success", true);
					returnMap.put("resultData", resultData);
					outro = 1000;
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
						// Runs after the connection is closed, so only the request bean and the
						// outcome code are passed; a failure here turns the response into an
						// error.
						sbm.machining(null, null, cb, null, outro);
					} catch (Exception ex) {
						returnMap.put("success", false);
						returnMap.put("msg", ex.getMessage());
						ISystem.catchException(request, this, ex);
					}
				}
			}
		}

		// A redirect starts a new request, so the serialized result is set only for the jsonresult
		// view.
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
