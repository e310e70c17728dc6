/*
 * Brings up the base framework: it builds local tables, runs a key-generator self-inspection, and
 * creates the admin user and the admin, groupadmin and user roles when they are missing. It then
 * loads the wordbook and data index, prepares groups, the user center and group map scripts,
 * starts three timers and logs a startup entry. reload repeats the seeding and refresh steps
 * without building tables or loading the wordbook, and release stops the timers. Each database
 * step opens its own connection, commits only on success, rolls back on exception and closes in
 * finally.
 */
package jt.classic.system.initializtion;

import java.sql.Connection;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.databook.DataIndexScriptManager;
import jt.classic.system.filter.Special4Filter;
import jt.classic.system.group.GroupCenter;
import jt.classic.system.group.GroupMapScript;
import jt.classic.system.group.timmer.GroupMapScriptTimmer;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.log.LogManager;
import jt.classic.system.role.RoleManager;
import jt.classic.system.table.timmer.TableDataBackupTimmer;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserCenter;
import jt.classic.system.user.UserManager;
import jt.classic.system.user.timer.UserCenterTimer;
import jt.classic.system.wordbook.WordBookInitializtion;

import org.limp.basework.BaseworkException;
import org.limp.basework.generator.KeyGeneratorFactory;
import org.limp.basework.tools.TableBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统基本框架服务启动
 */
public class BaseGrooveInitializtion extends AbstractInitializtion {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * The same three timer objects are started by both load and reload and stopped by release; the
	 * first constructor arguments are 5000, 6000 and 7000.
	 */
	private GroupMapScriptTimmer gmsTimmer = new GroupMapScriptTimmer(5000, -1);
	private TableDataBackupTimmer tdbTimmer = new TableDataBackupTimmer(6000, -1);
	private UserCenterTimer userTimer = new UserCenterTimer(7000, -1);

