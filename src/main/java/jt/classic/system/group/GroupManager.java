/*
 * Reads and rewrites the department tree stored in ISYS_DEPARTMENT and its membership table
 * ISYS_DEPT_USER. Query rows become IGroup and IUser objects fetched by id from GroupCenter and
 * UserCenter. The tree builders walk a group depth-first through findChildGroup and the two user
 * queries, producing nested GroupJsonBean nodes that are either returned or serialized with
 * fastjson. Move, sort and delete methods run parameterized statements through the inherited
 * trimmerI helper and throw ISystemException when execution reports failure. The root and
 * temporary groups are built in memory from fixed maps, and getNextDeptNumber and delete depend on
 * their ids.
 */
package jt.classic.system.group;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.group.impl.IGroupImpl;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserCenter;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.SequenceGenerator;
import org.limp.mine.StringTool;

public class GroupManager extends SimpleManager
{
	/**
	 * Id of the in-memory root group; getNextDeptNumber checks for it to take the parent number
	 * from getRootGroup instead of querying the table.
	 */
	public static final String ROOTID = "root";
	/**
	 * Id of the in-memory temporary group, which delete uses as the new department for a removed
	 * group's remaining members.
	 */
	public static final String TEMPID = "temp";
	
	/**
	 * Hands the connection to SimpleManager, which supplies the trimmer and trimmerI query helpers
	 * used throughout.
	 */
	public GroupManager(Connection conn)
	{
		super(conn);
	}
	
	public GroupManager()
	{
	}
	
	/**
	 * Looks the group up through GroupCenter; no query is run here.
	 */
	public IGroup getGroupById(String id)
	{
		GroupCenter center = GroupCenter.getInstance();
		IGroup group = center.getGroupById(id);
		return group;
	}
	
	/**
	 * Returns the branch departments in display order; the row maps from the query are replaced in
	 * place by their IGroup objects, and a null or empty result is returned unchanged.
	 */
	public List getGroup4Branch()
	{
		String sql = "SELECT ID FROM ISYS_DEPARTMENT WHERE ISBRANCH = 1 ORDER BY DISPORDER";
		List list = trimmer.searchMultiData(sql);
		if (list == null || list.isEmpty())
		{
			return list;
		}
		GroupCenter center = GroupCenter.getInstance();
		for (int i = 0; i < list.size(); i++)
		{
			Map info = (Map)list.get(i);
			String id = info.get("ID").toString();
			IGroup group = center.getGroupById(id);
			list.set(i,group);
		}
		return list;
	}
	
