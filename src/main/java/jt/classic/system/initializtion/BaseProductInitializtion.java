/*
 * Seeds modules, nested menus and roles from productloading.xml in the configured product folder,
 * then fills a shared static map with system-configure wordbook values, the startup time and the
 * paths of thumb and icon pictures copied to a temp store. All XML seeding runs on one connection
 * and is committed once at the end, or rolled back together on any exception. Existing rows are
 * matched by module name, menu URL or role key, so rerunning load does not insert them twice.
 * reload refreshes only the map's wordbook and picture entries.
 */
package jt.classic.system.initializtion;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.AbstractInitializtion;
import jt.classic.system.role.RoleManager;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.utils.SystemTool;
import jt.classic.system.wordbook.WordBookInXML;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

public class BaseProductInitializtion extends AbstractInitializtion {
	/**
	 * The map is static, so all instances and callers share it. Because Hashtable rejects null
	 * keys and values, every value put here must be non-null.
	 */
	public static final Map<String, String> applicationMap = new Hashtable<String, String> ();

	@Override
	public void load() throws ISystemException {
		String syshome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		String productinit = StringTool.checkString(XSystemConfig.config().getProperty("PRODUCT-LOADING"));
		// An empty PRODUCT-LOADING only prints a warning; execution continues and still builds a
		// folder path from it.
		if(productinit.equals("")){
			System.err.println ("system message: invalid parameter 'PRODUCT-LOADING' in xsystem.config.");
		}
		
		Connection conn = null;
		try {
			File folder = new File (syshome, FileTool.wash (productinit, null));
			File file = new File (folder, "productloading.xml");
			// When the file is absent, no connection is opened and nothing is written, but the
			// application map is still filled below.
			if(file.exists ()){
				SystemDataSource ds = SystemDataSource.getInstance ();
				conn = ds.getConnection ();

				BaseworkUtil util = new BaseworkUtil ();
				SAXReader reader = new SAXReader ();
				Document document = reader.read (file);

				List moduleList = document.getRootElement ().elements ("module");
				if (moduleList != null && !moduleList.isEmpty ()) {
					for (int i = 0; i < moduleList.size(); i++) {
						Element moduleElement = (Element) moduleList.get (i);
						String mname = StringTool.checkString(moduleElement.attributeValue ("name"));
						String mmemo = StringTool.checkString(moduleElement.attributeValue ("memo"));
						String murl = StringTool.checkString(moduleElement.attributeValue ("url"));
						String msort = StringTool.checkString(moduleElement.attributeValue ("sort"));

						// create module;
						if (msort.equals ("")) {
							// A module without a sort attribute is stored with sort "0".
							msort = "0";
						}
						/* 检查 */
						String sql = "SELECT ID FROM ISYS_MODULE WHERE NAME = ?";
						DataTrimmerI trimmer = new DataTrimmerI (conn);
						DataItemList dil = trimmer.createDIL ();
						dil.set (mname);
						
						// A null result means no module has this name, so a row is inserted and
						// its generated ID is used. Otherwise the stored row keeps its memo, url
						// and sort, and its ID is reused for the menus.
						Map moduleInfo = trimmer.searchSingleData (sql, dil);
						String mid = null;
						if (moduleInfo == null) {
							SimpleBean4Table moduleBean = new SimpleBean4TableImpl (
									"ISYS_MODULE");
							moduleBean.getResource ().put ("mname", mname);
							moduleBean.getResource ().put ("mmemo", mmemo);
							moduleBean.getResource ().put ("murl", murl);
							moduleBean.getResource ().put ("msort", msort);
							Map info = util.manualSave1 (moduleBean, conn);
							mid = (String)info.get ("ID");
						}else{
							mid = (String)moduleInfo.get ("ID");
						}
						
						// Top-level menus of a module get parent id "0"; nested menus get their
						// parent menu's ID.
						initModuleMenu (moduleElement, mid, "0", util, conn);
					}
				}
				
				List roleList = document.getRootElement().elements("role");
				if (roleList != null && !roleList.isEmpty()) {
					RoleManager manager = new RoleManager (conn);
					for (int i = 0; i < roleList.size(); i++) {
						Element roleElement = (Element) roleList.get(i);
						String rkey = StringTool.checkString(roleElement.attributeValue ("key"));
						// A role is inserted only when its key is absent, and an existing role
						// with that key is left unchanged.
						if(!manager.containsRoleKey (rkey)){
							String rname = StringTool.checkString(roleElement.attributeValue ("name"));
							String rmemo = StringTool.checkString(roleElement.attributeValue ("memo"));

							SimpleBean4Table roleBean = new SimpleBean4TableImpl ("ISYS_ROLE");
							roleBean.getResource ().put ("rname", rname);
							roleBean.getResource ().put ("rmemo", rmemo);
							roleBean.getResource ().put ("rkey", rkey);
							// Every role created from the XML gets the fixed values rrv "1",
							// rrvtype "" and rrvrating "0".
							roleBean.getResource ().put ("rrv", "1");
							roleBean.getResource ().put ("rrvtype", "");
							roleBean.getResource ().put ("rrvrating", "0");
							
							util.manualSave1(roleBean, conn);
						}
					}
				}
				
				// One commit covers all modules, menus and roles, so a failure part way leaves
				// none of them saved.
				conn.commit();
			}
		} catch (Exception ex) {
			try {
				conn.rollback();
			}
			catch (Exception ex1) {
				ISystem.catchException (this, ex1);
			}
			
			// The exception is reported but not rethrown, so load goes on to fill the application
			// map.
			ISystem.catchException (ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		
		// 更多的属性由此处扩展
		applicationMap.put("systemName", WordBookInXML.getWordBookItemName ("system-configure", "systemName", ""));
		applicationMap.put("systemWelcome", WordBookInXML.getWordBookItemName ("system-configure", "systemWelcome", ""));
		applicationMap.put("systemLogin", WordBookInXML.getWordBookItemName ("system-configure", "systemLogin", ""));
		applicationMap.put("systemIndex", WordBookInXML.getWordBookItemName ("system-configure", "systemIndex", ""));
		applicationMap.put("systemTitle", WordBookInXML.getWordBookItemName ("system-configure", "systemTitle", ""));
		applicationMap.put("systemCopyright", WordBookInXML.getWordBookItemName ("system-configure", "systemCopyright", ""));
		applicationMap.put("systemVersion", WordBookInXML.getWordBookItemName ("system-configure", "systemVersion", ""));
		applicationMap.put("systemProducer", WordBookInXML.getWordBookItemName ("system-configure", "systemProducer", ""));
		applicationMap.put("systemDesktop", WordBookInXML.getWordBookItemName ("system-configure", "systemDesktop", ""));
		// The startup time is stored as epoch milliseconds and is set only in load, so reload
		// keeps the original value.
		applicationMap.put("serviceStartUpTime", String.valueOf (new Date ().getTime ()));
		
		try{
			SystemDataSource ds = SystemDataSource.getInstance ();
			conn = ds.getConnection ();
			// This second connection is only read from and is closed without a commit.
			AnnexTool annexTool = new AnnexTool(conn);
			
			AnnexInfo thumb = annexTool.getAnnex("SYSTEMCONFIGURE", "SYSTEMCONFIGURE", "thumb");
			if(thumb!=null){
				SystemTool.createTempPic("thumb", annexTool.getAnnexConent(thumb), thumb.getType());
				// The picture is written to the temp store and the map holds its web path; for
				// example, type "png" gives "/temp-store/thumb.png". With no annex, the value is
				// "".
				applicationMap.put("systemThumb", new StringBuilder("/temp-store/").append("thumb.").append(thumb.getType()).toString());
			}else{
				applicationMap.put("systemThumb", "");
			}
			
			AnnexInfo icon = annexTool.getAnnex("SYSTEMCONFIGURE", "SYSTEMCONFIGURE", "icon");
			if(icon!=null){
				SystemTool.createTempPic("icon", annexTool.getAnnexConent(icon), icon.getType());
				applicationMap.put("systemIcon", new StringBuilder("/temp-store/").append("icon.").append(icon.getType()).toString());
			}else{
				applicationMap.put("systemIcon", "");
			}
		}catch (Exception ex) {
			ISystem.catchException (ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
	}
	
	/**
	 * The method walks menu elements depth first. Each menu is looked up by URL alone across the
	 * whole menu table, so a URL already stored for any module reuses that row and its ID instead
	 * of inserting another. Every menu under a module is given that module's id, and each child
	 * menu receives its parent's ID as pid.
	 */
	private void initModuleMenu(Element parentElement, String mid, String pid, BaseworkUtil util, Connection conn) throws Exception{
		List menus = parentElement.elements ("menu");
		if(menus != null && menus.size ()>0){
			for (int j = 0; j < menus.size (); j++) {
				Element menuElement = (Element)menus.get (j);
				String name = StringTool.checkString(menuElement.attributeValue ("name"));
				String memo = StringTool.checkString(menuElement.attributeValue ("memo"));
				String url = StringTool.checkString (menuElement.attributeValue ("url"));
				String sort = StringTool.checkString(menuElement.attributeValue ("sort"));
				String blank = StringTool.checkString(menuElement.attributeValue ("blank"));

				// create menu;
				if (sort.equals ("")) {
					// A menu without a sort attribute is stored with sort "0".
					sort = "0";
				}
				/* 检查 */
				String sql = "SELECT ID FROM ISYS_MODULE_MENU WHERE URL = ?";
				DataTrimmerI trimmer = new DataTrimmerI (conn);
				DataItemList dil = trimmer.createDIL ();
				dil.set (url);
				
				Map menuInfo = trimmer.searchSingleData (sql, dil);
				String mnid = null;
				if (menuInfo == null) {
					SimpleBean4Table menuBean = new SimpleBean4TableImpl (
							"ISYS_MODULE_MENU");
					menuBean.getResource ().put ("mnname", name);
					menuBean.getResource ().put ("mnmemo", memo);
					menuBean.getResource ().put ("mnurl", url);
					menuBean.getResource ().put ("mnpid", pid);
					menuBean.getResource ().put ("mid", mid);
					menuBean.getResource ().put ("mnsort", sort);
					menuBean.getResource ().put ("mnblank", blank);
					Map info = util.manualSave1 (menuBean, conn);
					mnid = (String)info.get ("ID");
				}else{
					mnid = (String)menuInfo.get ("ID");
				}
				
				if(menuElement.elements("menu").size() > 0){
					// The recursion passes this menu's ID down as the parent id, so the tree in
					// the XML is stored as parent links.
					initModuleMenu (menuElement, mid, mnid, util, conn);
				}
			}
		}
	}

	/**
	 * reload rereads the wordbook values and pictures without touching the database rows seeded
	 * from the XML or serviceStartUpTime.
	 */
	@Override
	public void reload() throws ISystemException {
		// 更多的属性由此处扩展
		applicationMap.put("systemName", WordBookInXML.getWordBookItemName ("system-configure", "systemName", ""));
		applicationMap.put("systemWelcome", WordBookInXML.getWordBookItemName ("system-configure", "systemWelcome", ""));
		applicationMap.put("systemLogin", WordBookInXML.getWordBookItemName ("system-configure", "systemLogin", ""));
		applicationMap.put("systemIndex", WordBookInXML.getWordBookItemName ("system-configure", "systemIndex", ""));
		applicationMap.put("systemTitle", WordBookInXML.getWordBookItemName ("system-configure", "systemTitle", ""));
		applicationMap.put("systemCopyright", WordBookInXML.getWordBookItemName ("system-configure", "systemCopyright", ""));
		applicationMap.put("systemVersion", WordBookInXML.getWordBookItemName ("system-configure", "systemVersion", ""));
		applicationMap.put("systemProducer", WordBookInXML.getWordBookItemName ("system-configure", "systemProducer", ""));
		applicationMap.put("systemDesktop", WordBookInXML.getWordBookItemName ("system-configure", "systemDesktop", ""));
		
		// A failure while fetching pictures is reported and leaves the thumb and icon entries as
		// they were before the call.
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance ();
			conn = ds.getConnection ();
			AnnexTool annexTool = new AnnexTool(conn);
			
			AnnexInfo thumb = annexTool.getAnnex("SYSTEMCONFIGURE", "SYSTEMCONFIGURE", "thumb");
			if(thumb!=null){
				SystemTool.createTempPic("thumb", annexTool.getAnnexConent(thumb), thumb.getType());
				applicationMap.put("systemThumb", new StringBuilder("/temp-store/").append("thumb.").append(thumb.getType()).toString());
			}else{
				applicationMap.put("systemThumb", "");
			}
			
			AnnexInfo icon = annexTool.getAnnex("SYSTEMCONFIGURE", "SYSTEMCONFIGURE", "icon");
			if(icon!=null){
				SystemTool.createTempPic("icon", annexTool.getAnnexConent(icon), icon.getType());
				applicationMap.put("systemIcon", new StringBuilder("/temp-store/").append("icon.").append(icon.getType()).toString());
			}else{
				applicationMap.put("systemIcon", "");
			}
		}catch (Exception ex) {
			ISystem.catchException (ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
	}

}
