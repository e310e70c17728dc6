/*
 * Keeps the process-wide registry of listener definitions parsed from the .lis XML files in
 * conf/listener under XSYSTEM_SYSTEM_HOME. init clears both stores and parses every file, and
 * recallListenerFile re-parses one file. Both record each file's modification time in
 * ListenerFiles, which ListenerTimer's periodic task compares against to pick files to reload.
 * Each listener element becomes an IListener through initListener. It is stored by id in info for
 * getListener, and list keeps load order. The public methods are synchronized on the singleton, so
 * a reload and a lookup never interleave.
 */
package jt.classic.system.listener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * <p>
 * 标题: 事件监听器中心
 * </p>
 * <p>
 * 描述: xsystem的所有事件定义的仓库 <br>
 * 依据监听器配置 xml 文件内容建立所有事件监听器对象
 * </p>
 *
 */
public final class ListenerCenter
{
    // 实例
    private static ListenerCenter instance = null;

    private OutputFormat format;

    /**
     * Listeners in the order init read them; recallListenerFile only replaces slots whose id is
     * already present and never appends.
     */
    private List list;

    private Map info;

    private ListenerCenter()
    {
        String encoding = (String) XSystemConfig.config().getProperty(
                "XSYSTEM_CHARSETNAME");
        // ---美化注解
        format = OutputFormat.createPrettyPrint();
        // ---指定XML编码
        format.setEncoding(encoding);
        // ---是否生成xml声明
        format.setSuppressDeclaration(false);
        // ---是否需要换行
        format.setIndent(true);
        // ----空白字符字符串
        format.setIndent(" ");
        // ----标签赚一个，是否换行
        format.setNewlines(true);

        this.list = new ArrayList();
        info = new HashMap();
    }

    /**
     * 单例
     *
     * @return ListenerCenter
     */
    public static synchronized ListenerCenter getInstance()
    {
        // The constructor reads XSystemConfig, so the configuration must be loaded before the
        // first call.
        if (instance == null)
        {
            instance = new ListenerCenter();
        }
        return instance;
    }

    /**
     * 初始化
     */
    public synchronized void init()
    {
        // 还是考虑如果重新读取可能目录中文件有变更的情况，先清除内存数据
        if (info.isEmpty() == false)
        {
            // Clearing first drops definitions removed from files, and keeps the duplicate check
            // in analyzeListenerFile from rejecting ids left from the previous load.
            info.clear();
        }
        if (list.isEmpty() == false)
        {
            list.clear();
        }
        String systemHome = (String) XSystemConfig.config().getProperty(
                "XSYSTEM_SYSTEM_HOME");
        File folder = new File(systemHome, "conf" + File.separator
                + "listener");
        if (folder.isDirectory() == false)
        {
            return;
        }
        // 抽取所有 .lis 文件
        File[] files = folder.listFiles(new ListenerFileFilter());
        if (files == null || files.length == 0)
        {
            return;
        }
        ListenerFiles listenerFiles = ListenerFiles.getInstance();
        for (int i = 0; i < files.length; i++)
        {
            this.analyzeListenerFile(files[i]);
            // The time is stored even if parsing failed, because analyzeListenerFile swallows its
            // errors, so the timer skips that file until it changes again.
            listenerFiles.setQueryFileLastModified(files[i].getName(),
                    files[i].lastModified());
        }
    }

