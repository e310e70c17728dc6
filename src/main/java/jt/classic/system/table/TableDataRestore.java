/*
 * Reads a backup XML stream and replaces the contents of each registered table named in it with
 * the stored rows. restore walks the table elements and skips names that are not in the registry.
 * For each table that has rows it calls restoreTableData, which deletes all existing rows and then
 * inserts the stored rows in batches of bufferSize on fresh connections. getSimpleBean and
 * getColumnValue turn one rows element into a bean keyed by column form names. A text log of
 * successes and problems is built up and returned, and the system data is remounted once all
 * tables are done.
 */
package jt.classic.system.table;

import it.sauronsoftware.base64.Base64;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Savepoint;
import java.util.Iterator;
import java.util.List;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.Mounting;
import jt.classic.system.init.SystemMounting;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.Column;
import org.limp.basework.ColumnWrap;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmer;
import org.limp.mine.StringTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从数据集中提取数据然后输入表中
 */
public final class TableDataRestore {

  private Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * Rows per connection: a new connection is taken before every bufferSize-th row, and it is
   * committed and closed after the row that completes the batch.
   */
  private int bufferSize = 50;

  /**
   * 将数据注入到数据库中
   * @param in InputStream
   * @return String
   * @throws ISystemException -
   */
  public String restore(InputStream in) throws ISystemException {
    StringBuffer log = new StringBuffer();

    try {
      SAXReader reader = new SAXReader();
      //不解析外部实体
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document document = reader.read(in);
      Element root = document.getRootElement();
      for (Iterator iter = root.elementIterator("table"); iter.hasNext(); ) {
        Element element = (Element) iter.next();
        String tableName = StringTool.checkString(element.attributeValue("name"));

        TableRegisterCenter center = TableRegisterCenter.getInstance();
        if (center.containsTable(tableName)) {
          List rowsList = element.elements("rows");
          if (rowsList != null && !rowsList.isEmpty()) {
            Table table = center.findTable(tableName);

            //如果表有主键，并且主键为自增列，就去除其自增属性
            boolean autoIncrement = (table.hasPrimaryKey()) && (table.getPrimaryColumn().autoIncrement());
            if (autoIncrement) {
              ((ColumnWrap) table.getPrimaryColumn()).setAutoIncrement(false);
            }

            // The registered table is shared: its key generation is switched back on afterwards,
            // or later saves into the table would get no key.
            try {
              this.restoreTableData(table, rowsList, log);
            } finally {
              if (autoIncrement) {
                ((ColumnWrap) table.getPrimaryColumn()).setAutoIncrement(true);
              }
            }

            // The success line reports how many row elements were read, not how many were saved.
            // Failed rows and a failed cleanup are logged separately by restoreTableData.
            log.append("restore table['" + tableName + "'] success, rows size is " + (rowsList.size()) + ".\n");
          }
        } else {
          log.append("restore table['" + tableName + "'] error, not found table['" + tableName + "'].\n");
        }
      }

      //重新加载系统数据
      Mounting system = SystemMounting.getInstance();
      try {
        // A remount failure is only logged, so a restore whose data was written still returns its
        // log.
        system.remount(null);
      } catch(Exception ex) {
        this.logger.error("data restore exception", ex);
      }

    } catch (Exception ex) {
      // Parse errors and any other failure outside the remount are wrapped, and the log built so
      // far is not returned.
      throw new ISystemException(ex);
    }

    return log.toString();
  }

