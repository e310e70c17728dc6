/*
 * Serves the workflow screens as Struts actions, each of which reads its parameters from a
 * CommonBean4HSQ wrapper around the request and ends at the "jsonresult" forward. Most of them
 * take a connection from SystemDataSource and hand the work to WorkflowManager, WInstanceManager
 * or GrooveWorkflowEngine. The ones that change data commit only after the engine call succeeds
 * and roll back in their catch block, and every method that opens a connection closes it in
 * finally. The start, enter, handle and view actions all build the same nested map of flow,
 * object, activity, current step and next steps, so the client can read them the same way.
 * getNextStepUser instead gathers candidate users through loadStepUserJson into a single-quoted
 * array string and sets it straight on the request.
 */
package jt.classic.system.workflow;

import com.alibaba.fastjson.JSON;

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
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.role.RoleManager;
import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;
import jt.classic.system.tableview.TableViewDataManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserCenter;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.ResultJsonLoader;
import jt.classic.system.utils.SystemTool;
import jt.classic.system.wordbook.WordBookUtil;
import jt.classic.system.workflow.engine.GrooveWorkflowEngine;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.StringTool;

/**
 * @ClassName: WorkflowServiceAction
 * @Description: 提供工作流流转的总入口实现
 */

public class WorkflowServiceAction extends SimpleAction {

