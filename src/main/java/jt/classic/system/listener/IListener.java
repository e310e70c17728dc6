/*
 * Holds one listener definition: reload copies the id, desc and name entries from the bean's info
 * map into fields, and getSBM treats name as a fully qualified class name to load and instantiate.
 */
package jt.classic.system.listener;

import java.util.Map;

import jt.classic.system.ISystemException;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;

/**
 * <p>
 * 标题: 事件监听器对象
 * </p>
 * <p>
 * 描述: 封装一个事件的监听器对象
 * </p>
 *
 */
public class IListener extends AbstractSimpleBean implements SimpleBean
{
    // XML描述

    private String id;

    private String desc;

    private String name;

    public IListener()
    {
    }

    public SimpleBeanMachining getSBM() throws ISystemException
    {
        SimpleBeanMachining obj = null;
        try
        {
            // Each call creates a new instance. A missing class, a failing no-arg constructor, or
            // a class that is not a SimpleBeanMachining (the cast fails) is wrapped in
            // ISystemException naming the listener id.
            obj = (SimpleBeanMachining) Class.forName(name).newInstance();
        }
        catch (Exception ex)
        {
            throw new ISystemException("get listener['" + id
                    + "'] sbm instance error.", ex);
        }
        return obj;
    }

    public String desc()
    {
        return this.desc;
    }

    public String id()
    {
        return this.id;
    }

    public String name()
    {
        return this.name;
    }

    /**
     * method
     *
     * @param map Map
     */
    @Override
    public void reload(Map map)
    {
        // info Map 中存储了属性数据 info.get("name")
        if (map != null)
        {
            // With a null argument the current info map is kept, and the fields are read from it.
            this.info = map;
        }
        this.id = (String) info.get("id");
        this.desc = (String) info.get("desc");
        this.name = (String) info.get("name");
    }

}
