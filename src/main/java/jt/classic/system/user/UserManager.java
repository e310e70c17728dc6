/*
 * Builds and maintains user records stored in ISYS_USER, running parameterized SQL through the
 * trimmerI and trimmer helpers inherited from SimpleManager on its conn. getUserById is the
 * central step: it reads the user row, adds a type label, the user's department memberships
 * (resolved through GroupManager) and role ids (resolved through RoleManager), then hands the
 * whole map to IUserImpl.reload. The lookups by login id, employee number, credentials, rating or
 * department first find matching ids, then call getUserById once per id, so each returned user
 * costs several further queries. The remaining methods update or delete user and membership rows,
 * and static helpers build a guest user, flag group scripts for refresh and quote id lists for
 * SQL.
 */
package jt.classic.system.user;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.GroupMapScript;
import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.role.RoleManager;
import jt.classic.system.user.impl.IUserImpl;
import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;
import jt.classic.system.wordbook.XWordbookQuery;

import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.EncryptTool;
import org.limp.mine.StringTool;

/**
 * user-manager
 */
public final class UserManager extends SimpleManager {

	/**
	 *  The guest user's id.
	 */
	public static final String GUEST_USER_ID = "-1";
	
	/**
	 * The guest user's log-id.
	 */
	public static final String GUEST_USER_LOGID = "";
	
	/**
	 * @param conn 
	 */
	public UserManager(Connection conn) {
		// Stores the connection in SimpleManager; the GroupManager and RoleManager instances
		// created later share this same conn.
		super(conn);
	}

	public UserManager() {
		super();
	}
	
