/*
 * Bean for a list component, caching id, mode, counterName, tableName, items, param, groupBy and
 * orderBy from its info map. TableViewDataManager uses the counter name to split request values
 * into rows and the id to key rows read back.
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.limp.basework.AbstractSimpleBean;

public class ViewComponentInList extends AbstractSimpleBean{

	private String id;
	private JSONObject param;
	private String mode;
	private String counterName;
	private String tableName;
	private String groupBy;
	private String orderBy;
	
	private List<ViewComponent> list;
	
	public ViewComponentInList(){
	}

	public String id() {
		return id;
	}
	
	public List<ViewComponent> items() {
		return list;
	}

	public JSONObject iparam() {
		return param;
	}
	
	public String imode() {
		return mode;
	}

	public String icounterName() {
		return counterName;
	}

	public String itableName() {
		return tableName;
	}

	public String igroupBy() {
		return groupBy;
	}

	public String iorderBy() {
		return orderBy;
	}

	@Override
	public void reload(Map info){
		if(info != null){
			this.info = info;
		}
		id = (String) this.info.get("id");
		mode = (String) this.info.get("mode");
		counterName = (String) this.info.get("counterName");
		tableName = (String) this.info.get("tableName");
		list = (List<ViewComponent>) this.info.get("items");
		param = (JSONObject) this.info.get("param");
		// groupBy and orderBy are kept as they stand. TableViewDataManager treats "" as unset and
		// appends non-empty values to its SQL.
		groupBy = (String) this.info.get("groupBy");
		orderBy = (String) this.info.get("orderBy");
	}
}
