/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.impl;

import java.util.ArrayList;
import java.util.List;

import org.limp.basework.Column;
import org.limp.basework.ColumnNotFoundException;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;

/** A table built by code or read from a table definition file. Column lookups ignore case. */
public class DBTableImpl implements Table {

    private String name = "";
    private String fakeName;
    private String description = "";
    private String dataSource;
    private int type;
    private final List<Column> columns = new ArrayList<Column>();

    public DBTableImpl() {
    }

    public String getName() {
        return name;
    }

    public void setTableName(String name) {
        this.name = name == null ? "" : name.trim().toUpperCase();
    }

    public String getFakeName() {
        return fakeName == null || fakeName.equals("") ? name : fakeName;
    }

    public void setFakeName(String fakeName) {
        this.fakeName = fakeName == null ? null : fakeName.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setTableDescription(String description) {
        this.description = description == null ? "" : description;
    }

    /** The data source; XSYSTEM_DATASOURCE when none is set. */
    public String getDataSource() {
        if (dataSource == null || dataSource.equals("")) {
            return (String) XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");
        }
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource == null ? null : dataSource.trim();
    }

    /** Nothing to keep: a table is "barbara" exactly when its data source is not the default one. */
    public void setBarbara(boolean barbara) {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public synchronized boolean hasPrimaryKey() {
        return getPrimaryColumn() != null;
    }

    public synchronized String[] getPrimaryKey() {
        List<String> keys = new ArrayList<String>();
        for (Column c : columns) {
            if (c.isPrimaryKey()) {
                keys.add(c.getName());
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    public synchronized Column getPrimaryColumn() {
        for (Column c : columns) {
            if (c.isPrimaryKey()) {
                return c;
            }
        }
        return null;
    }

    public synchronized Column column(String name) throws ColumnNotFoundException {
        Column c = find(name);
        if (c == null) {
            throw new ColumnNotFoundException("column '" + name + "' not found in table '" + this.name + "'.");
        }
        return c;
    }

    public synchronized boolean containsColumn(String name) {
        return find(name) != null;
    }

    public synchronized List columns() {
        return new ArrayList<Column>(columns);
    }

    public List commonColumns() {
        return columns();
    }

    public List normalColumns() {
        return columns();
    }

    public synchronized List foreignKeyColumns() {
        List<Column> list = new ArrayList<Column>();
        for (Column c : columns) {
            if (c.getForeignColumn() != null && !c.getForeignColumn().equals("")) {
                list.add(c);
            }
        }
        return list;
    }

    /** The column of this table whose foreign key references the given (parent) column, or null. */
    public synchronized Column foreignKeyColumn4PrimaryTableColumn(Column primaryColumn) {
        if (primaryColumn == null) {
            return null;
        }
        Table parent = primaryColumn.associateTable();
        for (Column c : columns) {
            if (primaryColumn.getName().equalsIgnoreCase(c.getForeignColumn())
                    && (parent == null || !(c instanceof DBColumnImpl)
                        || parent.getName().equalsIgnoreCase(((DBColumnImpl) c).getForeignTable()))) {
                return c;
            }
        }
        return null;
    }

    /** Names of the registered tables holding a foreign key to this table. */
    public List<String> hookTables() {
        return TableRegisterCenter.getInstance().hookTables(this);
    }

    public synchronized boolean hasAnnex() {
        return getAnnex().length > 0;
    }

    public synchronized String[] getAnnex() {
        List<String> list = new ArrayList<String>();
        for (Column c : columns) {
            if (c.isAnnex()) {
                list.add(c.getName());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /** Adds a column, replacing one of the same name in place. */
    synchronized void addColumn(Column column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(column.getName())) {
                columns.set(i, column);
                return;
            }
        }
        columns.add(column);
    }

    public String toString() {
        return name;
    }

    private Column find(String name) {
        if (name != null) {
            for (Column c : columns) {
                if (c.getName().equalsIgnoreCase(name.trim())) {
                    return c;
                }
            }
        }
        return null;
    }
}
