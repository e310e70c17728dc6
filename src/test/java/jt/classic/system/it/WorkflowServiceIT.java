/*
 * Integration tests that drive the workflow service over HTTP as three logged-in clients: admin,
 * and users a and b. flow() runs first and builds a fresh department, both users, a role over that
 * department, and a four-step flow, binding each step to its handlers and forms. Each test then
 * starts instances and checks the exact JSON answers and the trace string after each send, open,
 * suspend, return, assignment, cancel, finish or delete. The run suffix, flow id, user ids and
 * step ids are static state set once in flow(). Every started instance id goes into a shared list
 * that drop() deletes at the end.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Task work and instance control (flowservice.do) through GrooveWorkflowEngine, on a flow
 * 开始 (user a) -> 审批 (a role over a and b's department: its members but the sender) -> 复核 (a) -> 结束,
 * with the shipped table view sampleOrder as form and sampleOrderCheck as 审批's opinion.
 */
public class WorkflowServiceIT {

    /**
     * S handles instance and task work, F handles flow and step setup, and OK is the exact answer
     * compared for a plain success.
     */
    static final String S = "/system/flowservice.do", F = "/system/flowmanage.do", OK = "{\"success\":true}";
    /**
     * The exact answer sent when the caller is not the activity's handler; the tests compare it
     * for a, who holds the role but not b's locked task.
     */
    static final String REFUSED = "{\"success\":false,\"errorMsg\":\"您不是该流转记录的办理人\"}";
    /**
     * Ids of instances still alive; a test that deletes its own instance removes the id so drop()
     * does not delete it twice.
     */
    static final List<String> instances = new ArrayList<String>();
    static WebClient admin, a, b;
    /**
     * run is a base-36 suffix of System.nanoTime() added to names and keys so that repeated runs
     * do not clash; s1 to s4 are the step ids of 开始, 审批, 复核 and 结束.
     */
    static String run, gid, ida, idb, s1, s2, s3, s4;

    /** Saves a user of department g; returns its id. */
    static String user(String n, String g) throws Exception {
        // The login name is n plus run, and the id is read back by searching the user list for
        // that login.
        assertEquals("{success: true}", UserIT.saveUser(admin, n + run, g));
        return find(UserIT.list(admin, "qlogid=" + n + run), "\"id\":\"(\\w+)\"");
    }

    /** The CG_ID of the newest flow saved under the key. */
    static String flowId(String key) throws Exception {
        // Sorting by CG_ID descending puts the newest flow of this key first in the answer.
        return find(admin.get(F + "?method=flowlist&sort=CG_ID&dir=DESC"), "\"CG_ID\":\"(\\d+)\",\"CG_KEY\":\"" + key + "\"");
    }

    /** The S_ID of the named step of flow g in a steplist answer. */
    static String step(String steps, String g, String name) {
        // The pattern relies on the answer listing S_ID, CG_ID, S_NO and S_NAME in that order with
        // nothing between them.
        return find(steps, "\"S_ID\":\"(\\d+)\",\"CG_ID\":\"" + g + "\",\"S_NO\":\"\\d+\",\"S_NAME\":\"" + name + "\"");
    }

