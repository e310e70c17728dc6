/*
 * Holds one object-query configuration as typed fields read from a map. reload copies each entry
 * of the bean's info map into the fields, so the plain getters return null, zero or false until
 * reload has run. The query, view and restraint lists hold ObjectQueryItem entries. The list
 * getters hand back those stored lists, while the Map and per-table methods build new collections
 * from them on each call, keyed by column or field name or filtered by the column's table. ihandle
 * and isInsignificant answer flag questions from the same loaded state.
 */
package jt.classic.system.objectquery.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.objectquery.ObjectQuery;
import jt.classic.system.objectquery.ObjectQueryItem;
import jt.classic.system.workflow.WObject;

import org.limp.basework.AbstractSimpleBean;

/**
 * <p>Description:对象查询配置入口类 <b>请不要直接修改该类<b/></p>
 */
public class ObjectQueryImpl extends AbstractSimpleBean implements ObjectQuery {

    /**
     * Returns the main WObject that reload set from the "object" entry; null before reload.
     */
    @Override
    public WObject iobject() {
        return this.object;
    }

    /**
     * 查询ID
     */
    private String id;

    /**
     * 查询JS地址
     */
    private String jsurl;

    /**
     * 查询CSS地址
     */
    private String cssurl;

    /**
     * 查询描述
     */
    private String desc;

    /**
     * 查询名称
     */
    private String name;

    /**
     * 查询主类
     */
    private WObject object;

    /**
     * 查询地址
     */
    private String queryurl;

    /**
     * 查询结果地址
     */
    private String resulturl;

    /**
     * 查询权限
     */
    private String purview;

    /** 查询权限字符串 */
    private String purviewstring;

    /**
     * Read from the "purviewname" entry in reload and returned unchanged by ipurviewname.
     */
    private String purviewname;

    /**
     * 导出控制
     * <p> 0 -- 全部显示<br>
     *      仅在页面高出不显示
     *     1 -- 高出页面Navigator消失 <br>
     *      全部显示
     *     2 -- 导出按扭失效 <br>
     *      完全显示页面
     * </p>
     * */
    private String export;

    /**
     * 查询用户SESSION Clear Type
     *
     * <ul>
     * <li>1 -- 清除当前对象SESSION</li>
     * <li>2 -- 清除当前页面SESSION</li>
     * <li>3 -- 清除所有页面SESSION</li>
     * <li>11 -- 清除当前对象COOKIE</li>
     * <li>12 -- 清除当前页面COOKIE</li>
     * <li>13 -- 清除所有页面COOKIE</li>
     * <li>101 -- 清除当前对象SESSION并转向</li>
     * <li>102 -- 清除当前页面SESSION并转向</li>
     * <li>103 -- 清除所有页面SESSION并转向</li>
     * <li>111 -- 清除当前对象COOKIE并转向</li>
     * <li>112 -- 清除当前页面COOKIE并转向</li>
     * <li>113 -- 清除所有页面COOKIE并转向</li>
     * </ul>
     */
    private int session;

    /**
     * 查询创建时间
     */
    private String createstime;

    /**
     * 查询创建时间
     */
    private String createetime;

    /**
     * 查询列表
     */
    private List querylist;

    /**
     * 查询结果列表
     */
    private List viewlist;

    /**
     * 查询条件列表
     */
    private List restraintlist;

    /**
     * HandleMap
     */
    private Map handleMap;

    /**
     * 是否显示显示Check
     */
    private boolean showChk;

    /**
     * 是否默认列表
     */
    private boolean defaultlist;

    /**
     * 构造函数
     */
    public ObjectQueryImpl() {
    }

    /**
     * 查询ID
     * @return ID
     */
    public String id() {
        return this.id;
    }

    /**
     * 查询JS地址
     * @return 地址
     */
    public String iJsUrl() {
        return this.jsurl;
    }

    /**
     * 查询CSS地址
     * @return 地址
     */
    public String iCssUrl() {
        return this.cssurl;
    }

    /**
     * 查询描述
     * @return 描述
     */
    public String idesc() {
        return this.desc;
    }

    /**
     * 查询名称
     * @return 名称
     */
    public String iname() {
        return this.name;
    }

    /**
     * Session范围
     * @return Session范围
     */
    public int isession() {
        return this.session;
    }

    /**
     * 是否显示Check
     * @return 是否显示Check -- boolean
     */
    public boolean ishowchk() {
        return this.showChk;
    }

    /**
     * 查询创建时间
     * @return 查询创建时间
     */
    public String icreatestime() {
        return this.createstime;
    }

