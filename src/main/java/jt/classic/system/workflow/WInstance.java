package jt.classic.system.workflow;

import java.util.List;

import jt.classic.system.group.IGroup;
import jt.classic.system.user.IUser;

import org.limp.basework.SimpleBean;
import org.limp.mine.annex.AnnexInfo;

/**
 * <p>
 * <strong>WorkFlow</strong>: workflow instance interface
 * </p>
 */

public interface WInstance
    extends SimpleBean
{
  /**
   * get instance ID
   *
   * @return id
   */
  public String id();

  /**
   * <p>
   * get flow definition
   * </p>
   *
   * @return flow definition
   */
  public WFlow iflow();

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
   * Same name as WActivity.ilmtime, which is documented as last modify time in yyyy-MM-dd
   * HH:mm:ss.
   */
  public String ilmtime();

  public int istate();

  /**
   * <p>
   * get creator id
   * </p>
   *
   * @return creator id
   */
  public String icreatorid();

  /**
   * <p>
   * get creator name
   * </p>
   *
   * @return creator name
   */
  public String icreatorname();

  /**
   * @return true if saved done-activity data as old-opinions
   */
  public boolean iopinion();

  /**
   * get creator
   *
   * @return creator
   */
  public IUser icreator();

  /**
   * <p>
   * get creator's unit ID
   * </p>
   *
   * @return unit ID
   */
  public String iunitid();

  /**
   * <p>
   * get creator's unit name
   * </p>
   *
   * @return unit name
   */
  public String iunitname();

  /**
   * get creator unit model
   *
   * @return unit model
   */
  public IGroup iunit();

  /**
   * get instance sequence
   *
   * @return sequence
   */
  public String isequence();

  /**
   * get instance number
   *
   * @return number
   */
  public WNumber inumber();

  public AnnexInfo idoc();

  /**
   * get activity list
   *
   * <p>
   * type of list item : WActivity
   * </p>
   *
   * @return activity list
   */
  public List<WActivity> iactivitylist();

  public List iactivitylist4mychildren(String actid);

  /**
   * get activity viewed from id
   *
   * @param actid
   *           WActivity ID
   * @return activity
   */
  public WActivity iactivity(String actid);

  /**
   * get activity list viewed from step
   *
   * @param step
   *           WStep
   * @return activity list
   */
  public List<WActivity> iactivity(WStep step);

  /**
   * <p>
   * get latest done activity. It is the activitiy those have the maximal
   * step-no.
   * </p>
   *
   * @return latest done activity
   */
  public WActivity imaxactivity();

  /**
   * @return the latest in done activity which is the contained from given
   *         step-type.
   */
  public WActivity imaxactivity(String stepKey);

  /**
   * The inner methods below share their parameters: ino is an inner number such as WStep.inner()
   * or WInner.inner() gives, worker is a user, and child is an extra string argument.
   */
  public boolean ininner();

  public WInner inowinner();

  public boolean innerisok(int ino,
                           String worker);

  public List iactivitylistinner(int ino);

  public List iactivitylistinner(int ino,
                                 String worker);

  public List iactivitylistinner(int ino,
                                 String worker,
                                 String child);

  public boolean iotherinnerisok(int ino,
                                 String worker,
                                 String child);

  public List iotherinner(int ino,
                          String worker,
                          String child);

  public List iotherinner4out(int ino,
                              String worker,
                              String child);

  /**
   * @param ino
   *           inner-no
   * @param worker
   *           user
   * @return other activities except worker's or worker's children's
   */
  public List inner4out(int ino,
                        String worker);

  /**
   * Shares its name with inner4out(int, String), but this overload also takes child and returns a
   * single WActivity instead of a list.
   */
  public WActivity inner4out(int ino,
                             String worker,
                             String child);

  public List inner4in(int ino,
                       String worker);

  public List iotherinner4in(int ino,
                             String worker,
                             String child);

  public WActivity inner4before(String actid);

  /**
   * Returns a String array like innerprocess below, but with a worker argument added.
   */
  public String[] innerprocessgroup(int ino,
                                       String worker);
  /**
   * @param ino
   *           inner-no
   * @return process groupids
   */
  public String[] innerprocess(int ino);

  /**
   * <p>
   * submit instance information into xml-string
   * </p>
   *
   * @param indent
   *           0-no indent,1-a blank line,2-two blank lines
   * @return xml-string
   */
  public String toXML(int indent);

  /**
   * The spelling icurrnt is part of the interface. Implementations and callers must use it as
   * written.
   */
  public String icurrntStatus();

  public String icurrntStatusId();
  
  /**
   * Paired by overload: the no-argument form reads the value and the String form below writes it.
   */
  public String iyesorno();

  public void iyesorno(String value);
  
  public void loadActivity(WActivity activity);
}
