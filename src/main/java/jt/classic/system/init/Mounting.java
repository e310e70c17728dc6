package jt.classic.system.init;

import java.util.List;

import jt.classic.system.ISystemException;

/**
 * Lifecycle of a set of Initializtion instances. The shape of argv is fixed by each
 * implementation.
 */
public interface Mounting {
	/**
	 * 挂载初始化实例
	 * @param argv
	 * @throws ISystemException
	 */
	void mount(Object argv) throws ISystemException;
	/**
	 * 重新挂载初始化实例
	 * @param argv
	 * @throws ISystemException
	 */
	void remount(Object argv) throws ISystemException;	
	/**
	 * 按类名查询Initializtion实例
	 * @param key
	 * @return
	 * @throws ISystemException
	 */
	Initializtion find(String key) throws ISystemException;
	/**
	 * 返回Initializtion列表
	 * @return
	 */
	List findAll();
	/**
	 * 卸载initializtion
	 * @param argv
	 * @throws ISystemException
	 */
	void unmount(Object argv) throws ISystemException;
}