	/**
	 * Builds the tree for group as a JSON array string. With showroot the array holds one root
	 * node whose children are users then subgroups; without it those users and subgroups sit
	 * directly in the array. hassub false lists only PARTTIME = 0 memberships, true lists all of
	 * them, and the check flags choose GroupJsonBean4Chk for group or user nodes.
	 */
	public String getGroupTreeScript(IGroup group,boolean showuser,boolean hassub,boolean showroot,boolean showcheckGroup,boolean showchckUser)
	{
		String context = (String)XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");
		List jsonList = new ArrayList();
		// Created even when showroot is false so the code below can run unconditionally; in that
		// case it is never added to the output.
		GroupJsonBean rootNode = showcheckGroup?new GroupJsonBean4Chk():new GroupJsonBean();
		if (showroot)
		{
			jsonList.add(rootNode);
			rootNode.setIsroot(group.isroot());
			rootNode.setId("g"+group.id());
			rootNode.setText(group.iname());
			rootNode.setRealid(group.id());
			rootNode.setFlumelabel(group.iflumelabel(null));
			rootNode.setRating(group.irating());
		}
		List childrenList = null;
		if (showuser)
		{
			List users = null;
			if (hassub == false)
			{
				users = this.findUserInGroupNSub(group.id());
			}
			else
			{
				users = this.findUserInGroup(group.id());
			}
			if (users != null && users.isEmpty() == false)
			{
				if (showroot)
				{
					// The children list is created only when there is something to put in it, so a
					// null childrenList later means the root has no children.
					childrenList = new ArrayList();
					rootNode.setChildren(childrenList);
				}
				for (int i = 0; i < users.size(); i++)
				{
					IUser user = (IUser)users.get(i);
					String _toMyhome = context+"/system/user.do?method=edit&id="+user.id();
					GroupJsonBean userNode = showchckUser?new GroupJsonBean4Chk():new GroupJsonBean();
					GroupJsonBean unode = new GroupJsonBean();
					// Prefixing with the group id keeps a user's node id distinct in each group it
					// appears under, e.g. group 7 and user 42 give "g7u42".
					userNode.setId("g"+group.id()+"u"+user.id());
					userNode.setText(user.iname());
					userNode.setRealid(user.id());
					userNode.setType("user");
					userNode.setLeaf(true);
					userNode.setParentId("g"+group.id());
					userNode.setRating(user.irating());
					// Any value other than "男", or none (a user saved without SEX), gets the female icon.
					if ("男".equals(user.isex()))
					{
						userNode.setIconCls("icon-user");
					}
					else
					{
						userNode.setIconCls("icon-userfemale");
					}
					if (showroot) 
					{
						childrenList.add(userNode);
					}
					else
					{
						jsonList.add(userNode);
					}
				}
			}
		}
		// Subgroups are appended after the users, so within one parent users come first.
		if (group.hasChildGroup())
		{
			if (showroot)
			{
				if (childrenList == null)
				{
					childrenList = new ArrayList();
					rootNode.setChildren(childrenList);
				}
				this.initGroupTreeScript(group.id(),childrenList,context,showuser,hassub,showcheckGroup,showchckUser);
			}
			else
			{
				this.initGroupTreeScript(group.id(),jsonList,context,showuser,hassub,showcheckGroup,showchckUser);
			}
		}
		// When showroot is false childrenList stays null here, but the root node is not emitted,
		// so this flag does not reach the output.
		if (childrenList == null)
		{
			rootNode.setHaschildren(false);
		}
		else
		{
			rootNode.setHaschildren(true);
		}
		String script = JSON.toJSONString(jsonList);
		return script;
	}
	
	/**
	 * Builds the same tree as getGroupTreeScript but returns the node list instead of JSON. Unlike
	 * there, the root node and the group's direct user nodes get no rating set, while nodes added
	 * by initGroupTreeScript still do.
	 */
	public List getGroupTreeJSonBean(IGroup group,boolean showuser,boolean hassub,boolean showroot,boolean showcheckGroup,boolean showchckUser)
	{
		String context = (String)XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");
		List jsonList = new ArrayList();
		GroupJsonBean rootNode = showcheckGroup?new GroupJsonBean4Chk():new GroupJsonBean();
		if (showroot)
		{
			jsonList.add(rootNode);
			rootNode.setIsroot(group.isroot());
			rootNode.setId("g"+group.id());
			rootNode.setText(group.iname());
			rootNode.setRealid(group.id());
			rootNode.setFlumelabel(group.iflumelabel(null));
		}
		List childrenList = null;
		if (showuser)
		{
			List users = null;
			if (hassub == false)
			{
				users = this.findUserInGroupNSub(group.id());
			}
			else
			{
				users = this.findUserInGroup(group.id());
			}
			if (users != null && users.isEmpty() == false)
			{
				if (showroot)
				{
					childrenList = new ArrayList();
					rootNode.setChildren(childrenList);
				}
				for (int i = 0; i < users.size(); i++)
				{
					IUser user = (IUser)users.get(i);
					String _toMyhome = context+"/system/user.do?method=edit&id="+user.id();
					GroupJsonBean userNode = showchckUser?new GroupJsonBean4Chk():new GroupJsonBean();
					GroupJsonBean unode = new GroupJsonBean();
					userNode.setId("g"+group.id()+"u"+user.id());
					userNode.setText(user.iname());
					userNode.setRealid(user.id());
					userNode.setType("user");
					userNode.setLeaf(true);
					userNode.setParentId("g"+group.id());
					if ("男".equals(user.isex()))
					{
						userNode.setIconCls("icon-user");
					}
					else
					{
						userNode.setIconCls("icon-userfemale");
					}
					if (showroot) 
					{
						childrenList.add(userNode);
					}
					else
					{
						jsonList.add(userNode);
					}
				}
			}
		}
		if (group.hasChildGroup())
		{
			if (showroot)
			{
				if (childrenList == null)
				{
					childrenList = new ArrayList();
					rootNode.setChildren(childrenList);
				}
				this.initGroupTreeScript(group.id(),childrenList,context,showuser,hassub,showcheckGroup,showchckUser);
			}
			else
			{
				this.initGroupTreeScript(group.id(),jsonList,context,showuser,hassub,showcheckGroup,showchckUser);
			}
		}
		if (childrenList == null)
		{
			rootNode.setHaschildren(false);
		}
		else
		{
			rootNode.setHaschildren(true);
		}
		return jsonList;
	}
	
