/*
 * Base for classes that do database work through a Connection and two DataTrimmer helpers bound to
 * it. The connection comes either from the caller or from SystemDataSource, and clean closes it.
 */
package jt.classic.system;

import java.sql.Connection;

import jt.classic.system.database.SystemDataSource;
import jt.classic.system.database.SystemDataSourceException;

import org.limp.mine.DataTrimmer;
import org.limp.mine.DataTrimmerI;

public abstract class AbstractSimpleManager {

	protected Connection conn;

	protected DataTrimmer trimmer;

	protected DataTrimmerI trimmerI;

	protected boolean ldap;

	public AbstractSimpleManager(Connection conn) {
		this.conn = conn;
		this.trimmer = new DataTrimmer(this.conn);
		this.trimmerI = new DataTrimmerI(this.conn);
	}

	/**
	 * Sets only the flag, so conn and both trimmers stay null and clean does nothing for such an
	 * instance.
	 */
	public AbstractSimpleManager(boolean ldap) {
		this.ldap = ldap;
	}

	public AbstractSimpleManager() {
		SystemDataSource ds = SystemDataSource.getInstance();
		try {
			conn = ds.getConnection();
			trimmer = new DataTrimmer(conn);
			trimmerI = new DataTrimmerI(conn);
		} catch (SystemDataSourceException ex) {
			ISystem.catchException(this, ex);
			// Rethrown after logging, so this constructor never yields a manager without a
			// connection.
			throw new IllegalStateException(ex);
		}
	}

	public void clean() {
		if (conn != null) {
			try {
				conn.close();
				conn = null;
			} catch (Exception ex) {
				ISystem.catchException(this, ex);
			}
		}
	}
}
