/*
 * Reads and maintains workflow definitions stored in the WF_CATEGORY, WF_STEP, WF_TREND, WF_HANDLE
 * and WF_BYWHAT tables. It uses parameterized queries through trimmerI and raw SQL text or batches
 * through trimmer. getWFlowById is the central loader: it turns the category row and its active
 * steps into WFlowImpl, WStepImpl, WTrendImpl and WHandleImpl objects, and getWFlowByKey,
 * getStepByID, copy and synFromFlowDrawing all start from it. synFromFlowDrawing rewrites steps
 * and trends from a drawing's XML, while deleteFlow and deleteStep remove the rows of a flow or
 * step. deleteFlow, deleteStep, invalidateStep and validateStep pass their id through numericId
 * before placing it in SQL text, and static helpers build list URLs and in-memory steps without
 * touching the database.
 */
package jt.classic.system.workflow;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.table.TableDataBackupManager;
import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.workflow.impl.WFlowImpl;
import jt.classic.system.workflow.impl.WHandleImpl;
import jt.classic.system.workflow.impl.WStepImpl;
import jt.classic.system.workflow.impl.WTrendImpl;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.RandomUtil;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

/**
 * the Manager for workflow.
 */
public class WorkflowManager extends SimpleManager {

    /**
     * Hands the connection to SimpleManager; the conn used below by copy, synFromFlowDrawing,
     * export and the doc-template methods is the inherited one.
     */
    public WorkflowManager(Connection conn) {
        super(conn);
    }

    public WorkflowManager() {
    }

    /**
     * if contains workflow key ?
     * 
     * @param key
     * @return
     */
    public boolean containsKey(String key) {
        // Returns true when at least one WF_CATEGORY row has this key; the key is bound as a
        // parameter rather than concatenated.
        String sql = "SELECT * FROM WF_CATEGORY WHERE CG_KEY = ?";
        DataItemList dil = trimmerI.createDIL();
        dil.set(key);
        return trimmerI.haveMoreData(sql, dil);
    }

    /**
     * delete workflow.
     * 
     * @param gid
     *            the id of workflow
     */
    public void deleteFlow(String gid) throws WorkflowException {
        // The id is concatenated into every statement below, so it must first pass numericId,
        // which trims it and throws WorkflowException unless it is an optional minus sign followed
        // by digits.
        gid = numericId(gid);
        // the drawing is stored under the flow's key (WFlowPlotterAction.todo)
        Map flow = trimmerI.searchSingleData("SELECT CG_KEY FROM WF_CATEGORY WHERE CG_ID = ?", new Object[] {gid});
        // The key is read before any delete because the category row is gone once the batch runs;
        // flow stays null when no row matches, and the file name then falls back to the id.
        StringBuffer sql = new StringBuffer();

        // delete workflow trend
        sql.append("DELETE FROM WF_TREND WHERE S_ID IN (SELECT S_ID FROM WF_STEP WHERE CG_ID = " + gid + ");");
        // Trends are removed in both directions, edges leaving and edges entering the flow's
        // steps; like the handle delete that follows, these find their rows through a subquery on
        // WF_STEP, so they must run before the step rows are deleted.
        sql.append("DELETE FROM WF_TREND WHERE TREND_ID IN (SELECT S_ID FROM WF_STEP WHERE CG_ID = " + gid + ");");

        // delete workflow handles
        sql.append("DELETE FROM WF_HANDLE WHERE S_ID IN (SELECT S_ID FROM WF_STEP WHERE CG_ID = " + gid + ");");
        // delete workflow step
        sql.append("DELETE FROM WF_STEP WHERE CG_ID = " + gid + ";");
        // delete workflow.
        sql.append("DELETE FROM WF_CATEGORY WHERE CG_ID = " + gid + ";");
        // execute
        if (!trimmer.executeBatch(sql.toString())) {
            // A false result from executeBatch becomes a WorkflowException before the drawing file
            // is touched, so the XML stays on disk when the rows could not be removed.
            throw new WorkflowException("删除流程定义出现异常");
        }

        // The drawing is looked up at <XSYSTEM_REALPATH>/XiorkFlow/processes/<key>.xml; for key
        // leave that is .../XiorkFlow/processes/leave.xml.
        String realPath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
        File root = new File(realPath, "XiorkFlow");
        File processes = new File(root, "processes");
        File xmlfile = new File(processes, (flow == null ? gid : (String) flow.get("CG_KEY")) + ".xml");
        // The boolean from File.delete is ignored, so a missing file raises no error.
        xmlfile.delete();
    }


