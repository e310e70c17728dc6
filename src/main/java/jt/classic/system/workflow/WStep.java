package jt.classic.system.workflow;

import java.util.List;

import jt.classic.system.tableview.TableView;
import jt.classic.system.user.IUser;

import org.limp.basework.SimpleBean;

/**
 * <p>
 * <strong>WorkFlow</strong>: workflow step interface
 * </p>
 */

public interface WStep
    extends SimpleBean
{
  /**
   * get step ID
   *
   * @return id
   */
  public String id();

  /**
   * get step name
   *
   * @return name
   */
  public String iname();

  public String idefaultTrendName();

  /**
   * get step key
   *
   * @return key
   */
  public String ikey();

  /**
   * get step memo
   *
   * @return memo
   */
  public String imemo();

  /**
   * get step order no
   *
   * @return no order
   */
  public int ino();

  /**
   * get step type. TYPE=START,MANY,WORD,END
   *
   * @return type
   */
  public int itype();

  public int istatus();

  /**
   * get step correc type.
   *
   * @return corr type
   *
   * <p>
   * 1=STEP_ONLY<br>
   * 2=ACTIVITY_ALL<br>
   * 3=ACTIVITY_ONLY<br>
   * </p>
   */
  public int iscorr();

  /**
   * get copy user types. 0 : not copy ; 1:will copy
   *
   * @return types
   */
  public int icc();

  /**
   * get opinion-flag.
   *
   * @return opinion-flag
   */
  public boolean iopinion();

  /**
   * get view-flag.
   *
   * @return view-flag
   */
  public String iopinionView();

  /**
   * get view-flag.
   *
   * @return view-flag
   */
  public boolean iopinionQuery();

  /**
   * get if enable back step.
   *
   * @return enable flag
   */
  public boolean iback();

  /**
   * <p>
   * get list string of optional step to JSON
   * </p>
   *
   * @return optional
   */
  public String ibackStep();

  /**
   * <p>
   * get inner no
   * </p>
   *
   * @return inner no
   */
  public int inner();

  /**
   * get flow instance
   *
   * @return flow
   */
  public WFlow iflow();

  /**
   * <p>
   * get role ids List
   * </p>
   *
   * @return list
   */
  public String iroleids();

  /**
   * <p>
   * get role name List
   * </p>
   *
   * @return list
   */
  public String irolenames();

  /**
   * <p>
   * get guid List
   * </p>
   *
   * @return list
   */
  public String iguids();

  /**
   * <p>
   * get guname List
   * </p>
   *
   * @return list
   */
  public String igunames();

  public int ipara();

  public int iparavalue();

  /**
   * get last list string
   *
   * @return last list
   */
  public String[] ilastids();

  /**
   * get trend list
   *
   * <p>
   * type of list item : WTrend
   * </p>
   *
   * @return trend list
   */
  public List<WTrend> itrend();

  /**
   * @return all nextsteps
   */
  public List<WStep> iallnextSteps();

  /**
   * @return next steps list
   */
  public List<WStep> inextSteps();

  /**
   * @return other nextsteps which have no latest relation
   */
  public List<WStep> inextHighHandedSteps();

  /**
   * <p>
   * get fork flag
   * </p>
   *
   * @return fork flag
   */
  public boolean ifork();

  /**
   * <p>
   * get join flag
   * </p>
   *
   * @return join flag
   */
  public boolean ijion();

  /**
   * X 坐标
   *
   * @return X
   */
  public int ixCoordinate();

  /**
   * Y坐标
   *
   * @return Y
   */
  public int iyCoordinate();
  
  /**
   * Handle lookups: the first takes a table and a column, the four below each take a single key.
   */
  public WHandle ihandle(String table, String column);
  
  public WHandle ihandleView(String key);
  
  public WHandle iMAddhandle(String key);
  
  public WHandle iMEdithandle(String key);
  
  public WHandle iMDelhandle(String key);

  /**
   * @return xml-string
   */
  public String iplugXML();

  /**
   * @return plug-list
   */
  public List iplug4intro();

  /**
   * @return plug-list
   */
  public List iplug4outro();

  /**
   * @return plug-list
   */
  public List iplug4import();

  /**
   * @return plug-list
   */
  public List iplug4export();

  /**
   * @return plug-list
   */
  public List iplug4locked();

  /**
   * @return timer plug-list
   */
  public List iplug4linger();
  
  public int  isenders();

  public boolean itrans();

  public boolean ipermit(IUser user);
  
  /**
   * itableView returns every view, or one view by key. ihandleTableView is a boolean check per
   * key, or the list of such views.
   */
  public TableView itableView(String key);
  
  public boolean ihandleTableView(String key);
  
  public List<TableView> itableView();
  
  public List<TableView> ihandleTableView();
  
  public String ibywhat(String trendid);
  
  public String itrendName(String key);
  
  /**
   * Unlike WInstance.iyesorno, this one maps a String to a String.
   */
  public String iyesorno(String value);
  
  public String iYNResponse(String step);
  
  public boolean iblind();

  /**
   * Int results keyed by table and column plus a value, by table plus a value, or by a table view
   * key.
   */
  public int ihandleColumn(String table, String column, String value);
  
  public int ihandleTable(String table, String value);
  
  public int ihandleTView(String key);

}