	/**
	 * Appends one node per direct child group of id to treeNodeList in display order. It then
	 * fills each node's children with its users, followed by a recursive call for its own
	 * subgroups, so the whole subtree below id is expanded depth-first.
	 */
	private void initGroupTreeScript(String id,List treeNodeList,String context,boolean showuser,boolean hassub,boolean showcheckGroup,boolean showchckUser)
	{
		List list = this.findChildGroup(id);
		if (list.isEmpty() == false)
		{
			for (int i = 0; i < list.size(); i++)
			{
				IGroup temp = (IGroup)list.get(i);
				GroupJsonBean groupNode = showcheckGroup?new GroupJsonBean4Chk():new GroupJsonBean();
				GroupJsonBean cnode = new GroupJsonBean();
				groupNode.setId("g"+temp.id());
				groupNode.setText(temp.iname());
				groupNode.setRealid(temp.id());
				groupNode.setParentId("g"+id);
				groupNode.setFlumelabel(temp.iflumelabel(null));
				groupNode.setRating(temp.irating());
				// The node is added to the parent's list before its children are filled; the
				// children list object is attached to the node, so later additions still appear
				// under it.
				treeNodeList.add(groupNode);
				List childrenList = null;
				if (showuser)
				{
					List users = null;
					if (hassub == false)
					{
						users = this.findUserInGroupNSub(temp.id());
					}
					else
					{
						users = this.findUserInGroup(temp.id());
					}
					if (users != null && users.isEmpty() == false)
					{
						childrenList = new ArrayList();
						groupNode.setChildren(childrenList);
						for (int j = 0; j < users.size(); j++)
						{
							IUser user = (IUser)users.get(j);
							GroupJsonBean userNode = showchckUser?new GroupJsonBean4Chk():new GroupJsonBean();
							GroupJsonBean unode = new GroupJsonBean();
							userNode.setId("g"+temp.id()+"u"+user.id());
							userNode.setText(user.iname());
							userNode.setRealid(user.id());
							userNode.setType("user");
							userNode.setLeaf(true);
							userNode.setParentId("g"+temp.id());
							userNode.setRating(user.irating());
							if ("男".equals(user.isex()))
							{
								userNode.setIconCls("icon-user");
							}
							else
							{
								userNode.setIconCls("icon-userfemale");
							}
							
							childrenList.add(userNode);
						}
					}
				}
				if (temp.hasChildGroup())
				{
					if (childrenList == null)
					{
						childrenList = new ArrayList();
						groupNode.setChildren(childrenList);
					}
					this.initGroupTreeScript(temp.id(),childrenList,context,showuser,hassub,showcheckGroup,showchckUser);
				}
				// haschildren is true only if users were added or the group reports child groups.
				if (childrenList == null)
				{
					groupNode.setHaschildren(false);
				}
				else
				{
					groupNode.setHaschildren(true);
				}
			}
		}
	}
	
