package jt.classic.system.object.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.object.IObject;
import jt.classic.system.user.IUser;
import jt.classic.system.workflow.WObject;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Table;

/**
 * implemtation witch is bundles to IObject.
 */
public class IObjectImpl extends AbstractSimpleBean implements IObject
{
	/**
	 * These fields are filled only by reload, from the column names of an ISYS_OBJECT row plus the
	 * CREATOR, WOBJECT and CONTENT entries.
	 */
	private String id;
	private String name;
	private String key;
	private String createtime;
	private String updatetime;
	private String creatorid;
	private String creatorname;
	private IUser user;
	private Map content;
	private WObject wobject;
	/**
	 * Stays true until reload sees a CONTENT entry.
	 */
	private boolean isEmpty=true;
	private String summary;
	private String keyword;
	private String desc;
	private int size;
	
	/**
	 * recive the details object's table grouped datas.
	 * @return a Map : this map that its key is table name and its value is a list object.
	 */
	public Map icontent(){
		return content;
	}
	
	/**
	 * recive the details object's table datas by instanced table.
	 * @param table : the table instance to indentify a table to operation by call this methed.
	 * @return a List : that is witch this table instance point to.
	 */
	public Object icontent(Table table){
		// Returns null when the table has no entry; content itself is null until reload or
		// iSetContent sets it.
		Object result=content==null?null:content.get(table.getName());
		return result;
	}
	
	/**
	 * if you need add one table's list into this objects's table list,use this method,you could schedule this method too.
	 * @param table : the table instance to indentify a table to operation by call this methed.
	 * @param infoList : the information's list that hangs on the table which this methed indicats,by call this methed, 
	 * you could easial add those datas into this object table.
	 */
	@SuppressWarnings("unchecked") 
	public void iSetContent(Table table,List infoList){
		// A null table is ignored.
		if(table!=null){
			if(content==null){
				content=new HashMap();
				// The caller's list is stored as given, not copied, so later calls for this table
				// add into that same list.
				content.put(table.getName(),infoList);
			}else{
				List r=(List)content.get(table.getName());
				// Later lists for an existing table are appended to the stored list.
				if(r==null) content.put(table.getName(),infoList);
				else r.addAll(infoList);
			}
		}
	}
	
	/**
	 * get object create time in string type.
	 * @return a String : object create time.
	 */
	public String icreatetime(){
		return createtime;
	}
	
	/**
	 * get the object create user.
	 * @return a IUser : the instanced user type.
	 */
	public IUser icreator(){
		return user;
	}
	
	/**
	 * get object creator id in string type.
	 * @return a String : object creator id.
	 */
	public String icreatorid(){
		return creatorid;
	}
	
	/**
	 * get the name of object creator in string type.
	 * @return a String : the name of object creator.
	 */
	public String icreatorname(){
		return creatorname;
	}
	
	/**
	 * get the object's id in string type.
	 * @return a String : object id.
	 */
	public String id(){
		return id;
	}
	
	/**
	 * get the object key in string type.
	 * @return a String : object key.
	 */
	public String ikey(){
		return key;
	}
	
	/**
	 * get the name of object in string.
	 * @return a String : the name of object.
	 */
	public String iname(){
		return name;
	}
	
	/**
	 * get the object that support the details object's infomation.
	 * @return a WObejct : the object's model that support the details object's infomation.
	 */
	public WObject iobject(){
		return wobject;
	}
	
	/**
	 * get the object update time in string type.
	 * @return a String : object update time.
	 */
	public String iupdatetime(){
		return updatetime;
	}
	
	/**
	 * get whether this object is an empty,if it be,that means it has no any datas in its details object's tables,if it isn't,that means it can recive it's their datas.
	 * @return a boolean : if true,this object is empty,otherwise,then not.  
	 */
	public boolean isEmpty(){
		return isEmpty;
	}
	
	/**
	 * get the object's sumamry description.
	 * @return a String : summary information in string.
	 */
	public String isummary(){
		return summary;
	}
	
	/**
	 * get the object's keywords description.
	 * @return a String : keywords information in string.
	 */
	public String ikeyword(){
		return keyword;
	}
	
	/**
	 * get the object's simple description.
	 * @return a String : description information in string.
	 */
	public String idesc(){
		return desc;
	}
	
	/**
	 * get the object's size.
	 * @return a int : the integer value to keeping object's size.
	 */
	public int size(){
		return size;
	}
	
	/**
	 * it is used to transfered the infomation into this object for some depths.
	 * @param map : a map type to keeping this object's infomations.
	 */
	public void reload(Map map){
		// A null map leaves every field unchanged.
		if(map!=null){
			this.info=map;
			this.id=(String)info.get("ID");
			this.name=(String)info.get("OBJ_NAME");
			this.key=(String)info.get("OBJ_KEY");
			this.createtime=(String)info.get("OBJ_CREATETIME");
			this.updatetime=(String)info.get("OBJ_UPDATETIME");
			this.creatorid=(String)info.get("OBJ_CREATORID");
			this.creatorname=(String)info.get("OBJ_CREATORNAME");
			this.wobject=(WObject)info.get("WOBJECT");
			// Emptiness follows the presence of the CONTENT key, not its row count; a CONTENT map
			// with no tables still counts as not empty.
			this.isEmpty=(!(info.containsKey("CONTENT")));
			this.content=(Map)info.get("CONTENT");
			this.user=(IUser)info.get("CREATOR");
			this.summary=(String)info.get("OBJ_SUMMARY");
			this.keyword=(String)info.get("OBJ_KEYWORD");
			this.desc=(String)info.get("OBJ_REMARK");
			// OBJ_SIZE must be a decimal string, e.g. "42" gives 42; a null or non-numeric value
			// makes parseInt throw NumberFormatException.
			this.size=Integer.parseInt((String)info.get("OBJ_SIZE"));
		}
	}
}
