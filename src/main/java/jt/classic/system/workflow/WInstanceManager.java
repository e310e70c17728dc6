/*
 * Loads, queries and removes workflow instances and their activities, stored in the WF_INSTANCE,
 * WF_ACTIVITY, WF_INSTANCE_OBJ, WF_ACTIVITY_OBJ and WF_NUMBER tables. Reading an instance builds a
 * map from its row and adds the flow, creator, unit, activities, first annex and in-use number.
 * That map is then handed to the implementation object's reload. Each activity is built the same
 * way, with its locker, executor and opinion row. Business data linked to instances and activities
 * is read and deleted through table views, keyed by the KEYVALUE and TABLEVIEW columns of the
 * *_OBJ tables. Deleting an instance removes its activities first, then its linked view data
 * unless the flow keeps data, and finally the instance row itself.
 */
package jt.classic.system.workflow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.group.IGroup;
import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;
import jt.classic.system.tableview.TableViewDataManager;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.utils.BaseworkHandleUtil;
import jt.classic.system.workflow.impl.WActivityImpl;
import jt.classic.system.workflow.impl.WExecutorImpl;
import jt.classic.system.workflow.impl.WInstanceImpl;
import jt.classic.system.workflow.impl.WNumberImpl;

import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

/**
 * Extends SimpleManager. The inherited trimmerI, trimmer and bwselectutil helpers run most
 * queries, and helpers created per call on conn run the rest.
 */
public class WInstanceManager extends SimpleManager {

    /**
     * Every manager, support center and data helper this class creates later is given this same
     * connection.
     */
    public WInstanceManager(Connection conn) {
        super(conn);
    }

    /**
     * 查询本流程的实例是否运行过.
     * @param flowid String
     * @return boolean
     */
    public boolean exitInstanceByFlowID(String flowid) {
        String sql = "SELECT INS_ID FROM WF_INSTANCE WHERE CG_ID = ?";
        return trimmerI.haveMoreData(sql, new Object[] {flowid});
    }
    
    /**
     * 查询本流程步骤是否有实例.
     * @param stepid String
     * @return boolean
     */
    public boolean exitInstanceByStepID(String stepid) {
        // Looks in WF_ACTIVITY rather than WF_INSTANCE, because only activity rows carry the step
        // id S_ID.
        String sql = "SELECT INS_ID FROM WF_ACTIVITY WHERE S_ID = ?";
        return trimmerI.haveMoreData(sql, new Object[] {stepid});
    }

    /**
     * 获取Instance的当前状态.
     * @param insId String
     * @return int: -999表示未找到实例
     */
    public int getInstanceState(String insId) {
        String sql = "SELECT INS_STATE FROM WF_INSTANCE WHERE INS_ID = ?";
        Map info = trimmerI.searchSingleData(sql, new Object[] {insId});
        int state = -999;
        if (info != null) {
            // The state is cast to String and parsed. A value that is not an integer makes
            // parseInt throw NumberFormatException instead of giving -999.
            state = Integer.parseInt( (String) info.get("INS_STATE"));
        }
        return state;
    }

    /**
     * 获取Activity的当前状态.
     * @param actId String
     * @return int: -999表示未找到活动
     */
    public int getActivityState(String actId) {
        String sql = "SELECT A_STATE FROM WF_ACTIVITY WHERE A_ID = ?";
        Map info = trimmerI.searchSingleData(sql, new Object[] {actId});
        int state = -999;
        if (info != null) {
            state = Integer.parseInt( (String) info.get("A_STATE"));
        }
        return state;
    }

    /**
     * Returns the WF_ACTIVITY row as searchSingleData gives it. Unlike getActivityByID, no
     * instance, executor or locker objects are attached.
     */
    public Map getActivityMap(String actId) {
        String sql = "SELECT * FROM WF_ACTIVITY WHERE A_ID = ?";
        Map info = trimmerI.searchSingleData(sql, new Object[] {actId});
        return info;
    }

    /**
     * 检查Activity是否具有本用户的锁定信息.
     * @param actId String
     * @param user IUser
     * @return boolean
     */
    public boolean checkActivityLocker(String actId, IUser user) {
    	// Both conditions must hold: A_LOCK must be 1 and A_LOCKID must equal the user's id. A
    	// matching A_LOCKID on an unlocked activity gives false.
    	String sql = "SELECT A_ID FROM WF_ACTIVITY WHERE A_ID = ? AND A_LOCKID = ? AND A_LOCK = 1";
    	boolean r = trimmerI.haveMoreData(sql, new Object[] {actId, user.id()});
        return r;
    }