	/**
	 * Returns the direct children of pid in display order, with row maps replaced in place by
	 * IGroup objects; a null or empty query result is returned as is.
	 */
	public List findChildGroup(String pid)
	{
		String sql = "SELECT ID FROM ISYS_DEPARTMENT WHERE PARENT_ID = ? ORDER BY DISPORDER";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		List list = trimmerI.searchMultiData(sql,dil);
		if (list == null || list.isEmpty())
		{
			return list;
		}
		GroupCenter center = GroupCenter.getInstance();
		for (int i = 0; i < list.size(); i++)
		{
			Map temp = (Map)list.get(i);
			String id = (String)temp.get("ID");
			IGroup group = center.getGroupById(id);
			list.set(i,group);
		}
		return list;
	}
	
	/**
	 * Works like findChildGroup but keeps only branch groups. It always returns a new list, which
	 * is empty when pid has no children.
	 */
	public List findChildGroup4Branch(String pid)
	{
		String sql = "SELECT ID FROM ISYS_DEPARTMENT WHERE PARENT_ID = ? ORDER BY DISPORDER";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		List list = trimmerI.searchMultiData(sql,dil);
		List result = new ArrayList();
		if (list == null || list.isEmpty())
		{
			return result;
		}
		GroupCenter center = GroupCenter.getInstance();
		for (int i = 0; i < list.size(); i++)
		{
			Map temp = (Map)list.get(i);
			String id = (String)temp.get("ID");
			IGroup group = center.getGroupById(id);
			if (group.isbranch())
			{
				result.add(group);
			}
		}
		return result;
	}
	
	/**
	 * Returns the users of group id in membership display order, including part-time memberships;
	 * the join with ISYS_USER drops membership rows whose user record is gone.
	 */
	public List<IUser> findUserInGroup(String id)
	{
		String sql = "SELECT USER_ID FROM ISYS_DEPT_USER,ISYS_USER WHERE ISYS_DEPT_USER.USER_ID = ISYS_USER.ID AND ISYS_DEPT_USER.DEPT_ID = ? ORDER BY ISYS_DEPT_USER.DISPORDER";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		List list = trimmerI.searchMultiData(sql, dil);
		if (list.isEmpty())
		{
			return list;
		}
		UserCenter userCenter = UserCenter.getInstance();
		for (int i = 0; i < list.size(); i++)
		{
			Map temp = (Map)list.get(i);
			String uid = (String)temp.get("USER_ID");
			IUser user = userCenter.getUserById(uid);
			list.set(i,user);
		}
		return list;
	}
	
	/**
	 * Same as findUserInGroup but restricted to PARTTIME = 0 rows, i.e. the memberships that are
	 * not part-time.
	 */
	public List<IUser> findUserInGroupNSub(String id)
	{
		String sql = "SELECT USER_ID FROM ISYS_DEPT_USER,ISYS_USER WHERE ISYS_DEPT_USER.USER_ID = ISYS_USER.ID AND ISYS_DEPT_USER.DEPT_ID = ? AND PARTTIME = 0 ORDER BY ISYS_DEPT_USER.DISPORDER";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		List list = trimmerI.searchMultiData(sql, dil);
		if (list.isEmpty())
		{
			return list;
		}
		UserCenter userCenter = UserCenter.getInstance();
		for (int i = 0; i < list.size(); i++)
		{
			Map temp = (Map)list.get(i);
			String uid = (String)temp.get("USER_ID");
			IUser user = userCenter.getUserById(uid);
			list.set(i,user);
		}
		return list;
	}
	
	/**
	 * Moves the user's non-part-time membership row to group gid. If that row already points at
	 * gid, an exception is thrown instead of an update.
	 */
	public void moveUserToGroup(String uid,String gid) throws ISystemException
	{
		String sql = "SELECT * FROM ISYS_DEPT_USER WHERE DEPT_ID = ? AND USER_ID = ? AND PARTTIME = 0";
		DataItemList dil = trimmerI.createDIL();
		dil.set(gid);
		dil.set(uid);
		if (trimmerI.haveMoreData(sql, dil) == false)
		{
			// dil already holds gid, uid in parameter order
			sql = "UPDATE ISYS_DEPT_USER SET DEPT_ID = ? WHERE USER_ID = ? AND PARTTIME = 0";
			if (trimmerI.execute(sql, dil) == false)
			{
				throw new ISystemException("move user into group error.");
			}
		}
		else
		{
			throw new ISystemException("user in the group already.");
		}
	}
	
