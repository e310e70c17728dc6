/*
 * Holds one role as typed fields copied out of a row map by reload, and keeps that map as the
 * bean's resource. Before reload is called, each getter returns null, false or 0.
 */
package jt.classic.system.role.impl;

import java.util.Map;

import jt.classic.system.role.IRole;

import org.limp.basework.AbstractSimpleBean;

public class IRoleImpl extends AbstractSimpleBean implements IRole {
	
	private String id;
	private String name;
	private String memo;
	/**
	 * True only when the map's RV value is exactly the string "1".
	 */
	private boolean isreal;
	private int rvrating;
	private String rvtype;
	private String key;
	private Object[] objs;
	private boolean iaccede;
	
	public IRoleImpl(){
		super();
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public String imemo() {
		return memo;
	}

	@Override
	public String iname() {
		return name;
	}

	@Override
	public boolean ireal() {
		return isreal;
	}
	
	@Override
	public int irvrating() {
		return rvrating;
	}

	@Override
	public String irvtype() {
		return rvtype;
	}

	@Override
	public Object[] iobjects() {
		return objs;
	}
	
	@Override
	public String ikey() {
		return key;
	}
	
	@Override
	public boolean iaccede() {
		return iaccede;
	}

	@Override
	public Map getResource() {
		return info;
	}

	/**
	 * A null map is ignored and the previous state is kept. RVRATING, when present, must be a
	 * numeric string ("0" gives 0); when the key is absent the rating is 0.
	 */
	@Override
	public void reload(Map map) {
		if(null != map)
		{
			// The map is stored as given, so later changes to it show through getResource but not
			// through the fields set below.
			this.info = map;
			this.id = (String)map.get("ID");
			this.name = (String)map.get("NAME");
			this.memo = (String)map.get("MEMO");
			this.isreal = "1".equals(map.get("RV"));
			this.rvtype = (String)map.get("RVTYPE");
			this.rvrating = map.containsKey("RVRATING") ? Integer.parseInt((String)map.get("RVRATING")) : 0;
			// OBJECTS, when present, must be an Object[] or the cast fails.
			this.objs = (Object[])map.get("OBJECTS");
			this.key = (String)map.get("ROLEKEY");
			this.iaccede = "1".equals(map.get("ACCEDE"));
		}
		
	}

}
