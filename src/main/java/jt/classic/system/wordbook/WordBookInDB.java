/*
 * Keeps dictionary entries in two places. Insert, update and delete write ISYS_WORDBOOK rows
 * through the inherited bwutil and bwselectutil on the connection passed to the constructor. The
 * singleton holds an in-memory map from dictionary type to a list of XWordbook items, filled by
 * setWord. Lookups trim the type and take the first item in its list whose ID equals the id. If
 * nothing matches they fall back to null, "" or a caller default, and the synchronized map methods
 * keep readers and setWord from interleaving.
 */
package jt.classic.system.wordbook;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.wordbook.impl.XWordbookQueryImpl;

import org.limp.basework.SimpleBean4Table;
import org.limp.basework.impl.SimpleBean4TableImpl;

public class WordBookInDB extends SimpleManager{
	
	/**
	 * Created lazily through the private constructor, which is the constructor that builds wbmap.
	 */
	private static WordBookInDB wbindb;
	private Map wbmap;
	
	public static synchronized WordBookInDB getInstance(){
		if(wbindb == null){
			wbindb = new WordBookInDB();
		}
		return wbindb;
	}
	
	private WordBookInDB(){
		wbmap = new HashMap();
	}
	
	/**
	 * Instances made this way serve the database methods on the given connection, and this
	 * constructor does not create the item map.
	 */
	public WordBookInDB(Connection conn){
		super(conn);
	}
	
	/**
	 * 新增字典项
	 * @param type
	 * @param desc
	 * @return
	 * @throws ISystemException
	 */
	public String insertWordbook(String type,String desc) throws ISystemException{
		String id = null;
		try{
			SimpleBean4Table bean = new SimpleBean4TableImpl("ISYS_WORDBOOK");
			bean.getResource().put("wbkey", type);
			bean.getResource().put("wbdesc", desc);
			bean.getResource().put("wbstatus", "1");
			// WB_ID is read from the row info that manualSave1 returns and becomes the new id; an
			// insert always sets status "1".
			Map info = bwutil.manualSave1(bean,conn);
			id = (String)info.get("WB_ID");
		}catch(Exception ex){
			throw new ISystemException(ex);
		}
		return id;
	}
	
	/**
	 * 更新字典项
	 * @param type
	 * @param desc
	 * @throws ISystemException
	 */
	public void updateWordbook(String type,String desc) throws ISystemException{
		// The row is found by WB_KEY equal to type, and when no row exists the call does nothing.
		Map info = bwselectutil.selectSingleData("ISYS_WORDBOOK", "WB_KEY", type);
		if(info != null){
			try{
				SimpleBean4Table bean = new SimpleBean4TableImpl("ISYS_WORDBOOK");
				// The bean carries the row id to target that row, and status is set back to "1"
				// along with the new description.
				bean.getResource().put("wbid", info.get("WB_ID"));
				bean.getResource().put("wbdesc", desc);
				bean.getResource().put("wbstatus", "1");
				bwutil.manualUpdate1(bean,conn);
			}catch(Exception ex){
				throw new ISystemException(ex);
			}
		}
	}
	
	/**
	 * 更新字典项状态
	 * @param type
	 * @param status
	 * @throws ISystemException
	 */
	public void updateWordbook(String type,int status) throws ISystemException{
		Map info = bwselectutil.selectSingleData("ISYS_WORDBOOK", "WB_KEY", type);
		if(info != null){
			try{
				SimpleBean4Table bean = new SimpleBean4TableImpl("ISYS_WORDBOOK");
				bean.getResource().put("wbid", info.get("WB_ID"));
				// Status goes in as an int here, while insert and the description update put the
				// string "1".
				bean.getResource().put("wbstatus", status);
				bwutil.manualUpdate1(bean,conn);
			}catch(Exception ex){
				throw new ISystemException(ex);
			}
		}
	}
	
	/**
	 * 删除字典项
	 * @param type
	 * @throws ISystemException
	 */
	public void deleteWordbook(String type) throws ISystemException{
		// A type with no row is ignored, not reported.
		Map info = bwselectutil.selectSingleData("ISYS_WORDBOOK", "WB_KEY", type);
		if(info != null){
			try{
				SimpleBean4Table bean = new SimpleBean4TableImpl("ISYS_WORDBOOK");
				bean.getResource().put("wbid", info.get("WB_ID"));
				bwutil.manualDelete1(bean,conn);
			}catch(Exception ex){
				throw new ISystemException(ex);
			}
		}
	}
	