    @BeforeClass
    public static void flow() throws Exception {
        admin = WebClient.admin();
        run = Long.toString(System.nanoTime(), 36);
        String key = "ws" + run, g = GroupIT.await(admin, GroupIT.save(admin, "root", "WS" + run), "WS" + run);
        WorkflowIT.saveObject(admin, key);
        ida = user("a", g);
        idb = user("b", g);
        // The role's key is the flow key, and it holds one member object (index 0): the department
        // g.
        assertEquals("{success: true}", admin.post("/system/role.do", "method", "save", "rkey", key, "rname", "审批",
                "rrv", "1", "countO", "0", "otype_0", "group", "oid_0", g, "oname_0", "G"));
        // ikeepdata 1 keeps form data; deletingAnInstanceOfAFlowThatKeepsNoDataRemovesItsForm
        // saves a flow without it.
        assertEquals("{success: true}", admin.post(F, "method", "saveflow", "ikey", key, "iname", "审批流", "iobj", key,
                "ikeepdata", "1", "iopinion", "SAMPLE_ORDER"));
        gid = flowId(key);
        // Each node is given as "id:type:name", and the plotter answers "1" on success.
        assertEquals("1", admin.post("/system/flowplotter.do", "method", "drawing", "name", key, "xml",
                WorkflowIT.xml("1:START_NODE:开始", "2:NODE:审批", "3:NODE:复核", "4:END_NODE:结束")));
        // Step ids are read only after drawing, because the drawing creates the steps.
        String steps = admin.get(F + "?method=steplist&gid=" + gid);
        s1 = step(steps, gid, "开始");
        s2 = step(steps, gid, "审批");
        s3 = step(steps, gid, "复核");
        s4 = step(steps, gid, "结束");
        assertEquals("{success: true}", admin.post(F, "method", "updatestep", "sid", s1, "isguid", ida, "S_TABLEVIEW", "sampleOrder"));
        // 审批 is handled through the role, may send back (S_BACK 1), and takes an opinion through
        // the sampleOrderCheck view.
        assertEquals("{success: true}", admin.post(F, "method", "updatestep", "sid", s2, "isroleid", key, "S_TABLEVIEW",
                "sampleOrder", "S_BACK", "1", "S_OPINION", "1", "S_OPINIONVIEW", "sampleOrderCheck"));
        assertEquals("{success: true}", admin.post(F, "method", "updatestep", "sid", s3, "isguid", ida, "S_BACK", "1"));
        // countName lists the row suffixes "0,1", so two rows bind the sampleOrder table to 开始 and
        // to 审批.
        assertEquals("{success: true}", admin.post(F, "method", "updatestate", "countName", "0,1", "S_ID_0", s1,
                "OBJ_TABLE_0", "sampleOrder", "OBJ_ITEM_0", "sampleOrder", "H_TYPE_0", "1", "S_ID_1", s2,
                "OBJ_TABLE_1", "sampleOrder", "OBJ_ITEM_1", "sampleOrder", "H_TYPE_1", "1"));
        // The user clients log in only after the users, role and flow exist.
        a = WebClient.user("a" + run, "pw");
        b = WebClient.user("b" + run, "pw");
    }

    /** Instances left behind would come back with a reused flow id: remove them, then the flow. */
    @AfterClass
    public static void drop() throws Exception {
        for (String ins : instances) {
            // Answers are not checked, so one failed delete does not stop the cleanup of the rest.
            admin.get(S + "?method=deleteInstance&insId=" + ins);
        }
        // gid stays null when flow() failed before the flow was saved.
        if (gid != null) {
            admin.get(F + "?method=deleteflow&gid=" + gid);
        }
    }

    static JSONObject data(String answer) {
        JSONObject o = JSON.parseObject(answer);
        // The whole answer is the assertion message, so a failure shows the server's errorMsg.
        assertTrue(answer, o.getBooleanValue("success"));
        return o.getJSONObject("resultData");
    }

    /** a enters the flow with an order number; returns {insId, actId}. */
    static String[] start(String no) throws Exception {
        // Unlike startWorkflow, this enters by flow id; ono fills the order number.
        JSONObject o = data(a.post(S, "method", "inWorkflow", "id", gid, "ono", no));
        instances.add(o.getString("insId"));
        return new String[] {o.getString("insId"), o.getString("actId")};
    }

    static String send(String act, String from, String to) {
        // An empty nextStepId makes the server ask for an explicit next step.
        return S + "?method=runWorkflow&flowId=" + gid + "&actId=" + act + "&theStepId=" + from + "&nextStepId=" + to;
    }

    static JSONArray traceList(String ins) throws Exception {
        return JSON.parseObject(admin.get(S + "?method=traceInstance&id=" + ins)).getJSONArray("traceList");
    }

