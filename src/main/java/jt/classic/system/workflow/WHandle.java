/*
 * Read-only bean exposing a handle's id, owning step id, item, type, item table, iMaddtype and
 * iMdeltype.
 */
package jt.classic.system.workflow;

import org.limp.basework.SimpleBean;

public interface WHandle extends SimpleBean{
  
  public String id();
  
  public String istepid();

  public String item();
  
  public int itype();
  
  public String itemtable();
  
  public int iMaddtype();
  
  public int iMdeltype();
  
}
