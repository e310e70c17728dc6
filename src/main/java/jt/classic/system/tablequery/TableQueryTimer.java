/*
 * Polls the query configuration folder on a background java.util.Timer and reloads each .query
 * file whose modification time differs from the time TableQueryFiles has recorded. For each
 * changed file, TableQueryCenter.recallQueryFile runs first and initTableQueryStuff runs after it.
 * A cancelled java.util.Timer cannot schedule again, so runTask must not follow stopTask on the
 * same instance.
 */
package jt.classic.system.tablequery;

import java.io.File;
import java.io.FileFilter;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;

import org.limp.basework.console.XSystemConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时检测表查询xml文件 是否有改变，如果有改变，重新启动表查询中心  不需要重启程序，让它生效
 *
 */
public class TableQueryTimer {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private Timer timer;
	private long delay;
	private long period;

	public TableQueryTimer(long delay, long period) {
		timer = new Timer();
		// The defaults of 5000 ms and 10000 ms apply when an argument is zero or negative, so new
		// TableQueryTimer(0, 60000) checks first after 5 seconds and then about every minute.
		this.delay = 5000;
		this.period = 10000;
		if (delay > 0)
			this.delay = delay;
		if (period > 0)
			this.period = period;
	}

	public void runTask() {
		logger.info("system message: table-query task is running...");
		// With a period, schedule runs at fixed delay, timing each run from the actual start of
		// the one before it.
		timer.schedule(new MyTask(), delay, period);
	}

	public void stopTask() {
		logger.info("system message: table-query task is cancelled...");
		timer.cancel();
	}

	/**
	 * TimerTask类
	 *
	 */
	private class MyTask extends TimerTask {
		public void run() {
			// Catching RuntimeException keeps one failing pass from ending the timer thread, which
			// would stop every later check.
			try {
			String systemHome = (String) XSystemConfig.config()
					.getProperty("XSYSTEM_SYSTEM_HOME");
			File folder = new File(systemHome, "conf"
					+ File.separator + "query");
			if (folder.isDirectory()) {
				File files[] = folder.listFiles(new QueryFileFilter());
				if (files != null && files.length > 0) {
					TableQueryFiles tqf = TableQueryFiles.getInstance();
					//判断上次的文件时间是否和这次的文件时间一样，如果不一样，需要从新加载
					for (int i = 0; i < files.length; i++) {
						String fileName = files[i].getName();
						long thisLastModified = files[i].lastModified();
						long oldLastModified = tqf.getQueryFileLastModified(fileName);
						// Any difference, newer or older, triggers a reload.
						if (thisLastModified != oldLastModified){
							TableQueryCenter tqc = TableQueryCenter.getInstance();
							tqc.recallQueryFile(files[i]);
							tqc.initTableQueryStuff();
						}
					}
				}
			}
			} catch (RuntimeException ex) {
				ISystem.catchException(this, ex);
			}
		}
	}
	
	/**
	 * 查询文件过滤器
	 *
	 */
	private class QueryFileFilter implements FileFilter {

		public boolean accept(File file) {

			if (file.isFile()) {
				String fileName = file.getName();
				// The extension is the text after the last dot: "orders.query" gives "query" and
				// is accepted, while "orders.query.bak" gives "bak" and a name with no dot gives
				// "", and both are refused.
				String expandName = fileName.lastIndexOf(".") > -1
						&& fileName.lastIndexOf(".") < fileName.length() ? fileName
						.substring(fileName.lastIndexOf(".") + 1)
						: "";
				return expandName.equals("query");
			} else {
				return false;
			}
		}
	}
}
