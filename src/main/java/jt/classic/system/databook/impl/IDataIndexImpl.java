/*
 * Represents one data index node that reload fills from a column map and the getters then read.
 * reload copies the DI_* columns into fields. It also turns the PROPERTIES list into a map keyed
 * by each property's iname, so iproperty can find one property without scanning the list. The list
 * and map getters return the stored references themselves.
 */
package jt.classic.system.databook.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.databook.IDataIndex;
import jt.classic.system.databook.IDataIndexProperty;

import org.limp.basework.AbstractSimpleBean;

/**
 * 数据索引默认实现
 */
public class IDataIndexImpl extends AbstractSimpleBean implements IDataIndex {
	
	/** ID */
	private String id;
	/** 数据索引名称 */
	private String name;
	/** 数据索引描述 */
	private String desc;
	/** 数据索引是否含有子数据索引 */
	private boolean hasChildren;
	/** 数据索引性质 */
	private String key;
	/** 数据索引代码 */
	private String code;
	/** 层级 */
	private int level;
	/** 顺序编号 */
	private int order;
	/** 父数据索引 */
	private String parentId;
	/** 数据索引属性列表 */
	private List propList;
	/** 数据索引属性映射 */
	private Map propMap;
	/** 根数据索引标识 */
	private boolean isRoot;
	/** 拼音码 */
	private String pycode;
	/** 业务码 */
	private String ywcode;
	/** 是否有效 */
	private boolean valid;
	
	@Override
    public String idesc() {
	    return this.desc;
    }

	@Override
    public boolean hasChildren() {
	    return this.hasChildren;
    }

	@Override
    public String icode() {
	    return this.code;
    }

	@Override
    public int ilevel() {
	    return this.level;
    }

	@Override
    public String ikey() {
	    return this.key;
    }

	@Override
    public int iorder() {
	    return this.order;
    }

	@Override
    public String iparent() {
	    return this.parentId;
    }

	@Override
    public List ipropertiesList() {
	    return this.propList;
    }

	@Override
    public Map ipropertiesMap() {
	    return this.propMap;
    }

	@Override
    public IDataIndexProperty iproperty(String key) {
	    // Returns null when no property map was ever built or the name is absent. A name mapped to
	    // null also gives null.
	    return this.propMap != null && this.propMap.containsKey(key) ? (IDataIndexProperty) this.propMap.get(key) : null;
    }

	@Override
    public String ipycode() {
	    return this.pycode;
    }

	@Override
    public boolean isRoot() {
	    return this.isRoot;
    }

	@Override
    public String iywcode() {
	    return this.ywcode;
    }

	@Override
    public boolean valid() {
	    return this.valid;
    }

	@Override
    public String id() {
	    return this.id;
    }

	@Override
    public String iname() {
	    return this.name;
    }

	@Override
    public void reload(Map info) {
		if(info != null) {
			this.info = info;
			this.id = (String) info.get("DI_ID");
			this.name = (String) info.get("DI_NAME");
			this.desc = (String) info.get("DI_DESC");
			this.key = (String) info.get("DI_KEY");
			this.code = (String) info.get("DI_CODE");
			// The children and valid flags are true only for the string "1", while the root flag
			// checks for "yes". A null value reads as false for all three.
			this.hasChildren = "1".equals((String) info.get("DI_HASCHILDREN"));
			this.isRoot = "yes".equals((String) info.get("ISROOT"));
			// DI_LEVEL and DI_ORDER must be decimal strings. A null or non-numeric value throws
			// NumberFormatException, leaving the fields above already replaced and the fields
			// below unchanged.
			this.level = Integer.parseInt((String) info.get("DI_LEVEL"));
			this.order = Integer.parseInt((String) info.get("DI_ORDER"));
			this.valid = "1".equals((String) info.get("DI_VALID"));
			this.propList = (List) info.get("PROPERTIES");
			// The map is rebuilt only for a non-empty list, and properties sharing a name keep the
			// last one. With a null or empty list the previous map is kept, so it stays null only
			// if it was never filled.
			if(this.propList != null && !this.propList.isEmpty()) {
				this.propMap = new HashMap();
				for(int i = 0; i < this.propList.size(); i++) {
					IDataIndexProperty temp = (IDataIndexProperty) this.propList.get(i);
					this.propMap.put(temp.iname(), temp);
				}
			}
			this.pycode = (String) info.get("DI_PYCODE");
			this.ywcode = (String) info.get("DI_YWCODE");
			this.parentId = (String) info.get("DI_PARENT");
		}
    }

}
