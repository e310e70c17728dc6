/*
 * Loads system modules and their menus from the ISYS_MODULE and ISYS_MODULE_MENU tables into
 * IModuleImpl and IMenuImpl objects, filters them for a user through PurviewManager, deletes and
 * moves menus, and turns module lists into a JSON tree. getModuleById is the central loader:
 * getAllModule, getMenuById, getMyModuleList and getMyModule all build their modules through it,
 * so each call queries the tables again. Updates go through the inherited trimmer helpers, bwutil
 * and the connection passed to the constructor. The JSON builders overwrite the entries of the
 * menu lists they walk with json beans.
 */
package jt.classic.system.module;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.module.impl.IMenuImpl;
import jt.classic.system.module.impl.IModuleImpl;
import jt.classic.system.purview.PurviewManager;
import jt.classic.system.user.IUser;

import org.limp.basework.SimpleBean;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.mine.DataTrimmerI.DataItemList;

/**
 * 系统模块及模块下的菜单管理工具类.
 */
public class ModuleManager extends SimpleManager{

	public ModuleManager() {
		
	}
	
	/**
	 * The connection is kept by SimpleManager; conn is later used to build PurviewManager and for
	 * bwutil updates.
	 */
	public ModuleManager(Connection conn){
		super(conn);
	}
	
	/**
	 * 取得系统所有模块.
	 * @return
	 */
	public List getAllModule(){
		String sql = "SELECT ID FROM ISYS_MODULE ORDER BY SORT ASC";
		List list = trimmer.searchMultiData(sql);
		// Each ID row is replaced in place by a fully loaded module, so a non-empty result holds
		// IModule objects; a null or empty query result is returned unchanged.
		if(list != null && !list.isEmpty()){
			for(int i=0; i < list.size(); i++){
				Map info = (Map) list.get(i);
				String id = (String) info.get("ID");
				IModule module = this.getModuleById(id);
				list.set(i, module);
			}
		}else{
			return list;
		}
		return list;
	}
	
	/**
	 * 取得指定模块信息.
	 * @param id
	 * @return
	 */
	public IModule getModuleById(String id){
		String sql = "SELECT * FROM ISYS_MODULE WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		// The same parameter set serves both queries below, since each takes only the module id.
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		// No module row means null, and the menu query is skipped.
		if(info == null) return null;
		IModule module = new IModuleImpl();
		sql = "SELECT * FROM ISYS_MODULE_MENU WHERE MODULE_ID = ? ORDER BY SORT";
		List list = trimmerI.searchMultiData(sql, dil);
		for(int i=0; i < list.size(); i++){
			Map temp = (Map) list.get(i);
			temp.put("MODULE", module);
			IMenu menu = new IMenuImpl();
			menu.reload(temp);
			list.set(i, menu);
		}
		// MENUS is not a column; it carries the built menu list into IModuleImpl.reload.
		info.put("MENUS", list);
		module.reload(info);
		return module;
	}
	
	/**
	 * 取得指定id的系统目录信息.
	 * @param id
	 * @return
	 */
	public IMenu getMenuById(String id){
		String sql = "SELECT MODULE_ID FROM ISYS_MODULE_MENU WHERE ID = ?";
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		Map info = trimmerI.searchSingleData(sql, dil);
		if(info == null) return null;
		// The whole owning module is loaded so the returned menu is the instance inside that
		// module's list and can reach its children.
		String mid = (String) info.get("MODULE_ID");
		IModule module = this.getModuleById(mid);
		IMenu menu = module.imenu(id);
		return menu;
	}
	
	/**
	 * 删除指定系统目录.
	 * @param id
	 */
	public void deleteMenu(String id){
		// Two statements joined by ';' run as one batch, with one parameter set per statement in
		// the same order; both take the menu id, so one DataItemList is added twice.
		StringBuffer sql = new StringBuffer("DELETE FROM ISYS_MODULE_MENU WHERE ID = ?");
		sql.append(";DELETE FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TABLE = 'ISYS_MODULE_MENU'");
		List list = new ArrayList();
		DataItemList dil = trimmerI.createDIL();
		dil.set(id);
		list.add(dil);
		list.add(dil);
		trimmerI.executeBatch(sql.toString(), list);
	}
	