  /**
   * 数据复原
   * @param table Table
   * @param rowsList List
   * @param log StringBuffer
   * @throws ISystemException -
   */
  private void restoreTableData(Table table, List rowsList, StringBuffer log) throws ISystemException {
    //数据复原前，先清空原表
    boolean rnt = false;
    Connection conn = null;
    try {
      SystemDataSource ds = SystemDataSource.getInstance();
      conn = ds.getConnection(table.getDataSource());
      // The whole table is emptied in its own committed transaction before any insert.
      String sql = "DELETE FROM " + table.getName();

      DataTrimmer trimmer = new DataTrimmer(conn);
      // rnt becomes true only when DataTrimmer.execute returns true; if it returns false or
      // throws, no rows are inserted.
      if (trimmer.execute(sql)) {
        rnt = true;
      }

      conn.commit();

    } catch (Exception ex) {
      try {
        conn.rollback();
      } catch (Exception ex1) {
        ISystem.catchException(this, ex1);
      }

      ISystem.catchException(this, ex);

      log.append("restore table['" + (table.getName()) + "'] intro-cleaning error, {" + (ex.getMessage()) + "}.\n");

    } finally {
      SystemDataSource.closeConnection(conn);
    }

    // When clearing fails the rows are not inserted, so the table never ends up holding both old
    // and restored rows.
    if (!rnt) {
      return ;
    }

    SimpleBean bean;

    BaseworkUtil bt = new BaseworkUtil();
    Iterator rowIter = rowsList.iterator();

    int idx = 0;
    Connection conn1 = null;
    while (rowIter.hasNext()) {
      Element rowElement = (Element) rowIter.next();
      // Each row element becomes a bean, and numeric columns with no value are left out of it and
      // logged.
      bean = this.getSimpleBean(table, rowElement, log);

      // Example with bufferSize 50 and 120 rows: connections are opened at indexes 0, 50 and 100.
      // They are committed and closed after indexes 49, 99 and 119.
      if ((idx % this.bufferSize) == 0) {
        //取得手动管理的数据库连接
        try {
          conn1 = SystemDataSource.getInstance().getConnection(table.getDataSource());
        } catch (Exception ex) {
          ISystem.catchException(this, ex);
        }
      }

      Savepoint sp = null;
      try {
        // If the savepoint cannot be set, sp stays null and the catch rolls back the whole
        // connection. That discards the batch's uncommitted rows as well.
        sp = conn1.setSavepoint();
        bt.manualSave(table, bean, conn1);

      } catch (Exception ex) {
        try {
          // Only the failing row is rolled back; earlier uncommitted saves on conn1 are kept.
          if (sp != null) {
            conn1.rollback(sp);
          } else {
            SystemDataSource.rollbackConnection(conn1);
          }
        } catch (Exception ex1) {
          ISystem.catchException(this, ex1);
        }

        ISystem.catchException(this, ex);
        log.append("restore table['" + (table.getName()) + "'] error, {" + (ex.getMessage()) + "}.\n");
      }

      // A batch is committed at its own last row or at the list's last row, whether or not any
      // rows in it failed.
      if ((idx == (rowsList.size() - 1)) || ((idx + 1) % this.bufferSize == 0)) {
        SystemDataSource.commitConnection(conn1);
        SystemDataSource.closeConnection(conn1);
      }

      idx++;
    }
  }

  /**
   * 自动构造SimpleBean，本方法仅内部使用
   * @param table Table
   * @param rowElement Element
   * @param log StringBuffer
   * @return SimpleBean
   */
  private SimpleBean getSimpleBean(Table table, Element rowElement, StringBuffer log) {
    SimpleBean sb = new SimpleBeanImpl();

    // Only the table's normal columns are filled, and each value is keyed by the column's form
    // name rather than its column name.
    List columnList = table.normalColumns();
    if (columnList != null && !columnList.isEmpty()) {
      for (int i = 0; i < columnList.size(); i++) {
        Column column = (Column) columnList.get(i);

        Object obj = this.getColumnValue(column, rowElement);

        //数字列无值时不放入SimpleBean，只记录异常
        if (column.isNumber() && (StringTool.checkString(obj).equals(""))) {
          log.append("restore table['" + (table.getName()) + "']-column['" + (column.getName()) + "'] abnormal.\n");
          continue;
        }

        sb.getResource().put(column.getFormName(), obj);
      }
    }

    return sb;
  }

  /**
   * 根据数据集数据获取指定字段的数值
   * @param column Column
   * @param rowElement Element
   * @return Object
   */
  private Object getColumnValue(Column column, Element rowElement) {
    Object obj = null;

    // Takes the first column element whose name attribute matches, and returns null when none
    // matches.
    for (Iterator columnIter = rowElement.elementIterator("column"); columnIter.hasNext(); ) {
      Element columnElement = (Element) columnIter.next();
      String columnName = columnElement.attributeValue("name");
      columnElement.attributeValue("formName");

      if (!(column.getName().equals(columnName))) {
        continue;
      }

      //如果是blob型的字段，就使用Base64再次解码出来
      if (column.getType().toString().equals("blob")) {
        String temp = columnElement.getText();
        obj = Base64.decode(temp.getBytes());//base64Decode
      } else {
        obj = StringTool.checkString(columnElement.getText());
      }

      break;
    }

    return obj;
  }
}
