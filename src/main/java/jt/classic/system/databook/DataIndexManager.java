/*
 * Reads and deletes rows of the ISYS_DATAINDEX table, which form a tree through DI_PARENT. The id
 * "-1" stands for a root that is built in memory instead of read from a row, and rows whose
 * DI_PARENT is -1 are its children. Lookups by id or key wrap a row in IDataIndexImpl.
 * getNextInnerNumber derives the code for a new child. The getDataScript methods resolve a node,
 * walk its descendants recursively into DataIndexJsonBean objects, and return the JSON of the
 * children that fastjson produces. Every query runs on the connection handed to the constructor.
 */
package jt.classic.system.databook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.SimpleManager;
import jt.classic.system.databook.impl.IDataIndexImpl;

import org.limp.mine.DataTrimmer;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.SequenceGenerator;
import org.limp.mine.StringTool;

/**
 * <p>文件名称: DataIndexManager.java</p>
 * <p>内容摘要:  数据索引管理类</p>
 * <p>其他说明: </p>
 * 
 */
public class DataIndexManager extends SimpleManager {
	
	/**根ID**/
	public static final String ROOTID = "-1";
	
	public DataIndexManager(Connection conn) {
		super(conn);
	}
	
	/**
	 * Returns null when no row has this DI_ID. An empty id or "-1" skips the query and returns the
	 * in-memory root from getRootDataIndex.
	 */
	public IDataIndex getDataIndexById(String id) {
		IDataIndex db = null;
		if(!StringTool.checkString(id).equals("") && !id.trim().equals("-1")) {
			String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_ID = ?";
			DataItemList dil = trimmerI.createDIL();
			dil.set(id);
			Map info = trimmerI.searchSingleData(sql, dil);
			if(info != null) {
				// Before reload, a loaded row is marked ISROOT "no" and its PROPERTIES entry is
				// set to null.
				info.put("PROPERTIES", null);
				info.put("ISROOT", "no");
				db = new IDataIndexImpl();
				db.reload(info);
			}
		}else {
			db = getRootDataIndex();
		}
		return db;
	}	
	
	/**
	 * Works like getDataIndexById but matches DI_KEY. An empty key or "-1" also yields the root,
	 * and an unknown key yields null.
	 */
	public IDataIndex getDataIndexByKey(String key) {
		IDataIndex db = null;
		if(!StringTool.checkString(key).equals("") && !key.trim().equals("-1")) {
			String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_KEY = ?";
			DataItemList dil = trimmerI.createDIL();
			dil.set(key);
			Map info = trimmerI.searchSingleData(sql, dil);
			if(info != null) {
				info.put("PROPERTIES", null);
				info.put("ISROOT", "no");
				db = new IDataIndexImpl();
				db.reload(info);
			}
		}else {
			db = getRootDataIndex();
		}
		return db;
	}
	
	/**
	 * Removes only the row with this id. Rows whose DI_PARENT points at it stay in the table.
	 */
	public void delete(String id) {
		String sql = "DELETE FROM ISYS_DATAINDEX WHERE DI_ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		trimmerI.execute(sql, dil);
	}
	
	/**
	 * Returns direct children only, as maps holding DI_ID, without a DI_VALID filter.
	 * initDataScript relies on whether this list is empty to mark a node as a leaf.
	 */
	public List getAllChildren(String id) {
		String sql = "SELECT DI_ID FROM ISYS_DATAINDEX WHERE DI_PARENT = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		return trimmerI.searchMultiData(sql, dil);
	}


	@SuppressWarnings("unused")
	private boolean hasChildren(String id) {
		String sql = "SELECT DI_ID FROM ISYS_DATAINDEX WHERE DI_PARENT = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		return trimmerI.haveMoreData(sql, dil);
	}
	
	/**
	 * For pid "-1" the parent code is the root's "0000". Any other pid is looked up by DI_ID.
	 */
	public String getNextInnerNumber(String pid) {
		String pnumber = null;
		if(pid.equals("-1")) {
			IDataIndex dataIndex = getRootDataIndex();
			pnumber = dataIndex.icode();
		}else {
			String sql = "SELECT DI_CODE FROM ISYS_DATAINDEX WHERE DI_ID = ?";
			DataItemList dil = trimmerI.createDIL();
			dil.set(pid);
			Map info = trimmerI.searchSingleData(sql, dil);
			pnumber = (String)info.get("DI_CODE");
		}
		
		// The starting value is the largest DI_CODE among existing children. With no children it
		// is the parent code plus "0000", so the root's first child starts from "00000000", length
		// 8. That value and its length go to SequenceGenerator, whose next sequence is returned.
		String sql = "SELECT MAX(DI_CODE) AS DI_CODE FROM ISYS_DATAINDEX WHERE DI_PARENT = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		Map info = trimmerI.searchSingleData(sql, dil);
		String number = (info != null && !StringTool.checkString(info.get("DI_CODE")).equals("")) 
				?(String)info.get("DI_CODE") : pnumber + "0000";
		SequenceGenerator sgener = new SequenceGenerator(number, number.length());
		sgener.setNumberList(SequenceGenerator.numberListSimple);
		String Nnumber = sgener.nextSequence();
		return Nnumber;
	}
	