    /** The instance's activities as "step:state:user", oldest first. */
    static String trace(String ins) throws Exception {
        // For example, "开始:6:a 审批:0:b". The handler is the text before the first "&nbsp;", with
        // run removed, so "a"+run becomes "a". The states seen here are 0 sent, 1 opened, 2
        // returned, 5 suspended, 6 done and -2 cancelled.
        JSONArray l = traceList(ins);
        String s = "";
        for (int i = 0; i < l.size(); i++) {
            JSONObject o = l.getJSONObject(i);
            s += " " + o.getString("activityName") + ":" + o.getString("activityState") + ":"
                    + o.getString("userGroup").split("&nbsp;")[0].replace(run, "");
        }
        return s.trim();
    }

    static String last(String ins) throws Exception {
        JSONArray l = traceList(ins);
        // Since the trace runs oldest first, the last entry is the newest activity.
        return l.getJSONObject(l.size() - 1).getString("activityId");
    }

    @Test
    public void taskIsSentOpenedSuspendedGivenAwayAndFinished() throws Exception {
        assertEquals("IT单", data(a.get(S + "?method=getWObjectJson&key=ws" + run)).getString("name"));
        // An unknown object key answers with a fixed error instead of data.
        assertEquals("{\"success\":false,\"errorMsg\":\"get wobject error.\"}", a.get(S + "?method=getWObjectJson&key=x"));
        // b lacks the right to start, because only a is bound to 开始.
        assertTrue(b.get(S + "?method=startWorkflow&key=ws" + run).contains("的权限"));
        JSONObject o = data(a.post(S, "method", "startWorkflow", "key", "ws" + run, "ono", "N1", "ocustomer", "甲"));
        String ins = o.getString("insId"), act = o.getString("actId");
        instances.add(ins);
        // The ono field reaches the form's ORDER_NO column.
        assertEquals("N1", o.getJSONObject("currentStep").getJSONObject("beanData").getJSONObject("sampleOrder").getString("ORDER_NO"));
        assertEquals(s2, o.getJSONArray("nextStep").getJSONObject(0).getString("id"));
        // 审批's users for a: the department but a
        String users = a.get(S + "?method=getNextStepUser&id=" + s2);
        assertTrue(users, users.startsWith("[['" + idb + "', 'b" + run + "'") && !users.contains("'a" + run + "'"));
        // manual sending names the next step
        assertTrue(a.get(send(act, s1, "")).contains("下一环节并没有明确指定"));
        // Form fields sent with the task update the form, so CUSTOMER becomes 乙 and is read back
        // at 审批.
        assertEquals(OK, a.post(S, "method", "runWorkflow", "flowId", gid, "actId", act, "theStepId", s1, "nextStepId", s2,
                "ocustomer", "乙"));
        assertEquals("开始:6:a 审批:0:b", trace(ins));
        String act2 = last(ins);
        // b opening the task moves it from state 0 to 1, as the next trace shows.
        o = data(b.get(S + "?method=doWorkflow&actId=" + act2));
        assertEquals("乙", o.getJSONObject("currentStep").getJSONObject("beanData").getJSONObject("sampleOrder").getString("CUSTOMER"));
        assertEquals("开始:6:a 审批:1:b", trace(ins));
        assertEquals(5, data(b.get(S + "?method=lingerWorkflow&flowId=" + gid + "&insId=" + ins + "&actId=" + act2)).getIntValue("state"));
        // Here ono is written through the opinion view, so the opinion's ORDER_NO becomes 同意, not
        // the order's.
        assertEquals(OK, b.post(S, "method", "runWorkflow", "flowId", gid, "actId", act2, "theStepId", s2, "nextStepId", s3,
                "opinionTableViewID", "sampleOrderCheck", "ono", "同意"));
        assertEquals("同意", data(b.get(S + "?method=getActivityOpinion&actId=" + act2)).getString("ORDER_NO"));
        assertEquals(act2, data(b.get(S + "?method=getInstanceOpinion&insId=" + ins)).getString("ACTIVITY_ID"));
        // No opinion has ORDER_NO 否, so the answer is a bare success with no resultData.
        assertEquals(OK, b.get(S + "?method=getInstanceOpinion&insId=" + ins + "&matchKey=ORDER_NO&matchValue=否"));
        // 复核: a sees 审批's opinion, gives the task to b, who gives it back
        String act3 = last(ins);
        o = data(a.get(S + "?method=doWorkflow&actId=" + act3));
        assertEquals("同意", o.getJSONObject("lastStep").getJSONObject("opinion").getString("ORDER_NO"));
        // 复核 is the last working step, so the stop step offered is 结束.
        assertEquals(s4, o.getJSONObject("stopStep").getString("id"));
        assertTrue(b.get(S + "?method=assignWorkflow&actIds=" + act3 + "&userIds=" + idb).contains("您无权分派"));
        // Assignment hands the same activity to b, so the trace shows one 复核 entry now held by b,
        // and act3 stays valid.
        assertEquals(OK, a.get(S + "?method=assignWorkflow&actIds=" + act3 + "&userIds=" + idb));
        assertEquals("开始:6:a 审批:6:b 复核:0:b", trace(ins));
        assertEquals(OK, b.get(S + "?method=assignWorkflow&actIds=" + act3 + "&userIds=" + ida));
        // finished at the end step
        assertEquals(OK, a.get(send(act3, s3, s4)));
        assertEquals("开始:6:a 审批:6:b 复核:6:a", trace(ins));
        // Only the handler of act2, b, may view it; a gets the refusal.
        assertEquals("toview", data(b.get(S + "?method=viewWorkflow&actId=" + act2)).getString("action"));
        assertTrue(a.get(S + "?method=viewWorkflow&actId=" + act2).contains("您不是该流转记录的办理人"));
    }

