/*
 * Answers the workflow engine's user, group and role lookups by delegating to the group, user and
 * role managers. Each manager is built on the connection returned by the inherited getConnection,
 * once per call. hasChildGroup uses the GroupCenter singleton instead, and getGroupTreeJson calls
 * the GroupMapScript singleton with no connection at all. No method here closes the connection it
 * obtains.
 */
package jt.classic.system.workflow.support;

import java.sql.Connection;
import java.util.List;

import jt.classic.system.ISystemException;
import jt.classic.system.group.GroupCenter;
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.GroupMapScript;
import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.role.RoleManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.workflow.AbstractWSupportUGCenter;
import jt.classic.system.workflow.WSupportUGCenter;

public class DefaultUGCenter extends AbstractWSupportUGCenter implements WSupportUGCenter{
	
	@Override
	public IGroup getGroupById(String id) throws ISystemException {
		// A new manager is created on every call, so nothing is cached between lookups in this
		// class.
		Connection conn = getConnection();
		GroupManager gmanager = new GroupManager(conn);
		IGroup unit = gmanager.getGroupById(id);
		return unit;
	}

	@Override
	public List findChildGroup(String id) throws ISystemException {
		Connection conn = getConnection();
		GroupManager gmanager = new GroupManager(conn);
		// The child-group list is returned exactly as the manager gives it.
		return gmanager.findChildGroup(id);
	}

	@Override
	public List findUserInGroup(String id) throws ISystemException {
		Connection conn = getConnection();
		GroupManager gmanager = new GroupManager(conn);
		List list = gmanager.findUserInGroup(id);
		return list;
	}
	
	@Override
	public boolean hasChildGroup(String id) throws ISystemException{
		// Unlike the other lookups, this one goes through the GroupCenter singleton, not a manager
		// on this connection. If that lookup returns null, the group is treated as having no
		// child groups.
		getConnection();
		GroupCenter center = GroupCenter.getInstance();
		IGroup group = center.getGroupById(id);
		return group != null && group.hasChildGroup();
	}
	
	@Override
	public IUser getUserById(String id) throws ISystemException {
		Connection conn = getConnection();
		UserManager umanager = new UserManager(conn);
		// The local variable reuses the interface name IUser, which hides the type name inside
		// this method.
		IUser IUser = umanager.getUserById(id);
		return IUser;
	}

	@Override
	public IUser getUserByLogid(String logid) throws ISystemException {
		Connection conn = getConnection();
		UserManager umanager = new UserManager(conn);
		// This looks the user up by login id, unlike getUserById, which goes through the manager's
		// getUserById.
		IUser IUser = umanager.getUserByLogID(logid);
		return IUser;
	}

	@Override
	public IRole getRoleById(String id) throws ISystemException {
		Connection conn = getConnection();
		RoleManager manager = new RoleManager(conn);
		return manager.getRoleById(id);
	}

	@Override
	public IRole getRoleByKey(String key) throws ISystemException {
		Connection conn = getConnection();
		RoleManager manager = new RoleManager(conn);
		// Roles can be fetched either by id or by key, and each goes through its own RoleManager
		// method.
		return manager.getRoleByKey(key);
	}

	@Override
	public List getRoleList() throws ISystemException {
		Connection conn = getConnection();
		RoleManager manager = new RoleManager(conn);
		// The full role list comes from the manager's getList.
		return manager.getList();
	}

	@Override
	public String getGroupTreeJson(String id, String type) {

		// No connection is taken, and id and type are passed straight through to the script
		// builder.
		return GroupMapScript.getInstance().getGroupMapScript(id, type);
	}
}
