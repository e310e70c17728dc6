/*
 * A lazily built singleton that holds JNDI data sources and hands out connections with auto-commit
 * switched off. On the first getInstance it looks up the default source named by
 * XSYSTEM_DATASOURCE, then reads conf/datasource/datasource.properties under XSYSTEM_SYSTEM_HOME
 * for more sources. Each source goes into dsMap and its description into dsInfoMap. Named
 * connections come only from registered sources, while getStrangeConnection looks up any JNDI name
 * directly; the static helpers build DriverManager connections and commit, roll back or close
 * connections.
 */
package jt.classic.system.database;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jt.classic.system.ISystem;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

public class SystemDataSource {
	/**
	 * Created once inside the synchronized getInstance and reused for the life of the process.
	 */
	private static SystemDataSource instance = null;
	// 系统默认数据数据源：一般默认连接system数据库
	private String DEFAULT_DS;
	// 系统数据库的数据源容器
	private Map dsMap = new HashMap();
	// 系统数据库的数据源信息容器
	private Map dsInfoMap = new HashMap();

	/**
	 * Constructor
	 */
	private SystemDataSource() {
		// init catches its own errors, so construction succeeds even when lookups fail; the maps
		// then hold only the entries added before the failure.
		init();
	}

	/**
	 * Get SystemDataSource 实例.
	 * 
	 * @return SystemDataSource
	 */
	public static synchronized SystemDataSource getInstance() {
		if (instance == null) {
			instance = new SystemDataSource();
		}

		return instance;
	}

	/**
	 * Get DataSource By datasource Name
	 * 
	 * @return DataSource
	 */
	private DataSource getDataSource(String dsName) throws Exception {
		DataSource ds = null;
		InitialContext initCtx = new InitialContext();

		// Names already under java:comp/env are looked up as given; any other name is tried as a
		// global name and, if that throws, relative to java:comp/env, e.g. jdbc/sys and then
		// java:comp/env/jdbc/sys.
		if (dsName.startsWith("java:comp/env")) {
			ds = (DataSource) initCtx.lookup(dsName);
		} else {
			try {
				ds = (DataSource) initCtx.lookup(dsName);
			} catch (Exception ex) {
				// 尝试在java:comp/env中寻找数据源
				if (ds == null) {
					Context envCtx = (Context) initCtx.lookup("java:comp/env");
					ds = (DataSource) envCtx.lookup(dsName);
				}
			}
		}

		return ds;
	}