    /**
     * 根据实例主键获得实例对象.
     * @param id String
     * @throws WorkflowException
     * @return WInstance
     */
    public WInstance getInstanceByID(String id) throws WorkflowException {
        // The row is joined with ISYS_POST on INS_CPOSTID, so the post columns also reach reload.
        // The method returns null when the INS_ID is unknown.
        WInstance ins = null;
        String sql = "SELECT * FROM WF_INSTANCE LEFT JOIN ISYS_POST ON WF_INSTANCE.INS_CPOSTID = ISYS_POST.PID WHERE INS_ID = ?";
        Map info = trimmerI.searchSingleData(sql, new Object[] {id});
        if (info != null) {
            // The instance object is created before its activities so that each WActivity can
            // receive a reference to it. Its own fields are filled only by reload at the end, once
            // the map is complete.
            ins = new WInstanceImpl();
            String gid = (String) info.get("CG_ID");
            // The flow is loaded through a new WorkflowManager on the same connection and stored
            // under WFLOW. Its object's support supplies the user and group lookups below.
            WorkflowManager manager = new WorkflowManager(this.conn);
            WFlow flow = manager.getWFlowById(gid);
            info.put("WFLOW", flow);

            WSupport support = flow.iobject().isupport();
            WSupportUGCenter supportCenter = null;
            try {
                supportCenter = support.iusergroupcenter();
                String creatorid = (String) info.get("INS_CREATORID");
                IUser creator = null;
                supportCenter.setConnection(this.conn);
                creator = supportCenter.getUserById(creatorid);
                String unitid = (String) info.get("INS_CUNITID");
                IGroup unit = null;
                supportCenter.setConnection(this.conn);
                unit = supportCenter.getGroupById(unitid);
                info.put("INS_CREATOR", creator);
                info.put("INS_CUNIT", unit);
            }
            catch (Exception ex) {
                // Lookup failures for the creator or unit are passed to ISystem.catchException,
                // not thrown. The instance still loads, but INS_CREATOR and INS_CUNIT are then
                // left out of the map.
                ISystem.catchException(this, ex);
            }
            finally {
                // Cleaning happens only when the support center uses a data source other than the
                // default. It runs whether or not the lookups failed.
                if(supportCenter != null && !supportCenter.datasourceIsDefault()) {
                    supportCenter.clean();
                }
            }

            // Activities are ordered by A_ID ascending. Each row map in the list is replaced in
            // place by its WActivity, so ACTIVITYLIST holds activity objects rather than rows.
            sql = "SELECT A_ID FROM WF_ACTIVITY WHERE INS_ID = ?" +
                  " ORDER BY A_ID ASC";
            List list = trimmerI.searchMultiData(sql, new Object[] {id});
            for (int i = 0; i < list.size(); i++) {
                String aid = (String) ( (Map) list.get(i)).get("A_ID");
                // Calls the private overload with the flow already loaded, so no further flow
                // lookup is made per activity.
                WActivity activity = this.getActivityByID(aid, ins, flow);
                list.set(i, activity);
            }
            info.put("ACTIVITYLIST", list);

            AnnexTool tool = new AnnexTool(this.conn);
            // Only the first annex stored for the instance under WF_INSTANCE is kept, as DOC. With
            // no annex the key is left out.
            AnnexInfo[] temp = tool.getAnnexs(id, "WF_INSTANCE");
            if(temp != null && temp.length > 0)
                info.put("DOC", temp[0]);
            
            // Only the number row flagged ONUSE = 1 is loaded. The WNumber receives that row plus
            // NUMBERMAP, built from the PKID and NUMBER_NAME columns of WF_NUMBER_TYPE, and
            // OBJKEY, the flow object's key.
            sql = "SELECT * FROM WF_NUMBER WHERE INS_ID = ? AND ONUSE = 1";
            Map numberinfo = trimmerI.searchSingleData(sql, new Object[] {id});
            if(numberinfo != null) {
            	sql = "SELECT * FROM WF_NUMBER_TYPE";
            	Map m = trimmer.searchSymmetricalData(sql, "PKID", "NUMBER_NAME");
            	numberinfo.put("NUMBERMAP", m);
            	
            	numberinfo.put("OBJKEY", flow.iobject().ikey());
            	WNumber num = new WNumberImpl();
            	num.reload(numberinfo);
            	info.put("NUMBER", num);
            }
            
            // reload receives the complete map, including WFLOW, ACTIVITYLIST, DOC and NUMBER
            // where present.
            ins.reload(info);
        }
        return ins;
    }

    /**
     * 根据物件数据获得Ins.
     * @param tableName String
     * @param pkId String
     * @throws WorkflowException
     * @return WInstance
     */
    public WInstance getInstanceByObjectData(String tableName, String pkId) throws
            WorkflowException {
        // The table must be registered with TableRegisterCenter, or a WorkflowException is thrown.
        // The query then uses the registered table's own name, so the stored TABLENAME has to
        // equal getName().
        Table table = TableRegisterCenter.getInstance().findTable(tableName);
        if (table == null) {
            throw new WorkflowException(
                    "can't get activity from object data, object-table is null.");
        }

        String sql =
                "SELECT WF_INSTANCE_OBJ.INS_ID FROM WF_INSTANCE_OBJ WHERE WF_INSTANCE_OBJ.TABLENAME = ? AND WF_INSTANCE_OBJ.KEYVALUE = ?";
        Map info = trimmerI.searchSingleData(sql,
                                             new Object[] {table.getName(), pkId});
        
        WInstance instance = null;
        if (info != null) {
            String insId = (String) info.get("INS_ID");
            // The linked instance is loaded in full through getInstanceByID. The result is null
            // when no WF_INSTANCE_OBJ row links the record.
            instance = this.getInstanceByID(insId);
        }
        return instance;
    }
    