    /**
     * get workflow by id.
     * 
     * @param id
     *            the id of workflow
     * @return the workflow
     */
    public WFlow getWFlowById(String id) throws WorkflowException {
        // searchSingleData
        String sql = "SELECT * FROM WF_CATEGORY WHERE CG_ID = ?";
        // The same one-item parameter list holding the flow id is reused for both WF_STEP queries
        // further down, since each of them also binds only CG_ID.
        DataItemList dil = trimmerI.createDIL();
        dil.set(id);
        Map info = trimmerI.searchSingleData(sql, dil);
        WFlow flow = null;
        // With no matching row the method returns null rather than throwing; copy turns that null
        // into an exception, getWFlowByKey passes it on.
        if (info != null) {
            flow = new WFlowImpl();

            // WOBJData
            String okey = (String) info.get("OBJ_NAME");
            // The flow's work object is resolved from OBJ_NAME through the WObjectRegister
            // singleton; any lookup failure aborts the whole load with a WorkflowException.
            WObjectRegister register = WObjectRegister.getInstance();
            WObject obj = null;
            try {
                obj = register.findWObject(okey);
                info.put("OBJECT", obj);
            } catch (Exception ex) {
                throw new WorkflowException("get workflow object error.", ex);
            }
            // OPINION_TABLE is passed through StringTool.checkString and stored under
            // OPINIONTABLE, and the single work object is also stored as a one-element list under
            // OBJECTS, so the flow sees it under both OBJECT and OBJECTS.
            String opinionTable = StringTool.checkString(info.get("OPINION_TABLE"));
            info.put("OPINIONTABLE", opinionTable);
            List list = new ArrayList();
            list.add(obj);
            info.put("OBJECTS", list);

            // searchStepData
            sql = "SELECT * FROM WF_STEP WHERE CG_ID = ? ORDER BY S_NO ASC";
            // MAXSTEPNO counts all step rows of the flow whatever their S_STATUS, while STEPS
            // holds only rows with S_STATUS 0; with five rows of which one was set to -1 by
            // invalidateStep, MAXSTEPNO is "5" and four steps are built.
            List s = trimmerI.searchMultiData(sql, dil);
            info.put("MAXSTEPNO", String.valueOf(s.size()));

            sql = "SELECT * FROM WF_STEP WHERE CG_ID = ? AND S_STATUS = 0";
            List steps = trimmerI.searchMultiData(sql, dil);
            // Each step row is enriched in place with branches, predecessor ids, outgoing trends,
            // handles and table-view data, then replaced in the same list slot by a WStepImpl, so
            // STEPS ends up holding WStep objects, not maps.
            for (int i = 0; i < steps.size(); i++) {
                Map temp = (Map) steps.get(i);
                String sid = (String) temp.get("S_ID");

                // 搜索该步骤的分支
                sql = "SELECT * FROM WF_BYWHAT WHERE F_STEPID = ?";
                // Branch rows leaving this step are keyed by their target step id, T_STEPID.
                Map bywhatMap = trimmerI.searchSymmetricalMap(sql, "T_STEPID", new Object[] { sid });
                temp.put("bywhat", bywhatMap);

                // WStep lastid
                String[] lastid = getStepLastID(sid);
                // S_LASTID holds the ids of steps that have a trend into this one, or null when
                // none do, as for a step nothing leads to.
                temp.put("S_LASTID", lastid);

                // WTrend trend
                List trends = getStepTrend(sid);
                temp.put("TRENDS", trends);

                // WHandle handle
                List handles = getStepHandle(sid);
                temp.put("HANDLES", handles);
                
                // S_TABLEVIEW is a comma-separated list of table-view ids; for "a,b" each id is
                // looked up in TableViewCenter, only views that are found are kept, and unknown
                // ids are just reported on standard error.
                String tableView = StringTool.checkString(temp.get("S_TABLEVIEW"));
                if(!tableView.equals("")) {
                    //  tableView
                    Map allHandleTypeMap = new HashMap();
                    List<TableView> tableViewList = new ArrayList<TableView>();
                    String[] tableViewStr = tableView.split(",");
                    for (int j = 0; j < tableViewStr.length; j++) {
                        TableView tv = TableViewCenter.getInstance().getTableView(tableViewStr[j]);
                        if (tv != null) {
                            tableViewList.add(tv);
                            // HANDLESMAP (type, tableType);
                            String type = this.getStepTableViewHandle(sid, tableViewStr[j]);
                            Map tabelViewTypeMap = new HashMap();
                            tabelViewTypeMap.put("type", type);

                            Map tableTypeMap = this.getStepTableTableHandle(sid, tableViewStr[j], type);
                            tabelViewTypeMap.put("tableType", tableTypeMap);
                            allHandleTypeMap.put(tv.id(), tabelViewTypeMap);
                        } else {
                            System.err.println("step[" + sid + "]'s table-view is missing in flow[" + flow.ikey() + "].");
                        }
                    }
                    temp.put("tableView", tableViewList);
                    temp.put("HANDLESMAP", allHandleTypeMap);
                }

                // The step keeps a reference to the flow object, which is itself filled by reload
                // only after every step has been built.
                WStep step = new WStepImpl(flow);
                step.reload(temp);

                steps.set(i, step);
            }
            // STEPS must be in place before flow.reload, which receives the whole enriched info
            // map in a single call.
            info.put("STEPS", steps);

            // reload data
            flow.reload(info);
        }
        return flow;
    }

    /**
     * get workflow by key.
     * 
     * @param key
     *            the key of workflow
     * @return the workflow
     */
    public WFlow getWFlowByKey(String key) throws WorkflowException {
        // searchSingleData
        String sql = "SELECT CG_ID FROM WF_CATEGORY WHERE CG_KEY = ?";
        // Resolves the key to CG_ID and delegates to getWFlowById, so an unknown key yields null
        // without running the second query.
        Map info = trimmerI.searchSingleData(sql, new Object[] { key });
        WFlow flow = null;
        if (info != null) {
            String id = (String) info.get("CG_ID");
            flow = getWFlowById(id);
        }
        return flow;
    }

    /**
     * get one step.
     * 
     * @param id
     * @return the workflow step
     */
    public WStep getStepByID(String id) {
        WStep step = null;

        // searchSingleData
        String sql = "SELECT CG_ID FROM WF_STEP WHERE S_ID = ?";
        // A step is found only by loading its whole flow and picking the step from it; a
        // WorkflowException during that load is passed to ISystem.catchException and null is
        // returned, as it is for an unknown step id.
        Map info = trimmerI.searchSingleData(sql, new Object[] { id });
        if (info != null) {
            String gid = (String) info.get("CG_ID");

            try {
                WFlow flow = this.getWFlowById(gid);
                step = flow.istep(id);
            } catch (WorkflowException ex) {
                ISystem.catchException(this, ex);
            }
        }
        return step;
    }

