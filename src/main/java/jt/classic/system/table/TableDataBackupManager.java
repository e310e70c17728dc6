/*
 * Writes the rows of chosen tables into one XML backup file and stores that file as an annex.
 * Calls must go start, then any number of backup calls, then end. start creates the file in the
 * temp directory and writes the header, each backup call adds one table element, and end closes
 * the root element, saves the file under the timestamp id and deletes it. The file, the id and the
 * buffer are instance state, so one manager serves one backup at a time. Row lists longer than
 * maxlength are written in slices to limit memory use.
 */
package jt.classic.system.table;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.utils.AnnexTool;

import org.limp.basework.SimpleBean4Table;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.mine.DateTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.RandomUtil;
import org.limp.mine.StringTool;

/**
 * 表数据备份
 */
public class TableDataBackupManager extends SimpleManager {

  /**
   * Row count above which a table's rows are written in slices, with each slice written to the
   * file in a single call.
   */
  private int maxlength = 10000;//多于这个行数就分批来输出

  private StringBuffer datasetXML;

  private File newFile;

  private String id;

  /**
   * 构造函数
   * @param conn -
   */
  public TableDataBackupManager(Connection conn) {
    super(conn);
  }

  /**
   * 开始备份
   * @param bakFileName -
   * @param tables -
   * @param desc - 描述
   * @throws ISystemException -
   */
  public void start(String bakFileName, String tables, String desc) throws ISystemException {
    this.datasetXML = new StringBuffer();

    try {
      // This throwaway temp file is created only to find the system temp directory, and it is
      // deleted once the backup file exists beside it.
      File tempFile = File.createTempFile(RandomUtil.getRandomString(10), ".xml");
      File baseDir = tempFile.getParentFile();
      this.newFile = new File(baseDir, bakFileName + ".xml");
      String basePath = baseDir.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      // Rejects names that resolve outside the temp directory, such as ones with parent-directory
      // steps. The added trailing separator also makes a sibling directory that shares the prefix
      // fail the check.
      if (!this.newFile.getCanonicalPath().startsWith(basePath)) {
        tempFile.delete();
        throw new IllegalArgumentException("invalid backup file name: " + bakFileName);
      }
      this.newFile.createNewFile();

      tempFile.delete();

    } catch (Exception ex) {
      throw new ISystemException("table-data-backup start error.", ex);
    }

    // The timestamp serves both as the dataSet date attribute and as the annex key used in end.
    this.id = DateTrimmer.getYMDHMS();
    this.datasetXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    this.datasetXML.append("<dataSet date=\"" + this.id + "\">");
    // The table list and the description are escaped so that markup inside them cannot break the
    // document.
    this.datasetXML.append("<tables>" + StringTool.xmlEscape(tables) + "</tables>");
    this.datasetXML.append("<description>" + StringTool.xmlEscape(desc) + "</description>");

    FileTool.makeFull(this.datasetXML.toString(), this.newFile, "UTF-8", true);
  }

  /**
   * 备份表数据
   * @param table Table
   * @param list List
   */
  public void backup(Table table, List list) {
    this.fulltabledata(this.newFile, table, list);
  }

  /**
   * 备份表数据
   * @param tableName String
   * @param list List
   */
  public void backup(String tableName, List list) {
    // Looks the table up in the registry by name alone, while the timer looks tables up by name
    // plus data source.
    Table table = TableRegisterCenter.getInstance().findTable(tableName);

    this.fulltabledata(this.newFile, table, list);
  }

  /**
   * 结束备份
   * @param conn Connection
   * @throws ISystemException -
   */
  public void end(Connection conn) throws ISystemException {
    FileTool.makeFull("</dataSet>", this.newFile, "UTF-8", true);

    try {
      AnnexTool atool = new AnnexTool(conn);
      // Saves the finished file as an annex of type DATABACKUP under the id from start. The local
      // file is deleted in finally whether or not the save succeeds.
      atool.saveAnnex(this.newFile, this.id, "DATABACKUP", true);

    } catch (Exception ex) {
      throw new ISystemException("table-data-backup end error.", ex);

    } finally {
      this.newFile.delete();
    }
  }

