package jt.classic.system.dc;

import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;

import org.limp.basework.SimpleBean;

/**
 * 数据通道(Data Channel)，
 * 直接操作数据表的基础接口。
 */
public interface DataChannel {

	/**
	 * 注入目标数据表一个业务数据
	 * @param tableName 目标数据表名称
	 * @param bean 业务数据
	 * @return 注入结果
	 * @throws ISystemException
	 */
	public Map inputData(String tableName, SimpleBean bean) throws ISystemException;
	
	/**
	 * 注入目标数据表多个业务数据
	 * @param tableName 目标数据表名称
	 * @param list 业务数据集合
	 * @return 注入结果
	 * @throws ISystemException
	 */
	public List<Map> inputData(String tableName, List<SimpleBean> list) throws ISystemException;
	
	/**
	 * 从目标数据表中获取一个业务数据
	 * @param tableName 目标数据表名称
	 * @param id 业务数据表ID
	 * @return 目标数据表中的一个业务数据
	 * @throws ISystemException
	 */
	public SimpleBean outputData(String tableName, String id) throws ISystemException;
	
	/**
	 * 从目标数据表中获取所有数据
	 * @param tableName 目标数据表名称
	 * @return 目标数据表中的所有数据
	 * @throws ISystemException
	 */
	public List<SimpleBean> outputData(String tableName) throws ISystemException;
	
}
