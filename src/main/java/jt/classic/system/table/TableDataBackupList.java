/*
 * Keeps one shared first-in, first-out queue of backup request maps: callers add requests and the
 * timer task takes the oldest one, all under synchronization on the single lazily made instance.
 */
package jt.classic.system.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 要备份的表数据集合列表
 */
public final class TableDataBackupList {

  private static TableDataBackupList tdbl;

  private List list = new ArrayList();

  private TableDataBackupList() { }

  public static synchronized TableDataBackupList getInstance(){
    if (tdbl == null) {
      tdbl = new TableDataBackupList();
    }
    return tdbl;
  }

  /**
   * 添加一个要备份的表数据集
   * @param map -
   */
  public synchronized void add(Map map) {
    this.list.add(map);
  }

  /**
   * 获得最前的一个表数据集
   * @return Map
   */
  public synchronized Map get() {
    Map map = null;

    if (!this.list.isEmpty()) {
      map = (Map) this.list.get(0);
      // Returns null when the queue is empty; otherwise takes the head off the queue and returns
      // it.
      this.list.remove(map);
    }

    return map;
  }
}