	/**
	 * Does the same lookup as getInstanceByObjectData but returns only the INS_ID string, which
	 * skips the full instance load. It returns null when no link row exists and throws when the
	 * table is not registered.
	 */
	public String getInstanceIDByObjectData(String tableName, String pkId)
			throws WorkflowException {
        Table table = TableRegisterCenter.getInstance().findTable(tableName);
        if (table == null) {
            throw new WorkflowException(
                    "can't get activity from object data, object-table is null.");
        }

        String sql =
                "SELECT WF_INSTANCE_OBJ.INS_ID FROM WF_INSTANCE_OBJ WHERE WF_INSTANCE_OBJ.TABLENAME = ? AND WF_INSTANCE_OBJ.KEYVALUE = ?";
        Map info = trimmerI.searchSingleData(sql,
                                             new Object[] {table.getName(), pkId});
        
        String insId = null;
        if (info != null) {
            insId = (String) info.get("INS_ID");
        }
        return insId;
	}    

    /**
     * Builds the activity within the given instance's flow and registers it on the instance with
     * loadActivity. Unlike the other lookups, it throws rather than returning null when the
     * activity row is missing.
     */
    public WActivity getActivityByID(String id, WInstance instance) throws
            WorkflowException {
        WActivity activity = this.getActivityByID(id, instance,
                                                  instance.iflow());
        if (activity == null) {
            throw new WorkflowException("not found activity(" + id + ")");
        }
        instance.loadActivity(activity);
        return activity;
    }

    /**
     * 根据Activity的id获得Activity.
     * 此方法的效率较差.
     * @param id String
     * @throws WorkflowException
     * @return WActivity
     */
    public WActivity getActivityByID(String id) throws WorkflowException {
        // Works in two steps. The instance id is read from the activity row, then the whole
        // instance, with every one of its activities, is loaded by getInstanceByID, and the
        // activity is picked from it with iactivity(id). Returns null when no activity has the id.
        WActivity activity = null;
        String sql = "SELECT INS_ID FROM WF_ACTIVITY WHERE A_ID = ?";
        // Here the parameter is passed through a DataItemList instead of an Object array.
        DataItemList dil = this.trimmerI.createDIL();
        dil.set(id);
        Map info = this.trimmerI.searchSingleData(sql, dil);
        if (info != null) {
            String insid = (String) info.get("INS_ID");
            WInstance ins = this.getInstanceByID(insid);

            activity = ins.iactivity(id);
        }
        return activity;
    }

	/**
	 * 获取指定步骤的Activity.
	 * @param id String 物件唯一标示
	 * @param object String 物件关键字
	 * @param tableView String 视图ID
	 * @param stepKey String 步骤KEY
	 * @throws WorkflowException
	 * @return WActivity
	 */
	public WActivity getActivityByDice(String id, String object,
			String tableView, String stepKey) throws WorkflowException {
		WActivity activity = null;
		// The instance is found by object key, view id and record key in WF_INSTANCE_OBJ. Only the
		// row searchSingleData returns is used, and the method returns null when there is none.
		String sql = "SELECT INS_ID FROM WF_INSTANCE_OBJ WHERE OBJ_KEY = ? " +
				"AND TABLEVIEW = ? AND KEYVALUE = ?";
		Map info = this.trimmerI.searchSingleData(sql, new Object[] {object,
															tableView, id});
		if (info != null) {
			String insid = (String) info.get("INS_ID");
			WInstance ins = this.getInstanceByID(insid);
			// An unknown step key throws. A known step with no activities yields null.
			WStep step = ins.iflow().istepK(stepKey);
			if(step == null)
				throw new WorkflowException("workflow-step(" +stepKey+ ") not found.");

			List<WActivity> list = ins.iactivity(step);
			// The last element of the step's activity list is returned, so when a step ran several
			// times, the last entry in that list wins.
			if(list != null && !list.isEmpty())
				activity = list.get(list.size() - 1);
		}
		return activity;
	}

    private WActivity getActivityByID(String id, WInstance ins, WFlow flow) throws
            WorkflowException {
        // The activity map starts as the WF_ACTIVITY row. INSTANCE, LOCKER, EXECUTOR and, when the
        // flow has an opinion table, OPINION are added to it before reload.
        WActivity activity = null;
        String sql = "SELECT * FROM WF_ACTIVITY WHERE A_ID = ?";
        Map info = this.trimmerI.searchSingleData(sql, new Object[] {id});
        if (info != null) {
            activity = new WActivityImpl();
            info.put("INSTANCE", ins);

            String lastid = (String) info.get("A_LASTID");
            String lockerid = (String) info.get("A_LOCKID");
            IUser locker = null;

            WSupport support = flow.iobject().isupport();
            WSupportUGCenter supportCenter = null;
            try {
                supportCenter = support.iusergroupcenter();
                supportCenter.setConnection(this.conn);
                // An empty A_LOCKID means there is no locker, and LOCKER is then left out. A null
                // A_LOCKID makes equals throw NullPointerException, which the catch below rewraps
                // as WorkflowException.
                if (!lockerid.equals("")) {
                    locker = supportCenter.getUserById(lockerid);
                    info.put("LOCKER", locker);
                }

                // The executor is built from this same row map, and that call also adds USER and
                // GROUP to it before EXECUTOR is set.
                WExecutor executor = this.getExecutorByActivityID(info,
                        supportCenter);
                info.put("EXECUTOR", executor);
            }
            catch (Exception ex) {
                // Unlike getInstanceByID, any lookup failure here aborts the load with a
                // WorkflowException that names the activity id.
                throw new WorkflowException("get activity[" + id + "] error.",
                                            ex);
            }
            finally {
                if(supportCenter != null && !supportCenter.datasourceIsDefault()) {
                    supportCenter.clean();
                }
            }
            
            // The opinion row is attached only when the flow names an opinion table. An empty name
            // skips the query, and OPINION stays absent.
            if(!flow.iopinionTable().equals("")) {
                String opinionSQL = "SELECT * FROM WF_ACTIVITY_OBJ WHERE A_ID = ?";
                Map opinionInfo = trimmerI.searchSingleData(opinionSQL, new Object[]{id});
                info.put("OPINION", opinionInfo);
            }

            activity.reload(info);
        }
        return activity;
    }