	/**
	 * Reparents group gid under targetGid at display position idx. The group gets a fresh number
	 * among the target's children and a recomputed id path and name path; only this group's own
	 * row is written.
	 */
	public void moveGroupToGroup(String gid,String targetGid,int idx) throws ISystemException
	{
		
		GroupCenter center = GroupCenter.getInstance();
		IGroup group = center.getGroupById(gid);
		// Moving a group to its current parent is refused.
		if (targetGid.equals(group.iparendid()))
		{
			throw new ISystemException("group in the group already.");
		}
		IGroup targetGroup = center.getGroupById(targetGid);
		// Directly under root the path restarts at the group itself. Otherwise it is the target's
		// path, then IGroupImpl.mark, then gid; the name path is built the same way from names.
		String flumeids = targetGroup.isroot()?gid:(targetGroup.iflumeid(null)+IGroupImpl.mark+gid);
		String flumenames = targetGroup.isroot()?group.iname():(targetGroup.iflumelabel(null)+IGroupImpl.mark+group.iname());
		// An empty original number means no sibling number is excluded from the MAX lookup in
		// getNextDeptNumber.
		String Nnumber = this.getNextDeptNumber(targetGid,"");
		String sql = "UPDATE ISYS_DEPARTMENT SET PARENT_ID = ?,DEPTNUMBER = ?,DISPORDER = ?,FLUMEIDS = ?,FLUMENAMES = ? WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(targetGid);
		dil.set(Nnumber);
		dil.set(idx);
		dil.set(flumeids);
		dil.set(flumenames);
		dil.set(gid);
		if (trimmerI.execute(sql, dil) == false)
		{
			throw new ISystemException("move group into group error.");
		}
	}
	
	/**
	 * Sets only this group's DISPORDER; sibling positions are not shifted.
	 */
	public void updateGroupSort(String id,int idx) throws ISystemException
	{
		String sql = "UPDATE ISYS_DEPARTMENT SET DISPORDER = ? WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(idx);
		dil.set(id);
		if (trimmerI.execute(sql, dil) == false)
		{
			throw new ISystemException("update group sort error.");
		}
	}
	
	/**
	 * Stores flumeids with id appended directly, so the caller must supply the parent path
	 * including any trailing separator; "p," and "c" store "p,c".
	 */
	public void updateGroupFlumeids(String id,String flumeids) throws ISystemException
	{
		String sql = "UPDATE ISYS_DEPARTMENT SET FLUMEIDS = ? WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(flumeids+id);
		dil.set(id);
		if (trimmerI.execute(sql, dil) == false)
		{
			throw new ISystemException("update group flumeids error.");
		}
	}
	
	/**
	 * Builds the root group with reload from constant values rather than from the table. Its
	 * DEPTNUMBER "0001" is the parent number that getNextDeptNumber uses for top-level groups.
	 */
	public static IGroup getRootGroup()
	{
		Map info = new HashMap();
		info.put("ID",ROOTID);
		info.put("NAME","系统组织机构");
		info.put("INTRO","系统组织结构");
		info.put("DEPTNUMBER","0001");
		info.put("ISBRANCH","0");
		info.put("TEMPORARY","0");
		info.put("HASCHILDREN","1");
		info.put("HASCHILDGROUP","1");
		info.put("HASCHILDUSER","1");
		info.put("RATING","0");
		info.put("DEPTLEVEL","0");
		info.put("ISROOT","1");
		info.put("DISPORDER","0");
		info.put("FLUMEIDS","");
		info.put("FLUMENAMES","");
		info.put("PARENT_ID","0");
		info.put("AREA","");
		IGroup group = new IGroupImpl();
		group.reload(info);
		return group;
	}
	
