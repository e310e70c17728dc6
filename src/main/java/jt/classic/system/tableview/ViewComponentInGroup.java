/*
 * Bean for a group of view components, caching the group name, width, column count, hook list
 * text, item list and param that reload reads from its info map.
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.limp.basework.AbstractSimpleBean;

public class ViewComponentInGroup extends AbstractSimpleBean{

	private String groupName;
	private JSONObject param;
	private int groupWidth;
	private String hookList;
	private int columnCount;
	
	private List<ViewComponent> list;
	
	public ViewComponentInGroup(){
	}
	
	public String igroupName() {
		return groupName;
	}

	public List<ViewComponent> items() {
		return list;
	}

	public JSONObject iparam() {
		return param;
	}

	public int igroupWidth() {
		return groupWidth;
	}

	public String ihookList() {
		return hookList;
	}

	public int icolumnCount() {
		return columnCount;
	}

	@Override
	public void reload(Map info){
		// A null map keeps the info already held.
		if(info != null){
			this.info = info;
		}
		groupName = (String) this.info.get("groupName");
		// groupWidth and columnCount are unboxed into int, so both entries must be present as
		// Integers. The items list is cast without checking its elements.
		groupWidth = (Integer) this.info.get("groupWidth");
		columnCount = (Integer) this.info.get("columnCount");
		hookList = (String) this.info.get("hookList");
		list = (List<ViewComponent>) this.info.get("items");
		param = (JSONObject) this.info.get("param");
	}
	
}
