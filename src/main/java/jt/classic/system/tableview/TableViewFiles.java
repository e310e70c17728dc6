/*
 * Process-wide singleton that keeps a last-modified time for each file name. All access is
 * synchronized, an unknown name reads as 0, and getQueryFiles hands out a copy, so callers cannot
 * change the stored map.
 */
package jt.classic.system.tableview;

import java.util.HashMap;
import java.util.Map;

public final class TableViewFiles{

	private static TableViewFiles tvf = null;
	
	private Map fileMap = new HashMap();

	private TableViewFiles(){
	}
	
	public static synchronized TableViewFiles getInstance(){
		if(tvf == null){
			tvf = new TableViewFiles();
		}
		return tvf;
	}

	public synchronized void setQueryFileLastModified(String fileName , long lastModified){
		fileMap.put(fileName , lastModified);
	}
	
	public synchronized long getQueryFileLastModified(String fileName){
		long rnt=0;
		if(fileMap.containsKey(fileName)){
			rnt = ((Long) fileMap.get(fileName)).longValue();
		}
		return rnt;
	}
	
	public synchronized Map getQueryFiles(){
		return new HashMap(fileMap);
	}
	
}