  /**
   * 根据查询出来的数据集合生成对应的XML格式
   * @param file File
   * @param table Table
   * @param list List
   */
  @SuppressWarnings({ "rawtypes", "unused" })
private void fulltabledata(File file, Table table, List list) {
    if (list != null && !list.isEmpty()) {
      //行数大于maxlength时，分批写入同一个XML文档
      if (list.size() > this.maxlength) {

        // Example: 25,000 rows with maxlength 10,000 give a quotient of 2 and a remainder of
        // 5,000. That makes 3 slices: 0 to 9,999, 10,000 to 19,999 and 20,000 to 24,999.
        int shang = list.size() / this.maxlength; //取得商
        int yushu = list.size() % this.maxlength; //取得余数

        int page = (yushu == 0)? shang : (shang + 1);

        int start;
        int end;

        for (int i = 0; i < page; i++) {
          start = (i * this.maxlength);
          end = (i + 1) * this.maxlength - 1;

          if (i == (page - 1)) {
            if (yushu > 0) {
              // For the last slice, end is the final index, size - 1. With 25,000 rows this is
              // (3-1)*10,000 - 1 + 5,000 = 24,999. With a zero remainder it is page*maxlength - 1.
              end = (page - 1) * this.maxlength - 1 + yushu;

            } else {
              end = page * this.maxlength - 1;
            }
          }

          this.fulltabledatafromlist(file, table, list, start, end);

          System.gc();
        }

        list = null;

      } else if (list.size() <= this.maxlength) {
        Object dsobject;
        Map map;

        StringBuffer datasetXML = new StringBuffer();
        datasetXML.append("<table name=\"" + (table.getName()) + "\">");

        SimpleBean4Table sbt = new SimpleBean4TableImpl(table);

        for (int j = 0; j < list.size(); j++) {
          map = (Map) list.get(j);
          // One bean is reused for every row: reload swaps in the row map, and the text from
          // getDataSetObject is placed inside a rows element.
          sbt.reload((Map<String, Object>) map);

          dsobject = sbt.getDataSetObject(null);
          datasetXML.append("<rows>");
          datasetXML.append(dsobject);
          datasetXML.append("</rows>");

          // Each row map is cleared once it is rendered, so the caller's list loses its data
          // during the backup.
          map.clear();
          map = null;
        }

        list = null;

        datasetXML.append("</table>");

        FileTool.makeFull(datasetXML.toString(), file, "UTF-8", true);

        datasetXML = null;

        System.gc();
      }
    }
  }

  @SuppressWarnings("rawtypes")
private void fulltabledatafromlist(File file, Table table, List list, int start, int end) {
    Object dsobject;
    Map map;
    StringBuffer datasetXML = new StringBuffer();
    // Only the slice that starts at index 0 opens the table element, and only the slice that ends
    // at the last index closes it. The slices written one after another therefore form a single
    // table element.
    if (start == 0) {
      datasetXML.append("<table name=\"" + (table.getName()) + "\">");
    }

    SimpleBean4Table sbt = new SimpleBean4TableImpl(table);

    for (int j = start; j <= end; j++) {
      map = (Map) list.get(j);
      sbt.reload((Map<String, Object>) map);

      dsobject = sbt.getDataSetObject(null);
      datasetXML.append("<rows>");
      datasetXML.append(dsobject);
      datasetXML.append("</rows>");

      map.clear();
      map = null;
    }

    if (end == list.size() - 1) {
      datasetXML.append("</table>");
    }

    // Each slice is written to the file before the next one is built, so at most maxlength rows
    // are held as XML text at once.
    FileTool.makeFull(datasetXML.toString(), file, "UTF-8", true);

    datasetXML = null;
  }
}
