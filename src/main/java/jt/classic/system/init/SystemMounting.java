/*
 * Singleton that reads the system initializtion class names once, on the first getInstance, and
 * manages one shared instance of each. mount creates, configures and loads the instances in list
 * order and keeps them. remount and unmount call reload and release on the kept instances in that
 * order. find returns a kept instance or creates one.
 */
package jt.classic.system.init;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jt.classic.system.ISystemException;

/**
 * 系统初始化加载器
 * 
 */
public final class SystemMounting extends AbstractMounting{
	private static SystemMounting mounting;
	private List list=new Vector();
	private List instanceList=new ArrayList();	
	
	private SystemMounting(){
		init();
	}
	public static synchronized SystemMounting getInstance(){
		if(mounting==null){
			mounting=new SystemMounting();
		}
		return mounting;
	}
	
	private void init(){
		list = super.findSystemInitializtion();
	}
		
	/**
	 * 挂载system-initializtion
	 * @param object
	 * @throws ISystemException
	 */
	public void mount(Object object) throws ISystemException {
		// The home folder must exist even when no class names are listed.
		File systemHomeFolder=new File(systemHome);
		if(!systemHomeFolder.exists())
			throw new ISystemException("system-home dirctory '"+systemHomeFolder.getPath()+"' is not exists.");
				
		if(list.isEmpty()) return;
		
		for(int i=0;i<list.size();i++){			
			String className=(String)list.get(i);
			
			// Each class needs a public no-argument constructor. The first failure stops the loop
			// with ISystemException, leaving the instances loaded so far in instanceList. Each
			// call appends new instances without removing earlier ones.
			try{
				Class cls=Class.forName(className);	
				Initializtion init=(Initializtion)cls.newInstance();
				init.setEncoding(super.encoding);
				init.setPath(super.realpath);
				init.setRequest(object);					
				init.load();
				
				instanceList.add(init);
			}catch(Exception ex){
				throw new ISystemException("'"+className+"' initialize error",ex);				
			}
		}
	}
	public void remount(Object object) throws ISystemException {
		if(instanceList.isEmpty()) return;		
		for(int i=0;i<instanceList.size();i++){
			Initializtion init=(Initializtion)instanceList.get(i);
			init.reload();				
		}
	}	
	/**
	 * The key must equal a registered class name exactly. An instance created here is cached, but
	 * it gets no encoding, path or request and is not loaded.
	 */
	public Initializtion find(String key) throws ISystemException {
		if(list.isEmpty()) throw new ISystemException("not registe any system-initializtion.");
		String className=null;
		for(int i=0;i<list.size();i++){
			if(((String)list.get(i)).equals(key)){
				className=(String)list.get(i);
				break;
			}
		}
		Initializtion init = null;
		if(className!=null){
			init=super.findInstance(className, instanceList);
			if(init==null){
				try{
					Class cls=Class.forName(className);				
					init=(Initializtion)cls.newInstance();	
					instanceList.add(init);
				}catch(Exception ex){
					throw new ISystemException("'"+className+"' initialize error",ex);				
				}
			}		
			return init;
		}else{
			throw new ISystemException("not found initializtion '"+key+"'.");
		}			
	}
	public List findAll() {
		return list;
	}
	public void unmount(Object object) throws ISystemException {
		if(instanceList.isEmpty()) return;		
		for(int i=0;i<instanceList.size();i++){
			Initializtion init=(Initializtion)instanceList.get(i);
			init.release();
		}					
	}	
	
}
