/*
 * Drives reloading of listener definitions. runTask schedules MyTask on a java.util.Timer to run
 * after delay, then every period milliseconds. Each run compares the modification time of every
 * .lis file in conf/listener with the time ListenerFiles recorded, and hands changed files to
 * ListenerCenter.recallListenerFile. stopTask cancels the timer for good.
 */
package jt.classic.system.listener;

import java.io.File;
import java.io.FileFilter;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;

import org.limp.basework.console.XSystemConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 标题: 监听管理器
 * </p>
 * <p>
 * 描述: 按指定时间间隔开启监听任务
 * </p>
 *
 */
public class ListenerTimer
{
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * new Timer() runs tasks on a non-daemon thread, which stays alive until stopTask cancels it.
     */
    private Timer timer = new Timer();

    private long delay = 5000; // 五秒后开启

    private long period = 10000; // 每次间隔时间为十秒

    /**
     *
     * @param delay long
     * @param period long
     */
    public ListenerTimer(long delay, long period)
    {
        // Zero or negative arguments keep the defaults; for example ListenerTimer(0, 30000) starts
        // after 5000 ms and repeats every 30000 ms.
        if (delay > 0)
        {
            this.delay = delay;
        }
        if (period > 0)
        {
            this.period = period;
        }
    }

    /**
     * 开启定时任务
     */
    public void runTask()
    {
        logger.info("system message: listener task is running...");
        // A cancelled Timer throws IllegalStateException on schedule, so runTask cannot be used
        // again after stopTask.
        timer.schedule(new MyTask(), this.delay, this.period);
    }

    /**
     * 停止定时任务
     */
    public void stopTask()
    {
        logger.info("system message: listener task is cancelled...");
        timer.cancel();
    }

    /**
     * <p>
     * 标题: 监听定时任务类
     * </p>
     * <p>
     * 描述: 监听文件变化后重新加载监听器定义
     * </p>
     *
     */
    private class MyTask extends TimerTask
    {
        public void run()
        {
            try
            {
            String systemHome = (String) XSystemConfig.config().getProperty(
                    "XSYSTEM_SYSTEM_HOME");
            File folder = new File(systemHome, "conf" + File.separator
                    + "listener");
            if (folder.isDirectory() == false)
            {
                return;
            }
            File[] files = folder.listFiles(new QueryFileFilter());
            if (files == null || files.length == 0)
            {
                return;
            }
            ListenerFiles listenerFiles = ListenerFiles.getInstance();
            for (int i = 0; i < files.length; i++)
            {
                String fileName = files[i].getName();
                // 当前的文件最后修改时间
                long thisLastModified = files[i].lastModified();
                // 原来的文件最后修改时间
                long oldLastModified = listenerFiles
                        .getQueryFileLastModified(fileName);
                // Any difference counts, not only a newer time. A file never seen before has a
                // stored value of 0 and is loaded. A deleted file is just absent from the listing,
                // and its listeners stay registered.
                if (thisLastModified != oldLastModified)
                {
                    // 刷新该文件的监听器定义
                    ListenerCenter listenerCenter = ListenerCenter
                            .getInstance();
                    listenerCenter.recallListenerFile(files[i]);
                }
            }
            }
            catch (RuntimeException ex)
            {
                // Catching here keeps one failing pass from ending the Timer thread, which would
                // cancel every later run.
                ISystem.catchException(this, ex);
            }
        }
    }

    /**
     * <p>
     * 标题: 查询文件过滤器
     * </p>
     * <p>
     * 描述: 过滤出lis文件
     * </p>
     *
     */
    private class QueryFileFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            if (file.isFile())
            {
                String fileName = file.getName();
                String expandName = (fileName.lastIndexOf(".") > -1)
                                                                                                       && (fileName.lastIndexOf(".") < fileName
                                                                                                                                                                                              .length()) ? fileName
                        .substring(fileName.lastIndexOf(".") + 1)
                        : "";
                // Same rule as ListenerCenter's filter: only names whose text after the last dot
                // is exactly lis pass.
                return (expandName.equals("lis")) ? true : false;
            }
            else
            {
                return false;
            }
        }
    }

}
