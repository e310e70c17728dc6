package jt.classic.system.workflow;

import org.limp.basework.SimpleBean;

/**
 * Single-method hook. converge returns a plain Object, so callers cast it to what the handler
 * yields.
 */
public interface WInnerHandler extends SimpleBean
{

  /**
   * <p>
   * request converged targets by source
   * </p>
   *
   * @param s
   * @param wsource
   * @return
   */
  public Object converge(SimpleBean s,
                         WActivity wsource) throws WorkflowException;

}
