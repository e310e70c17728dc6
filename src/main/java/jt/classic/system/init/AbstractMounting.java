/*
 * Shared base for the system and user mountings. Its static fields read the home folders, the
 * initializtion subfolder name and the charset from XSystemConfig once, when the class is loaded.
 * The two finders scan every file in <home>/<initializtion> in the order listFiles returns them,
 * parse each as XML with dom4j, and collect the trimmed text of each initializtion element under
 * the root's system or user child. findInstance then matches such a class name against objects
 * already created.
 */
package jt.classic.system.init;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.console.XSystemConfig;

public abstract class AbstractMounting implements Mounting{
	protected static String realpath=(String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
	protected static String initializtion=(String)XSystemConfig.config().getProperty("XSYSTEM_INITIALIZTION");
	protected static String userHome=(String)XSystemConfig.config().getProperty("XSYSTEM_USER_HOME");
	protected static String encoding=(String)XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
	protected static String systemHome=(String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");

	protected static final String TAG_SYSTEM="system";
	protected static final String TAG_USER="user";
	protected static final String TAG_INITIALIZTION="initializtion";

	
	
	public AbstractMounting(){
		
	}
	/**
	 * 查找system-initializtion
	 * @return
	 */
	protected List findSystemInitializtion(){
		// A missing folder makes listFiles return null and yields an empty list. A file that
		// cannot be read or parsed is printed and skipped. Example: <x><system><initializtion>
		// a.b.Init </initializtion></system></x> adds "a.b.Init".
		List list=new ArrayList();
		
		File fileFolder = new File(systemHome,initializtion);
		File[] files = fileFolder.listFiles();
		if(files!=null){
			for(int i=0;i<files.length;i++){
				try{	
					SAXReader reader=new SAXReader();
					Document document=reader.read(files[i]);
	
					Element root=document.getRootElement();
					
					Element system=root.element(TAG_SYSTEM);
					if(system!=null){
						Iterator iter=system.elementIterator(TAG_INITIALIZTION);
						while(iter.hasNext()){
							Element init=(Element)iter.next();
							list.add(init.getTextTrim());
						}
					}
				}catch(Exception ex){
					ex.printStackTrace(System.out);
				}	
			}	
		
			return list;
		}else{
			return list;
		}
	}
	/**
	 * 查找user-initializtion
	 * @return
	 */
	protected List findUserInitializtion(){
		List list=new ArrayList();	
		File fileFolder = new File(userHome,initializtion);
		File[] files = fileFolder.listFiles();
		if(files!=null){
			for(int i=0;i<files.length;i++){
				try{	
					SAXReader reader=new SAXReader();
					Document document=reader.read(files[i]);			
	
					Element root=document.getRootElement();
					
					// Same scan as findSystemInitializtion, but under the user home and the user
					// child element.
					Element system=root.element(TAG_USER);
					if(system!=null){
						Iterator iter=system.elementIterator(TAG_INITIALIZTION);
						while(iter.hasNext()){
							Element init=(Element)iter.next();
							list.add(init.getTextTrim());
						}
					}
				}catch(Exception ex){
					ex.printStackTrace(System.out);
				}	
			}	
			return list;
		}else{
			return list;
		}
	}	
	/**
	 * Matches the exact runtime class name, so a subclass instance does not match. Returns null on
	 * a null or empty list, or when nothing matches.
	 */
	protected Initializtion findInstance(String className,List instanceList){
		Initializtion init=null;
		if(instanceList==null || instanceList.isEmpty()) return init;
		
		for(int i=0;i<instanceList.size();i++){
		   init=(Initializtion)instanceList.get(i);

		   if(init.getClass().getName().equals(className)){
			   return init;
		   }		   
		}
		return null;

	}
}
