/*
 * Reads and writes role records in ISYS_ROLE and turns a role row into an IRole. Lookup by id or
 * key loads the row, then adds an OBJECTS array of {type, id, name} triples. When RV is "0" and
 * RVTYPE is "U", the triples come from users whose RATING equals RVRATING; when RV is "1", they
 * come from ISYS_ROLE_OBJ rows. The init methods insert three fixed roles on the inherited
 * connection and roll back if a save fails. The key "temprole" never reaches the database and
 * yields an in-memory role.
 */
package jt.classic.system.role;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.role.impl.IRoleImpl;

import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.mine.DataTrimmerI.DataItemList;

public class RoleManager extends SimpleManager{
	
	/**
	 * Values matched against the ROLEKEY column; ROLE_TEMP_KEY is answered in memory by
	 * getRoleByKey and is never queried.
	 */
	public static final String ROLE_ADMIN_KEY = "admin";
	public static final String ROLE_GROUPMANAGER_KEY = "groupadmin";
	public static final String ROLE_USER_KEY = "user";
	public static final String ROLE_TEMP_KEY = "temprole";

	public RoleManager(){
		super();
	};
	
	public RoleManager(Connection conn)
	{
		super(conn);
	}
	
	/**
	 * Removes the role's member links, its row and its purview rows of type 'role', all matched on
	 * the given id.
	 */
	public void delete(String id) throws ISystemException
	{
		StringBuffer sql = new StringBuffer("DELETE FROM ISYS_ROLE_OBJ WHERE ROLE_ID = ?");
		sql.append(";DELETE FROM ISYS_ROLE WHERE ID = ?");
		sql.append(";DELETE FROM ISYS_PURVIEW WHERE ROLE_ID = ? AND ROLE_TYPE = 'role'");
		DataItemList dil = this.trimmerI.createDIL();
		dil.set(id);
		// The same DataItemList is added once per statement in the batch, so each of the three '?'
		// placeholders is bound to id.
		List list = new ArrayList();
		list.add(dil);
		list.add(dil);
		list.add(dil);
		// Member links and purview rows of type 'role' are removed in the same batch as the
		// role row. A false result is turned into an exception.
		boolean result = this.trimmerI.executeBatch(sql.toString(),list);
		if(!result) throw new ISystemException("delete role '" + id + "' error.");
	}
	
	public List getList()
	{
		// Returns raw row maps ordered by ID, without the OBJECTS array that the single-role
		// lookups add.
		String sql = "SELECT * FROM ISYS_ROLE ORDER BY ID ASC";
		List list = this.trimmer.searchMultiData(sql);
		return list;
	}
	
	/**
	 * Returns null when no row matches. For an RV other than "0" or "1", or RV "0" with an RVTYPE
	 * other than "U", no OBJECTS entry is added and the role's iobjects() is null.
	 */
	public IRole getRoleById(String id)
	{
		String sql = "SELECT * FROM ISYS_ROLE WHERE ID = ?";
		DataItemList dil = this.trimmerI.createDIL();
		dil.set(id);
		Map info = this.trimmerI.searchSingleData(sql,dil);
		if(info == null) return null;
		String rv = (String)info.get("RV");
		if("0".equals(rv))
		{
			String rvtype = (String)info.get("RVTYPE");
			String rvrating = (String)info.get("RVRATING");
			if("U".equals(rvtype))
			{
				// Each user whose RATING equals the role's RVRATING becomes a member: with
				// RVRATING "3" and two users rated 3, OBJECTS holds two {"user", id, name}
				// triples.
				sql = "SELECT ID, NAME FROM ISYS_USER WHERE RATING = ?";
				DataItemList dil1 = this.trimmerI.createDIL();
				dil1.set(rvrating);
				List list = this.trimmerI.searchMultiData(sql,dil1);
				Object[] objs = new Object[list.size()];
				if(list != null && !list.isEmpty())
				{
					for(int i = 0 ; i < list.size() ; i++)
					{
						Map temp = (Map)list.get(i);
						String userId = (String)temp.get("ID");
						String userName = (String)temp.get("NAME");
						objs[i] = new Object[]{"user",userId,userName};
					}
				}
				info.put("OBJECTS",objs);
			}
		}
		else if("1".equals(rv))
		{
			// Reuses dil, which still holds the role id bound for the first query.
			sql = "SELECT * FROM ISYS_ROLE_OBJ WHERE ROLE_ID = ?";
			List list = this.trimmerI.searchMultiData(sql,dil);
			Object[] objs = new Object[list.size()];
			for(int i = 0; i < list.size(); i++)
			{
				Map temp = (Map)list.get(i);
				String oid = (String)temp.get("OBJ_ID");
				String otype = (String)temp.get("OBJ_TYPE");
				String oname = (String)temp.get("OBJ_NAME");
				objs[i] = new Object[]{otype,oid,oname};
			}
			info.put("OBJECTS",objs);
		}
		// reload copies the fields it needs out of info, including the OBJECTS array built above.
		IRole role = new IRoleImpl();
		role.reload(info);
		return role;
	}
	
