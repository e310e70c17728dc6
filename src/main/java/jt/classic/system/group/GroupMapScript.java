/*
 * Keeps one shared in-memory cache of group tree scripts. For each cached group id, getGroupMap
 * asks GroupManager for twenty variants of the tree script and stores them under the ALL_ and
 * NOROOT_ keys, while updateMap holds a per-group flag: "0" once built and "1" after setUpdate.
 * Callers read a variant with getGroupMapScript. A group that is not cached itself is served by
 * searching the root group's cached JSON for that group's node, so initAllGroupMapScript or
 * reloadAllGroupMapScript must run first. Every public instance method synchronizes on the single
 * instance from getInstance, so builds and reads never interleave.
 */
package jt.classic.system.group;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMapScript {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	public static final String ALL_GROUP = "ALL_GROUP";
	public static final String ALL_GROUPUSER = "ALL_GROUPUSER";
	public static final String ALL_GROUPUSER_WITHPARTTIME = "ALL_GROUPUSER_WITHPARTTIME";
	public static final String ALL_GROUP_CHECK = "ALL_GROUP_CHECK";
	public static final String ALL_GROUPUSER_CHECKGROUP = "ALL_GROUPUSER_CHECKGROUP";
	public static final String ALL_GROUPUSER_CHECKUSER = "ALL_GROUPUSER_CHECKUSER";
	public static final String ALL_GROUPUSER_CHECKALL = "ALL_GROUPUSER_CHECKALL";
	public static final String ALL_GROUPUSER_WITHPARTTIME_CHECKGROUP = "ALL_GROUPUSER_WITHPARTTIME_CHECKGROUP";
	public static final String ALL_GROUPUSER_WITHPARTTIME_CHECKUSER = "ALL_GROUPUSER_WITHPARTTIME_CHECKUSER";
	public static final String ALL_GROUPUSER_WITHPARTTIME_CHECKALL = "ALL_GROUPUSER_WITHPARTTIME_CHECKALL";

	public static final String NOROOT_GROUP = "NOROOT_GROUP";
	public static final String NOROOT_GROUPUSER = "NOROOT_GROUPUSER";
	public static final String NOROOT_GROUPUSER_WITHPARTTIME = "NOROOT_GROUPUSER_WITHPARTTIME";
	public static final String NOROOT_GROUP_CHECK = "NOROOT_GROUP_CHECK";
	public static final String NOROOT_GROUPUSER_CHECKGROUP = "NOROOT_GROUPUSER_CHECKGROUP";
	public static final String NOROOT_GROUPUSER_CHECKUSER = "NOROOT_GROUPUSER_CHECKUSER";
	public static final String NOROOT_GROUPUSER_CHECKALL = "NOROOT_GROUPUSER_CHECKALL";
	public static final String NOROOT_GROUPUSER_WITHPARTTIME_CHECKGROUP = "NOROOT_GROUPUSER_WITHPARTTIME_CHECKGROUP";
	public static final String NOROOT_GROUPUSER_WITHPARTTIME_CHECKUSER = "NOROOT_GROUPUSER_WITHPARTTIME_CHECKUSER";
	public static final String NOROOT_GROUPUSER_WITHPARTTIME_CHECKALL = "NOROOT_GROUPUSER_WITHPARTTIME_CHECKALL";
	
	private static GroupMapScript mgs = null;
	
	/**
	 * Maps a group id to a map from variant key (ALL_GROUP and the rest) to the script string
	 * built for that variant.
	 */
	private Map GroupScriptMap = new HashMap ();
	/**
	 * Maps a group id to "0" (built) or "1" (flagged by setUpdate); setDone removes the entry
	 * outright, so hasUpdate reports only ids still marked "1".
	 */
	private Map updateMap = new HashMap ();
	
	private GroupMapScript () {}
	
	/**
	 * Creates the single instance lazily; synchronizing on the class keeps concurrent first calls
	 * from creating two instances.
	 */
	public synchronized static GroupMapScript getInstance () {
		if (mgs == null)
			mgs = new GroupMapScript ();
		return mgs;
	}
	
	/**
	 * Unlike initAllGroupMapScript, this empties both maps first, so afterwards only the root
	 * group is cached and any per-group entries must be rebuilt with initGroupMapScript.
	 */
	public synchronized void reloadAllGroupMapScript (Connection conn) {
		GroupScriptMap.clear();
		updateMap.clear();
		GroupManager manager = new GroupManager (conn);
		IGroup group = GroupManager.getRootGroup();
		Map groupMap = getGroupMap (manager, group);
		GroupScriptMap.put (group.id(), groupMap);
		updateMap.put (group.id(), "0");
		group.hasChildren();
	}
	
	public synchronized void initAllGroupMapScript (Connection conn) {
		GroupManager manager = new GroupManager (conn);
		IGroup group = GroupManager.getRootGroup();
		Map groupMap = getGroupMap (manager, group);
		GroupScriptMap.put (group.id(), groupMap);
		updateMap.put (group.id(), "0");
		group.hasChildren();
	}
	
	/**
	 * Caches this group, then recurses depth-first through the groups returned by findChildGroup;
	 * a null or empty child list ends that branch.
	 */
	private void initGroupScriptMap (IGroup group, GroupManager manager) {
		Map groupMap = getGroupMap (manager, group);
		GroupScriptMap.put (group.id(), groupMap);
		updateMap.put (group.id(), "0");
		if (group.hasChildren()) {
			List list = manager.findChildGroup(group.id());
			if (list == null || list.isEmpty())
				return ;
			for (int i=0; i<list.size(); i++) {
				IGroup g = (IGroup)list.get(i);
				initGroupScriptMap (g, manager);
			}
		}
	}
	
	/**
	 * Caches one group's variants under the caller's groupId and resets its flag to "0";
	 * getGroupById must find the group, because its result is dereferenced straight away.
	 */
	public synchronized void initGroupMapScript (Connection conn, String groupId) {
		GroupManager manager = new GroupManager (conn);
		IGroup group = manager.getGroupById(groupId);
		Map groupMap = getGroupMap (manager, group);
		GroupScriptMap.put (groupId, groupMap);
		updateMap.put (groupId, "0");
		group.iparendid().equals("0");
	}
	
	/**
	 * The five flags follow the key names: the first is true for GROUPUSER keys, the second for
	 * WITHPARTTIME, the third for ALL_ rather than NOROOT_, the fourth for CHECK, CHECKGROUP and
	 * CHECKALL, and the fifth for CHECKUSER and CHECKALL. For example, NOROOT_GROUPUSER_CHECKUSER
	 * is built with (true, false, false, false, true).
	 */
	private synchronized Map getGroupMap (GroupManager manager, IGroup group) {
		Map groupMap = new HashMap ();
		groupMap.put (ALL_GROUP, manager.getGroupTreeScript (group, false, false, true, false, false));
		logger.info("system message: "+ALL_GROUP+" script script OK.");
		groupMap.put (ALL_GROUPUSER, manager.getGroupTreeScript (group, true, false, true, false, false));
		logger.info("system message: "+ALL_GROUPUSER+" script OK.");
		groupMap.put (ALL_GROUPUSER_WITHPARTTIME, manager.getGroupTreeScript (group, true, true, true, false, false));
		logger.info("system message: "+ALL_GROUPUSER_WITHPARTTIME+" script OK.");
		groupMap.put (ALL_GROUP_CHECK, manager.getGroupTreeScript (group, false, false, true, true, false));
		logger.info("system message: "+ALL_GROUP_CHECK+" script OK.");
		groupMap.put (ALL_GROUPUSER_CHECKGROUP, manager.getGroupTreeScript (group, true, false, true, true, false));
		logger.info("system message: "+ALL_GROUPUSER_CHECKGROUP+" script OK.");
		groupMap.put (ALL_GROUPUSER_CHECKUSER, manager.getGroupTreeScript (group, true, false, true, false, true));
		logger.info("system message: "+ALL_GROUPUSER_CHECKUSER+" script OK.");
		groupMap.put (ALL_GROUPUSER_CHECKALL, manager.getGroupTreeScript (group, true, false, true, true, true));
		logger.info("system message: "+ALL_GROUPUSER_CHECKALL+" script OK.");
		groupMap.put (ALL_GROUPUSER_WITHPARTTIME_CHECKGROUP, manager.getGroupTreeScript (group, true, true, true, true, false));
		logger.info("system message: "+ALL_GROUPUSER_WITHPARTTIME_CHECKGROUP+" script OK.");
		groupMap.put (ALL_GROUPUSER_WITHPARTTIME_CHECKUSER, manager.getGroupTreeScript (group, true, true, true, false, true));
		logger.info("system message: "+ALL_GROUPUSER_WITHPARTTIME_CHECKUSER+" script OK.");
		groupMap.put (ALL_GROUPUSER_WITHPARTTIME_CHECKALL, manager.getGroupTreeScript (group, true, true, true, true, true));
		logger.info("system message: "+ALL_GROUPUSER_WITHPARTTIME_CHECKALL+" script OK.");
		groupMap.put (NOROOT_GROUP, manager.getGroupTreeScript (group, false, false, false, false, false));
		logger.info("system message: "+NOROOT_GROUP+" script OK.");
		groupMap.put (NOROOT_GROUPUSER, manager.getGroupTreeScript (group, true, false, false, false, false));
		logger.info("system message: "+NOROOT_GROUPUSER+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_WITHPARTTIME, manager.getGroupTreeScript (group, true, true, false, false, false));
		logger.info("system message: "+NOROOT_GROUPUSER_WITHPARTTIME+" script OK.");
		groupMap.put (NOROOT_GROUP_CHECK, manager.getGroupTreeScript (group, false, false, false, true, false));
		logger.info("system message: "+NOROOT_GROUP_CHECK+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_CHECKGROUP, manager.getGroupTreeScript (group, true, false, false, true, false));
		logger.info("system message: "+NOROOT_GROUPUSER_CHECKGROUP+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_CHECKUSER, manager.getGroupTreeScript (group, true, false, false, false, true));
		logger.info("system message: "+NOROOT_GROUPUSER_CHECKUSER+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_CHECKALL, manager.getGroupTreeScript (group, true, false, false, true, true));
		logger.info("system message: "+NOROOT_GROUPUSER_CHECKALL+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_WITHPARTTIME_CHECKGROUP, manager.getGroupTreeScript (group, true, true, false, true, false));
		logger.info("system message: "+NOROOT_GROUPUSER_WITHPARTTIME_CHECKGROUP+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_WITHPARTTIME_CHECKUSER, manager.getGroupTreeScript (group, true, true, false, false, true));
		logger.info("system message: "+NOROOT_GROUPUSER_WITHPARTTIME_CHECKUSER+" script OK.");
		groupMap.put (NOROOT_GROUPUSER_WITHPARTTIME_CHECKALL, manager.getGroupTreeScript (group, true, true, false, true, true));
		logger.info("system message: "+NOROOT_GROUPUSER_WITHPARTTIME_CHECKALL+" script OK.");
		
		return groupMap;
	}
	
	/**
	 * Marks a group for rebuild; this also works for an id that is not yet cached, which then
	 * shows up in hasUpdate.
	 */
	public synchronized void setUpdate (String groupId) {
		updateMap.put (groupId, "1");
	}
	
	public synchronized void setDone (String groupId) {
		updateMap.remove(groupId);
	}
	
	public synchronized void removeScript (String groupId) {
		GroupScriptMap.remove(groupId);
	}
	
	/**
	 * Collects the ids whose flag is "1", that is, groups marked by setUpdate and not yet rebuilt
	 * or cleared with setDone.
	 */
	public synchronized List hasUpdate () {
		List list = new ArrayList ();
		Iterator iter = updateMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			if (updateMap.get(key).equals("1"))
				list.add(key);
		}
		return list;
	}
	
	public synchronized String getGroupMapScript (String groupId, String type) {
	    StringBuffer script = new StringBuffer ();
	    // A cached group returns its stored variant directly, so type should be one of the key
	    // constants.
	    if (GroupScriptMap.containsKey(groupId)) {
		    Map map = (Map)GroupScriptMap.get(groupId);
		    script.append((String)map.get(type));
	    } else {
	    	//遍历某分组下的子组
	    	IGroup rootGroup = GroupManager.getRootGroup();
	    	// Falls back to the root group's script of the same type, parsed as a JSON array, so
	    	// the root must already be cached. The result is only the matching subtree: for
	    	// example, groupId "12" yields "[{...}]" built from the node whose id is "g12".
	    	Map map = (Map)GroupScriptMap.get(rootGroup.id());
	    	String str = new String((String)map.get(type));
	    	JSONArray json = (JSONArray) JSONArray.parse(str);
	    	Iterator iteratorArray = json.iterator();
	    	iterateJson(iteratorArray, groupId, script);
	    }
		return script.toString ();
	}

	/**
	 * Searches the tree nodes depth-first: a node whose id equals "g" plus groupId is appended
	 * wrapped in brackets, and otherwise its children array is searched. Each node needs a
	 * children array. The return stops only the current level; enclosing loops go on with their
	 * remaining siblings.
	 */
	private void iterateJson(Iterator iteratorArray, String groupId, StringBuffer script) {
		while(iteratorArray.hasNext()){ 
			JSONObject groupJsonInfo;
			groupJsonInfo = (JSONObject)iteratorArray.next();
			if(groupJsonInfo.getString("id").equals("g"+groupId)){
				script.append ("[" + groupJsonInfo.toString() + "]");
				return;
			}
			JSONArray jsonArray = groupJsonInfo.getJSONArray("children");
			if(!jsonArray.isEmpty()){
				Iterator ia = jsonArray.iterator();
				iterateJson(ia,groupId, script);
			}
		}
	}
}