	/**
	 * Builds the same root group as getRootGroup() but uses the given text as both name and intro.
	 */
	public static IGroup getRootGroup(String rootName)
	{
		Map info = new HashMap();
		info.put("ID",ROOTID);
		info.put("NAME",rootName);
		info.put("INTRO",rootName);
		info.put("DEPTNUMBER","0001");
		info.put("ISBRANCH","0");
		info.put("TEMPORARY","0");
		info.put("HASCHILDREN","1");
		info.put("HASCHILDGROUP","1");
		info.put("HASCHILDUSER","1");
		info.put("RATING","0");
		info.put("DEPTLEVEL","0");
		info.put("ISROOT","1");
		info.put("DISPORDER","0");
		info.put("FLUMEIDS","");
		info.put("FLUMENAMES","");
		info.put("PARENT_ID","0");
		info.put("AREA","");
		IGroup group = new IGroupImpl();
		group.reload(info);
		return group;
	}
	
	/**
	 * Builds the temporary group in memory: marked temporary, parented to ROOTID, with its own id
	 * as its path and no children.
	 */
	public static IGroup getTempGroup()
	{
		Map info = new HashMap();
		info.put("ID",TEMPID);
		info.put("NAME","临时组");
		info.put("INTRO","临时组");
		info.put("DEPTNUMBER","-1");
		info.put("ISBRANCH","0");
		info.put("TEMPORARY","1");
		info.put("HASCHILDREN","0");
		info.put("HASCHILDGROUP","0");
		info.put("HASCHILDUSER","0");
		info.put("RATING","0");
		info.put("DEPTLEVEL","0");
		info.put("ISROOT","0");
		info.put("DISPORDER","0");
		info.put("FLUMEIDS",TEMPID);
		info.put("FLUMENAMES","临时组");
		info.put("PARENT_ID",ROOTID);
		info.put("AREA","");
		info.put("DEPTCODE","-1");
		IGroup group = new IGroupImpl();
		group.reload(info);
		return group;
	}
	
	/**
	 * Runs five statements as one batch, each paired with the parameter list at the same position
	 * in list. Child departments of id are not touched here.
	 */
	public void delete(String id) throws ISystemException
	{
		StringBuffer sql = new StringBuffer("DELETE FROM ISYS_DEPARTMENT WHERE ID = ?");
		sql.append(";DELETE FROM ISYS_DEPT_USER WHERE DEPT_ID = ? AND PARTTIME = 1");
		sql.append(";DELETE FROM ISYS_ROLE_OBJ WHERE OBJ_ID = ? AND OBJ_TYPE = 'group'");
		sql.append(";DELETE FROM ISYS_PURVIEW WHERE ROLE_ID = ? AND ROLE_TYPE = 'group'");
		IGroup tempGroup = GroupManager.getTempGroup();
		// This update runs after the part-time rows are deleted, so only the remaining memberships
		// move to the temporary group; swapping the order would move part-time rows too.
		sql.append(";UPDATE ISYS_DEPT_USER SET DEPT_ID = ? WHERE DEPT_ID = ?");
		
		// The same one-value list serves the four statements that take only id; the last statement
		// needs the temporary id, then id.
		List list = new ArrayList();
		DataItemList dil1 = trimmerI.createDIL();
		dil1.set(id);
		list.add(dil1);
		list.add(dil1);
		list.add(dil1);
		list.add(dil1);
		DataItemList dil2 = trimmerI.createDIL();
		dil2.set(tempGroup.id());
		dil2.set(id);
		list.add(dil2);
		if (trimmerI.executeBatch(sql.toString(),list) == false)
		{
			throw new ISystemException("delete group '"+id+"' error.");
		}
	}
	
