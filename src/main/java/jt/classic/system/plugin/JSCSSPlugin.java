/*
 * Keeps a process-wide, ordered registry of plugin JS and CSS file names without duplicates.
 * setPlugin appends a name the first time it is seen and getPlugin returns a snapshot copy; both
 * are synchronized on the class, so a snapshot never sees a half-finished add.
 */
package jt.classic.system.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * <p>Description:插件CSS JS类 <b>慎修改此类</p>
 */
public final class JSCSSPlugin {

    /** css JS List */
    private static List list = new ArrayList();

    /**
     * Used as a set beside list: a name's presence here decides whether setPlugin adds it again.
     */
    private static Map jscssMap = new Hashtable();

    /**
     * 设置Plugin
     *
     * @param fileName 文件名
     */
    public synchronized static void setPlugin(String fileName) {
       if(!jscssMap.containsKey(fileName)){
           list.add(fileName);
           jscssMap.put(fileName, fileName);
       }
    }

    /**
     * 取得Plugin
     * @return Plugin列表的副本
     */
    public synchronized static List<String> getPlugin() {
        // Builds a list of list.size() nulls so Collections.copy, which needs a destination at
        // least as long as the source, can fill it in order; callers can change the copy without
        // touching the registry.
        List temp = new ArrayList((Collection) Arrays.asList(new Object[list.size()]));
        Collections.copy(temp, list);
        return temp;
    }
}