	/**
	 * @param id
	 * @return  ISYS_USER.ID == id's record or null
	 */
	public IUser getUserById(String id) {
		String sql = "SELECT * FROM ISYS_USER WHERE ID = ?";
		// This one DataItemList is reused for three queries: its first value, id, also binds the
		// first ? of the role query, so every later value must be appended in the same order as
		// its placeholder.
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		
		if(info == null) {
			return null;
		}
		// UTYPELABEL holds the wordbook name for the type code, or an empty string when the code
		// is unknown; if the 'user-type' wordbook itself is absent, the key is not set at all.
		String type = (String)info.get("UTYPE");
		XWordbookMain wbmain = XWordbookMain.getInstance();
		XWordbookQuery query = wbmain.getWordbookQuery("user-type");
		if(query != null) {
			XWordbook wb = query.query(type);
			info.put("UTYPELABEL", wb != null ? wb.getName() : "");
		}

		// Read now because the second role-query placeholder needs the user's own RATING, before
		// the variable is reused for group ratings.
		String rating = (String)info.get("RATING");

		sql = "SELECT ISYS_DEPT_USER.* FROM ISYS_DEPT_USER WHERE USER_ID = ?";
		List groups = trimmerI.searchMultiData(sql, dil);
		
		Map partmap = new HashMap();							//所有可以兼职的部门MAP
		
		if(!groups.isEmpty()) {
			GroupManager groupManager = new GroupManager(conn);
			
			for(int i = 0; i<groups.size(); i++) {
				Map temp = (Map)groups.get(i);
				String gid = (String)temp.get("DEPT_ID");
				String parttime = (String)temp.get("PARTTIME");
				
				// Only memberships whose PARTTIME is the string "1" enter PARTMAP, keyed by
				// DEPT_ID with the raw row as value; every membership, part-time or not, still
				// goes into GROUPS.
				if(parttime.equals("1")) {	//填统所有兼职部门
					partmap.put(gid, temp);
				}

				IGroup group = groupManager.getGroupById(gid);
				Object[] gp = new Object[]{group, parttime};
				// Each row map is replaced in place by an {IGroup, parttime string} pair, which is
				// the shape the role loop below casts back out of GROUPS.
				groups.set(i, gp);
			}
			
			// NOWHERE is "0" when the user has at least one department and "1" when none was
			// found.
			info.put("NOWHERE", "0");
			info.put("GROUPS", groups);
			
		} else {
			info.put("NOWHERE", "1");
		}
		info.put("PARTMAP", partmap);
		
		
		// The first two union branches add roles assigned directly to this user, plus roles with
		// RV = 0 whose RVRATING equals the user's rating.
		StringBuffer sqlbuffer = new StringBuffer("SELECT ROLE_ID FROM ISYS_ROLE_OBJ " +
													"WHERE OBJ_ID = ? AND OBJ_TYPE = 'user'");
		sqlbuffer.append(" UNION SELECT ID AS ROLE_ID FROM ISYS_ROLE " +
												"WHERE RV = 0 AND RVRATING = ? ");
		dil.set(rating);
		
		// GROUPS is null when the user has no department, so only the two branches above are
		// queried.
		groups = (List)info.get("GROUPS");
		
		if(groups != null && !groups.isEmpty()) {							//跟随某(多个)个部门的权限
			String ids = "";
			rating = "";
			String whs = "";
			for(int i = 0; i<groups.size(); i++) {
				Object[] gp = (Object[])groups.get(i);
				IGroup group = (IGroup)gp[0];
				// Collects every group's iflumeid joined with commas; for example, "1,5" and "7"
				// give "1,5,7," which becomes "1,5,7" once the trailing comma is cut below.
				ids += (group.iflumeid(",") + ",");
				rating += (group.irating() + ",");
			}

			ids = ids.substring(0, ids.length() - 1);
			// With several ids, each one is bound separately and gets its own placeholder, so
			// "1,5,7" yields "?,?,?" and appends 1, 5 and 7 to the list.
			if(ids.indexOf(",") > -1) {
				String[] tempids = ids.split(",");
				ids = "";

				for(int i = 0; i<tempids.length; i++) {
					dil.set(tempids[i]);
					if(i == tempids.length - 1) {
						whs += "?";	
					} else {
						whs += "?,";
					}
				}
			} else {
				dil.set(ids);
				whs += "?";
			}

			// Adds inherited roles: roles bound as 'group' to any id in those flume chains, but
			// only where the role has ACCEDE = 1.
			sqlbuffer.append(" UNION SELECT ISYS_ROLE_OBJ.ROLE_ID FROM ISYS_ROLE_OBJ, ISYS_ROLE " +
							"WHERE ISYS_ROLE.ID = ISYS_ROLE_OBJ.ROLE_ID AND " +
							"ISYS_ROLE_OBJ.OBJ_ID IN (" + whs + ") AND " +
							"ISYS_ROLE_OBJ.OBJ_TYPE = 'group' AND ISYS_ROLE.ACCEDE = 1");

			// A second placeholder list with one ? per direct group id, so roles bound to the
			// user's own departments count whether or not ACCEDE is set.
			String whsIn = "";
			for(int i = 0; i<groups.size(); i++) {
				Object[] gp = (Object[])groups.get(i);
				IGroup group = (IGroup)gp[0];
				dil.set(group.id());
				if(i == 0) {
					whsIn += "?";
				} else {
					whsIn += ",?";
				}

			}

			sqlbuffer.append(" UNION SELECT ROLE_ID FROM ISYS_ROLE_OBJ WHERE OBJ_ID IN (" + whsIn +")" +
							" AND OBJ_TYPE = 'group'");
			
		}
		
		sql = "SELECT ROLE_ID FROM (" + sqlbuffer.toString() + ") A GROUP BY ROLE_ID";
		
		// The branches are joined with UNION, not UNION ALL, so a role reached by several branches
		// yields one ROLE_ID row and is loaded once.
		List roles = trimmerI.searchMultiData(sqlbuffer.toString(), dil);
		if(!roles.isEmpty()) {
			RoleManager manager = new RoleManager(conn);
			for(int i = 0; i<roles.size(); i++) {
				Map temp = (Map)roles.get(i);
				// ROLE_ID is read through toString instead of a cast, so any value type the driver
				// returns for it works.
				String rid = temp.get("ROLE_ID").toString();
				IRole role = manager.getRoleById(rid);
				
				// The list is overwritten in place, so ROLES ends up holding IRole objects rather
				// than row maps.
				roles.set(i, role);
			}
		}
		info.put("ROLES", roles);
		
		IUser user = new IUserImpl();
		user.reload(info);
		return user;
	}
	
