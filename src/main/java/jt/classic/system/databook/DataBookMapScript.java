package jt.classic.system.databook;

import java.sql.Connection;

/**
 * <p>文件名称: DataBookMapScript.java</p>
 * <p>内容摘要:数据字典脚本集合(参数:key)</p>
 * <p>其他说明: </p>
 * 
 */
public class DataBookMapScript {

    /**
     * One shared instance, created on the first getInstance call and returned on every later call.
     */
    private static DataBookMapScript dbms = null;
    /**数据字典脚本**/
    private String dataBookMapScript;
    

    /**
     * <P>方法名称: getInstance|方法描述: 单例</p>
     * @return
     */
    public static synchronized DataBookMapScript getInstance() {
        if (dbms == null) {
            dbms = new DataBookMapScript();
            
        }
        return dbms;
    }
    /**
     * <P>方法名称: initDataBookMapScript|方法描述: 初始化数据字典脚本</p>
     * @param conn
     */
    public void initDataBookMapScript(Connection conn) {
        
    }
    
}