	/**
	 * 删除模块信息.
	 * @param ids
	 * @throws ISystemException
	 */
	public void deleteModule(String ids) throws ISystemException{
		// ids is comma separated; empty pieces, such as the middle one in "a,,b", are skipped.
		// Each id runs as its own batch, and a false result stops the loop with ISystemException.
		String[] idstr = ids.split(",");
		for(int i = 0; i < idstr.length; i++){
			if(!idstr[i].equals("")){
				DataItemList dil = trimmerI.createDIL();
				dil.set(idstr[i]);
				List list = new ArrayList();
				// Four statements, each with one parameter set that is the same id. The order of
				// list entries must match the order of the statements; the menus' permission rows
				// go before the menus that find them.
				StringBuffer sql = new StringBuffer("DELETE FROM ISYS_MODULE WHERE ID = ?");
				list.add(dil);
				sql.append(";DELETE FROM ISYS_PURVIEW WHERE OBJ_ID = ? AND OBJ_TABLE = 'ISYS_MODULE'");
				list.add(dil);
				sql.append(";DELETE FROM ISYS_PURVIEW WHERE OBJ_ID IN (SELECT ID FROM ISYS_MODULE_MENU WHERE "
						+ "MODULE_ID = ?) AND OBJ_TABLE = 'ISYS_MODULE_MENU'");
				list.add(dil);
				sql.append(";DELETE FROM ISYS_MODULE_MENU WHERE MODULE_ID = ?");
				list.add(dil);
				if(!trimmerI.executeBatch(sql.toString(), list)){
					throw new ISystemException("delete module error.");
				}
			}
		}
	}
	
	/**
	 * 取得用户具有权限的系统模块及系统目录,不在权限之列的系统
	 * 模块及系统目录.排除.(仅能查看)
	 * @param user
	 * @return
	 */
	public List getMyModuleList(IUser user){
		String sql = "SELECT ID FROM ISYS_MODULE ORDER BY SORT ASC";
		List list = trimmer.searchMultiData(sql);
		// When no module exists the result is null, not an empty list.
		List result = null;
		if(list != null && !list.isEmpty()){
			PurviewManager manager = new PurviewManager(conn);
			result = new ArrayList();
			for(int i=0; i < list.size(); i++){
				String id = (String) ((Map)list.get(i)).get("ID");
				// A module is kept when negative returns 0 or more; a menu is dropped when it
				// returns below 0.
				int r = manager.negative(id, "module", user);
				if(r > -1){
					IModule module = this.getModuleById(id);
					List menus = module.iallmenus();
					for(int j=0; j < menus.size(); j++){
						IMenu menu = (IMenu) menus.get(j);
						r = manager.negative(menu.id(), "menu", user);
						if(r < 0){
							// removeMenu only records the id, so the list being iterated is not
							// shortened while the loop runs.
							module.removeMenu(menu.id());
						}
					}
					result.add(module);
				}
			}
		}else{
			return result;
		}
		return result;
	}
	
	/**
	 * 取得用户有权查看的指定系统模块.
	 * @param mid
	 * @param user
	 * @return
	 */
	public IModule getMyModule(String mid, IUser user){
		// Null is returned when the module does not exist. Only menus are filtered here, with
		// purview4read, and the module itself is not checked.
		IModule module = this.getModuleById(mid);
		PurviewManager manager = new PurviewManager(conn);
		if(module != null){
			List menus = module.iallmenus();
			for(int j=0; j < menus.size(); j++){
				IMenu menu = (IMenu) menus.get(j);
				if(!manager.purview4read(menu.id(), "menu", user)){
					module.removeMenu(menu.id());
				}
			}
			return module;
		}
		return module;
	}
	
	/**
	 * 将系统目录及其子目录移入到指定的系统模块.
	 * @param menu
	 * @param moduleId
	 * @throws ISystemException
	 */
	public void moveIntoModule(IMenu menu, String moduleId) throws ISystemException{
		// Only descendants are updated here; move updates the menu passed in. Nothing happens for
		// a menu without children.
		List menus = menu.ichildren();
		if(menus == null || menus.isEmpty()) return;
		for(int i=0; i < menus.size(); i++){
			IMenu temp = (IMenu) menus.get(i);
			if(temp.ihaschildren()){
				// Depth first: a child's own children are updated before the child itself.
				this.moveIntoModule(temp, moduleId);
			}
			SimpleBean sb = new SimpleBeanImpl();
			// The bean holds the menu id under mnid and the target module under mid for
			// manualUpdate on ISYS_MODULE_MENU; the parent link is not sent, so the subtree keeps
			// its shape. Any failure is wrapped in ISystemException and stops the remaining
			// siblings.
			sb.getResource().put("mnid", temp.id());
			sb.getResource().put("mid", moduleId);
			try {
				bwutil.manualUpdate("ISYS_MODULE_MENU", sb, conn);
			} catch (Exception ex) {
				throw new ISystemException(ex);
			}
		}
	}
	
