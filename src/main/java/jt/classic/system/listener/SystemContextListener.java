/*
 * Servlet container hook that sets up and tears down the whole system. On startup it first
 * completes XSystemConfig. It derives XSYSTEM_CONTEXT and XSYSTEM_REALPATH from the servlet
 * context, expands %webroot% prefixes, and normalizes the annex and bizkit paths. It then opens
 * one database connection to log metadata and fill XSYSTEM_DB, locks the configuration, and mounts
 * the system through SystemMounting. Every property must be set before the lock, and mounting
 * needs the finished configuration. On shutdown it unmounts the system.
 */
package jt.classic.system.listener;

import java.io.File;
import java.net.URL;
import java.sql.Connection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.Mounting;
import jt.classic.system.init.SystemMounting;

import org.limp.basework.Database;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.console.XSystemConfigException;
import org.limp.mine.DateTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 标题: 监听器
 * </p>
 * <p>
 * 描述: xsystem监听开始或停止状态
 * </p>
 */
public class SystemContextListener implements ServletContextListener {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public SystemContextListener() {
    }
    
    /**
     * Context销毁
     * 
     * @param event ServletContextEvent
     */
    public void contextDestroyed(ServletContextEvent event) {
        
        Mounting system = SystemMounting.getInstance();
        try {
            // Unmount errors are only logged, so the closing line is still written.
            system.unmount(null);
        } catch (Exception ex) {
            logger.error("listener exception", ex);
        }
        logger.error(DateTrimmer.getYMDHMS_LBL(DateTrimmer.getYMDHMS())
                + " system say bye-bye,have a good time.");
    }
    
