/*
 * Periodically asks GroupMapScript which groups were updated. When any were, it reloads every
 * group in GroupCenter, rebuilds the map script from the root group and marks each updated id
 * done. runTask starts the schedule; stopTask cancels the underlying java.util.Timer, after which
 * that timer cannot schedule again.
 */
package jt.classic.system.group.timmer;

import java.sql.Connection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.group.GroupCenter;
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.GroupMapScript;
import jt.classic.system.group.IGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMapScriptTimmer {
	private Logger logger=LoggerFactory.getLogger(getClass());
	
	private Timer timer=new Timer();
	
	private long delay=5000;
	private long period=10000;
	
	/**
	 * Non-positive arguments keep the defaults of a 5000 ms delay and a 10000 ms period.
	 */
	public GroupMapScriptTimmer(long delay,long period){
		if(delay>0) this.delay=delay;
		if(period>0) this.period=period;
	}
	public void runTask(){
		logger.info("system message: groupMapScript task is running...");
		timer.schedule(new MyTask(),delay,period);
	}
	public void stopTask(){
		logger.info("system message: groupMapScript is cancelled...");
		timer.cancel();
	}
	
	
	private class MyTask extends TimerTask{
		@Override
		public void run() {
			try{
			GroupMapScript gms=GroupMapScript.getInstance();	
			List list=gms.hasUpdate();
			if(list!=null && !list.isEmpty()){
				GroupCenter center=GroupCenter.getInstance();
				center.reloadAllGroup();
				Connection conn=null;
				try{
					SystemDataSource ds=SystemDataSource.getInstance();
					conn=ds.getConnection();
					
					IGroup rootGroup=GroupManager.getRootGroup();
					
					gms.initGroupMapScript(conn, rootGroup.id());
					// Ids are marked done only after the rebuild succeeded; if it throws, they
					// stay unmarked.
					for(int i=0;i<list.size();i++){
						String groupId=(String)list.get(i);
						gms.setDone(groupId);
					}
				}catch(Exception ex){
					ISystem.catchException(this,ex);
				}finally{
					SystemDataSource.closeConnection(conn);
				}
					
			}	
			}catch(RuntimeException ex){
				ISystem.catchException(this,ex);
			}
		}
	}
	
}
