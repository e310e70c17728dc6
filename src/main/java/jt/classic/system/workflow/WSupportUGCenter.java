/*
 * Interface for looking up users, groups and roles of a workflow support system, and for walking
 * the group hierarchy by parent id. An implementation receives a JDBC Connection and the WSupport
 * it serves through setters, releases its resources in clean, and can return the group tree as a
 * JSON string.
 */
package jt.classic.system.workflow;

import java.sql.Connection;
import java.util.List;

import jt.classic.system.ISystemException;
import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.user.IUser;

public interface WSupportUGCenter{

	public void setConnection(Connection connection);

	/**
	 * Declared to throw ISystemException, unlike setConnection, so an implementation may refuse
	 * the support it is given.
	 */
	public void setSupport(WSupport support)throws ISystemException;

	/**
	 * 通过用户ID获取用户对象实现。
	 */
	public IUser getUserById(String id)throws ISystemException;

	/**
	 * 通过用户登录ID获取用户对象实现.
	 */
	public IUser getUserByLogid(String logid)throws ISystemException;

	/**
	 * 通过单位ID获取用户单位对象实现。
	 */
	public IGroup getGroupById(String id)throws ISystemException;

	/**
	 * 通过单位ID获取子单位列表对象实现。
	 */
	public List findChildGroup(String parentgroup_id)throws ISystemException;

	/**
	 * 获取单位下的用户列表
	 */
	public List findUserInGroup(String groupid)throws ISystemException;

	/**
	 * 判断是否存在子单位列表.
	 */
	public boolean hasChildGroup(String parentgroup_id)throws ISystemException;

	/**
	 * 通过角色id获取角色实现。
	 */
	public IRole getRoleById(String id)throws ISystemException;

	/**
	 * 通过角色key获取角色实现。
	 */
	public IRole getRoleByKey(String key)throws ISystemException;

	/**
	 * 获取角色列表
	 */
	public List getRoleList()throws ISystemException;

	/**
	 * 是否采用默认实现.
	 */
	public boolean isdefault();

	/**
	 * 数据库是否属于默认.
	 */
	public boolean datasourceIsDefault();

	/**
	 * 销毁资源.
	 */
	public void clean();
	
	/**
	 * 解析Group的树结构信息
	 */
	public String getGroupTreeJson(String basePath,String checkId)throws ISystemException;
	
}
