/*
 * Runs a periodic timer task that takes one queued backup request at a time and carries it out.
 * Each run pulls the oldest map from TableDataBackupList and reads the tables, data source names,
 * file name and description from it. It then drives TableDataBackupManager through start, one
 * backup call per table that has rows, and end, which stores the file as an annex. Last, it writes
 * a log entry for the requesting user and address. runTask must be called to start the schedule,
 * and stopTask cancels the timer for good.
 */
package jt.classic.system.table.timmer;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;
import jt.classic.system.table.TableDataBackupList;
import jt.classic.system.table.TableDataBackupManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;

import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.mine.DataTrimmer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用Timmer处理表的自动备份<BR>
 * demo://<BR>
 * TableDataBackupTimmer tdbt = new TableDataBackupTimmer([long], [long]);<BR>
 * tdbt.runTask();
 */
public class TableDataBackupTimmer {

  private Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * There is one Timer per instance, and a cancelled Timer cannot schedule again, so a stopped
   * instance cannot be restarted.
   */
  private Timer timer = new Timer();

  private long delay = 1000;

  private long period = 10000;

  /**
   * 构造函数
   * @param delay long
   * @param period long
   */
  public TableDataBackupTimmer(long delay, long period) {
    // Values of zero or below keep the defaults of a 1 second delay and a 10 second period.
    if (delay > 0) {
      this.delay = delay;
    }

    if (period > 0) {
      this.period = period;
    }
  }

  /**
   * 启动计划
   */
  public void runTask() {
    this.logger.info("system message: TableDataBackup task is running...");
    // Fixed-delay repetition: the first run comes after delay milliseconds, and each later run
    // comes period milliseconds after the actual start of the previous one.
    this.timer.schedule(new MyTask(), this.delay, this.period);
  }

  /**
   * 停止计划
   */
  public void stopTask() {
    this.logger.info("system message: TableDataBackup is cancelled...");
    this.timer.cancel();
  }

  /**
   * 自己定义一个任务类
   */
  private class MyTask extends TimerTask {
    MyTask() {}

    public void run() {
      try {
      TableDataBackupList tdbl = TableDataBackupList.getInstance();

      // At most one request is handled per run, and an empty queue ends the run at once.
      Map backupMap = tdbl.get();
      StringBuffer log = new StringBuffer();

      if (backupMap == null)
        return;

      // tables and ds are comma-separated lists matched by position, so the i-th data source name
      // belongs to the i-th table.
      String userId = (String) backupMap.get("userId");
      String ip = (String) backupMap.get("ip");
      String tables = (String) backupMap.get("tables");
      String bakFileName = (String) backupMap.get("bakFileName");
      String names = (String) backupMap.get("names");
      String tableds = (String) backupMap.get("ds");

      String[] tablestr = tables.split(",");
      String[] tabledstr = tableds.split(",");
      if ((tablestr == null) || (tablestr.length <= 0)) {
        return;
      }

      //设置备份文件参数
      TableDataBackupManager tdbm = new TableDataBackupManager(null);
      try {
        tdbm.start(bakFileName, tables, names);
      } catch (Exception ex) {
        ISystem.catchException(this, ex);
      }

      TableRegisterCenter center = TableRegisterCenter.getInstance();
      //取得对应表的数据并备份
      for (int i = 0; i < tablestr.length; i++) {
        String tableName = tablestr[i];
        String tableDSName = tabledstr[i];
        // Tables are resolved by name plus data source name, so tables with the same name in
        // different data sources are told apart.
        Table table = center.findTable(tableName, tableDSName);
        // Every row of the table is read in one query and held in memory before it is handed to
        // the manager.
        String sql = "SELECT * FROM " + table.getName();
        Connection conn = null;
        List list = null;
        try {
          SystemDataSource ds = SystemDataSource.getInstance();
          conn = ds.getConnection(table.getDataSource());

          //根据查询条件获得数据
          DataTrimmer trimmer = new DataTrimmer(conn);
          list = trimmer.searchMultiData(sql);

        } catch (Exception ex) {
          ISystem.catchException(this, ex);

        } finally {
          SystemDataSource.closeConnection(conn);
        }

        // A table with no rows, or one whose query failed, adds nothing to the file.
        if ((list != null) && (!(list.isEmpty()))) {
          tdbm.backup(table, list);
        }
      }

      //生成备份文件并写入附件表
      Connection conn = null;
      try {
        SystemDataSource ds = SystemDataSource.getInstance();
        conn = ds.getConnection();

        // end writes the closing tag, saves the annex on conn and deletes the file, and the commit
        // then makes the annex row permanent.
        tdbm.end(conn);

        log.append(tables);

        conn.commit();

      } catch (Exception ex) {
        // On failure the error message is added after the table list, and this text becomes the
        // content of the log entry.
        log.append(tables);
        log.append("\n");
        log.append(ex.getMessage());

        ISystem.catchException(this, ex);
        try {
          conn.rollback();
        } catch (Exception ex1) {
          ISystem.catchException(this, ex1);
        }
      } finally {
        SystemDataSource.closeConnection(conn);
      }

      //生成日志
      try {
        SystemDataSource ds = SystemDataSource.getInstance();
        conn = ds.getConnection();

        LogManager manager = new LogManager(conn);

        UserManager um = new UserManager(conn);
        IUser user = um.getUserById(userId);
        // The log entry is written on a separate connection and transaction, so it is recorded
        // even when the annex save failed.
        manager.log(user, ip, "", "", "backup", "select", log.toString());

        conn.commit();

      } catch (Exception ex) {
        ISystem.catchException(this, ex);

        try {
          conn.rollback();
        } catch (Exception ex1) {
          ISystem.catchException(this, ex1);
        }
      } finally {
        SystemDataSource.closeConnection(conn);
      }
      } catch (RuntimeException ex) {
        // Catching runtime exceptions keeps the Timer thread alive, because an uncaught one would
        // end that thread and stop all later runs.
        ISystem.catchException(this, ex);
      }
    }
  }
}
