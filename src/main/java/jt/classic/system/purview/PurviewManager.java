package jt.classic.system.purview;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import jt.classic.system.AbstractSimpleManager;
import jt.classic.system.ISystemException;
import jt.classic.system.group.IGroup;
import jt.classic.system.role.IRole;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;

import org.limp.basework.SimpleBean;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.StringTool;

/**
 * 权限管理数据访问层
 */
public class PurviewManager extends AbstractSimpleManager
{
	/**
	 * 构造函数
	 */
	public PurviewManager()
	{
		super();
	}
	
	/**
	 * 构造函数
	 * @param conn 数据库连接
	 */
	public PurviewManager(Connection conn)
	{
		super(conn);
	}


	/**
	 * 获取指定对象的指定类型的角色的权限数据集合
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param type 角色类型	
	 * @return Map 以角色id为key
	 */
	public Map purviewMap(String oid, String otype, String type)
	{
		String sql = "SELECT * FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ? AND ROLE_TYPE = ?";
		Map map = trimmerI.searchSymmetricalMap(sql, "ROLE_ID", new Object[] {oid, otype, type});
		return map;
	}

	/**
	 * 获取指定对象指定类型的权限列表，如果类型为空则获取全部
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param purviewType 角色类型
	 * @return List 元素类型Map
	 */
	public List purviewList(String oid, String otype, String purviewType)
	{
		String sql = "SELECT * FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ?";
		if (!StringTool.checkString(purviewType).equals("")) return trimmerI.searchMultiData(sql + " AND ROLE_TYPE = ?", new Object[] {oid, otype, purviewType});
		return trimmerI.searchMultiData(sql, new Object[] {oid, otype});
	}

	/**
	 * 删除指定表的指定对象的所用权限
	 * 
	 * @param oid 对象id
	 * @param otable 数据表
	 */	
	public void removeTPurview(String oid, String otable)
	{
		String sql = "DELETE FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TABLE = ?";
		trimmerI.execute(sql, new Object[] {oid, otable});
	}

	/**
	 * 删除指定对象的所有权限
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param otable 对象所在表名
	 */
	public void removePurview(String oid, String otype, String otable)
	{
		String sql = "DELETE FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ? AND OBJ_TABLE = ?";
		trimmerI.execute(sql, new Object[] {oid, otype, otable});
	}

	/**
	 * 删除指定对象的所有权限
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 */
	public void removePurview(String oid, String otype)
	{
		String sql = "DELETE FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ?";
		trimmerI.execute(sql, new Object[] {oid, otype});
	}

	/**
	 * 获取指定id的对象，当前角色信息的权限
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息对象
	 * @return 最大的权限值，无权限记录时返回-2
	 */
	public int purview(String oid, String otype, IUser user)
	{
		StringBuffer tempSql = new StringBuffer(" FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ?");
		tempSql.append(" AND (");
		int rnt = -2;
		// 当前角色信息所属角色集合
		List list = user.iroles();
		if (list != null && !list.isEmpty()) for (int i = 0; i < list.size(); i++)
		{
			IRole role = (IRole) list.get(i);
			tempSql.append(" (ROLE_TYPE = 'role' AND ROLE_ID = '" + role.id() + "') OR ");
		}

		// 当前角色信息所属用户组的集合
		String groupidstr = user.iallgroupflumeid(",");
		String[] groupids = groupidstr.split(",");
		if (groupids != null && groupids.length > 0) for (int i = 0; i < groupids.length; i++)
			tempSql.append("(ROLE_TYPE = 'group' AND ROLE_ID = '" + groupids[i] + "') OR ");

		// 判断user的权限状态
		tempSql.append(" (ROLE_TYPE = 'user' AND ROLE_ID = '" + user.id() + "') )");

		Map info = trimmerI.searchSingleData("SELECT *" + tempSql.toString(), new Object[] {oid, otype});
		if (info != null)
		{
			info = trimmerI.searchSingleData("SELECT MAX(PURVIEW) AS PURVIEW" + tempSql.toString(), new Object[] {oid, otype});
			rnt = Integer.parseInt((String) info.get("PURVIEW"));
		}
		return rnt;
	}