    @Test
    public void instancesAreCancelledFinishedTracedAndDeleted() throws Exception {
        // Three separate instances, because each one ends in a different way.
        String i1 = start("K1")[0], i2 = start("K2")[0], i3 = start("K3")[0];
        // b did not start the instance and may not cancel it.
        assertEquals("{\"success\":false,\"errorMsg\":\"您无权处理流程实例(" + i1 + ")\"}", b.get(S + "?method=cancelInstance&insId=" + i1));
        assertEquals(OK, a.get(S + "?method=cancelInstance&insId=" + i1));
        assertEquals("开始:-2:a", trace(i1));
        // A cancelled instance cannot be finished.
        assertEquals("{\"success\":false,\"errorMsg\":\"流程实例(" + i1 + ")已经结束或被取消\"}",
                a.get(S + "?method=finishInstance&insId=" + i1));
        // admin may finish a's instance, leaving its single activity done.
        assertEquals(OK, admin.get(S + "?method=finishInstance&insId=" + i2));
        assertEquals("开始:6:a", trace(i2));
        String act = last(i2);
        assertTrue(a.get(S + "?method=traceActivity&id=" + act).contains("\"activityId\":\"" + act + "\""));
        // Id 0 matches no activity.
        assertEquals("{success: false}", a.get(S + "?method=traceActivity&id=0"));
        assertEquals("{\"success\":false,\"errorMsg\":\"您无权处理流程实例(" + i3 + ")\"}", b.get(S + "?method=deleteInstance&insId=" + i3));
        assertEquals(OK, a.get(S + "?method=deleteInstance&insId=" + i3));
        assertEquals("{success: false}", a.get(S + "?method=traceInstance&id=" + i3));
        // Already deleted, so it is dropped from the cleanup list.
        instances.remove(i3);
    }

