package jt.classic.system.init;

import java.sql.Connection;

import jt.classic.system.ISystemException;

/**
 * 初始化接口
 */
public interface Initializtion{
	/**
	 * 设置连接
	 * @param conn
	 */
	void setConnection(Connection conn);
	
	/**
	 * @param request
	 */
	void setRequest(Object request);
	/**
	 * @param encoding the encoding to set
	 */
	void setEncoding(String encoding);
	/**
	 * @param path the path to set
	 */
	void setPath(String path);	
	/**
	 * 加载
	 * @throws ISystemException
	 */
	void load()throws ISystemException;
	/**
	 * 重新初始化
	 * @throws ISystemException
	 */
	void reload()throws ISystemException;
	/**
	 * 重置
	 * @throws ISystemException
	 */
	void reset()throws ISystemException;
	/**
	 * 释放资源
	 *
	 */
	void release()throws ISystemException;
}
