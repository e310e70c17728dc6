package jt.classic.system.workflow;

import java.util.List;

import jt.classic.system.tableview.TableView;

import org.limp.basework.SimpleBean;
import org.limp.basework.Table;

/**
 * <p>
 * <strong>WorkFlow</strong>: workflow object interface
 * </p>
 */

public interface WObject
    extends SimpleBean
{
  /**
   * @return object name
   */
  public String iname();

  /**
   * @return object key
   */
  public String ikey();

  // symbol "," alike [aa,bb,cc]
  /**
   * @return doHandle event
   */
  public String ieventhandler();

  /**
   * @return object memo
   */
  public String imemo();

  /**
   * @return support
   */
  public WSupport isupport();

  /**
   * @return object table list
   */
  public List<TableView> itableView();
  
  /**
   * @return object table view
   */
  public TableView itableView(String key);

  /**
   * @return new page
   */
  public String ipage4neu();

  /**
   * @return edit page
   */
  public String ipage4edit();

  /**
   * @return view page
   */
  public String ipage4view();

  /**
   * @return view4diy
   */
  public boolean iview4diy();

  /**
   * @return new page
   */
  public String iview4new();

  /**
   * @return edit page
   */
  public String iview4edit();

  /**
   * @return view page
   */
  public String iview4view();

  /**
   * @return query page
   */
  public String iview4query();

  /**
   * @return tasklet-pending page
   */
  public String iview4pending();

  /**
   * @return tasklet-done page
   */
  public String iview4done();

  /**
   * @return tasklet end page
   */
  public String iview4encyclic();

  /**
   * @return copy page
   */
  public String iview4cc();

  /**
   * @return index page
   */
  public String iview4index();

  /**
   * @return flow-related tables
   */
  public List itables();

  /**
   * @return flow-related table
   */
  public Table itable(String name);

  /**
   * <p>
   * saved/deleted table information to database
   * </p>
   */
  public int handleTable(Table table);

  /**
   * @return flow-related table count
   */
  public String countName(Table table);

  /**
   * @return new exports
   */
  public List export4tables();

  /**
   * @return new objects
   */
  public List export4objects();
}
