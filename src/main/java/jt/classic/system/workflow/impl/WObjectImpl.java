/*
 * Holds a workflow object's definition, loaded from a map passed to reload: its name, key, memo,
 * event handler class name, page and view settings, table views, export lists and the tables it
 * involves. reload must run before the getters return anything but their defaults; it rebuilds the
 * table list and a per-table handling map from the TABLES entries. countName and handleTable read
 * that map by table name, while itable and itableView search their lists in order. getResource
 * hands back the inherited info map that reload stored.
 */
package jt.classic.system.workflow.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.tableview.TableView;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WSupport;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Table;
import org.limp.mine.StringTool;

public class WObjectImpl extends AbstractSimpleBean implements WObject {

    /**
     * default plug handler.
     */
    private static final String DEFAULT_HANDLER =
            "jt.classic.system.workflow.impl.DefaultWPlugImpl";

    private String name;

    private String memo;

    private String key;

    /**
     * Replaced wholesale by reload and null when the map has no "tableView" entry.
     */
    private List<TableView> tableView;

    private String eventhandler; //event handler.

    private boolean iview4diy;

    /**
     * Maps a table name to a two-element array {mode string, count name}; only reload fills it.
     */
    private Map handleObjMap = new HashMap();

    /* 新建页面 */
    private String page4neu;
    private String page4edit;
    private String page4view;

    // 新建方案
    private String view4new;
    // 编辑方案
    private String view4edit;
    // 查看方案
    private String view4view;
    // 列表查询方案
    private String view4query;
    // 待办事宜方案
    private String view4pending;
    // 已办事宜方案
    private String view4done;
    // 流程跟踪方案
    private String view4encyclic;
    // 抄送事宜方案
    private String view4cc;
    // 查看事宜方案
    private String view4index;

    /**
     * Filled by reload in the order of the TABLES entries; starts as an empty list.
     */
    private List tables = new ArrayList(); //tables involved.

    //export tables.
    private List exporttables = new ArrayList();

    //export objects.
    private List objects = new ArrayList();

    private WSupport support;

    /**
     * @see jt.classic.system.workflow.WObject#countName(Table)
     */
    public String countName(Table table) {
        // Stays empty when the table was not registered by reload; index 1 of the stored array is
        // the third element of that table's TABLES entry.
        String countName = "";
        if (handleObjMap.containsKey(table.getName())) {
            Object[] temp = (Object[]) handleObjMap.get(table.getName());
            countName = (String) temp[1];
        }
        return countName;
    }

    /**
     * @see jt.classic.system.workflow.WObject#handleTable(Table)
     */
    public int handleTable(Table table) {
        // -1: not handled, 0: single mode, 1: multi mode
        int mode = -1;
        // Index 0 holds the mode text: an entry {"single", "c"} gives 0, {"multi", "c"} gives 1,
        // and any other text leaves -1, the same as an unregistered table.
        if (handleObjMap.containsKey(table.getName())) {
            Object[] temp = (Object[]) handleObjMap.get(table.getName());
            if ("single".equals(temp[0])) {
                mode = 0;
            } else if ("multi".equals(temp[0])) {
                mode = 1;
            }
        }
        return mode;
    }

    /**
     * @see jt.classic.system.workflow.WObject#itableView()
     */
    public List<TableView> itableView() {
        return tableView;
    }

    /**
     * @see jt.classic.system.workflow.WObject#itableView(String)
     */
    public TableView itableView(String tableViewID) {
        // Returns null when the list is null or empty or when no view's id matches.
        TableView tv = null;
        if (tableView != null && !tableView.isEmpty()) {
            // Linear search; the first view whose id equals the argument wins, so a duplicate id
            // later in the list is never returned.
            for (int i = 0; i < tableView.size(); i++) {
                if (((TableView) tableView.get(i)).id().equals(tableViewID)) {
                    tv = (TableView) tableView.get(i);
                    break;
                }
            }
        }
        return tv;
    }

    public String ikey() {
        return key;
    }

    public String imemo() {
        return memo;
    }

    public String iname() {
        return name;
    }

    public WSupport isupport() {
        return support;
    }

    public String ieventhandler() {
        return eventhandler;
    }

