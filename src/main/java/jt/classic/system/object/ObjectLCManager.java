package jt.classic.system.object;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.AbstractSimpleManager;
import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.object.impl.IObjectImpl;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WObjectRegister;
import jt.classic.system.workflow.WSupportUGCenter;

import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.annex.AnnexInfo;

/**
 * Loads ISYS_OBJECT records and gathers their content rows by following ISYS_OBJECT_RELATION links
 * into each table of the object's WObject.
 */
public class ObjectLCManager extends AbstractSimpleManager
{
	public ObjectLCManager()
	{
	}
	
	/**
	 * construct this manager with datasource connection.
	 * @param conn :datasource connection.
	 */
	public ObjectLCManager(Connection conn)
	{
		super(conn);
	}
	
	/**
	 * operating:ObjectLCManager::getObjectByCreator
	 * <p>function : get object by a creater.</p>
	 * <p>description : this method is available to get the latest created object whose creator id
	 * is the value of this method param "creatorid".</p>
	 * @param key : the object key of the WObject.
	 * @param creatorid : the creator id of user in system.
	 * @return jt.classic.system.object.IObject :an instance of Object type.
	 * @throws ISystemException : throw out exceptions on operating.
	 */
	public IObject getObjectByCreator(String key,String creatorid)throws ISystemException{
		// The descending creation time puts the newest object for this key and creator in the
		// first row.
		String sql="SELECT ID FROM ISYS_OBJECT WHERE OBJ_KEY = ? AND OBJ_CREATORID = ? ORDER BY OBJ_CREATETIME DESC";
		DataTrimmerI.DataItemList dil=trimmerI.createDIL();
		dil.set(key);
		dil.set(creatorid);
		Map info=trimmerI.searchSingleData(sql,dil);
		IObject obj=null;
		// Returns null when no row matches, unlike getObjectById, which throws.
		if(info!=null){
			String id=(String)info.get("ID");
			obj=getObjectById(id);
		}
		return obj;
	}
	
	/**
	 * operating:ObjectLCManager::getObjectById
	 * <p>function : get object infomation by it's id value.</p>
	 * @param id :the id value of Object.
	 * @return jt.classic.system.object.IObject :an instance of Object type.
	 * @throws ISystemException : throw out exceptions on operating.
	 */
	public IObject getObjectById(String id)throws ISystemException{
		String sql="SELECT * FROM ISYS_OBJECT WHERE ID = ?";
		DataTrimmerI.DataItemList dil=trimmerI.createDIL();
		dil.set(id);
		Map info=trimmerI.searchSingleData(sql,dil);
		WObject object=null;
		IObject obj=new IObjectImpl();
		if(info!=null){
			String key=(String)info.get("OBJ_KEY");
			String userid=(String)info.get("OBJ_CREATORID");
			WObjectRegister register=WObjectRegister.getInstance();
			WSupportUGCenter center=null;
			try{
				object=register.findWObject(key);
				center=object.isupport().iusergroupcenter();
				// The user lookup runs on this manager's connection.
				center.setConnection(conn);
				IUser creator=center.getUserById(userid);
				info.put("CREATOR",creator);
				info.put("WOBJECT",object);
				Map content=getObjectContentById(id,object);
				info.put("CONTENT",content);
			}catch(Exception ex){
				// Any failure while resolving the WObject, creator or content is rethrown with the
				// object key in the message.
				throw new ISystemException("can't find object['"+key+"']",ex);
			}finally{
				// Runs on success and on failure; only a center that is not on the default
				// datasource is cleaned.
				if(center!=null&&!center.datasourceIsDefault())center.clean();
			}
			// CREATOR, WOBJECT and CONTENT are added to the row first, so reload picks them up;
			// because CONTENT is always present here, the loaded object reports isEmpty() as
			// false.
			obj.reload(info);
		}else{
			// An unknown id throws rather than returning null.
			throw new ISystemException("can't find object by id['"+id+"']");
		}
		return obj;
	}
	