	/**
	 * Initialize the default and configured data sources.
	 */
	private void init() {
		// 数据源信息文件
		FileInputStream input = null;

		DEFAULT_DS = (String) XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");

		try {
			// 系统默认数据源
			DataSource defaultDS = getDataSource(DEFAULT_DS);
			// The default source is registered under its own JNDI name, so getConnection() and
			// getConnection(DEFAULT_DS) reach the same source.
			dsMap.put(DEFAULT_DS, defaultDS);
			dsInfoMap.put(DEFAULT_DS, new String[] { DEFAULT_DS, DEFAULT_DS,
					"默认数据源" });

			String systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
			String dirPath = "conf" + File.separator + "datasource";
			// 读取其他数据源
			File dsfile = new File(new File(systemHome, dirPath), "datasource.properties");
			// Without this file, only the default source is registered.
			if (dsfile.exists()) {
				input = new FileInputStream(dsfile);

				Properties prop = new Properties();
				prop.load(input);

				if (!prop.isEmpty()) {
					Enumeration keys = prop.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String temp = (String) prop.get(key);

						// Each entry reads key=jndiName#memo: for jdbc/other#Reports the JNDI name
						// is jdbc/other and the memo is Reports; with no # both value and memo are
						// the whole string.
						String value = (temp.indexOf("#") > -1 ? temp
								.substring(0, temp.indexOf("#")) : temp);
						String memo = (temp.indexOf("#") > -1 ? temp
								.substring(temp.indexOf("#") + 1) : temp);

						// Info is recorded before the lookup, so a key whose lookup throws still
						// shows in dsInfoMap but not in dsMap, and the exception also skips every
						// key after it.
						dsInfoMap.put(key, new String[] { key, value, memo });

						DataSource otherDS = getDataSource(value);
						dsMap.put(key, otherDS);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * Get Connection
	 * 
	 * @exception SystemDataSourceException
	 */
	public synchronized Connection getConnection()
			throws SystemDataSourceException {
		return this.getConnectionFromDS(DEFAULT_DS);
	}

	/**
	 * Get Connection
	 * 
	 * @exception SystemDataSourceException
	 */
	public synchronized Connection getConnection(String dsName)
			throws SystemDataSourceException {
		return this.getConnectionFromDS(dsName);
	}

	/**
	 * Get Connection
	 * 
	 * @exception SystemDataSourceException
	 */
	public synchronized Connection getStrangeConnection(String dsName)
			throws SystemDataSourceException {
		// Bypasses dsMap and returns null on any failure instead of throwing, so callers must
		// check the result.
		Connection conn = null;
		try {
			DataSource ds = getDataSource(dsName);
			conn = ds.getConnection();
			conn.setAutoCommit(false);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		return conn;
	}

	private Connection getConnectionFromDS(String dsName)
			throws SystemDataSourceException {
		Connection conn = null;

		// Unregistered names fail at once with a message naming the source; lookup or connect
		// errors are wrapped with the cause attached.
		if (!dsMap.containsKey(dsName)) {
			throw new SystemDataSourceException("datasource<" + dsName
					+ "> not registered in system.");
		}

		try {
			DataSource ds = (DataSource) dsMap.get(dsName);
			conn = ds.getConnection();
			// Each connection starts in a transaction, so callers must commit, as ConsoleServlet
			// does, or their changes are not kept.
			conn.setAutoCommit(false);
		} catch (Exception ex) {
			throw new SystemDataSourceException("get connection of datasource<"
					+ dsName + ">' error.", ex);
		}

		return conn;
	}

	/**
	 * Plain JDBC path: loads the driver class named by CLASSFORNAME and connects with SERVANDDB,
	 * USER and PWD, the keys getConnectionProperties fills; auto-commit stays as the driver sets
	 * it.
	 */
	public static Connection getConnection(Properties prop)
			throws SystemDataSourceException {
		Connection conn = null;
		try {
			Class.forName(prop.getProperty("CLASSFORNAME"));
			conn = DriverManager.getConnection(prop.getProperty("SERVANDDB"),
					prop.getProperty("USER"), prop.getProperty("PWD"));
		} catch (Exception ex) {
			throw new SystemDataSourceException("get connection error.", ex);
		}

		return conn;
	}

	public static synchronized void commitConnection(Connection conn) {
		try {
			// Commits only when auto-commit is off; errors are reported, not thrown.
			if (conn != null && !conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception ex) {
			ISystem.catchException(ex);
		}
	}

	public static synchronized void rollbackConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (Exception ex) {
			ISystem.catchException(ex);
		}
	}

	public static synchronized void closeConnection(Connection conn) {
		try {
			// Null or already closed connections are skipped, so finally blocks can call this
			// without checks.
			if (conn != null && !conn.isClosed()) {
				conn.close();
				conn = null;
			}
		} catch (Exception ex) {
			ISystem.catchException(ex);
		}
	}

	/**
	 * Builds the Properties that getConnection(Properties) reads back through the same four keys.
	 */
	public static Properties getConnectionProperties(String className,
			String url, String userName, String pwd) {
		Properties prop = new Properties();
		prop.put("CLASSFORNAME", StringTool.checkString(className));
		prop.put("SERVANDDB", StringTool.checkString(url));
		prop.put("USER", StringTool.checkString(userName));
		prop.put("PWD", StringTool.checkString(pwd));
		return prop;
	}
	
	public Map getDSInfo() {
		return dsInfoMap;
	}
	
	/**
	 * Returns the JNDI name from the second slot of the info array for a registered key, or null
	 * for an unknown key.
	 */
	public String getDSName(String key) {
		String[] str = (String[])dsInfoMap.get(key);
		if (str != null) {
			return str[1];
		} else {
			return null;
		}
	}
}