	@Override
	public void load() throws ISystemException {
		TableBuilder builder = new TableBuilder();
		try {
			// A table-build failure is only reported through ISystem.catchException, and load
			// continues with the key generator.
			builder.buildLocalAll();
		} catch (BaseworkException ex) {
			ISystem.catchException(this, ex);
		}
		
		Connection conn = null;
		SystemDataSource source = SystemDataSource.getInstance();
		try {
			conn = source.getConnection();
			KeyGeneratorFactory fgf = KeyGeneratorFactory.getInstance();
			// The self-inspection runs and commits on a dedicated connection before any user or
			// role is seeded.
			fgf.selfInspection(conn);
			conn.commit();
		}
		catch (Exception ex) {
			try {
				conn.rollback();
			}
			catch (Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			
			// This is the only step of load whose failure is rethrown, so a key-generator problem
			// ends load before any seeding, loading or timer start.
			throw new ISystemException(ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// 如果没有admin,设置之
		try {
			conn = source.getConnection();
			UserManager umanager = new UserManager(conn);
			// The commit happens only when initAdmin returns true; when the admin already exists,
			// nothing is written and no commit is issued.
			if (!umanager.hasAdmin()) {
				if (!umanager.initAdmin()) {
					logger.error("system message: default user[admin] set failure.");
				}
				else {
					conn.commit();
					logger.info("system message: default user[admin] set OK.");
				}
			}
		}
		catch (Exception ex) {
			try {
				conn.rollback();
			}
			catch (Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			
			ISystem.catchException(this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// 如果没有admin,groupadmin,user..角色设置之
		try {
			conn = source.getConnection();
			RoleManager manager = new RoleManager(conn);
			
			boolean containsAdmin = manager.containsRoleKey ("admin");
			// initAdminRole is called only when the key is missing because of short-circuit
			// evaluation. When the role already exists, the condition is false and the "set OK"
			// message is logged even though nothing was created.
			if(!containsAdmin && !manager.initAdminRole ()){
				logger.error ("system message: default role[admin] set failure.");
			}else{
				logger.info ("system message: default role[admin] set OK.");
			}
			boolean containsGroupAdmin = manager.containsRoleKey ("groupadmin");
			if(!containsGroupAdmin && !manager.initGroupAdminRole ()){
				logger.error ("system message: default role[groupadmin] set failure.");
			}else{
				logger.info ("system message: default role[groupadmin] set OK.");
			}
			boolean containsUserRole = manager.containsRoleKey ("user");
			if(!containsUserRole && !manager.initUserRole ()){
				logger.error ("system message: default role[user] set failure.");
			}else{
				logger.info ("system message: default role[user] set OK.");
			}
			
			// A commit is issued when at least one role was missing, even if its init call
			// returned false. When all three roles exist, nothing is committed.
			if(!containsAdmin || !containsGroupAdmin || !containsUserRole){
				conn.commit ();
			}
		}
		catch (Exception ex) {
			try {
				conn.rollback();
			}
			catch (Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			
			ISystem.catchException(this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// 载入词典
		WordBookInitializtion wordbook = new WordBookInitializtion();
		try {
			wordbook.load();
			
			// 更新BR filter
			Special4Filter.reloadFilterException();
			
			logger.info ("system message: load wordbook OK.");
		}
		catch (Exception ex) {
			ISystem.catchException (this, ex);
		}
		
		// 载入数据字典
		DataIndexScriptManager dism = DataIndexScriptManager.getInstance();
		// This call and the group and user center calls below are outside any try block, so an
		// unchecked exception from them ends load before the timers start.
		dism.initDataScript();
		
		logger.info ("system message: load dataindex OK.");
		
		// 启动组公式管理
		GroupCenter groupCenter = GroupCenter.getInstance();
		groupCenter.loadAllGroup();
		
		// start user check
		UserCenter userCenter = UserCenter.getInstance();
		userCenter.initCenter();
		
		// 创建所有组的公式执行
		try {
			conn = source.getConnection();
			GroupMapScript gms = GroupMapScript.getInstance();
			// This connection is closed without a commit or rollback.
			gms.initAllGroupMapScript (conn);
		}
		catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// start timmer
		gmsTimmer.runTask();
		
		// start table backup
		tdbTimmer.runTask();
		
		// start user online timmer
		userTimer.runTask();
		
		// 记入启动日志
		try {
			conn = source.getConnection();
			LogManager lm = new LogManager(conn);
			
			IUser u = UserManager.createGuestUser();
			// The entry is logged as a guest user from the loopback address, with empty strings in
			// the two middle arguments; reload passes null there instead.
			lm.log(u, "127.0.0.1", "", "", "startupSystem", "insert", "System startup");
			
			conn.commit();
		}
		catch (Exception ex) {
			// In this block the failure is reported before the rollback is attempted, the reverse
			// of the order used in the seeding blocks.
			ISystem.catchException(this, ex);
			try {
				conn.rollback();
			}
			catch (Exception e) {
				ISystem.catchException(this, e);
			}
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
	}

	@Override
	public void reload() throws ISystemException {
		// reload resets the key generator instead of running the self-inspection, and it does not
		// rebuild tables.
		KeyGeneratorFactory.getInstance().reset();
		
		Connection conn = null;
		SystemDataSource source = SystemDataSource.getInstance();
		
		// 如果没有admin,设置之
		try {
			conn = source.getConnection();
			UserManager umanager = new UserManager(conn);
			if (!umanager.hasAdmin()) {
				if (!umanager.initAdmin()) {
					logger.error("system message: default user[admin] reload failure.");
				}
				else {
					conn.commit();
					logger.info("system message: default user[admin] reload OK.");
				}
			}
		}
		catch (Exception ex) {
			try {
				conn.rollback();
			}
			catch (Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			
			ISystem.catchException(this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// 如果没有admin,groupadmin,user..角色设置之
		try {
			conn = source.getConnection();
			RoleManager manager = new RoleManager(conn);
			
			boolean containsAdmin = manager.containsRoleKey ("admin");
			if(!containsAdmin && !manager.initAdminRole ()){
				logger.error ("system message: default role[admin] reload failure.");
			}else{
				logger.info ("system message: default role[admin] reload OK.");
			}
			boolean containsGroupAdmin = manager.containsRoleKey ("groupadmin");
			if(!containsGroupAdmin && !manager.initGroupAdminRole ()){
				logger.error ("system message: default role[groupadmin] reload failure.");
			}else{
				logger.info ("system message: default role[groupadmin] reload OK.");
			}
			boolean containsUserRole = manager.containsRoleKey ("user");
			if(!containsUserRole && !manager.initUserRole ()){
				logger.error ("system message: default role[user] reload failure.");
			}else{
				logger.info ("system message: default role[user] reload OK.");
			}
			
			if(!containsAdmin || !containsGroupAdmin || !containsUserRole){
				conn.commit ();
			}
		}
		catch (Exception ex) {
			try {
				conn.rollback();
			}
			catch (Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			
			ISystem.catchException(this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// 启动组公式管理
		GroupCenter groupCenter = GroupCenter.getInstance();
		// Groups are reloaded with reloadAllGroup rather than loaded fresh with loadAllGroup.
		groupCenter.reloadAllGroup();
		
		// start user check
		UserCenter userCenter = UserCenter.getInstance();
		// The user center is cleared, flagged and initialised again, in that order, so it is
		// rebuilt rather than merged with old state.
		userCenter.cleanCenter();
		userCenter.flag();
		userCenter.initCenter();
		
		// 刷新GroupMap对象
		try {
			conn = source.getConnection();
			GroupMapScript gms = GroupMapScript.getInstance();
			// As in load, the group-map connection is only closed and is never committed.
			gms.reloadAllGroupMapScript (conn);
		}
		catch (Exception ex) {
			ISystem.catchException(this, ex);
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// start timmer
		gmsTimmer.runTask();
		
		// start table backup
		tdbTimmer.runTask();
		
		// start user online timmer
		userTimer.runTask();
		
		// 记入启动日志
		try {
			conn = source.getConnection();
			LogManager lm = new LogManager(conn);
			
			IUser u = UserManager.createGuestUser();
			lm.log(u, "127.0.0.1", null, null, "startupSystem", "insert", "System startup");
			
			conn.commit();
		}
		catch (Exception ex) {
			ISystem.catchException(this, ex);
			try {
				conn.rollback();
			}
			catch (Exception e) {
				ISystem.catchException(this, e);
			}
		}
		finally {
			SystemDataSource.closeConnection(conn);
		}

	}

	/**
	 * reset is deliberately empty for this initializer.
	 */
	@Override
	public void reset() throws ISystemException {

	}

	/**
	 * The timers are stopped in the same order that load and reload start them.
	 */
	@Override
	public void release() throws ISystemException {
		// stop timmer
		gmsTimmer.stopTask();
		
		// stop trimer
		tdbTimmer.stopTask();
		
		// stop user trimer
		userTimer.stopTask();
	}

}
