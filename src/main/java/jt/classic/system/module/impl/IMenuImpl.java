/*
 * Represents one ISYS_MODULE_MENU row, holding a reference to its owning module and finding its
 * children by matching parent ids among that module's menus. A "blank:" or "self:" prefix on the
 * stored URL sets the open mode and is stripped from the returned URL. The children list is built
 * once and then cached.
 */
package jt.classic.system.module.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jt.classic.system.module.IMenu;
import jt.classic.system.module.IModule;

import org.limp.basework.AbstractSimpleBean;

/**
 * 系统目录接口实现类.
 */
public class IMenuImpl extends AbstractSimpleBean implements IMenu {

	private String id;
	private String name, memo, sort;
	private String icon, iconlabel, moduleid, parentid;
	private String url;
	private List list;
	private IModule module;

	@Override
	public String id() {
		return id;
	}

	@Override
	public String imemo() {
		return memo;
	}

	@Override
	public String icon() {
		return icon;
	}

	@Override
	public String imoduleid() {
		return moduleid;
	}

	@Override
	public String iname() {
		return name;
	}

	@Override
	public String iparentid() {
		return parentid;
	}

	@Override
	public String isort() {
		return sort;
	}

	@Override
	public String iurl() {
		String _url = url;
		// For example, "blank:/a.jsp" gives "/a.jsp" and iblank 1, "self:/a.jsp" gives "/a.jsp"
		// and 0, and "/a.jsp" is returned unchanged with 0.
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
	public boolean ihaschildren() {
		boolean rnt = false;
		// Until ichildren has cached the list, the module's menus are scanned and the scan stops
		// at the first child.
		if (list == null) {
			List temp = module.imenus();
			for (int i = 0; i < temp.size(); i++) {
				IMenu menu = (IMenu) temp.get(i);
				if (menu.iparentid().equals(id)) {
					rnt = true;
					break;
				}
			}
		} else {
			rnt = !list.isEmpty();
		}
		return rnt;
	}

	@Override
	public List ichildren() {
		// The list is built on the first call only, so menus later removed from the module remain
		// in it.
		if (list == null) {
			list = new ArrayList();
			List temp = module.imenus();
			for (int i = 0; i < temp.size(); i++) {
				IMenu menu = (IMenu) temp.get(i);
				if (menu.iparentid().equals(id)) {
					list.add(menu);
				}
			}
		}
		return list;
	}

	@Override
	public IModule imodule() {
		return module;
	}

	@Override
	public String iconlabel() {
		return iconlabel;
	}

	@Override
	public void reload(Map info) {
		if (info != null) {
			this.info = info;
			id = (String) info.get("ID");
			name = (String) info.get("NAME");
			icon = (String) info.get("ICON");
			iconlabel = (String) info.get("ICONLABEL");
			memo = (String) info.get("MEMO");
			sort = (String) info.get("SORT");
			url = (String) info.get("URL");
			parentid = (String) info.get("PARENT_ID");
			moduleid = (String) info.get("MODULE_ID");
			// MODULE is put into the row map by ModuleManager.getModuleById, not read from a
			// column.
			module = (IModule) info.get("MODULE");
		}
	}

}
