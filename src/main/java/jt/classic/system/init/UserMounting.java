/*
 * Runs the user initializtion classes for one user, whose IUser is element 0 of the Object[]
 * argument. mount, remount and unmount each first make sure the absolute user home and a subfolder
 * named after the user id exist. Each then creates a fresh instance of every listed class, points
 * its path at that subfolder and calls load, reload or release. No instance is kept between calls,
 * so every step works on new objects.
 */
package jt.classic.system.init;

import java.io.File;
import java.util.List;

import jt.classic.system.ISystemException;
import jt.classic.system.user.IUser;

/**
 * 登录系统用户初始化加载器
 * 
 */
public final class UserMounting extends AbstractMounting{
	private static UserMounting mounting;
	private List list;
	
	private UserMounting(){
		super();
		init();
	}
	public static synchronized UserMounting getInstance(){
		if(mounting==null){
			mounting=new UserMounting();
		}
		return mounting;
	}
	
	private void init(){
		list = super.findUserInitializtion();
	}

	public synchronized void mount(Object object) throws ISystemException{
		// A non-array argument, or one whose element 0 is not an IUser, fails with
		// ClassCastException before any folder is touched.
		IUser user=(IUser)((Object[])object)[0];
		String userFolder=user.id();
		
		File userHomeFolder=new File(userHome);
		// A relative XSYSTEM_USER_HOME is rejected rather than resolved against the working
		// directory.
		if(!userHomeFolder.isAbsolute())
			throw new ISystemException("user's home folder path must be absolute,check attribute of 'XSYSTEM_USER_HOME' out in XSystem-Config.");
		if(!userHomeFolder.exists()){
			if(!userHomeFolder.mkdirs())
				throw new ISystemException("can't create dirctory '"+userHomeFolder.getPath()+"'.");
		}
		// Example: home /data/users and user id 42 give /data/users/42, which becomes each
		// instance's path.
		File file=new File(userHomeFolder,userFolder);
		if(!file.exists() && !file.mkdir()){
			throw new ISystemException("can't create dirctory '"+file.getPath()+"'.");
		}
		
		if(list.isEmpty()) return;
		for(int i=0;i<list.size();i++){
			String className=(String)list.get(i);			
			// The whole argument array is passed as the request. A failure stops the loop, so
			// classes later in the list are not loaded.
			try{
				Class cls=Class.forName(className);
				Initializtion init=(Initializtion)cls.newInstance();
				init.setEncoding(super.encoding);
				init.setPath(file.getAbsolutePath());
				init.setRequest(object);				
				init.load();
			}catch(Exception ex){
				throw new ISystemException("'"+className+"' initialize error",ex);				
			}
		}
	}


	/**
	 * Unlike SystemMounting.find, each call returns a new instance that is neither configured nor
	 * loaded.
	 */
	public Initializtion find(String key) throws ISystemException {
		if(list.isEmpty()) throw new ISystemException("not registe any user-initializtion.");
		String className=null;
		for(int i=0;i<list.size();i++){
			if(((String)list.get(i)).equals(key)){
				className=(String)list.get(i);
				break;
			}
		}
		Initializtion init = null;
		if(className!=null){
			try{
				Class cls=Class.forName(className);				
				init=(Initializtion)cls.newInstance();				
			}catch(Exception ex){
				throw new ISystemException("'"+className+"' initialize error",ex);				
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
		// Creates the folders when they are missing, so unmount also runs for a user whose folder
		// was never made.
		IUser user=(IUser)((Object[])object)[0];
		String userFolder=user.id();
		File userHomeFolder=new File(userHome);
		if(!userHomeFolder.isAbsolute())
			throw new ISystemException("user's home folder path must be absolute,check attribute of 'XSYSTEM_USER_HOME' out in XSystem-Config.");
		if(!userHomeFolder.exists()){
			if(!userHomeFolder.mkdirs())
				throw new ISystemException("can't create dirctory '"+userHomeFolder.getPath()+"'.");
		}
		File file=new File(userHomeFolder,userFolder);
		if(!file.exists() && !file.mkdir()){
			throw new ISystemException("can't create dirctory '"+file.getPath()+"'.");
		}
		
		if(list.isEmpty()) return;
		for(int i=0;i<list.size();i++){
			String className=(String)list.get(i);			
			try{
				Class cls=Class.forName(className);
				Initializtion init=(Initializtion)cls.newInstance();
				init.setEncoding(super.encoding);
				init.setPath(file.getAbsolutePath());
				// Here only element 1 of the argument array is the request, so the array needs at
				// least two elements.
				init.setRequest(((Object[])object)[1]);				
				init.release();
			}catch(Exception ex){
				throw new ISystemException("'"+className+"' initialize error",ex);				
			}
		}
					
	}
	public void remount(Object object) throws ISystemException {
		IUser user=(IUser)((Object[])object)[0];
		String userFolder=user.id();
		File userHomeFolder=new File(userHome);
		if(!userHomeFolder.isAbsolute())
			throw new ISystemException("user's home folder path must be absolute,check attribute of 'XSYSTEM_USER_HOME' out in XSystem-Config.");
		if(!userHomeFolder.exists()){
			if(!userHomeFolder.mkdirs())
				throw new ISystemException("can't create dirctory '"+userHomeFolder.getPath()+"'.");
		}
		File file=new File(userHomeFolder,userFolder);
		if(!file.exists() && !file.mkdir()){
			throw new ISystemException("can't create dirctory '"+file.getPath()+"'.");
		}
		
		if(list.isEmpty()) return;
		for(int i=0;i<list.size();i++){
			String className=(String)list.get(i);			
			try{
				Class cls=Class.forName(className);
				Initializtion init=(Initializtion)cls.newInstance();
				init.setEncoding(super.encoding);
				init.setPath(file.getAbsolutePath());
				// As in mount, the request is the whole argument array.
				init.setRequest(object);
				init.reload();
			}catch(Exception ex){
				throw new ISystemException("'"+className+"' initialize error",ex);				
			}
		}
		
		
	}
}
