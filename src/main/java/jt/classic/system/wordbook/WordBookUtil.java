/*
 * Gives static lookups of wordbook items by type and ID. Reads come from WordBookInDB when
 * XSYSTEM_WORDBOOK_SYNC is exactly "yes", and from XWordbookMain otherwise. The flag is read once,
 * when the class loads. Each method fetches the query for a type, falls back when the type or item
 * is missing, and otherwise reads one field of the item.
 */
package jt.classic.system.wordbook;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

public class WordBookUtil
{
    //容器启动时是否要同步系统字典数据到数据库
    private static final String XSYSTEM_WORDBOOK_SYNC = StringTool.checkString(XSystemConfig.config().getProperty("XSYSTEM_WORDBOOK_SYNC"));
    public static XWordbookQuery getWordBookQuery(String tp)
    {
        XWordbookQuery query = XSYSTEM_WORDBOOK_SYNC.equals("yes")?WordBookInDB.getInstance().getWordbookQuery(tp):XWordbookMain.getInstance().getWordbookQuery(tp);
        return query;
    }
    /**
     * Returns null when no query exists for tp.
     */
    public static XWordbook getWordBookItem(String tp,String id)
    {
        XWordbookQuery query = XSYSTEM_WORDBOOK_SYNC.equals("yes")?WordBookInDB.getInstance().getWordbookQuery(tp):XWordbookMain.getInstance().getWordbookQuery(tp);
        XWordbook wb = null;
        if(query!=null)
        {
            wb = query.query(id);
        }
        return wb;
    }
    /**
     * 获得字典TP类型的ID所对应的名称
     * @param tp 字典类型
     * @param id 字典项ID
     * @return 名称
     */
    public static String getWordBookItemName(String tp,String id)
    {
        XWordbookQuery query = XSYSTEM_WORDBOOK_SYNC.equals("yes")?WordBookInDB.getInstance().getWordbookQuery(tp):XWordbookMain.getInstance().getWordbookQuery(tp);
        // Returns an empty string, not null, when the type or item is not found.
        String name = "";
        if(query!=null)
        {
            XWordbook wb = query.query(id);
            if(wb!=null)
            {
                name = wb.getName();
            }
        }
        return name;
    }
    public static String getWordBookItemName(String tp,String id,String defaultValue)
    {
        XWordbookQuery query = XSYSTEM_WORDBOOK_SYNC.equals("yes")?WordBookInDB.getInstance().getWordbookQuery(tp):XWordbookMain.getInstance().getWordbookQuery(tp);
        // A null default becomes "", so a missing type or item never returns null.
        String name = (defaultValue != null)?defaultValue:"";
        if(query!=null)
        {
            XWordbook wb = query.query(id);
            if(wb!=null)
            {
                name = wb.getName();
            }
        }
        return name;
    }
    public static String getWordBookItemDesc(String tp,String id,String defaultValue)
    {
        XWordbookQuery query = XSYSTEM_WORDBOOK_SYNC.equals("yes")?WordBookInDB.getInstance().getWordbookQuery(tp):XWordbookMain.getInstance().getWordbookQuery(tp);
        String name = (defaultValue != null)?defaultValue:"";
        if(query!=null)
        {
            XWordbook wb = query.query(id);
            if(wb!=null)
            {
                // A found item returns its desc as it is, even when empty or null, instead of the
                // default.
                name = wb.getContent("desc");
            }
        }
        return name;
    }
    public static String getWordBookItemAttribute(String tp,String id,String attName,String defaultValue)
        {
            XWordbookQuery query = XSYSTEM_WORDBOOK_SYNC.equals("yes")?WordBookInDB.getInstance().getWordbookQuery(tp):XWordbookMain.getInstance().getWordbookQuery(tp);
            String attValue = (defaultValue != null)?defaultValue:"";
            if(query!=null)
            {
                XWordbook wb = query.query(id);
                if(wb!=null)
                {
                    // Same rule: a found item wins over the default, whatever attName holds for
                    // it.
                    attValue = wb.getContent(attName);
                }
            }
            return attValue;
        }
}
