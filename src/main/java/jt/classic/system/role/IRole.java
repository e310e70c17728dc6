package jt.classic.system.role;

import org.limp.basework.SimpleBean;

/**
 * 角色信息
 */
public interface IRole extends SimpleBean {

	//主键
	String id();
		
	//角色名称
	String iname();
	
	//角色描述信息
	String imemo();
	
	//角色类别：是否为真实角色
	boolean ireal();
	
	//角色真实代码
	String irvtype();
						
	//角色权限
	int irvrating();
	
	//角色权限内容
	Object[] iobjects();
	
	//角色识别代码
	String ikey();
	
	//角色权限是否获得执行保障
	boolean iaccede();
	
}
