/*
 * Holds one group read from a map: reload copies the map's values into typed fields, and the
 * accessors return them. Flag columns become true only when their value equals "1", and the
 * numeric columns are parsed as decimal integers. FLUMEIDS and FLUMENAMES are mark-joined ancestor
 * paths built by GroupMachining. The indexed accessors pick one segment of a path, and the
 * separator accessors re-join the whole path. Province, city and address values pass through
 * StringTool.defaultForEmpty with "" as the default, while the other accessors return the raw
 * field, which may be null.
 */
package jt.classic.system.group.impl;

import java.util.Map;

import jt.classic.system.databook.IDataIndex;
import jt.classic.system.group.IGroup;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

public class IGroupImpl extends AbstractSimpleBean implements IGroup{
	/**
	 * Separator of the path strings; GroupMachining appends it when it builds a child's path.
	 */
	public static String mark="/";
	private String id;
	private String name;
	private String desc;
	private String number;
	private boolean isbranch;
	private boolean istemporary;
	private boolean haschildren;
	private boolean haschildgroup;
	private boolean haschilduser;
	private int rating;
	private int level;
	private int order;
	private boolean isroot;
	private String parentid;
	private String flumeids;
	private String flumenames;	
	private String area;
	private String provNode;
	private String provName;
	//省份数据索引
	private IDataIndex provDataIndex;
	
	private String cityNode;
	private String cityName;
	//城市数据索引
	private IDataIndex cityDataIndex;
	private String addDtl;
	
	private String tel;
	private String email;
	
	private String deptCode;
	
	@Override
	public boolean hasChildren() {
		return haschildren;
	}
	@Override
	public boolean hasChildGroup() {
		return haschildgroup;
	}
	@Override
	public boolean hasChildUser() {
		return haschilduser;
	}

	@Override
	public String id() {
		return id;
	}
	
	@Override
	public String idesc() {
		return desc;
	}
	
	@Override
	public String iname() {
		return name;
	}
	@Override
	public String inumber(){
		return number;
	}
	@Override
	public boolean isbranch() {
		return isbranch;
	}
	@Override
	public String iarea() {
		return area;
	}
	@Override
	public boolean istemporary() {
		return istemporary;
	}
	@Override
	public int irating() {
		return rating;
	}
	@Override
	public int iorder() {
		return order;
	}
	@Override
	public int ilevel() {
		return level;
	}
	@Override
	public boolean isroot() {
		return isroot;
	}
	@Override
	public String iparendid() {
		return parentid;
	}
	
	/**
	 * Returns the group's name whatever ib is.
	 */
	@Override
	public String ibranchgroup(int ib){
		String n=this.name;
		return n;
	}
	
	/**
	 * Splits the name path on mark and returns the 0-based segment s, or defaultName when the path
	 * has no such segment. Example: with "Head/Sales/East", s=1 gives "Sales" and s=3 gives
	 * defaultName. String.split drops trailing empty segments, so a path ending in "/" yields one
	 * fewer segment. flumenames must be non-null.
	 */
	@Override
	public String iflumelabel(String defaultName,int s){
		String name=defaultName;
		String[] str=this.flumenames.split(mark);
		if(str.length>s) name=str[s];
		return name;
	}
	/**
	 * Same lookup as iflumelabel, applied to the id path.
	 */
	@Override
	public String iflumeid(String defaultID,int s){
		String id=defaultID;
		String[] str=this.flumeids.split(mark);
		if(str.length>s) id=str[s];
		return id;
	}
	/**
	 * A blank separator, or one equal to mark, returns the stored path unchanged. Otherwise every
	 * "/" is replaced, so "A/B" with " > " gives "A > B".
	 */
	@Override
	public String iflumelabel(String smark) {
		if(StringTool.checkString(smark).equals("") || StringTool.checkString(smark).equals(mark)) return flumenames;
		String str=flumenames.replaceAll("/",smark);
		return str;
	}
	@Override
	public String iprovNode() {
		return StringTool.defaultForEmpty(provNode,"");
	}
	@Override
	public String iprovName() {
		return StringTool.defaultForEmpty(provName,"");
	}
	@Override
	public String icityNode() {
		return StringTool.defaultForEmpty(cityNode,"");
	}
	@Override
	public String icityName() {
		return StringTool.defaultForEmpty(cityName,"");
	}
	@Override
	public String ideptCode() {
		return this.deptCode;
	}
	@Override
	public String iaddDtl() {
		return StringTool.defaultForEmpty(addDtl,"");
	}
	/**
	 * Same re-join as iflumelabel(String), applied to the id path.
	 */
	@Override
	public String iflumeid(String smark) {
		if(StringTool.checkString(smark).equals("") || StringTool.checkString(smark).equals(mark)) return flumeids;
		String str=flumeids.replaceAll("/",smark);
		return str;
	}
	@Override
	public void reload(Map info){
		if(info!=null){
			this.info=info;
			this.id=(String)this.info.get("ID");
			this.name=("".equals(this.info.get("NAME"))?"未命名组":(String)this.info.get("NAME"));
			this.desc=(String)this.info.get("INTRO");
			this.number=(String)this.info.get("DEPTNUMBER");
			this.deptCode=(String)this.info.get("DEPTCODE");
			this.area=(String)this.info.get("AREA");
			this.isbranch=this.info.get("ISBRANCH").equals("1");
			this.istemporary=this.info.get("TEMPORARY").equals("1");
			this.haschildren=this.info.get("HASCHILDREN").equals("1");
			this.haschildgroup=this.info.get("HASCHILDGROUP").equals("1");
			this.haschilduser=this.info.get("HASCHILDUSER").equals("1");
			this.order=Integer.parseInt((String)this.info.get("DISPORDER"));
			this.rating=Integer.parseInt((String)this.info.get("RATING"));
			this.level=Integer.parseInt((String)this.info.get("DEPTLEVEL"));
			this.isroot=this.info.get("ISROOT").equals("1");
			this.parentid=(String)this.info.get("PARENT_ID");
			this.flumeids=(String)this.info.get("FLUMEIDS");
			this.flumenames=(String)this.info.get("FLUMENAMES");
			//地市信息
			this.cityName=(String)this.info.get("CITYNAME");
			this.cityNode=(String)this.info.get("CITYNODE");
			// The data-index entries are cast, not converted, so the map must hold IDataIndex
			// objects under these keys.
			this.cityDataIndex = (IDataIndex)this.info.get("CITYDATAINDEX");
			//省市信息
			this.provName=(String)this.info.get("PROVNAME");
			this.provNode=(String)this.info.get("PROVNODE");
			this.provDataIndex = (IDataIndex)this.info.get("PROVDATAINDEX");
			
			this.addDtl=(String)this.info.get("ADDDTL");
			
			this.tel = (String)this.info.get("TEL");
			this.email = (String)this.info.get("EMAIL");
		}
	}
	@Override
	public String itel() {
		return this.tel;
	}
	@Override
	public String iemail() {
		return this.email;
	}
	@Override
	public IDataIndex iprovDataIndex() {
		return this.provDataIndex;
	}
	@Override
	public IDataIndex icityDataIndex() {
		return this.cityDataIndex;
	}

	
	
}