	/**
	 * 获取指定id的对象，当前角色信息的反授权权限
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息对象
	 * @return 最小的权限值，无权限记录时返回-2
	 */
	public int negative(String oid, String otype, IUser user)
	{
		StringBuffer tempSql = new StringBuffer(" FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ?");
		tempSql.append(" AND (");
		int rnt = -2;
		// 当前角色信息所属角色集合
		List list = user.iroles();
		if (list != null && !list.isEmpty()) for (int i = 0; i < list.size(); i++)
		{
			IRole role = (IRole) list.get(i);
			tempSql.append(" (ROLE_TYPE = 'role' AND ROLE_ID = '" + role.id() + "') OR ");
		}

		// 当前角色信息所属用户组的集合
		String groupidstr = user.iallgroupflumeid(",");
		String[] groupids = groupidstr.split(",");
		if (groupids != null && groupids.length > 0) for (int i = 0; i < groupids.length; i++)
			tempSql.append("(ROLE_TYPE = 'group' AND ROLE_ID = '" + groupids[i] + "') OR ");

		// 判断user的权限状态
		tempSql.append(" (ROLE_TYPE = 'user' AND ROLE_ID = '" + user.id() + "') )");

		Map info = trimmerI.searchSingleData("SELECT *" + tempSql.toString(), new Object[] {oid, otype});
		if (info != null)
		{
			info = trimmerI.searchSingleData("SELECT MIN(PURVIEW) AS PURVIEW" + tempSql.toString(), new Object[] {oid, otype});
			rnt = Integer.parseInt((String) info.get("PURVIEW"));
		}
		return rnt;
	}

	/**
	 * 判断指定id的对象是否允许不可视
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息
	 * @return boolean true标识不可视
	 */
	public boolean purview4hide(String oid, String otype, IUser user)
	{
		return purview4other(oid, otype, -1, user);
	}

	/**
	 * 判断指定id的对象是否允许读取
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息
	 * @return boolean true标识可读
	 */
	public boolean purview4read(String oid, String otype, IUser user)
	{
		return purview4other(oid, otype, 0, user);
	}

	/**
	 * 判断指定id的对象是否允许修改
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息
	 * @return boolean true标识可修改
	 */
	public boolean purview4modify(String oid, String otype, IUser user)
	{
		return purview4other(oid, otype, 1, user);
	}

	/**
	 * 获取指定id对象的指定权限状态
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param purview 权限状态
	 * @param user 当前角色信息
	 * @return boolean true标识状态允许
	 */
	public boolean purview4other(String oid, String otype, int purview, IUser user)
	{

		String sql = "SELECT ID FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ? AND PURVIEW = " + purview;

		boolean rnt = false;
		List list = user.iroles();
		if (list != null && !list.isEmpty())
		{
			StringBuffer tempSql = new StringBuffer(sql);
			tempSql.append(" AND (");
			for (int i = 0; i < list.size(); i++)
			{
				IRole role = (IRole) list.get(i);
				if (i == list.size() - 1) tempSql.append("(ROLE_TYPE = 'role' AND ROLE_ID = '" + role.id() + "')");
				else tempSql.append("(ROLE_TYPE = 'role' AND ROLE_ID = '" + role.id() + "') OR ");
			}
			tempSql.append(" )");
			// 判断全部的角色权限状态
			rnt = trimmerI.haveMoreData(tempSql.toString(), new Object[] {oid, otype});
		}
		if (!rnt)
		{
			// 当前角色信息所属用户组的集合
			String groupidstr = user.iallgroupflumeid(",");
			String[] groupids = groupidstr.split(",");
			if (groupids != null && groupids.length > 0)
			{
				StringBuffer tempSql = new StringBuffer(sql);
				tempSql.append(" AND (");
				for (int i = 0; i < groupids.length; i++)
					tempSql.append("(ROLE_TYPE = 'group' AND ROLE_ID = '" + groupids[i] + "') OR ");
				tempSql.append(" " + 1 + " = " + -1 + " ");
				tempSql.append(" )");
				// 判断全部的组权限状态
				rnt = trimmerI.haveMoreData(tempSql.toString(), new Object[] {oid, otype});
			}
		}
		if (!rnt)
		{
			// 判断user的权限状态
			StringBuffer tempSql = new StringBuffer(sql);
			tempSql.append(" AND (ROLE_TYPE = 'user' AND ROLE_ID = '" + user.id() + "')");
			rnt = trimmerI.haveMoreData(tempSql.toString(), new Object[] {oid, otype});
		}
		return rnt;
	}

