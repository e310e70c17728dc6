/*
 * Represents a module built from one ISYS_MODULE row plus a MENUS list of its menus in sort order.
 * Removal is lazy: removeMenu only records an id, ichildmenu and istairmenus skip recorded ids,
 * and the first imenus call after a removal compacts the list once and sets clean. iallmenus
 * returns the stored list without filtering. toScript turns the tree into a fastjson array, and
 * toStaticScript produces a '#' and '@' delimited string of top-level menus.
 */
package jt.classic.system.module.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.module.IMenu;
import jt.classic.system.module.IMenuJsonBean;
import jt.classic.system.module.IModule;
import jt.classic.system.module.ModuleJsonBean;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

/**
 * 系统模块接口实现类.
 */
public class IModuleImpl extends AbstractSimpleBean implements IModule {

	private String id;
	private String name, memo, url, sort;
	private List menus;
	/**
	 * Each removed id is stored as "[id],", so removing 5 and then 7 gives "[5],[7],"; the
	 * brackets keep a search for 5 from matching 15.
	 */
	private String removeMenuId = "";
	/**
	 * Set after the first compaction, so later removals are filtered by ichildmenu and istairmenus
	 * but not taken out of the list by imenus.
	 */
	private boolean clean;

	@Override
	public String id() {
		return id;
	}

	@Override
	public String imemo() {
		return memo;
	}

	@Override
	public String iurl() {
		String _url = url;
		if (url.startsWith("blank:") || url.startsWith("self:")) {
			_url = url.substring(url.indexOf(":") + 1);
		}
		return _url;
	}
	
	@Override
	public int iblank() {
		int r = 0;
		if (url.startsWith("blank:")) {
			r = 1;
		}else if(url.startsWith("self:")){
			r = 0;
		}
		return r;
	}

	@Override
	public String iname() {
		return name;
	}

	@Override
	public String isort() {
		return sort;
	}

	@Override
	public IMenu imenu(String id) {
		IMenu menu = null;
		// Searches the stored list, which still holds removed menus until imenus has compacted it,
		// and returns null when no id matches.
		for (int i = 0; i < menus.size(); i++) {
			IMenu temp = (IMenu) menus.get(i);
			if (temp.id().equals(id)) {
				menu = temp;
				break;
			}
		}
		return menu;
	}

	@Override
	public List ichildmenu(String parentid) {
		List temp = new ArrayList();
		List list = this.imenus();
		for (int i = 0; i < list.size(); i++) {
			IMenu menu = (IMenu) list.get(i);
			// A menu counts as a child only if its parent id matches and it is not marked removed.
			if (menu.iparentid().equals(parentid)
					&& removeMenuId.indexOf("[" + menu.id() + "],") == -1) {
				temp.add(menu);
			}
		}
		return temp;
	}

	@Override
	public List istairmenus() {
		List temp = new ArrayList();
		List list = this.imenus();
		for (int i = 0; i < list.size(); i++) {
			IMenu menu = (IMenu) list.get(i);
			if (menu.iparentid().equals("0")
					&& removeMenuId.indexOf("[" + menu.id() + "],") == -1) {
				temp.add(menu);
			}
		}
		return temp;
	}

	@Override
	public List imenus() {
		// A null or empty list is returned as is.
		if (menus == null || menus.isEmpty()) return menus;
		if (!removeMenuId.equals("") && !clean) {
			for (int i = 0; i < menus.size(); i++) {
				IMenu menu = (IMenu) menus.get(i);
				if (removeMenuId.indexOf("[" + menu.id() + "],") > -1) {
					// Marked entries are set to null, and the survivors are then copied into a new
					// list that replaces menus.
					menus.set(i, null);
				}
			}
			List temp = new ArrayList();
			for (int i = 0; i < menus.size(); i++) {
				if (menus.get(i) != null) {
					temp.add(menus.get(i));
				}
			}
			menus = temp;
			clean = true;
		}
		return menus;
	}

	@Override
	public List iallmenus() {
		return menus;
	}

	@Override
	public void removeMenu(String id) {
		removeMenuId = removeMenuId + "[" + id + "],";
	}

	@Override
	public String toScript(String js) {
		StringTool.checkString(js).equals("");
		List jsonList = new ArrayList();
		ModuleJsonBean root = new ModuleJsonBean();
		root.setId("module_"+id);
		root.setText(name);
		root.setRealid(id);

		root.setMid(id);
		root.setMmemo(memo);
		root.setMurl(this.iurl());
		root.setMsort(sort);
		root.setMblank(this.iblank());
		jsonList.add(root);
		
		// Builds the same tree as ModuleManager.getAllModuleJson for this module alone, and also
		// gives menus with children the icon-menu1 and font-menu1 classes.
		List list = istairmenus();
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				IMenu menu = (IMenu) list.get(i);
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
				List children = this.ichildmenu(menu.id());
				if (children != null && !children.isEmpty()) {
					mbean.setIconCls("icon-menu1");
					mbean.setCls("font-menu1");
					mbean.setLeaf(false);
					this.toChildrenScript(mbean, children);
				}
				list.set(i, mbean);
			}
		}
		root.setChildren(list);
		String jsonArray = JSON.toJSONString(jsonList);
		return jsonArray;
	}

	@Override
	public String toStaticScript() {
		StringBuffer script = new StringBuffer();
		List list = istairmenus();
		for (int i = 0; i < list.size(); i++) {
			IMenu menu = (IMenu) list.get(i);
			// Each top-level menu becomes id#name#memo#url#haschildren, and menus are joined by
			// '@', as in "3#Home#Main#/a.jsp#true@4#List#Rows#/b.jsp#false".
			script.append(menu.id() + "#" + menu.iname() + "#" + menu.imemo()
					+ "#" + menu.iurl());
			if (menu.ihaschildren()) {
				script.append("#true");
			} else {
				script.append("#false");
			}
			if (i < list.size() - 1) {
				script.append("@");
			}
		}
		return script.toString();
	}

	/**
	 * Recurses depth first, overwriting each fresh ichildmenu list with beans before attaching it
	 * to the parent bean.
	 */
	private void toChildrenScript(IMenuJsonBean root, List childrens) {
		for (int i = 0; i < childrens.size(); i++) {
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
			List children = this.ichildmenu(menu.id());
			if (children != null && !children.isEmpty()) {
				mbean.setIconCls("icon-menu1");
				mbean.setCls("font-menu1");
				mbean.setLeaf(false);
				this.toChildrenScript(mbean, children);
			}
			childrens.set(i, mbean);
		}
		root.setChildren(childrens);
	}

	@Override
	public void reload(Map info) {
		if (info != null) {
			this.info = info;
			id = (String) info.get("ID");
			name = (String) info.get("NAME");
			memo = (String) info.get("MEMO");
			sort = (String) info.get("SORT");
			// MENUS is filled by ModuleManager.getModuleById with the IMenu objects of the module.
			menus = (List) info.get("MENUS");
			url = (String) info.get("URL");
		}
	}

}