    /**
     * 查询创建时间
     * @return 查询创建时间
     */
    public String icreateetime() {
        return this.createetime;
    }

    /**
     * 处理是否启用
     * @param tp 处理类型
     * @return 启用 true, 否则 false
     */
    public boolean ihandle(String tp) {
        // True only when a handle map was loaded, it has an entry for tp, and that entry equals
        // the string "yes"; for handleMap {export=yes, print=no}, ihandle("export") is true and
        // ihandle("print") and ihandle("delete") are false.
        boolean rnt = ((handleMap != null) && handleMap.containsKey(tp) && handleMap.get(tp).
                       equals("yes"));
        return rnt;
    }

    /**
     * 查询权限
     * @return 查询权限
     */
    public String ipurview() {
        return this.purview;
    }

    public String ipurviewname() {
        return this.purviewname;
    }

    /**
     * 查询权限字符串
     * @return 查询权限字符串
     */
    public String ipurviewstring() {
        return this.purviewstring;
    }

    /**
     * 查询地址
     * @return 查询地址
     */
    public String iqueryurl() {
        return this.queryurl;
    }

    /**
     * 查询结果地址
     * @return 查询结果地址
     */
    public String iresulturl() {
        return this.resulturl;
    }

    /**
     * 查询相应字段
     * @param name 字段名
     * @return 查询项
     */
    public ObjectQueryItem queryitem(String name) {
        // Linear search of the query list for the first item whose ifieldName equals name; returns
        // null when the list is null, empty or has no match. name must not be null, since equals
        // is called on it.
        ObjectQueryItem item = null;
        if (this.querylist != null && !this.querylist.isEmpty()) {
            for (int i = 0; i < this.querylist.size(); i++) {
                item = (ObjectQueryItem) this.querylist.get(i);
                if (name.equals(item.ifieldName())) {
                    return item;
                }
            }
            // Reached only when the list had items but none matched; item still holds the last one
            // inspected, so null must be returned explicitly rather than item.
            return null;
        }
        // Here the list was null or empty, so item is still null.
        return item;
    }

    /**
     * 查询列表
     * @return 查询列表 -- List
     */
    public List iqueryitems() {
        // Returns the stored list itself, so changes made by a caller are seen by this object.
        return this.querylist;
    }

    /**
     * 查询列表
     * @return 查询列表 -- Map
     */
    public Map iqueryitemMap() {
        // Builds a new map on every call, keyed by each item's column name; when two items share a
        // column name the later one in the list wins. An empty map, not null, comes back when
        // there are no query items.
        Map temp = new HashMap();
        if (this.querylist != null && !this.querylist.isEmpty()) {
            for (int i = 0; i < this.querylist.size(); i++) {
                ObjectQueryItem item = (ObjectQueryItem)this.querylist.get(i);
                temp.put(item.icolumn().getName(), item);
            }
            return temp;
        }
        return temp;
    }

    /**
     * 查询结果列表
     * @return 查询结果列表 -- List
     */
    public List iviewitems() {
        return this.viewlist;
    }

    /**
     * 查询列表
     * @return 查询结果列表 -- Map
     */
    public Map iviewitemMap() {
        // Unlike the query and restraint maps, this one is keyed by field name rather than column
        // name; duplicates resolve to the later item.
        Map temp = new HashMap();
        if (this.viewlist != null && !this.viewlist.isEmpty()) {
            for (int i = 0; i < this.viewlist.size(); i++) {
                ObjectQueryItem item = (ObjectQueryItem)this.viewlist.get(i);
                temp.put(item.ifieldName(), item);
            }
            return temp;
        }
        return temp;
    }

    /**
     * 查询条件列表
     * @return 查询条件列表 -- List
     */
    public List irestraintitems() {
        return this.restraintlist;
    }

    /**
     * 查询条件列表
     * @return 查询条件列表 -- Map
     */
    public Map irestraintitemMap() {
        // Same construction as iqueryitemMap, over the restraint list, keyed by column name.
        Map temp = new HashMap();
        if (this.restraintlist != null && !this.restraintlist.isEmpty()) {
            for (int i = 0; i < this.restraintlist.size(); i++) {
                ObjectQueryItem item = (ObjectQueryItem)this.restraintlist.get(i);
                temp.put(item.icolumn().getName(), item);
            }
            return temp;
        }
        return temp;
    }