    /**
     * 实时精确读取一个listener文件
     *
     * @param file File
     */
    public synchronized void recallListenerFile(File file)
    {
        ListenerFiles listenerFiles = ListenerFiles.getInstance();
        // Recording before parsing means a file that fails to parse is not re-read on every timer
        // pass.
        listenerFiles.setQueryFileLastModified(file.getName(), file
                .lastModified());
        try
        {
            SAXReader reader = createReader();
            Document document = reader.read(file);
            Iterator iter = document.getRootElement().elementIterator(
                    "listener");
            while (iter.hasNext())
            {
                Element element = (Element) iter.next();
                IListener lis = this.initListener(element);
                // Unlike init there is no duplicate check: an id already defined in another file
                // is overwritten, and a new id reaches info but not list.
                this.info.put(lis.id(), lis);
                if (this.list != null && this.list.isEmpty() == false)
                {
                    for (int i = 0; i < this.list.size(); i++)
                    {
                        IListener temp = (IListener) this.list.get(i);
                        if (temp.id().equals(lis.id()))
                        {
                            // The loop keeps going after a match, so every list slot with this id
                            // is replaced.
                            this.list.set(i, lis);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ISystem.catchException(this, ex);
        }
    }

    /**
     * method
     *
     * @param id String
     * @return IListener
     */
    public synchronized IListener getListener(String id)
    {
        IListener lis = null;
        if (this.info.containsKey(id))
        {
            lis = (IListener) this.info.get(id);
        }
        return lis;
    }

    /**
     * 对单独一个监听器文件进行解析
     *
     * @param file File
     */
    private void analyzeListenerFile(File file)
    {
        try
        {
            SAXReader reader = createReader();
            Document document = reader.read(file);
            Iterator iter = document.getRootElement().elementIterator(
                    "listener");
            while (iter.hasNext())
            {
                Element element = (Element) iter.next();
                IListener lis = this.initListener(element);
                if (this.info.containsKey(lis.id()))
                {
                    // Thrown inside the try, so it is only logged: listeners earlier in this file
                    // stay registered, later ones in it are skipped, and other files still load.
                    throw new ISystemException(
                            "Duplicate definition of listener('" + lis.id()
                            + "') in (" + file.getName() + ").");
                }
                this.info.put(lis.id(), lis);
                this.list.add(lis);
            }
        }
        catch (Exception ex)
        {
            ISystem.catchException(this, ex);
        }
    }

    /**
     * 建立不解析外部实体的 SAXReader
     *
     * @return SAXReader
     * @throws Exception
     */
    private SAXReader createReader() throws Exception
    {
        SAXReader reader = new SAXReader();
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing never fetches content from outside the file being read.
        reader.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    /**
     * method
     *
     * @param element Element
     * @return IListener
     * @throws ISystemException
     */
    private IListener initListener(Element element) throws ISystemException
    {
        IListener lis = new IListener();

        // XML attribute names are case-sensitive, so the element must use ID, className and desc
        // exactly; an ID or className that checks out empty throws.
        String el = StringTool
                .checkString(element.attributeValue("ID"));
        if (el.equals(""))
        {
            throw new ISystemException(
                    "listener attributeValue[id] is invalid.");
        }
        String name = StringTool.checkString(element.attributeValue("className"));
        if (name.equals(""))
        {
            throw new ISystemException(
                    "listener attributeValue[className] is invalid.");
        }
        String desc = StringTool.checkString(element.attributeValue("desc"));

        lis.getResource().put("id", el);
        lis.getResource().put("name", name);
        lis.getResource().put("desc", desc);

        lis.reload(null);
        return lis;
    }

    /**
     * <p>
     * 标题: 监听文件过滤器
     * </p>
     * <p>
     * 描述: 只抽取出.lis文件
     * </p>
     *
     */
    private class ListenerFileFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            if (file.isFile())
            {
                String fileName = file.getName();
                // The extension is the text after the last dot: report.lis gives lis and is
                // accepted, report.lis.bak gives bak, and a name without a dot or ending in one
                // gives an empty string. The match is case-sensitive, so report.LIS is skipped.
                String expandName = (fileName.lastIndexOf(".") > -1)
                                                                                                       && (fileName.lastIndexOf(".") < fileName
                                                                                                                                                                                              .length()) ? fileName
                        .substring(fileName.lastIndexOf(".") + 1)
                        : "";
                return (expandName.equals("lis")) ? true : false;
            }
            else
            {
                // Directories are rejected, so subfolders of conf/listener are never scanned.
                return false;
            }
        }

    }

}
