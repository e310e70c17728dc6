package jt.classic.system.workflow;

import java.util.List;

import org.limp.basework.SimpleBean;

/**
 * inner() gives the number that the WInstance inner methods take as ino. ihandler can throw
 * WorkflowException.
 */
public interface WInner extends SimpleBean
{
  /**
   * @return order
   */
  public int inner();

  /**
   * @return inner memo
   */
  public String imemo();

  /**
   * @return parts
   */
  public List ipart();

  /**
   * @return handler
   */
  public WInnerHandler ihandler() throws WorkflowException;
}