    /**
     * sync from flow drawing xml.
     * 
     * @param key
     * @param xml
     * @throws WorkflowException
     */
    public void synFromFlowDrawing(String key, String xml) throws WorkflowException {
        // Every failure in the body, whether XML parsing, a bad step number, a database call or a
        // step still in use during the final deletions, leaves as a WorkflowException wrapping the
        // cause.
        try {
            SAXReader reader = new SAXReader();
            // These three settings stop the parser from resolving external general or parameter
            // entities and from loading an external DTD, so only the given string is read.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setEncoding("UTF-8");
            Document document = reader.read(new StringReader(xml));
            Element activities = document.getRootElement().element("Activities");
            // The flow is loaded before any change, so its step list reflects the database as it
            // was; the cleanup at the end uses that list to find steps the drawing no longer
            // contains.
            WFlow flow = this.getWFlowByKey(key);
            if (activities != null) {
                // newStepMap maps each drawing activity id, which is the step number as a string,
                // to the database step id, whether the step was updated or inserted; the
                // transitions and the final cleanup both depend on it.
                Map newStepMap = new HashMap();
                // insert or update from drawing.
                Iterator iter = activities.elementIterator("Activitie");
                if (iter != null) {
                    BaseworkUtil util = new BaseworkUtil();
                    while (iter.hasNext()) {
                        Element activitie = (Element) iter.next();
                        // The id attribute must parse as an int at the istepByNo call below,
                        // otherwise a NumberFormatException aborts the sync.
                        String stepno = StringTool.checkString(activitie.attributeValue("id"));
                        String steptype = StringTool.checkString(activitie.attributeValue("type"));
                        String stepname = StringTool.checkString(activitie.attributeValue("name"));
                        String xCoordinate = StringTool.checkString(activitie.attributeValue("xCoordinate"));
                        String yCoordinate = StringTool.checkString(activitie.attributeValue("yCoordinate"));
                        // Drawing node types become step types: START_NODE gives "0", END_NODE
                        // gives "-1", and any other value gives "1".
                        if (steptype.equals("START_NODE")) {
                            steptype = "0";
                        } else if (steptype.equals("END_NODE")) {
                            steptype = "-1";
                        } else {
                            steptype = "1";
                        }
                        SimpleBean sb = new SimpleBeanImpl();
                        WStep step = flow.istepByNo(Integer.parseInt(stepno));
                        // An existing step with the same number keeps its id and has only
                        // position, name, type and status rewritten; it gets a fresh 10-character
                        // random key only when its current key is empty.
                        if (step != null) {
                            // update
                            // get map stepid - xml no
                            String stepid = step.id();
                            newStepMap.put(stepno, stepid);
                            // update step
                            sb.getResource().put("xc", xCoordinate);
                            sb.getResource().put("yc", yCoordinate);
                            sb.getResource().put("iname", stepname);
                            sb.getResource().put("itype", steptype);
                            if (StringTool.checkString(step.ikey()).equals("")) {
                                sb.getResource().put("ikey", RandomUtil.getRandomString(10));
                            }
                            // fliters
                            sb.getResource().put("sid", stepid);
                            sb.getResource().put("istatus", "0");
                            // save automatic
                            util.manualUpdate("WF_STEP", sb, conn);

                            // delete old trend
                            String sql = "DELETE FROM WF_TREND WHERE S_ID = " + stepid;
                            // All trends into and out of the updated step are dropped here so that
                            // the Transitions section below recreates them exactly as drawn.
                            sql += ";DELETE FROM WF_TREND WHERE TREND_ID = " + stepid;
                            trimmer.executeBatch(sql);
                        } else {
                            // insert
                            sb.getResource().put("xc", xCoordinate);
                            sb.getResource().put("yc", yCoordinate);
                            // A new step also stores its number, a random 10-character key and
                            // irangetype "1", and is tied to the flow through gid; the generated
                            // S_ID comes back in the map returned by manualSave and is recorded
                            // against the drawing id.
                            sb.getResource().put("ino", stepno);
                            sb.getResource().put("iname", stepname);
                            sb.getResource().put("itype", steptype);
                            sb.getResource().put("ikey", RandomUtil.getRandomString(10));
                            sb.getResource().put("irangetype", "1");
                            // fliters
                            sb.getResource().put("gid", flow.id());
                            sb.getResource().put("istatus", "0");

                            // save automatic
                            Map result = util.manualSave("WF_STEP", sb, conn);
                            String _stepId = (String) result.get("S_ID");

                            newStepMap.put(stepno, _stepId);
                        }
                    }
                }

                // get trend
                Element transitions = document.getRootElement().element("Transitions");
                // Trends are inserted only after every activity has been processed, so both ends
                // of each transition can be looked up in newStepMap.
                if (transitions != null) {
                    iter = transitions.elementIterator("Transition");
                    if (iter != null) {
                        while (iter.hasNext()) {
                            Element transition = (Element) iter.next();
                            String tranName = StringTool.checkString(transition.attributeValue("name"));
                            String fromStepNo = StringTool.checkString(transition.attributeValue("from"));
                            String toStepNo = StringTool.checkString(transition.attributeValue("to"));

                            String fromStepId = (String) newStepMap.get(fromStepNo);
                            String toStepId = (String) newStepMap.get(toStepNo);
                            // Single quotes in the transition name are doubled before it is placed
                            // in the literal, so a name like Boss's is written as 'Boss''s'; the
                            // two step ids come from newStepMap.
                            String sql = "INSERT INTO WF_TREND (S_ID,TREND_ID,TREND_NAME) VALUES (" + fromStepId + ","
                                    + toStepId + ",'" + tranName.replace("'", "''") + "')";
                            // A failed insert stops the sync with a WorkflowException, which the
                            // outer catch then wraps once more.
                            if (!trimmer.execute(sql)) {
                                throw new WorkflowException(
                                        "synchronize workflow xml from drawing error, failure to insert workflow trend.");
                            }
                        }
                    }
                }
                
                // delete not exists step
                List steps = flow.isteps();
                // Any step of the previously loaded flow whose number has no activity in the
                // drawing is deleted; for steps 1, 2 and 4 against a drawing with ids 1, 2 and 3,
                // step 3 was inserted above and step 4 is deleted here. deleteStep refuses steps
                // referenced by WF_ACTIVITY, and that exception ends the loop.
                for(int i = 0; i < steps.size(); i++) {
                    WStep step = (WStep)steps.get(i);
                    if(!newStepMap.containsKey(String.valueOf(step.ino()))) {
                        this.deleteStep(step.id());
                    }
                }
            }
        } catch (Exception ex) {
            throw new WorkflowException("synchronize workflow xml from drawing error.", ex);
        }
    }

