/*
 * Read-only view of who carried out an activity: user and unit, each as object and name, plus
 * client IP, host name and MAC.
 */
package jt.classic.system.workflow;

import jt.classic.system.group.IGroup;
import jt.classic.system.user.IUser;

import org.limp.basework.SimpleBean;

public interface WExecutor extends SimpleBean{
  public IUser iuser();
  
  public String iusername();
  
  public IGroup iunit();
  
  public String iunitname();
  
  public String ip();
  
  public String ihostname();
  
  public String imac();

}