	/**
	 * 获取指定id对象的指定角色信息对象的权限状态
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息
	 * @return Map 以权限值为key和value
	 */
	public Map purview4Map(String oid, String otype, IUser user)
	{
		StringBuffer sql = new StringBuffer();
		if (user != null)
		{
			String selectSql = "SELECT PURVIEW FROM ISYS_PURVIEW WHERE OBJ_ID = '" + oid + "'"
					+ " AND OBJ_TYPE = '" + otype + "'";
			sql.append(selectSql);
			sql.append(" AND ROLE_ID = '" + user.id() + "' AND ROLE_TYPE = 'user'");

			List groupList = user.iallgroup();
			if (groupList != null && !groupList.isEmpty()) for (int i = 0; i < groupList.size(); i++)
			{
				IGroup group = (IGroup) groupList.get(i);
				sql.append(" UNION ");
				sql.append(selectSql);
				sql.append(" AND ROLE_ID = '" + group.id() + "' AND ROLE_TYPE = 'group'");
			}

			List roleList = user.iroles();
			if (roleList != null && !roleList.isEmpty()) for (int i = 0; i < roleList.size(); i++)
			{
				IRole role = (IRole) roleList.get(i);
				sql.append(" UNION ");
				sql.append(selectSql);
				sql.append(" AND ROLE_ID = '" + role.id() + "' AND ROLE_TYPE = 'role'");
			}
		} else sql.append("SELECT PURVIEW FROM ISYS_PURVIEW WHERE " + 1 + " = " + -1);

		Map map = trimmer.searchSymmetricalData(sql.toString(), "PURVIEW", "PURVIEW");
		return map;
	}

	/**
	 * 获取指定id的权限状态
	 * 
	 * @param id 权限id
	 * @return List 权限数据
	 */
	public List purview4List(String id)
	{
		String sql = "SELECT PURVIEW FROM ISYS_PURVIEW WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		List list = trimmerI.searchMultiData(sql.toString(), dil);
		return list;
	}

	/**
	 * 获取指定id对象的权限状态，默认为拥有的全部角色信息的权限状态
	 * 
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @param user 当前角色信息对象
	 * @return List 权限数据
	 */
	public List purview4List(String oid, String otype, IUser user)
	{
		StringBuffer sql = new StringBuffer();
		if (user != null)
		{
			String selectSql = "SELECT PURVIEW FROM ISYS_PURVIEW WHERE OBJ_ID = '" + oid + "'"
					+ " AND OBJ_TYPE = '" + otype + "'";
			sql.append(selectSql);
			sql.append(" AND ROLE_ID = '" + user.id() + "' AND ROLE_TYPE = 'user'");

			List groupList = user.iallgroup();
			if (groupList != null && !groupList.isEmpty()) for (int i = 0; i < groupList.size(); i++)
			{
				IGroup group = (IGroup) groupList.get(i);
				sql.append(" UNION ");
				sql.append(selectSql);
				sql.append(" AND ROLE_ID = '" + group.id() + "' AND ROLE_TYPE = 'group'");
			}

			List roleList = user.iroles();
			if (roleList != null && !roleList.isEmpty()) for (int i = 0; i < roleList.size(); i++)
			{
				IRole role = (IRole) roleList.get(i);
				sql.append(" UNION ");
				sql.append(selectSql);
				sql.append(" AND ROLE_ID = '" + role.id() + "' AND ROLE_TYPE = 'role'");
			}
		} else sql.append("SELECT PURVIEW FROM ISYS_PURVIEW WHERE " + 1 + " = " + -1);

		List list = trimmer.searchMultiData(sql.toString());
		return list;
	}

	/**
	 * 测试是否包含某权限数据
	 * 
	 * @param rid 主体的id
	 * @param rtype 主体的类型
	 * @param oid 客体的id
	 * @param otype 客体的类型
	 * @param purivew 权限状态
	 * @return boolean true标识包含这条权限记录
	 */
	public boolean containsPurview(String rid, String rtype, String oid, String otype, int purivew)
	{
		String sql = "SELECT ID FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ? AND ROLE_ID = ? AND ROLE_TYPE = ?"
				+ " AND PURVIEW = " + purivew;
		return trimmerI.haveMoreData(sql, new Object[] {oid, otype, rid, rtype});
	}

	/**
	 * 获取指定角色对指定对象的权限信息
	 * 
	 * @param rid 主体的id
	 * @param rtype 主体的类型
	 * @param oid 客体的id
	 * @param otype 客体的类型
	 * @return List 权限数据
	 */
	public List givenPurview(String rid, String rtype, String oid, String otype)
	{
		String sql = "SELECT * FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ? AND ROLE_ID = ? AND ROLE_TYPE = ?";
		return trimmerI.searchMultiData(sql, new Object[]
		{oid, otype, rid, rtype});
	}