	/**
	 * @param logid
	 * @return  ISYS_USER.LOGID == logid's record or null
	 */
	public IUser getUserByLogID(String logid) {
		// Takes two queries: this one only resolves the id, and getUserById then loads the full
		// record; null when no row matches.
		String sql = "SELECT * FROM ISYS_USER WHERE LOGID = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(logid);
		Map info = trimmerI.searchSingleData(sql, dil);
		
		if(info == null) {
			return null;
		}
		String id = (String)info.get("ID");
		return getUserById(id);
	}
	
	/**
	 * @param number
	 * @return ISYS_USER.EMPLOYEENUMBER == number's record or null
	 */
	public IUser getUserByNumber(String number) {
		// Same two-step lookup as getUserByLogID, keyed on EMPLOYEENUMBER.
		String sql = "SELECT * FROM ISYS_USER WHERE EMPLOYEENUMBER = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(number);
		Map info = trimmerI.searchSingleData(sql, dil);
		
		if(info == null) {
			return null;
		}
		String id = (String)info.get("ID");
		return getUserById(id);
	}

	/**
	 * @param logid 
	 * @return with the same logid or not
	 */
	public boolean duplicateLogID(String logid) {
		// Exact match on LOGID; a true result means the login id is already in use.
		String sql = "SELECT * FROM ISYS_USER WHERE LOGID = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(logid);
		return trimmerI.haveMoreData(sql, dil);
	}
	
	/**
	 * @param id : the user's id.
	 */
	public void resetpwd(String id) {
		// Stores a fixed default password, encrypted with the same EncryptTool.encryptString that
		// logcheck and unlockcheck apply to typed passwords, so the stored and typed forms compare
		// equal.
		String encryptPwd = EncryptTool.encryptString("000000");
		
		String sql = "UPDATE ISYS_USER SET PASSWORD = ? WHERE ID = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(encryptPwd);
		dil.set(id);
		
		trimmerI.execute(sql, dil);
	}
	
	/**
	 * 禁用用户
	 * @param id : the user's id.
	 */
	public void disabled(String id) {
		// FLAG -1 is the value logcheck excludes, so a disabled user can no longer log in.
		String sql = "UPDATE ISYS_USER SET FLAG = -1 WHERE ID = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		
		trimmerI.execute(sql, dil);
	}
	
	/**
	 * 启用用户
	 * @param id : the user's id.
	 */
	public void abled(String id) {
		// Setting FLAG to 0 lets logcheck match the user again.
		String sql = "UPDATE ISYS_USER SET FLAG = 0 WHERE ID = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		
		trimmerI.execute(sql, dil);
	}
	
	/**
	 * 删除设置
	 * @param id : the user's id.
	 * @throws ISystemException
	 */
	public void delete(String id) throws ISystemException {
		// Four statements separated by ';' run as one batch, each needing only the user id; the
		// ISYS_PURVIEW rows are those whose ROLE_ID equals the user id with ROLE_TYPE 'user'.
		StringBuffer sql = new StringBuffer("DELETE FROM ISYS_USER WHERE ID = ?");
		sql.append(";DELETE FROM ISYS_DEPT_USER WHERE USER_ID = ?");
		sql.append(";DELETE FROM ISYS_ROLE_OBJ WHERE OBJ_ID = ? AND OBJ_TYPE = 'user'");
		sql.append(";DELETE FROM ISYS_PURVIEW WHERE ROLE_ID = ? AND ROLE_TYPE = 'user'");
		
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		
		// One parameter list per statement, so the same id list is added four times, once for each
		// statement in order.
		List list = new ArrayList();
		list.add(dil);
		list.add(dil);
		list.add(dil);
		list.add(dil);
		if(!trimmerI.executeBatch(sql.toString(), list)) {
			throw new ISystemException("delete user['" + id + "'] error.");
		}
	}
	
