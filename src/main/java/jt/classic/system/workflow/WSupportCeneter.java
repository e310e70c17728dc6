/*
 * Loads the workflow support systems from conf/workflow/support.xml under the configured system
 * home and serves them through a singleton from getInstance. Call init before the getters, which
 * otherwise return empty collections or null. init builds one WSupportImpl for each system
 * element, keyed by its id attribute, and stores it in a map for lookup and in a list that keeps
 * file order. The default support is put only into the map, so getSupport finds it by DEFAULTKEY
 * but getSupportList never includes it.
 */
package jt.classic.system.workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.workflow.impl.WSupportImpl;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

public class WSupportCeneter{

	/**
	 * Created lazily inside the synchronized getInstance, and assigned nowhere else.
	 */
	private static WSupportCeneter center;
	
	/**
	 * Key under which init stores the built-in default support, and also the KEY value that
	 * default carries.
	 */
	public static final String DEFAULTKEY = "grooveSV";
	
	/*============================================================
	 * 
	 * 属性区
	 * 
	 *============================================================*/	
	//原始支持系统列表
	private Map supportMap;
	
	//用户单位获取接口列表
	private List supportList;

	/**
	 * Charset name read from the system configuration once, when the singleton is constructed.
	 */
	private String encoding = (String)XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
	
	/**
	 * Guards init so the file is parsed at most once for each instance.
	 */
	private boolean init;
	
	/*============================================================
	 * 
	 * 方法区
	 * 
	 *============================================================*/
	private WSupportCeneter(){
		supportList = new ArrayList();
		supportMap = new HashMap();
	}

	public void init(){
		if(!init){
			//获取XSYSTEM_HOME路径
			String systemHome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
			//配置文件
			File file = new File(new File(systemHome,"conf"+File.separator+"workflow"),"support.xml");
			try{
				SAXReader reader = new SAXReader();
				//禁止解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// read throws on a missing or malformed file; the catch below reports the error,
				// and the maps keep any entries added before the failure.
				Document document = reader.read(file);
				//获取root元素
				Iterator iter = document.getRootElement().elementIterator("system");
				while(iter.hasNext()){
					Element element = (Element)iter.next();
					//创建WSupport对象
					WSupport support = createSupport(element);
					//存入supportMap和supportList
					if(supportMap.containsKey(support.ikey())){
						// A later duplicate id is reported and dropped, so the first occurrence in
						// the file wins.
						System.err.println("reduplicate workflow support system '"+support.ikey()+"'.");
					}
					else{
						supportMap.put(support.ikey(),support);
						supportList.add(support);
					}
				}
			}
			catch(Exception ex){
				ISystem.catchException(this,ex);
			}
			// Added after the loop, so an entry in the file with id grooveSV is replaced by the
			// default here, and added even when reading failed.
			supportMap.put(WSupportCeneter.DEFAULTKEY,getDefaultSupport());
			// Set even when reading failed, so a failed load is not retried.
			init = true;
		}
	}

	//创建WSupport对象
	private WSupport createSupport(Element element){
		// Optional child elements that are absent leave their key out of the map given to reload,
		// while KEY is always put, passed through StringTool.checkString even when the id
		// attribute is missing.
		WSupport support = new WSupportImpl();
		Map temp = new HashMap();
		//获取键值
		String id = StringTool.checkString(element.attributeValue("id"));
		temp.put("KEY",id);
		//获取名称
		Element nameEle = element.element("name");
		if(nameEle != null){
			temp.put("NAME",StringTool.checkString(nameEle.getText()));
		}
		//获取数据源名称
		Element dsEle = element.element("datasource");
		if(dsEle != null){
			temp.put("DS",StringTool.checkString(dsEle.getText()));
		}
		//获取同步服务接口名称
		Element synEle = element.element("synsessionservice");
		if(synEle != null){
			temp.put("SYN",StringTool.checkString(synEle.getText()));
		}
		//获取用户单位管理接口名称
		Element ugEle = element.element("usergroupcenter");
		if(ugEle != null){
			temp.put("UGCENTER",StringTool.checkString(ugEle.getText()));
		}
		support.reload(temp);
		return support;
	}
	
	
	/*============================================================
	 * 
	 * 属性处理方法区
	 * 
	 *============================================================*/
	/**
	 * 获取WSupportCeneter单例对象.
	 */
	public static synchronized WSupportCeneter getInstance(){
		if(center == null){
			center = new WSupportCeneter();
		}
		return center;
	}

	/**
	 * 获取用户单位获取接口列表，返回一个List对象的副本。
	 */
	public List getSupportList(){
		// The list copy lets callers add or remove entries without changing the registry, but the
		// WSupport objects inside are the same instances.
		return new ArrayList(supportList);
	}

	/**
	 * 获取用户单位获取接口列表，返回一个Map对象的副本。
	 */
	public Map getSupportMap(){
		return new HashMap(supportMap);
	}

	/**
	 * 通过键值获取一个WSupport对象的实例，该实例为supportMap中同键值对象的副本，若无取到则返回null.
	 */
	public WSupport getSupport(String key){
		WSupport support = null;
		// An unknown key gives null, and so does any key before init has run.
		if(supportMap.containsKey(key)){
			// A new WSupportImpl is constructed from the stored entry, so the stored instance
			// itself is never handed out.
			WSupport temp = (WSupport)supportMap.get(key);
			//创建副本
			support = new WSupportImpl(temp);
		}
		return support;
	}
	
	/**
	 * 获取默认的支持系统对象.
	 */
	public static WSupport getDefaultSupport(){
		// Builds a fresh object on each call, with empty data source and sync service names and
		// DefaultUGCenter as the user-group class name.
		WSupport support = new WSupportImpl();
		Map temp = new HashMap();
		//获取键值
		temp.put("KEY",WSupportCeneter.DEFAULTKEY);
		temp.put("NAME","Default System");
		temp.put("DS","");
		temp.put("SYN","");
		temp.put("UGCENTER","jt.classic.system.workflow.support.DefaultUGCenter");
		support.reload(temp);
		return support;
	}

}