    /**
     * Resolves USER_ID and UNIT_ID from the activity row into user and group objects and writes
     * them back into that same map, so the caller's activity map also carries USER and GROUP. The
     * connection is set on the support center before each lookup. Each failure is rethrown with
     * the activity id, and a null map gives null.
     */
    private WExecutor getExecutorByActivityID(Map info, WSupportUGCenter supportCenter) throws
            WorkflowException {
        WExecutor executor = null;
        if (info != null) {
            executor = new WExecutorImpl();
            String uid = (String) info.get("USER_ID");
            IUser user = null;
            try {
                supportCenter.setConnection(this.conn);
                user = supportCenter.getUserById(uid);
            }
            catch (Exception ex) {
                throw new WorkflowException(
                        "get executor by activity[" + info.get("A_ID") +
                        "] error.", ex);
            }
            String gid = (String) info.get("UNIT_ID");
            IGroup group = null;
            try {
                supportCenter.setConnection(this.conn);
                group = supportCenter.getGroupById(gid);
            }
            catch (Exception ex) {
                throw new WorkflowException(
                        "get executor unit by activity[" + info.get("A_ID") +
                        "] error.", ex);
            }

            info.put("USER", user);
            info.put("GROUP", group);
            // The executor is reloaded with the whole activity row, not just the user and group
            // entries.
            executor.reload(info);
        }
        return executor;
    }

    /**
     * 获取活动内容.
     * @param aid String
     * @return Map
     */
    public Map getActivityContent(String aid) {
        // Returns null when the activity has no WF_ACTIVITY_OBJ rows. Otherwise it returns a map
        // from table name to a list of record maps; for example, two rows for table T give {T:
        // [record1, record2]}.
        String sql = "SELECT * FROM WF_ACTIVITY_OBJ WHERE A_ID = ?";
        List list = this.trimmerI.searchMultiData(sql, new Object[] {aid});
        Map result = null;
        if (!list.isEmpty()) {
            result = new HashMap();
            TableRegisterCenter center = TableRegisterCenter.getInstance();
            for (int i = 0; i < list.size(); i++) {
                Map temp = (Map) list.get(i);
                String tname = (String) temp.get("TABLENAME");
                String tkvalue = (String) temp.get("KEYVALUE");

                Table table = center.findTable(tname);
                // Rows whose table has no primary key are skipped, so the map can be empty even
                // when rows exist.
                if (table.hasPrimaryKey()) {
                    Map content = this.bwselectutil.selectSingleData(tname,
                            tkvalue);
                    if (content != null) {
                        if (result.containsKey(tname)) {
                            ( (List) result.get(tname)).add(content);
                        }
                        else {
                            List l = new ArrayList();
                            l.add(content);
                            result.put(tname, l);
                        }
                    }
                    else {
                        // A missing record is reported through ISystem.catchException and skipped
                        // rather than thrown, so the remaining rows are still collected.
                        ISystem.catchException(
                                new WorkflowException(
                                        "Workflow Activity['" + aid +
                                        "'] Content is Null -> [" + sql + "]"));
                    }
                }
            }
            return result;
        }
        return result;
    }
    
	/**
	 * 获取活动意见内容.
	 * @param aid String
	 * @throws WorkflowException 
	 * @return Map
	 */
	public Map getActivityOpinionContent(String aid) throws WorkflowException {
		// Only the row searchSingleData returns is used: its TABLEVIEW names the view, and its
		// KEYVALUE is the primary record whose view data is returned. With no row the result is
		// null, while an unregistered view or a failed read throws.
		String opinionSQL = "SELECT * FROM WF_ACTIVITY_OBJ WHERE A_ID = ?";
		Map opinionInfo = trimmerI.searchSingleData(opinionSQL, new Object[] {aid});
        Map tableViewData = null;
        if(opinionInfo != null) {
        	String tableViewName = (String)opinionInfo.get("TABLEVIEW");
        	TableView tableView = TableViewCenter.getInstance().getTableView(tableViewName);
        	if(tableView == null)
        		throw new WorkflowException("workflow opinion-table-view(" +tableViewName+ ") is still missing.");
        	
        	String pkId = (String)opinionInfo.get("KEYVALUE");
        	TableViewDataManager tvdm = new TableViewDataManager(conn);
        	try {
				tableViewData = tvdm.getTableViewDataByPrimaryTableID(tableView, pkId, null);
			} catch (ISystemException ex) {
				throw new WorkflowException("get workflow activity(" +aid+ ") opinion error.", ex);
			}
        }
		
		return tableViewData;
	}

