/*
 * Singleton in-memory cache of every group, keyed by id and seeded with GroupManager's root and
 * temp groups. loadAllGroup and reloadAllGroup read all ISYS_DEPARTMENT ids and build each group
 * through getGroup. getGroup enriches the row with child flags, lineage paths of ids and names,
 * and province and city data-index objects. All public methods that touch the map are synchronized
 * on the single instance. getGroupById hands out a fresh IGroupImpl over a copy of the cached
 * resource map.
 */
package jt.classic.system.group;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.databook.DataIndexManager;
import jt.classic.system.databook.IDataIndex;
import jt.classic.system.group.impl.IGroupImpl;

import org.limp.mine.DataTrimmer;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupCenter {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Created lazily by the synchronized getInstance, so there is one instance per class loader.
	 */
	private static GroupCenter center;
	/**
	 * Read and written only inside synchronized methods, or in getGroup, which only those methods
	 * call.
	 */
	private Map groupMap = new HashMap();	//<String:id, IGroup:value>
	private GroupCenter() {
	}
	public static synchronized GroupCenter getInstance(){
		if(center == null)
			center = new GroupCenter();
		return center;
	}
	
	/**
	 * Adds to the map without clearing it first, so an existing entry is replaced only when its id
	 * is loaded again.
	 */
	public synchronized void loadAllGroup(){
		//加载root.temp
		IGroup rootGroup = GroupManager.getRootGroup();
		groupMap.put(rootGroup.id(), rootGroup);
		IGroup tempGroup = GroupManager.getTempGroup();
		groupMap.put(tempGroup.id(),tempGroup);
		
		//加载数据库中已有的组
		String sql = "SELECT ID FROM ISYS_DEPARTMENT";
		Connection conn = null;
		SystemDataSource ds = SystemDataSource.getInstance();
		try{
			conn = ds.getConnection();
			DataTrimmer trimmer = new DataTrimmer(conn);
			List list = trimmer.searchMultiData(sql);
			// An empty department table returns early and keeps only root and temp; the size log
			// line is then skipped.
			if(list == null || list.isEmpty())
				return;
			for(int i=0;i<list.size();i++){
				Map temp = (Map)list.get(i);
				String id = (String)temp.get("ID");
				IGroup group = getGroup(id,conn);
				groupMap.put(id, group);
			}
			logger.info(new StringBuilder("system message: load all groups<size=").append(list.size()).append("> OK.").toString());
		}catch(Exception e){
			ISystem.catchException(this, e);
			
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		
	}
	
	/**
	 * Clears the map first and rebuilds it under the instance lock, so readers never see it
	 * half-filled between clear and reload.
	 */
	public synchronized void reloadAllGroup(){
		if(groupMap != null){
			//刷新同时只允许一个线程重加载
			groupMap.clear();
		}
		//加载root.temp
		IGroup rootGroup = GroupManager.getRootGroup();
		groupMap.put(rootGroup.id(), rootGroup);
		IGroup tempGroup = GroupManager.getTempGroup();
		groupMap.put(tempGroup.id(),tempGroup);
		
		//加载数据库中已有的组
		String sql = "SELECT ID FROM ISYS_DEPARTMENT";
		Connection conn = null;
		SystemDataSource ds = SystemDataSource.getInstance();
		try{
			conn = ds.getConnection();
			DataTrimmer trimmer = new DataTrimmer(conn);
			List list = trimmer.searchMultiData(sql);
			if(list == null || list.isEmpty())
				return;
			for(int i=0;i<list.size();i++){
				Map temp = (Map)list.get(i);
				String id = (String)temp.get("ID");
				IGroup group = getGroup(id,conn);
				groupMap.put(id, group);
			}	
		}catch(Exception e){
			ISystem.catchException(this, e);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
	}
	
	public synchronized IGroup getGroupById(String id){
		IGroup  group = null;
		if(groupMap.containsKey(id)){
			IGroup temp = (IGroup)groupMap.get(id);
			group = new IGroupImpl();
			// The copy goes into a new HashMap, so adding or removing keys on the returned group
			// does not change the cached entry.
			group.reload(new HashMap(temp.getResource()));
		}
		return group;
	}
	
	public synchronized boolean containsGroup(String id){
		boolean rnt = false;
		// A null id always gives false without querying the map.
		if(id != null){
			rnt = groupMap.containsKey(id);
		}
		return rnt;
	}
	
	private IGroup getGroup(String id,Connection conn){
		IGroup group = null;
		// The ids "root" and "temp" never hit the database; they return GroupManager's built-in
		// groups.
		if("root".equals(id)){
			group = GroupManager.getRootGroup();
		}else if("temp".equals(id)){
			group = GroupManager.getTempGroup();
		}else{
			String sql = "SELECT * FROM ISYS_DEPARTMENT WHERE ID = ?";
			DataTrimmerI trimmerI = new DataTrimmerI(conn);
			DataItemList dil = trimmerI.createDIL();
			dil.set(id);
			Map info = trimmerI.searchSingleData(sql, dil);
			// When no row matches, group stays null and null is returned to the loader.
			if(info != null){
				//HASCHILDREN
				boolean hasChildGroup = hasChildGroup(id,trimmerI);
				boolean hasChildUser = hasChildUser(id,trimmerI);
				// HASCHILDREN is "1" when the group has either child groups or users. For example,
				// child groups but no users give HASCHILDREN "1", HASCHILDGROUP "1", HASCHILDUSER
				// "0".
				if(hasChildGroup || hasChildUser){
					info.put("HASCHILDREN", "1");
					if(hasChildGroup){
						info.put("HASCHILDGROUP", "1");
					}else{
						info.put("HASCHILDGROUP", "0");
					}
					//HASCHILDUSER本层存在
					if(hasChildUser){
						info.put("HASCHILDUSER", "1");
					}else{
						info.put("HASCHILDUSER", "0");
					}
				}else{
					info.put("HASCHILDREN", "0");
					info.put("HASCHILDUSER", "0");
					info.put("HASCHILDGROUP", "0");
				}
				//ISROOT否
				info.put("ISROOT", "0");
				
				/******分组族谱******/
				StringBuffer FLUMEIDS = new StringBuffer();
				StringBuffer FLUMENAMES = new StringBuffer();
				// For group C under B under root, the walk gives "C/B/root". turnFlumeString
				// reverses it to "root/B/C", and the cut after the first "/" stores "B/C". So root
				// is left out of both FLUMEIDS and FLUMENAMES.
				flumeGroupIDName(id,FLUMEIDS,FLUMENAMES,trimmerI);
				String flumeids = FLUMEIDS.toString();
				flumeids = turnFlumeString(flumeids,"/");
				if(flumeids.indexOf("/")>-1)
					flumeids = flumeids.substring(flumeids.indexOf("/")+1);
				info.put("FLUMEIDS", flumeids);
				String flumenames = FLUMENAMES.toString();
				flumenames = turnFlumeString(flumenames,"/");
				if(flumenames.indexOf("/")>-1)
					flumenames = flumenames.substring(flumenames.indexOf("/")+1);
				info.put("FLUMENAMES", flumenames);
				
				//存在地理数据
				String provNode = (String)info.get("PROVNODE");
				String cityNode = (String)info.get("CITYNODE");
				// A data-index object is stored only when the node code is non-empty and the
				// lookup finds it; otherwise the key is absent, not null.
				if(provNode!=null && !provNode.equals("")){
					DataIndexManager dim = new DataIndexManager(conn);
					IDataIndex provDataIndex = dim.getDataIndexById(provNode);
					if(provDataIndex!=null){
						info.put("PROVDATAINDEX", provDataIndex);
					}
				}
				if(cityNode!=null && !cityNode.equals("")){
					DataIndexManager dim = new DataIndexManager(conn);
					IDataIndex cityDataIndex = dim.getDataIndexById(cityNode);
					if(cityDataIndex!=null){
						info.put("CITYDATAINDEX", cityDataIndex);
					}
				}
				
				group = new IGroupImpl();
				group.reload(info);
			}
		}
		return group;
	}
	/**
	 * Appends the id and name of the current group, each followed by "/", then recurses on
	 * PARENT_ID. When the parent is "root", it closes with "root" and the root group's name.
	 */
	private void flumeGroupIDName(String id,StringBuffer idStr,StringBuffer nameStr,DataTrimmerI trimmerI){
		String sql = "SELECT ID,NAME,PARENT_ID,ISBRANCH FROM ISYS_DEPARTMENT WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		if(info != null){
			idStr.append(id);
			idStr.append("/");
			nameStr.append(info.get("NAME"));
			nameStr.append("/");
			if(!"root".equals(info.get("PARENT_ID"))){
				String _id = (String)info.get("PARENT_ID");
				flumeGroupIDName(_id,idStr,nameStr,trimmerI);
			}else{
				idStr.append("root");
				nameStr.append(GroupManager.getRootGroup().iname());
			}
		}
	}
	/**
	 * Same upward walk as flumeGroupIDName, but it collects names only, ending with the root
	 * group's name.
	 */
	private void flumeGroupName(String id,StringBuffer str,DataTrimmerI trimmerI){
		String sql = "SELECT ID,NAME,PARENT_ID,ISBRANCH FROM ISYS_DEPARTMENT WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		if(info != null){
			str.append(info.get("NAME"));
			str.append("/");
			if(!"root".equals(info.get("PARENT_ID"))){
				String _id = (String)info.get("PARENT_ID");
				flumeGroupName(_id,str,trimmerI);
			}else{
				str.append(GroupManager.getRootGroup().iname());
			}
		}
	}
	/**
	 * Splits on mark and joins the parts in reverse order with "/", e.g. "C/B/root" becomes
	 * "root/B/C". An empty input yields "".
	 */
	private String turnFlumeString(String str,String mark){
		String[] resultStr = str.split(mark);
		String result = "";
		if(resultStr.length>0){
			for(int i=resultStr.length;i>0;i--){
				if((i-1)==0){
					result += resultStr[i-1];
				}else{
					result += resultStr[i-1]+"/";
				}
			}
			return result;
		}else{
			return result;
		}
	}
	/**
	 * Same upward walk as flumeGroupIDName, but it collects ids only, ending with "root".
	 */
	private void flumeGroupID(String id,StringBuffer str,DataTrimmerI trimmerI){
		String sql = "SELECT ID,NAME,PARENT_ID,ISBRANCH FROM ISYS_DEPARTMENT WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		if(info != null){
			str.append(id);
			str.append("/");
			if(!"root".equals(info.get("PARENT_ID"))){
				String _id = (String)info.get("PARENT_ID");
				flumeGroupID(_id,str,trimmerI);
			}else{
				str.append("root");
			}
		}
	}
	/**
	 * Asks DataTrimmerI.haveMoreData about rows whose PARENT_ID equals pid.
	 */
	public  boolean hasChildGroup(String pid,DataTrimmerI trimmerI){
		String sql = "SELECT * FROM ISYS_DEPARTMENT WHERE PARENT_ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		return trimmerI.haveMoreData(sql, dil);
	}
	/**
	 * Runs the same PARENT_ID query as the two-argument overload.
	 */
	private  boolean hasChildGroup(String pid,int rating,DataTrimmerI trimmerI){
		String sql = "SELECT * FROM ISYS_DEPARTMENT WHERE PARENT_ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		return trimmerI.haveMoreData(sql, dil);
	}
	/**
	 * Queries ISYS_DEPARTMENT together with ISYS_DEPT_USER, filtered by DEPT_ID equal to pid, and
	 * uses haveMoreData on the result.
	 */
	private  boolean hasChildUser(String pid,DataTrimmerI trimmerI){
		String sql = "SELECT * FROM ISYS_DEPARTMENT,ISYS_DEPT_USER WHERE DEPT_ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		return trimmerI.haveMoreData(sql, dil);
	}
	
}
