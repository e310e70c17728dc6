package jt.classic.system.listener;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 标题: 监听文件的修改时间
 * </p>
 * <p>
 * 描述: 记录每次监听文件的修改状态
 * </p>
 *
 */
public final class ListenerFiles
{
    /** 实例 */
    private static ListenerFiles instance = null;

    /** 监听文件修改日期的处理 */
    private Map fileMap;

    private ListenerFiles()
    {
        fileMap = new HashMap();
    }

    /**
     * 单例
     *
     * @return ListenerFiles
     */
    public static synchronized ListenerFiles getInstance()
    {
        if (instance == null)
        {
            instance = new ListenerFiles();
        }
        return instance;
    }

    /**
     * method
     *
     * @param fileName String
     * @param lastModified long
     */
    public synchronized void setQueryFileLastModified(String fileName, long lastModified)
    {
        this.fileMap.put(fileName, new Long(lastModified));
    }

    /**
     * method
     *
     * @param fileName String
     * @return long
     */
    public synchronized long getQueryFileLastModified(String fileName)
    {
        // A name never recorded gives 0, so a file added after startup has a different time and is
        // loaded by the timer.
        long result = 0;
        if (this.fileMap.containsKey(fileName))
        {
            result = ((Long) this.fileMap.get(fileName)).longValue();
        }
        return result;
    }

}
