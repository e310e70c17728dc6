/*
 * Periodically reloads flagged wordbooks and their items from the database into the shared
 * WordBookInDB cache. runTask schedules the inner task on one java.util.Timer and stopTask cancels
 * that timer; a cancelled Timer accepts no new tasks, so runTask cannot be used again on the same
 * instance. Each run uses one connection, closed in finally.
 */
package jt.classic.system.wordbook.timer;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.utils.BaseworkSelectUtil;
import jt.classic.system.wordbook.WordBookInDB;
import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.impl.WordbookImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordBookSynchronizerTimer {
  
  private Logger logger = LoggerFactory.getLogger(getClass());

  private Timer timer = new Timer();

  /**
   * Both intervals default to ten seconds (1000 * 10 ms); the two-argument constructor replaces a
   * value only when it is positive, so passing 0 for period keeps 10000 ms.
   */
  private long delay = 1000 * 10;

  private long period = 1000 * 10;  

  public WordBookSynchronizerTimer()
  {
  }

 /**
  * 
  * @param delay the delay in milliseconds 
  * @param period the time interval in milliseconds
  */
  public WordBookSynchronizerTimer(long delay, long period)
  {
    if(delay > 0)
      this.delay = delay;
    if(period > 0)
      this.period = period;
  }
  
  
  public void runTask()
  {
    logger.info("system message: workbook-synchro task is running...");

    // Fixed-delay scheduling: the first run starts after delay, and each later run is scheduled
    // period ms after the previous one actually started.
    timer.schedule(new MyTask(), delay, period);
  }


  public void stopTask()
  {
    logger.info("system message: workbook-synchro task is cancelled...");

    timer.cancel();
  }


  private class MyTask extends TimerTask
  {

    public void run()
    {
      Connection conn = null;

      try
      {
        SystemDataSource ds = SystemDataSource.getInstance();

        conn = ds.getConnection();
        
        BaseworkSelectUtil select = new BaseworkSelectUtil(conn);
        //load wordbooks whose status is 1 from db into memory
        List list = select.selectMultiData("ISYS_WORDBOOK",
                                           "WB_STATUS",
                                           "1",
                                           null,
                                           null);
        
        if(list == null || list.isEmpty())
          return;
        
        for(int i = 0; i < list.size(); i++)
        {
          Map info = (Map)list.get(i);
        
          String id = (String)info.get("WB_ID");
          String key = (String)info.get("WB_KEY");
          
          // Items are read in ascending WBI_IDX order, and each row map is swapped in place for a
          // WordbookImpl with WBI_NAME as id, WBI_VALUE as name and WBI_DESC as desc.
          List itemList = select.selectMultiData("ISYS_WORDBOOKITEM",
                                                 "WB_ID",
                                                 id,
                                                 "WBI_IDX",
                                                 "ASC");
          if(itemList != null && !itemList.isEmpty())
          {
            for(int j = 0; j < itemList.size(); j++)
            {
              Map item = (Map)itemList.get(j);
              
              XWordbook wb = new WordbookImpl((String)item.get("WBI_NAME"),
                                              (String)item.get("WBI_VALUE"),
                                              (String)item.get("WBI_DESC"));
              itemList.set(j,
                           wb);
            }
          }
          
          // setWord is called even when the wordbook has no items, passing the null or empty list
          // for that key.
          WordBookInDB.getInstance().setWord(key, itemList);
          
          // Resetting the status to 0 and committing per wordbook keeps the next tick from
          // reloading it; if a later wordbook fails, earlier commits stand and the remaining ones
          // stay flagged for the next run.
          WordBookInDB wbid = new WordBookInDB(conn);
          //update db status
          wbid.updateWordbook(key, 0);
          
          SystemDataSource.commitConnection(conn);
          
          logger.info(new StringBuilder("system message: synchronize wordbook[").append(key).append("] from db OK.").toString());
        }
      }
      catch(Exception ex)
      {
        ISystem.catchException(this, ex);
      }
      finally
      {
        SystemDataSource.closeConnection(conn);
      }
    }
  }

}
