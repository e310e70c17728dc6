/*
 * Holds one table query definition in fields copied from the inherited info map and exposes them
 * through the TableQuery accessors. reload copies each value out of that map and derives three
 * filtered lists from resultItems: annex, alien and hidden result columns. Until reload runs, the
 * list getters return empty lists and the other getters return null; after it runs, most getters
 * return whatever the map held, null included. itoolbar resolves the toolbar ids against
 * TableViewCenter on each call and does not cache them.
 */
package jt.classic.system.tablequery.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.AbstractIBigObject;
import jt.classic.system.tablequery.TableQuery;
import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;

import org.limp.basework.Column;
import org.limp.mine.StringTool;

/**
 *	表查询实现类
 */
public class TableQueryImpl extends AbstractIBigObject implements TableQuery {

	private String defaultlist;
	private String purview;
	private String purviewRole;
	private String desc;
	private String jsurl;
	private String cssurl;
	private String showchk;
	private JSONObject export;
	
	private List queryItems = new ArrayList();
	private List relateItems = new ArrayList();
	private List orderbyItems = new ArrayList();
	private List restraintItems = new ArrayList();
	private List resultItems = new ArrayList();
	private List resultAnnexItems = new ArrayList();	
	private List resultAlienItems = new ArrayList();
	private List resultHiddenItems = new ArrayList();
	private List tables = new ArrayList();
	
	private String xml;
	private String fileName;
	private String filePath;
	
	private String toolbar;
	
	private JSONObject param;
	private String plugSQL;
	private String outroSQL;
	
	private String renderClass;
	private String dataSource;
	
	public JSONObject iparam() {
		return param;
	}
	
	/**
	 * Only the exact value "-1" turns default listing off; null or any other value leaves it on.
	 */
	public boolean idefaultlist() {
		if(defaultlist != null && defaultlist.equals("-1")){
			return false;
		}else{
			return true;
		}
	}
	
	public String ipurview() {
		return purview;
	}
	
	public String ipurviewRole() {
		return purviewRole;
	}
	
	public String ijsurl() {
		return jsurl;
	}
	
	public String icssurl() {
		return cssurl;
	}

	public String idesc() {
		return desc;
	}
	
	public List iqueryItems() {
		return queryItems;
	}
	
	public List irelateItems() {
		return relateItems;
	}
	
	public List iorderbyItems() {
		return orderbyItems;
	}
	
	public List irestraintItems() {
		return restraintItems;
	}
	
	public List iresultItems() {
		return resultItems;
	}
	
	public List iresultHiddenItems() {
		return resultHiddenItems;
	}

	public List iresultAlienItems() {
		return resultAlienItems;
	}
	
	public List iresultAnnexItems() {
		return resultAnnexItems;
	}
	
	public List itables() {
		return tables;
	}
	
	public boolean ishowchk() {
		// Checkboxes show only for the exact value "1"; null or any other value hides them.
		if(showchk != null && showchk.equals("1")){
			return true;
		}else{
			return false;
		}
	}
	
	public JSONObject iexport() {
		return export;
	}

	public String toXML() {
		return xml;
	}
	
	public String toFileName() {
		return fileName;
	}
	
	public String toFilePath() {
		return filePath;
	}
	
	//工具条
	public List<Map> itoolbar(){
		
		List<Map> toolbarList = new ArrayList<Map>();
		
		if (!toolbar.equals("")){
			// The toolbar is a comma-separated list of TableView ids. In "a,,b" the empty middle
			// entry is skipped and a and b are looked up; an id unknown to TableViewCenter prints
			// a warning and is left out.
			String tbs[] = toolbar.split(",");
			if (tbs.length>0){
				TableViewCenter tvcenter = TableViewCenter.getInstance();
				for(int i=0;i<tbs.length;i++){
					if (!tbs[i].equals("")){
						TableView tv = tvcenter.getTableView(tbs[i]);
						if (tv == null){
							System.err.println("system warning: toolbar<"+ tbs[i] +"> is invalid.");
						}else{
							// Each entry copies id, name, desc, purview, displaymode and iconcls
							// from the TableView into a new map, so callers get plain strings and
							// not the view itself.
							Map<String, String> temp = new HashMap<String, String>();
							temp.put("id", tv.id());
							temp.put("name", tv.iname());
							temp.put("desc", tv.idesc());
							temp.put("purview", tv.ipurview());
							temp.put("displaymode", tv.idisplaymode());
							temp.put("iconcls", tv.iconcls());
							toolbarList.add(temp);
						}
					}
				}
				return toolbarList;
			}else{
				return toolbarList;
			}
		}else{
			return toolbarList;
		}
	}
	
	public String iplugSQL() {
		return plugSQL;
	}
	
	public String ioutroSQL() {
		return outroSQL;
	}
	
	public void reload(Map map) {
		// A null argument keeps the current info map, so reload(null) re-derives every field from
		// the data already held.
		if(map != null){
			info = map;
		}
		bigoid = (String) info.get("id");
		bigoname = (String) info.get("name");
		desc = (String) info.get("desc");
		jsurl = (String) info.get("jsurl");
		cssurl = (String) info.get("cssurl");
		xml = (String) info.get("xml");
		fileName = (String) info.get("fileName");
		filePath = (String) info.get("filePath");
		// export and param are kept in the map as JSON text and are parsed into a JSONObject on
		// every reload.
		export = JSONObject.parseObject((String)info.get("export"));
		queryItems = (List) info.get("queryItems");
		relateItems = (List) info.get("relateItems");
		orderbyItems = (List) info.get("orderbyItems");
		resultItems = (List) info.get("resultItems");
		
		toolbar = (String) info.get("toolbar");
		
		// When resultItems is null or empty, the three derived lists are not rebuilt and keep
		// their earlier contents.
		if(resultItems != null && !resultItems.isEmpty()){
			resultAnnexItems = new ArrayList();
			resultAlienItems = new ArrayList();
			resultHiddenItems = new ArrayList();
			for(int i=0;i<resultItems.size();i++){
				Map temp = (Map)resultItems.get(i);
				String alien = (String) temp.get("alien");
				String show = (String) temp.get("show");
				Column column = (Column) temp.get("column");
				// One result item can go into several derived lists: an annex column with alien
				// "1" and show "-1" is copied into all three. Each copy is a new HashMap of the
				// item, so changing a derived entry's keys leaves resultItems untouched, though
				// values such as the Column object are shared.
				if(column != null && column.isAnnex()){
					resultAnnexItems.add(new HashMap(temp));
				}
				if(alien.equals("1")){
					resultAlienItems.add(new HashMap(temp));
				}
				if(show.equals("-1")){
					resultHiddenItems.add(new HashMap(temp));
				}
			}
		}
		restraintItems = (List) info.get("restraintItems");
		tables = (List) info.get("tables");
		
		showchk = (String) info.get("showchk");
		purview = (String) info.get("purview");
		purviewRole = (String) info.get("purviewRole");
		defaultlist = (String)info.get("defaultlist");
		
		// plugSQL, outroSQL, renderClass and dataSource go through StringTool.checkString, unlike
		// the other string fields, which are taken from the map as they are.
		plugSQL = StringTool.checkString(info.get("plugSQL"));
		outroSQL = StringTool.checkString(info.get("outroSQL"));
		
		param = JSONObject.parseObject((String)info.get("param"));
		
		renderClass = StringTool.checkString(info.get("renderClass"));
		
		dataSource = StringTool.checkString(info.get("dataSource"));
	}

	public String irenderClass() {
		return renderClass;
	}
	
	public String idataSource() {
		return dataSource;
	}

}