    public String ipage4neu() {
        return page4neu;
    }

    public String ipage4edit() {
        return page4edit;
    }

    public String ipage4view() {
        return page4view;
    }

    public boolean iview4diy() {
        return iview4diy;
    }

    /**
     * @see jt.classic.system.workflow.WObject#itable(String)
     */
    public Table itable(String tableName) {
        Table table = null;
        if (tables != null && !tables.isEmpty()) {
            for (int i = 0; i < tables.size(); i++) {
                Table temp = (Table) tables.get(i);
                // Matches on either the real name or the fake name, so both can be used for
                // lookup; the first table in list order that matches either one is returned.
                if (temp.getName().equals(tableName) ||
                    temp.getFakeName().equals(tableName)) {
                    table = temp;
                    break;
                }
            }
        }
        return table;
    }

    public List itables() {
        return tables;
    }

    public String iview4edit() {
        return view4edit;
    }

    public String iview4new() {
        return view4new;
    }

    public String iview4view() {
        return view4view;
    }

    public String iview4query() {
        return view4query;
    }

    public String iview4pending() {
        return view4pending;
    }

    public String iview4done() {
        return view4done;
    }

    public String iview4encyclic() {
        return view4encyclic;
    }

    public String iview4cc() {
        return view4cc;
    }

    public String iview4index() {
        return view4index;
    }

    /**
     * @see jt.classic.system.workflow.WObject#export4tables()
     */
    public List export4tables() {
        return exporttables;
    }

    /**
     * @see jt.classic.system.workflow.WObject#export4objects()
     */
    public List export4objects() {
        return objects;
    }

    @SuppressWarnings("rawtypes")
	public void reload(Map info) {
        if (info != null) {
            // Clearing first keeps a second reload from piling new tables on top of old ones; the
            // other fields are simply overwritten, becoming null when their keys are missing.
            tables.clear();
            handleObjMap.clear();
            this.info = info;
            name = (String) this.info.get("NAME");
            key = (String) this.info.get("KEY");
            eventhandler = (String) this.info.get("EVENTHANDLE");
            memo = (String) this.info.get("MEMO");
            tableView = (List) this.info.get("tableView");
            support = (WSupport) this.info.get("SUPPORT");
            // Only the exact text "true" turns the flag on; any other value leaves it false.
            iview4diy = "true".equals(StringTool.checkString(this.info.get("VIEW4DIY")));
            objects = (List) this.info.get("EXPORTOBJECTS");
            List temp = (List) this.info.get("TABLES");
            exporttables = (List) this.info.get("EXPORTTABLES");
            page4neu = StringTool.checkString(this.info.get("PAGE4NEU"));
            page4edit = StringTool.checkString(this.info.get("PAGE4EDIT"));
            page4view = StringTool.checkString(this.info.get("PAGE4VIEW"));
            view4new = StringTool.checkString(this.info.get("VIEW4NEW"));
            view4edit = StringTool.checkString(this.info.get("VIEW4EDIT"));
            view4view = StringTool.checkString(this.info.get("VIEW4VIEW"));
            view4query = StringTool.checkString(this.info.get("VIEW4QUERY"));
            view4pending = StringTool.checkString(this.info.get("VIEW4PENDING"));
            view4done = StringTool.checkString(this.info.get("VIEW4DONE"));
            view4encyclic = StringTool.checkString(this.info.get("VIEW4ENCYCLIC"));
            view4cc = StringTool.checkString(this.info.get("VIEW4CC"));
            view4index = StringTool.checkString(this.info.get("VIEW4INDEX"));
            if (temp != null && !temp.isEmpty()) {
                for (int i = 0; i < temp.size(); i++) {
                    // Each TABLES element is cast to an array and read at indexes 0 to 2: the
                    // Table, its mode text and its count name. Two tables with the same name both
                    // stay in the list, but the map keeps only the later one's entry.
                    Object[] obj = (Object[]) temp.get(i);
                    Table table = (Table) obj[0];
                    tables.add(table);
                    handleObjMap.put(table.getName(),
                                     new Object[]{obj[1], obj[2]});
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
	public Map getResource() {
        // Returns the map reference itself, so changes made through it are seen by anyone else
        // holding that map.
        return info;
    }


}
