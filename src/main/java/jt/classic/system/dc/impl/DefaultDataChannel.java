/*
 * Moves SimpleBean data into and out of tables known to TableRegisterCenter. Each method first
 * checks that the table is registered and throws ISystemException if it is not. Writes go through
 * BaseworkHandleUtil.manualSave one bean at a time. Reads borrow a connection for the table's data
 * source from SystemDataSource, query with BaseworkSelectUtil, and wrap each row map in a new
 * SimpleBeanImpl, returning the connection in a finally block.
 */
package jt.classic.system.dc.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.dc.DataChannel;
import jt.classic.system.utils.BaseworkHandleUtil;
import jt.classic.system.utils.BaseworkSelectUtil;

import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBeanImpl;

/**
 * 默认数据通道的实现
 */
public class DefaultDataChannel implements DataChannel {

	@Override
    public Map inputData(String tableName, SimpleBean bean)
            throws ISystemException {
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		if(!center.containsTable(tableName))
			throw new ISystemException(new StringBuilder("can't input data into table<").append(tableName).append(">, table is nonexistent.").toString());
		BaseworkHandleUtil handler = new BaseworkHandleUtil();
		Map resultInfo = handler.manualSave(tableName, bean);
		return resultInfo;
    }

	@Override
    public List<Map> inputData(String tableName, List<SimpleBean> list)
            throws ISystemException {
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		if(!center.containsTable(tableName))
			throw new ISystemException(new StringBuilder("can't input data into table<").append(tableName).append(">, table is nonexistent.").toString());
		List<Map> resultList = null;
		// A null or empty list returns null rather than an empty list; otherwise the results
		// follow the input order. If a save throws partway, the exception propagates and the
		// results gathered so far are not returned.
		if(list != null && !list.isEmpty()) {
			resultList = new ArrayList<Map>();
			BaseworkHandleUtil handler = new BaseworkHandleUtil();
			for (int i = 0; i < list.size(); i++) {
            	SimpleBean bean = list.get(i);
            	Map resultInfo = handler.manualSave(tableName, bean);
				resultList.add(resultInfo);
            }
		}
		return resultList;
    }

	@Override
    public SimpleBean outputData(String tableName, String id)
            throws ISystemException {
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		if(!center.containsTable(tableName))
			throw new ISystemException(new StringBuilder("can't output data from table<").append(tableName).append(">, table is nonexistent.").toString());
		Table table = center.findTable(tableName);
		Connection conn = null;
		SimpleBean bean = null;
		// Any Throwable from connecting, selecting or loading the bean, errors included, is
		// rethrown as ISystemException naming the table.
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			// The connection comes from the data source named on the registered table.
			conn = ds.getConnection(table.getDataSource());
			BaseworkSelectUtil select = new BaseworkSelectUtil(conn);
			Map resultInfo = select.selectSingleData(table, id);
			bean = new SimpleBeanImpl();
			bean.reload(resultInfo);
		} catch (Throwable ex) {
			throw new ISystemException(new StringBuilder("output data from table<").append(tableName).append("> error.").toString(), ex);
		} finally {
			// 回收连接
			SystemDataSource.closeConnection(conn);
		}
		return bean;
    }

	@Override
    public List<SimpleBean> outputData(String tableName) throws ISystemException {
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		if(!center.containsTable(tableName))
			throw new ISystemException(new StringBuilder("can't output data from table<").append(tableName).append(">, table is nonexistent.").toString());
		Table table = center.findTable(tableName);
		Connection conn = null;
		List<SimpleBean> resultList = null;
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection(table.getDataSource());
			BaseworkSelectUtil select = new BaseworkSelectUtil(conn);
			List list = select.selectMultiData(tableName, null, null);
			// A null or empty row list leaves the result null, so a table with no rows gives null,
			// not an empty list.
			if(list != null && !list.isEmpty()) {
				resultList = new ArrayList<SimpleBean>();
				for (int i = 0; i < list.size(); i++) {
	            	Map resultInfo = (Map) list.get(i);
	            	SimpleBean bean = new SimpleBeanImpl();
	            	bean.reload(resultInfo);
	            	resultList.add(bean);
	            }
			}
		} catch (Throwable ex) {
			throw new ISystemException(new StringBuilder("output data from table<").append(tableName).append("> error.").toString(), ex);
		} finally {
			// 回收连接
			SystemDataSource.closeConnection(conn);
		}
		return resultList;
    }

}