	/**
	 * 为指定组设置一个用户
	 * @param uid : the user's id
	 * @param gid : the group's id
	 * @param parttime : the gid group user parttime flag
	 */
	public void setUserInGroup(final String uid, final String gid, int parttime) {
		
		// An empty user or group id makes the call do nothing.
		if(uid.equals("") || gid.equals("")) {
			return;
		}
		String sql = "INSERT INTO ISYS_DEPT_USER (DEPT_ID,USER_ID,PARTTIME) VALUES (?, ?, ?)";

		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(gid);
		dil.set(uid);
		dil.set(parttime);
		trimmerI.execute(sql, dil);
	}
		
	/**
	 * 删去一个用户和一个部门之间的关联
	 * @param uid : the user's id
	 */
	public void removeUserInGroup(String uid, String groupId) {
		// The first statement always removes every non-part-time membership of the user, whatever
		// groupId is.
		String sql = "DELETE FROM ISYS_DEPT_USER WHERE USER_ID = ? AND PARTTIME = 0";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(uid);
		List list = new ArrayList();
		list.add(dil);
		
		// When a group id is given, a second statement also removes that one membership, even if
		// it is part-time.
		if(!StringTool.checkString(groupId).equals("")) {
			sql += ";DELETE FROM ISYS_DEPT_USER WHERE USER_ID = ? AND DEPT_ID = ?";
			DataTrimmerI.DataItemList dil1 = trimmerI.createDIL();
			dil1.set(uid);dil1.set(groupId);
			list.add(dil1);
		} 
		
		trimmerI.executeBatch(sql, list);
	}
	
	/**
	 * @return boolean - whether the admin's record has been added ?
	 */
	public boolean initAdmin() {
		boolean rnt = false;
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		// The bean is saved against this registered ISYS_USER table definition.
		Table table = center.findTable("ISYS_USER");
		
		//初始化管理员密码
		String encryptPwd = EncryptTool.encryptString("888888");
		
		SimpleBean simple = new SimpleBeanImpl();
		// Builds the admin row with login id 'admin' and flag "1"; hasAdmin checks for the same
		// login id.
		simple.getResource().put("uname", "系统管理员");
		simple.getResource().put("logid", "admin");
		simple.getResource().put("pwd", encryptPwd);
		simple.getResource().put("job", "系统管理员");
		simple.getResource().put("flag", "1");
		
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		try {
			// rnt becomes true only when doSave returns without throwing.
			singleProcessor.doSave(simple, table);
			
			rnt = true;
		} catch(Exception ex) {
			try {
				// The method returns false whether or not the rollback succeeds.
				conn.rollback();
			} catch(Exception ex1) {
				ISystem.catchException(this, ex1);
			}
			ISystem.catchException(this, ex);
		}
		return rnt;
	}
		
	/**
	 * @return whether an 'admin' user exists
	 */
	public boolean hasAdmin() {
		// Uses the parameterless trimmer because the login id is a literal.
		String sql = "SELECT ID FROM ISYS_USER WHERE LOGID = 'admin'";
		return trimmer.haveMoreData(sql);
	}

	/**
	 * @param logid - 登录账号
	 * @param pwd - 登录密码
	 * @return ISYS_USER.LOGID == logid AND ISYS_USER.PASSWORD == pwd's record or null
	 */
	public IUser logcheck(String logid, String pwd) {
		
		// The typed password is encrypted first and compared with the stored encrypted value; FLAG
		// <> -1 makes disabled users return null.
		String encryptPwd = EncryptTool.encryptString(pwd);
		
		String sql = "SELECT ID FROM ISYS_USER WHERE LOGID = ? AND PASSWORD = ? AND FLAG <> -1";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(logid);
		dil.set(encryptPwd);
		Map info = trimmerI.searchSingleData(sql, dil);
		
		IUser user = null;
		if(info != null) {
			String id = (String)info.get("ID");
			user = getUserById(id);
		}
		
		return user;
	}
	
