/*
 * Publishes the wordbook data held by XWordbookMain when the system starts or reloads. When
 * XSYSTEM_WORDBOOK_SYNC is exactly "yes", it first copies each type and item from the .xml files
 * in the configured wordbook folder into ISYS_WORDBOOK and ISYS_WORDBOOKITEM. It then writes three
 * files under realPath/temp-store/jsstuff/wordbook. All three writers walk the same structure: a
 * map from file name to a list of Object[] pairs, each pair holding a type name and its item list.
 * They differ only in output shape: a JSON object of lists, a JS variable of lists, and a JS
 * variable keyed by item ID. Configuration is read into fields once, when the instance is built,
 * so later changes to it need a new instance.
 */
package jt.classic.system.wordbook;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.utils.BaseworkSelectUtil;

import org.limp.basework.SimpleBean4Table;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordBookSynchronizer extends AbstractInitializtion
{
    //容器启动时是否要同步系统字典数据到数据库
    private String XSYSTEM_WORDBOOK_SYNC = StringTool.checkString(XSystemConfig.config().getProperty("XSYSTEM_WORDBOOK_SYNC"));
    //系统字符编码
    private String encoding = (String)XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
    //应用的物理路径
    private String realPath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Runs the database sync, when enabled, before the file writers. Each writer catches its own
     * file-writing failure, so a failed write does not stop the writers after it.
     */
    public void load() throws ISystemException
    {
        if(XSYSTEM_WORDBOOK_SYNC.equals("yes"))
        {
            XML2DB();
        }
        XML2JSON();
        XML2JSONObject();
        XML2JSONObjectMap();
    }
    /**
     * Runs the same sequence as load, so a reload rewrites all three files. Rows that already
     * exist are updated rather than added again, because synchronizeWB looks each type and item up
     * before saving it.
     */
    public void reload() throws ISystemException
    {
        if(XSYSTEM_WORDBOOK_SYNC.equals("yes"))
        {
            XML2DB();
        }
        XML2JSON();
        XML2JSONObject();
        XML2JSONObjectMap();
    }
    /**
     * Connections are opened and closed inside each sync step, so nothing is kept between calls.
     */
    public void release() throws ISystemException
    {
    }
    //将从XML读取到的字段转化为JSON数据保存到文件中
    private void XML2JSON()
    {
        // Builds a map of type name to a list of item maps and writes it as plain JSON. When two
        // files declare the same type name, the one iterated last replaces the earlier one, and
        // HashMap iteration order decides which that is.
        XWordbookMain wbmain = XWordbookMain.getInstance();
        Map wordFileMap = wbmain.getWordbookFileMap();
        Map resultJsonMap = new HashMap();
        // The success flag is always written, so with no wordbooks loaded the file holds just
        // {"success":true}.
        resultJsonMap.put("success",true);
        //如果这些字典存在的话
        if(wordFileMap!=null&&(!wordFileMap.isEmpty()))
        {
            //获取字典文件列表
            Iterator keys = wordFileMap.keySet().iterator();
            while(keys.hasNext())
            {
                String wordFile = (String)keys.next();
                //获取文件中的字典类型列表
                List woodbookInFile = (List)wordFileMap.get(wordFile);
                //判断数据的有效性
                if(woodbookInFile!=null&&(!woodbookInFile.isEmpty()))
                {
                    //遍历字典类型列表
                    for(int j=0;j<woodbookInFile.size();j++)
                    {
                        // Index 0 of each pair is the type name and index 1 is the list of
                        // XWordbook items. Only the file write below is inside the try block.
                        Object[] obj = (Object[])woodbookInFile.get(j);
                        //获取字典类型的名称
                        String wordType = (String)obj[0];
                        //创建容器封装的JSON列表
                        List resultList = new ArrayList();
                        //将数据保存的结果集中
                        resultJsonMap.put(wordType,resultList);
                        //获取字典项列表
                        List wordbookItems = (List)obj[1];
                        //判断字典数据的有效性
                        if(wordbookItems!=null&&(!wordbookItems.isEmpty()))
                        {
                            //遍历字典数据列表
                            for(int i=0;i<wordbookItems.size();i++)
                            {
                                //创建封装数据的Map
                                //{"wid":"ISYSISVALIDXXXX","wname":"有效","desc":"","wtype":"SYS_ISVALID","idx":"0"}
                                XWordbook wb = (XWordbook)wordbookItems.get(i);
                                Map map = new HashMap();
                                map.put("wid",wb.getID());
                                map.put("wname",wb.getName());
                                map.put("desc",StringTool.checkString(wb.getContent("desc")));
                                map.put("wtype",wordType);
                                // idx is the item's own attribute, not its position in the list.
                                // XML2DB stores the position instead.
                                map.put("idx",StringTool.checkString(wb.getContent("idx")));
                                resultList.add(map);
                            }
                        }
                    }
                }
            }
        }

        //将数据保存到文件中
        File rootFile = new File(new File(realPath,"temp-store"),"jsstuff");
        File tableViewFolder = new File(rootFile,"wordbook");
        if(!tableViewFolder.exists())
        {
            tableViewFolder.mkdirs();
        }
        File file = new File(tableViewFolder,"allwordbook.json");
        try
        {
            // Has no effect when the file is already there from an earlier run.
            file.createNewFile();
            String jsonString = JSON.toJSONString(resultJsonMap);
            // The encoding comes from XSYSTEM_CHARSETNAME.
            FileTool.makeFull(jsonString,file,encoding);
        }
        catch(Exception ex)
        {
            // The exception is passed to ISystem.catchException and not rethrown here, so the
            // caller goes on to the next writer.
            ISystem.catchException(ex);
        }
    }
    //将从XML读取到的字段转化为JS对象数据保存到文件中
    private void XML2JSONObject()
    {
        // Does the same walk as XML2JSON but without the success flag. The text is wrapped as a
        // statement that assigns the global grooveWordbookObject, so the file can be included as a
        // script.
        XWordbookMain wbmain = XWordbookMain.getInstance();
        Map wordFileMap = wbmain.getWordbookFileMap();
        Map resultJsonMap = new HashMap();
        //如果这些字典存在的话
        if(wordFileMap!=null&&(!wordFileMap.isEmpty()))
        {
            //获取字典文件列表
            Iterator keys = wordFileMap.keySet().iterator();
            while(keys.hasNext())
            {
                String wordFile = (String)keys.next();
                //获取文件中的字典类型列表
                List woodbookInFile = (List)wordFileMap.get(wordFile);
                //判断数据的有效性
                if(woodbookInFile!=null&&(!woodbookInFile.isEmpty()))
                {
                    //遍历字典类型列表
                    for(int j=0;j<woodbookInFile.size();j++)
                    {
                        Object[] obj = (Object[])woodbookInFile.get(j);
                        //获取字典类型的名称
                        String wordType = (String)obj[0];
                        //创建容器封装的JSON列表
                        List resultList = new ArrayList();
                        //将数据保存的结果集中
                        resultJsonMap.put(wordType,resultList);
                        //获取字典项列表
                        List wordbookItems = (List)obj[1];
                        //判断字典数据的有效性
                        if(wordbookItems!=null&&(!wordbookItems.isEmpty()))
                        {
                            //遍历字典数据列表
                            for(int i=0;i<wordbookItems.size();i++)
                            {
                                //创建封装数据的Map
                                //{"wid":"ISYSISVALIDXXXX","wname":"有效","desc":"","wtype":"SYS_ISVALID","idx":"0"}
                                XWordbook wb = (XWordbook)wordbookItems.get(i);
                                Map map = new HashMap();
                                map.put("wid",wb.getID());
                                map.put("wname",wb.getName());
                                map.put("desc",StringTool.checkString(wb.getContent("desc")));
                                map.put("wtype",wordType);
                                map.put("idx",StringTool.checkString(wb.getContent("idx")));
                                resultList.add(map);
                            }
                        }
                    }
                }
            }
        }

        //将数据保存到文件中
        File rootFile = new File(new File(realPath,"temp-store"),"jsstuff");
        File tableViewFolder = new File(rootFile,"wordbook");
        if(!tableViewFolder.exists())
        {
            tableViewFolder.mkdirs();
        }
        File file = new File(tableViewFolder,"allwordbook.js");
        try
        {
            file.createNewFile();
            // Example: one type SYS_ISVALID with no items gives var grooveWordbookObject =
            // {"SYS_ISVALID":[]}; because the list is put in place before its items are read.
            String jsonString = "var grooveWordbookObject = "+JSON.toJSONString(resultJsonMap)+";";
            FileTool.makeFull(jsonString,file,encoding);
        }
        catch(Exception ex)
        {
            ISystem.catchException(ex);
        }
    }
    //将从XML读取到的字段转化为JS对象Map数据保存到文件中
    private void XML2JSONObjectMap()
    {
        // Works like XML2JSONObject, but each type maps to an object keyed by item ID. A caller
        // can then fetch an item by its ID directly instead of scanning a list.
        XWordbookMain wbmain = XWordbookMain.getInstance();
        Map wordFileMap = wbmain.getWordbookFileMap();
        Map resultJsonMap = new HashMap();
        //如果这些字典存在的话
        if(wordFileMap!=null&&(!wordFileMap.isEmpty()))
        {
            //获取字典文件列表
            Iterator keys = wordFileMap.keySet().iterator();
            while(keys.hasNext())
            {
                String wordFile = (String)keys.next();
                //获取文件中的字典类型列表
                List woodbookInFile = (List)wordFileMap.get(wordFile);
                //判断数据的有效性
                if(woodbookInFile!=null&&(!woodbookInFile.isEmpty()))
                {
                    //遍历字典类型列表
                    for(int j=0;j<woodbookInFile.size();j++)
                    {
                        Object[] obj = (Object[])woodbookInFile.get(j);
                        //获取字典类型的名称
                        String wordType = (String)obj[0];
                        //创建以字典项ID为键的Map
                        Map resultListMap = new HashMap();
                        //将数据保存的结果集中
                        resultJsonMap.put(wordType,resultListMap);
                        //获取字典项列表
                        List wordbookItems = (List)obj[1];
                        //判断字典数据的有效性
                        if(wordbookItems!=null&&(!wordbookItems.isEmpty()))
                        {
                            //遍历字典数据列表
                            for(int i=0;i<wordbookItems.size();i++)
                            {
                                //创建封装数据的Map
                                //{"wid":"ISYSISVALIDXXXX","wname":"有效","desc":"","wtype":"SYS_ISVALID","idx":"0"}
                                XWordbook wb = (XWordbook)wordbookItems.get(i);
                                Map map = new HashMap();
                                map.put("wid",wb.getID());
                                map.put("wname",wb.getName());
                                map.put("desc",StringTool.checkString(wb.getContent("desc")));
                                map.put("wtype",wordType);
                                map.put("idx",StringTool.checkString(wb.getContent("idx")));
                                // Items are keyed by wid. Two items in one type with the same ID
                                // keep only the later one, and the item order is not kept, since
                                // HashMap is unordered.
                                resultListMap.put(wb.getID(),map);
                            }
                        }
                    }
                }
            }
        }

        //将数据保存到文件中
        File rootFile = new File(new File(realPath,"temp-store"),"jsstuff");
        File tableViewFolder = new File(rootFile,"wordbook");
        if(!tableViewFolder.exists())
        {
            tableViewFolder.mkdirs();
        }
        File file = new File(tableViewFolder,"allwordbookmap.js");
        try
        {
            file.createNewFile();
            // Example: {"SYS_ISVALID":{"ISYSISVALIDXXXX":{...}}} assigned to
            // grooveWordbookObjectMap in allwordbookmap.js.
            String jsonString = "var grooveWordbookObjectMap = "+JSON.toJSONString(resultJsonMap)+";";
            FileTool.makeFull(jsonString,file,encoding);
        }
        catch(Exception ex)
        {
            ISystem.catchException(ex);
        }
    }
    //将XML字典数据中的信息，写入到数据库中
    private void XML2DB()
    {
        // The folder is XSYSTEM_SYSTEM_HOME joined with XSYSTEM_BIZKIT_WORDBOOK after
        // FileTool.wash with ".". Only the names of the files found there are used; the data
        // itself comes from XWordbookMain by file name.
        String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
        String wordbookHome = (String)XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK");
        File folder = new File(systemHome,FileTool.wash(wordbookHome,"."));
        // A missing folder, or a path that is a plain file, skips the sync without any message.
        if(folder.isDirectory())
        {
            // listFiles returns null on an I/O error, and the check below treats that like an
            // empty folder.
            File[] files = folder.listFiles(new WordBookFileFilter());
            if(files!=null&&files.length>0)
            {
                for(int i=0;i<files.length;i++)
                {
                    String fileName = files[i].getName();
                    synchronizeWB(fileName);
                }
            }
        }
    }
    /**
     * Saves one file's wordbook types, each with its own connection and transaction. If one type
     * fails, only that type's row and items are rolled back, the error is logged, and the loop
     * moves on to the next type. Items are looked up by WBI_NAME alone, without the type, so an ID
     * already stored under any type is updated rather than inserted.
     */
    private void synchronizeWB(String fileName)
    {
        List list = XWordbookMain.getInstance().getWords(fileName);
        Map descMap = XWordbookMain.getInstance().getWordDescMap();
        if(list!=null&&(!list.isEmpty()))
        {
            for(int j=0;j<list.size();j++)
            {
                Object[] objs = (Object[])list.get(j);
                String typeName = (String)objs[0];
                List itemList = (List)objs[1];
                //数据库操作
                SystemDataSource source = SystemDataSource.getInstance();
                Connection conn = null;
                try
                {
                    //1、获得数据库连接
                    conn = source.getConnection();
                    //2、尝试插入或更新字典类型信息
                    //创建保存字典类型的对象
                    SimpleBean4Table wbTypeBean = new SimpleBean4TableImpl("ISYS_WORDBOOK");
                    wbTypeBean.getResource().put("wbkey",typeName);
                    wbTypeBean.getResource().put("wbdesc",StringTool.checkString(descMap.get(typeName)));
                    // Status "1" is written on both insert and update, so every sync sets it
                    // again.
                    wbTypeBean.getResource().put("wbstatus","1");
                    //创建基础公用类
                    BaseworkUtil util = new BaseworkUtil();
                    //创建基础用查询类
                    BaseworkSelectUtil select = new BaseworkSelectUtil(conn);
                    //查询字典
                    Map tempType = select.selectSingleData("ISYS_WORDBOOK", "WB_KEY", typeName);
                    //如果字典类型不存在则插入
                    if(tempType==null)
                    {
                        //保存字典类型
                        tempType = util.manualSave1(wbTypeBean,conn);
                    }
                    else
                    {
                        // wbid, taken from the lookup, names the existing row to update.
                        wbTypeBean.getResource().put("wbid",tempType.get("WB_ID"));
                        //执行更新
                        util.manualUpdate1(wbTypeBean,conn);
                    }

                    //3、尝试插入或更新字典项信息
                    if(itemList!=null&&(!itemList.isEmpty()))
                    {
                        for(int i=0;i<itemList.size();i++)
                        {
                            XWordbook wb = (XWordbook)itemList.get(i);
                            SimpleBean4Table wbBean = new SimpleBean4TableImpl("ISYS_WORDBOOKITEM");
                            wbBean.getResource().put("wbiname",wb.getID());
                            wbBean.getResource().put("wbivalue",wb.getName());
                            wbBean.getResource().put("wbidesc",StringTool.checkString(wb.getContent("desc")));
                            // Stores the list position (0, 1, 2...) as the order, not the item's
                            // idx attribute that the JSON writers use. Reordering items in the XML
                            // therefore changes the stored order on the next sync.
                            wbBean.getResource().put("wbiidx",i);
                            Map tempItem = select.selectSingleData("ISYS_WORDBOOKITEM","WBI_NAME",wb.getID());
                            //判断是否存在这个字典项,如果不存在就创建,否则就更新
                            if(tempItem==null)
                            {
                                //执行保存
                                wbBean.getResource().put("wbid",tempType.get("WB_ID"));
                                util.manualSave1(wbBean,conn);
                            }
                            else
                            {
                                wbBean.getResource().put("wbiid",tempItem.get("WBI_ID"));
                                //执行更新
                                util.manualUpdate1(wbBean,conn);
                            }
                        }
                    }

                    //4、提交所有事务，释放数据库连接
                    SystemDataSource.commitConnection(conn);
                }
                catch(Exception ex)
                {
                    // Also reached when getConnection itself failed, in which case conn is still
                    // null.
                    SystemDataSource.rollbackConnection(conn);
                    logger.error("wordbook["+fileName+":"+typeName+"] synchronize exception",ex);
                }
                finally
                {
                    // Runs after either commit or rollback, once per type.
                    SystemDataSource.closeConnection(conn);
                }
            }
        }
    }
    /**
     * Accepts only regular files whose text after the last dot is exactly "xml". Directories,
     * "a.XML" and names with no dot are rejected.
     */
    private class WordBookFileFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            if(file.isFile())
            {
                String fileName = file.getName();
                // For "dict.base.xml" the last dot gives "xml". For "readme" the index is -1, so
                // the extension is empty.
                String expandName = (fileName.lastIndexOf(".")>-1&&fileName.lastIndexOf(".")<fileName.length())?fileName.substring(fileName.lastIndexOf(".")+1):"";
                return expandName.equals("xml");
            }
            return false;
        }
    }
}
