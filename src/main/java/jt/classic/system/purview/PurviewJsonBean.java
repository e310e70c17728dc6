/*
 * Holds one purview row in the shape sent to the client. reload copies the ID, role, object,
 * PURVIEW, PURVIEWNAME and PURVIEW_INHERIT columns of a row map into fields and keeps the map in
 * the inherited info field; the getters then expose the fields as bean properties. inheritChk is a
 * boolean view of inherit that is true only when inherit is 1.
 */
package jt.classic.system.purview;

import java.util.Map;

import jt.classic.system.AbstractIBigObject;

public class PurviewJsonBean extends AbstractIBigObject{
	private String pid;
	private String rid;
	private String rname;
	private String rtype;
	private String oid;
	private String oname;
	private String otype;
	private String otname;
	private String purview;
	private String purviewName;
	private int inherit;
	private boolean inheritChk;
	
	public boolean isInheritChk() {
		return inheritChk;
	}
	/**
	 * Sets only the flag; inherit keeps its value, so the two can disagree after this call.
	 */
	public void setInheritChk(boolean inheritChk) {
		this.inheritChk = inheritChk;
	}
	public String getPurviewName() {
		return purviewName;
	}
	public void setPurviewName(String purviewName) {
		this.purviewName = purviewName;
	}
	public int getInherit() {
		return inherit;
	}
	/**
	 * Keeps inheritChk in step: 1 gives true, and 0 or any other value gives false.
	 */
	public void setInherit(int inherit) {
		this.inherit = inherit;
		inheritChk = inherit==1;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getOname() {
		return oname;
	}
	public void setOname(String oname) {
		this.oname = oname;
	}
	public String getOtname() {
		return otname;
	}
	public void setOtname(String otname) {
		this.otname = otname;
	}
	public String getOtype() {
		return otype;
	}
	public void setOtype(String otype) {
		this.otype = otype;
	}
	public String getPurview() {
		return purview;
	}
	public void setPurview(String purview) {
		this.purview = purview;
	}
	public String getRid() {
		return rid;
	}
	public void setRid(String rid) {
		this.rid = rid;
	}
	public String getRname() {
		return rname;
	}
	public void setRname(String rname) {
		this.rname = rname;
	}
	public String getRtype() {
		return rtype;
	}
	public void setRtype(String rtype) {
		this.rtype = rtype;
	}
	@Override
	public void reload(Map info) {
		if(info!=null){
			this.info = info;
			pid = (String) info.get("ID");
			oid = (String) info.get("OBJ_ID");
			otype = (String) info.get("OBJ_TYPE");
			oname = (String) info.get("OBJ_NAME");
			otname = (String) info.get("OBJ_TABLE");
			rid = (String) info.get("ROLE_ID");
			rname = (String) info.get("ROLE_NAME");
			rtype = (String) info.get("ROLE_TYPE");
			purview = (String) info.get("PURVIEW");
			inherit = Integer.parseInt((String)info.get("PURVIEW_INHERIT"));
			inheritChk = inherit==1?true:false;
			purviewName = (String) info.get("PURVIEWNAME");
		}
		
	}
	public String getPid() {
		return pid;
	}
	@Override
	public void setId(String pid) {
		this.pid = pid;
		
	}
}
