/*
 * Sets up the workflow subsystem at startup and refreshes it on reload. load initializes the
 * support-center and object-register singletons, registers each workflow category's JS and CSS
 * entries with the plugin registry, makes sure the processes folder exists under the configured
 * real path, and then runs a self-inspection. reload re-initializes only the register, then
 * repeats the plugin registration and the self-inspection. Both database steps report errors
 * through ISystem.catchException instead of throwing, so a database failure does not stop
 * initialization.
 */
package jt.classic.system.workflow.init;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.plugin.JSCSSPlugin;
import jt.classic.system.workflow.WObjectRegister;
import jt.classic.system.workflow.WSupportCeneter;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.DataTrimmer;
import org.limp.mine.StringTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowInitializtion extends AbstractInitializtion{

	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Read once, when the object is built, so a change to the configured real path takes effect
	 * only on a new instance.
	 */
	private String realPath =(String) XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
	
	@Override
	public void load() throws ISystemException {
		WSupportCeneter center = WSupportCeneter.getInstance();
		center.init();
		
		WObjectRegister register = WObjectRegister.getInstance();
		register.init();
		
		loadCssAndJsData();

	    // mkdirs also creates the XiorkFlow parent when it is missing, so on a fresh install both
	    // folders appear in one call.
	    File root = new File(realPath,"XiorkFlow");
			File processes = new File(root,"processes");
			if(!processes.exists()){
				processes.mkdirs();
			}
			selfInspection();
	}
	@Override
	public void reload() throws ISystemException{
		// Unlike load, reload does not re-initialize the support center or re-check the processes
		// folder.
		WObjectRegister register = WObjectRegister.getInstance();
		register.reinit();
		
		loadCssAndJsData();
		selfInspection();
	}
	
	private void loadCssAndJsData(){
		Connection conn = null;
		try{
		SystemDataSource ds = SystemDataSource.getInstance();
		conn = ds.getConnection();
	        DataTrimmer trimmer = new DataTrimmer(conn);
	        String sql = "SELECT CG_JS, CG_CSS FROM WF_CATEGORY";
	        List list = trimmer.searchMultiData(sql);
	        // With no category rows, nothing is registered and the connection is still closed in
	        // finally.
	        if(list==null||list.isEmpty()){
	          return;
	        }
	        // Each row can register up to two plugin entries, one for CG_JS and one for CG_CSS,
	        // and a blank value is skipped.
	        for(int i=0;i<list.size();i++){
	          Map map = (Map)list.get(i);
	          String js = StringTool.checkString(map.get("CG_JS"));
	          if(!js.equals("")){
	            JSCSSPlugin.setPlugin(js);
	          }
	          String css = StringTool.checkString(map.get("CG_CSS"));
	          if(!css.equals("")){
	            JSCSSPlugin.setPlugin(css);
	          }
	        }
		}catch(Exception ex){
			// The exception is handled here and not rethrown, so load and reload go on to the
			// self-inspection.
			ISystem.catchException(this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
	}
	
	/**
	 * 系统自检
	 */
	private void selfInspection(){
		String sql1 ="SELECT MAX(INS_ID) AS INS_ID FROM WF_INSTANCE";
		String sql2 = "SELECT MAX(A_ID) AS A_ID FROM WF_ACTIVITY";
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			DataTrimmer trimmer = new DataTrimmer(conn);
			
			/**
			 * 检测流程实例ID是否有安全隐患
			 */
			Map instanceMap = trimmer.searchSingleData(sql1);
			// An empty table gives no MAX, which counts as 0.
			int instanceMaxId = Integer.parseInt(StringTool.checkString(instanceMap.get("INS_ID"), "0"));
			
			Map instanceObjectMap = trimmer.searchSingleData("SELECT MAX(INS_ID) AS INS_ID FROM WF_INSTANCE_OBJ");
			int instanceObjectMaxId = Integer.parseInt(StringTool.checkString(instanceObjectMap.get("INS_ID"), "0"));
			// For example, if WF_INSTANCE tops out at 10 but WF_INSTANCE_OBJ holds 12, instance
			// ids 11 and 12 may collide with existing object rows. This check only logs the
			// warning at info level and fixes nothing.
			if (instanceMaxId < instanceObjectMaxId)
				logger.info("system warning: workflow instance id has security risk.");
			
			/**
			 * 检测流程活动ID是否有安全隐患
			 */
			Map activityMap = trimmer.searchSingleData(sql2);
			int activityMaxId = Integer.parseInt(StringTool.checkString(activityMap.get("A_ID"), "0"));
			
			Map activityObjectMap = trimmer.searchSingleData("SELECT MAX(A_ID) AS A_ID FROM WF_ACTIVITY_OBJ");
			int activityObjectMaxId = Integer.parseInt(StringTool.checkString(activityObjectMap.get("A_ID"), "0"));
			// This is the same max-id comparison as for instances, applied to the activity tables.
			if (activityMaxId < activityObjectMaxId)
				logger.info("system warning: workflow activity id has security risk.");
			
			/**
			 * 流程实例对象与流程实例关联检测
			 */
			if (trimmer.haveMoreData("SELECT INS_ID FROM WF_INSTANCE_OBJ WHERE INS_ID NOT IN (SELECT INS_ID FROM WF_INSTANCE) GROUP BY INS_ID"))
				logger.info("system warning: invalid workflow instance id in workflow instance object.");

			/**
			 * 流程活动对象与活动关联检测
			 */
			if (trimmer.haveMoreData("SELECT A_ID FROM WF_ACTIVITY_OBJ WHERE A_ID NOT IN (SELECT A_ID FROM WF_ACTIVITY) GROUP BY A_ID"))
				logger.info("system warning: invalid workflow activity id in workflow activity object.");
		
		}catch(Exception ex){
			// If any query throws, the checks that come after it are skipped for this run.
			ISystem.catchException(this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
	}
	
}
