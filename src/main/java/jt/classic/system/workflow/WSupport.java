package jt.classic.system.workflow;

import jt.classic.system.ISystemException;

import org.limp.basework.SimpleBean;

/**
 * <p>
 * <strong>WorkFlow</strong>
 * </p>
 */

public interface WSupport
    extends SimpleBean
{
  /**
   * @return component name
   */
  public String iname();

  /**
   * @return component key
   */
  public String ikey();

  /**
   * @return datasource name
   */
  public String idatasource();

  /**
   * @return user-synron SessionService name
   */
  public String isynsessionservice();

  /**
   * AbstractWSupportUGCenter uses the default pool when ikey is "grooveSV" or idatasource equals
   * XSYSTEM_DATASOURCE. Any other datasource is opened by its name.
   */
  public WSupportUGCenter iusergroupcenter() throws ISystemException;
}