    /**
     * Context初始化
     * 
     * @param event ServletContextEvent
     */
    public void contextInitialized(ServletContextEvent event) {
        
        logger.info("<-----Groove Service Starting ("
                + DateTrimmer.getYMDHMS_LBL(DateTrimmer.getYMDHMS()) + ")----->");

        // 一、系统配置信息设置
        // xsystem.context数据存在,则不再处理
        String context = (String) XSystemConfig.config().getProperty(
                "XSYSTEM_CONTEXT");
        // getRealPath may return null when the content is not available as a directory on disk;
        // that case is handled below.
        String root = event.getServletContext().getRealPath("/");
        
        // XSYSTEM_CONTEXT属性没有设置，则自动生成。
        if (context == null) {
            try {
                URL url = event.getServletContext().getResource("/");
                String path = url.getPath();
                // 1.去掉第一个"/"
                path = path.replaceFirst("/", "");
                // Example: a resource path /a/b/c/ becomes a/b/c/, with the first slash at 1 and
                // the last at 5, giving context /b/c. With fewer than two slashes left the test
                // fails, context stays null and null is stored.
                if (path.indexOf("/") < path.lastIndexOf("/")) {
                    // 2.取第一个'/'与最后一个'/'之间的内容即是context.
                    context = path.substring(path.indexOf("/"), path
                            .lastIndexOf("/"));
                }
                XSystemConfig.config().setProperty("XSYSTEM_CONTEXT", context);
            } catch (Exception ex) {
                logger.error("listener exception", ex);
            }
        }
        
        // 无法取得realpath时，从classes路径推算
        if (root == null) {
            logger
                    .error("RuntimeException --> can't get realpath from web server, war!right?.");

            // The fallback takes the classes folder as root/WEB-INF/classes, so two getParentFile
            // calls reach root.
            String classesPath = this.getClass().getClassLoader()
                                                                        .getResource("/").getPath();
            // 向上两层即为web根目录
            File classesPathFolder = new File(classesPath);
            root = classesPathFolder.getParentFile().getParentFile()
                                            .getAbsolutePath();
        }

        try {
        
            XSystemConfig.config().setProperty("XSYSTEM_REALPATH", StringTool.checkString(root));
            // xsystem.xml 如有 %webroot%/ 的补全
            String syshome = (String) XSystemConfig.config().getProperty(
                    "XSYSTEM_SYSTEM_HOME");
            
            if (syshome == null) {
                logger
                        .error("RuntimeException --> XSystemConfig.config 'XSYSTEM_SYSTEM_HOME' is NECESSARY.");
                // This is not an XSystemConfigException, so it escapes the catch below and aborts
                // context startup.
                throw new RuntimeException("XSystemConfig.config 'XSYSTEM_SYSTEM_HOME' is NECESSARY.");
            }
            
            // %webroot% is 9 characters, so substring(9) keeps the rest; %webroot%/conf becomes
            // the real path followed by FileTool.wash applied to /conf.
            if (syshome.startsWith("%webroot%")) {
                XSystemConfig.config().setProperty(
                        "XSYSTEM_SYSTEM_HOME",
                        root + FileTool.wash(syshome.substring(9), null));
            }
            
            String userhome = (String) XSystemConfig.config().getProperty(
                    "XSYSTEM_USER_HOME");
            // XSYSTEM_USER_HOME is optional and left untouched when absent; only
            // XSYSTEM_SYSTEM_HOME is required.
            if (userhome != null) {
                if (userhome.startsWith("%webroot%")) {
                    XSystemConfig.config().setProperty(
                            "XSYSTEM_USER_HOME",
                            root + FileTool.wash(userhome.substring(9), null));
                }
            }

            if (XSystemConfig.config().getProperty(
                    "XSYSTEM_ANNEX_RESTRICTHOME") != null) {

                String restrictHome = StringTool.checkString((Object) XSystemConfig
                        .config().getProperty("XSYSTEM_ANNEX_RESTRICTHOME"));
                // The value goes through FileTool.wash only when it contains a dot; otherwise the
                // checked string is stored unchanged.
                XSystemConfig.config().setProperty(
                        "XSYSTEM_ANNEX_RESTRICTHOME",
                        (restrictHome.indexOf(".") > -1) ? FileTool
                                .wash((String) XSystemConfig.config()
                                        .getProperty(
                                                "XSYSTEM_ANNEX_RESTRICTHOME"),
                                        null) : restrictHome);
            }
            if (XSystemConfig.config().getProperty("XSYSTEM_ANNEX_FREEHOME") != null) {
                String annexFreeHome = StringTool.checkString((Object) XSystemConfig
                        .config().getProperty("XSYSTEM_ANNEX_FREEHOME"));

                // XSYSTEM_SYSTEM_HOME is read again here after its %webroot% expansion above, so
                // this block must stay after that step.
                String sysHome = (String) XSystemConfig.config().getProperty(
                        "XSYSTEM_SYSTEM_HOME");
                File file = new File(sysHome);
                File rootFolder = FileTool.listFolder4Root(file);
                // The free home becomes a child of the folder FileTool.listFolder4Root returns for
                // the system home, and that path replaces the property.
                File free = new File(rootFolder,
                        (annexFreeHome.indexOf(".") > -1) ? FileTool
                                .wash(annexFreeHome, null) : annexFreeHome);
                XSystemConfig.config().setProperty("XSYSTEM_ANNEX_FREEHOME",
                        free.getPath());
            }
            // The bizkit and initialization paths are washed whenever set, without the dot test
            // used for the annex homes.
            if (XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_PROCESS") != null) {
                XSystemConfig.config().setProperty(
                        "XSYSTEM_BIZKIT_PROCESS",
                        FileTool.wash((String) XSystemConfig.config()
                                .getProperty("XSYSTEM_BIZKIT_PROCESS"), null));
            }
            if (XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_TABLE") != null) {
                XSystemConfig.config().setProperty(
                        "XSYSTEM_BIZKIT_TABLE",
                        FileTool.wash((String) XSystemConfig.config()
                                .getProperty("XSYSTEM_BIZKIT_TABLE"), null));
            }
            if (XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK") != null) {
                XSystemConfig.config().setProperty(
                        "XSYSTEM_BIZKIT_WORDBOOK",
                        FileTool.wash((String) XSystemConfig.config()
                                .getProperty("XSYSTEM_BIZKIT_WORDBOOK"), null));
            }
            if (XSystemConfig.config().getProperty("XSYSTEM_INITIALIZTION") != null) {
                XSystemConfig.config().setProperty(
                        "XSYSTEM_INITIALIZTION",
                        FileTool.wash((String) XSystemConfig.config()
                                .getProperty("XSYSTEM_INITIALIZTION"), null));
            }
            
        } catch (XSystemConfigException ex) {
            logger.error("listener exception", ex);
            // Configuration errors abort startup, so the database and mount steps never run on an
            // incomplete setup.
            throw new RuntimeException(ex);
        }

        // 二、初始化数据库连接
        SystemDataSource source = SystemDataSource.getInstance();
        Connection conn = null;
        // 从DATASOURCE确定数据库类型
        try {
            // This connection serves only for diagnostics and type detection; the finally block
            // closes it whether or not these steps succeed.
            conn = source.getConnection();
            logger.info("system message: default datasource is OK.");

            logger.info("system message: default database-product-url is " + conn.getMetaData().getURL() + ".");
            logger.info("system message: default database-product-name is " + conn.getMetaData().getDatabaseProductName() + ".");
            logger.info("system message: default database-product-version is " + conn.getMetaData().getDatabaseProductVersion() + ".");
            logger.info("system message: default database-major-version is " + conn.getMetaData().getDatabaseMajorVersion() + ".");
            logger.info("system message: default database-minor-version is " + conn.getMetaData().getDatabaseMinorVersion() + ".");
            logger.info("system message: default database-driver-name is " + conn.getMetaData().getDriverName() + ".");
            logger.info("system message: default database-driver-version is " + conn.getMetaData().getDriverVersion() + ".");
            
            // 未配置数据库类型时，按数据库产品名自动识别
            String dbtype = StringTool.checkString(
                            (Object) XSystemConfig.config().getProperty("XSYSTEM_DB"));
            // Only when XSYSTEM_DB checks out empty is the type derived from the product name
            // through Database.adaptive; an explicit value is kept.
            if (dbtype.equals("")) {
                String productName = conn.getMetaData().getDatabaseProductName();
                String dbType = Database.adaptive(productName);
                XSystemConfig.config().setProperty("XSYSTEM_DB",dbType);
            }
            
            // 建立好数据库环境后，从现在开始锁定设置
            XSystemConfig.config().lock();

        } catch (Exception ex) {
            // A failed connection or metadata call aborts startup before the configuration is
            // locked and before mounting.
            logger.error("listener exception", ex);
            throw new RuntimeException(ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }

        // 三、系统压入启动
        Mounting system = SystemMounting.getInstance();
        try {
            // Mounting runs last, once XSYSTEM_DB and every path property are fixed and locked; a
            // mount failure is rethrown unchecked and ends contextInitialized.
            system.mount(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
    }
    
}