	/**
	 * 获取指定角色对指定权限类型数据
	 * 
	 * @param rid 主体的id
	 * @param rtype 主体的类型
	 * @param purview 权限类型
	 * @return List<Map>
	 */
	public List rolePurview(String rid, String rtype, int purview)
	{
		StringBuffer sql = new StringBuffer();
		if (rtype.equals("user"))
		{
			UserManager um = new UserManager(conn);
			IUser user = um.getUserById(rid);
			if (user != null)
			{
				String selectSql = "SELECT * FROM ISYS_PURVIEW WHERE ";
				sql.append(selectSql);
				sql.append(" ROLE_ID = '" + user.id() + "' AND ROLE_TYPE = 'user' AND PURVIEW = " + purview);

				List groupList = user.iallgroup();
				if (groupList != null && !groupList.isEmpty()) for (int i = 0; i < groupList.size(); i++)
				{
					IGroup group = (IGroup) groupList.get(i);
					sql.append(" UNION ");
					sql.append(selectSql);
					sql.append(" ROLE_ID = '" + group.id() + "' AND ROLE_TYPE = 'group' AND PURVIEW = " + purview);
				}

				List roleList = user.iroles();
				if (roleList != null && !roleList.isEmpty()) for (int i = 0; i < roleList.size(); i++)
				{
					IRole role = (IRole) roleList.get(i);
					sql.append(" UNION ");
					sql.append(selectSql);
					sql.append(" ROLE_ID = '" + role.id() + "' AND ROLE_TYPE = 'role' AND PURVIEW = " + purview);
				}
			} else sql.append("SELECT PURVIEW FROM ISYS_PURVIEW WHERE " + 1 + " = " + -1);
		} else return trimmerI.searchMultiData("SELECT * FROM ISYS_PURVIEW WHERE ROLE_ID = ? AND ROLE_TYPE = ? AND PURVIEW = " + purview,
				new Object[] {rid, rtype});
		return trimmer.searchMultiData(sql.toString());
	}

	/**
	 * 测试指定角色是否拥有指定对象的授权信息
	 * 
	 * @param rid 主体的id
	 * @param rtype 主体的类型
	 * @param oid 客体的id
	 * @param otype 客体的类型
	 * @return true标识某些权限已经被授权
	 */
	public boolean containsPurview(String rid, String rtype, String oid, String otype)
	{
		String sql = "SELECT ID FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ? AND ROLE_ID = ? AND ROLE_TYPE = ?";
		return trimmerI.haveMoreData(sql, new Object[] {oid, otype, rid, rtype});
	}

	/**
	 * 查看指定对象是否允许继承
	 * @param oid 对象id
	 * @param otype 对象类型
	 * @return boolean 对象权限信息是否继承
	 */
	public boolean inherit(String oid, String otype)
	{
		boolean rnt = false;
		String sql = "SELECT PURVIEW_INHERIT FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TYPE = ?";
		Map info = trimmerI.searchSingleData(sql, new Object[] {oid, otype});
		if (info != null)
		{
			if ("1".equals(info.get("PURVIEW_INHERIT"))) rnt = true;
		}
		return rnt;
	}

	/**
	 * 添加权限数据
	 * 
	 * @param oid 客体对象的id，被授权对象
	 * @param oname 客体对象的名称
	 * @param otype 客体对象的类型
	 * @param otable 客体对象所在表
	 * @param purview 权限状态
	 * @param rid 主体对象的id
	 * @param rname 主体对象的名称
	 * @param rtype 主体对象的类型
	 * @param user 操作人用户信息
	 * @param inherit 对象下属是否继承该权限
	 * @throws ISystemException
	 */
	public void insert(String oid, String oname, String otype, String otable, int purview, String rid, String rname,
			String rtype, IUser user, boolean inherit) throws ISystemException
	{
		SimpleBean temp = new SimpleBeanImpl();
		temp.getResource().put("rid", rid);
		temp.getResource().put("rname", rname);
		temp.getResource().put("rtype", rtype);
		temp.getResource().put("oid", oid);
		temp.getResource().put("oname", oname);
		temp.getResource().put("otype", otype);
		temp.getResource().put("otname", otable);

		temp.getResource().put("purview", String.valueOf(purview));
		temp.getResource().put("inherit", inherit ? "1" : "0");

		temp.getResource().put("uid", user.id());
		temp.getResource().put("uname", user.iname());

		BaseworkUtil util = new BaseworkUtil();
		try
		{
			util.manualSave("ISYS_PURVIEW", temp, conn);
		} catch (Exception ex)
		{
			throw new ISystemException(ex);
		}
	}
}
