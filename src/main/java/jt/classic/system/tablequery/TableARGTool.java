/*
 * Builds the text of a SELECT statement for a TableQuery definition, using the request's parameter
 * map and the current user. getListSQL4Query assembles the statement in a fixed order: the FROM
 * list (or the plug SQL), the selected columns, an optional purview subquery, then WHERE
 * conditions from relate items, query items and restraint items, the purview join, and the outro
 * SQL. formatSQL fills @name@ placeholders in configured SQL fragments. sqlValue, escapeSQL,
 * numericSQL and isQuoted prepare each user value before it is written into the text. All methods
 * are static and share no state.
 */
package jt.classic.system.tablequery;

import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.role.IRole;
import jt.classic.system.user.IUser;
import jt.classic.system.wordbook.WordBookUtil;

import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.mine.StringTool;

/**
 * 类说明:自由查询树工具类
 */
public final class TableARGTool {
    /**
     * 生成查询列表SQL
     * 
     * @param u
     *            IUser
     * @param tq
     *            TableQuery
     * @param param
     *            Map
     * @return String
     */
    public static String getListSQL4Query(IUser u, TableQuery tq, Map param) {
        // 取汇总表范围
        StringBuffer tableStr = new StringBuffer();
        List tables = tq.itables();

        // itables() must hold at least one table. The first one is the primary table: its name
        // starts the FROM clause, its first key column is selected first, and the purview filter
        // is matched against its key.
        Table primaryTable = (Table) tables.get(0);
        tableStr.append(primaryTable.getName());
                 
        // Without plug SQL, the other tables follow as a comma list, and their join conditions
        // come only from the relate items further down. With plug SQL, the remaining tables are
        // not listed at all. Instead, the formatted plug text is placed straight after the primary
        // table name, for example "T1" followed by a join clause.
        if (tq.iplugSQL().equals("")) {
            if (tables.size() > 1) {
                for (int i = 1; i < tables.size(); i++) {
                    Table table = (Table) tables.get(i);
                    tableStr.append("," + table.getName());
                }
            }
        }
        
        else {
            // Placeholders of the form @name@ in the plug text are replaced with request values
            // before the text is appended.
            String plusSQLString = formatSQL(tq.iplugSQL(), param);
            tableStr.append(" " + plusSQLString);
        }

        StringBuffer sql = new StringBuffer("SELECT ");

        // 取主表主键
        if (primaryTable.hasPrimaryKey()) {
            // Only the first key column is selected, qualified by the table name. If the column
            // lookup throws, the exception is passed to ISystem.catchException and the key is left
            // out of the select list.
            try {                
            Column column = (Column) primaryTable.column(primaryTable.getPrimaryKey()[0]);
            sql.append(primaryTable.getName() + "." + column.getName());
            sql.append(",");
            } catch (Exception ex) {
                ISystem.catchException(ex);
            }
        }

        List resultItems = tq.iresultItems();

        if (resultItems != null && !resultItems.isEmpty()) {
            for (int i = 0; i < resultItems.size(); i++) {

                Map item = (Map) ( (Map) resultItems.get(i));
                // Each result item map must carry non-null "alien" and "conflictName" strings.
                // Items with alien "1" and annex columns add nothing to the select list.
                String alien = (String) item.get("alien");
                String conflictName = (String) item.get("conflictName");

                if (!alien.equals("1")) {
                    Column column = (Column) item.get("column");
                    if (!column.isAnnex()) {
                        sql.append(column.associateTable().getName() + "." +
                                   column.getName());
                        // An alias is written only when the column name differs from conflictName.
                        // For example, column NAME on table T2 with conflictName T2_NAME gives
                        // "T2.NAME AS T2_NAME,".
                        if (!column.getName().equals(conflictName)) {
                            sql.append(" AS " + conflictName);
                        }
                        sql.append(",");
                    }
                }

            }
            // Removes the comma left after the last selected column.
            sql = new StringBuffer(sql.substring(0, sql.length() - 1));
        }

        sql.append(" FROM " + tableStr.toString());

        // A non-empty purview needs a primary key, because rows are matched to the purview
        // subquery through that key. The subquery is added to the FROM list as derived table A.
        // Its match condition on A.OBJ_ID is appended near the end of the WHERE clause.
        if (!tq.ipurview().equals("")) {

            if (!primaryTable.hasPrimaryKey()) {
                System.err.println("table ['" + primaryTable.getName() +
                                   "'] has no primary, cant't list with purivew");
                throw new IllegalStateException("table ['" + primaryTable.getName() +
                                   "'] has no primary, cant't list with purivew");
            }
            else {
                String purviewSql = getPurviewSql(u, tq, primaryTable);
                sql.append(",(" + purviewSql + ") A");

            }

        }

        List relateItems = tq.irelateItems();
        List queryItems = tq.iqueryItems();

        // The always-true "1 = 1" lets every condition that follows start with " AND ", whichever
        // ones are present.
        sql.append(" WHERE 1 = 1 ");

        // Relate items are used only when more than one table is listed. Each item adds an
        // equality between two table-qualified columns, e.g. " AND T1.ID = T2.T1_ID".
        if (tables.size() > 1 && (relateItems != null && !relateItems.isEmpty())) {
            StringBuffer relateStr = new StringBuffer();
            for (int i = 0; i < relateItems.size(); i++) {

                Map item = (Map) ( (Map) relateItems.get(i));

                Column leftRelateColumn = (Column) item.get(
                        "leftRelateColumn");
                Column rightRelateColumn = (Column) item.get(
                        "rightRelateColumn");

                relateStr.append(" AND " +
                                 leftRelateColumn.associateTable().getName() +
                                 "." +
                                 leftRelateColumn.getName() + " = " +
                                 rightRelateColumn.associateTable().getName() +
                                 "." +
                                 rightRelateColumn.getName());

            }

            sql.append(relateStr);

        }

        if (queryItems != null && !queryItems.isEmpty()) {

            for (int i = 0; i < queryItems.size(); i++) {
                Map item = (Map) ( (Map) queryItems.get(i));
                // The value is looked up by the column's form name. sqlValue then prepares it: for
                // varchar columns it doubles single quotes, and for other types it keeps numeric
                // parts bare and quotes the rest.
                String cvalue = StringTool.checkString(param.get(
                        ( (Column) item.get("column")).getFormName()), "");
                cvalue = sqlValue( (Column) item.get("column"), cvalue);
                // paramType selects the case. 0 adds no condition, 1 adds one condition, and 2
                // adds an OR group. Only checkbox items whose value contains a comma reach case 2.
                // For example, checkbox value "a,b" gives 2, while the same text in a non-checkbox
                // item gives 1.
                int paramType = 0;
                if (item.get("type").equals("checkbox") && !cvalue.equals("")) {
                    if (cvalue.indexOf(",") > -1) { //若有多个参数
                        paramType = 2;
                    }
                    else { //若是单个参数
                        paramType = 1;
                    }
                }
                else if (!item.get("type").equals("checkbox") &&
                         !cvalue.equals("")) {
                    paramType = 1;
                }

                if (paramType == 1) {
                    //若是单个参数
                    String mode = (String) item.get("mode");
                    // The item's mode code is translated through the "compare-mode" wordbook, with
                    // "-1" returned when no name is found. The names like, llike, rlike, between
                    // and in get special handling. Any other name except "-1" is written verbatim
                    // as the SQL operator, and "-1" adds nothing.
                    String modeStr = WordBookUtil.getWordBookItemName(
                            "compare-mode", mode, "-1");

                    // Varchar columns get their values inside single quotes. All other column
                    // types get them without quotes.
                    if ( ( (Column) item.get("column")).getType().toString().
                        equals("varchar")) {
                        // like wraps the value in % on both sides (contains), llike puts % only in
                        // front (ends with), and rlike puts % only after (starts with).
                        if (modeStr.equals("like")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " LIKE '%" +
                                       cvalue + "%' ");
                        }
                        else if (modeStr.equals("llike")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " LIKE '%" +
                                       cvalue + "' ");
                        }
                        else if (modeStr.equals("rlike")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " LIKE '" +
                                       cvalue + "%' ");
                        }
                        else if (modeStr.equals("between")) {
                            // The upper bound is read from the parameter keyed by the column name
                            // plus "_", not the form name. For example, AGE=10 and AGE_=20 on
                            // table T give " AND (T.AGE >= '10' AND T.AGE <= '20')". With no upper
                            // value, only the lower bound is written.
                            String cvalue_ = StringTool.checkString(param.get(
                                    ( (Column) item.get("column")).getName() +
                                    "_"), "");
                            if (!cvalue_.equals("")) {
                                sql.append(" AND (" +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " >= '" + cvalue +
                                           "' AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " <= '" +
                                           escapeSQL(cvalue_) + "') ");

                            }
                            else {
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " >= '" + cvalue + "' ");
                            }
                        }
                        else if (modeStr.equals("in")) {
                            // A comma list becomes an IN list, with blank entries dropped and each
                            // entry quoted. For example, "a,,b" gives IN ('a','b'). A value
                            // without a comma becomes a plain equality.
                            if (cvalue.indexOf(",") != -1) { //若有多个值的话
                                String[] cvalues = cvalue.split(",");
                                String cvalueStr = "";
                                for (int k = 0; k < cvalues.length; k++) {
                                    if (!StringTool.checkString(cvalues[k]).
                                        equals("")) {
                                        cvalueStr += "'" + cvalues[k] + "',";
                                    }
                                }

                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " IN (" +
                                           cvalueStr.substring(0,
                                        cvalueStr.length() - 1) +
                                           ") ");
                            }
                            else {
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " = '" + cvalue + "' ");
                            }
                        }
                        else if (!modeStr.equals("-1")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " " + modeStr +
                                       " '" + cvalue + "' ");
                        }
                    }
                    else {
                        // For non-varchar columns, cvalue has already been through numericSQL, and
                        // the upper bound is passed through numericSQL here. Both are written
                        // without added quotes.
                        if (modeStr.equals("between")) {
                            String cvalue_ = StringTool.checkString(param.get(
                                    ( (Column) item.get("column")).getName() +
                                    "_"), "");
                            if (!cvalue_.equals("")) {
                                sql.append(" AND (" +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " >= " + cvalue + " AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " <= " + numericSQL(cvalue_) + ") ");
                            }
                            else {
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " >= " + cvalue + " ");
                            }
                        }
                        else if (modeStr.equals("in")) {
                            if (cvalue.indexOf(",") != -1) { //若有多个值的话
                                String[] cvalues = cvalue.split(",");
                                String cvalueStr = "";
                                for (int k = 0; k < cvalues.length; k++) {
                                    if (!StringTool.checkString(cvalues[k]).
                                        equals("")) {
                                        // Entries are appended without quotes, because numericSQL
                                        // has already quoted any entry that is not a number.
                                        cvalueStr += cvalues[k] + ",";
                                    }
                                }

                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " IN (" +
                                           cvalueStr.substring(0,
                                        cvalueStr.length() - 1) +
                                           ") ");
                            }
                            else {
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " = " + cvalue + " ");
                            }
                        }
                        else if (!modeStr.equals("-1")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " " + modeStr +
                                       " " + cvalue + " ");
                        }
                    }
                }
                else if (paramType == 2) { //若是多个参数
                    String mode = (String) item.get("mode");
                    String modeStr = WordBookUtil.getWordBookItemName(
                            "compare-mode", mode, "-1");
                    // Each comma-separated part becomes its own comparison, and the parts are
                    // joined with OR inside parentheses. For example, checkbox "1,2" with the "="
                    // mode on varchar column T.C gives " AND (T.C = '1' OR T.C = '2' ) ". In this
                    // case, modes other than like, llike and rlike are written verbatim as the
                    // operator.
                    String[] params = cvalue.split(",");
                    sql.append(" AND (");
                    for (int k = 0; k < params.length; k++) {
                        if ( ( (Column) item.get("column")).getType().toString().
                            equals("varchar")) {
                            if (modeStr.equals("like")) {
                                sql.append( ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).getName() +
                                           " LIKE '%" +
                                           params[k] + "%' ");
                            }
                            else if (modeStr.equals("llike")) {
                                sql.append( ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() + " LIKE '%" +
                                           params[k] + "' ");
                            }
                            else if (modeStr.equals("rlike")) {
                                sql.append( ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).getName() +
                                           " LIKE '" +
                                           params[k] + "%' ");
                            }
                            else if (!modeStr.equals("-1")) {
                                sql.append( ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " " + modeStr + " '" +
                                           params[k] + "' ");
                            }
                        }
                        else {
                            if (!modeStr.equals("-1")) {
                                sql.append( ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " " + modeStr + " " + params[k] + " ");
                            }
                        }
                        // OR goes between parts, never after the last one, so the group closes
                        // cleanly.
                        if (k != params.length - 1) {
                            sql.append(" OR ");
                        }
                    }
                    sql.append(") ");
                }
            }
        }

        List restraintlist = tq.irestraintItems();

        if (restraintlist != null && !restraintlist.isEmpty()) {
            for (int i = 0; i < restraintlist.size(); i++) {
                Map item = (Map) ( (Map) restraintlist.get(i));

                // A restraint's "param" holds either a fixed value or "@" plus a request key. Only
                // request values go through sqlValue; fixed values are written as configured. When
                // the value is empty, the restraint adds no condition.
                String defaultValue = StringTool.checkString(item.get("param"));

                if (defaultValue.startsWith("@")) {
                    defaultValue = StringTool.checkString(param.get(defaultValue.substring(1)));
                    defaultValue = sqlValue( (Column) item.get("column"), defaultValue);
                }

                if (!defaultValue.equals("")) {

                    String mode = (String) item.get("mode");
                    String modeStr = WordBookUtil.getWordBookItemName(
                            "compare-mode", mode, "-1");

                    if ( ( (Column) item.get("column")).getType().toString().
                        equals("varchar")) {
                        if (modeStr.equals("like")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " LIKE '%" +
                                        defaultValue + "%' ");
                        }
                        else if (modeStr.equals("llike")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " LIKE '%" +
                                       defaultValue + "' ");
                        }
                        else if (modeStr.equals("rlike")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " LIKE '" +
                                        defaultValue + "%' ");
                        }
                        else if (modeStr.equals("in")) {
                            if (defaultValue.indexOf(",") != -1) { //若有多个值的话
                                String[] defaultValues = defaultValue.split(",");
                                String defaultValueStr = "";
                                for (int k = 0; k < defaultValues.length; k++) {
                                    if (!StringTool.checkString(defaultValues[k]).
                                        equals("")) {
                                        defaultValueStr += "'" +
                                                defaultValues[k] + "',";
                                    }
                                }

                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " IN (" +
                                           defaultValueStr.substring(0,
                                        defaultValueStr.length() - 1) +
                                           ") ");
                            }
                            else {
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " = '" + defaultValue + "' ");
                            }
                        }
                        else if (!modeStr.equals("-1")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " " + modeStr +
                                       " '" + defaultValue + "' ");
                        }
                    }
                    else {
                        // For non-varchar restraints, only in and verbatim operators are handled.
                        // like, llike, rlike and between produce nothing here unless the wordbook
                        // maps them elsewhere.
                        if (modeStr.equals("in")) {
                            if (defaultValue.indexOf(",") != -1) { //若有多个值的话
                                String[] defaultValues = defaultValue.split(",");
                                String defaultValueStr = "";
                                for (int k = 0; k < defaultValues.length; k++) {
                                    if (!StringTool.checkString(defaultValues[k]).
                                        equals("")) {
                                        defaultValueStr += defaultValues[k] +
                                                ",";
                                    }
                                }
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " IN (" +
                                           defaultValueStr.substring(0,
                                        defaultValueStr.length() - 1) +
                                           ") ");
                            }
                            else {
                                sql.append(" AND " +
                                           ( (Column) item.get("column")).
                                           associateTable().getName() + "." +
                                           ( (Column) item.get("column")).
                                           getName() +
                                           " = " + defaultValue + " ");
                            }
                        }
                        else if (!modeStr.equals("-1")) {
                            sql.append(" AND " +
                                       ( (Column) item.get("column")).
                                       associateTable().getName() + "." +
                                       ( (Column) item.get("column")).getName() +
                                       " " + modeStr +
                                       " " + defaultValue + " ");
                        }
                    }
                }
            }
        }

        // Keeps only rows whose primary key appears among the OBJ_ID values of subquery A. The key
        // column is written without a table prefix.
        if (primaryTable.hasPrimaryKey() && !tq.ipurview().equals("")) {
            sql.append(" AND " + primaryTable.getPrimaryKey()[0] +
                       " = A.OBJ_ID ");
        }

        // The outro SQL, after placeholder substitution, is appended as one final AND condition.
        if (!tq.ioutroSQL().equals("")) {
            sql.append(" AND " + formatSQL(tq.ioutroSQL(), param));
        }
        return sql.toString();
    }

    /**
     * Returns a subquery that selects distinct OBJ_ID values from ISYS_PURVIEW. It matches rows
     * where the purview code is in ipurview(), the object table is this table, and the grant
     * belongs to one of the user's roles, one of the user's groups, or the user. Each role and
     * group clause ends in " OR ", and the final user clause closes that chain.
     */
    private static String getPurviewSql(IUser u, TableQuery tq, Table table) {
        StringBuffer purviewSql = new StringBuffer(
                "SELECT DISTINCT(OBJ_ID) FROM ISYS_PURVIEW WHERE ");
        purviewSql.append(" PURVIEW IN (" + tq.ipurview() + ") AND OBJ_TABLE = '" +
                          table.getName() + "' ");
        purviewSql.append(" AND (");

        List list = u.iroles();

        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                IRole role = (IRole) list.get(i);
                purviewSql.append(" (ROLE_TYPE = 'role' AND ROLE_ID = '" +
                                  role.id() + "') OR ");
            }
        }

        // Group ids come as one comma-joined string. An empty string splits into a single empty
        // id, which adds a clause with ROLE_ID = ''.
        String groupidstr = u.iallgroupflumeid(",");
        String[] groupids = groupidstr.split(",");

        if (groupids != null && groupids.length > 0) {
            for (int i = 0; i < groupids.length; i++) {
                purviewSql.append("(ROLE_TYPE = 'group' AND ROLE_ID = '" +
                                  groupids[i] +
                                  "') OR ");

            }
        }

        purviewSql.append(" (ROLE_TYPE = 'user' AND ROLE_ID = '" + u.id() +
                          "') ");

        purviewSql.append(")");

        return purviewSql.toString();
    }

    public static String formatSQL(String sql, Map param) {

        StringBuffer buffer = new StringBuffer();

        if (!sql.equals("")) {

            String[] strs = sql.split(" "); //格式化SQL

            if (strs.length > 0) {

                for (int i = 0; i < strs.length; i++) {

                    if (strs[i].indexOf("@") > -1 &&
                        strs[i].lastIndexOf("@") > strs[i].indexOf("@")) { //若此字符串包含@，并且@第一次出现小于最后一次出现。即表示为@paramname@格式

                        int s = strs[i].indexOf("@");
                        int e = strs[i].lastIndexOf("@");

                        String prefix = strs[i].substring(0, s);
                        String suffix = strs[i].substring(e + 1);

                        String paramValue = StringTool.checkString(param.get(
                                strs[i].substring(s + 1, e))); //取页面传来的值

                        // Chooses how to write the value by counting quotes in the output so far
                        // plus the prefix. For example, buffer "NAME = " plus prefix "'" holds one
                        // quote, so the value is escaped as a string. For "AGE > @a@", the count
                        // is even, so a=5 stays 5 and a=abc becomes 'abc'.
                        String value = isQuoted(buffer.toString() + prefix) ?
                                escapeSQL(paramValue) : numericSQL(paramValue);
                        buffer.append(prefix + value + suffix);

                        buffer.append(" ");

                    }
                    else {
                        if (!strs[i].trim().equals("")) {
                            buffer.append(strs[i]);
                            buffer.append(" ");
                        }
                    }

                }

            }

        }

        return buffer.toString();

    }

    /**
     * Varchar columns get quote doubling only, and the caller supplies the surrounding quotes. All
     * other types go through numericSQL.
     */
    private static String sqlValue(Column column, String value) {
        if (column.getType().toString().equals("varchar")) {
            return escapeSQL(value);
        }
        return numericSQL(value);
    }

    private static String escapeSQL(String value) {
        // Doubling each single quote keeps the value inside the literal it is placed in. For
        // example, O'Neil becomes O''Neil.
        return value.replace("'", "''");
    }

    /**
     * An odd number of single quotes means the text ends inside an open literal. An escaped ''
     * adds two to the count, so it does not change the result.
     */
    private static boolean isQuoted(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\'') {
                count++;
            }
        }
        return count % 2 == 1;
    }

    private static String numericSQL(String value) {
        // The limit -1 keeps trailing empty parts, so the comma count of the input is preserved.
        String[] parts = value.split(",", -1);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            String part = parts[i].trim();
            if (part.equals("")) {
                buffer.append(parts[i]);
                continue;
            }
            try {
                // A part that parses as a BigDecimal after trimming is written untouched; anything
                // else is quoted and escaped. For example, "1, x,,2" becomes "1,' x',,2". Empty
                // parts are kept as they are.
                new java.math.BigDecimal(part);
                buffer.append(parts[i]);
            } catch (NumberFormatException ex) {
                buffer.append("'" + escapeSQL(parts[i]) + "'");
            }
        }
        return buffer.toString();
    }

}
