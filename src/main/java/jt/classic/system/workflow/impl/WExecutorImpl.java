/*
 * Records who executed an activity and from where: client IP, host name and MAC address, the user
 * and group objects with their display names, and the executor's last activity. Each value is
 * copied from the map passed to reload, and each accessor returns what reload stored, which is
 * null for a key the map lacks.
 */
package jt.classic.system.workflow.impl;

import java.util.Map;

import jt.classic.system.group.IGroup;
import jt.classic.system.user.IUser;
import jt.classic.system.workflow.WActivity;
import jt.classic.system.workflow.WExecutor;

import org.limp.basework.AbstractSimpleBean;

/**
 * 工作流的活动执行者对象实现类.
 */
public class WExecutorImpl extends AbstractSimpleBean implements WExecutor{
    
	//执行者所在的客户端IP
	private String ip;
	
	//执行者所在的客户端主机名称
	private String hostname;
	
	//执行者所在的客户端卡号地址
	private String mac;

	//执行者实例的最后活动对象
	private WActivity activity;
	
	//执行者User对象
	private IUser user;
	
	//执行者所在单位
	private IGroup unit;
	
	//执行者的用户名称
	private String username;
	
	//用户单位名称
	private String unitname;
	
	//用户职务名称
	private String postname;
	
	//执行者实例的最后活动对象
	public WActivity iactivity(){
		return activity;
	}
	
	//执行者所在的客户端主机名称
	public String ihostname(){
		return hostname;
	}

	//执行者所在的客户端卡号地址
	public String imac(){
		return mac;
	}

	//执行者所在的客户端IP
	public String ip(){
		return ip;
	}
	
	//执行者所在单位
	public IGroup iunit(){
		return unit;
	}
	
	//执行者User对象
	public IUser iuser(){
		return user;
	}	
	
	//用户名称
	public String iusername(){
		return username;
	}
	
	//单位名称
	public String iunitname(){
		return unitname;
	}

	public void reload(Map info){
		// The superclass also receives the full map, so keys not copied into fields stay reachable
		// through it.
		super.reload(info);
		this.activity = (WActivity)info.get("ACTIVITY");
		this.ip = (String)info.get("E_IP");
		this.hostname = (String)info.get("E_HOSTNAME");
		this.mac = (String)info.get("E_MAC");
		this.user = (IUser) info.get("USER");
		this.username = (String) info.get("USER_NAME");
		this.unit = (IGroup) info.get("GROUP");
		this.unitname = (String) info.get("UNIT_NAME");
		this.postname = (String) info.get("POST_NAME");
	}


}
