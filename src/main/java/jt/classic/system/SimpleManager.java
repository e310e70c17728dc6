/*
 * Base for managers that share one Connection with a DataTrimmer, a DataTrimmerI and a
 * BaseworkSelectUtil built on it, plus a BaseworkUtil. Subclasses work through these protected
 * fields, and clean hands the connection to SystemDataSource.closeConnection.
 */
package jt.classic.system;

import java.sql.Connection;

import jt.classic.system.database.SystemDataSource;
import jt.classic.system.database.SystemDataSourceException;
import jt.classic.system.utils.BaseworkSelectUtil;

import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmer;
import org.limp.mine.DataTrimmerI;

public abstract class SimpleManager {

	protected Connection conn;

	protected DataTrimmer trimmer;

	protected DataTrimmerI trimmerI;

	protected BaseworkSelectUtil bwselectutil;

	protected BaseworkUtil bwutil;

	/**
	 * 构建一个manager实例……
	 * 该构造函数没有重建connection……
	 * @param conn
	 *            数据库连接……
	 */
	public SimpleManager(Connection conn) {
		this.conn = conn;
		trimmer = new DataTrimmer(this.conn);
		trimmerI = new DataTrimmerI(this.conn);
		bwselectutil = new BaseworkSelectUtil(this.conn);
		bwutil = new BaseworkUtil();
	}

	/**
	 * 构建一个manager实例，维护自己的数据库连接；
	 * 用完后必须调用clean来释放资源，否则后果自负 ……
	 */
	public SimpleManager() {
		SystemDataSource ds = SystemDataSource.getInstance();
		try {
			conn = ds.getConnection();
			trimmer = new DataTrimmer(conn);
			trimmerI = new DataTrimmerI(conn);
			bwselectutil = new BaseworkSelectUtil(conn);
			bwutil = new BaseworkUtil();
		} catch (SystemDataSourceException ex) {
			ISystem.catchException(this, ex);
			// Logging and then rethrowing means a caller never gets a manager whose helpers hold a
			// null connection.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 如果不再需要此manager实例，必须调用该方法释放连接资源；<br>
	 * 否则会形成数据库连接泄漏……
	 */
	public void clean() {
		// Closes conn whichever constructor was used, including a connection that was passed in by
		// a caller.
		SystemDataSource.closeConnection(conn);
	}
}