	/**
	 * 根据匹配关键字获得当前流程最后一次处理的意见内容.
	 * 
	 * 匹配关键字为意见数据的字段名,多个以逗号分隔,传入空字符串时不进行匹配.
	 * 此方法同样会查询出未结束的物件意见,
	 * 此意见内容有可能为当前处理人所填写意见.
	 * 
	 * @param insId String
	 * @param matchKey String
	 * @param matchValue String
	 * @param matchMode String 匹配类型(and/or)
	 * @throws WorkflowException
	 * @return Map
	 */
	public Map getLastOpinionContent(String insId, String matchKey, 
								String matchValue, String matchMode) throws WorkflowException {
		String matchKey_ = StringTool.checkString(matchKey);
		String matchValue_ = StringTool.checkString(matchValue);
		// The match mode defaults to "and" and is lowercased. Any value other than "and" or "or"
		// becomes "and", so "OR" means or and "xor" means and.
		String matchMode_ = StringTool.defaultForEmpty(matchMode, "and").toLowerCase();
		if(!matchMode_.equals("and") && !matchMode_.equals("or"))
			matchMode_ = "and";
		// Keys and values are paired by position after splitting on commas. For example, keys
		// "A,B" with values "1,2" test A against "1" and B against "2".
		String[] matchKeyString_ = matchKey_.split(",");
		String[] matchValueString_ = matchValue_.split(",");
        
        Map returnMap = null;
        // With no match key, the newest opinion row by A_ID descending is returned as is, with its
        // activity id added under ACTIVITY_ID.
        if(matchKey_.equals("")) {
            String sql = "SELECT KEYVALUE, TABLEVIEW, A_ID FROM WF_ACTIVITY_OBJ WHERE INS_ID = ? ORDER BY A_ID DESC";
            DataTrimmerI dtl = new DataTrimmerI(conn);
            Map info = dtl.searchSingleData(sql, new Object[]{insId});
            if(info != null) {
            	String pkId = (String)info.get("KEYVALUE");
                String tableViewID = (String)info.get("TABLEVIEW");
                String actId = (String)info.get("A_ID");

                TableViewDataManager manager = new TableViewDataManager(conn);
                TableView tableView = TableViewCenter.getInstance().getTableView(tableViewID);
                try {
					returnMap = manager.getTableViewDataByPrimaryTableID(tableView, pkId, null);
					if(returnMap != null)
						returnMap.put("ACTIVITY_ID", actId);
				} catch (ISystemException ex) {
					throw new WorkflowException("get instance(" +insId+ ") last opinion error.", ex);
				}
            }
        }else {
			// The key and value counts must agree. For example, keys "A,B" with value "1" give 2
			// against 1, so nothing is queried and the method returns null.
			if(matchKeyString_.length > 0 && (matchKeyString_.length == matchValueString_.length)) {
				String sql = "SELECT KEYVALUE, TABLEVIEW, A_ID FROM WF_ACTIVITY_OBJ WHERE INS_ID = ? ORDER BY A_ID DESC";

				DataTrimmerI dtl = new DataTrimmerI(conn);
				List list = dtl.searchMultiData(sql, new Object[]{insId});
				if(list != null && !list.isEmpty()) {
					boolean isok = false;
					// Rows are checked newest first. The loop stops at the first row whose view
					// data passes the matching, and that map, with ACTIVITY_ID added, is the
					// result.
					for (int i = 0; i < list.size() && !isok; i++) {
						Map info = (Map)list.get(i);
						String pkId = (String)info.get("KEYVALUE");
						String tableViewID = (String)info.get("TABLEVIEW");
						String actId = (String)info.get("A_ID");
	                    
	                    TableViewDataManager manager = new TableViewDataManager(conn);
	                    TableView tableView = TableViewCenter.getInstance().getTableView(tableViewID);
						try {
							returnMap = manager.getTableViewDataByPrimaryTableID(tableView, pkId, null);
							// A row without view data is skipped, and returnMap stays null for it.
							if(returnMap == null)
								continue;
							
							boolean allisok = true;
							// Each key/value pair is compared in order. An empty key is skipped,
							// and a key missing from the data sets the result to false, ending the
							// check in "and" mode and moving on in "or" mode. In "and" mode the
							// first mismatch ends the check with false; in
							// "or" mode the first match ends it with true. Otherwise the result is
							// that of the last pair checked. For example, with keys A,B in "or"
							// mode, a mismatch on A followed by a match on B gives true; in "and"
							// mode, a match on A followed by a mismatch on B gives false.
							for (int j = 0; j < matchKeyString_.length; j++) {
								if(matchKeyString_[j].equals(""))
									continue;
								
								if(!returnMap.containsKey(matchKeyString_[j])) {
									allisok = false;
									if(matchMode_.equals("and"))
										break;
									continue;
								}
								// Values are compared with equals against the split strings, so a
								// stored value that is not an equal String counts as a mismatch.
								if(!returnMap.get(matchKeyString_[j]).equals(matchValueString_[j])) {
									allisok = false;
									if(!matchMode_.equals("and"))
										continue;
									else
										break;
								}else 
								if(returnMap.get(matchKeyString_[j]).equals(matchValueString_[j])) {
									allisok = true;
									if(!matchMode_.equals("or"))
										continue;
									else
										break;
								}
							}
							
							// A row that fails sets returnMap back to null, so the method returns
							// null when no row passes.
							isok = allisok;
							if(isok) {
								returnMap.put("ACTIVITY_ID", actId);
								break;
							}
							else
								returnMap = null;
	                    } catch (ISystemException ex) {
							throw new WorkflowException("get instance(" +insId+ ") last opinion error.", ex);
						}
					}
				}
			}
        }
		
		return returnMap;
	}