	/**
	 * Used both as the temporary role's id and as the id of its single user member.
	 */
	public static final String ROLE_TEMP_ID = "-1";
	
	/**
	 * Builds members the same way as getRoleById, but finds the row by ROLEKEY; returns null when
	 * no row matches.
	 */
	public IRole getRoleByKey(String key)
	{
		if(ROLE_TEMP_KEY.equals(key)) return createTempRole();
		String sql = "SELECT * FROM ISYS_ROLE WHERE ROLEKEY = ?";
		DataItemList dil = this.trimmerI.createDIL();
		dil.set(key);
		Map info = this.trimmerI.searchSingleData(sql,dil);
		if(info == null) return null;
		String rv = (String)info.get("RV");
		if("0".equals(rv))
		{
			String rvtype = (String)info.get("RVTYPE");
			String rvrating = (String)info.get("RVRATING");
			if("U".equals(rvtype))
			{
				sql = "SELECT ID, NAME FROM ISYS_USER WHERE RATING = ?";
				DataItemList dil1 = this.trimmerI.createDIL();
				dil1.set(rvrating);
				List list = this.trimmerI.searchMultiData(sql,dil1);
				Object[] objs = new Object[list.size()];
				if(list != null && !list.isEmpty())
				{
					for(int i = 0 ; i < list.size() ; i++)
					{
						Map temp = (Map)list.get(i);
						String userId = (String)temp.get("ID");
						String userName = (String)temp.get("NAME");
						objs[i] = new Object[]{"user",userId,userName};
					}
				}
				info.put("OBJECTS",objs);
			}
		}
		else if("1".equals(rv))
		{
			// The lookup was by key, so the row's own ID must be read back to query ISYS_ROLE_OBJ
			// by ROLE_ID.
			String id = (String)info.get("ID");
			sql = "SELECT * FROM ISYS_ROLE_OBJ WHERE ROLE_ID = ?";
			DataItemList dil1 = this.trimmerI.createDIL();
			dil1.set(id);
			List list = this.trimmerI.searchMultiData(sql,dil1);
			Object[] objs = new Object[list.size()];
			for(int i = 0; i < list.size(); i++)
			{
				Map temp = (Map)list.get(i);
				String oid = (String)temp.get("OBJ_ID");
				String otype = (String)temp.get("OBJ_TYPE");
				String oname = (String)temp.get("OBJ_NAME");
				objs[i] = new Object[]{otype,oid,oname};
			}
			info.put("OBJECTS",objs);
		}
		IRole role = new IRoleImpl();
		role.reload(info);
		return role;
	}
	
	/**
	 * True when the trimmer reports a row with this ROLEKEY; the temporary key is not
	 * special-cased here, unlike getRoleByKey.
	 */
	public boolean containsRoleKey(String key)
	{
		String sql = "SELECT ID FROM ISYS_ROLE WHERE ROLEKEY = ?";
		DataItemList dil = this.trimmerI.createDIL();
		dil.set(key);
		return this.trimmerI.haveMoreData(sql,dil);
	}