    /**
     * if exists step in flow ?
     * 
     * @param flowid
     * @param stepno
     * @return Ture or False
     */
    public boolean exitsStep(String flowid, String stepno) {
        // True when the flow already has a step with this number; both values are bound as
        // parameters.
        String sql = "SELECT * FROM WF_STEP WHERE CG_ID = ? AND S_NO = ?";
        DataItemList dil = trimmerI.createDIL();
        dil.set(flowid);
        dil.set(stepno);
        return trimmerI.haveMoreData(sql, dil);
    }

    /**
     * get Map step.
     * 
     * @param flowid
     * @param stepno
     * @return Map step
     */
    public Map getStepByNo(String flowid, String stepno) {
        // searchSingleData
        String sql = "SELECT * FROM WF_STEP WHERE CG_ID = ? AND S_NO = ?";
        return trimmerI.searchSingleData(sql, new Object[] { flowid, stepno });
    }

    /**
     * if exists trend ?
     * 
     * @param fromStepId
     * @param toStepId
     * @return Ture or False
     */
    public boolean exitsTrend(String fromStepId, String toStepId) {
        // Checks only for a direct trend from fromStepId to toStepId; the reverse direction is a
        // separate row.
        String sql = "SELECT * FROM WF_TREND WHERE S_ID = ? AND TREND_ID = ?";
        DataItemList dil = trimmerI.createDIL();
        dil.set(fromStepId);
        dil.set(toStepId);
        return trimmerI.haveMoreData(sql, dil);
    }

    /**
     * get Map Trend.
     * 
     * @param fromStepId
     * @param toStepId
     * @return Map trend.
     */
    public Map getTrend(String fromStepId, String toStepId) {
        // searchSingleData
        String sql = "SELECT * FROM WF_TREND WHERE S_ID = ? AND TREND_ID = ?";
        return trimmerI.searchSingleData(sql, new Object[] { fromStepId, toStepId });
    }

    /**
     * delete step.
     * 
     * @param id
     *            the id of step.
     * @throws WorkflowException
     */
    public void deleteStep(String id) throws WorkflowException {
        // if activitied
        String sql1 = "SELECT A_ID FROM WF_ACTIVITY WHERE S_ID = ?";
        // A step that any WF_ACTIVITY row refers to is not deleted; the method throws the "in
        // used" exception instead and leaves all its rows in place.
        DataItemList dil = trimmerI.createDIL();
        dil.set(id);
        if (!trimmerI.haveMoreData(sql1, dil)) {
            // numericId is applied only after the in-use check, because from here on the id is
            // concatenated into the delete statements.
            id = numericId(id);
            StringBuffer sql = new StringBuffer();

            // The step row, its outgoing and incoming trends and its handles go in one batch; each
            // statement matches on the id directly, so none relies on rows another one removes.
            sql.append("DELETE FROM WF_STEP WHERE S_ID =" + id);
            sql.append(";");
            sql.append("DELETE FROM WF_TREND WHERE S_ID = " + id);
            sql.append(";");
            sql.append("DELETE FROM WF_TREND WHERE TREND_ID = " + id);
            sql.append(";");
            sql.append("DELETE FROM WF_HANDLE WHERE S_ID = " + id);

            // exeucte
            if (!trimmer.executeBatch(sql.toString())) {
                throw new WorkflowException("delete workflow step['" + id + "'] error.");
            }
        } else {
            throw new WorkflowException("workflow step['" + id + "'] in used.");
        }
    }
    
    /**
     * invalidate step.
     * @param id 
     * @throws WorkflowException
     */
    public void invalidateStep(String id) throws WorkflowException {
        // Setting S_STATUS to -1 keeps the row, trends and handles but hides the step from
        // getWFlowById, which loads only steps with status 0; validateStep sets it back to 0.
        id = numericId(id);
        StringBuffer sql = new StringBuffer();

        sql.append("UPDATE WF_STEP SET S_STATUS = -1 WHERE S_ID =" + id);

        // exeucte
        if (!trimmer.executeBatch(sql.toString())) {
            throw new WorkflowException("invalidate workflow step['" + id + "'] error.");
        }
    }
    
    /**
     * validate step.
     * @param id
     * @throws WorkflowException
     */
    public void validateStep(String id) throws WorkflowException {
        id = numericId(id);
        StringBuffer sql = new StringBuffer();

        sql.append("UPDATE WF_STEP SET S_STATUS = 0 WHERE S_ID =" + id);

        // exeucte
        if (!trimmer.executeBatch(sql.toString())) {
            throw new WorkflowException("validate workflow step['" + id + "'] error.");
        }
    }

    /**
     * check that an id is a numeric value.
     * 
     * @param id
     * @return the trimmed id
     * @throws WorkflowException
     */
    private static String numericId(String id) throws WorkflowException {
        // Accepts an optional leading minus sign and one or more digits after trimming, so " 42 "
        // returns "42" while null, "" or "4a" throw WorkflowException.
        if (id == null || !id.trim().matches("-?\\d+")) {
            throw new WorkflowException("invalid id['" + id + "'].");
        }
        return id.trim();
    }

