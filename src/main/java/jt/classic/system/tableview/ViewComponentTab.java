/*
 * Bean for one tab, reading its name, its param and three lists from the info keys items (plain
 * components), componentInGroup (groups) and list (list components).
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.limp.basework.AbstractSimpleBean;

public class ViewComponentTab extends AbstractSimpleBean{

	private String name;
	private JSONObject param;
	private List<ViewComponent> vcList;
	private List<ViewComponentInGroup> vcigList;
	private List<ViewComponentInList> vcilList;
	
	public ViewComponentTab(){
	}

	public String iname() {
		return name;
	}

	public JSONObject iparam() {
		return param;
	}

	public List<ViewComponent> iviewComponent() {
		return vcList;
	}

	public List<ViewComponentInGroup> iviewComponentInGroup() {
		return vcigList;
	}

	public List<ViewComponentInList> iviewComponentInList() {
		return vcilList;
	}

	@Override
	public void reload(Map map){
		// A null map keeps the info already held.
		if(map != null){
			this.info = map;
		}
		name = (String) info.get("name");
		param = (JSONObject) info.get("param");
		vcList = (List<ViewComponent>) info.get("items");
		vcigList = (List<ViewComponentInGroup>) info.get("componentInGroup");
		vcilList = (List<ViewComponentInList>) info.get("list");
	}
	
}
