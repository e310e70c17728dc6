package jt.classic.system.workflow.engine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.role.RoleManager;
import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;
import jt.classic.system.tableview.TableViewDataManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.workflow.WActivity;
import jt.classic.system.workflow.WFlow;
import jt.classic.system.workflow.WInner;
import jt.classic.system.workflow.WInstance;
import jt.classic.system.workflow.WInstanceManager;
import jt.classic.system.workflow.WPlug;
import jt.classic.system.workflow.WStep;
import jt.classic.system.workflow.WorkflowException;
import jt.classic.system.workflow.WorkflowManager;
import jt.classic.system.workflow.impl.WPlugImpl;

import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.mine.DateTrimmer;
import org.limp.mine.StringTool;

/**
 * Moves workflow instances along their flow: creates instances (WF_INSTANCE) and activities
 * (WF_ACTIVITY), saves the step's form data and links it to the instance (WF_INSTANCE_OBJ), and
 * locks, returns, suspends, assigns, finishes, cancels and deletes. It works on the caller's
 * connection and never commits, rolls back or closes it.
 *
 * Activity states (A_STATE): 0 new, 1 opened, 2 returned, 3 notice, 5 pending (lingered), 6 done,
 * -2 cancelled; 0 to 5 are open. Instance states (INS_STATE): 0 running, 2 archived (finished),
 * -1 cancelled.
 */
public class GrooveWorkflowEngine extends SimpleManager {

    /** Open activity states, as an SQL list (a constant, never request data). */
    private static final String OPEN = "(0,1,2,3,5)";

    /** Last id handed out per table in this process, so ids not yet committed are not handed out again. */
    private static final Map LAST_IDS = new HashMap();

    private final WInstanceManager wim;

    public GrooveWorkflowEngine(Connection conn) {
        super(conn);
        this.wim = new WInstanceManager(conn);
    }

    /**
     * Starts an instance at the flow's start step for the user and saves the posted form. When
     * the request names a next step (nextStepId), the work is sent on to it at once.
     * The result holds "insId", "actId", and the start step's form data under both the step key
     * and "beanData" (table-view id to data).
     */
    public Map start(WFlow flow, IUser user, CommonBean4HSQ cbh) throws WorkflowException {
        String[] ids = create(flow, user, cbh);
        WStep startStep = flow.istep4start();
        WStep next = flow.istep(StringTool.checkString(cbh.getResource().get("nextStepId")));
        if (next != null && next.itype() != -1 && next.itype() != 0) {
            forward(user, cbh, ids[1], next);
        } else {
            saveData(startStep, ids[0], ids[1], cbh);
        }
        Map result = new HashMap();
        result.put("insId", ids[0]);
        result.put("actId", ids[1]);
        Map beanData = new HashMap();
        List<TableView> views = startStep.ihandleTableView();
        for (int i = 0; views != null && i < views.size(); i++) {
            beanData.put(views.get(i).id(), wim.getInstanceContent(ids[0], views.get(i)));
        }
        result.put(startStep.ikey(), beanData);
        result.put("beanData", beanData);
        return result;
    }

    /** Enters the flow: the same as start. */
    public Map inflow(WFlow flow, IUser user, CommonBean4HSQ cbh) throws WorkflowException {
        return start(flow, user, cbh);
    }

    /**
     * Saves the form of activity actId and sends the work on to nextStepId (or the step's first
     * next step), for the users in userIds, else the response step's last handler, else the
     * step's handlers.
     */
    public void run(WFlow flow, IUser user, CommonBean4HSQ cbh) throws WorkflowException {
        String actId = StringTool.checkString(cbh.getResource().get("actId"));
        protectMe(null, actId, user);
        WActivity act = activity(actId);
        WStep step = act.istep();
        WFlow f = act.instance().iflow();
        WStep next = f.istep(StringTool.checkString(cbh.getResource().get("nextStepId")));
        if (next == null && !step.iallnextSteps().isEmpty()) {
            next = step.iallnextSteps().get(0);
        }
        if (next == null) {
            throw new WorkflowException("环节(" + step.iname() + ")没有可以流转的下一环节");
        }
        if (next.itype() == -1) {
            finish(f, user, cbh, step.iyesorno(next.id()));
        } else {
            forward(user, cbh, actId, next);
        }
    }

