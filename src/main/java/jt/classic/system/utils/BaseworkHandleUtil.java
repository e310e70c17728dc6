/*
 * Runs single-row and batch save, update, remix and delete operations for registered tables, plus
 * cascading deletes that follow a table's child tables. Most methods follow the same shape: look
 * up the Table in TableRegisterCenter, build or accept SimpleBean rows, open a connection on the
 * table's data source, run SingleBeanProcessor, commit, and on any Throwable roll back and rethrow
 * as ISystemException, always closing the connection in finally. Batch methods without the 1
 * suffix run every row in one transaction, so one failure undoes them all. The X1 variants and
 * smartX1 open and commit a connection per row. uprootedDelete instead works on a caller-supplied
 * connection and never commits or rolls back.
 */
package jt.classic.system.utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;

import org.limp.basework.Column;
import org.limp.basework.ProcessorException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzer;
import org.limp.basework.analyzer.SimpleBeanAnalyzer4HSQ;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;
import org.limp.mine.annex.transactor.AnnexTransactorException;

/**
 *
 *
 *
 * 类说明：Basework处理类
 *
 *
 *
 */
public final class BaseworkHandleUtil {
	
	/**
	 *
	 * 提供手工写入的方法（实时写入）
	 *
	 */
	public Map manualSave(String tableName,HttpServletRequest request) throws ISystemException{
		// conn stays null until getConnection succeeds, so a failure in table lookup or bean
		// building reaches the rollback and close calls with a null connection.
		Connection conn = null;
		Map info = null;
		try{
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			Table table = center.findTable(tableName);
			// The analyzer reads the request parameters and builds one bean whose resource map
			// holds the values keyed by each column's form name.
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createSingleBean(table);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			// The connection comes from the data source named by the table itself, so tables
			// registered on different data sources are written through different connections.
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doSave(bean,table);
			// The commit comes only after doSave returns, so a failure inside the processor leaves
			// nothing committed.
			conn.commit();
		}catch(Throwable ex){
			// Throwable is caught, not just Exception, so errors are also rolled back and then
			// wrapped with this method's message and the original cause.
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual save error.",ex);
		}finally{
			// Closing in finally releases the connection on success, on failure and on the rethrow
			// path alike.
			SystemDataSource.closeConnection(conn);
		}
		// Returns the map produced by doSave; if anything failed the method throws instead, so a
		// caller never sees a partial result.
		return info;
	}

