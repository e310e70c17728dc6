/*
 * Checked exception that SystemDataSource throws when a source is unregistered or no connection
 * can be opened.
 */
package jt.classic.system.database;

public class SystemDataSourceException extends Exception {

	public SystemDataSourceException() {
		super();
	}

	public SystemDataSourceException(String msg) {
		super(msg);
	}

	public SystemDataSourceException(String msg, Throwable error) {
		super(msg, error);
	}
}
