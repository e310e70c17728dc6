package jt.classic.system.workflow;

import jt.classic.system.ISystemException;

/** Checked exception of the workflow layer; its message is shown to the user. */
public class WorkflowException extends ISystemException {

    public WorkflowException() {
    }

    public WorkflowException(Throwable error) {
        super(error);
    }

    public WorkflowException(String msg) {
        super(msg);
    }

    public WorkflowException(String msg, Throwable error) {
        super(msg, error);
    }
}
