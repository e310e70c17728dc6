/*
 * Describes what a workflow step allows on one form table: an operation type, the table name and
 * the form group key, read by reload from the H_ID, S_ID, OBJ_ITEM, H_TYPE and OBJ_TABLE entries
 * of a row map.
 */
package jt.classic.system.workflow.impl;

import java.util.Map;

import jt.classic.system.workflow.WHandle;

import org.limp.basework.AbstractSimpleBean;

/**
 * 工作流步骤可操作性对象实现.
 */
public class WHandleImpl extends AbstractSimpleBean implements WHandle{
    
	//步骤可操作性ID
	private String id;
	
	//所属的步骤ID
	private String sid;

	//表单分组key
	private String item;
	
	//操作的类型
	private int type;
	
	//操作的表名
	private String table;
	
	//父子表添加的类型
	private int maddtype;
	
	//父子表删除的类型
	private int mdeltype;
	
	//所属的步骤IDs
	public String istepid(){
		return this.sid;
	}

	//表单分组key
	public String item(){
		return this.item;
	}
	
	//操作的类型
	public int itype(){
		return this.type;
	}
	
	//操作的表名
	public String itemtable(){
		return this.table;
	}
	
	//父子表添加的类型
	public int iMaddtype(){
		return this.maddtype;
	}
	
	//父子表删除的类型
	public int iMdeltype(){
		return this.mdeltype;
	}
	
	public void reload(Map info){
		// The superclass also keeps the full map, not only the fields copied below.
		super.reload(info);
		this.id = (String) info.get("H_ID"); 
		this.sid = (String) info.get("S_ID"); 
		this.item = (String) info.get("OBJ_ITEM"); 
		// H_TYPE must be present as a numeric string, or reload throws NumberFormatException.
		this.type = Integer.parseInt((String)info.get("H_TYPE"));
		this.table = (String) info.get("OBJ_TABLE"); 
	}

	//唯一标示
	public String id(){
		return this.id;
	}

}
