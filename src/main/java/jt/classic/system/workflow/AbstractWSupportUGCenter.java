/*
 * Base for user-group centers bound to a workflow support: it records whether the support counts
 * as default and lazily supplies a JDBC connection with a DataTrimmer built on it. setSupport must
 * come before getConnection, which reads the support's datasource; clean closes whichever
 * connection is held.
 */
package jt.classic.system.workflow;

import java.sql.Connection;

import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.DataTrimmer;

public abstract class AbstractWSupportUGCenter implements WSupportUGCenter
{
  protected String defaultDS;
  
  protected boolean isdefault;
  
  protected boolean datasourceIsDefault;
  
  protected WSupport support;
  
  protected Connection conn;
  
  /** True while conn was opened here rather than injected. */
  private boolean opened;
  
  protected DataTrimmer trimmer;
  
  public AbstractWSupportUGCenter()
  {
    defaultDS = (String)XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");
  }
  
  public void setSupport(WSupport support) throws ISystemException
  {
    if(support == null)
      throw new ISystemException("support is NULL.");
    
    this.support = support;
    
    // Key "grooveSV" sets both flags whatever its datasource; otherwise only a datasource equal to
    // XSYSTEM_DATASOURCE sets datasourceIsDefault.
    if("grooveSV".equals(support.ikey()))
    {
      isdefault = true;
      datasourceIsDefault = true;
    }
    else
      if(defaultDS.equals(support.idatasource()))
        datasourceIsDefault = true;

  }

  public void setConnection(Connection conn)
  {
    // Only a connection this class opened is closed before being replaced; an injected one is left
    // to its caller.
    if(opened)
      SystemDataSource.closeConnection(this.conn);
    opened = false;
    this.conn = conn;

    trimmer = new DataTrimmer(this.conn);
  }
  
  protected Connection getConnection() throws ISystemException
  {
    if(conn == null)
    {
      SystemDataSource ds = SystemDataSource.getInstance();

      try
      {
        if(isdefault || defaultDS.equals(support.idatasource()))
          conn = ds.getConnection();
        else
          conn = ds.getConnection(support.idatasource());
        opened = true;

        trimmer = new DataTrimmer(conn);
      }
      catch(Exception ex)
      {
        throw new ISystemException(new StringBuilder("get connection from support[").append(support.iname()).append("] datasource error.").toString(),
                                   ex);          
      }
    }
    else if(!opened && !datasourceIsDefault && !defaultDS.equals(support.idatasource()))
    {
      try
      {
        SystemDataSource ds = SystemDataSource.getInstance();
        
        conn = ds.getConnection(support.idatasource());
        opened = true;
        
        trimmer = new DataTrimmer(conn);
      }
      catch(Exception ex)
      {
        conn = null;
        trimmer = null;
        
        throw new ISystemException(new StringBuilder("get connection from support[").append(support.iname()).append("] datasource error.").toString(),
                                   ex);          
      }
    }
    
    return conn;
  }
  
  public boolean isdefault()
  {
    return isdefault;
  }

  
  public boolean datasourceIsDefault()
  {
    return datasourceIsDefault;
  }

  /**
   * Closes the held connection even if it was injected, and resets state so the next getConnection
   * opens a fresh one.
   */
  public void clean()
  {
    SystemDataSource.closeConnection(conn);
    
    opened = false;
    conn = null;
    trimmer = null;
  }
  
  public String getGroupTreeJson(String id, String type) throws ISystemException
  {
    throw new UnsupportedOperationException("WSupportUGCenter.getGroupTreeJson not implement.");
  }
}
