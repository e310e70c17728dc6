/*
 * Drives flow administration over HTTP with a single admin client shared by all tests.
 * @BeforeClass registers a form object that every saved flow points at. flow() saves a flow, finds
 * its CG_ID in the newest page of flowlist and records it in gids, so @AfterClass can delete it.
 * Drawing XML built by xml() is posted through draw(); the server turns it into step rows and
 * transitions, which steps() and trends() read back by name. Keys from uid() embed
 * System.nanoTime, so flow keys and number-rule ids differ from run to run.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Workflow definitions, steps, numbering, templates and drawing (flowmanage.do, flowplotter.do). */
public class WorkflowIT {

    /**
     * NO is the refusal of a duplicate or rejected save; some refusals use result : -1 instead,
     * and all of them are matched as literal strings.
     */
    static final String F = "/system/flowmanage.do", P = "/system/flowplotter.do", OK = "{success: true}", NO = "{success: false, result : 0}";
    static WebClient c;
    static String obj;
    /**
     * Filled by flow() and the copy test and read by dropFlows; it is static because JUnit makes a
     * new instance for each test method.
     */
    static final List<String> gids = new ArrayList<String>();

    /** A flow needs a registered object (object.xml key). */
    @BeforeClass
    public static void object() throws Exception {
        c = WebClient.admin();
        obj = "wfit" + System.nanoTime();
        saveObject(c, obj);
    }

    /** Registers the object IT单 (one field, TITLE) under the key. */
    static void saveObject(WebClient client, String key) throws Exception {
        // ocontent declares the object's single field, TITLE, as varchar of size 50.
        assertEquals(OK, client.post("/system/object.do", "method", "save", "okey", key, "oname", "IT单",
                "system", "grooveSV", "ocontent", "<form><input colname=\"TITLE\" coltype=\"varchar\" colsize=\"50\"></form>"));
    }

    /** Flows whose object is gone break flowlist for all: remove the flows of this class. */
    @AfterClass
    public static void dropFlows() throws Exception {
        // Each deleteflow answer is ignored, so a flow that a test already deleted does not stop
        // the cleanup.
        for (String gid : gids) {
            c.get(F + "?method=deleteflow&gid=" + gid);
        }
    }

    static String uid(String p) {
        return p + System.nanoTime();
    }

    /** Saves a flow and returns its CG_ID. */
    static String flow(String key) throws Exception {
        assertEquals(OK, c.post(F, "method", "saveflow", "ikey", key, "iname", "流程" + key, "iobj", obj));
        // flows() reads the page sorted by CG_ID descending, which is expected to hold the flow
        // just saved.
        String gid = flows().get(key).getString("CG_ID");
        gids.add(gid);
        return gid;
    }

    /** The rows of a list answer by one of their fields. */
    static Map<String, JSONObject> rows(String url, String list, String field) throws Exception {
        // Rows that share the field value overwrite each other in the map, so the last one wins;
        // the tests key by values unique to their own flow or run.
        JSONArray a = JSON.parseObject(c.get(F + url)).getJSONArray(list);
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        for (int i = 0; i < a.size(); i++) {
            m.put(a.getJSONObject(i).getString(field), a.getJSONObject(i));
        }
        return m;
    }

    /** The newest page of flows by key. */
    static Map<String, JSONObject> flows() throws Exception {
        // No start or limit is sent, so this is the server's default first page, newest first.
        return rows("?method=flowlist&sort=CG_ID&dir=DESC", "flowList", "CG_KEY");
    }

    static Map<String, JSONObject> steps(String gid) throws Exception {
        return rows("?method=steplist&gid=" + gid, "stepList", "S_NAME");
    }

    static JSONArray trends(String sid) throws Exception {
        // trendlist returns the transitions leaving step sid, under the field name stepList.
        return JSON.parseObject(c.get(F + "?method=trendlist&sid=" + sid)).getJSONArray("stepList");
    }