    /**
     * 查询项列表
     * @param tableName 表名
     * @return 查询项列表 -- List
     */
    public List iqueryitems(String tableName) {
        // Keeps list order and selects items whose column's associated table name equals
        // tableName; every item needs a column with an associated table, as each is dereferenced.
        List temp = new ArrayList();
        if (this.querylist != null && !this.querylist.isEmpty()) {
            for (int i = 0; i < this.querylist.size(); i++) {
                ObjectQueryItem item = (ObjectQueryItem)this.querylist.get(i);
                if (item.icolumn().associateTable().getName().equals(tableName)) {
                    temp.add(item);
                }
            }
            return temp;
        }
        return temp;
    }

    /**
     * 查询非Alien项列表
     * @param tableName 表名
     * @return 查询非Alien项列表 -- List
     */
    public List iviewitems(String tableName) {
        List temp = new ArrayList();
        if (this.viewlist != null && !this.viewlist.isEmpty()) {
            for (int i = 0; i < this.viewlist.size(); i++) {
                ObjectQueryItem item = (ObjectQueryItem)this.viewlist.get(i);
                // Alien items are dropped before the table check, so they never appear in the
                // per-table view list even when their column belongs to tableName.
                if (!item.ialien()) {
                    if (item.icolumn().associateTable().getName().equals(tableName)) {
                        temp.add(item);
                    }
                }
            }
            return temp;
        }
        return temp;
    }

    /**
     * 查询条件列表
     * @param tableName 表名
     * @return 查询条件列表 -- List
     */
    public List irestraintitems(String tableName) {
        // Same filter as iqueryitems(String), applied to the restraint list.
        List temp = new ArrayList();
        if (this.restraintlist != null && !this.restraintlist.isEmpty()) {
            for (int i = 0; i < this.restraintlist.size(); i++) {
                ObjectQueryItem item = (ObjectQueryItem)this.restraintlist.get(i);
                if (item.icolumn().associateTable().getName().equals(tableName)) {
                    temp.add(item);
                }
            }
            return temp;
        }
        return temp;
    }

    /**
     * 查询、结果、条件列表是否全部为空
     *
     * @return 全部为空 true, 否则 false
     */
    public boolean isInsignificant() {
        // A list counts only when it is non-null and non-empty; the query is insignificant when
        // none of the three lists counts.
        if ((this.querylist != null && !this.querylist.isEmpty()) ||
            (this.viewlist != null && !this.viewlist.isEmpty()) ||
            (this.restraintlist != null && !this.restraintlist.isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 是否是defaultlist
     */
    public boolean idefaultlist() {
        return this.defaultlist;
    }

    /**
     * 导出控制
     * @return 导出控制
     */
    public String iexport() {
        return this.export;
    }

    /**
     * 重装
     * @param temp 传入值 Map
     */
    public void reload(Map temp) {
        // A null argument keeps the existing info map, so reload(null) re-reads the fields from
        // the map already held.
        if (temp != null) {
            this.info = temp;
        }
        this.id = (String) this.info.get("id");
        this.jsurl = (String) this.info.get("jsurl");
        this.cssurl = (String) this.info.get("cssurl");
        this.name = (String) this.info.get("name");
        this.desc = (String) this.info.get("desc");
        // Each entry must already have the cast type; a value of another type makes the cast throw
        // ClassCastException.
        this.object = (WObject) this.info.get("object");
        this.queryurl = (String) this.info.get("queryurl");
        this.resulturl = (String) this.info.get("resulturl");
        this.purview = (String) this.info.get("purview");
        this.export = (String) this.info.get("export");

        this.purviewname = (String) this.info.get("purviewname");
        this.purviewstring = (String) this.info.get("purviewstring");

        this.createstime = (String) this.info.get("createstime");
        this.createetime = (String) this.info.get("createetime");
        // session is stored as a string and parsed to int; it defaults to 0 when the key is
        // absent, and a non-numeric value makes parseInt throw NumberFormatException.
        this.session = this.info.containsKey("session")
                       ? Integer.parseInt( ( (String) this.info.get("session")))
                       : 0;
        // Only the exact string "1" enables the check column; a missing or any other value gives
        // false.
        this.showChk = "1".equals(this.info.get("showchk"));

        // The handle map and the three item lists are taken as given, not copied, and stay null if
        // their keys are missing.
        this.handleMap = (Map) (Map) this.info.get("handleMap");
        this.querylist = (List) (List) this.info.get("querylist");
        this.viewlist = (List) (List) this.info.get("viewlist");
        this.restraintlist = (List) (List) this.info.get("restraintlist");

        // Inverted default: defaultlist is true unless the entry is exactly "-1", so a missing
        // entry also yields true.
        this.defaultlist = !"-1".equals(this.info.get("defaultlist"));
    }
}