    /**
     * 获取实例内容.
     * @param insId String
     * @return Map
     */
    public Map getInstanceContent(String insId) throws WorkflowException {
        // Builds one entry per linked table view, keyed by view id and filled by the two-argument
        // overload. The result is null when the instance has no WF_INSTANCE_OBJ rows, and an
        // unregistered view id gives a null view, which that overload rejects with
        // WorkflowException.
        String sql =
                "SELECT TABLEVIEW FROM WF_INSTANCE_OBJ WHERE INS_ID = ?";
        List list = this.trimmerI.searchMultiData(sql, new Object[] {insId});
        Map result = null;
        if (!list.isEmpty()) {
            result = new HashMap();
            for (int i = 0; i < list.size(); i++) {
                Map temp = (Map) list.get(i);
                String tvName = (String) temp.get("TABLEVIEW");
                TableView tableView = TableViewCenter.getInstance().getTableView(tvName);
                Map tableViewMap = this.getInstanceContent(insId, tableView);
                result.put(tvName, tableViewMap);
            }
            return result;
        }
        return result;
    }

    /**
     * 获取活动内容.
     * @param aid String
     * @param tableView TableView
     * @return Map
     */
    public Map getActivityContent(String aid, TableView tableView) {
        // The record key is looked up by activity id, primary table name and view id. Both a
        // missing link row and a failed read give null instead of throwing: the first is printed
        // to standard error and the second is passed to ISystem.catchException.
        Table primaryTable = tableView.iprimarytable();
        String sql =
                "SELECT KEYVALUE FROM WF_ACTIVITY_OBJ WHERE A_ID = ? " +
                " AND TABLENAME = ? AND TABLEVIEW = ?";
        Map primaryInfo = this.trimmerI.searchSingleData(sql,
                new Object[] {aid, primaryTable.getName(),
                tableView.id()});
        String pkvalue = null;
        Map result = null;
        if(primaryInfo != null) {
    		pkvalue = (String) primaryInfo.get("KEYVALUE");
    		TableViewDataManager tvdm = new TableViewDataManager(this.conn);
    		try {
    			result = tvdm.getTableViewDataByPrimaryTableID(tableView, pkvalue, null);
    		}catch(ISystemException ex) {
    			ISystem.catchException(
    					"get workflow activity(" +aid+ ") content error.", ex);
    		}
        }else {
        	System.err.println("flow activity [" +aid+ "] content is incomplete.");
        }

        return result;
    }

    /**
     * 获取实例内容.
     * @param insId String
     * @param tableView TableView
     * @throws WorkflowException
     * @return Map
     */
    public Map getInstanceContent(String insId, TableView tableView) throws WorkflowException {
    	if(tableView == null)
    		throw new WorkflowException("get instance(" +insId+ ") content error, table-view is null.");
    		
        // Does the same lookup as the activity version but keyed by INS_ID. Here a read failure is
        // rethrown, while a missing link row still gives null.
        Table primaryTable = tableView.iprimarytable();
        String sql =
                "SELECT KEYVALUE FROM WF_INSTANCE_OBJ WHERE INS_ID = ? " +
                " AND TABLENAME = ? AND TABLEVIEW = ?";
        Map primaryInfo = this.trimmerI.searchSingleData(sql,
                new Object[] {insId, primaryTable.getName(),
                tableView.id()});
        Map result = null;
        String pkvalue = null;
        if(primaryInfo != null) {
            pkvalue = (String) primaryInfo.get("KEYVALUE");
            TableViewDataManager tvdm = new TableViewDataManager(this.conn);
            try {
                result = tvdm.getTableViewDataByPrimaryTableID(tableView, pkvalue, null);
            }catch(ISystemException e) {
            	throw new WorkflowException("get workflow instance(" +insId+ ") content error.", e);
            }
        }
        return result;
    }
    
    /**
     * 获得实例在物件主表上的主键值.
     * 
     * @param insId String
     * @param tableView TableView
     * @throws WorkflowException
     * @return String
     */
    public String getInstanceRelationObject(String insId, TableView tableView) throws WorkflowException {
    	// Unlike getInstanceContent, a missing link row is an error here: the method either
    	// returns the key or throws.
    	if(tableView == null)
    		throw new WorkflowException("get instance(" +insId+ ") relation error, table-view is null.");
        
    	Table primaryTable = tableView.iprimarytable();
        String sql =
                "SELECT KEYVALUE FROM WF_INSTANCE_OBJ WHERE INS_ID = ? " +
                " AND TABLENAME = ? AND TABLEVIEW = ?";
        Map primaryInfo = this.trimmerI.searchSingleData(sql,
                new Object[] {insId, primaryTable.getName(),
                tableView.id()});
        String pkvalue = null;
        if(primaryInfo != null) {
            pkvalue = (String) primaryInfo.get("KEYVALUE");
            return pkvalue;
        }else {
        	throw new WorkflowException("workflow instance [" +insId+ "] relation is incomplete.");
        }
    }
    