	/**
	 * @param logid - 登录账号
	 * @param pwd - 登录密码
	 * @return whether a record with ISYS_USER.LOGID == logid AND ISYS_USER.PASSWORD == pwd exists
	 */
	public boolean unlockcheck(String logid, String pwd) {
		
		String encryptPwd = EncryptTool.encryptString(pwd);
		
		// No FLAG condition here, so the credentials of a disabled user still pass.
		String sql = "SELECT ID FROM ISYS_USER WHERE LOGID = ? AND PASSWORD = ?";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(logid);
		dil.set(encryptPwd);
		return trimmerI.haveMoreData(sql, dil);
	}
	
	/**
	 * 获取指定RATING的所有部门所包含的用户
	 * @param rating - 部门级别
	 * @return List<IUser> - 用户集合(<b>IUser</b>)
	 */
	public List<IUser> getUserByRating(int rating) {
		// Filters on the membership's PARTRATING, not on the department itself; a user with
		// several matching memberships appears once per membership, in DISPORDER order.
		String sql = "SELECT USER_ID FROM ISYS_DEPT_USER " +
						"WHERE ISYS_DEPT_USER.PARTRATING = ? ORDER BY ISYS_DEPT_USER.DISPORDER";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(rating);
		List list = trimmerI.searchMultiData(sql, dil);
		for(int i = 0; i<list.size(); i++) {
			String id = (String)((Map)list.get(i)).get("USER_ID");
			IUser user = getUserById(id);
			list.set(i, user);
		}
		
		return list;
	}
	
	/**
	 * 获取指定组，指定RATING的下级用户
	 * @param groupid - 上级组ID
	 * @param rating - 部门级别
	 * @return List<IUser> - 用户集合(<b>IUser</b>)
	 */
	public List getUserByRating(String groupid, int rating) {
		// Because PARTRATING <> 0 is also required, a rating of 0 always returns an empty list.
		String sql = "SELECT USER_ID FROM ISYS_DEPT_USER " +
				"WHERE PARTRATING = ? AND DEPT_ID = ? AND ISYS_DEPT_USER.PARTRATING <> 0 " +
					"ORDER BY ISYS_DEPT_USER.DISPORDER";
		DataTrimmerI.DataItemList dil = trimmerI.createDIL();
		dil.set(rating);
		dil.set(groupid);
		List list = trimmerI.searchMultiData(sql, dil);
		for(int i = 0; i<list.size(); i++) {
			String id = (String)((Map)list.get(i)).get("USER_ID");
			IUser user = getUserById(id);
			list.set(i, user);
		}
		
		return list;
	}
	
