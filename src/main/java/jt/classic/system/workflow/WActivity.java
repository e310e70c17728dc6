package jt.classic.system.workflow;

import java.util.List;
import java.util.Map;

import jt.classic.system.tableview.TableView;
import jt.classic.system.user.IUser;

import org.limp.basework.SimpleBean;
import org.limp.basework.Table;

/**
 * <p>
 * <strong>WorkFlow</strong>: workflow activity interface
 * </p>
 */

public interface WActivity extends SimpleBean
{
  /**
   * <p>
   * get activity ID. ID identify the unique activity.
   * </p>
   * 
   * @return ID
   */
  public String id();

  /**
   * <p>
   * get activity title.
   * </p>
   * 
   * @return title
   */
  public String ititle();

  /**
   * <p>
   * get activity work-state<br>
   * 0=normal<br>
   * 1=opened<br>
   * 2=returned<br>
   * 3=notice<br>
   * 5=pending<br>
   * 6=done<br>
   * </p>
   * 
   * @return state=[0,1,2,3,5,6]
   */
  public int istate();

  /**
   * <p>
   * get activity type. type=[start,sub,word,end]
   * </p>
   * 
   * @return type
   */
  public int itype();

  /**
   * <p>
   * time format: yyyy-MM-dd HH:mm:ss
   * </p>
   * 
   * @return begin time
   */
  public String istarttime();

  /**
   * <p>
   * time format: yyyy-MM-dd HH:mm:ss
   * </p>
   * 
   * @return end time
   */
  public String iendtime();

  /**
   * <p>
   * time format: yyyy-MM-dd HH:mm:ss
   * </p>
   * 
   * @return lock time
   */
  public String ilocktime();

  /**
   * <p>
   * time format: yyyy-MM-dd HH:mm:ss
   * </p>
   * 
   * @return last modify time
   */
  public String ilmtime();

  /**
   * <p>
   * get isLock=true if the activity is locked, isLock=false if not
   * </p>
   * 
   * @return activity locked flag
   */
  public boolean ilock();

  /**
   * <p>
   * get locking user.<br>
   * if activity is locked,ilocker() return the user who locks it;<br>
   * otherwise,return NULL.
   * </p>
   * 
   * @return locking user
   */
  public IUser ilocker();

  /**
   * get instance instance ID
   * 
   * @return id
   */
  public String iprocess();

  /**
   * get instance creator group ID
   * 
   * @return groupid
   */
  public String igroup();

  /**
   * get workflow step
   * 
   * @return step
   */
  public WStep istep();

  /**
   * get last activity
   * 
   * @return activity in pending-state
   */
  public WActivity ilast();

  /**
   * get next-done activity list
   * 
   * <p>
   * if activity in return-state, only one of the activities those are done,
   * others are all being pending
   * </p>
   * 
   * <p>
   * type of list item : WActivity
   * </p>
   * 
   * @return activity list
   */
  public List inext();

  /**
   * get instance
   * 
   * @return workflow instance
   */
  public WInstance instance();

  public String ibackmemo();

  /**
   * <p>
   * get activity contents. It will be a FORM Bean normally.
   * </p>
   * 
   * @return contents
   */
  public List icontent(Table object);

  /**
   * <p>
   * get activity contents. It will be a Table Map normally.
   * </p>
   * 
   * @return contents
   */
  public Map icontent(TableView view);

  /**
   * Takes a Map, which matches the return type of icontent(TableView) and not the List returned by
   * icontent(Table).
   */
  public void reloadContent(Map content);

  /**
   * The executor carries the acting user and unit, plus the client's ip, host name and mac.
   */
  public WExecutor iexecutor();

  /**
   * 检查是否可追回
   * 
   * @return boolean
   */
  public boolean canretake();

  /**
   * 获取可退回列表
   * 
   * @return List
   */
  public List ilist4back();

  /**
   * Tests a given IUser, the same type ilocker returns, so the locker can be passed in directly.
   */
  public boolean iowner(IUser user);

  /**
   * Returns a raw Map, unlike the WInstance.iopinion of the same name, which is a boolean.
   */
  public Map iopinion();
}
