/*
 * Single callback a plug handler implements: given a connection and parameters, returns true or
 * false for participate.
 */
package jt.classic.system.workflow;

import java.sql.Connection;

import org.limp.basework.SimpleBean;

public interface WPlugHandler extends SimpleBean
{

  public boolean participate(Connection conn,
                             SimpleBean param) throws WorkflowException;
}
