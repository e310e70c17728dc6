/*
 * Checked exception for system errors, whose four constructors pass the message and cause on to
 * Exception.
 */
package jt.classic.system;

/**
 * ISystem异常类……
 */
public class ISystemException extends Exception {

    public ISystemException() {
    }

    public ISystemException(Throwable error) {
        super(error);
    }

    public ISystemException(String msg) {
        super(msg);
    }

    public ISystemException(String msg, Throwable error) {
        super(msg, error);
    }
}