    /**
     * Saves the form of activity actId (or of a new instance), closes it and archives the instance.
     * A posted nextStepId must be a next step of the activity's step.
     */
    public void finish(WFlow flow, IUser user, CommonBean4HSQ cbh, String yesorno) throws WorkflowException {
        String actId = StringTool.checkString(cbh.getResource().get("actId"));
        if (actId.equals("")) {
            actId = create(flow, user, cbh)[1];
        } else {
            protectMe(null, actId, user);
        }
        WActivity act = activity(actId);
        WStep step = act.istep();
        WStep next = act.instance().iflow().istep(StringTool.checkString(cbh.getResource().get("nextStepId")));
        if (next != null) {
            nextOf(step, next);
        }
        saveData(step, act.instance().id(), actId, cbh);
        close(actId, 6);
        plugs(step.iplug4outro(), step, cbh);
        end(act.instance().id(), act.instance().iflow(), yesorno, user);
    }

    /** Ends a running instance directly. */
    public void finish(String insId, String yesorno, IUser user) throws WorkflowException {
        Map ins = instance(insId, true);
        manager(ins, user, true);
        end(insId, new WorkflowManager(conn).getWFlowById((String) ins.get("CG_ID")), yesorno, user);
    }

    /** Sends activity actId back to the previous activity's step and handler, as a returned (2) activity. */
    public void back(WFlow flow, IUser user, CommonBean4HSQ cbh) throws WorkflowException {
        String actId = StringTool.checkString(cbh.getResource().get("actId"));
        protectMe(null, actId, user);
        WActivity act = activity(actId);
        WStep step = act.istep();
        if (!step.iback()) {
            throw new WorkflowException("环节(" + step.iname() + ")不允许退回");
        }
        WActivity last = act.ilast();
        if (last == null || last.id().equals(act.id()) || last.istep() == null
                || last.iexecutor() == null || last.iexecutor().iuser() == null) {
            throw new WorkflowException("当前流转记录没有可以退回的环节");
        }
        WInstance ins = act.instance();
        saveData(step, ins.id(), actId, cbh);
        close(actId, 6);
        plugs(step.iplug4outro(), step, cbh);
        addActivity(ins.id(), last.istep(), last.iexecutor().iuser(), actId, ins.iunitid(), 2, false,
                StringTool.checkString(cbh.getResource().get("backMemo")), "");
        plugs(last.istep().iplug4intro(), last.istep(), cbh);
        status(ins.id(), last.istep());
    }

    /** Suspends activity actId (state 5) after saving its form. */
    public Map linger(WFlow flow, IUser user, CommonBean4HSQ cbh) throws WorkflowException {
        String actId = StringTool.checkString(cbh.getResource().get("actId"));
        protectMe(null, actId, user);
        WActivity act = activity(actId);
        WStep step = act.istep();
        saveData(step, act.instance().id(), actId, cbh);
        exec("UPDATE WF_ACTIVITY SET A_STATE = 5, A_LTIME = ? WHERE A_ID = ?",
                new Object[] {DateTrimmer.getYMDHMS(), actId});
        plugs(step.iplug4linger(), step, cbh);
        Map result = new HashMap();
        result.put("actId", actId);
        result.put("insId", act.instance().id());
        result.put("state", Integer.valueOf(5));
        return result;
    }