	/**
	 * 目录移动.
	 * @param menuId
	 * @param targetId
	 * @param targetType
	 * @throws ISystemException
	 */
	public void move(String menuId, String targetId, String targetType) throws ISystemException{
		// For targetType "module", targetId is the new module; for "menu", targetId is the new
		// parent menu and the module is taken from that menu.
		String newModuleId = targetId;
		if(targetType.equals("menu")){
			IMenu menu = this.getMenuById(targetId);
			newModuleId = menu.imoduleid();
		}
		IMenu menu = this.getMenuById(menuId);
		// Children are moved only when the menu has any and its current module id differs from
		// targetId.
		if(menu.ihaschildren() && !menu.imoduleid().equals(targetId)){
			this.moveIntoModule(menu, newModuleId);
		}
		SimpleBean sb = new SimpleBeanImpl();
		sb.getResource().put("mnid", menuId);
		if(targetType.equals("module")){
			sb.getResource().put("mid", targetId);
			// A module target makes the menu top level; "0" is the parent id that istairmenus
			// treats as top level.
			sb.getResource().put("mnpid", "0");
		}else if(targetType.equals("menu")){
			sb.getResource().put("mid", newModuleId);
			sb.getResource().put("mnpid", targetId);
		}
		// For any targetType other than "module" or "menu", only mnid is put into the bean.
		try {
			bwutil.manualUpdate("ISYS_MODULE_MENU", sb, conn);
		} catch (Exception ex) {
			throw new ISystemException(ex);
		}
	}
	
	/**
	 * 以json格式输出系统所有模块下所有系统目录.
	 * @param moduleList
	 * @return
	 */
	public static String getAllModuleJson(List moduleList){
		List jsonList = new ArrayList();
		for(int i=0; i < moduleList.size(); i++){
			IModule module = (IModule) moduleList.get(i);
			ModuleJsonBean root = new ModuleJsonBean();
			// The prefixes keep module and menu node ids apart, so module 12 becomes "module_12"
			// and menu 12 becomes "menu_12", while realid keeps the raw id.
			root.setId("module_"+module.id());
			root.setText(module.iname());
			root.setRealid(module.id());

			root.setMid(module.id());
			root.setMmemo(module.imemo());
			root.setMurl(module.iurl());
			root.setMsort(module.isort());
			root.setMblank(module.iblank());
			jsonList.add(root);
			// istairmenus returns a new list, so replacing its entries with beans leaves the
			// module's own menu list intact.
			List list = module.istairmenus();
			if(list != null && !list.isEmpty()){
				for(int j=0; j < list.size(); j++){
					IMenu menu = (IMenu)list.get(j);
					IMenuJsonBean mbean = new IMenuJsonBean();
					mbean.setId("menu_"+menu.id());
					mbean.setRealid(menu.id());
					mbean.setText(menu.iname());

					mbean.setMnpid(menu.iparentid());
					mbean.setMnname(menu.iname());
					mbean.setMnmemo(menu.imemo());
					mbean.setMnurl(menu.iurl());
					mbean.setMnsort(menu.isort());
					mbean.setMid(menu.imoduleid());
					mbean.setMnblank(menu.iblank());
					List children = module.ichildmenu(menu.id());
					if(children != null && !children.isEmpty()){
						// A node is marked as non-leaf and given children only when ichildmenu
						// finds unremoved children.
						mbean.setLeaf(false);
						toChildrenScript(module, mbean, children);
					}
					// The entry is replaced in place, so the list handed to setChildren ends up
					// holding json beans only.
					list.set(j, mbean);
				}
			}
			root.setChildren(list);
		}
		// fastjson serialises the root beans together with their nested children into one JSON
		// array.
		String jsonArray = JSON.toJSONString(jsonList);
		return jsonArray;
	}
	
	/**
	 * 递归构建子目录的json节点.
	 * @param module
	 * @param parentJsonBean
	 * @param childrens
	 */
	private static void toChildrenScript(IModule module, IMenuJsonBean parentJsonBean, List childrens){
		// Recurses through the same fields as the top level, but sets no icon or css class, unlike
		// IModuleImpl's version; each list comes fresh from ichildmenu and is overwritten with
		// beans before being attached to the parent.
		for(int i=0; i < childrens.size(); i++){
			IMenu menu = (IMenu) childrens.get(i);
			IMenuJsonBean mbean = new IMenuJsonBean();
			mbean.setId("menu_"+menu.id());
			mbean.setRealid(menu.id());
			mbean.setText(menu.iname());

			mbean.setMnpid(menu.iparentid());
			mbean.setMnname(menu.iname());
			mbean.setMnmemo(menu.imemo());
			mbean.setMnurl(menu.iurl());
			mbean.setMnsort(menu.isort());
			mbean.setMid(menu.imoduleid());
			mbean.setMnblank(menu.iblank());
			List children = module.ichildmenu(menu.id());
			if(children != null && !children.isEmpty()){
				mbean.setLeaf(false);
				toChildrenScript(module, mbean, children);
			}
			childrens.set(i, mbean);
		}
		parentJsonBean.setChildren(childrens);
	}
	
}
