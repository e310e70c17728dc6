/*
 * Holds one table view definition: its primary and foreign tables, form components, list
 * components, tab panels and display settings. reload() fills every field from the info map and
 * derives three lists: the tables handled as "single", all tables, and every list component
 * including those nested in tab panels. The lookup methods search those derived lists by name,
 * fake name or id. Per-table counter names and handle types come from maps and fall back to "-1"
 * and "single" when absent.
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Table;
import org.limp.mine.StringTool;

public class TableView extends AbstractSimpleBean {
	
	private String id;
	private String name;
	private String desc;
	private String displaymode;
	private Table[] foreignTables;
	
	/**
	 * The primary table plus the foreign tables whose handle type is exactly "single"; reload()
	 * fills it.
	 */
	private List<Table> singleTables=new ArrayList<Table>();
	private Table primaryTable;
	private Map counterNames;
	private Map handleTypes;
	
	/**
	 * Foreign tables first, then the primary table, in the order reload() appends them.
	 */
	private List<Table> tableList=new ArrayList<Table>();
	
	/**
	 * Loaded from the "allitems" key, while componentsNowhere below comes from "items".
	 */
	private List<ViewComponent> components;
	private List<ViewComponent> componentsNowhere;
	
	private List<ViewComponentInList> list;
	/**
	 * Flattened list of top-level list components and those inside every tab of every tab panel;
	 * both getComponentList lookups by id and by table search this list.
	 */
	private List<ViewComponentInList> allComponentList=new ArrayList<ViewComponentInList>();
	private List<ViewComponentInGroup> componentInGroup;
	private List<ViewComponentTabPanel> componentTabpanel;
	
	private String purview;
	
	private String filePath;
	private String jsurl;
	private String cssurl;
	private String xml;
	private String fileName;
	private String handlemode;
	private String listener;
	private String iconcls;
	private String size;
	
	private JSONObject param;
	
	public String ihandlemode(){
		return handlemode;
	}
	
	public String ilistener(){
		return listener;
	}
	
	public List<Table> isingleHandleTables(){
		return singleTables;
	}
	
	public List<ViewComponent> getComponents(){
		return components;
	}
	
	public List<ViewComponent> getComponentsNowhere(){
		return componentsNowhere;
	}
	
	public List<ViewComponentInGroup> getComponentInGroup(){
		return componentInGroup;
	}
	
	public List<ViewComponentTabPanel> getComponentTabPanel(){
		return componentTabpanel;
	}
	
	/**
	 * Keeps the components whose column's associated table has exactly this name; it matches the
	 * real name, not the fake name, and returns an empty list when there are no components.
	 */
	public List<ViewComponent> getComponents(String tableName){
		List<ViewComponent> temp=new ArrayList<ViewComponent>();
		ViewComponent vc;
		if(components!=null && !components.isEmpty()){
			for(ViewComponent vc_ : components){
				vc=(ViewComponent)vc_;
				if(vc.icolumn().associateTable().getName().equals(tableName))
					temp.add(vc_);
			}
			return temp;
		}
		return temp;
	}
	
	public List<ViewComponentInList> getComponentList(){
		return list;
	}
	
	public List<ViewComponentInList> getAllComponentList(){
		return allComponentList;
	}
	
	/**
	 * Linear search by id over the flattened list; returns the first match, or null when nothing
	 * matches or the list is empty.
	 */
	public ViewComponentInList getComponentList(String id){
		ViewComponentInList vil=null;
		if(allComponentList!=null && !allComponentList.isEmpty()){
			for(int i=0; i<allComponentList.size(); i++){
				ViewComponentInList temp=(ViewComponentInList)allComponentList.get(i);
				if(id.equals(temp.id())){
					vil=temp;
					break;
				}
			}
			return vil;
		}
		return vil;
	}
	
	/**
	 * Matches on the table's fake name against each component's table name, so a table is found
	 * only by the name the view's XML-side components use.
	 */
	public List<ViewComponentInList> getComponentList(Table table){
		List<ViewComponentInList> vclList=new ArrayList<ViewComponentInList>();
		ViewComponentInList temp;
		if(allComponentList!=null && !allComponentList.isEmpty()){
			for(int i=0; i<allComponentList.size(); i++){
				temp=(ViewComponentInList)allComponentList.get(i);
				if(table.getFakeName().equals(temp.itableName())){
					vclList.add(temp);
				}
			}
			return vclList;
		}
		return vclList;
	}
	
	public String id(){
		return id;
	}
	
	public String iname(){
		return name;
	}
	
	public Table iprimarytable(){
		return primaryTable;
	}
	
	public List<Table> itable(){
		return tableList;
	}
	
	/**
	 * Accepts either the real or the fake name. The loop has no break, so if several tables match,
	 * the last one in tableList is returned. The primary table is appended last, so it wins over a
	 * foreign table with the same name.
	 */
	public Table itable(String tableName){
		Table table=null;
		if(tableList!=null && !tableList.isEmpty()){
			for(int i=0; i<tableList.size(); i++){
				if(((Table)tableList.get(i)).getName().equals(tableName) ||
						((Table)tableList.get(i)).getFakeName().equals(tableName)){
					table=(Table)tableList.get(i);
				}
			}
			return table;
		}
		return table;
	}
	
	public String ipurview(){
		return purview;
	}
	
	public Table[] iforeigntables(){
		return foreignTables;
	}
	
	/**
	 * Returns the first foreign table whose real or fake name matches, or null if none does; it
	 * reads foreignTables directly, so that array must have been set by reload().
	 */
	public Table iforeigntable(String tableName){
		Table table=null;
		for(int i=0; i<foreignTables.length; i++){
			if(foreignTables[i].getName().equals(tableName) ||
					foreignTables[i].getFakeName().equals(tableName)){
				table=foreignTables[i];
				break;
			}
		}
		return table;
	}
	
	/**
	 * Gives "-1" when no counter-name map was loaded or the table has no entry or an empty one.
	 */
	public String icountername(String tableName){
		return counterNames==null? "-1" : StringTool.defaultForEmpty((String)counterNames.get(tableName), "-1");
	}
	
	/**
	 * Gives "single" both when the map is missing and when the table's entry is empty.
	 */
	public String ihandletype(String tableName){
		return handleTypes==null? "single" : StringTool.defaultForEmpty((String)handleTypes.get(tableName), "single");
	}
	
	public String toFilePath(){
		return filePath;
	}
	
	public String icssurl(){
		return cssurl;
	}
	
	public String ijsurl(){
		return jsurl;
	}
	
	public JSONObject iparam(){
		return param;
	}
	
	/**
	 * A null info keeps the previously stored map and re-reads it. Collections are assigned by
	 * cast, so a value of another type fails here with a ClassCastException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void reload(Map info) {
		if(info!=null)
			this.info=info;
		id=(String)this.info.get("id");
		components=(List<ViewComponent>)this.info.get("allitems");
		componentsNowhere=(List<ViewComponent>)this.info.get("items");
		list=(List<ViewComponentInList>)this.info.get("list");
		componentInGroup=(List<ViewComponentInGroup>)this.info.get("componentInGroup");
		componentTabpanel=(List<ViewComponentTabPanel>)this.info.get("componentTabpanel");
		filePath=(String)this.info.get("filePath");
		primaryTable=(Table)this.info.get("primaryTable");
		handleTypes=(Map)this.info.get("tableHandleTypes");
		// The primary table is always treated as single-handled, whatever handleTypes says for it.
		singleTables.add(primaryTable);
		foreignTables=(Table[])this.info.get("foreignTables");
		if(foreignTables!=null && foreignTables.length>0){
			for(int i=0; i<foreignTables.length; i++){
				tableList.add(foreignTables[i]);
				// Only an explicit "single" entry counts here, unlike ihandletype() which also
				// treats a missing entry as single. The lookup needs handleTypes to be present
				// whenever foreign tables exist.
				if("single".equals(handleTypes.get(foreignTables[i].getFakeName()))){
					singleTables.add(foreignTables[i]);
				}
			}
		}
		name=(String)this.info.get("name");
		tableList.add(primaryTable);
		purview=(String)this.info.get("purview");
		jsurl=(String)this.info.get("jsurl");
		cssurl=(String)this.info.get("cssurl");
		xml=(String)this.info.get("xml");
		fileName=(String)this.info.get("fileName");
		filePath=(String)this.info.get("filePath");
		handlemode=(String)this.info.get("handlemode");
		listener=(String)this.info.get("listener");
		desc=(String)this.info.get("desc");
		displaymode=(String)this.info.get("displaymode");
		iconcls=(String)this.info.get("iconcls");
		size=(String)this.info.get("size");
		counterNames=(Map)this.info.get("tableCounterNames");
		param=(JSONObject)this.info.get("param");
		// Builds allComponentList: first the top-level list components, then the list components
		// of each tab in each tab panel, in panel and tab order.
		if(list!=null && !list.isEmpty()){
			allComponentList.addAll(list);
		}
		if(componentTabpanel!=null && !componentTabpanel.isEmpty()){
			for(int i=0; i<componentTabpanel.size(); i++){
				List<ViewComponentTab> componentTabList=componentTabpanel.get(i).iviewComponentTab();
				if(componentTabList!=null && !componentTabList.isEmpty()){
					for(int j=0; j<componentTabList.size(); j++){
						List<ViewComponentInList> componentListInTab=componentTabList.get(j).iviewComponentInList();
						if(componentListInTab!=null && !componentListInTab.isEmpty())
							allComponentList.addAll(componentListInTab);
					}
				}
			}
		}
	}

	public String idesc() {
		return desc;
	}

	public String idisplaymode() {
		return displaymode;
	}

	public String ifileName() {
		return fileName;
	}

	public String toXML() {
		return xml;
	}

	public String iconcls() {
		return iconcls;
	}

	public String isize() {
		return size;
	}

}
