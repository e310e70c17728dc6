/*
 * Bean for a tab panel, holding its param and its tabs, which reload reads from the keys param and
 * tabList. Passing null re-reads the map already held.
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.limp.basework.AbstractSimpleBean;

public class ViewComponentTabPanel extends AbstractSimpleBean{

	private JSONObject param;
	private List<ViewComponentTab> tabList;
	
	public ViewComponentTabPanel(){
	}

	public JSONObject iparam() {
		return param;
	}

	public List<ViewComponentTab> iviewComponentTab() {
		return tabList;
	}

	@Override
	public void reload(Map map){
		if(map != null){
			this.info = map;
		}
		this.param = (JSONObject) info.get("param");
		this.tabList = (List<ViewComponentTab>) info.get("tabList");
	}
}