    @Test
    public void deletingAnInstanceOfAFlowThatKeepsNoDataRemovesItsForm() throws Exception {
        // A second flow with only 开始 and 结束, saved without ikeepdata.
        String key = "wn" + run;
        WorkflowIT.saveObject(admin, key);
        assertEquals("{success: true}", admin.post(F, "method", "saveflow", "ikey", key, "iname", "不留数据", "iobj", key));
        String g = flowId(key);
        assertEquals("1", admin.post("/system/flowplotter.do", "method", "drawing", "name", key, "xml",
                WorkflowIT.xml("1:START_NODE:开始", "2:END_NODE:结束")));
        String sid = step(admin.get(F + "?method=steplist&gid=" + g), g, "开始");
        assertEquals("{success: true}", admin.post(F, "method", "updatestep", "sid", sid, "isguid", ida, "S_TABLEVIEW", "sampleOrder"));
        assertEquals("{success: true}", admin.post(F, "method", "updatestate", "countName", "0", "S_ID_0", sid,
                "OBJ_TABLE_0", "sampleOrder", "OBJ_ITEM_0", "sampleOrder", "H_TYPE_0", "1"));
        JSONObject o = data(a.post(S, "method", "startWorkflow", "key", key, "ono", "D1"));
        String order = o.getJSONObject("currentStep").getJSONObject("beanData").getJSONObject("sampleOrder").getString("ORDER_ID");
        // The form row is read through the generic select by the ORDER_ID the start answer
        // returned.
        String row = "/system/basework/select.do?tableName=SAMPLE_ORDER&id=" + order;
        assertTrue(admin.get(row).contains("\"ORDER_NO\":\"D1\""));
        assertEquals(OK, a.get(S + "?method=deleteInstance&insId=" + o.getString("insId")));
        // Deleting the instance also removed its form row.
        assertTrue(admin.get(row).contains("\"success\":false"));
        // This flow is not in gid, so it is removed here.
        admin.get(F + "?method=deleteflow&gid=" + g);
    }

    @Test
    public void lockedReturnedSuspendedAndEndRules() throws Exception {
        String[] s = start("R1");
        String ins = s[0];
        // the end step is not a next step of 开始
        assertEquals("{\"success\":false,\"errorMsg\":\"流程(" + gid + ")流转运行出现异常\"}", a.get(send(s[1], s1, s4)));
        assertEquals("开始:1:a", trace(ins));
        assertEquals(OK, a.get(send(s[1], s1, s2)));
        String act2 = last(ins);
        // Opening by b locks the task to b.
        data(b.get(S + "?method=doWorkflow&actId=" + act2));
        // a, who also holds 审批's role, may not open, send on or send back b's locked task
        assertEquals(REFUSED, a.get(S + "?method=doWorkflow&actId=" + act2));
        assertEquals(REFUSED, a.get(send(act2, s2, s3)));
        assertEquals(REFUSED, a.get(S + "?method=backWorkflow&flowId=" + gid + "&actId=" + act2));
        // suspended, it stays b's; b sends it back to a at 开始 (returned)
        String linger = S + "?method=lingerWorkflow&flowId=" + gid + "&insId=" + ins + "&actId=" + act2;
        assertEquals(5, data(b.get(linger)).getIntValue("state"));
        assertEquals(REFUSED, a.get(linger));
        // The return ends 审批 and creates a new 开始 activity for a in state 2; backMemo carries the
        // reason.
        assertEquals(OK, b.post(S, "method", "backWorkflow", "flowId", gid, "actId", act2, "backMemo", "补充"));
        assertEquals("开始:6:a 审批:6:b 开始:2:a", trace(ins));
        // act2 is finished, so a second return is refused.
        assertEquals("{\"success\":false,\"errorMsg\":\"该流转记录已经办理完毕或被取消\"}",
                b.get(S + "?method=backWorkflow&flowId=" + gid + "&actId=" + act2));
        // 开始 may not send back; sent on again, the task returns to b
        String act3 = last(ins);
        // 开始 has no S_BACK set and no step before it, so the return fails.
        assertEquals("{\"success\":false,\"errorMsg\":\"流程(" + gid + ")流转回退出现异常\"}",
                a.get(S + "?method=backWorkflow&flowId=" + gid + "&actId=" + act3));
        assertEquals(OK, a.get(send(act3, s1, s2)));
        // Sending on again creates a new 审批 activity for b in state 0.
        assertEquals("开始:6:a 审批:6:b 开始:6:a 审批:0:b", trace(ins));
    }
}