	/**
	 * Saves one record through the Table registered as ISYS_ROLE with key "admin". Returns true on
	 * success; on failure it rolls back conn, reports the error through ISystem.catchException and
	 * returns false.
	 */
	public boolean initAdminRole() {
		boolean rnt = false;
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table table = center.findTable("ISYS_ROLE");
		SimpleBean simple = new SimpleBeanImpl();
		simple.getResource().put("rname", "系统管理员");
		simple.getResource().put("rmemo", "具有系统管理权限的角色定义");
		simple.getResource().put("rrv", "1");
		simple.getResource().put("rrvtype", "");
		simple.getResource().put("rrvrating", "0");
		simple.getResource().put("rkey", ROLE_ADMIN_KEY);
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		try
		{
			singleProcessor.doSave(simple, table);
			rnt = true;
		}
		catch (Exception ex)
		{
			// Rollback undoes any uncommitted work on conn from the failed save; a rollback
			// failure is reported on its own, and the original error is still reported after it.
			try
			{
				conn.rollback();
			}
			catch (Exception ex1)
			{
				ISystem.catchException(this, ex1);
			}
			ISystem.catchException(this, ex);
		}
		return rnt;
	}
	
	/**
	 * Same steps as initAdminRole, storing key "user" with its own name and memo.
	 */
	public boolean initUserRole() {
		boolean rnt = false;
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table table = center.findTable("ISYS_ROLE");
		SimpleBean simple = new SimpleBeanImpl();
		simple.getResource().put("rname", "普通用户");
		simple.getResource().put("rmemo", "普通用户");
		simple.getResource().put("rrv", "1");
		simple.getResource().put("rrvtype", "");
		simple.getResource().put("rrvrating", "0");
		simple.getResource().put("rkey", ROLE_USER_KEY);
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		try
		{
			singleProcessor.doSave(simple, table);
			rnt = true;
		}
		catch (Exception ex)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception ex1)
			{
				ISystem.catchException(this, ex1);
			}
			ISystem.catchException(this, ex);
		}
		return rnt;
	}
	
	/**
	 * Same steps as initAdminRole, storing key "groupadmin" with its own name and memo.
	 */
	public boolean initGroupAdminRole() {
		boolean rnt = false;
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		Table table = center.findTable("ISYS_ROLE");
		SimpleBean simple = new SimpleBeanImpl();
		simple.getResource().put("rname", "组管理员");
		simple.getResource().put("rmemo", "会话用户所属组管理者");
		simple.getResource().put("rrv", "1");
		simple.getResource().put("rrvtype", "");
		simple.getResource().put("rrvrating", "0");
		simple.getResource().put("rkey", ROLE_GROUPMANAGER_KEY);
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		try
		{
			singleProcessor.doSave(simple, table);
			rnt = true;
		}
		catch (Exception ex)
		{
			try
			{
				conn.rollback();
			}
			catch (Exception ex1)
			{
				ISystem.catchException(this, ex1);
			}
			ISystem.catchException(this, ex);
		}
		return rnt;
	}
	
	/**
	 * Built without a database. RV "0" makes ireal() false, ACCEDE "1" makes iaccede() true,
	 * RVRATING "0" parses to 0, and OBJECTS holds one user triple with id "-1" and one group
	 * triple with id "temp".
	 */
	public static IRole createTempRole()
	{
		IRole role = new IRoleImpl();
		Object[] objs = new Object[2];
		objs[0] = new Object[] {"user", ROLE_TEMP_ID, "浏览用户"};
		objs[1] = new Object[] {"group", "temp", "临时组"};
		Map info = new HashMap();
		info.put("ID", ROLE_TEMP_ID);
		info.put("NAME", "临时角色");
		info.put("MEMO", "临时角色");
		info.put("RV", "0");
		info.put("RVTYPE", "");
		info.put("RVRATING", "0");
		info.put("OBJECTS", objs);
		info.put("ROLEKEY", ROLE_TEMP_KEY);
		info.put("ACCEDE", "1");
		role.reload(info);
		return role;
	}

}
