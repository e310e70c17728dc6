/*
 * Save hook for group records: before the bean is written, it fills in the group's ancestor path
 * strings and, when none is given, a department number. machining delegates to the static
 * initGroupFlumeIDNAME only for types 0 and 1, and returns the same bean for every type.
 */
package jt.classic.system.group.machining;

import java.sql.Connection;

import jt.classic.system.group.GroupCenter;
import jt.classic.system.group.GroupManager;
import jt.classic.system.group.IGroup;
import jt.classic.system.group.impl.IGroupImpl;

import org.limp.basework.MachiningException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.StringTool;

public class GroupMachining implements SimpleBeanMachining{
	/**
	 * 插入、修改组信息时，更新FLUMEIDS/FLUMENAMES的ID,NAME序列信息
	 */
	@Override
	public SimpleBean machining(SimpleBean bean, Table table, CommonBean4HSQ cbh,
			Connection conn,int type) throws MachiningException {
		if(type==0 || type==1){
			initGroupFlumeIDNAME(bean,conn);
		}
		return bean;
	}
	/**
	 * An existing group (non-empty gid) takes its parent and current number from GroupCenter, so a
	 * pid in the request is ignored for it. A new group uses the request pid and an empty original
	 * number. Under a root parent, flumeids is "" and flumenames is just gname. Otherwise, for
	 * example, parent names "Head/Sales" and gname "East" give "Head/Sales/East", and flumeids
	 * gets the parent id path plus a trailing mark.
	 */
	public static void initGroupFlumeIDNAME(SimpleBean bean,Connection conn){
		String gid=StringTool.checkString(bean.getResource().get("gid"));
		String pid=StringTool.checkString(bean.getResource().get("pid"));
		String gname=StringTool.checkString(bean.getResource().get("gname"));
		String orginalNumber = null;
		//provNode为空时provName置空
		String provNode=StringTool.checkString(bean.getResource().get("provNode"));
		if(provNode.equals("")) bean.getResource().put("provName","");
		String cityNode=StringTool.checkString(bean.getResource().get("cityNode"));
		if(cityNode.equals("")) bean.getResource().put("cityName","");
		
		GroupCenter center=GroupCenter.getInstance();
		if(!gid.equals("")){
			IGroup group = center.getGroupById(gid);
			orginalNumber = group.inumber();
			pid = group.iparendid();
		}else{
			orginalNumber = "";
		}
		
		IGroup parentGroup=center.getGroupById(pid);
		String parentFlumeid =parentGroup.iflumeid(null);
		bean.getResource().put("flumeids",(parentGroup.isroot()?"":parentFlumeid+IGroupImpl.mark));
		
		String parentFlumename =parentGroup.iflumelabel(null);
		bean.getResource().put("flumenames",(parentGroup.isroot()?gname:parentFlumename+IGroupImpl.mark+gname));
		
		
		//层号编码

		String gnumber = StringTool.checkString(bean.getResource().get("gnumber"));
		// Only a blank gnumber is replaced, by asking GroupManager over the connection for the
		// next number under pid.
		if(gnumber.equals("")){
			GroupManager manager = new GroupManager(conn);
			String Nnumber = manager.getNextDeptNumber(pid,orginalNumber);
			bean.getResource().put("gnumber", Nnumber);
		}
		
		
		
		
	}

}