	/**
	 * Builds a fresh root object on each call. Only HASCHILDREN comes from the table: it is "1"
	 * when any row has DI_PARENT -1 and "0" otherwise.
	 */
	public IDataIndex getRootDataIndex() {
		String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_PARENT = -1";
		boolean rnt = trimmer.haveMoreData(sql);
		IDataIndex idb = new IDataIndexImpl();
		Map info = new HashMap();
		info.put("DI_ID", "-1");
		info.put("DI_NAME", "数据索引类别");
		info.put("DI_DESC", "");
		info.put("DI_ORDER", "0");
		info.put("DI_VALID", "1");
		info.put("PID", "-1");
		info.put("DI_CODE", "0000");
		info.put("DI_PYCODE", "");
		info.put("DI_YWCODE", "");
		info.put("DI_PARENT", "-2");
		info.put("DI_LEVEL", "0");
		info.put("ISROOT", "1");
		if(rnt) info.put("HASCHILDREN", "1");
		else info.put("HASCHILDREN", "0");
		idb.reload(info);
		return idb;
	}

	/**
     * <P>方法名称: getDataScript|方法描述: 获取数据脚本</p>
     * @param key
     * @param showInvalid 是否包括无效的
     * @param showLevel 显示层级，-1代表显示所有层级
     * @return
     */
	public String getDataScript(String key, boolean showInvalid, int showLevel) {
	    // An unknown key gives a null index, so the result is null as well.
	    IDataIndex dataIndex = getDataIndexByKey(key);
        return getDataScriptByIDataIndex(dataIndex, showInvalid, showLevel);
	}
	
    /**
     * <P>方法名称: getDataScriptById|方法描述: 根据ID获取数据脚本</p>
     * @param id
     * @param showInvalid
     * @param showLevel
     * @return
     */
    public String getDataScriptById(String id, boolean showInvalid, int showLevel) {
        IDataIndex dataIndex = getDataIndexById(id);
        return getDataScriptByIDataIndex(dataIndex, showInvalid, showLevel);
    }
	
	
	
    /**
     * <P>方法名称: getDataScriptByIDataIndex|方法描述: 根据数据索引获取数据脚本</p>
     * @param dataIndex
     * @param showInvalid
     * @param showLevel
     * @return
     */
    public String getDataScriptByIDataIndex(IDataIndex dataIndex, boolean showInvalid, int showLevel) {
        // Returns null when dataIndex is null, or when it is invalid and showInvalid is false.
        // Otherwise the starting bean carries only the node's id, and the result is the JSON of
        // its "children" property after initDataScript fills it.
        String dataScript = null;
        if(dataIndex != null && (showInvalid || dataIndex.valid())) {
            
            DataIndexJsonBean root = new DataIndexJsonBean();
            root.setId(dataIndex.id());
            DataTrimmer trimmer = new DataTrimmer(conn);
            DataIndexManager diManager = new DataIndexManager(conn);
            initDataScript(root, trimmer, diManager, showInvalid, showLevel, 0);
            JSONObject jsonObject = (JSONObject) JSON.toJSON(root);
            dataScript = jsonObject.getString("children");
        }
        return dataScript;
    }
	
	/**
     * <P>方法名称: initDataScript|方法描述: 初始化数据脚本</p>
     * @param bean
     * @param trimmer
     * @param diManager
     * @param showInvalid
     * @param showLevel
     * @param showLevelCount
     */
    public void initDataScript(DataIndexJsonBean bean,
            DataTrimmer trimmer, DataIndexManager diManager, boolean showInvalid,
            int showLevel, int showLevelCount) {
    	// Depth is counted from 1 for the direct children of the starting node, because the first
    	// call receives 0 and increments it here.
    	showLevelCount ++;
		String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_PARENT = ? ";
		if(!showInvalid) {
			// Without showInvalid only rows whose DI_VALID is 1 are kept; with it, every row.
			// Every level below uses the same filter.
			sql += " AND DI_VALID = 1";
		}
		sql += " ORDER BY DI_ORDER ASC";
		DataItemList dil = trimmerI.createDIL();
		dil.set(bean.getId());
		List list = trimmerI.searchMultiData(sql, dil);
		// With no matching rows, the bean's children are never set.
		if(list == null || list.isEmpty()) return;
		for(int i=0; i<list.size(); i++) {
			Map info = (Map)list.get(i);
			String valid = (String)info.get("DI_VALID");
			
			DataIndexJsonBean dbjb = new DataIndexJsonBean();
            String di_id = (String)info.get("DI_ID");
            List childrenList = diManager.getAllChildren(di_id);
            dbjb.setId(di_id);
            dbjb.setText((String)info.get("DI_NAME"));
            dbjb.setCode((String)info.get("DI_CODE"));
            dbjb.setKey((String)info.get("DI_KEY"));
            // Rows with DI_VALID "0" get the icon class "node"; all other rows get "nodei".
            dbjb.setIconCls(valid.equals("0")?"node":"nodei");
            dbjb.setParentId((String)info.get("DI_PARENT"));
			// The leaf test counts every child row, valid or not. So with showInvalid false, a
			// node whose children are all invalid is marked non-leaf yet receives no children.
			if(childrenList == null || childrenList.isEmpty()){
			    dbjb.setLeaf(true);
	        }else{
	        	// With showLevel 2, the children of the start node are at depth 1 and recurse, and
	        	// their children at depth 2 are marked leaf and stop. A showLevel of 0 or -1 never
	        	// stops, so every level is shown.
	        	if(showLevel >= 1 && showLevelCount >= showLevel) {
	        		dbjb.setLeaf(true);
	        	}else {
	        		dbjb.setLeaf(false);
		            initDataScript(dbjb, trimmer, diManager, showInvalid, showLevel, showLevelCount);
	        	}
	        }
			// Each row map is replaced in place by its bean, so the queried list itself becomes
			// the children list.
			list.set(i, dbjb);
		}
		bean.setChildren(list);
    }    
}