	/**
	 * Collects each group on the path of the user's primary group and of every subgroup, once
	 * each, in order of first appearance. A user marked as belonging nowhere gets an empty list.
	 */
	public List getAllGroupAboutUser(IUser user)
	{
		List list = new ArrayList();
		if (user.inowhere())
		{
			return list;
		}
		Map temp = new HashMap();
		IGroup g = user.igroup();
		String ids = g.iflumeid("/");
		// Empty segments, such as one from a leading slash, are skipped, and temp remembers ids
		// already added. Example: primary path "a/b" and a subgroup path "a/c" give groups a, b,
		// c.
		String idstrs[] = ids.split("/");
		for (int i = 0; i < idstrs.length; i++)
		{
			if (idstrs[i].equals("") || temp.containsKey(idstrs[i]))
			{
				continue;
			}
			temp.put(idstrs[i],idstrs[i]);
			GroupCenter center = GroupCenter.getInstance();
			IGroup group = center.getGroupById(idstrs[i]);
			list.add(group);
		}
		List subgroups = user.isubgroup();
		for (int j = 0; j < subgroups.size(); j++)
		{
			IGroup group = (IGroup)subgroups.get(j);
			ids = group.iflumeid("/");
			idstrs = ids.split("/");
			for (int i = 0; i < idstrs.length; i++)
			{
				if (idstrs[i].equals("") || temp.containsKey(idstrs[i]))
				{
					continue;
				}
				temp.put(idstrs[i],idstrs[i]);
				GroupCenter center = GroupCenter.getInstance();
				IGroup _group = center.getGroupById(idstrs[i]);
				list.add(_group);
			}
		}
		return list;
	}
	
	/**
	 * Derives the next department number under pid from the largest sibling number, skipping
	 * orginalNumber unless it is empty; pass "" to consider all siblings.
	 */
	public String getNextDeptNumber(String pid,String orginalNumber)
	{
		String pnumber = null;
		if (pid.equals(GroupManager.ROOTID)) 
		{
			IGroup group = GroupManager.getRootGroup();
			pnumber = group.inumber();
		}
		else 
		{
			String sql = "SELECT DEPTNUMBER FROM ISYS_DEPARTMENT WHERE ID = ?";
			DataItemList dil = trimmerI.createDIL();
			dil.set(pid);
			Map info = trimmerI.searchSingleData(sql,dil);
			pnumber = (String)info.get("DEPTNUMBER");
		}
		String sql = "SELECT MAX(DEPTNUMBER) AS DEPTNUMBER FROM ISYS_DEPARTMENT WHERE PARENT_ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(pid);
		if (!"".equals(orginalNumber)) 
		{
			sql = sql+" AND DEPTNUMBER <> ?";
			dil.set(orginalNumber);
		}
		Map info = trimmerI.searchSingleData(sql,dil);
		String number = null;
		// With no siblings the seed is the parent's number plus "0000". For example, a first child
		// of root seeds from "00010000", and the generator is given that seed and its length, 8.
		if (info == null || StringTool.checkString(info.get("DEPTNUMBER")).equals(""))
		{
			number = pnumber+"0000";
		}
		else 
		{
			number = (String)info.get("DEPTNUMBER");
		}
		SequenceGenerator sgener = new SequenceGenerator(number,number.length());
		sgener.setNumberList(SequenceGenerator.numberListSimple);
		String Nnumber = sgener.nextSequence();
		return Nnumber;
	}
	
	/**
	 * True when either group is root, or when one group's comma-joined path is a whole-segment prefix of the
	 * other's, i.e. one is on the other's ancestor line. Null on either side gives false.
	 */
	public static boolean isRace(IGroup group,IGroup targetGroup)
	{
		boolean rnt = false;
		if (group == null || targetGroup == null)
		{
			return false;
		}
		if (group.isroot() || targetGroup.isroot())
		{
			rnt = true;
		}
		else 
		{
			// Example: paths "a,b,c" and "a,b" become "a,b,c," and "a,b,", so the prefix test is
			// true. For "a,bc" and "a,b" it is false, because the added comma stops a partial id
			// from matching.
			String f1 = group.iflumeid(",");
			String f2 = targetGroup.iflumeid(",");
			if (f1.length() >= f2.length())
			{
				rnt = (f1+",").startsWith(f2+",");
			}
			else 
			{
				rnt = (f2+",").startsWith(f1+",");
			}
		}
		return rnt;
	}
}
