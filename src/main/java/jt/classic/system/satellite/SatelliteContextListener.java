/*
 * Servlet context listener that prepares the shared XSystemConfig when the web application starts
 * and takes the system down when it stops. Startup works in order: it fills in the context and
 * real paths and rewrites path properties, then opens one connection to log database metadata and
 * fill XSYSTEM_DB. After that it locks the config, mounts the system, builds local tables and, if
 * enabled, starts the word-book sync timer. Config, connection and mount failures are rethrown as
 * RuntimeException, which stops startup. Shutdown unmounts and then stops the timer.
 */
package jt.classic.system.satellite;

import java.io.File;
import java.net.URL;
import java.sql.Connection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.Mounting;
import jt.classic.system.init.SystemMounting;
import jt.classic.system.wordbook.timer.WordBookSynchronizerTimer;

import org.limp.basework.BaseworkException;
import org.limp.basework.Database;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.console.XSystemConfigException;
import org.limp.basework.tools.TableBuilder;
import org.limp.mine.DateTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatelliteContextListener implements ServletContextListener{
	
	private Logger logger;
	
	/**
	 * Read once, when the listener is constructed; the sync timer starts only when this equals
	 * "yes" exactly, with case counting.
	 */
	private String XSYSTEM_WORDBOOK_SYNC = StringTool.checkString(XSystemConfig.config().getProperty("XSYSTEM_WORDBOOK_SYNC"));
	
	/**
	 * Stays null unless sync is enabled, which is why contextDestroyed checks it before stopping.
	 */
	private WordBookSynchronizerTimer timer;
	
	public SatelliteContextListener(){
		super();
		logger = LoggerFactory.getLogger(this.getClass());
	};

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		Mounting system = SystemMounting.getInstance();
		try{
			// Unmount errors are only logged, so the timer is still stopped afterwards.
			system.unmount(null);
		}
		catch(Exception ex)
		{
			logger.error("listener exception",ex);
		}
		if(this.timer != null)
		{
			this.timer.stopTask();
		}
		logger.error(DateTrimmer.getYMDHMS_LBL(DateTrimmer.getYMDHMS()) + " satellite say bye-bye,have a good time.");	
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
	    logger.info("<-----Groove Satellite Service Starting (" +
	                    DateTrimmer.getYMDHMS_LBL(DateTrimmer.getYMDHMS()) + ")----->");
		String context = (String)XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");
		String root = event.getServletContext().getRealPath("/");
		// When no context is configured, it is taken from the root resource URL: with path
		// "/C:/apps/web/", dropping the first "/" gives "C:/apps/web/", and the text from the next
		// "/" up to the last one is "/apps/web". With fewer than two slashes left, context stays
		// null and null is what gets set.
		if(context == null
		   ){
			try{
				URL url = event.getServletContext().getResource("/");
				String path = url.getPath();
				path = path.replaceFirst("/","");
				if(path.indexOf("/") < path.lastIndexOf("/")){
					context = path.substring( path.indexOf("/"),path.lastIndexOf("/") );
				}
				XSystemConfig.config().setProperty("XSYSTEM_CONTEXT",context);
			}
			catch(Exception ex){
				logger.error("listener exception",ex);
			}
		}
		// A missing real path is only logged here; it becomes fatal below only if the system home
		// starts with %webroot%.
		if(root == null
		   ){
			logger.error("RuntimeException --> can't get realpath from web server, war!right?.");
		}
		try{
			XSystemConfig.config().setProperty("XSYSTEM_REALPATH",StringTool.checkString(root));
			String syshome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
			if(syshome == null
			   ){
				logger.error("RuntimeException --> XSystemConfig.config 'XSYSTEM_SYSTEM_HOME' is NECESSARY.");					
				throw new RuntimeException("XSystemConfig.config 'XSYSTEM_SYSTEM_HOME' is NECESSARY.");
			}
			// a leading "%webroot%" is replaced by the web application's real path
			if(syshome.startsWith("%webroot%")
			   ){
				if(root == null){
					throw new RuntimeException("can't get realpath from web server for 'XSYSTEM_SYSTEM_HOME'.");
				}
				// substring(9) drops the nine-character "%webroot%" prefix, so
				// "%webroot%/WEB-INF/sys" becomes root followed by the washed "/WEB-INF/sys".
				XSystemConfig.config().setProperty("XSYSTEM_SYSTEM_HOME",root + FileTool.wash(syshome.substring(9),null));
			}
			String userhome = (String)XSystemConfig.config().getProperty("XSYSTEM_USER_HOME");
			// The user home is optional, and only gets the %webroot% rewrite when it is set.
			if(userhome != null &&
			   userhome.startsWith("%webroot%")
			   ){
				XSystemConfig.config().setProperty("XSYSTEM_USER_HOME",root + FileTool.wash(userhome.substring(9),null));
			}
			// Each optional path property below is passed through FileTool.wash only when it is
			// set.
			if(XSystemConfig.config().getProperty("XSYSTEM_ANNEX_RESTRICTHOME") !=null
			   ){
				XSystemConfig.config().setProperty("XSYSTEM_ANNEX_RESTRICTHOME",FileTool.wash((String)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_RESTRICTHOME"),null));
			}
			// a free annex home containing "." is resolved against the root folder of the system home
			String annexFreeHome = StringTool.checkString((Object)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_FREEHOME"));
			if(annexFreeHome.indexOf(".") > -1
			   ){
				// Reads the system home again so that the %webroot% rewrite above is already
				// applied.
				String sysHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
				File file = new File(sysHome);
				File rootFolder = FileTool.listFolder4Root(file);
				File free = new File(rootFolder,FileTool.wash(annexFreeHome,null));
				XSystemConfig.config().setProperty("XSYSTEM_ANNEX_FREEHOME",free.getPath());
			}
			if(XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_PROCESS") !=null
			   ){
				XSystemConfig.config().setProperty("XSYSTEM_BIZKIT_PROCESS",FileTool.wash((String)XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_PROCESS"),null));
			}
			if(XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_TABLE") !=null
			   ){
				XSystemConfig.config().setProperty("XSYSTEM_BIZKIT_TABLE",FileTool.wash((String)XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_TABLE"),null));
			}
			if(XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK") !=null
			   ){
				XSystemConfig.config().setProperty("XSYSTEM_BIZKIT_WORDBOOK",FileTool.wash((String)XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK"),null));
			}
			if(XSystemConfig.config().getProperty("XSYSTEM_INITIALIZTION") !=null
			   ){
				XSystemConfig.config().setProperty("XSYSTEM_INITIALIZTION",FileTool.wash((String)XSystemConfig.config().getProperty("XSYSTEM_INITIALIZTION"),null));
			}
		}
		catch(XSystemConfigException ex){
			logger.error("listener exception",ex);
			throw new RuntimeException(ex);
		}

		SystemDataSource source = SystemDataSource.getInstance();
		Connection conn = null;
		try{
			conn = source.getConnection();
			logger.info("system message: default datasource is OK.");
			logger.info("system message: default database-product-url is " + conn.getMetaData().getURL() + ".");
			logger.info("system message: default database-product-name is " + conn.getMetaData().getDatabaseProductName() + ".");
			logger.info("system message: default database-product-version is " + conn.getMetaData().getDatabaseProductVersion() + ".");
			logger.info("system message: default database-major-version is " + conn.getMetaData().getDatabaseMajorVersion() + ".");
			logger.info("system message: default database-minor-version is " + conn.getMetaData().getDatabaseMinorVersion() + ".");
			logger.info("system message: default database-driver-name is " + conn.getMetaData().getDriverName() + ".");
			logger.info("system message: default database-driver-version is " + conn.getMetaData().getDriverVersion() + ".");
			// When XSYSTEM_DB is blank, it is derived from the database product name and written
			// before the config is locked.
			String dbtype = StringTool.checkString((Object)XSystemConfig.config().getProperty("XSYSTEM_DB"));
			if(dbtype.equals("")
			   ){
				String productName = conn.getMetaData().getDatabaseProductName();
				String dbType = Database.adaptive(productName);
				XSystemConfig.config().setProperty("XSYSTEM_DB", dbType);
			}
			// Every config write in this method happens before this lock; mounting and table
			// building come after it.
			XSystemConfig.config().lock();
		}
		catch(Exception ex){
			logger.error("listener exception",ex);
			throw new RuntimeException(ex);
		}
		finally{
			// The connection is closed whether the metadata step succeeded or threw.
			SystemDataSource.closeConnection(conn);
		}
		Mounting system = SystemMounting.getInstance();
		try{
			system.mount(null);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
		// Table build errors are reported through ISystem.catchException and do not stop startup,
		// unlike mount errors.
		TableBuilder builder = new TableBuilder();
		try{
			builder.buildLocalAll();
		}
		catch(BaseworkException ex){
			ISystem.catchException(this,ex);
		}
		if(XSYSTEM_WORDBOOK_SYNC.equals("yes"))
		{
			this.timer = new WordBookSynchronizerTimer();
			this.timer.runTask();
		}
	}
	
}
