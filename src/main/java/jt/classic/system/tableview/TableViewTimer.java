/*
 * Polls the conf/view folder under the configured system home on a java.util.Timer and reloads
 * table views when a .view file's modification time differs from the one logged in
 * FileModifiedLog. runTask starts the polling and stopTask cancels the timer, after which the same
 * instance cannot schedule again.
 */
package jt.classic.system.tableview;

import java.io.File;
import java.io.FileFilter;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.FileModifiedLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableViewTimer {
 
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private Timer timer;
 
	private long delay;
	private long period;
 
	public TableViewTimer(long delay , long period) {
		timer = new Timer();
		// Defaults of 5 s delay and 10 s period apply when an argument is zero or negative. For
		// example, new TableViewTimer(0, 60000) waits 5 s and then polls every 60 s.
		this.delay = 5*1000;
		this.period = 10*1000;
		if(delay > 0){
			this.delay = delay;
		}
		if(period > 0){
			this.period = period;
		}
	}
 
	public void runTask() {
		logger.info("system message: table-view task is running...");
		// Fixed-delay scheduling, so each run starts one period after the previous run started,
		// drifting if a run is slow.
		timer.schedule(new MyTask() , delay ,  period);
	}
	
	private class MyTask extends TimerTask {
		@Override
		public void run() {
			try {
			String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
			File folder = new File(systemHome , "conf"+File.separator+"view");
			if(folder.isDirectory()){
				File files[] = folder.listFiles(new ViewFileFilter());
				if(files != null && files.length > 0){
					FileModifiedLog tml = FileModifiedLog.getInstance();
					for(int i=0; i<files.length; i++){
						String fileName = files[i].getName();
						long thisLastModified = files[i].lastModified();
						long oldLastModified = tml.getFileLastModified(fileName);
						// Any difference, earlier or later, counts as a change. It reloads that
						// file and then calls initTableViewStuff on the center.
						if(thisLastModified != oldLastModified){
							TableViewCenter tvc = TableViewCenter.getInstance();
							// The new time is logged only after a successful reload.
							tvc.recallViewFile(files[i]);
							tvc.initTableViewStuff();
							//重新记录view文件最后修改时间
							tml.logFileLastModified(fileName, thisLastModified);
						}
					}
				}
			}
			} catch (RuntimeException ex) {
				// Catching RuntimeException keeps the Timer thread alive, because an uncaught
				// exception would end it and stop all later polls.
				ISystem.catchException(this, ex);
			}
		}
	}
	
	private class ViewFileFilter implements FileFilter{
		@Override
		public boolean accept(File file) {
			if(file.isFile()){
				String fileName = file.getName();
				// Takes the text after the last dot as the extension, so a.view matches but
				// a.view.bak or a name without a dot does not.
				String expandName = (fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length()) ?
						fileName.substring(fileName.lastIndexOf(".")+1) : "";
				return expandName.equals("view");
			}
			return false;
		}
	}
	
	public void stopTask() {
		logger.info("system message: table-view task is cancelled...");
		timer.cancel();
	}
	 
}