	/**
	 * operating:ObjectLCManager::getObjectByRelation
	 * <p>function : get object infomation by the correlated relationship key value.</p>
	 * @param tableName :the correlated table name
	 * @param pkid :the target pk id value.
	 * @return jt.classic.system.object.IObject :an instance of Object type.
	 * @throws ISystemException : throw out exceptions on operating.
	 */
	public IObject getObjectByRelation(String tableName,String pkid)throws ISystemException{
		// A pkid is matched together with its table name, so the same pkid in two tables resolves
		// separately. Returns null when no link exists.
		String sql="SELECT ISYS_OBJECT.ID FROM ISYS_OBJECT,ISYS_OBJECT_RELATION WHERE ISYS_OBJECT.ID = ISYS_OBJECT_RELATION.ID AND OBJ_TABLE = ? AND OBJ_PKID = ?";
		DataTrimmerI.DataItemList dil=trimmerI.createDIL();
		dil.set(tableName);
		dil.set(pkid);
		Map info=trimmerI.searchSingleData(sql,dil);
		IObject obj=null;
		if(info!=null){
			String id=(String)info.get("ID");
			obj=getObjectById(id);
		}
		return obj;
	}
	
	/**
	 * operating:ObjectLCManager::getObjectContentById
	 * <p>description :indentify the contents of object by object's id value.</p>
	 * <p>return : result will return a map that its key is the table name and its value is a list.
	 * <br>example:
	 * {<br>"TABLENAME":[{"COLUMN1NAME":"VALUE",...},{...}]<br>"TABLENAME2":[...]<br>}</p>
	 * @param id :the id of entire object
	 * @param object :the instance of WObject created on getObjectById().
	 * @return a Map : this map that its key is table name and its value is a list object.
	 * @throws ISystemException
	 */
	public Map getObjectContentById(String id,WObject object)throws ISystemException{
		// A table with no relation rows gets no entry, so callers should expect missing keys
		// rather than empty lists.
		Map result=new HashMap();
		List tables=object.itables();
		if(tables!=null&&!tables.isEmpty()){
			for(int i=0;i<tables.size();i++){
				Table table=(Table)tables.get(i);
				Column column=null;
				try{
					// The first primary key column is the lookup column for content rows; a
					// failure here is reported and column stays null.
					column=table.column(table.getPrimaryKey()[0]);
				}catch(Exception ex){
					ISystem.catchException(this,ex);
				}
				String sql="SELECT * FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ?";
				DataTrimmerI.DataItemList dil=trimmerI.createDIL();
				dil.set(id);
				dil.set(table.getName());
				List list=trimmerI.searchMultiData(sql,dil);
				if(list!=null&&!list.isEmpty()){
					for(int k=0;k<list.size();k++){
						Map objContent=(Map)list.get(k);
						String tname=(String)objContent.get("OBJ_TABLE");
						String tkvalue=(String)objContent.get("OBJ_PKID");
						// tname equals table.getName() because the relation query filters on it.
						sql="SELECT * FROM "+tname+" WHERE "+column.getName()+" = ?";
						sql+=" ORDER BY "+column.getName();
						DataTrimmerI.DataItemList dil2=trimmerI.createDIL();
						dil2.set(tkvalue);
						Map content=trimmerI.searchSingleData(sql,dil2);
						if(content==null){
							ISystem.catchException(new ISystemException("object's content {table['"+tname+"'], id['"+tkvalue+"']} is missing."));
							continue;
						}
						if(table.hasAnnex()){
							String[] annexs=table.getAnnex();
							if(annexs!=null){
								AnnexTool tool=new AnnexTool(conn);
								for(int j=0;j<annexs.length;j++){
									String ax=annexs[j];
									try{
										Column annexColumn=table.column(ax);
										// The form names ALLFREE and ALLRESTRICT, in any letter
										// case, load every annex of the record; any other form
										// name loads only annexes of that form.
										if("ALLFREE".equals(annexColumn.getFormName().toUpperCase())||"ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase())){
											AnnexInfo[] annexinfos=tool.getAnnexs(tkvalue,table.getName());
											// The annex key is set only when at least one annex
											// exists, so an absent key means no annexes.
											if(annexinfos!=null&&annexinfos.length>0)content.put(ax,annexinfos);
										}else{
											AnnexInfo[] annexinfos=tool.getAnnexs(tkvalue,table.getName(),annexColumn.getFormName());
											if(annexinfos!=null&&annexinfos.length>0)content.put(ax,annexinfos);
										}
									}catch(Exception ex){
										// A failing annex column is reported and skipped; the
										// remaining columns are still read.
										ISystem.catchException(this,ex);
									}
								}
							}
						}
						// Rows are grouped by table name, e.g. two relation rows for table A give
						// {"A":[row1,row2]}.
						if(result.containsKey(tname)){
							((List)result.get(tname)).add(content);
						}else{
							List l=new ArrayList();
							l.add(content);
							result.put(tname,l);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * operating:ObjectLCManager::getObjectContentById
	 * <p>description :indentify the contents on target table by object's id value.</p>
	 * @param id :the id value of Object.
	 * @param object :the instance of WObject created on getObjectById().
	 * @param tableName :the table name you want to get datas on it.
	 * @return a List : this list record that all datas on target table witch last param "tableName" point to.
	 * @throws ISystemException
	 */
	public List getObjectContentById(String id,WObject object,String tableName)throws ISystemException{
		// Stays empty when no table of the WObject has this name.
		List l=new ArrayList();
		List tables=object.itables();
		if(tables!=null&&!tables.isEmpty()){
			for(int i=0;i<tables.size();i++){
				Table table=(Table)tables.get(i);
				if(table.getName().equals(tableName)){
					Column column=null;
					try{
						column=table.column(table.getPrimaryKey()[0]);
					}catch(Exception ex){
						ISystem.catchException(this,ex);
					}
					String sql="SELECT * FROM ISYS_OBJECT_RELATION WHERE ID = ? AND OBJ_TABLE = ?";
					DataTrimmerI.DataItemList dil=trimmerI.createDIL();
					dil.set(id);
					dil.set(table.getName());
					List list=trimmerI.searchMultiData(sql,dil);
					if(list!=null&&!list.isEmpty()){
						for(int k=0;k<list.size();k++){
							Map objContent=(Map)list.get(k);
							String tname=(String)objContent.get("OBJ_TABLE");
							String tkvalue=(String)objContent.get("OBJ_PKID");
							sql="SELECT * FROM "+tname+" WHERE "+column.getName()+" = ?";
							sql+=" ORDER BY "+column.getName();
							DataTrimmerI.DataItemList dil2=trimmerI.createDIL();
							dil2.set(tkvalue);
							Map content=trimmerI.searchSingleData(sql,dil2);
							// A relation row whose content row is gone is reported and left out of
							// the list.
							if(content!=null){
								if(table.hasAnnex()){
									String[] annexs=table.getAnnex();
									if(annexs!=null){
										AnnexTool tool=new AnnexTool(conn);
										for(int j=0;j<annexs.length;j++){
											String ax=annexs[j];
											try{
												Column annexColumn=table.column(ax);
												if("ALLFREE".equals(annexColumn.getFormName().toUpperCase())||"ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase())){
													AnnexInfo[] annexinfos=tool.getAnnexs(tkvalue,table.getName());
													if(annexinfos!=null&&annexinfos.length>0)content.put(ax,annexinfos);
												}else{
													AnnexInfo[] annexinfos=tool.getAnnexs(tkvalue,table.getName(),annexColumn.getFormName());
													if(annexinfos!=null&&annexinfos.length>0)content.put(ax,annexinfos);
												}
											}catch(Exception ex){
												ISystem.catchException(this,ex);
											}
										}
									}
								}
								l.add(content);
							}else{
								ISystem.catchException(new ISystemException("object's content {table['"+tname+"'], id['"+tkvalue+"']} is missing."));
							}
						}
					}
					// Only the first table with a matching name is read.
					break;
				}
			}
		}
		return l;
	}
}