	public synchronized void setWord(String name,List list){
		// Replaces any earlier list under the same name, and the list is stored as given, not
		// copied.
		wbmap.put(name,list);
	}
	
	/**
	 * 获取字典查询器
	 * @param type
	 * @return
	 */
	public synchronized XWordbookQuery getWordbookQuery(String type){
		// The query gets a new ArrayList holding the cached items, so changes to the query's list
		// do not reach the map; the result is null when type is null or unknown.
		return (type == null || !wbmap.containsKey(type.trim())) ? null : new XWordbookQueryImpl(new ArrayList((List)wbmap.get(type.trim())));
	}
	
	/**
	 * 获取字典单项
	 * @param tp
	 * @param id
	 * @return
	 */
	public synchronized XWordbook getWordBookItem(String tp,String id){
		XWordbook wb = null;
		// The first item whose ID equals id wins, so a later duplicate id is never reached.
		if(tp!=null && wbmap.containsKey(tp.trim())){
			List items =(List)wbmap.get(tp.trim());
			if(items==null || items.isEmpty()) return wb;
			for(int i=0;i<items.size();i++){
				XWordbook item = (XWordbook)items.get(i);
				if(item.getID().equals(id)){
					wb = item;
					break;
				}
			}
		}
		return wb;
	}
	
	/**
	 * 获取字典单项名称
	 * @param tp
	 * @param id
	 * @return
	 */
	public synchronized String getWordBookItemName(String tp,String id){
		XWordbook wb = null;
		if(tp!=null && wbmap.containsKey(tp.trim())){
			List items =(List)wbmap.get(tp.trim());
			// An empty list returns "" at once, the same as no match.
			if(items==null || items.isEmpty()) return "";
			for(int i=0;i<items.size();i++){
				XWordbook item = (XWordbook)items.get(i);
				if(item.getID().equals(id)){
					wb = item;
					break;
				}
			}
		}
		return wb!=null?wb.getName():"";
	}
	
	/**
	 * 获取字典单项名称
	 * @param tp
	 * @param id
	 * @param defaultValue
	 * @return
	 */
	public synchronized String getWordBookItemName(String tp,String id,String defaultValue){
		XWordbook wb = null;
		if(tp!=null && wbmap.containsKey(tp.trim())){
			List items =(List)wbmap.get(tp.trim());
			if(items==null || items.isEmpty()) return defaultValue;
			for(int i=0;i<items.size();i++){
				XWordbook item = (XWordbook)items.get(i);
				if(item.getID().equals(id)){
					wb = item;
					break;
				}
			}
		}
		// A null defaultValue comes back as null, unlike the XML lookup, which turns it into "".
		return wb!=null?wb.getName():defaultValue;
	}
	
	/**
	 * 获取字典单项描述
	 * @param tp
	 * @param id
	 * @param defaultValue
	 * @return
	 */
	public synchronized String getWordBookItemDesc(String tp,String id,String defaultValue){
		XWordbook wb = null;
		if(tp!=null && wbmap.containsKey(tp.trim())){
			List items =(List)wbmap.get(tp.trim());
			if(items==null || items.isEmpty()) return defaultValue;
			for(int i=0;i<items.size();i++){
				XWordbook item = (XWordbook)items.get(i);
				if(item.getID().equals(id)){
					wb = item;
					break;
				}
			}
		}
		// The description is read from the item's "desc" content.
		return wb!=null?wb.getContent("desc"):defaultValue;
	}
	
	/**
	 * 获取字典单项属性
	 * @param tp
	 * @param id
	 * @param attName
	 * @param defaultValue
	 * @return
	 */
	public synchronized String getWordBookItemAttribute(String tp,String id,String attName,String defaultValue){
		XWordbook wb = null;
		if(tp!=null && wbmap.containsKey(tp.trim())){
			List items =(List)wbmap.get(tp.trim());
			if(items==null || items.isEmpty()) return defaultValue;
			for(int i=0;i<items.size();i++){
				XWordbook item = (XWordbook)items.get(i);
				if(item.getID().equals(id)){
					wb = item;
					break;
				}
			}
		}
		// A found item whose attribute is null also gives defaultValue; for example, a missing
		// attName "color" returns defaultValue.
		return (wb==null || wb.getContent(attName)==null)?defaultValue:wb.getContent(attName);
	}
	
}