	/**
	 * 获取工作流对象定义
	 */
	public ActionForward getWObjectJson(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The wrapper's resource map is the only source of input here; no session user is read,
		// because nothing is written or checked against permissions.
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// An empty id after checkString is treated below as "no key given".
		String id = StringTool.checkString(param.get("key"));
		try {
			// A missing key skips the registry lookup and reports an error with a null message.
			if (!id.equals("")) {
				WObjectRegister register = WObjectRegister.getInstance();
				// Definitions come from the in-memory WObjectRegister singleton, so this action
				// needs no database connection.
				WObject object = register.findWObject(id);
				Map jsonMap = new HashMap<>();
				jsonMap.put("key", object.ikey());
				jsonMap.put("name", object.iname());
				// "tableView" is added only when the object has at least one table view, so
				// clients must allow the key to be absent.
				if (object.itableView() != null
						&& !object.itableView().isEmpty()) {
					// Only the view ids are sent, not the view objects; for example, two views
					// give a list of their two id values.
					List temp = new ArrayList<>();
					for (int i = 0; i < object.itableView().size(); i++) {
						TableView tv = (TableView) object.itableView().get(i);
						temp.add(tv.id());
					}
					jsonMap.put("tableView", temp);
				}
				jsonMap.put("memo", object.imemo());
				ResultJsonLoader.loadSuccessJson(request, jsonMap);
			} else {
				ResultJsonLoader.loadErrorJson(request, null);
			}

		} catch (Exception ex) {
			// Any failure in the lookup or map building is logged through ISystem and turned into
			// a generic error result; the forward below still runs.
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "get wobject error.");
		}
		// Success and failure both end at this forward; the outcome is carried only by what
		// ResultJsonLoader stored on the request.
		return mapping.findForward("jsonresult");
	}

	/**
	 * 启动工作流
	 */
	public ActionForward startWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The session user is needed both for the start-step permission check and as the starter
		// recorded by the engine.
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// Both identifiers are read; id wins over key when both are present.
		String id = StringTool.checkString(param.get("id"));
		String key = StringTool.checkString(param.get("key"));
		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager manager = new WorkflowManager(conn);
			WFlow flow = null;
			// For example, id "" and key "leave" resolve by key, while id "7" and key "leave"
			// resolve by id only; with both empty, flow stays null.
			if (!id.equals("")) {
				flow = manager.getWFlowById(id);
			} else {
				if (!key.equals("")) {
					flow = manager.getWFlowByKey(key);
				}
			}
			if (flow == null) {
				// The message shows both inputs, so a key-only call prints "(,leave)".
				ResultJsonLoader.loadErrorJson(request, "流程(" + id + "," + key
						+ ")并不存在");
			} else {
				WObject object = flow.iobject();
				if (object == null) {
					ResultJsonLoader.loadErrorJson(request,
							"流程相关对象为空");
				} else {
					// The start step drives the permission check, the engine start and the whole
					// "currentStep" block of the response.
					WStep startStep = flow.istep4start();
					if (startStep == null) {
						ResultJsonLoader.loadErrorJson(request, "流程" + "("
								+ id + "," + key + ")" + "没有开始节点");
					} else {
						// Permission is checked before any engine call, so a refused user causes
						// no database writes.
						if (!startStep.ipermit(user)) {
							ResultJsonLoader.loadErrorJson(request, "您没有开始流程("
									+ id + "," + key + ")的权限");
						} else {
							GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(
									conn);
							// The engine's result map supplies "actId", "insId" and the form data
							// stored under the start step's key.
							Map map = gwe.start(flow, user, cbh);
							// The commit comes before the response map is built, so an exception
							// while building it reports an error while the started instance stays
							// committed.
							conn.commit();
							Map jsonMap = new HashMap<>();
							jsonMap.put("action", "todo");
							jsonMap.put("flowid", flow.id());
							jsonMap.put("flowkey", flow.ikey());// 流程key
							jsonMap.put("flowname", flow.iname());
							jsonMap.put("flowOpinionQuery",
									flow.iopinionQuery());

							jsonMap.put("key", object.ikey());
							jsonMap.put("name", object.iname());
							jsonMap.put("memo", object.imemo());
							// justStarted is fixed to true here; doWorkflow derives it from the
							// number of activities in the instance instead.
							jsonMap.put("justStarted", true);

							jsonMap.put("actId", map.get("actId"));// 流程跟踪实例
							// A new instance has no preceding activity, so every "last" field gets
							// a zero or empty value in the same shape doWorkflow uses.
							jsonMap.put("lastActId", 0); // 前置流程跟踪实例
							jsonMap.put("lastStepId", 0); // 前置环节
							jsonMap.put("lastStepName", "");
							jsonMap.put("lastStepKey", "");
							jsonMap.put("insId", map.get("insId")); // 流程实例
							jsonMap.put("insOpinion", false);
							// lastStep carries only id 0 here, matching the branch in doWorkflow
							// used when an activity has no predecessor.
							Map lastStepMap = new HashMap<>();
							lastStepMap.put("id", 0);
							jsonMap.put("lastStep", lastStepMap);// 前置环节

							Map currentStepMap = new HashMap<>();
							currentStepMap.put("id", startStep.id());
							currentStepMap.put("name", startStep.iname());
							currentStepMap.put("key", startStep.ikey());
							// isenders() is the submit mode; runWorkflow treats 0 as manual mode,
							// where the next step has to be named explicitly.
							currentStepMap.put("sender", startStep.isenders());
							currentStepMap.put("opinion",
									startStep.iopinion());
							currentStepMap.put("opinionView",
									startStep.iopinionView());
							currentStepMap.put("opinionQuery",
									startStep.iopinionQuery());
							currentStepMap.put("back", startStep.iback());
							// print becomes a boolean that is true only when the step's S_PRINT
							// resource equals "1"; doWorkflow and viewWorkflow send the raw string
							// instead.
							currentStepMap.put("print", StringTool
									.checkString(startStep.getResource().get(
											"S_PRINT")).equals("1") ? true
									: false);
							// Form data is looked up in the engine result under the start step's
							// key, unlike inWorkflow, which reads a "beanData" entry.
							currentStepMap.put("beanData", map
									.get(startStep.ikey()));
							currentStepMap.put("back", startStep.iback());

							// Each handled table view is described by id, name and the step's mode
							// for that view, obtained from ihandleTView with the view's id.
							if (startStep.ihandleTableView() != null
									&& !startStep.ihandleTableView().isEmpty()) {
								List temp = new ArrayList<>();
								for (int i = 0; i < startStep
										.ihandleTableView().size(); i++) {
									TableView tv = (TableView) startStep
											.ihandleTableView().get(i);
									Map tvJsonMap = new HashMap<>();
									tvJsonMap.put("id", tv.id());
									tvJsonMap.put("name", tv.iname());
									tvJsonMap.put("mode", startStep
											.ihandleTView(tv.id()));
									temp.add(tvJsonMap);
								}
								currentStepMap.put("tableView", temp);
							}

							jsonMap.put("currentStep", currentStepMap);

							// Outgoing steps are split by type: a step with itype() of -1 is an
							// end step and goes to the top-level "stopStep"; all others go into
							// the "nextStep" list.
							List<WStep> nextSteps = startStep.inextSteps();
							if (nextSteps != null && !nextSteps.isEmpty()) {
								List nextStepList = new ArrayList<>();
								// The list is put into the response before it is filled, so it
								// appears empty when every outgoing step is an end step.
								jsonMap.put("nextStep", nextStepList);
								for (int i = 0; i < nextSteps.size(); i++) {
									WStep nextStep = nextSteps.get(i);
									// If several outgoing steps are end steps, each put replaces
									// the previous one and only the last stays as "stopStep".
									if (nextSteps.get(i).itype() == -1) {
										Map stopStepMap = new HashMap<>();
										stopStepMap.put("id", nextSteps.get(i)
												.id());
										stopStepMap.put("name",
												nextSteps.get(i).iname());
										stopStepMap.put("key", nextSteps.get(i)
												.ikey());
										// trendName is the label of the transition from the start
										// step to that step, looked up by the target step's id.
										stopStepMap.put("trendName", startStep
												.itrendName(nextSteps.get(i)
														.id()));
										jsonMap.put("stopStep", stopStepMap);
									} else {
										Map nextStepMap = new HashMap<>();
										nextStepMap.put("id", nextStep.id());
										nextStepMap.put("name", nextSteps
												.get(i).iname());
										nextStepMap.put("key", nextSteps.get(i)
												.ikey());
										nextStepMap.put("trendName", startStep
												.itrendName(nextSteps.get(i)
														.id()));
										nextStepList.add(nextStepMap);
									}
								}
							}

							// The second group of outgoing steps is listed inside "currentStep"
							// rather than at the top level, but end steps found here still
							// overwrite the top-level "stopStep".
							List<WStep> nextHighHandedSteps = startStep
									.inextHighHandedSteps();
							if (nextHighHandedSteps != null
									&& !nextHighHandedSteps.isEmpty()) {
								// This list is attached only when the group is non-empty, so
								// "nextHighHandedStep" may be absent from "currentStep".
								List nextHighHandedStepList = new ArrayList<>();
								currentStepMap.put("nextHighHandedStep",
										nextHighHandedStepList);
								for (int i = 0; i < nextHighHandedSteps.size(); i++) {
									WStep nextHighHandedStep = nextHighHandedSteps
											.get(i);
									if (nextHighHandedStep.itype() == -1) {
										Map stopStepMap = new HashMap<>();
										stopStepMap.put("id",
												nextHighHandedStep.id());
										stopStepMap.put("name",
												nextHighHandedStep.iname());
										stopStepMap.put("key",
												nextHighHandedStep.ikey());
										stopStepMap
												.put("trendName",
														startStep
																.itrendName(nextHighHandedStep
																		.id()));
										jsonMap.put("stopStep", stopStepMap);
									} else {
										Map nextHighHandedStepMap = new HashMap<>();
										nextHighHandedStepMap.put("id",
												nextHighHandedStep.id());
										nextHighHandedStepMap.put("name",
												nextHighHandedStep.iname());
										nextHighHandedStepMap.put("key",
												nextHighHandedStep.ikey());
										nextHighHandedStepMap
												.put("trendName",
														startStep
																.itrendName(nextHighHandedStep
																		.id()));
										nextHighHandedStepList
												.add(nextHighHandedStepMap);
									}
								}
							}

							ResultJsonLoader.loadSuccessJson(request, jsonMap);
						}
					}
				}
			}
		} catch (WorkflowException ex) {
			// WorkflowException is handled exactly like any other exception: log, report the
			// message and roll back whatever the engine wrote before the commit.
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "启动流程(" + id + "," + key
					+ ")出现异常," + ex.getMessage());
			SystemDataSource.rollbackConnection(conn);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "启动流程(" + id + "," + key
					+ ")出现异常," + ex.getMessage());
			SystemDataSource.rollbackConnection(conn);
		} finally {
			// The connection is closed on every path, including the permission and lookup errors
			// that never wrote anything.
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 进入工作流
	 **/
	public ActionForward inWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Same input handling and checks as startWorkflow; only the engine call and the response
		// shape differ.
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String id = StringTool.checkString(param.get("id"));
		String key = StringTool.checkString(param.get("key"));
		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager manager = new WorkflowManager(conn);
			WFlow flow = null;
			// id takes precedence over key when both are given; with both empty the flow is not
			// found.
			if (!id.equals("")) {
				flow = manager.getWFlowById(id);
			} else {
				if (!key.equals("")) {
					flow = manager.getWFlowByKey(key);
				}
			}
			if (flow == null) {
				ResultJsonLoader.loadErrorJson(request, "流程(" + id + "," + key
						+ ")并不存在");
			} else {
				WObject object = flow.iobject();
				if (object == null) {
					ResultJsonLoader.loadErrorJson(request,
							"流程相关对象为空");
				} else {
					WStep startStep = flow.istep4start();
					if (startStep == null) {
						ResultJsonLoader.loadErrorJson(request, "流程" + "("
								+ id + "," + key + ")" + "没有开始节点");
					} else {
						// Entering a flow is guarded by the start step's permission, the same as
						// starting one.
						if (!startStep.ipermit(user)) {
							ResultJsonLoader.loadErrorJson(request, "您没有开始流程("
									+ id + "," + key + ")的权限");
						} else {
							GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(
									conn);
							// inflow's result supplies "actId", "insId" and a "beanData" entry,
							// which are copied into the response below.
							Map map = gwe.inflow(flow, user, cbh);
							// As in startWorkflow, the engine's writes are committed before the
							// response is built.
							conn.commit();
							Map jsonMap = new HashMap<>();
							jsonMap.put("action", "todo");
							jsonMap.put("flowid", flow.id());
							jsonMap.put("flowkey", flow.ikey());// 流程key
							jsonMap.put("flowname", flow.iname());
							jsonMap.put("flowOpinionQuery",
									flow.iopinionQuery());

							jsonMap.put("key", object.ikey());
							jsonMap.put("name", object.iname());
							jsonMap.put("memo", object.imemo());

							jsonMap.put("actId", map.get("actId"));// 流程跟踪实例
							jsonMap.put("lastActId", 0); // 前置流程跟踪实例
							jsonMap.put("lastStepId", 0); // 前置环节
							jsonMap.put("lastStepName", "");
							jsonMap.put("lastStepKey", "");
							jsonMap.put("insId", map.get("insId")); // 流程实例
							jsonMap.put("insOpinion", false);
							Map lastStepMap = new HashMap<>();
							lastStepMap.put("id", 0);
							jsonMap.put("lastStep", lastStepMap);// 前置环节

							// Unlike startWorkflow, this current-step map carries no key or print
							// flag, and the response has no justStarted flag.
							Map currentStepMap = new HashMap<>();
							currentStepMap.put("id", startStep.id());
							currentStepMap.put("name", startStep.iname());
							currentStepMap.put("sender", startStep.isenders());
							currentStepMap.put("opinion",
									startStep.iopinion());
							currentStepMap.put("opinionView",
									startStep.iopinionView());
							currentStepMap.put("opinionQuery",
									startStep.iopinionQuery());
							currentStepMap.put("back", startStep.iback());
							currentStepMap.put("beanData",
									map.get("beanData"));

							if (startStep.ihandleTableView() != null
									&& !startStep.ihandleTableView().isEmpty()) {
								List temp = new ArrayList<>();
								for (int i = 0; i < startStep
										.ihandleTableView().size(); i++) {
									TableView tv = (TableView) startStep
											.ihandleTableView().get(i);
									Map tvJsonMap = new HashMap<>();
									tvJsonMap.put("id", tv.id());
									tvJsonMap.put("name", tv.iname());
									tvJsonMap.put("mode", startStep
											.ihandleTView(tv.id()));
									temp.add(tvJsonMap);
								}
								currentStepMap.put("tableView", temp);
							}

							jsonMap.put("currentStep", currentStepMap);

							// Next steps come from the start step's transition list, not from
							// inextSteps, so end steps are not split out into "stopStep" here.
							List nextSteps = startStep.itrend();

							if (nextSteps != null && !nextSteps.isEmpty()) {
								List nextStepList = new ArrayList<>();
								jsonMap.put("nextStep", nextStepList);
								for (int i = 0; i < nextSteps.size(); i++) {
									WTrend trend = (WTrend) nextSteps.get(i);
									// Each transition names its target by id, which is resolved to
									// a step through the flow definition.
									WStep nextStep = flow.istep(trend
											.itrendid());
									Map nextStepMap = new HashMap<>();
									nextStepMap.put("id", nextStep.id());
									nextStepMap.put("name", nextStep.iname());
									// This entry uses the lowercase key "trendname", unlike
									// "trendName" in the other actions, so client code must read
									// this spelling.
									nextStepMap.put("trendname",
											trend.itrendname());
									nextStepList.add(nextStepMap);
								}
							}

							// The second group of outgoing steps is built exactly as in
							// startWorkflow, including the "stopStep" overwrite for end steps.
							List<WStep> nextHighHandedSteps = startStep
									.inextHighHandedSteps();
							if (nextHighHandedSteps != null
									&& !nextHighHandedSteps.isEmpty()) {
								List nextHighHandedStepList = new ArrayList<>();
								currentStepMap.put("nextHighHandedStep",
										nextHighHandedStepList);
								for (int i = 0; i < nextHighHandedSteps.size(); i++) {
									WStep nextHighHandedStep = nextHighHandedSteps
											.get(i);
									if (nextHighHandedStep.itype() == -1) {
										Map stopStepMap = new HashMap<>();
										stopStepMap.put("id",
												nextHighHandedStep.id());
										stopStepMap.put("name",
												nextHighHandedStep.iname());
										stopStepMap.put("key",
												nextHighHandedStep.ikey());
										stopStepMap
												.put("trendName",
														startStep
																.itrendName(nextHighHandedStep
																		.id()));
										jsonMap.put("stopStep", stopStepMap);
									} else {
										Map nextHighHandedStepMap = new HashMap<>();
										nextHighHandedStepMap.put("id",
												nextHighHandedStep.id());
										nextHighHandedStepMap.put("name",
												nextHighHandedStep.iname());
										nextHighHandedStepMap.put("key",
												nextHighHandedStep.ikey());
										nextHighHandedStepMap
												.put("trendName",
														startStep
																.itrendName(nextHighHandedStep
																		.id()));
										nextHighHandedStepList
												.add(nextHighHandedStepMap);
									}
								}
							}

							ResultJsonLoader.loadSuccessJson(request, jsonMap);
						}
					}
				}
			}
		} catch (WorkflowException ex) {
			ISystem.catchException(request, this, ex);
			// The error text shows only the key, so a call made by id shows empty quotes.
			ResultJsonLoader.loadErrorJson(request, "进入流程'" + key
					+ "'出现异常," + ex.getMessage());
			// Rolling back here undoes whatever inflow wrote before it failed.
			SystemDataSource.rollbackConnection(conn);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "进入流程'" + key
					+ "'出现异常," + ex.getMessage());
			SystemDataSource.rollbackConnection(conn);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 工作流分派
	 */
	public ActionForward assignWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// userIds is passed to the engine as one unsplit string for each activity; only actIds is
		// split here.
		String userIds = StringTool.checkString(param.get("userIds"));
		String actIds = StringTool.checkString(param.get("actIds"));
		String source = StringTool.checkString(param.get("source"));
		// With no activity ids, no connection is opened and no result is loaded, so the forward
		// runs with nothing set by this method.
		if (!actIds.equals("")) {
			java.sql.Connection conn = null;
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
				// For example, "12,,15" splits into "12", "" and "15"; the empty entry is skipped
				// and assign runs for 12 and then 15.
				String[] actIdstring = actIds.split(",");
				for (int i = 0; i < actIdstring.length; i++) {
					if (!actIdstring[i].equals("")) {
						// The caller's remote address and the source parameter go to the engine
						// along with the assigning user.
						gwe.assign(actIdstring[i], userIds, user,
								request.getRemoteAddr(), source);
					}
				}
				// A single commit after the loop means a failure on any id rolls back the
				// assignments already made on this connection.
				conn.commit();
				ResultJsonLoader.loadSuccessJson(request, null);
			} catch (Exception ex) {
				ISystem.catchException(request, this, ex);
				ResultJsonLoader.loadErrorJson(request,
						"任务分派出现异常," + ex.getMessage());
				SystemDataSource.rollbackConnection(conn);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 处理工作流
	 */
	public ActionForward doWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String actId = StringTool.checkString(param.get("actId"));
		// Both "0" and an empty value mean that no activity was chosen.
		if (actId.equals("0") || actId.equals("")) {
			ResultJsonLoader.loadErrorJson(request, "流程记录并不存在");
		} else {
			java.sql.Connection conn = null;
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				WInstanceManager wim = new WInstanceManager(conn);
				// The flow is reached through the activity's instance, so the flow used is the one
				// the instance was started under.
				WActivity activity = wim.getActivityByID(actId);
				WFlow flow = activity.instance().iflow();
				if (flow == null) {
					ResultJsonLoader.loadErrorJson(request, "流转记录所属流程并不存在");
				} else {
					WObject object = flow.iobject();
					if (object == null) {
						ResultJsonLoader.loadErrorJson(request,
								"流程相关对象为空");
					} else {
						WStep currentStep = activity.istep();
						if (currentStep == null) {
							ResultJsonLoader.loadErrorJson(request,
									"流转记录当前环节并不存在");
						} else {
							// Permission is checked on the activity's current step, not on the
							// flow's start step.
							if (!currentStep.ipermit(user)) {
								ResultJsonLoader.loadErrorJson(request,
										"您没有当前流转记录的操作权限");
							} else {
								GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(
										conn);
								// protectMe runs before the lock and before any response data; if
								// it throws, the catch reports its message as the error.
								gwe.protectMe(null, actId, user);
								// The lock is taken only when the activity is not already locked,
								// and only that branch commits, so a repeated open makes no
								// further write.
								if (!gwe.hasLockActivity(actId)) {
									gwe.lockActivity(actId,
											request.getRemoteAddr(), user);
									conn.commit();
								}
								// Apart from the lock, this action only reads, and it builds the
								// same map shape as startWorkflow with real values for the
								// previous activity.
								Map jsonMap = new HashMap<>();
								jsonMap.put("action", "todo");
								jsonMap.put("flowid", flow.id());
								jsonMap.put("flowkey", flow.ikey());// 流程key
								jsonMap.put("flowname", flow.iname());
								jsonMap.put("flowOpinionQuery",
										flow.iopinionQuery());

								jsonMap.put("key", object.ikey());
								jsonMap.put("name", object.iname());
								jsonMap.put("memo", object.imemo());

								jsonMap.put("actId", activity.id());// 流程跟踪实例
								// ilast() is null for the first activity of an instance, which
								// gives the fallbacks 0 and "" in these four entries.
								jsonMap.put("lastActId", activity.ilast() != null ? activity
										.ilast().id() : 0); // 前置流程跟踪实例
								jsonMap.put("lastStepId", activity.ilast() != null ? activity
										.ilast().istep().id() : 0); // 前置环节
								jsonMap.put("lastStepName", activity.ilast() != null ? activity
										.ilast().istep().iname() : "");
								jsonMap.put("lastStepKey", activity.ilast() != null ? activity
										.ilast().istep().ikey() : "");
								// justStarted is true only when the instance holds exactly one
								// activity; for example, the first step after a start has a list
								// size of 1.
								jsonMap.put("justStarted", activity.instance()
										.iactivitylist().size() == 1);
								jsonMap.put("insId", activity.instance().id()); // 流程实例
								jsonMap.put("insOpinion", activity.instance()
										.iopinion());
								Map lastStepMap = new HashMap<>();
								// The map is put into the response before it is filled; the
								// entries added below still appear because the same object is
								// referenced.
								jsonMap.put("lastStep", lastStepMap);// 前置环节
								WActivity lastActivity = activity.ilast();
								if (lastActivity != null) {
									lastStepMap
											.put("id", lastActivity.istep().id());
									lastStepMap
											.put("key", lastActivity.istep().ikey());
									lastStepMap.put("name", lastActivity.istep()
											.iname());
									// The previous activity's opinion record holds a primary key
									// under KEYVALUE and a table view id under TABLEVIEW, which
									// together load the stored opinion row.
									Map opinionInfo = lastActivity.iopinion();
									if (opinionInfo != null) {
										String pkId = (String) opinionInfo
												.get("KEYVALUE");
										String tableViewID = (String) opinionInfo
												.get("TABLEVIEW");
										TableViewDataManager tvdm = new TableViewDataManager(
												conn);
										Map returnMap = tvdm
												.getTableViewDataByPrimaryTableID(
														tableViewID, pkId, null);
										// The opinion is attached only when a row comes back, so
										// "opinion" may be missing even when the record exists.
										if (returnMap != null) {
											lastStepMap.put("opinion",
													returnMap);
										}
									}
								} else {
									// With no previous activity, lastStep carries only id 0, the
									// same shape startWorkflow sends.
									lastStepMap.put("id", 0);
								}

								Map currentStepMap = new HashMap<>();
								currentStepMap.put("id", currentStep.id());
								currentStepMap.put("key", currentStep.ikey());
								currentStepMap
										.put("name", currentStep.iname());
								currentStepMap.put("sender",
										currentStep.isenders());
								currentStepMap.put("opinion",
										currentStep.iopinion());
								currentStepMap.put("opinionView",
										currentStep.iopinionView());
								currentStepMap.put("opinionQuery",
										currentStep.iopinionQuery());
								// The opinion label is looked up only for steps that collect
								// opinions, using the table view id from iopinionView.
								if (currentStep.iopinion()) {
									TableView opinionTableView = TableViewCenter
											.getInstance().getTableView(
													currentStep.iopinionView());
									currentStepMap.put("opinionLabel",
											opinionTableView.iname());
								}
								currentStepMap.put("back",
										currentStep.iback());
								// hasLocked is reported true on every path that reaches here,
								// whether the lock was just taken or already held.
								currentStepMap.put("hasLocked", true);
								currentStepMap.put("defaultTrendName",
										currentStep.idefaultTrendName());
								currentStepMap.put("blind", currentStep.iblind()); // 屏蔽掉下一节点
								// print is sent as the raw S_PRINT string here, not as the boolean
								// startWorkflow sends.
								currentStepMap.put("print", StringTool
										.checkString(currentStep.getResource()
												.get("S_PRINT")));
								// A non-null opinion on this activity sets opinionTrace and loads
								// the opinion content the same way as for the previous step.
								if (activity.iopinion() != null) {
									currentStepMap
											.put("opinionTrace", true);// 当前流转是否意见退回
									String pkId = (String) activity.iopinion()
											.get("KEYVALUE");
									String tableViewID = (String) activity
											.iopinion().get("TABLEVIEW");
									TableViewDataManager tvdm = new TableViewDataManager(
											conn);
									Map returnMap = tvdm
											.getTableViewDataByPrimaryTableID(
													tableViewID, pkId, null);
									if (returnMap != null) {
										currentStepMap.put("opinionContent",
												returnMap);
									}
								} else {
									currentStepMap.put("opinionTrace", false);
								}

								if (currentStep.ihandleTableView() != null
										&& !currentStep.ihandleTableView()
												.isEmpty()) {
									List temp = new ArrayList<>();
									for (int i = 0; i < currentStep
											.ihandleTableView().size(); i++) {
										TableView tv = (TableView) currentStep
												.ihandleTableView().get(i);
										Map tvJsonMap = new HashMap<>();
										tvJsonMap.put("id", tv.id());
										tvJsonMap.put("name", tv.iname());
										tvJsonMap.put("mode", currentStep
												.ihandleTView(tv.id()));
										temp.add(tvJsonMap);
									}
									currentStepMap.put("tableView", temp);
								}

								jsonMap.put("currentStep", currentStepMap);

								// When the step is not blind, next steps are listed exactly as in
								// startWorkflow, using this step's transitions and trend names.
								if (!currentStep.iblind()) {
									List<WStep> nextSteps = currentStep
											.inextSteps();
									if (nextSteps != null
											&& !nextSteps.isEmpty()) {
										List nextStepList = new ArrayList<>();
										jsonMap.put("nextStep", nextStepList);
										for (int i = 0; i < nextSteps.size(); i++) {
											WStep nextStep = nextSteps.get(i);
											if (nextSteps.get(i).itype() == -1) {
												Map stopStepMap = new HashMap<>();
												stopStepMap
														.put("id", nextSteps
																.get(i).id());
												stopStepMap.put(
														"name",
														nextSteps.get(i)
																.iname());
												stopStepMap
														.put("key", nextSteps
																.get(i).ikey());
												stopStepMap
														.put("trendName",
																currentStep
																		.itrendName(nextSteps
																				.get(i)
																				.id()));
												jsonMap.put("stopStep",
														stopStepMap);
											} else {
												Map nextStepMap = new HashMap<>();
												nextStepMap
														.put("id", nextStep.id());
												nextStepMap.put("name",
														nextSteps.get(i)
																.iname());
												nextStepMap.put("key",
														nextSteps.get(i)
																.ikey());
												nextStepMap
														.put("trendName",
																currentStep
																		.itrendName(nextSteps
																				.get(i)
																				.id()));
												nextStepList.add(nextStepMap);
											}
										}
									}

									List<WStep> nextHighHandedSteps = currentStep
											.inextHighHandedSteps();
									if (nextHighHandedSteps != null
											&& !nextHighHandedSteps.isEmpty()) {
										List nextHighHandedStepList = new ArrayList<>();
										currentStepMap.put("nextHighHandedStep",
												nextHighHandedStepList);
										for (int i = 0; i < nextHighHandedSteps
												.size(); i++) {
											WStep nextHighHandedStep = nextHighHandedSteps
													.get(i);
											if (nextHighHandedStep.itype() == -1) {
												Map stopStepMap = new HashMap<>();
												stopStepMap
														.put("id",
																nextHighHandedStep
																		.id());
												stopStepMap
														.put("name",
																nextHighHandedStep
																		.iname());
												stopStepMap
														.put("key",
																nextHighHandedStep
																		.ikey());
												stopStepMap
														.put("trendName",
																currentStep
																		.itrendName(nextHighHandedStep
																				.id()));
												jsonMap.put("stopStep",
														stopStepMap);
											} else {
												Map nextHighHandedStepMap = new HashMap<>();
												nextHighHandedStepMap
														.put("id",
																nextHighHandedStep
																		.id());
												nextHighHandedStepMap
														.put("name",
																nextHighHandedStep
																		.iname());
												nextHighHandedStepMap
														.put("key",
																nextHighHandedStep
																		.ikey());
												nextHighHandedStepMap
														.put("trendName",
																currentStep
																		.itrendName(nextHighHandedStep
																				.id()));
												nextHighHandedStepList
														.add(nextHighHandedStepMap);
											}
										}
									}
								} else if (lastActivity != null) { // 屏蔽本节点的下一节点，采用退回记录的参数填充
									// For a blind step with a predecessor, the only next step
									// offered is the previous activity's step, and its name also
									// serves as the trend name.
									List nextStepList = new ArrayList<>();
									jsonMap.put("nextStep", nextStepList);
									Map nextStepMap = new HashMap<>();
									nextStepMap.put("id", lastActivity.istep()
											.id());
									nextStepMap.put("name", lastActivity
											.istep().iname());
									nextStepMap.put("trendName", lastActivity
											.istep().iname());
									nextStepList.add(nextStepMap);
								}

								// Form data is loaded per handled table view from the instance
								// content and keyed by table view id, so the client gets one map
								// per view.
								Map tableDataParam = new HashMap<>();
								List<TableView> tableViewList = currentStep
										.ihandleTableView();
								if (tableViewList != null
										&& !tableViewList.isEmpty()) {
									for (int j = 0; j < tableViewList.size(); j++) {
										TableView tableView = tableViewList
												.get(j);
										Map tableViewData = wim
												.getInstanceContent(activity
														.instance().id(),
														tableView);
										tableDataParam.put(tableView.id(),
												tableViewData);
									}
								}
								// This fills "beanData" after currentStepMap is already in the
								// response; the entry shows because the same map object is
								// referenced.
								currentStepMap.put("beanData", tableDataParam);
								ResultJsonLoader.loadSuccessJson(request,
										jsonMap);
							}
						}
					}
				}
			} catch (Exception ex) {
				ISystem.catchException(request, this, ex);
				// The raw exception message is returned, so messages from protectMe or the lock
				// reach the client unchanged.
				ResultJsonLoader.loadErrorJson(request, ex.getMessage());
				SystemDataSource.rollbackConnection(conn);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 已办流程查阅
	 */
	public ActionForward viewWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// The same "0" or empty rule as doWorkflow marks a missing activity.
		String actId = StringTool.checkString(param.get("actId"));
		if (actId.equals("0") || actId.equals("")) {
			ResultJsonLoader.loadErrorJson(request, "流转记录并不存在");
		} else {
			java.sql.Connection conn = null;
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				WInstanceManager wim = new WInstanceManager(conn);
				WActivity activity = wim.getActivityByID(actId);
				WFlow flow = activity.instance().iflow();
				// Only the user recorded as the activity's executor may view it; the ids are
				// compared before the flow is checked at all.
				IUser executor = activity.iexecutor().iuser();
				if (executor == null || !executor.id().equals(user.id())) {
					ResultJsonLoader.loadErrorJson(request, "您不是该流转记录的办理人");
				} else if (flow == null) {
					ResultJsonLoader.loadErrorJson(request, "流转记录(" + actId
							+ ")所属流程并不存在");
				} else {
					WObject object = flow.iobject();
					if (object == null) {
						ResultJsonLoader.loadErrorJson(request, "流转对象并不存在");
					} else {
						WStep currentStep = activity.istep();
						if (currentStep == null) {
							ResultJsonLoader.loadErrorJson(request, "当前流转环节为空");
						} else {
							GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(
									conn);

							Map jsonMap = new HashMap<>();
							jsonMap.put("action", "toview");
							jsonMap.put("flowid", flow.id());
							jsonMap.put("flowkey", flow.ikey());// 流程key
							jsonMap.put("flowname", flow.iname());
							jsonMap.put("flowOpinionQuery",
									flow.iopinionQuery());
							jsonMap.put("key", object.ikey());
							jsonMap.put("name", object.iname());
							jsonMap.put("memo", object.imemo());

							jsonMap.put("actId", activity.id());// 流程跟踪实例
							// These previous-activity fields are filled as in doWorkflow, but no
							// lastStep map or opinion content is added here.
							jsonMap.put("lastActId", activity.ilast() != null ? activity
									.ilast().id() : 0); // 前置流程跟踪实例
							jsonMap.put("lastStepId", activity.ilast() != null ? activity
									.ilast().istep().id() : 0); // 前置环节
							jsonMap.put("lastStepName", activity.ilast() != null ? activity
									.ilast().istep().iname() : "");
							jsonMap.put("lastStepKey", activity.ilast() != null ? activity
									.ilast().istep().ikey() : "");

							jsonMap.put("justStarted", activity.instance()
									.iactivitylist().size() == 1);
							jsonMap.put("insId", activity.instance().id()); // 流程实例
							jsonMap.put("insOpinion", activity.instance()
									.iopinion());

							Map currentStepMap = new HashMap<>();
							currentStepMap.put("id", currentStep.id());
							currentStepMap.put("key", currentStep.ikey());
							currentStepMap.put("name", currentStep.iname());
							currentStepMap.put("sender",
									currentStep.isenders());
							currentStepMap.put("opinion",
									currentStep.iopinion());
							currentStepMap.put("opinionView",
									currentStep.iopinionView());
							currentStepMap.put("opinionQuery",
									currentStep.iopinionQuery());
							if (currentStep.iopinion()) {
								TableView opinionTableView = TableViewCenter
										.getInstance().getTableView(
												currentStep.iopinionView());
								currentStepMap.put("opinionLabel",
										opinionTableView.iname());
							}
							currentStepMap.put("back", currentStep.iback());
							// hasLocked keeps the shape of doWorkflow's response, although this
							// method makes no lock call.
							currentStepMap.put("hasLocked", true);
							currentStepMap.put("defaultTrendName",
									currentStep.idefaultTrendName());
							currentStepMap.put("blind", currentStep.iblind()); // 屏蔽掉下一节点
							currentStepMap.put("print", StringTool
									.checkString(currentStep.getResource().get(
											"S_PRINT")));
							// Only the opinionTrace flag is sent here; the opinion content itself
							// is not loaded.
							if (activity.iopinion() != null) {
								currentStepMap.put("opinionTrace", true);// 当前流转是否意见退回
							} else {
								currentStepMap.put("opinionTrace", false);
							}

							if (currentStep.ihandleTableView() != null
									&& !currentStep.ihandleTableView()
											.isEmpty()) {
								List temp = new ArrayList<>();
								for (int i = 0; i < currentStep
										.ihandleTableView().size(); i++) {
									TableView tv = (TableView) currentStep
											.ihandleTableView().get(i);
									Map tvJsonMap = new HashMap<>();
									tvJsonMap.put("id", tv.id());
									tvJsonMap.put("name", tv.iname());
									// The mode is always 0 here, whereas doWorkflow asks the step
									// for each view's mode through ihandleTView.
									tvJsonMap.put("mode", 0);
									temp.add(tvJsonMap);
								}
								currentStepMap.put("tableView", temp);
							}

							jsonMap.put("currentStep", currentStepMap);

							// Form data is gathered per handled table view from the instance
							// content, the same way doWorkflow does it.
							Map tableDataParam = new HashMap<>();
							List<TableView> tableViewList = currentStep
									.ihandleTableView();
							if (tableViewList != null && !tableViewList.isEmpty()) {
								for (int j = 0; j < tableViewList.size(); j++) {
									TableView tableView = tableViewList.get(j);
									Map tableViewData = wim
											.getInstanceContent(activity
													.instance().id(), tableView);
									tableDataParam.put(tableView.id(),
											tableViewData);
								}
							}
							currentStepMap.put("beanData", tableDataParam);

							ResultJsonLoader.loadSuccessJson(request, jsonMap);
						}
					}
				}
			} catch (Exception ex) {
				ISystem.catchException(request, this, ex);
				// Any failure gives one fixed message; the exception itself is only logged.
				ResultJsonLoader.loadErrorJson(request, "查阅流转记录信息出现异常");
				SystemDataSource.rollbackConnection(conn);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		}

		return mapping.findForward("jsonresult");
	}

	/**
	 * 获取流转记录意见
	 */
	public ActionForward getActivityOpinion(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String actId = StringTool.checkString(param.get("actId"));
		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// The activity id is bound as a parameter, not concatenated, and one row of KEYVALUE
			// and TABLEVIEW is expected.
			String sql = "SELECT KEYVALUE, TABLEVIEW FROM WF_ACTIVITY_OBJ WHERE A_ID = ?";
			DataTrimmerI dtl = new DataTrimmerI(conn);
			Map info = dtl.searchSingleData(sql, new Object[] { actId });
			// No opinion row is a success with null data, not an error.
			if (info != null) {
				String pkId = (String) info.get("KEYVALUE");
				String tableViewID = (String) info.get("TABLEVIEW");
				TableViewDataManager manager = new TableViewDataManager(conn);
				// Here the TableView object is resolved first and passed to the overload that
				// takes a view, unlike the id string used in doWorkflow.
				TableView tableView = TableViewCenter.getInstance()
						.getTableView(tableViewID);
				Map returnMap = manager.getTableViewDataByPrimaryTableID(
						tableView, pkId, null);
				ResultJsonLoader.loadSuccessJson(request, returnMap);
			} else {
				ResultJsonLoader.loadSuccessJson(request, null);
			}
		} catch (Exception ex) {
			// This action only reads, so the catch logs and reports without a rollback.
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "获取流转记录(" + actId
					+ ")历史意见出现异常");
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 获取最新的流转实例意见
	 */
	public ActionForward getInstanceOpinion(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String insId = StringTool.checkString(param.get("insId"));
		String matchKey = StringTool.checkString(param.get("matchKey"));
		String matchValue = StringTool.checkString(param.get("matchValue"));
		// A missing or empty matchMode becomes "and"; the other match parameters become empty
		// strings when missing.
		String matchMode = StringTool.defaultForEmpty(
				(String) param.get("matchMode"), "and");
		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WInstanceManager wim = new WInstanceManager(conn);
			// All four filters are passed through unchanged, and the result map is returned as is,
			// including when it is null.
			Map info = wim.getLastOpinionContent(insId, matchKey, matchValue,
					matchMode);
			ResultJsonLoader.loadSuccessJson(request, info);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "获取流转实例(" + insId
					+ ")历史意见出现异常");
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 获取某一步骤的执行人列表
	 */
	public ActionForward getNextStepUser(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String id = StringTool.checkString(param.get("id"));
		// The response is built only from jsArrayString; each accepted user is also added to this
		// list by loadStepUserJson.
		List usersInStep = new ArrayList<>();

		StringBuffer jsArrayString = new StringBuffer("");
		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager manager = new WorkflowManager(conn);
			WStep step = manager.getStepByID(id);
			// A step names its performers by a comma-separated string of role keys and a separate
			// string of user ids; either may be null.
			String roleidString = step.iroleids();
			String guidString = step.iguids();
			if (roleidString != null) {
				String[] roleids = roleidString.split(",");
				for (int i = 0; i < roleids.length; i++) {
					String roleId = roleids[i];
					// Empty entries, such as the one between the commas in "a,,b", are skipped.
					if (!roleId.equals("")) {
						RoleManager rmanager = new RoleManager(conn);
						IRole role = rmanager.getRoleByKey(roleId);
						if (role != null) { // 有效角色信息
							// A role that is not real stands for a rating: its users are everyone
							// with that rating (iscorr 0), or only those in the session user's
							// group (iscorr 1).
							if (!role.ireal()) { // 非真实角色
								UserManager um = new UserManager(conn);
								List<IUser> users = null;
								if (step.iscorr() == 0) {
									users = um.getUserByRating(role.irvrating());
								} else if (step.iscorr() == 1) {
									users = um.getUserByRating(
											user.igroup().id(),
											role.irvrating());
								}
								for (int j = 0; j < users.size(); j++) {
									loadStepUserJson(users.get(j), usersInStep,
											jsArrayString);
								}
							} else { // 真实角色
								// A real role lists member objects, each an array whose first
								// element is the type ("user" or "group") and whose second is the
								// id.
								Object[] objects = role.iobjects();
								if (objects != null && objects.length > 0) {
									for (int j = 0; j < objects.length; j++) {
										Object[] obj = (Object[]) objects[j];
										String otype = (String) obj[0];
										String oid = (String) obj[1];

										if (otype.equals("user")) { // 有效人员
											IUser userInRole = UserCenter
													.getInstance().getUserById(
															oid);
											if (userInRole != null) {
												// With iscorr 1, a member user is offered only when
												// it is not the session user and GroupManager.isRace
												// holds for the two users' groups; with iscorr 0,
												// any member is offered.
												if (step.iscorr() == 1
														&& !user.id().equals(
																userInRole
																		.id())
														&& GroupManager.isRace(
																user.igroup(),
																userInRole
																		.igroup())) {
													loadStepUserJson(userInRole,
															usersInStep,
															jsArrayString);
												} else if (step.iscorr() == 0) {
													loadStepUserJson(userInRole,
															usersInStep,
															jsArrayString);
												}
											}
										} else if (otype.equals("group")) { // 组织
											GroupManager gm = new GroupManager(
													conn);
											IGroup group = gm.getGroupById(oid);
											UserManager um = new UserManager(
													conn);
											// A group member is expanded to its users minus the
											// session user; with iscorr 1 this happens only when
											// isRace holds for the session user's group and that
											// group.
											if (step.iscorr() == 1
													&& GroupManager.isRace(
															user.igroup(), group)) {
												List<IUser> users = um
														.getUsersInGroupButMe(
																oid, user.id());
												for (int k = 0; k < users
														.size(); k++) {
													loadStepUserJson(
															users.get(k),
															usersInStep,
															jsArrayString);
												}
											} else if (step.iscorr() == 0) {
												List<IUser> users = um
														.getUsersInGroupButMe(
																oid, user.id());
												for (int k = 0; k < users
														.size(); k++) {
													loadStepUserJson(
															users.get(k),
															usersInStep,
															jsArrayString);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Users listed directly on the step are added with no iscorr filtering; a user reached
			// by several roles, groups or this list is appended once per path.
			if (guidString != null) {
				String[] guids = guidString.split(","); // 用户id串
				UserCenter uc = UserCenter.getInstance();
				for (int i = 0; i < guids.length; i++) {
					String guid = guids[i];
					if (!guid.equals("")) {
						IUser userInStep = uc.getUserById(guid);
						if (userInStep != null) {
							loadStepUserJson(userInStep, usersInStep, jsArrayString);
						}
					}
				}
			}

		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, "获取环节执行人出现异常");
			// Returning here keeps the error result from being overwritten by the array result set
			// below.
			return mapping.findForward("jsonresult");
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		String jsonArray = "";
		// Each appended entry ends with a comma, so the last character is dropped; for example
		// "['1',...],['2',...]," becomes "[['1',...],['2',...]]".
		if (!jsArrayString.toString().equals("")) {
			jsonArray = "["
					+ jsArrayString.toString().substring(0,
							jsArrayString.length() - 1) + "]";
		} else {
			jsonArray = "[]";
		}

		// The result is set directly as a single-quoted array literal rather than through
		// ResultJsonLoader.
		request.setAttribute("result", jsonArray);
		return mapping.findForward("jsonresult");
	}

	/**
	 * 流程流转运行
	 */
	public ActionForward runWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String flowId = StringTool.checkString(param.get("flowId"));
		String actId = StringTool.checkString(param.get("actId"));
		WFlow flow = null;
		java.sql.Connection conn = null;
		// itsok records whether protectMe passed; on failure its message is reported and no
		// further step runs.
		boolean itsok = false;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
			gwe.protectMe(null, actId, user);
			itsok = true;
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, ex.getMessage());
		} finally {
			// This first connection is closed without a commit and serves only the protectMe
			// check.
			SystemDataSource.closeConnection(conn);
		}
		if (itsok) {
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				WorkflowManager manager = new WorkflowManager(conn);
				// A failed flow lookup is only logged; flow stays null and the "does not exist"
				// error below is reported instead.
				flow = manager.getWFlowById(flowId);
			} catch (Exception ex) {
				ISystem.catchException(request, this, ex);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
			if (flow == null) {
				ResultJsonLoader.loadErrorJson(request, "流程(" + flowId + ")并不存在");
			} else {
				String theStepId = StringTool.checkString(param.get("theStepId"));
				WStep theStep = flow.istep(theStepId);
				String nextStepId = StringTool.checkString(param
						.get("nextStepId"));
				if (theStep == null) {
					ResultJsonLoader.loadErrorJson(request, "当前环节为空");
				} else {
					// In manual mode (isenders() is 0), a nextStepId that names a step of this
					// flow is required; an empty or unknown id stops here.
					if (theStep.isenders() == 0 && flow.istep(nextStepId) == null) {
						ResultJsonLoader.loadErrorJson(request, "流程'"
								+ flow.ikey()
								+ ")当前环节为手动提交模式, 下一环节并没有明确指定");
					} else {
						try {
							SystemDataSource ds = SystemDataSource
									.getInstance();
							conn = ds.getConnection();
							GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(
									conn);

							WStep nextStep = null;
							if (!nextStepId.equals("")) {
								nextStep = flow.istep(nextStepId);
							}
							// Order matters: an end step as target finishes the flow first;
							// otherwise a start-type current step with no activity id starts a new
							// instance; otherwise any non-end current step runs.
							if (nextStep != null
									&& nextStep.itype() == -1) { // 如果下一步骤是结束节点，则执行结束流程操作
								// The finish outcome comes from the current step's yes/no setting
								// for the transition to that end step.
								String yesorno = theStep.iyesorno(nextStep
										.id());
								gwe.finish(flow, user, cbh, yesorno);
							} else {
								if (theStep.itype() == 0
										&& actId.equals("")) { // 如果当前环节是开始节点，则执行启动流程操作
									// For example, theStep of type 0 with actId "" and a normal
									// next step makes this call rather than run.
									gwe.start(flow, user, cbh);
								} else {
									// A current step of type -1 whose target is not an end step
									// makes no engine call but still commits and reports success.
									if (theStep.itype() != -1) { // 如果不是结束节点，则为运行流转操作
										gwe.run(flow, user, cbh);
									}
								}
							}
							// One commit covers whichever of finish, start or run was called on
							// this connection.
							conn.commit();
							ResultJsonLoader.loadSuccessJson(request, null);
						} catch (Exception ex) {
							// The rollback comes first so the failed engine writes are undone
							// before the error is logged and reported.
							SystemDataSource.rollbackConnection(conn);
							ISystem.catchException(request, this, ex);
							ResultJsonLoader.loadErrorJson(request, "流程(" + flowId
									+ ")流转运行出现异常");
						} finally {
							SystemDataSource.closeConnection(conn);
						}
					}
				}
			}
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 流程流转退回
	 */
	public ActionForward backWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String flowId = StringTool.checkString(param.get("flowId"));
		String actId = StringTool.checkString(param.get("actId"));
		WFlow flow = null;
		java.sql.Connection conn = null;

		// protectMe and the flow lookup share one connection that is never committed; any failure
		// returns at once with the exception message.
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
			gwe.protectMe(null, actId, user);
			WorkflowManager manager = new WorkflowManager(conn);
			flow = manager.getWFlowById(flowId);
		} catch (Exception ex) {
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, ex.getMessage());
			return mapping.findForward("jsonresult");
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		if (flow == null) {
			ResultJsonLoader
					.loadErrorJson(request, "流程(" + flowId + ")并不存在");
		} else {
			// The back operation runs on a fresh connection with its own commit and rollback.
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);

				gwe.back(flow, user, cbh);

				conn.commit();
				ResultJsonLoader.loadSuccessJson(request, null);
			} catch (Exception ex) {
				SystemDataSource.rollbackConnection(conn);
				ISystem.catchException(request, this, ex);
				ResultJsonLoader.loadErrorJson(request, "流程(" + flowId
						+ ")流转回退出现异常");
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 流程流转挂起
	 */
	public ActionForward lingerWorkflow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String flowId = StringTool.checkString(param.get("flowId"));
		String actId = StringTool.checkString(param.get("actId"));
		String insId = StringTool.checkString(param.get("insId"));

		java.sql.Connection conn = null;
		// Unlike back and run, here the flow lookup, protectMe (given the instance id as well) and
		// linger all share one connection and one commit.
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WorkflowManager manager = new WorkflowManager(conn);
			WFlow flow = manager.getWFlowById(flowId);
			GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
			gwe.protectMe(insId, actId, user);
			// linger's result map is returned to the client as the success data.
			Map result = gwe.linger(flow, user, cb);
			conn.commit();
			ResultJsonLoader.loadSuccessJson(request, result);
		} catch (Exception ex) {
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, ex.getMessage());
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return mapping.findForward("jsonresult");
	}

	/**
	 * 删除流转实例
	 */
	public ActionForward deleteInstance(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String insId = StringTool.checkString(param.get("insId"));

		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
			// The instance id and the user go straight to the engine; no checks are made in this
			// action.
			gwe.deleteInstance(insId, user);
			conn.commit();
			ResultJsonLoader.loadSuccessJson(request, null);
		} catch (Exception ex) {
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, ex.getMessage());
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return mapping.findForward("jsonresult");
	}

	/**
	 * 取消流转实例
	 */
	public ActionForward cancelInstance(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String insId = StringTool.checkString(param.get("insId"));

		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
			// Same transaction pattern as deleteInstance, with the engine's cancel operation in
			// place of delete.
			gwe.cancelInstance(insId, user);
			conn.commit();
			ResultJsonLoader.loadSuccessJson(request, null);
		} catch (Exception ex) {
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, ex.getMessage());
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return mapping.findForward("jsonresult");
	}

	/**
	 * 流转实例直接结束处理
	 */
	public ActionForward finishInstance(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		IUser user = ISystemContext.getSessionUser(request);
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String insId = StringTool.checkString(param.get("insId"));
		// A missing or empty yesorno becomes "no" before it is passed to the engine's finish.
		String yesorno = StringTool.defaultForEmpty((String) param
				.get("yesorno"), "no");

		java.sql.Connection conn = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			GrooveWorkflowEngine gwe = new GrooveWorkflowEngine(conn);
			gwe.finish(insId, yesorno, user);
			conn.commit();
			ResultJsonLoader.loadSuccessJson(request, null);
		} catch (Exception ex) {
			SystemDataSource.rollbackConnection(conn);
			ISystem.catchException(request, this, ex);
			ResultJsonLoader.loadErrorJson(request, ex.getMessage());
		} finally {
			SystemDataSource.closeConnection(conn);
		}

		return mapping.findForward("jsonresult");
	}

	/**
	 * 获取流程流转轨迹
	 */
	public ActionForward traceInstance(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		java.sql.Connection conn = null;
		// The id is read from the raw request parameter here, not from the CommonBean4HSQ resource
		// map the other actions use.
		String id = StringTool.checkString(request.getParameter("id"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WInstanceManager imanager = new WInstanceManager(conn);

			WInstance instance = imanager.getInstanceByID(id);

			instance.imaxactivity();
			List list = instance.iactivitylist();
			List resultList = new ArrayList<>();
			if (list != null) {
				// Each activity becomes one trace row built from its step name, state, times,
				// executor and the executor's IP.
				for (int i = 0; i < list.size(); i++) {
					WActivity tempAct = (WActivity) list.get(i);
					Map tempMap = new HashMap<>();
					tempMap.put("activityId", tempAct.id());
					tempMap.put("activityName", tempAct.istep().iname());
					tempMap.put("activityState", tempAct.istate());
					tempMap.put("startTime", tempAct.istarttime());
					tempMap.put("endTime", tempAct.iendtime());
					// Name and unit are joined with the HTML entity "&nbsp;", so this field is
					// meant for display in HTML.
					tempMap.put("userGroup", tempAct.iexecutor().iusername() + "&nbsp;"
							+ tempAct.iexecutor().iunitname());
					tempMap.put("ip", tempAct.iexecutor().ip());
					resultList.add(tempMap);
				}
			}
			// The wrapper object is assembled by hand with unquoted keys; only the list itself is
			// serialized with fastjson.
			request.setAttribute("result", "{success: true,traceList : "
					+ JSON.toJSONString(resultList) + "}");
		} catch (Exception ex) {
			// A failure yields a bare success flag with no message; details go only to the log.
			request.setAttribute("result", "{success: false}");
			ISystem.catchException(request, this, ex);
			SystemDataSource.rollbackConnection(conn);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 根据流转记录获取所属流程实例的流转轨迹
	 */
	public ActionForward traceActivity(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		java.sql.Connection conn = null;
		String id = StringTool.checkString(request.getParameter("id"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			WInstanceManager imanager = new WInstanceManager(conn);
			// The instance is reached through the given activity; the trace rows are then built
			// exactly as in traceInstance.
			WActivity activity = imanager.getActivityByID(id);
			WInstance instance = activity.instance();

			List list = instance.iactivitylist();
			List resultList = new ArrayList<>();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					WActivity tempAct = (WActivity) list.get(i);
					Map tempMap = new HashMap<>();
					tempMap.put("activityId", tempAct.id());
					tempMap.put("activityName", tempAct.istep().iname());
					tempMap.put("activityState", tempAct.istate());
					tempMap.put("startTime", tempAct.istarttime());
					tempMap.put("endTime", tempAct.iendtime());
					tempMap.put("userGroup", tempAct.iexecutor().iusername() + "&nbsp;"
							+ tempAct.iexecutor().iunitname());
					tempMap.put("ip", tempAct.iexecutor().ip());
					resultList.add(tempMap);
				}
			}
			// Same hand-built wrapper and fastjson list as traceInstance.
			request.setAttribute("result", "{success: true,traceList : "
					+ JSON.toJSONString(resultList) + "}");
		} catch (Exception ex) {
			request.setAttribute("result", "{success: false}");
			ISystem.catchException(request, this, ex);
			SystemDataSource.rollbackConnection(conn);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}

	/***************************************************************
	 * 内部方法
	 */
	private void loadStepUserJson(IUser userInRole, List<Map> usersInStep,
			StringBuffer jsArrayString) {
		// Users whose work status is -1 are skipped entirely, so they appear neither in the list
		// nor in the array string.
		if (userInRole.iworkstatus() != -1) {
			Map jsonMap = new HashMap<>();
			jsonMap.put("oid", userInRole.id());
			jsonMap.put("oname", userInRole.iname());
			jsonMap.put("ojob", userInRole.ijob());
			// The rating number is turned into its display name through the "user-rating" word
			// book; for example, rating 3 is looked up under the key "3".
			jsonMap.put(
					"orating",
					WordBookUtil.getWordBookItemName("user-rating",
							String.valueOf(userInRole.irating())));
			jsonMap.put("otype", "user");
			jsonMap.put("ostatus", userInRole.iworkstatus());
			jsonMap.put("ogroupid", userInRole.igroup().id());
			// The group label is the group path joined with "/".
			jsonMap.put("ogroupname", userInRole.igroup().iflumelabel("/"));
			usersInStep.add(jsonMap);
			// Each user is appended as an eight-element single-quoted array followed by a comma
			// that getNextStepUser trims; text fields pass through SystemTool.jsText, while the
			// fixed "user" type and the numeric status are appended directly.
			jsArrayString.append("['").append(SystemTool.jsText(jsonMap.get("oid"))).append("', '")
					.append(SystemTool.jsText(jsonMap.get("oname"))).append("' , '")
					.append(SystemTool.jsText(jsonMap.get("ojob"))).append("', '")
					.append(SystemTool.jsText(jsonMap.get("orating"))).append("', '")
					.append(jsonMap.get("otype")).append("','")
					.append(jsonMap.get("ostatus")).append("', '")
					.append(SystemTool.jsText(jsonMap.get("ogroupid"))).append("', '")
					.append(SystemTool.jsText(jsonMap.get("ogroupname"))).append("'],");
		}
	}
}
