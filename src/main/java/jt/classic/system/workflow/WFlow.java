/*
 * Read-only view of a workflow definition: identity and type, its workflow objects and opinion
 * settings, and its steps, which can be looked up by name, key or number or taken as the start or
 * end step, plus export to XML.
 */
package jt.classic.system.workflow;

import java.util.List;

import org.limp.basework.SimpleBean;

public interface WFlow extends SimpleBean
{
  public static final String CUSTOM = "custom";
  public static final String FREE = "free";
  
  /**
   * get flow ID
   * 
   * @return id
   */
  public String id();
  
  /**
   * get flow key
   * 
   * @return flow key
   */
  public String ikey();
  
  /**
   * get flow name
   * 
   * @return flow name
   */
  public String iname();
  
  public String itype();

  public String imemo();

  public List iobjects();

  public WObject iobject();
  
  public String iopinionTable();

  public String iopinionQuery();

  public int imaxstepno();

  public List isteps();

  public WStep istep(String name);  

  public WStep istepK(String key);

  public WStep istepByNo(int no);

  public WStep istep4start();

  public WStep istep4end();

  /**
   * WFlowPlotterAction calls this with null.
   */
  public String toXML(String encoding);

  public boolean isEmpty();
  
  public boolean keepData();
}
