/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework;

import java.util.List;

/** Metadata of one table. Column names are the database names; form names are request aliases. */
public interface Table {

    String getName();

    /** The alias; the name when none is set. */
    String getFakeName();

    String getDescription();

    String getDataSource();

    /** -1 marks a system table. */
    int getType();

    boolean hasPrimaryKey();

    String[] getPrimaryKey();

    Column getPrimaryColumn();

    Column column(String name) throws ColumnNotFoundException;

    boolean containsColumn(String name);

    List columns();

    List commonColumns();

    List normalColumns();

    List foreignKeyColumns();

    Column foreignKeyColumn4PrimaryTableColumn(Column primaryColumn);

    List<String> hookTables();

    boolean hasAnnex();

    String[] getAnnex();
}
