/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.impl;

import org.limp.basework.ColumnWrap;
import org.limp.basework.Table;
import org.limp.mine.StringTool;

/** A column built by code or read from a table definition file. Names are kept upper case. */
public class DBColumnImpl implements ColumnWrap {

    private String name = "";
    private String formName;
    private String description = "";
    private String type = "varchar";
    private int length;
    private int scale;
    private String defaultValue;
    private boolean notNull;
    private boolean primaryKey;
    private Boolean autoIncrement;
    private boolean annex;
    private String foreignTable;
    private String foreignColumn;
    private Table table;

    public DBColumnImpl() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name.trim().toUpperCase();
    }

    public String getFormName() {
        return formName == null || formName.equals("") ? name : formName;
    }

    public void setFormName(String formName) {
        this.formName = formName == null ? null : formName.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getType() {
        return type;
    }

    /** Takes a type name, normalised by StringTool.transformType. */
    public void setType(String type) {
        this.type = StringTool.transformType(type);
    }

    /** The set length; for varchar 255 and for decimal 18 when unset. */
    public int length() {
        if (length > 0) {
            return length;
        }
        return "varchar".equals(type) ? 255 : "decimal".equals(type) ? 18 : 0;
    }

    public void setLength(String length) {
        this.length = toInt(length);
    }

    public int scale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = toInt(scale);
    }

    /** The column default for DDL, or null for none. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setIsPremaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isNotNULL() {
        return notNull;
    }

    public void setIsNotNULL(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isNumber() {
        return "integer".equals(type) || "bigint".equals(type) || "decimal".equals(type);
    }

    public boolean isLob() {
        return "text".equals(type) || "blob".equals(type);
    }

    public boolean isAnnex() {
        return annex;
    }

    public void setAnnex(boolean annex) {
        this.annex = annex;
    }

    /** Keys are generated on insert; true by default for primary keys. */
    public boolean autoIncrement() {
        return autoIncrement == null ? primaryKey : autoIncrement.booleanValue();
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = Boolean.valueOf(autoIncrement);
    }

    /** Nothing to keep: TableBuilder adds every registered column that an existing table lacks. */
    public void setisnewborn(boolean newborn) {
    }

    /** The referenced parent table, or null. */
    public String getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(String foreignTable) {
        this.foreignTable = empty(foreignTable) ? null : foreignTable.trim().toUpperCase();
    }

    public String getForeignColumn() {
        return foreignColumn;
    }

    public void setForeignColumn(String foreignColumn) {
        this.foreignColumn = empty(foreignColumn) ? null : foreignColumn.trim().toUpperCase();
    }

    public Table associateTable() {
        return table;
    }

    /** Sets the owner and adds this column to it (DBTableImpl), replacing one of the same name. */
    public void setAssociateTable(Table table) {
        this.table = table;
        if (table instanceof DBTableImpl) {
            ((DBTableImpl) table).addColumn(this);
        }
    }

    public String toString() {
        return name;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().equals("");
    }

    private static int toInt(String s) {
        try {
            return empty(s) ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
