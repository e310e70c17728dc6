/*
 * Caches, in one shared instance, the JSON of the whole ISYS_DATAINDEX tree below root "-1": every
 * level, valid and invalid rows alike, including descriptions. initDataScript() borrows a
 * connection from SystemDataSource, builds the bean tree recursively, stores the "children" JSON
 * in dataScript and closes the connection. getDataScript and setDataScript read and replace that
 * cached text under the instance lock.
 */
package jt.classic.system.databook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;

import org.limp.mine.DataTrimmer;

/**
 * <p>文件名称: DataIndexScriptManager.java</p>
 * <p>内容摘要: 数据索引目录管理类</p>
 * <p>其他说明: </p>
 * 
 */
public class DataIndexScriptManager {
    
    /**
     * Created lazily by the synchronized getInstance, so callers share one cache.
     */
    private static DataIndexScriptManager disManger;
    /**数据索引脚本**/
    private String dataScript;
    
    private DataIndexScriptManager(){}
    
    public static synchronized DataIndexScriptManager getInstance() {
        if (disManger == null) {
            disManger = new DataIndexScriptManager();
        }
        return disManger;
    }
    
    /**
     * <P>方法名称: initDataScript|方法描述: 初始化数据脚本</p>
     */
    public synchronized void initDataScript() {
        DataIndexJsonBean root = new DataIndexJsonBean();
        root.setId("-1");
        Connection conn = null;
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            DataTrimmer trimmer = new DataTrimmer(conn);
            DataIndexManager diManager = new DataIndexManager(conn);
            initDataScript(root, trimmer, diManager);
            JSONObject jsonObject = (JSONObject)JSON.toJSON(root);
            dataScript = jsonObject.getString("children");
        } catch(Exception e) {
        	ISystem.catchException(this, e);
        } finally {
        	SystemDataSource.closeConnection(conn);
		}
    }

    /**
     * <P>方法名称: getDataScript|方法描述: 获取数据脚本</p>
     * @return
     */
    public synchronized String getDataScript() {
        // Needs a non-null dataScript from a successful initDataScript or from setDataScript
        // first, since new String rejects null.
        return new String(this.dataScript);
    }

    /**
     * <P>方法名称: setDataScript|方法描述: 设置数据脚本</p>
     * @param script
     */
    public synchronized void setDataScript(String script) {
        this.dataScript = script;        
    }
    
    /**
     * <P>方法名称: initDataScript|方法描述: 初始化数据脚本</p>
     * @param bean
     * @param trimmer
     * @param diManager
     */
    public void initDataScript(DataIndexJsonBean bean,
            DataTrimmer trimmer, DataIndexManager diManager) {
		// Unlike DataIndexManager.initDataScript, this walk applies no DI_VALID filter and no
		// depth limit, and it also copies DI_DESC.
		String sql = "SELECT * FROM ISYS_DATAINDEX WHERE DI_PARENT = '" + bean.getId() + "' ORDER BY DI_ORDER ASC";
		List list = trimmer.searchMultiData(sql);
		if(list == null || list.isEmpty()) return;
		for(int i=0; i<list.size(); i++) {
			Map info = (Map)list.get(i);
			String valid = (String)info.get("DI_VALID");
			
			DataIndexJsonBean dbjb = new DataIndexJsonBean();
            String di_id = (String)info.get("DI_ID");
            // The node is marked leaf only when getAllChildren finds no rows. Otherwise the walk
            // recurses until it reaches such nodes.
            List childrenList = diManager.getAllChildren(di_id);
            dbjb.setId(di_id);
            dbjb.setText((String)info.get("DI_NAME"));
            dbjb.setDesc((String)info.get("DI_DESC"));
            dbjb.setCode((String)info.get("DI_CODE"));
            dbjb.setKey((String)info.get("DI_KEY"));
            dbjb.setIconCls(valid.equals("0")?"node":"nodei");
            dbjb.setParentId((String)info.get("DI_PARENT"));
			if(childrenList == null || childrenList.isEmpty()){
			    dbjb.setLeaf(true);
	        }else{
	            dbjb.setLeaf(false);
	            initDataScript(dbjb, trimmer, diManager);
	        }
			// Each row map is swapped in place for its bean, so the query's list becomes the
			// children list.
			list.set(i, dbjb);
		}
		bean.setChildren(list);
    }
}