	/**
	 * 获取用户所在各组中，PARTRATING小于等于（<=）指定RATING的用户
	 * @param _user - 用户
	 * @param rating - 部门级别
	 * @return List(<List>) - 每组一个集合，元素为{IUser, 组ID}
	 */
	public List getUserByRating1(IUser _user, final int rating) {
		
		// For each group returned by getAllGroupAboutUser, collects members whose PARTRATING is at
		// most rating as {IUser, groupId} pairs; groups with no match are left out, and both
		// branches below run the same query and filter.
		GroupManager gmanager = new GroupManager(this.conn); 
		List groups = gmanager.getAllGroupAboutUser(_user);
		List l = new ArrayList();
		Map map = new HashMap();
		if(!groups.isEmpty()) {
			String sql = null;
			for(int i = 0; i<groups.size(); i++) {
				IGroup g = (IGroup)groups.get(i);
				
				if(g.irating() == 1) {
					List result = new ArrayList();
					sql = "SELECT USER_ID,PARTRATING FROM ISYS_DEPT_USER,ISYS_DEPARTMENT " +
					"WHERE ISYS_DEPT_USER.DEPT_ID = ISYS_DEPARTMENT.ID AND ISYS_DEPARTMENT.ID = ? " +
						"ORDER BY ISYS_DEPT_USER.DISPORDER";
					DataTrimmerI.DataItemList dil = this.trimmerI.createDIL();
					dil.set(g.id());
					List list = this.trimmerI.searchMultiData(sql.toString(), dil);
					for(int j = 0 ; j<list.size(); j++) {
						Map t = (Map)list.get(j);
						t.put("GROUPID", g.id());
						String uid = (String)t.get("USER_ID");
						String rting = (String)t.get("PARTRATING");
						// PARTRATING arrives as a string and is parsed here; for rating 2, members
						// with 1 and 2 are kept and a member with 3 is dropped.
						int _rt = Integer.parseInt(rting);
						if(_rt <= rating) {
							result.add(t);
							map.put(uid, uid);
						}
					}
					
					for(int k = 0; k<result.size(); k++) {
						String id = (String)((Map)result.get(k)).get("USER_ID");
						String groupid = (String)((Map)result.get(k)).get("GROUPID");			//组ID
						IUser user = this.getUserById(id);
						result.set(k, new Object[]{user, groupid});
					} 
					if(!result.isEmpty()) {
						l.add(result);
					}
				} else {
					List result = new ArrayList();
					sql = "SELECT USER_ID,PARTRATING FROM ISYS_DEPT_USER,ISYS_DEPARTMENT " +
					"WHERE ISYS_DEPT_USER.DEPT_ID = ISYS_DEPARTMENT.ID AND ISYS_DEPARTMENT.ID = ? " +
						"ORDER BY ISYS_DEPT_USER.DISPORDER";
					DataTrimmerI.DataItemList dil = this.trimmerI.createDIL();
					dil.set(g.id());
					List list = this.trimmerI.searchMultiData(sql.toString(), dil);
					for(int j = 0 ; j<list.size(); j++) {
						Map t = (Map)list.get(j);
						t.put("GROUPID", g.id());
						String uid = (String)t.get("USER_ID");
						String rting = (String)t.get("PARTRATING");
						int _rt = Integer.parseInt(rting);
						if(_rt <= rating) {
							result.add(t);
							map.put(uid, uid);
						}
					}
					
					for(int k = 0; k<result.size(); k++) {
						String id = (String)((Map)result.get(k)).get("USER_ID");
						String groupid = (String)((Map)result.get(k)).get("GROUPID");			//组ID
						IUser user = this.getUserById(id);
						result.set(k, new Object[]{user, groupid});
					} 
					if(!result.isEmpty()) {
						l.add(result);
					}
				}
			}
			return l;
		}
		
		return l;
	}
	
	/**
	 * 获取所有用户
	 * @return List<IUser> - 包含所有逻辑用户
	 */
	public List getAllUser() {
		// Ids come back ordered by NAME, and each one is replaced by a full getUserById load.
		String sql = "SELECT ID FROM ISYS_USER ORDER BY NAME ASC";
		List list = trimmer.searchMultiData(sql);
		for(int i = 0; i<list.size(); i++) {
			Map temp = (Map)list.get(i);
			String id = (String)temp.get("ID");
			IUser user = getUserById(id);
			list.set(i, user);
		}
		
		return list;
	}
	
	/**
	 * @return getUserTotalCount
	 */
	public int getUserTotalCount() {
		// The 'admin' login is left out of the count; the result is 0 when no row is returned.
		String sql = "SELECT COUNT(ID) AS TL FROM ISYS_USER WHERE LOGID <> 'admin'";
		Map info = trimmer.searchSingleData(sql);
		int size = 0;
		
		if(info != null) {
			size = Integer.parseInt((String)info.get("TL"));
		}
		return size;
	}
	
	
	/**
	 * @param user
	 */
	public static synchronized void updateUserGroupScript(IUser user) {
		// Static and synchronized on the class; does nothing when the user has no groups, and
		// otherwise marks each group for refresh in the shared GroupMapScript.
		List list = user.iallgroup();
		if(list == null || list.isEmpty()) {
			return;
		}
		
		GroupMapScript gms = GroupMapScript.getInstance();
		for(int i = 0; i<list.size(); i++) {
			IGroup group = (IGroup)list.get(i);
			//send update-signal to GroupMapScript.
			gms.setUpdate(group.id());
		}
	}
	
