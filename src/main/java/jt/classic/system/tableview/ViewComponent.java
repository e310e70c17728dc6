/*
 * Bean for one view field. Its getters return values that reload caches from the map keys id, idx,
 * name, label, column, param, type, dv, alien and length.
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Column;

public class ViewComponent extends AbstractSimpleBean{

	private String id;
	private String name;
	private String label;
	private String type;
	private JSONObject param;
	private String defaultValue;
	private String idx;
	private Column column;
	private boolean alien;
	private int length;
	
	public ViewComponent(){
	}
	
	public boolean ialien() {
		return alien;
	}

	public Column icolumn() {
		return column;
	}

	public String idefaultValue() {
		return defaultValue;
	}

	public String id() {
		return id;
	}

	public String ilabel() {
		return label;
	}

	public String iname() {
		return name;
	}

	public JSONObject iparam() {
		return param;
	}

	public String itype() {
		return type;
	}

	public String idx() {
		return idx;
	}
	
	public int ilength(){
		return length;
	}

	@Override
	public void reload(Map info){
		// A null map keeps the info already held and re-reads the same values from it.
		if(info != null){
			this.info = info;
		}
		this.id = (String) this.info.get("id");
		this.idx = (String) this.info.get("idx");
		this.name = (String) this.info.get("name");
		this.label = (String) this.info.get("label");
		this.column = (Column) this.info.get("column");
		this.param = (JSONObject) this.info.get("param");
		this.type = (String) this.info.get("type");
		this.defaultValue = (String) this.info.get("dv");
		// The "alien" entry must be present, and only the string "1" makes it true.
		this.alien = this.info.get("alien").equals("1");
		// Length falls back to -1 when the key is absent, and a present value must be an Integer.
		this.length = this.info.containsKey("length") ? ((Integer) this.info.get("length")).intValue() : -1;
	}
}
