/*
 * Describes one query item as thirteen strings and an int, each a plain field behind a getter and
 * setter with no checks. ObjectQueryItemJsonBean extends it and adds nothing, so a property added
 * or renamed here changes that class's output too. Paired fields such as column and columnName,
 * table and tableName, and pointId and pointName are independent, and nothing here keeps the two
 * halves in step.
 */
package jt.classic.system.tablequery;

/** JSON description of one table query item (query component). */
public class TableQueryItemJsonBean {

    private String name;
    private String column;
    private String columnName;
    /**
     * Held as given and not checked against any list of modes, so an unknown value passes through
     * unchanged.
     */
    private String mode;
    /**
     * Stored as raw text; nothing here treats any prefix or form specially.
     */
    private String param;
    private String table;
    private String tableName;
    private String type;
    private String columnType;
    /**
     * need is a String rather than a boolean, so whatever text the caller sets is passed on
     * unchanged.
     */
    private String need;
    private String pointId;
    private String pointName;
    private String tableHandleType;
    /**
     * Primitive int, separate from the String type field; it reads 0 until set.
     */
    private int itemType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getNeed() {
        return need;
    }

    public void setNeed(String need) {
        this.need = need;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public String getTableHandleType() {
        return tableHandleType;
    }

    public void setTableHandleType(String tableHandleType) {
        this.tableHandleType = tableHandleType;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