	/**
	 *
	 * 提供手工更新的方法（实时写入）
	 *
	 */
	public Map manualUpdate(String tableName,HttpServletRequest request) throws ISystemException{
		// Same flow as manualSave(String, HttpServletRequest), but the bean built from the request
		// is passed to doUpdate.
		Connection conn = null;
		Map info = null;
		try{
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createSingleBean(table);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doUpdate(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual update error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工修复的方法（实时写入）
	 *
	 */
	public Map manualRemix(String tableName,HttpServletRequest request) throws ISystemException{
		// Same flow as manualSave(String, HttpServletRequest), but the bean built from the request
		// is passed to doRemix.
		Connection conn = null;
		Map info = null;
		try{
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createSingleBean(table);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doRemix(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual remix error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工删除的方法（实时写入）
	 *
	 */
	public Map manualDelete(String tableName,HttpServletRequest request) throws ISystemException{
		// Same flow as manualSave(String, HttpServletRequest), but the bean built from the request
		// is passed to doDelete, so the request must carry whatever fields that call uses to find
		// the row.
		Connection conn = null;
		Map info = null;
		try{
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createSingleBean(table);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doDelete(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual delete error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工写入的方法（实时写入）
	 *
	 */
	public Map manualSave(String tableName,SimpleBean bean) throws ISystemException{
		// Takes an already built bean instead of reading a request; the caller must key its
		// resource map by the table's form names, since it is handed to doSave unchanged.
		Connection conn = null;
		Map info = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doSave(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual save error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工更新的方法（实时写入）
	 *
	 */
	public Map manualUpdate(String tableName,SimpleBean bean) throws ISystemException{
		// Bean-based counterpart of manualUpdate with the request; one connection, one doUpdate,
		// one commit.
		Connection conn = null;
		Map info = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doUpdate(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual update error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工修复的方法（实时写入）
	 *
	 */
	public Map manualRemix(String tableName,SimpleBean bean) throws ISystemException{
		// Bean-based counterpart of manualRemix with the request; one connection, one doRemix, one
		// commit.
		Connection conn = null;
		Map info = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doRemix(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual remix error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工删除的方法（实时写入）
	 *
	 */
	public Map manualDelete(String tableName,SimpleBean bean) throws ISystemException{
		// Bean-based counterpart of manualDelete with the request; one connection, one doDelete,
		// one commit.
		Connection conn = null;
		Map info = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doDelete(bean,table);
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual delete error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工写入的方法（实时写入）
	 *
	 */
	public Map manualSave1(SimpleBean4Table bean) throws ISystemException{
		// No registry lookup: the bean carries its own Table, which supplies both the data source
		// name and the table passed to doSave.
		Connection conn = null;
		Map info = null;
		try{
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			// bean.getTable() is called here and again for the processor, so both calls must
			// return the same table for the write to go to the data source it came from.
			conn = ds.getConnection(bean.getTable().getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doSave(bean,bean.getTable());
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual save1 error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工更新的方法（实时写入）
	 *
	 */
	public Map manualUpdate1(SimpleBean4Table bean) throws ISystemException{
		// Same as manualSave1 but runs doUpdate against the bean's own table.
		Connection conn = null;
		Map info = null;
		try{
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(bean.getTable().getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doUpdate(bean,bean.getTable());
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual update1 error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工修复的方法（实时写入）
	 *
	 */
	public Map manualRemix1(SimpleBean4Table bean) throws ISystemException{
		// Same as manualSave1 but runs doRemix against the bean's own table.
		Connection conn = null;
		Map info = null;
		try{
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(bean.getTable().getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doRemix(bean,bean.getTable());
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual remix1 error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工删除的方法（实时写入）
	 *
	 */
	public Map manualDelete1(SimpleBean4Table bean) throws ISystemException{
		// Same as manualSave1 but runs doDelete against the bean's own table.
		Connection conn = null;
		Map info = null;
		try{
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(bean.getTable().getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			info = (Map)singleProcessor.doDelete(bean,bean.getTable());
			conn.commit();
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual delete1 error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return info;
	}

	/**
	 *
	 * 提供手工写入的方法（实时写入）
	 * 与manualSave的区别，数据源来自于页面的多个form
	 *
	 */
	public List manualSaveX(String tableName,String counterName,HttpServletRequest request) throws ISystemException{
		// counterName is handed to createMultiBean, which turns the request's repeated form into
		// several row beans; all rows are then saved in one transaction.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			// The rows come back wrapped in one bean, stored as a List under the resource key
			// tested below.
			SimpleBean bean = sbAnalyzer.createMultiBean(table,counterName);
			// If the analyzer returned null or no row list, no connection is opened and the method
			// returns null rather than an empty list.
			if( bean!=null &&
				bean.getResource().containsKey("org.limp.basework.impl.MultiBean") ){
				//创建数据库连接
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(table.getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				List list = (List)bean.getResource().get("org.limp.basework.impl.MultiBean");
				resultList = new ArrayList<Map>();
				// Rows are saved in list order and each doSave result is appended, so result i
				// belongs to row i.
				for( int i=0;i<list.size();i++ ){
					SimpleBean _sb = (SimpleBean)list.get(i);
					Map _map = (Map)singleProcessor.doSave(_sb,table);
					resultList.add(_map);
				}
				// One commit after the loop: if row 3 of 5 fails, the catch rolls back rows 1 and
				// 2 as well and nothing is returned.
				SystemDataSource.commitConnection(conn);
			}
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual saveX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工更新的方法（实时写入）
	 * 与manualUpdate的区别，数据源来自于页面的多个form
	 *
	 */
	public List manualUpdateX(String tableName,String counterName,HttpServletRequest request) throws ISystemException{
		// Multi-form counterpart of manualUpdate: every row from the request is updated inside one
		// transaction, and null is returned when no row list was built.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createMultiBean(table,counterName);
			if( bean!=null &&
				bean.getResource().containsKey("org.limp.basework.impl.MultiBean") ){
				//创建数据库连接
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(table.getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				List list = (List)bean.getResource().get("org.limp.basework.impl.MultiBean");
				resultList = new ArrayList<Map>();
				for( int i=0;i<list.size();i++ ){
					SimpleBean _sb = (SimpleBean)list.get(i);
					Map _map = (Map)singleProcessor.doUpdate(_sb,table);
					resultList.add(_map);
				}
				SystemDataSource.commitConnection(conn);
			}
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual updateX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工修复的方法（实时写入）
	 * 与manualRemix的区别，数据源来自于页面的多个form
	 *
	 */
	public List manualRemixX(String tableName,String counterName,HttpServletRequest request) throws ISystemException{
		// Multi-form counterpart of manualRemix: every row from the request goes through doRemix
		// inside one transaction.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createMultiBean(table,counterName);
			if( bean!=null &&
				bean.getResource().containsKey("org.limp.basework.impl.MultiBean") ){
				//创建数据库连接
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(table.getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				List list = (List)bean.getResource().get("org.limp.basework.impl.MultiBean");
				resultList = new ArrayList<Map>();
				for( int i=0;i<list.size();i++ ){
					SimpleBean _sb = (SimpleBean)list.get(i);
					Map _map = (Map)singleProcessor.doRemix(_sb,table);
					resultList.add(_map);
				}
				SystemDataSource.commitConnection(conn);
			}
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual remixX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工删除的方法（实时写入）
	 * 与manualDelete的区别，数据源来自于页面的多个form
	 *
	 */
	public List manualDeleteX(String tableName,String counterName,HttpServletRequest request) throws ISystemException{
		// Multi-form counterpart of manualDelete: every row from the request is deleted inside one
		// transaction, so a failure on any row restores all of them.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			SimpleBean bean = sbAnalyzer.createMultiBean(table,counterName);
			if( bean!=null &&
				bean.getResource().containsKey("org.limp.basework.impl.MultiBean") ){
				//创建数据库连接
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(table.getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				List list = (List)bean.getResource().get("org.limp.basework.impl.MultiBean");
				resultList = new ArrayList<Map>();
				for( int i=0;i<list.size();i++ ){
					SimpleBean _sb = (SimpleBean)list.get(i);
					Map _map = (Map)singleProcessor.doDelete(_sb,table);
					resultList.add(_map);
				}
				SystemDataSource.commitConnection(conn);
			}
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual deleteX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工写入的方法（实时写入）
	 *
	 */
	public List manualSaveX(String tableName,List list) throws ISystemException{
		// Saves caller-built SimpleBean rows into one registered table in a single transaction;
		// each element must be a SimpleBean or the cast throws and the whole batch rolls back.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			// The table lookup above still runs first, but a null or empty list returns null
			// before any connection is opened.
			if( list==null || list.isEmpty() ){
				return resultList;
			}
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			resultList = new ArrayList<Map>();
			// Results keep the input order, one map per row.
			for( int i=0;i<list.size();i++ ){
				SimpleBean _sb = (SimpleBean)list.get(i);
				Map _map = (Map)singleProcessor.doSave(_sb,table);
				resultList.add(_map);
			}
			SystemDataSource.commitConnection(conn);
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual saveX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工更新的方法（实时写入）
	 *
	 */
	public List manualUpdateX(String tableName,List list) throws ISystemException{
		// List-based batch update into one table, one transaction; returns null for a null or
		// empty list.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			if( list==null || list.isEmpty() ){
				return resultList;
			}
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			resultList = new ArrayList<Map>();
			for( int i=0;i<list.size();i++ ){
				SimpleBean _sb = (SimpleBean)list.get(i);
				Map _map = (Map)singleProcessor.doUpdate(_sb,table);
				resultList.add(_map);
			}
			SystemDataSource.commitConnection(conn);
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual updateX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工修复的方法（实时写入）
	 *
	 */
	public List manualRemixX(String tableName,List list) throws ISystemException{
		// List-based batch remix into one table, one transaction; returns null for a null or empty
		// list.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			if( list==null || list.isEmpty() ){
				return resultList;
			}
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			resultList = new ArrayList<Map>();
			for( int i=0;i<list.size();i++ ){
				SimpleBean _sb = (SimpleBean)list.get(i);
				Map _map = (Map)singleProcessor.doRemix(_sb,table);
				resultList.add(_map);
			}
			SystemDataSource.commitConnection(conn);
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual remixX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工删除的方法（实时写入）
	 *
	 */
	public List manualDeleteX(String tableName,List list) throws ISystemException{
		// List-based batch delete from one table, one transaction; returns null for a null or
		// empty list.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			if( list==null || list.isEmpty() ){
				return resultList;
			}
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			resultList = new ArrayList<Map>();
			for( int i=0;i<list.size();i++ ){
				SimpleBean _sb = (SimpleBean)list.get(i);
				Map _map = (Map)singleProcessor.doDelete(_sb,table);
				resultList.add(_map);
			}
			SystemDataSource.commitConnection(conn);
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual deleteX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工写入的方法（实时写入）
	 *
	 */
	public List manualSaveX1(List list) throws ISystemException{
		// Each element is a SimpleBean4Table, so rows may belong to different tables and data
		// sources; every row gets its own connection and its own commit.
		Connection conn = null;
		List<Map> resultList = null;
		// Returns null, not an empty list, when there is nothing to save.
		if( list==null || list.isEmpty() ){
			return resultList;
		}
		//创建数据库连接
		resultList = new ArrayList<Map>();
		for( int i=0;i<list.size();i++ ){
			SimpleBean4Table _sb = (SimpleBean4Table)list.get(i);
			try{
				SystemDataSource ds = SystemDataSource.getInstance();
				// conn is reassigned on every pass; the finally below closes it before the next
				// row opens another.
				conn = ds.getConnection(_sb.getTable().getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				Map _map = (Map)singleProcessor.doSave(_sb,_sb.getTable());
				// Committing inside the loop makes each row durable on its own: if row 3 of 5
				// fails, rows 1 and 2 stay saved while the exception discards the result list.
				SystemDataSource.commitConnection(conn);
				resultList.add(_map);
			}catch(Throwable ex){
				// Only the failing row's connection is rolled back here; earlier rows were already
				// committed.
				SystemDataSource.rollbackConnection(conn);
				throw new ISystemException("manual saveX1 error.",ex);
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工更新的方法（实时写入）
	 *
	 */
	public List manualUpdateX1(List list) throws ISystemException{
		// Per-row update of SimpleBean4Table elements, each on its own table's data source with
		// its own commit, so earlier rows stay updated if a later one fails.
		Connection conn = null;
		List<Map> resultList = null;
		if( list==null || list.isEmpty() ){
			return resultList;
		}
		resultList = new ArrayList<Map>();
		for( int i=0;i<list.size();i++ ){
			SimpleBean4Table _sb = (SimpleBean4Table)list.get(i);
			try{
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(_sb.getTable().getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				Map _map = (Map)singleProcessor.doUpdate(_sb,_sb.getTable());
				SystemDataSource.commitConnection(conn);
				resultList.add(_map);
			}catch(Throwable ex){
				SystemDataSource.rollbackConnection(conn);
				throw new ISystemException("manual updateX1 error.",ex);
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工修复的方法（实时写入）
	 *
	 */
	public List manualRemixX1(List list) throws ISystemException{
		// Per-row remix of SimpleBean4Table elements with one connection and one commit per row; a
		// failure stops the loop but leaves earlier rows committed.
		Connection conn = null;
		List<Map> resultList = null;
		if( list==null || list.isEmpty() ){
			return resultList;
		}
		//创建数据库连接
		resultList = new ArrayList<Map>();
		for( int i=0;i<list.size();i++ ){
			SimpleBean4Table _sb = (SimpleBean4Table)list.get(i);
			try{
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(_sb.getTable().getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				Map _map = (Map)singleProcessor.doRemix(_sb,_sb.getTable());
				SystemDataSource.commitConnection(conn);
				resultList.add(_map);
			}catch(Throwable ex){
				SystemDataSource.rollbackConnection(conn);
				throw new ISystemException("manual updateX1 error.",ex);
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}
		return resultList;
	}

	/**
	 *
	 * 提供手工删除的方法（实时写入）
	 *
	 */
	public List manualDeleteX(List list) throws ISystemException{
		// Takes SimpleBean4Table elements like the other X1 methods and deletes each on its own
		// connection, committing row by row.
		Connection conn = null;
		List<Map> resultList = null;
		if( list==null || list.isEmpty() ){
			return resultList;
		}
		//创建数据库连接
		resultList = new ArrayList<Map>();
		for( int i=0;i<list.size();i++ ){
			SimpleBean4Table _sb = (SimpleBean4Table)list.get(i);
			try{
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(_sb.getTable().getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				Map _map = (Map)singleProcessor.doDelete(_sb,_sb.getTable());
				SystemDataSource.commitConnection(conn);
				resultList.add(_map);
			}catch(Throwable ex){
				SystemDataSource.rollbackConnection(conn);
				throw new ISystemException("manual deleteX1 error.",ex);
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}
		return resultList;
	}

	/**
	 * <p/>
	 * 执行智能的更新/写入，即判断某个字段，如果存在，则执行更新操作，
	 * 如果不存在，则执行写入操作，该方法通过主键是否有值判断。如果存在
	 * 多个主键，默认只判断第一个。
	 * <p/>
	 */
	public List smartX(String tableName,String counterName,HttpServletRequest request) throws ISystemException{
		// Reads several rows from the request and, per row, chooses between insert and update by
		// looking at the first primary-key column; all rows share one transaction.
		Connection conn = null;
		List<Map> resultList = null;
		try{
			SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			SimpleBean bean = sbAnalyzer.createMultiBean(table,counterName);
			// The row list is read directly from the bean's resource map; when it is missing or
			// empty the method returns null without opening a connection.
			List list = (List)bean.getResource().get("org.limp.basework.impl.MultiBean");
			if( list==null || list.isEmpty() ){
				return resultList;
			}
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			resultList = new ArrayList<Map>();
			for( int i=0;i<list.size();i++ ){
				SimpleBean temp = (SimpleBean)list.get(i);
				// Only the first entry of getPrimaryKey() is examined, so for a composite key the
				// other key columns do not affect the choice.
				Column column = table.column(table.getPrimaryKey()[0]);
				// The key is looked up by the column's form name, not its database name, because
				// the row's resource map is keyed by form names.
				String keyValue = StringTool.checkString((Object)temp.getResource().get(column.getFormName()));
				// Example: a row whose key field is "" is inserted with doSave, while one whose
				// key field is "42" is updated with doUpdate.
				if( keyValue.equals("") ){//save
					Map info = (Map)singleProcessor.doSave(temp,table);
					resultList.add(info);
				}else{//update
					Map info = (Map)singleProcessor.doUpdate(temp,table);
					resultList.add(info);
				}
			}
			// A single commit covers the mix of inserts and updates, so any failing row rolls back
			// every earlier one.
			SystemDataSource.commitConnection(conn);
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual smartX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 * <p/>
	 * 执行智能的更新/写入，即判断某个字段，如果存在，则执行更新操作，
	 * 如果不存在，则执行写入操作，该方法通过主键是否有值判断。如果存在
	 * 多个主键，默认只判断第一个。
	 * <p/>
	 */
	public List smartX(String tableName,List list) throws ISystemException{
		// Same insert-or-update choice as the request version but for caller-built SimpleBean rows
		// of one registered table.
		Connection conn = null;
		List<Map> resultList = null;
		// A null or empty list returns null before the registry lookup or any connection.
		if( list==null || list.isEmpty() ){
			return resultList;
		}
		try{
			//得到表注册中心
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			//得到表
			Table table = center.findTable(tableName);
			//创建数据库连接
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			resultList = new ArrayList<Map>();
			for( int i=0;i<list.size();i++ ){
				SimpleBean temp = (SimpleBean)list.get(i);
				Column column = table.column(table.getPrimaryKey()[0]);
				String keyValue = StringTool.checkString((Object)temp.getResource().get(column.getFormName()));
				if( keyValue.equals("") ){//save
					Map info = (Map)singleProcessor.doSave(temp,table);
					resultList.add(info);
				}else{//update
					Map info = (Map)singleProcessor.doUpdate(temp,table);
					resultList.add(info);
				}
			}
			SystemDataSource.commitConnection(conn);
		}catch(Throwable ex){
			SystemDataSource.rollbackConnection(conn);
			throw new ISystemException("manual smartX error.",ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
	}

	/**
	 * <p/>
	 * 执行智能的更新/写入，即判断某个字段，如果存在，则执行更新操作，
	 * 如果不存在，则执行写入操作，该方法通过主键是否有值判断。如果存在
	 * 多个主键，默认只判断第一个。
	 * <p/>
	 */
	public List smartX1(String tableName,List list) throws ISystemException{
		// Insert-or-update for SimpleBean4Table rows that carry their own table, each handled on
		// its own connection with its own commit.
		Connection conn = null;
		List<Map> resultList = null;
		if( list==null || list.isEmpty() ){
			return resultList;
		}
		resultList = new ArrayList<Map>();
		for( int i=0;i<list.size();i++ ){
			SimpleBean4Table temp = (SimpleBean4Table)list.get(i);
			Table table = temp.getTable();
			try{
				// The key column is taken from each row's own table, so rows of different tables
				// are judged by their own first primary-key column.
				Column column = table.column(table.getPrimaryKey()[0]);
				String keyValue = StringTool.checkString((Object)temp.getResource().get(column.getFormName()));
				//创建数据库连接
				SystemDataSource ds = SystemDataSource.getInstance();
				// The key value is read before the connection opens, so a failure reading it
				// reaches the rollback and close calls with the previous row's already closed
				// connection, or null on the first row.
				conn = ds.getConnection(table.getDataSource());
				SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
				if( keyValue.equals("") ){//save
					Map info = (Map)singleProcessor.doSave(temp,table);
					resultList.add(info);
				}else{//update
					Map info = (Map)singleProcessor.doUpdate(temp,table);
					resultList.add(info);
				}
				// Commit per row: a failure on a later row leaves earlier inserts and updates in
				// place.
				SystemDataSource.commitConnection(conn);
			}catch(Throwable ex){
				SystemDataSource.rollbackConnection(conn);
				throw new ISystemException("manual smartX1 error.",ex);
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}
		return resultList;
	}

	/**
	 * <p/>
	 * 基于主表级联删除所有关联子表记录（本方法包含附件数据删除）
	 * <p/>
	 */
	public void uprootedDelete(String tableName,String keyValue,Connection conn,Map<String,String> ignore) throws ISystemException{
		// Resolves the table name through the registry and delegates; the caller keeps ownership
		// of conn, since neither overload commits, rolls back or closes it.
		Table table = TableRegisterCenter.getInstance().findTable(tableName);
		this.uprootedDelete(table,keyValue,conn,ignore);
	}

	/**
	 * <p/>
	 * 基于主表级联删除所有关联子表记录（本方法包含附件数据删除）
	 * <p/>
	 */
	public void uprootedDelete(Table table,String keyValue,Connection conn,Map<String,String> ignore) throws ISystemException{
		//检测table
		if(table==null){
			// A null table is rejected up front rather than left to fail on later member calls.
			throw new ISystemException("table is null, cannot execute uprooted-delete");
		}
		//检测table的主键
		if(!table.hasPrimaryKey()){
			// A primary key is required because every child lookup and the final delete are keyed
			// on the primary column.
			throw new ISystemException(new StringBuilder().append("table(")
					.append(table.getName()).append(") has not primary-key, cannot execute uprooted-delete").toString());
		}
		//构建主bean
		SimpleBean4Table primaryBean = new SimpleBean4TableImpl(table);
		// The primary bean holds only the key value, stored under the primary column's form name,
		// which is all the final delete receives.
		primaryBean.getResource().put(table.getPrimaryColumn().getFormName(), keyValue);
		//得到所有关联子表
		List<String> foreignList = table.hookTables();
		//rootedDelete关联子表中的记录
		if(foreignList!=null && !foreignList.isEmpty()){
			// Both helpers are created once and share the caller's connection, so every child read
			// and delete joins the caller's transaction.
			BaseworkSelectUtil bwselectutil = new BaseworkSelectUtil(conn);
			BaseworkUtil bwutil = new BaseworkUtil();
			for(int i=0; i<foreignList.size();i++){
				//忽略table
				if(ignore!=null && ignore.containsKey(foreignList.get(i))){
					// Tables named as keys in ignore are skipped entirely, leaving their rows and
					// attachments untouched; only the keys are checked, never the values.
					continue;
				}
				// Each name from hookTables is resolved through the registry again to get its full
				// Table definition.
				Table foreignTable = TableRegisterCenter.getInstance().findTable(foreignList.get(i));
				// The child column is the one that references this table's primary column; its
				// values are compared with keyValue.
				Column foreignColumn = foreignTable.foreignKeyColumn4PrimaryTableColumn(primaryBean.getTable().getPrimaryColumn());
				//查询需要删除的外表记录
				if(foreignTable.hasAnnex()){
					// Rows are read before any delete because the attachment lists come from the
					// fetched row maps, and they would be unreachable once the child rows are
					// gone.
					List foreignData = bwselectutil.selectMultiData(foreignTable, foreignColumn.getName(), keyValue, null, null, -1);
					for(int j=0; j<foreignData.size(); j++){
						Map foreignDataMap = (Map)foreignData.get(j);
						// The AnnexTool is created lazily, at most once per fetched row, and only
						// when that row actually has attachments.
						AnnexTool annexTool = null;
						String[] annexItems = foreignTable.getAnnex();
						for(int k=0; k<annexItems.length; k++){
							// Each attachment field of the row holds a list of maps; an absent or
							// empty list means nothing to remove for that field.
							List annexList = (List)foreignDataMap.get(annexItems[k]);
							if(annexList!=null && !annexList.isEmpty()){
								if(annexTool==null){
									annexTool = new AnnexTool(conn);
								}
								for(int m=0; m<annexList.size(); m++){
									Map annexInfo = (Map)annexList.get(m);
									// Each attachment map is expected to carry its identifier
									// under "id", which is what deleteAnnex receives.
									String annexId = (String)annexInfo.get("id");
									try{
										annexTool.deleteAnnex(annexId);
									}catch(AnnexTransactorException ex){
										// A failed attachment delete is passed to
										// ISystem.catchException and the loop continues, so one
										// bad attachment does not stop the cascade or the row
										// deletes.
										ISystem.catchException(this,ex);
									}
								}
							}
						}
					}
				}
				//删除触发表记录
				SimpleBean foreignBean = new SimpleBeanImpl();
				// The child delete is keyed by the foreign column's form name holding the parent
				// key, so it targets every child row that points at this parent.
				foreignBean.getResource().put(foreignColumn.getFormName(), keyValue);
				try{
					// This helper is called with a plain SimpleBean and the child table; the
					// cascade itself does not recurse into the child tables' own hook tables.
					bwutil.manualDelete(foreignTable, foreignBean, conn);
				}catch(ProcessorException ex){
					throw new ISystemException(new StringBuilder()
							.append("uprooted delete foreign-table(")
							.append(foreignTable.getName()).append(") error.").toString(), ex);
				}
			}
		}
		//删除主表记录
		try{
			BaseworkUtil bwutil = new BaseworkUtil();
			// The parent row is deleted last, after all non-ignored child rows, so no child
			// deleted here still refers to it; any failure is wrapped with the table name and the
			// connection is left for the caller to roll back.
			bwutil.manualDelete1(primaryBean, conn);
		}catch(Exception ex){
			throw new ISystemException(new StringBuilder()
					.append("uprooted delete table(")
					.append(table.getName()).append(") error.").toString(), ex);
		}
	}
}
