/*
 * Plug bean exposing its isid, a handler that may throw WorkflowException, its object and type.
 */
package jt.classic.system.workflow;

import org.limp.basework.SimpleBean;

public interface WPlug extends SimpleBean{
  
  public String isid();
  
  public WPlugHandler ihandler() throws WorkflowException;
  
  public WObject iobject();
  
  public int itype();
}