    /** Drawing XML of nodes "no:type:name" joined by transitions from each node to the next. */
    static String xml(String... nodes) {
        StringBuilder a = new StringBuilder(), t = new StringBuilder();
        for (int i = 0; i < nodes.length; i++) {
            // Each node is split on colons into id, type and name, so a name must not contain a
            // colon.
            String[] n = nodes[i].split(":");
            // Nodes are spaced 100 apart on x, starting at 10; y is fixed at 20.
            a.append("<Activitie id=\"").append(n[0]).append("\" type=\"").append(n[1]).append("\" name=\"").append(n[2])
                .append("\" xCoordinate=\"").append(10 + i * 100).append("\" yCoordinate=\"20\"/>");
            if (i > 0) {
                // Each node after the first gets a transition from the previous node's id, named
                // after the target; nodes 1 and 2 give from=1 to=2.
                t.append("<Transition name=\"to").append(n[2]).append("\" from=\"").append(nodes[i - 1].split(":")[0])
                    .append("\" to=\"").append(n[0]).append("\"/>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WorkflowProcess><Activities>" + a
            + "</Activities><Transitions>" + t + "</Transitions></WorkflowProcess>";
    }

    /**
     * The tests expect 1 when the drawing was turned into steps and -1 when the XML could not be
     * read.
     */
    static String draw(String key, String xml) throws Exception {
        return c.post(P, "method", "drawing", "name", key, "xml", xml);
    }

    @Test
    public void flowsAreSavedUpdatedReinitialisedAndDeleted() throws Exception {
        String a = uid("fa"), b = uid("fb");
        String ga = flow(a), gb = flow(b);
        // Saving key a a second time is refused.
        assertEquals(NO, c.post(F, "method", "saveflow", "ikey", a, "iname", "x", "iobj", obj));
        assertEquals("Default System", flows().get(b).getString("SURPORT"));
        // key of another flow refused; own key with a new memo saved
        assertEquals(NO, c.post(F, "method", "updateflow", "gid", ga, "ikey", b, "iname", "x"));
        assertEquals(OK, c.post(F, "method", "updateflow", "gid", ga, "ikey", a, "iname", "请假", "imemo", "备注"));
        JSONObject data = JSON.parseObject(c.get(F + "?method=editflow&id=" + ga)).getJSONObject("data");
        assertEquals("请假", data.getString("iname"));
        assertEquals("备注", data.getString("imemo"));
        assertEquals("IT单", data.getString("iobjname"));
        // exportflow writes a backup named key.data, which then shows up in the table backup list.
        assertEquals(OK, c.get(F + "?method=exportflow&id=" + ga));
        assertTrue(c.get("/system/table.do?method=backuplist").contains("\"" + a + ".data\""));
        // a flow without start and end steps cannot be reinitialised
        assertEquals("{success: false}", c.get(F + "?method=reinit&id=" + ga));
        assertEquals("1", draw(a, xml("1:START_NODE:开始", "2:END_NODE:结束")));
        assertEquals(OK, c.get(F + "?method=reinit&id=" + ga));
        // drawflow returns the stored drawing XML, which includes the start node's name.
        String file = c.get(F + "?method=drawflow&id=" + ga);
        assertTrue(file, file.contains("<WorkflowProcess>") && file.contains("name=\"开始\""));
        assertEquals(OK, c.get(F + "?method=deleteflow&gid=" + gb));
        // A deleted flow can no longer be opened for edit.
        assertEquals(NO, c.get(F + "?method=editflow&id=" + gb));
    }

    @Test
    public void stepsTransitionsAndHandlersAreManaged() throws Exception {
        String key = uid("fs"), gid = flow(key);
        assertEquals("1", draw(key, xml("1:START_NODE:开始", "2:NODE:审批", "3:END_NODE:结束")));
        Map<String, JSONObject> s = steps(gid);
        // s1 is the start step and s2 the approval step that the drawing places right after it.
        String s1 = s.get("开始").getString("S_ID"), s2 = s.get("审批").getString("S_ID");
        assertEquals(s2, trends(s1).getJSONObject(0).getString("S_ID"));
        // one condition row per pair: the second post updates it
        assertEquals(OK, c.post(F, "method", "updatebywhat", "fstepid", s1, "tstepid", s2, "bywhat", "a", "trendname", "送"));
        // The second updatebywhat on the same pair overwrites bywhat and trendname, leaving one
        // row whose YESORNO reads yes.
        assertEquals(OK, c.post(F, "method", "updatebywhat", "fstepid", s1, "tstepid", s2, "bywhat", "b", "trendname", "送审"));
        JSONArray t = trends(s1);
        assertEquals(1, t.size());
        assertEquals("b", t.getJSONObject(0).getString("BYWHAT"));
        assertEquals("送审", t.getJSONObject(0).getString("TRENDNAME"));
        assertEquals("yes", t.getJSONObject(0).getString("YESORNO"));
        assertTrue(c.get(F + "?method=editstep&id=" + s2).contains("value=\"审批\""));
        // updatestep renames the step and links it to the sampleOrder table view; the handler
        // lookup below shows both.
        assertEquals(OK, c.post(F, "method", "updatestep", "sid", s2, "iname", "经理审批", "isrolename", "经理",
                "S_TABLEVIEW", "sampleOrder"));
        assertTrue(c.get(F + "?method=editstate&gid=" + gid + "&sid=" + s2).contains("name=\"OBJ_TABLE_0\""));
        // countName 0 with the suffix _0 sends one handler row, which ties step s2 to the
        // sampleOrder table and item with handler type 1.
        assertEquals(OK, c.post(F, "method", "updatestate", "countName", "0", "S_ID_0", s2, "OBJ_TABLE_0", "sampleOrder",
                "OBJ_ITEM_0", "sampleOrder", "H_TYPE_0", "1"));
        String handle = c.get(F + "?method=findhandle&gid=" + gid + "&sid=" + s2);
        assertTrue(handle, handle.contains("经理审批") && handle.contains("sampleOrder 示例订单"));
        // a step delete removes its transitions; a non-numeric id is refused
        assertEquals(OK, c.post(F, "method", "deletestep", "id", s2, "name", "经理审批", "fname", key));
        // Start and end remain, and the start step keeps no transition because its only target was
        // deleted.
        assertEquals(2, steps(gid).size());
        assertEquals(0, trends(s1).size());
        // A non-numeric id gets result : -1.
        assertEquals("{success: false, result : -1}", c.post(F, "method", "deletestep", "id", "x"));
    }

    /** Number rules of the run by OBJ_ID, from every page of numberlist. */
    static Map<String, JSONObject> numbers(String run) throws Exception {
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        // Pages are stepped by 20, the page size this loop takes the server to use when no limit
        // is sent; for a totalCount of 45 it fetches starts 0, 20 and 40.
        int total = JSON.parseObject(c.get(F + "?method=numberlist")).getIntValue("totalCount");
        for (int start = 0; start < total; start += 20) {
            for (Map.Entry<String, JSONObject> e : rows("?method=numberlist&start=" + start, "numberList", "OBJ_ID").entrySet()) {
                // Only rules of this run are kept, since their OBJ_ID begins with run.
                if (e.getKey().startsWith(run)) {
                    m.put(e.getKey(), e.getValue());
                }
            }
        }
        return m;
    }

    @Test
    public void numberingRulesAndTemplatesAreManaged() throws Exception {
        String run = uid("g"), g1 = run + "a", g2 = run + "b";
        assertEquals(OK, c.post(F, "method", "savenumber", "objid", g1, "wobject", obj, "NUMBER_NAME", "办字"));
        assertEquals(OK, c.post(F, "method", "savenumber", "objid", g2, "wobject", obj, "NUMBER_NAME", "财字"));
        // A second rule for the same objid is refused.
        assertEquals(NO, c.post(F, "method", "savenumber", "objid", g1, "wobject", obj));
        Map<String, JSONObject> n = numbers(run);
        String p1 = n.get(g1).getString("PKID"), p2 = n.get(g2).getString("PKID");
        JSONObject data = JSON.parseObject(c.get(F + "?method=editnumber&id=" + p1)).getJSONObject("data");
        assertEquals("IT单", data.getString("wobjectName"));
        assertEquals(g1, data.getString("objid"));
        // another rule's department is refused, the rule's own is kept
        assertEquals(NO, c.post(F, "method", "updatenumber", "pkid", p1, "objid", g2, "wobject", obj));
        assertEquals(OK, c.post(F, "method", "updatenumber", "pkid", p1, "objid", g1, "wobject", obj, "NUMBER_NAME", "办字2"));
        assertEquals("办字2", numbers(run).get(g1).getString("NUMBER_NAME"));
        assertEquals(OK, c.get(F + "?method=deletenumber&id=" + p1));
        assertEquals(OK, c.get(F + "?method=deletenumber&id=" + p2));
        assertTrue(numbers(run).isEmpty());

        String key = uid("fd"), gid = flow(key);
        for (String name : new String[] {"甲" + run, "乙" + run}) {
            // Templates are inserted through the generic basework save, as a single row of table
            // WF_DOCTEMP.
            assertTrue(c.post("/system/basework/save.do", "tableNames", "WF_DOCTEMP", "handleTypes", "single",
                    "counterNames", "", "CG_ID", gid, "TEMP_NAME", name).contains("\"success\":true"));
        }
        // listed by name (flow ids come back after a delete, so older templates may share the flow id)
        String docs = c.get(F + "?method=doclist&fid=" + gid);
        // The check expects the template saved second to be listed before the one saved first.
        assertTrue(docs, docs.indexOf("\"乙" + run) >= 0 && docs.indexOf("\"乙" + run) < docs.indexOf("\"甲" + run));
    }

    @Test
    public void drawingIsEditedAndBuildsStepsAndTransitions() throws Exception {
        String key = uid("fp"), gid = flow(key);
        assertTrue(c.get(P + "?method=preplotter&type=drawing&id=" + key).contains("method=todo&amp;id=" + key + "&amp;type=drawing"));
        c.get(P + "?method=todo&type=drawing&id=" + key);
        assertEquals(302, c.status);
        assertTrue(c.location, c.location.endsWith("/XiorkFlow/demo/updateprocess.jsp?name=" + key));
        assertTrue(c.get("/XiorkFlow/demo/updateprocess.jsp?name=" + key).contains("&lt;WorkflowProcess&gt;"));
        String two = xml("1:START_NODE:起草", "2:END_NODE:归档");
        // updateprocess stores the drawing and answers a root Response with status 0.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><Response status=\"0\"/></root>",
                c.post(P, "method", "updateprocess", "name", key, "xml", two));
        assertTrue(c.get(P + "?method=getprocess&name=" + key).contains("name=\"归档\""));
        // a drawing with two steps becomes two rows, typed start and end, joined by one transition
        assertEquals("1", draw(key, two));
        Map<String, JSONObject> s = steps(gid);
        assertEquals(2, s.size());
        // The start node is stored with S_TYPE 0 and the end node with -1.
        assertEquals("0", s.get("起草").getString("S_TYPE"));
        assertEquals("-1", s.get("归档").getString("S_TYPE"));
        assertEquals(s.get("归档").getString("S_ID"), trends(s.get("起草").getString("S_ID")).getJSONObject(0).getString("S_ID"));
        // a broken drawing changes nothing
        assertEquals("-1", draw(key, "<WorkflowProcess><Activities>"));
        assertEquals(2, steps(gid).size());
        // redrawn: node 1 renamed in place, node 2 gone, node 3 new
        assertEquals("1", draw(key, xml("1:START_NODE:拟稿", "3:END_NODE:存档")));
        s = steps(gid);
        assertEquals(2, s.size());
        assertTrue(s.containsKey("拟稿") && s.containsKey("存档"));
        c.get(P + "?method=todo&type=viewing&id=" + key);
        assertTrue(c.location, c.location.endsWith("/XiorkFlow/demo/viewprocess.jsp?name=" + key));
        // viewprocess embeds the drawing in an attribute, so its quotes come back as &quot;.
        assertTrue(c.get("/XiorkFlow/demo/viewprocess.jsp?name=" + key).contains("name=&quot;存档&quot;"));
    }

    @Test
    public void copyKeepsStepsTransitionsAndHandlers() throws Exception {
        String key = uid("fc"), gid = flow(key), copy = uid("fk");
        assertEquals("1", draw(key, xml("1:START_NODE:开始", "2:END_NODE:结束")));
        String s1 = steps(gid).get("开始").getString("S_ID");
        // The role and group ids set on the start step are what the copy must carry over.
        assertEquals(OK, c.post(F, "method", "updatestep", "sid", s1, "isroleid", "r1", "isguid", "g1"));
        assertEquals(OK, c.post(F, "method", "copyflow", "ikey", copy, "iname", "副本", "iobj", obj, "icopyid", gid));
        // Copying again to the same key is refused.
        assertEquals(NO, c.post(F, "method", "copyflow", "ikey", copy, "iobj", obj, "icopyid", gid));
        // A source flow id of 0 gets result : -1.
        assertEquals("{success: false, result : -1}", c.post(F, "method", "copyflow", "ikey", uid("fk"), "iobj", obj, "icopyid", "0"));
        String cid = flows().get(copy).getString("CG_ID");
        // The copy is added to gids so the class cleanup deletes it too.
        gids.add(cid);
        Map<String, JSONObject> s = steps(cid);
        assertEquals(2, s.size());
        String c1 = s.get("开始").getString("S_ID");
        // The copy's start step leads to the copy's own end step, not to the original's.
        assertEquals(s.get("结束").getString("S_ID"), trends(c1).getJSONObject(0).getString("S_ID"));
        String page = c.get(F + "?method=editstep&id=" + c1);
        assertTrue(page, page.contains("name=\"isroleid\" value=\"r1\"") && page.contains("name=\"isguid\" value=\"g1\""));
        // the copy can be redrawn (its steps have no key yet)
        assertEquals("1", draw(copy, xml("1:START_NODE:开始", "2:END_NODE:完成")));
        assertTrue(steps(cid).containsKey("完成"));
    }
}