	/**
	 * 将flume-id转换成数据库可识别并查询的字符串
	 * @param flumeid
	 * @return String
	 */
	public static String iallgroupflumeid(String flumeid) {
		// Quotes each non-empty id: "3,,7" gives "'3','7'" and "" gives "", while "," splits to an
		// empty array and yields "'-1'".
		String[] temp = flumeid.split(",");
		String strids = "";
		
		if(temp != null && temp.length > 0) {
			for(int i = 0; i<temp.length; i++) {			
				if(!temp[i].equals("")) {
					strids += "'" + temp[i] + "',";
				}
			}
			if(!strids.equals("")) {
				strids = strids.substring(0, strids.length() - 1);
			}
		} else {					//如果没有flumeid值
			strids = "'-1'";
		}
		
		return strids;
	}
	
	/**
	 * 创建Guest-User
	 * @return
	 */
	public static IUser createGuestUser() {
		// Built without any query: the pair {temp group, "0"} mirrors the GROUPS shape of
		// getUserById, with one temporary role; NOWHERE and PARTMAP are not set.
		IUser user = new IUserImpl();
		Map info = new HashMap();
		info.put("ID", GUEST_USER_ID);
		info.put("LOGID", GUEST_USER_LOGID);
		info.put("NAME", "浏览用户");
		
		IGroup group = GroupManager.getTempGroup();
		Object[] gp = new Object[]{group, "0"};
		List groups = new ArrayList();
		groups.add(gp);
		info.put("GROUPS", groups);
		
		IRole role = RoleManager.createTempRole();
		List roles = new ArrayList();
		roles.add(role);
		info.put("ROLES", roles);
		
		user.reload(info);
		return user;
	}
	
	/**
	 * 获取指定部门下的用户
	 * @param groupId - group.id
	 * @return List<IUser>
	 */
	public  List<IUser> getUsersInGroup(final String groupId) {
		// The join drops memberships whose user row no longer exists; a null or empty result is
		// returned unchanged.
		String sql = "SELECT ISYS_USER.ID FROM " +
						"ISYS_USER, ISYS_DEPT_USER " +
						"WHERE ISYS_USER.ID = ISYS_DEPT_USER.USER_ID AND " +
						"ISYS_DEPT_USER.DEPT_ID = ? " +
						"ORDER BY " +
						"ISYS_DEPT_USER.DISPORDER";
		DataTrimmerI.DataItemList dil = this.trimmerI.createDIL();
		dil.set(groupId);
		List list = this.trimmerI.searchMultiData(sql.toString(), dil);
		if(list == null || list.isEmpty()) {
			return list;
		}
		for(int i = 0; i<list.size(); i++) {
			Map info = (Map)list.get(i);
			String id = (String)info.get("ID");
			IUser user = this.getUserById(id);
			list.set(i, user);
		}
		return list;
	}
	
	/**
	 * 获取指定部门下的用户
	 * @param groupId - group.id
	 * @param meId - 要排除的ID
	 * @return List<IUser>
	 */
	public List<IUser> getUsersInGroupButMe(final String groupId, final String meId) {
		// Same as getUsersInGroup, except the user with id meId is excluded from the result.
		StringBuffer sql = new StringBuffer("SELECT ISYS_USER.ID FROM " +
					"ISYS_USER, ISYS_DEPT_USER " +
					"WHERE ISYS_USER.ID = ISYS_DEPT_USER.USER_ID AND " +
					"ISYS_DEPT_USER.DEPT_ID = ? AND ISYS_USER.ID <> ?");
		sql.append(" ORDER BY ");
		sql.append("ISYS_DEPT_USER.DISPORDER");
		DataTrimmerI.DataItemList dil = this.trimmerI.createDIL();
		dil.set(groupId);
		dil.set(meId);
		List list = this.trimmerI.searchMultiData(sql.toString(), dil);
		if(list == null || list.isEmpty()) {
			return list;
		}
		for(int i = 0; i<list.size(); i++) {
			Map info = (Map)list.get(i);
			String id = (String)info.get("ID");
			IUser user = this.getUserById(id);
			list.set(i, user);
		}
		return list;
	}
}
