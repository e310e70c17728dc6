/*
 * Shared singleton map from queryO file name to the lastModified time recorded at its last load or
 * write, read by QueryOTimer to detect changes.
 */
package jt.classic.system.objectquery;

import java.util.HashMap;
import java.util.Map;

/**
 * qyeryO的最后modified登记.
 */
public final class QueryOFiles {
  private static QueryOFiles tqf;
  private Map fileMap;

  private QueryOFiles(){
    fileMap = new HashMap();
  }

  public synchronized static QueryOFiles getInstance() {
    if (tqf == null) {
      tqf = new QueryOFiles();
    }
    return tqf;
  }

  public synchronized void setQueryFileLastModified(String fileName, long lastModified) {
    fileMap.put(fileName, new Long(lastModified));
  }

  public synchronized long getQueryFileLastModified(String fileName) {
    // An unrecorded file name returns 0.
    long rnt = 0;
    if (fileMap.containsKey(fileName)) {
      rnt = ( (Long) fileMap.get(fileName)).longValue();
    }
    return rnt;
  }

}