	/**
	 * 获得实例在物件主表上的主键值.
	 * 
	 * @param insId String
	 * @param tableViewID String
	 * @throws WorkflowException
	 * @return String
	 */
	public String getInstanceRelationObject(String insId, String tableViewID) throws WorkflowException {
		// Resolves the view id through TableViewCenter, then does the same lookup as the TableView
		// overload.
		TableView tableView = TableViewCenter.getInstance().getTableView(tableViewID);
		if(tableView == null)
			throw new WorkflowException("get instance(" + insId
					+ ") relation error, table-view is null.");

		Table primaryTable = tableView.iprimarytable();
		String sql = "SELECT KEYVALUE FROM WF_INSTANCE_OBJ WHERE INS_ID = ? "
				+ " AND TABLENAME = ? AND TABLEVIEW = ?";
		Map primaryInfo = this.trimmerI.searchSingleData(sql, new Object[] {
				insId, primaryTable.getName(), tableView.id() });
		String pkvalue = null;
		if (primaryInfo != null) {
			pkvalue = (String) primaryInfo.get("KEYVALUE");
			return pkvalue;
		} else {
			throw new WorkflowException("workflow instance [" + insId
					+ "] relation is incomplete.");
		}
	}
    
	/**
	 * 归档实例.
	 * 
	 * @param insid String 实例ID
	 * @param user IUser 操作者
	 * @throws WorkflowException
	 */
	public void pigeonholeInstance(String insid, IUser user) throws WorkflowException {
		// Archiving only sets INS_STATE to 2; activities and linked data are left unchanged. A
		// false result from execute throws.
		String sql = "UPDATE WF_INSTANCE SET INS_STATE = 2 WHERE INS_ID = ?";
		DataItemList dil = this.trimmerI.createDIL();
		dil.set(insid);
		if(!trimmerI.execute(sql, dil))
			throw new WorkflowException("pigeonhole workflow instance error.");
	}	