    /**
     * Gives open activity actId to the users in userIds (comma list): the first takes it over,
     * each further user gets a copy. Allowed for its handler, the instance creator or an admin.
     */
    public void assign(String actId, String userIds, IUser user, String remoteIp, String source)
            throws WorkflowException {
        Map act = wim.getActivityMap(actId);
        if (act == null) {
            throw new WorkflowException("流转记录(" + actId + ")并不存在");
        }
        if (!isOpen((String) act.get("A_STATE"))) {
            throw new WorkflowException("流转记录(" + actId + ")已经办理完毕或被取消, 不能分派");
        }
        Map ins = instance((String) act.get("INS_ID"), true);
        if (!user.id().equals(act.get("USER_ID")) && !user.id().equals(ins.get("INS_CREATORID"))
                && !ISystemContext.isAdmin(user)) {
            throw new WorkflowException("您无权分派流转记录(" + actId + ")");
        }
        String[] ids = StringTool.checkString(userIds).split(",");
        UserManager um = new UserManager(conn);
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].trim().equals("")) {
                continue;
            }
            IUser u = um.getUserById(ids[i].trim());
            if (u == null) {
                throw new WorkflowException("用户(" + ids[i] + ")并不存在");
            }
            IGroup g = u.igroup();
            if (count++ == 0) {
                exec("UPDATE WF_ACTIVITY SET USER_ID = ?, USER_NAME = ?, UNIT_ID = ?, UNIT_NAME = ?, POST_NAME = ?,"
                        + " A_LOCK = 0, A_LOCKID = '', A_LOCKTIME = '', A_LTIME = ?,"
                        + " A_STATE = CASE WHEN A_STATE = 1 THEN 0 ELSE A_STATE END WHERE A_ID = ?",
                        new Object[] {u.id(), u.iname(), g == null ? "" : g.id(), g == null ? "" : g.iname(),
                        StringTool.checkString(u.ijob()), DateTrimmer.getYMDHMS(), actId});
            } else {
                insertActivity((String) act.get("INS_ID"), (String) act.get("S_ID"), (String) act.get("A_TITLE"),
                        (String) act.get("A_TYPE"), u, (String) act.get("A_LASTID"),
                        (String) act.get("A_GROUP"), 0, false, "", "");
            }
        }
        if (count == 0) {
            throw new WorkflowException("请选择分派的人员");
        }
    }

    /**
     * Throws, with a message for the user, when the user may not act on the instance/activity:
     * unknown, not running, done or cancelled, not the user's, or locked by someone else.
     * Empty ids are not checked.
     */
    public void protectMe(String insId, String actId, IUser user) throws WorkflowException {
        String iid = StringTool.checkString(insId);
        String aid = StringTool.checkString(actId);
        if (user == null) {
            throw new WorkflowException("用户未登录或会话已失效");
        }
        if (!aid.equals("")) {
            Map act = wim.getActivityMap(aid);
            if (act == null) {
                throw new WorkflowException("流转记录(" + aid + ")并不存在");
            }
            String owner = (String) act.get("INS_ID");
            if (!iid.equals("") && !iid.equals(owner)) {
                throw new WorkflowException("流转记录(" + aid + ")不属于流程实例(" + iid + ")");
            }
            iid = owner;
            if (!isOpen((String) act.get("A_STATE"))) {
                throw new WorkflowException("该流转记录已经办理完毕或被取消");
            }
            if (!user.id().equals(act.get("USER_ID"))) {
                throw new WorkflowException("您不是该流转记录的办理人");
            }
            String locker = StringTool.checkString(act.get("A_LOCKID"));
            if ("1".equals(act.get("A_LOCK")) && !locker.equals("") && !wim.checkActivityLocker(aid, user)) {
                IUser lu = new UserManager(conn).getUserById(locker);
                throw new WorkflowException("该流转记录已被" + (lu != null ? lu.iname() : locker) + "锁定");
            }
        }
        if (!iid.equals("")) {
            instance(iid, true);
        }
    }

    /** True when the activity is locked (A_LOCK = 1). */
    public boolean hasLockActivity(String actId) {
        Map act = wim.getActivityMap(actId);
        return act != null && "1".equals(act.get("A_LOCK"));
    }

    /** Locks the activity for the user; a new activity (0) becomes opened (1). */
    public void lockActivity(String actId, String remoteIp, IUser user) throws WorkflowException {
        String now = DateTrimmer.getYMDHMS();
        exec("UPDATE WF_ACTIVITY SET A_LOCK = 1, A_LOCKID = ?, A_LOCKTIME = ?, A_LTIME = ?, E_IP = ?,"
                + " A_STATE = CASE WHEN A_STATE = 0 THEN 1 ELSE A_STATE END WHERE A_ID = ?",
                new Object[] {user.id(), now, now, StringTool.checkString(remoteIp), actId});
        WActivity act = activity(actId);
        SimpleBean param = new SimpleBeanImpl();
        param.getResource().put("actId", actId);
        param.getResource().put("insId", act.instance().id());
        param.getResource().put("userId", user.id());
        plugs(act.istep().iplug4locked(), act.istep(), param);
    }

    /** Deletes an instance with its activities (and its data unless the flow keeps it); creator or admin only. */
    public void deleteInstance(String insId, IUser user) throws WorkflowException {
        manager(instance(insId, false), user, false);
        wim.deleteInstance(wim.getInstanceByID(insId), user);
    }

    /** Cancels a running instance (-1) and its open activities (-2). */
    public void cancelInstance(String insId, IUser user) throws WorkflowException {
        manager(instance(insId, true), user, true);
        String now = DateTrimmer.getYMDHMS();
        exec("UPDATE WF_ACTIVITY SET A_STATE = -2, A_ETIME = ?, A_LTIME = ? WHERE INS_ID = ? AND A_STATE IN " + OPEN,
                new Object[] {now, now, insId});
        exec("UPDATE WF_INSTANCE SET INS_STATE = -1, INS_END = ? WHERE INS_ID = ?", new Object[] {now, insId});
    }

    /**
     * Re-reads the flow definition from the database and checks that it can run (object, start
     * and end step); throws when it cannot.
     */
    public void reinit(WFlow flow, IUser user) throws WorkflowException {
        if (flow == null) {
            throw new WorkflowException("流程并不存在");
        }
        WFlow fresh = new WorkflowManager(conn).getWFlowById(flow.id());
        if (fresh == null || fresh.iobject() == null || fresh.istep4start() == null || fresh.istep4end() == null) {
            throw new WorkflowException("流程(" + flow.iname() + ")定义不完整: 缺少流转对象、开始环节或结束环节");
        }
    }

    /* ---------------------------------------------------------------- internal */

    /** Creates the instance and its start activity (opened and locked by the user); returns {insId, actId}. */
    private String[] create(WFlow flow, IUser user, CommonBean4HSQ cbh) throws WorkflowException {
        WStep step = flow.istep4start();
        if (step == null) {
            throw new WorkflowException("流程(" + flow.iname() + ")没有开始环节");
        }
        if (!step.ipermit(user)) {
            throw new WorkflowException("您没有启动流程(" + flow.iname() + ")的权限");
        }
        String insId = nextId("INS_ID", "WF_INSTANCE", "WF_INSTANCE_OBJ");
        IGroup g = user.igroup();
        String gid = g == null ? "" : g.id();
        exec("INSERT INTO WF_INSTANCE (INS_ID, CG_ID, INS_STATE, INS_CREATORID, INS_CREATORNAME, INS_CUNITID,"
                + " INS_CUNITNAME, INS_START, INS_CURRENTSTATUSID, INS_CURRENTSTATUS) VALUES (?,?,0,?,?,?,?,?,?,?)",
                new Object[] {insId, flow.id(), user.id(), user.iname(), gid, g == null ? "" : g.iname(),
                DateTrimmer.getYMDHMS(), step.id(), step.iname()});
        String ip = cbh.getRequest() != null ? cbh.getRequest().getRemoteAddr() : "";
        String actId = addActivity(insId, step, user, "0", gid, 1, true, "", ip);
        cbh.getResource().put("insId", insId);
        cbh.getResource().put("actId", actId);
        plugs(step.iplug4intro(), step, cbh);
        return new String[] {insId, actId};
    }

    /** Saves the form of actId, closes it and creates the activities of the next step. */
    private void forward(IUser user, CommonBean4HSQ cbh, String actId, WStep next) throws WorkflowException {
        WActivity act = activity(actId);
        WInstance ins = act.instance();
        WStep step = act.istep();
        nextOf(step, next);
        WInner inner = step.inner() > 0 ? ins.inowinner() : null;
        if (inner != null) {
            inner.ihandler().converge(cbh, act);
        }
        saveData(step, ins.id(), actId, cbh);
        List<IUser> users = users(step, next, act, cbh, user);
        if (users.isEmpty()) {
            throw new WorkflowException("下一环节(" + next.iname() + ")没有可以办理的人员");
        }
        close(actId, 6);
        plugs(step.iplug4outro(), step, cbh);
        // Other handlers of the same step, sent by the same activity, still at work: the last one sends on.
        if (trimmerI.haveMoreData("SELECT A_ID FROM WF_ACTIVITY WHERE INS_ID = ? AND S_ID = ? AND A_LASTID = ?"
                + " AND A_ID <> ? AND A_STATE IN (0,1,2,5)",
                new Object[] {ins.id(), step.id(), act.getResource().get("A_LASTID"), actId})) {
            return;
        }
        for (int i = 0; i < users.size(); i++) {
            addActivity(ins.id(), next, users.get(i), actId, ins.iunitid(), 0, false, "", "");
        }
        plugs(next.iplug4intro(), next, cbh);
        status(ins.id(), next);
    }

    /** Throws unless next is one of the step's next steps (a step without trends may go anywhere). */
    private void nextOf(WStep step, WStep next) throws WorkflowException {
        boolean known = step.iblind();
        List<WStep> nexts = step.iallnextSteps();
        for (int i = 0; i < nexts.size() && !known; i++) {
            known = nexts.get(i).id().equals(next.id());
        }
        if (!known) {
            throw new WorkflowException("环节(" + next.iname() + ")不是环节(" + step.iname() + ")的下一环节");
        }
    }

    /**
     * Handlers of the next step: the chosen userIds, else the response step's last handler, else
     * the step's users and role members as WorkflowServiceAction.getNextStepUser lists them for the
     * sender (S_CORR 0: all; 1: only within the sender's line of departments; a department's
     * members without the sender).
     */
    private List<IUser> users(WStep step, WStep next, WActivity act, CommonBean4HSQ cbh, IUser user)
            throws WorkflowException {
        Map found = new LinkedHashMap();
        UserManager um = new UserManager(conn);
        String chosen = StringTool.checkString(cbh.getResource().get("userIds"));
        if (!chosen.equals("")) {
            addUsers(found, um, chosen);
        } else if (!StringTool.checkString(next.ikey()).equals("")) {
            addUser(found, (IUser) wim.getResponseStepUSERGROUP(step, next, act)[0]);
        }
        if (found.isEmpty() && chosen.equals("")) {
            addUsers(found, um, StringTool.checkString(next.iguids()));
            String[] roles = StringTool.checkString(next.iroleids()).split(",");
            RoleManager rm = new RoleManager(conn);
            int corr = next.iscorr();
            IGroup mine = user.igroup();
            for (int i = 0; i < roles.length; i++) {
                IRole role = roles[i].equals("") ? null : rm.getRoleByKey(roles[i]);
                if (role != null && !role.ireal()) {
                    if (corr == 0) {
                        addAll(found, um.getUserByRating(role.irvrating()));
                    } else if (corr == 1 && mine != null) {
                        addAll(found, um.getUserByRating(mine.id(), role.irvrating()));
                    }
                } else if (role != null && role.iobjects() != null) {
                    Object[] objects = role.iobjects();
                    for (int j = 0; j < objects.length; j++) {
                        Object[] obj = (Object[]) objects[j];
                        String oid = (String) obj[1];
                        if ("user".equals(obj[0])) {
                            IUser u = um.getUserById(oid);
                            if (corr == 0 || (corr == 1 && u != null && !user.id().equals(u.id())
                                    && GroupManager.isRace(mine, u.igroup()))) {
                                addUser(found, u);
                            }
                        } else if ("group".equals(obj[0]) && (corr == 0
                                || (corr == 1 && GroupManager.isRace(mine, new GroupManager(conn).getGroupById(oid))))) {
                            addAll(found, um.getUsersInGroupButMe(oid, user.id()));
                        }
                    }
                }
            }
        }
        return new ArrayList<IUser>(found.values());
    }

    private void addUsers(Map found, UserManager um, String ids) {
        String[] s = ids.split(",");
        for (int i = 0; i < s.length; i++) {
            if (!s[i].trim().equals("")) {
                addUser(found, um.getUserById(s[i].trim()));
            }
        }
    }

    private void addAll(Map found, List users) {
        for (int i = 0; users != null && i < users.size(); i++) {
            addUser(found, (IUser) users.get(i));
        }
    }

    /** Users on leave (work status -1) are left out, as in the next-step user list. */
    private void addUser(Map found, IUser u) {
        if (u != null && u.iworkstatus() != -1) {
            found.put(u.id(), u);
        }
    }

    /**
     * Saves the editable (type 1) table views of the step from the request. A view already linked
     * to the instance is updated through its key; an unlinked one is inserted, when the request
     * carries its data, and linked in WF_INSTANCE_OBJ.
     */
    private void saveData(WStep step, String insId, String actId, CommonBean4HSQ cbh) throws WorkflowException {
        Map param = cbh.getResource();
        param.put("insId", insId);
        param.put("actId", actId);
        plugs(step.iplug4import(), step, cbh);
        TableViewDataManager tvdm = new TableViewDataManager(conn);
        saveOpinion(step, actId, cbh, tvdm);
        List<TableView> views = step.ihandleTableView();
        for (int i = 0; views != null && i < views.size(); i++) {
            TableView tv = views.get(i);
            Table t = tv.iprimarytable();
            if (step.ihandleTView(tv.id()) < 1 || t == null || !t.hasPrimaryKey()) {
                continue;
            }
            String pk = t.getPrimaryColumn().getFormName();
            Map link = trimmerI.searchSingleData("SELECT KEYVALUE FROM WF_INSTANCE_OBJ WHERE INS_ID = ?"
                    + " AND TABLENAME = ? AND TABLEVIEW = ?", new Object[] {insId, t.getName(), tv.id()});
            if (link != null) {
                param.put(pk, link.get("KEYVALUE"));
            } else if (!posted(t, param)) {
                continue;
            }
            Object key = remix(tvdm, tv, cbh, link == null).get(pk);
            if (link == null && key != null) {
                exec("INSERT INTO WF_INSTANCE_OBJ (INS_ID, OBJ_KEY, TABLEVIEW, TABLENAME, KEYVALUE) VALUES (?,?,?,?,?)",
                        new Object[] {insId, step.iflow().iobject().ikey(), tv.id(), t.getName(), String.valueOf(key)});
            }
        }
        plugs(step.iplug4export(), step, cbh);
    }

    /**
     * Saves the step's opinion when the request posts it (opinionTableViewID names the step's
     * opinion view, as OpinionMachining reads it) and binds it to the activity. The opinion is
     * saved from a copy of the request values, so its key does not reach the form tables.
     */
    private void saveOpinion(WStep step, String actId, CommonBean4HSQ cbh, TableViewDataManager tvdm)
            throws WorkflowException {
        String view = StringTool.checkString(step.iopinionView());
        Map request = cbh.getResource();
        if (!step.iopinion() || view.equals("") || !view.equals(request.get("opinionTableViewID"))) {
            return;
        }
        TableView tv = TableViewCenter.getInstance().getTableView(view);
        Table t = tv == null ? null : tv.iprimarytable();
        if (t == null || !t.hasPrimaryKey() || !posted(t, request)) {
            return;
        }
        Map result;
        cbh.reload(new HashMap(request));
        try {
            result = remix(tvdm, tv, cbh, true);
        } finally {
            cbh.reload(request);
        }
        Object key = result.get(t.getPrimaryColumn().getFormName());
        if (key != null) {
            wim.bindActivityOpinion(actId, String.valueOf(key));
        }
    }

    private Map remix(TableViewDataManager tvdm, TableView tv, CommonBean4HSQ cbh, boolean insert)
            throws WorkflowException {
        try {
            return tvdm.remixTableViewData(tv, cbh, null, insert);
        } catch (ISystemException ex) {
            throw new WorkflowException("保存表单(" + tv.iname() + ")数据出现异常", ex);
        }
    }

    /** True when the request carries a value for a non-key column of the table. */
    private boolean posted(Table t, Map param) {
        List cols = t.columns();
        for (int i = 0; cols != null && i < cols.size(); i++) {
            Column c = (Column) cols.get(i);
            if (!c.isPrimaryKey() && param.containsKey(c.getFormName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the step's plug handlers (class names) in order; a handler answering false stops the operation. */
    private void plugs(List names, WStep step, SimpleBean param) throws WorkflowException {
        for (int i = 0; names != null && i < names.size(); i++) {
            Map info = new HashMap();
            info.put("SID", step.id());
            info.put("HANDLER", names.get(i));
            info.put("WOBJECT", step.iflow() != null ? step.iflow().iobject() : null);
            WPlug plug = new WPlugImpl();
            plug.reload(info);
            if (!plug.ihandler().participate(conn, param)) {
                throw new WorkflowException("环节(" + step.iname() + ")的插件(" + names.get(i) + ")终止了本次操作");
            }
        }
    }

    private String addActivity(String insId, WStep step, IUser user, String lastId, String group, int state,
            boolean lock, String memo, String ip) throws WorkflowException {
        return insertActivity(insId, step.id(), step.iflow().iname(), String.valueOf(step.itype()), user, lastId,
                group, state, lock, memo, ip);
    }

    private String insertActivity(String insId, String stepId, String title, String type, IUser user, String lastId,
            String group, int state, boolean lock, String memo, String ip) throws WorkflowException {
        String id = nextId("A_ID", "WF_ACTIVITY", "WF_ACTIVITY_OBJ");
        String now = DateTrimmer.getYMDHMS();
        IGroup g = user.igroup();
        exec("INSERT INTO WF_ACTIVITY (A_ID, INS_ID, S_ID, A_TITLE, A_STIME, A_LTIME, A_LOCK, A_LOCKID, A_LOCKTIME,"
                + " A_PROCESS, A_GROUP, A_STATE, A_TYPE, A_LASTID, BACK_MEMO, USER_ID, USER_NAME, UNIT_ID, UNIT_NAME,"
                + " POST_NAME, E_IP) VALUES (?,?,?,?,?,?,?,?,?,'0',?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] {id, insId, stepId, StringTool.checkString(title), now, now, Integer.valueOf(lock ? 1 : 0),
                lock ? user.id() : "", lock ? now : "", StringTool.checkString(group), Integer.valueOf(state),
                StringTool.checkString(type, "1"), lastId, memo, user.id(), user.iname(), g == null ? "" : g.id(),
                g == null ? "" : g.iname(), StringTool.checkString(user.ijob()), StringTool.checkString(ip)});
        return id;
    }

    /** Closes one activity with the given state. */
    private void close(String actId, int state) throws WorkflowException {
        String now = DateTrimmer.getYMDHMS();
        exec("UPDATE WF_ACTIVITY SET A_STATE = ?, A_ETIME = ?, A_LTIME = ? WHERE A_ID = ?",
                new Object[] {Integer.valueOf(state), now, now, actId});
    }

    /** Closes the open activities, records the end and archives the instance. */
    private void end(String insId, WFlow flow, String yesorno, IUser user) throws WorkflowException {
        String now = DateTrimmer.getYMDHMS();
        exec("UPDATE WF_ACTIVITY SET A_STATE = 6, A_ETIME = ?, A_LTIME = ? WHERE INS_ID = ? AND A_STATE IN " + OPEN,
                new Object[] {now, now, insId});
        exec("UPDATE WF_INSTANCE SET INS_END = ?, INS_YESORNO = ? WHERE INS_ID = ?",
                new Object[] {now, StringTool.checkString(yesorno, "yes"), insId});
        if (flow != null && flow.istep4end() != null) {
            status(insId, flow.istep4end());
        }
        wim.pigeonholeInstance(insId, user);
    }

    private void status(String insId, WStep step) throws WorkflowException {
        exec("UPDATE WF_INSTANCE SET INS_CURRENTSTATUSID = ?, INS_CURRENTSTATUS = ? WHERE INS_ID = ?",
                new Object[] {step.id(), step.iname(), insId});
    }

    private WActivity activity(String actId) throws WorkflowException {
        WActivity act = wim.getActivityByID(actId);
        if (act == null) {
            throw new WorkflowException("流转记录(" + actId + ")并不存在");
        }
        if (act.istep() == null) {
            throw new WorkflowException("流转记录(" + actId + ")所在环节已经失效");
        }
        return act;
    }

    /** The WF_INSTANCE row; with running, it must be running (0). */
    private Map instance(String insId, boolean running) throws WorkflowException {
        Map ins = trimmerI.searchSingleData("SELECT INS_ID, CG_ID, INS_STATE, INS_CREATORID FROM WF_INSTANCE"
                + " WHERE INS_ID = ?", new Object[] {insId});
        if (ins == null) {
            throw new WorkflowException("流程实例(" + insId + ")并不存在");
        }
        if (running && !"0".equals(ins.get("INS_STATE"))) {
            throw new WorkflowException("流程实例(" + insId + ")已经结束或被取消");
        }
        return ins;
    }

    /** The creator, an admin or (with handlers) a user holding an open activity may manage the instance. */
    private void manager(Map ins, IUser user, boolean handlers) throws WorkflowException {
        Object insId = ins.get("INS_ID");
        if (!user.id().equals(ins.get("INS_CREATORID")) && !ISystemContext.isAdmin(user) && !(handlers
                && trimmerI.haveMoreData("SELECT A_ID FROM WF_ACTIVITY WHERE INS_ID = ? AND USER_ID = ? AND A_STATE IN "
                + OPEN, new Object[] {insId, user.id()}))) {
            throw new WorkflowException("您无权处理流程实例(" + insId + ")");
        }
    }

    private static boolean isOpen(String state) {
        int s = Integer.parseInt(StringTool.checkString(state, "6"));
        return s >= 0 && s <= 5;
    }

    /** Next id: one above the highest in the table and in its object table (see WorkflowInitializtion). */
    private String nextId(String column, String table, String objTable) {
        long max = 0;
        String[] tables = {table, objTable};
        for (int i = 0; i < tables.length; i++) {
            Map m = trimmer.searchSingleData("SELECT MAX(CAST(" + column + " AS DECIMAL(30,0))) AS MAXID FROM "
                    + tables[i]);
            String v = m == null ? "" : StringTool.checkString(m.get("MAXID"));
            if (!v.equals("")) {
                max = Math.max(max, new java.math.BigDecimal(v).longValue());
            }
        }
        synchronized (LAST_IDS) {
            long id = max + 1;
            Long last = (Long) LAST_IDS.get(table);
            if (last != null && last.longValue() >= id) {
                id = last.longValue() + 1;
            }
            LAST_IDS.put(table, Long.valueOf(id));
            return String.valueOf(id);
        }
    }

    private void exec(String sql, Object[] params) throws WorkflowException {
        boolean ok;
        try {
            ok = trimmerI.execute(sql, params);
        } catch (Exception ex) {
            throw new WorkflowException("保存流程数据出现异常", ex);
        }
        if (!ok) {
            throw new WorkflowException("保存流程数据出现异常");
        }
    }
}