    /**
     * get the id of last step.
     * 
     * @param id
     *            the id of step
     * @return the id of last step
     */
    private String[] getStepLastID(String id) {
        // Returns null rather than an empty array when no trend points at this step; otherwise one
        // entry per incoming trend row, in query order.
        String[] lastid = null;
        String sql = "SELECT S_ID FROM WF_TREND WHERE TREND_ID = ?";
        List list = trimmerI.searchMultiData(sql, new Object[] { id });
        if (list != null && !list.isEmpty()) {
            lastid = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Map temp = (Map) list.get(i);
                lastid[i] = (String) temp.get("S_ID");
            }
        }
        return lastid;
    }

    /**
     * get step no.
     * 
     * @param id
     *            the id of step
     * @return the step no
     */
    private String getStepNO(String id) {
        // Falls back to "0" when no step has this id, so a trend whose target row is gone reports
        // T_NO "0".
        String no = "0";
        // searchSingleData
        String sql = "SELECT S_NO FROM WF_STEP WHERE S_ID = ?";
        Map info = trimmerI.searchSingleData(sql, new Object[] { id });
        if (info != null) {
            no = (String) info.get("S_NO");
        }
        return no;
    }

    /**
     * get trend of step.
     * 
     * @param sid
     *            the id of step
     * @return the trend of step
     */
    private List getStepTrend(String sid) {
        // searchMultiData
        String sql = "SELECT * FROM WF_TREND WHERE S_ID = ? ORDER BY TREND_SORT ASC";
        // Each trend row gets the step numbers of both ends added before it is turned into a
        // WTrendImpl; a trend from step id 12 with S_NO 2 to step id 15 with S_NO 3 carries S_NO
        // "2" and T_NO "3".
        List list = trimmerI.searchMultiData(sql, new Object[] { sid });
        for (int i = 0; i < list.size(); i++) {
            Map temp = (Map) list.get(i);
            // add sno
            String tid = (String) temp.get("TREND_ID");
            String sno = getStepNO(sid);
            String tno = getStepNO(tid);
            temp.put("S_NO", sno);
            temp.put("T_NO", tno);
            // reload data
            WTrend trend = new WTrendImpl();
            trend.reload(temp);

            list.set(i, trend);
        }
        return list;
    }

    /**
     * get handle person of step.
     * 
     * @param sid
     *            the id of step.
     * @return the handle person of step
     */
    private List getStepHandle(String sid) {
        // searchMultiData
        String sql = "SELECT * FROM WF_HANDLE WHERE S_ID = ?";
        // Rows are replaced in place by WHandleImpl objects; when the query returns no rows the
        // list is handed back as it came.
        List list = trimmerI.searchMultiData(sql, new Object[] { sid });
        if (list != null && !list.isEmpty()) {
            TableRegisterCenter.getInstance();
            for (int i = 0; i < list.size(); i++) {
                Map temp = (Map) list.get(i);

                WHandle handle = new WHandleImpl();
                handle.reload(temp);

                list.set(i, handle);
            }
        }
        return list;
    }

    /**
     * get the type of table-view.
     * 
     * @param sid
     */
    private String getStepTableViewHandle(String sid, String tableViewID) {
        // The view-level handle type sits in the row whose OBJ_TABLE and OBJ_ITEM both equal the
        // table-view id; "-1" is returned when the step has no such row.
        String sql = "SELECT H_TYPE FROM WF_HANDLE WHERE S_ID = ? AND OBJ_TABLE = ? AND OBJ_ITEM = ?";
        Map map = trimmerI.searchSingleData(sql, new Object[] { sid, tableViewID, tableViewID });
        String type = "-1";
        if (map != null) {
            type = (String) map.get("H_TYPE");
        }
        return type;
    }

    /**
     * get the data(Map)(tableName,type) of table.
     * 
     * @param sid
     */
    private Map getStepTableTableHandle(String sid, String tableViewID, String tableViewType) {
        // Per-table handle data is built only when the view's type is "1"; for any other type, or
        // when the view has no table rows, null is returned.
        String type = tableViewType;
        Map info = null;
        if (type.equals("1")) {
            String sql = "SELECT H_TYPE, OBJ_ITEM FROM WF_HANDLE WHERE S_ID = ? AND OBJ_TABLE = ? AND OBJ_ITEM <> ?";
            // Rows with OBJ_TABLE equal to the view id and a different OBJ_ITEM name the view's
            // tables; each one writes its H_TYPE under "type", so with several tables the map
            // keeps the type of the last row.
            List list = trimmerI.searchMultiData(sql, new Object[] { sid, tableViewID, tableViewID });
            if (list != null && !list.isEmpty()) {
                info = new HashMap();
                for (int i = 0; i < list.size(); i++) {
                    Map map = (Map) list.get(i);
                    String tableType = (String) map.get("H_TYPE");
                    String tableName = (String) map.get("OBJ_ITEM");
                    info.put("type", tableType);
                    // For a table of type "1" the same query runs one level down with the table
                    // name as OBJ_TABLE, and searchSymmetricalData turns its rows into a map from
                    // each OBJ_ITEM to its H_TYPE, stored under columnType.
                    if (tableType.equals("1")) {
                        sql = "SELECT H_TYPE, OBJ_ITEM FROM WF_HANDLE WHERE S_ID = ? AND OBJ_TABLE = ? AND OBJ_ITEM <> ?";
                        Map columnTypeMap = null;
                        columnTypeMap = trimmerI.searchSymmetricalData(sql, "OBJ_ITEM", "H_TYPE", new Object[] { sid,
                                tableName, tableName });
                        info.put("columnType", columnTypeMap);
                    }
                }
            }
        }
        return info;
    }

    /**
     * get numbers's names.
     * 
     * @param type
     *            number's type
     * @param objkey
     *            workflow's key
     * @return numbers
     */
    public List getNumberType(String type, String objkey) {
        // Lists number-type rows for one object type and work-object key, both bound as
        // parameters.
        String sql = "SELECT * FROM WF_NUMBER_TYPE WHERE OBJ_TYPE = ? AND WOBJECT = ?";
        DataItemList dil = trimmerI.createDIL();
        dil.set(type);
        dil.set(objkey);
        return trimmerI.searchMultiData(sql, dil);
    }

    /**
     * get default number by user & objkey.
     * 
     * @param user
     *            IUser
     * @param objkey
     *            WOBJECT's ikey
     * @return Map number
     */
    public Map getDefaultNumber4User(IUser user, String objkey) {
        // The comma-joined ids from igroupflumeid are tried from last to first and the first hit
        // wins: for "1,5,9" the query runs for 9, then 5, then 1, stopping at the first row with
        // OBJ_TYPE GROUP for this object key; null means none matched.
        String[] strs = user.igroupflumeid(",").split(",");
        Map info = null;
        for (int c = strs.length; c > 0; c--) {
            String gid = strs[c - 1];

            String sql = "SELECT * FROM WF_NUMBER_TYPE WHERE OBJ_TYPE = ? AND OBJ_ID = ? AND WOBJECT = ?";
            DataItemList dil = trimmerI.createDIL();
            dil.set("GROUP");
            dil.set(gid);
            dil.set(objkey);
            Map temp = trimmerI.searchSingleData(sql, dil);
            if (temp != null) {
                info = temp;
                break;
            }
        }
        return info;
    }

    /**
     * get all doctemp of workflow.
     * 
     * @param gid
     * @return doctemps
     */
    public List getDocTemp(String gid) {
        // Each template row gets ANNEXID set to the id of its first annex stored under WF_DOCTEMP;
        // rows with no annex are left without that key.
        String sql = "SELECT * FROM WF_DOCTEMP WHERE CG_ID = ? ORDER BY TEMP_NAME";
        List resultList = trimmerI.searchMultiData(sql, new Object[] { gid });
        if (resultList != null && !resultList.isEmpty()) {
            AnnexTool tool = new AnnexTool(conn);
            for (int i = 0; i < resultList.size(); i++) {
                Map info = (Map) resultList.get(i);
                String docid = (String) info.get("TEMP_ID");
                AnnexInfo[] annexs = tool.getAnnexs(docid, "WF_DOCTEMP");
                if (annexs != null && annexs.length > 0) {
                    info.put("ANNEXID", annexs[0].getID());
                }
            }
        }
        return resultList;
    }

    /**
     * get all docatemp of workflow which is used.
     * 
     * @param gid
     * @return doctemps
     */
    public Map getDocTempInUsed(String gid) {
        String sql = "SELECT * FROM WF_DOCTEMP WHERE CG_ID = ? AND TEMP_USED = 1 ORDER BY TEMP_NAME";
        DataItemList dil = trimmerI.createDIL();
        dil.set(gid);
        // Only templates with TEMP_USED = 1 are read, and the result is a map keyed by TEMP_TYPE
        // whose values are the row maps, each given ANNEXID the same way as in getDocTemp.
        Map map = trimmerI.searchSymmetricalMap(sql, "TEMP_TYPE", dil);
        if (!map.isEmpty()) {
            AnnexTool tool = new AnnexTool(conn);
            Iterator keys = map.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                Map info = (Map) map.get(key);
                String docid = (String) info.get("TEMP_ID");
                AnnexInfo[] annexs = tool.getAnnexs(docid, "WF_DOCTEMP");
                if (annexs != null && annexs.length > 0) {
                    info.put("ANNEXID", annexs[0].getID());
                }
            }
        }
        return map;
    }

    /**
     * get doctemp by type.
     * 
     * @param type
     *            the type of doctemp
     * @return doctemps
     */
    public List getDocTemp(int type, String gid) {
        // Rows with lower TEMP_USED values come first, then ties are sorted by name; ANNEXID is
        // added to each row as in the other template lookups.
        String sql = "SELECT * FROM WF_DOCTEMP WHERE TEMP_TYPE = ? AND CG_ID = ? ORDER BY TEMP_USED ASC, TEMP_NAME ASC";
        DataItemList dil = trimmerI.createDIL();
        dil.set(type);
        dil.set(gid);
        List list = trimmerI.searchMultiData(sql, dil);
        if (list != null && !list.isEmpty()) {
            AnnexTool tool = new AnnexTool(conn);
            for (int i = 0; i < list.size(); i++) {
                Map info = (Map) list.get(i);
                String docid = (String) info.get("TEMP_ID");
                AnnexInfo[] annexs = tool.getAnnexs(docid, "WF_DOCTEMP");
                if (annexs != null && annexs.length > 0) {
                    info.put("ANNEXID", annexs[0].getID());
                }
            }
        }
        return list;
    }

    /**
     * get all pending URL.
     * 
     * @return url
     */
    public static String getPendingURL(String key) {
        // The key must not be null. An empty key gives the generic pending list; otherwise, when
        // the work object has a pending view, the key-specific list is used, for key doc
        // "/flowlist.do?method=pendinglist&key=doc", else
        // "/flowlist.do?method=mypendinglist&key=doc".
        String url = "/flowlist.do?method=mypendinglist";
        if (!key.equals("")) {
            WObject obj = null;
            WObjectRegister register = WObjectRegister.getInstance();
            try {
                obj = register.findWObject(key);
            } catch (Exception ex) {
                // A failed lookup is only logged; obj stays null and the fallback URL with the key
                // appended is returned.
                ISystem.catchException(ex);
            }
            if (obj != null && !obj.iview4pending().equals("")) {
                url = "/flowlist.do?method=pendinglist&key=" + key;
            } else {
                url += "&key=" + key;
            }
        }
        return url;
    }

    /**
     * get all done URL.
     * 
     * @return url
     */
    public static String getDoneURL(String key) {
        // Same decision as getPendingURL, using the work object's done view to choose between
        // donelist and mydonelist.
        String url = "/flowlist.do?method=mydonelist";
        if (!key.equals("")) {
            WObject obj = null;
            WObjectRegister register = WObjectRegister.getInstance();
            try {
                obj = register.findWObject(key);
            } catch (Exception ex) {
                ISystem.catchException(ex);
            }
            if (obj != null && !obj.iview4done().equals("")) {
                url = "/flowlist.do?method=donelist&key=" + key;
            } else {
                url += "&key=" + key;
            }
        }
        return url;
    }

    /**
     * get all encyclic URL.
     * 
     * @return url
     */
    public static String getEncyclicURL(String key) {
        // Same decision as getPendingURL, using the work object's encyclic view to choose between
        // encycliclist and myencycliclist.
        String url = "/flowlist.do?method=myencycliclist";
        if (!key.equals("")) {
            WObject obj = null;
            WObjectRegister register = WObjectRegister.getInstance();
            try {
                obj = register.findWObject(key);
            } catch (Exception ex) {
                ISystem.catchException(ex);
            }
            if (obj != null && !obj.iview4encyclic().equals("")) {
                url = "/flowlist.do?method=encycliclist&key=" + key;
            } else {
                url += "&key=" + key;
            }
        }
        return url;
    }

    /**
     * get all cc URL.
     * 
     * @return url
     */
    public static String getCCURL(String key) {
        // Same decision as getPendingURL, using the work object's cc view to choose between cclist
        // and mycclist.
        String url = "/flowlist.do?method=mycclist";
        if (!key.equals("")) {
            WObject obj = null;
            WObjectRegister register = WObjectRegister.getInstance();
            try {
                obj = register.findWObject(key);
            } catch (Exception ex) {
                ISystem.catchException(ex);
            }
            if (obj != null && !obj.iview4cc().equals("")) {
                url = "/flowlist.do?method=cclist&key=" + key;
            } else {
                url += "&key=" + key;
            }
        }
        return url;
    }

    /**
     * get temp step.
     * 
     * @return temp step.
     */
    public static WStep getTempStep() {
        // Builds a step from fixed values, without reading or writing the database and without an
        // owning flow: empty S_ID, number "0", type "0", and "-1" for the S_CORR, S_CORRS,
        // S_INNER, S_PARA and value fields.
        Map info = new HashMap();
        info.put("S_ID", "");
        info.put("S_NAME", "");
        info.put("S_NO", "0");
        info.put("S_TYPE", "0");
        info.put("S_CORR", "-1");
        info.put("S_CORRS", "-1");
        info.put("S_INNER", "-1");
        info.put("S_PARA", "-1");
        info.put("S_CORRVALUE", "-1");
        info.put("S_CORRSVALUE", "-1");

        WStep step = new WStepImpl();
        step.reload(info);

        return step;
    }

    /**
     * get temp step.
     * 
     * @return temp step.
     */
    public static WStep getTempStep(WFlow flow, int inner) {
        // Unlike the no-argument version, this step belongs to the given flow, has S_ID "0" and
        // S_TYPE "1", and takes S_INNER from inner, so inner 2 gives "2".
        Map info = new HashMap();
        info.put("S_ID", "0");
        info.put("S_NAME", "");
        info.put("S_NO", "0");
        info.put("S_TYPE", "1");
        info.put("S_CORR", "-1");
        info.put("S_CORRS", "-1");
        info.put("S_INNER", String.valueOf(inner));
        info.put("S_PARA", "-1");
        info.put("S_CORRVALUE", "-1");
        info.put("S_CORRSVALUE", "-1");

        WStep step = new WStepImpl(flow);
        step.reload(info);

        return step;
    }

    /**
     * copy workflow.
     * 
     * @param name
     *            new flow's name.
     * @param key
     *            new flow's key.
     * @param object
     *            new flow's Wobject.
     * @param id
     *            source flow's id.
     */
    public void copy(String name, String key, String object, String id) throws WorkflowException {
        // The source is loaded through getWFlowById, so only its steps with S_STATUS 0 and their
        // trends are copied; a missing source stops the copy before anything is written.
        WFlow flow = this.getWFlowById(id);
        if (flow == null) {
            throw new WorkflowException("workflow[" + id + "] is not exits.");
        }
        // save workflow
        SimpleBean4Table sbt = new SimpleBean4TableImpl("WF_CATEGORY");
        // The new category gets only key, name and work object from the arguments; its generated
        // CG_ID is read from the map manualSave1 returns and becomes the gid of every copied step.
        sbt.getResource().put("ikey", key);
        sbt.getResource().put("iname", name);
        sbt.getResource().put("iobj", object);

        String fid = null;
        // insert
        BaseworkUtil util = new BaseworkUtil();
        try {
            Map info = util.manualSave1(sbt, conn);
            fid = (String) info.get("CG_ID");
        } catch (Exception ex) {
            throw new WorkflowException("copy workflow[" + id + "] error.", ex);
        }
        // copy steps
        List steps = flow.isteps();
        // Steps are saved in a first pass that records old step id to new step id in oldnewMap,
        // because a trend may point at a step later in the list, which must already have its new
        // id.
        if (steps != null && !steps.isEmpty()) {
            Map oldnewMap = new HashMap();
            for (int i = 0; i < steps.size(); i++) {
                WStep step = (WStep) steps.get(i);

                SimpleBean4Table stepSBT = new SimpleBean4TableImpl("WF_STEP");
                stepSBT.getResource().put("iname", step.iname());
                stepSBT.getResource().put("imemo", step.imemo());
                stepSBT.getResource().put("gid", fid);
                stepSBT.getResource().put("ino", step.ino());
                stepSBT.getResource().put("xc", step.ixCoordinate());
                stepSBT.getResource().put("yc", step.iyCoordinate());
                stepSBT.getResource().put("itype", step.itype());
                stepSBT.getResource().put("isroleid", step.iroleids());
                stepSBT.getResource().put("isrolename", step.irolenames());
                stepSBT.getResource().put("isguid", step.iguids());
                stepSBT.getResource().put("isguname", step.igunames());
                stepSBT.getResource().put("iscorr", step.iscorr());
                stepSBT.getResource().put("ipara", step.ipara());
                stepSBT.getResource().put("iparavalue", step.iparavalue());
                stepSBT.getResource().put("iinner", step.inner());
                stepSBT.getResource().put("itrans", step.itrans() ? "1" : "0");
                stepSBT.getResource().put("isenders", step.isenders());
                stepSBT.getResource().put("icc", step.icc());
                // S_RED is read straight from the step's resource map rather than through an
                // accessor.
                stepSBT.getResource().put("ired", step.getResource().get("S_RED"));
                stepSBT.getResource().put("iplugxml", step.iplugXML());
                stepSBT.getResource().put("istatus", step.istatus());

                String sid = null;
                try {
                    Map info = util.manualSave1(stepSBT, conn);
                    sid = (String) info.get("S_ID");
                } catch (Exception ex) {
                    throw new WorkflowException("copy workflow[" + id + "] step error.", ex);
                }

                oldnewMap.put(step.id(), sid);
            }

            // save new trend.
            for (int i = 0; i < steps.size(); i++) {
                WStep step = (WStep) steps.get(i);
                // Second pass: every trend is written with both ends translated through oldnewMap,
                // keeping its name, sort number and select flag, so the copy's edges link only the
                // copy's steps.
                List trends = step.itrend();
                if (trends != null && !trends.isEmpty()) {
                    for (int j = 0; j < trends.size(); j++) {
                        WTrend trend = (WTrend) trends.get(j);

                        SimpleBean4Table trendSBT = new SimpleBean4TableImpl("WF_TREND");
                        trendSBT.getResource().put("sid", oldnewMap.get(trend.istepid()));
                        trendSBT.getResource().put("tid", oldnewMap.get(trend.itrendid()));
                        trendSBT.getResource().put("tname", trend.itrendname());
                        trendSBT.getResource().put("tsort", trend.itrendno());
                        trendSBT.getResource().put("tselect", trend.iselect() ? "1" : "0");

                        try {
                            util.manualSave1(trendSBT, conn);
                        } catch (Exception ex) {
                            throw new WorkflowException("copy workflow[" + id + "] trend error.", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * export workflow.
     * 
     * @param id
     *            the id of workflow.
     */
    public void export(String id) throws WorkflowException {
        // flow
        String sql = "SELECT * FROM WF_CATEGORY WHERE CG_ID = ?";
        // Nothing is exported when the id has no category row; the method then simply returns.
        Map info = trimmerI.searchSingleData(sql, new Object[] { id });
        if (info != null) {
            String key = (String) info.get("CG_KEY");

            // create backup manager.
            TableDataBackupManager tdbm = new TableDataBackupManager(null);
            // The backup is named after the flow key, leave.data for key leave, and declares the
            // five tables whose rows follow, in the same order they are then passed to backup.
            String tablelist = "WF_CATEGORY,WF_STEP,WF_TREND,WF_BYWHAT,WF_HANDLE";
            try {
                tdbm.start(key + ".data", tablelist, "");
            } catch (ISystemException ex) {
                throw new WorkflowException("start export workflow(" + id + ") error", ex);
            }

            // export 
            List flowList = new ArrayList();
            flowList.add(info);
            // The category row is wrapped in a one-element list because backup takes a list of row
            // maps.
            tdbm.backup("WF_CATEGORY", flowList);

            // step
            sql = "SELECT * FROM WF_STEP WHERE CG_ID = ?";
            // Unlike getWFlowById, step rows are exported whatever their S_STATUS, and trends,
            // branches and handles are selected through subqueries on the flow's steps.
            List stepList = trimmerI.searchMultiData(sql, new Object[] { id });
            tdbm.backup("WF_STEP", stepList);

            // trend
            sql = "SELECT * FROM WF_TREND WHERE S_ID IN (SELECT S_ID FROM WF_STEP WHERE CG_ID = ?)";
            List trendList = trimmerI.searchMultiData(sql, new Object[] { id });
            tdbm.backup("WF_TREND", trendList);

            // bywhat.
            sql = "SELECT * FROM WF_BYWHAT WHERE F_STEPID IN (SELECT S_ID FROM WF_STEP WHERE CG_ID = ?)";
            List bywhatList = trimmerI.searchMultiData(sql, new Object[] { id });
            tdbm.backup("WF_BYWHAT", bywhatList);

            // HANDLE.
            sql = "SELECT * FROM WF_HANDLE WHERE S_ID IN (SELECT S_ID FROM WF_STEP WHERE CG_ID = ?)";
            List handleList = trimmerI.searchMultiData(sql, new Object[] { id });
            tdbm.backup("WF_HANDLE", handleList);

            // end
            try {
                // end runs last with the connection, after all five backup calls; a failure there
                // is rethrown as a WorkflowException.
                tdbm.end(conn);
            } catch (ISystemException ex) {
                throw new WorkflowException("end export workflow(" + id + ") error", ex);
            }
        }
    }
}