    /**
     * 删除实例.
     * 
     * 此方法会删除实例的所有活动及流程相关表的记录.
     * 流程未配置保留数据时,同时删除活动物件及实例物件的数据.
     * 
     * @param instance WInstance
     * @param user IUser 操作者
     * @throws WorkflowException
     */
    public void deleteInstance(WInstance instance, IUser user) throws
            WorkflowException {
        // The steps run in order: activities and their data first, then the instance's own linked
        // view data, then the instance row. A failure at any step throws, and this method does not
        // undo the steps already done.
        List actList = instance.iactivitylist();
        for (int j = 0; j < actList.size(); j++) {
            WActivity act = (WActivity) actList.get(j);
            this.deleteActivity(act, user);
        }
        
        // Linked view data is deleted only when the flow does not keep data.
        if (!instance.iflow().keepData()) {
            String sql = "SELECT * FROM WF_INSTANCE_OBJ WHERE INS_ID = ?";
            TableViewDataManager tdvm = new TableViewDataManager(this.conn);
            List list = this.trimmerI.searchMultiData(sql,
                    new Object[] {instance.id()});
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size();) {
                    Map map = (Map) list.get(i);
                    String keyValue = (String) map.get("KEYVALUE");
                    String tableViewID = (String) map.get("TABLEVIEW");
                    TableView tableView = TableViewCenter.getInstance().getTableView(tableViewID);
                    try {
                        tdvm.deleteTableViewData(tableView, keyValue, null);
                        // The index advances only after a successful delete. A failure leaves the
                        // loop by throwing, so no row is retried.
                        i++;
                    }
                    catch (ISystemException e) {
                        throw new WorkflowException("delete instance(" +
                                instance.id() + ") table-view data error.", e);
                    }
                }
            }
        }

        try {
            BaseworkHandleUtil bhu = new BaseworkHandleUtil();
            // uprootedDelete receives the WF_INSTANCE table and the instance id with this
            // connection. Any exception it raises is wrapped with the instance id.
            bhu.uprootedDelete("WF_INSTANCE", instance.id(), this.conn, null);
        }
        catch (Exception ex) {
            throw new WorkflowException("delete instance(" + instance.id() +
                                        ") error.", ex);
        }
    }

    /**
     * 绑定前台办理生成的意见物件到指定的活动对象上.
     * @param actId String
     * @param opinionKeyValue String 意见物件主键值
     * @throws WorkflowException
     */
    public void bindActivityOpinion(String actId, String opinionKeyValue) throws WorkflowException {
        // Uses the one-argument getActivityByID, which loads the whole instance to reach the
        // activity.
        WActivity activity = this.getActivityByID(actId);
        String insId = activity.instance().id();
        String objectKey = activity.instance().iflow().iobject().ikey();
        // The opinion view comes from the activity's step. A missing view throws before anything
        // is written.
        String opinionTableViewID = activity.istep().iopinionView();
        TableView tableView = TableViewCenter.getInstance().getTableView(opinionTableViewID);
        if(tableView == null)
            throw new WorkflowException("workflow opinion-table-view(" +opinionTableViewID+ ") is still missing.");

        Table primaryTable = tableView.iprimarytable();
        String sql = "SELECT A_ID FROM WF_ACTIVITY_OBJ WHERE " +
                     "TABLENAME = ? AND KEYVALUE = ? AND TABLEVIEW = ? AND A_ID = ? AND INS_ID = ?";
        DataTrimmerI dtl = new DataTrimmerI(this.conn);
        // The insert happens only when no identical link row exists, so repeated calls with the
        // same key add nothing.
        if(!dtl.haveMoreData(sql, new Object[]{primaryTable.getName(), opinionKeyValue, opinionTableViewID, actId, insId})) {
            sql = "INSERT INTO WF_ACTIVITY_OBJ (A_ID,INS_ID,OBJ_KEY,TABLEVIEW,TABLENAME,KEYVALUE) VALUES (?,?,?,?,?,?)";

            try {
                DataTrimmerI trimmer = new DataTrimmerI(this.conn);
                if(!trimmer.execute(sql, new Object[]{actId, insId, objectKey, opinionTableViewID, primaryTable.getName(), opinionKeyValue}))
                    throw new WorkflowException("save workflow opinion error.");
            }catch(Exception ex) {
                // The WorkflowException thrown inside the try is also caught here and wrapped
                // again, so callers always get this message with the first exception as its cause.
                throw new WorkflowException("save workflow opinion error.", ex);
            }
        }
    }

    private void deleteActivity(WActivity activity, IUser user) throws
            WorkflowException {
        // View data is removed only when the flow does not keep data. Each row the query returns
        // has its record deleted through its table view.
        if (!activity.instance().iflow().keepData()) {
            String sql = "SELECT * FROM WF_ACTIVITY_OBJ WHERE INS_ID = ?";
            TableViewDataManager tdvm = new TableViewDataManager(this.conn);
            List list = this.trimmerI.searchMultiData(sql,
                    new Object[] {activity.instance().id()});
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size();) {
                    Map map = (Map) list.get(i);
                    String actId = (String) map.get("A_ID");
                    String keyValue = (String) map.get("KEYVALUE");
                    String tableViewID = (String) map.get("TABLEVIEW");
                    TableView tableView = TableViewCenter.getInstance().getTableView(tableViewID);
                    try {
                        tdvm.deleteTableViewData(tableView, keyValue, null);
                        i++;
                    }catch(ISystemException e) {
                        throw new WorkflowException("delete activity(" +actId+ ") table-view data error.", e);
                    }
                }
            }
        }

        // Both deletes, for the activity row and its WF_ACTIVITY_OBJ link rows, are sent as one
        // semicolon-separated batch string. A false result throws.
        StringBuffer sqlString = new StringBuffer();
        sqlString.append(";");
        sqlString.append("DELETE FROM WF_ACTIVITY WHERE A_ID = " +
                         activity.id());
        sqlString.append(";");
        sqlString.append("DELETE FROM WF_ACTIVITY_OBJ WHERE A_ID = " +
                         activity.id());
        if(!this.trimmer.executeBatch(sqlString.toString()))
        	throw new WorkflowException("delete activity error.");
    }

    /**
     * 获得返回的用户和机构.
     * @param theStep WStep
     * @param nextStep WStep
     * @param activity WActivity
     * @throws WorkflowException
     * @return Object[]
     */
	public Object[] getResponseStepUSERGROUP(WStep theStep, WStep nextStep, WActivity activity)
			throws WorkflowException {
		// Always returns a two-element array holding the user of the last activity of the target
		// step and that user's group. Both are null when the step has no activity.
		Object[] object = new Object[2];

		// The target step key is the value iYNResponse gives for nextStep's id, falling back to
		// nextStep's own key when that value is empty. For example, with no configured response,
		// nextStep itself is the target.
		String ynResponseStepKey = StringTool.defaultForEmpty(theStep
				.iYNResponse(nextStep.id()), nextStep.ikey());
		if (!ynResponseStepKey.equals("")) {
			WStep ynResponseStep = theStep.iflow().istepK(ynResponseStepKey);
			// An unknown key throws rather than returning an empty result.
			if (ynResponseStep == null)
				throw new WorkflowException("response-step(" + ynResponseStepKey
						+ ") is null, can't do back-operation.");

			List<WActivity> lastActivityList = activity.instance().iactivity(ynResponseStep);
			if (!lastActivityList.isEmpty()) {
				WActivity backAct = lastActivityList.get(lastActivityList.size() - 1);
				object[0] = backAct.iexecutor().iuser();
				// The group is the user's igroup, not the executor's own group, and it is null
				// when the executor has no user.
				object[1] = (backAct.iexecutor().iuser() != null ? backAct.iexecutor().iuser().igroup() : null);
			}
		}
		return object;
	}
		
	/**
	 * Gives the same result shape as getResponseStepUSERGROUP, but for the given step directly.
	 * The last activity of backStep supplies the user and that user's group, and both are null
	 * when the step has no activity.
	 */
	public Object[] getBackStepUSERGROUP(WStep backStep, WInstance instance) throws WorkflowException {
		Object[] object = new Object[2];
		
		List<WActivity> lastActivityList = instance.iactivity(backStep); 
		if (!lastActivityList.isEmpty()) {
			WActivity backAct = lastActivityList.get(lastActivityList.size() - 1);
			object[0] = backAct.iexecutor().iuser();
			object[1] = (backAct.iexecutor().iuser() != null ? backAct.iexecutor().iuser().igroup() : null);
		}
		return object;
	}
}
