/*
 * Holds one data book record that reload fills from a column map. The getters read back its id,
 * name, order, root and children flags and a properties map.
 */
package jt.classic.system.databook.impl;

import java.util.Map;

import jt.classic.system.AbstractIBigObject;
import jt.classic.system.databook.IDataBook;

/**
 * 数据登录簿实现类
 */
public class IDataBookImpl extends AbstractIBigObject implements IDataBook {
	
	private Map properties = null;
	private String hasChildren = "no";
	private String isRoot = "no";
	private int order;

	@Override
    public int iorder() {
	    return this.order;
    }

	@Override
    public boolean hasChildren() {
	    return "yes".equals(this.hasChildren);
    }

	@Override
    public Map iproperties() {
	    return this.properties;
    }

	@Override
    public boolean isRoot() {
	    return "yes".equals(this.isRoot);
    }

	@Override
    public String iproperty(String key) {
	    return this.properties != null ? (String) this.properties.get(key) : "";
    }

	@Override
    public void reload(Map m) {
		if(m != null) {
			this.info = m;
			this.setId((String) m.get("ID"));
			this.setName((String) m.get("D_NAME"));
			// HASCHILDREN and ISROOT count as true only when they are exactly "yes". Any other
			// value, null included, reads as false.
			this.hasChildren = (String) m.get("HASCHILDREN");
			this.isRoot = (String) m.get("ISROOT");
			this.properties = (Map) m.get("PROPERTIES");
			// D_ORDER must be a decimal string. A null or non-numeric value throws
			// NumberFormatException, and the fields above have already been replaced by then.
			this.order = Integer.parseInt((String) m.get("D_ORDER"));
		}
    }
}
