/*
 * Polls the conf/queryO folder on a java.util.Timer and reloads any .queryO file whose
 * lastModified differs from the time recorded in QueryOFiles, passing it to
 * ObjectQueryRegister.recallQueryFile. runTask starts polling and stopTask ends it.
 */
package jt.classic.system.objectquery;

import java.io.File;
import java.io.FileFilter;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;

import org.limp.basework.console.XSystemConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时重装objectquery定义文件任务授时器.
 */
public class QueryOTimer {
  private Logger logger = LoggerFactory.getLogger(this.getClass());
  private Timer timer = new Timer();
  private long delay = 5000;
  private long period = 15000;

  /**
   * Zero or negative arguments keep the defaults of a 5000 ms first delay and a 15000 ms period.
   */
  public QueryOTimer(long delay,long period) {
    if (delay > 0) {
      this.delay = delay;
    }
    if (period > 0) {
      this.period = period;
    }
  }

  public void runTask() {
    logger.info("system message: object-query task is running...");
    // A Timer cannot schedule after cancel, so runTask must not follow stopTask on the same
    // instance.
    timer.schedule(new MyTask(),delay,period);
  }

  public void stopTask() {
    logger.info("system message: object-query is cancelled...");
    timer.cancel();
  }

  private class MyTask extends TimerTask {
    public void run(){
      try {
      String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
      File folder = new File(systemHome,"conf" + File.separator + "queryO");
      if (folder.isDirectory()) {
        File[] files = folder.listFiles(new QueryFileFilter());
        if (files != null && files.length > 0) {
          QueryOFiles tqf = QueryOFiles.getInstance();
          for(int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            long thisLastModified = files[i].lastModified();
            long oldLastModified = tqf.getQueryFileLastModified(fileName);
            // Any difference counts, so a file never stamped (recorded as 0) is also loaded.
            if (thisLastModified != oldLastModified) {
              //queryO已有更新过的内容
              ObjectQueryRegister oqr = ObjectQueryRegister.getInstance();
              oqr.recallQueryFile(files[i]);
            }
          }
        }
      }
      } catch (RuntimeException ex) {
        ISystem.catchException(this, ex);
      }
    }
  }

  private class QueryFileFilter implements FileFilter {
    public boolean accept(File file) {
      if (file.isFile()) {
        String fileName = file.getName();
        String expandName = (fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length()) ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
        return expandName.equals("queryO");
      }
      return false;
    }
  }
}
