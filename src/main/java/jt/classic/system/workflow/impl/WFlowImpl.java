/*
 * Definition of a workflow: its identity, form objects, opinion table settings and an ordered list
 * of WStep objects, all taken from the map given to reload. The step lookups scan that list in
 * order and return the first step matching by id, key, number or type. They return null when the
 * list is null, empty or has no match. toXML renders the steps as Activities and their trends as
 * Transitions, and also stores the text in xmlscript.
 */
package jt.classic.system.workflow.impl;

import java.util.List;
import java.util.Map;

import jt.classic.system.workflow.WFlow;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WStep;
import jt.classic.system.workflow.WTrend;

import org.limp.basework.AbstractSimpleBean;

/**
 * 工作流抽象对象实现.
 */
public class WFlowImpl extends AbstractSimpleBean implements WFlow{
	
	//实例ID
	private String id;
	//程序标示
	private String key;
	//流程名称
	private String name;
	//流程备注
	private String memo;
	//是否保持临时数据
	private String keepData;
	//xml文档含量流程信息
	private String xmlscript;
	//表单范型实现列表
	private List list;
	//工作流实例对应的表单实现
	private WObject obj;
	//意见表的key
	private String opinionTable;
	//意见表的查询字段
	private String opinionTableQuery;
	//范式的最大stepNo
	private int maxstepno;
	//流转范式列表
	private List steps;
	
	/**
	 * Defaults to "custom" and changes only when the map has a CG_TYPE key; isfree compares it
	 * with "free".
	 */
	private String type = "custom";
	
	public String id(){
		return this.id;
	}
		
	//获取程序ID
	public String ikey(){
		return this.key;
	}
	
	//获取备注
	public String imemo(){
		return this.memo;
	}
		
	//获取名称
	public String iname(){
		return this.name;
	}
	
	public String itype(){
		return this.type;
	}
	
	public boolean isfree(){
		return this.type.equals("free");
	}
	
	//当前工作流实例所对应的表单范型实现
	public WObject iobject(){
		return obj;
	}
		
	//当前工作流所有实例所对应的表单范型实现列表
	public List iobjects(){
		return list;
	}
	
	//意见表的key
	public String iopinionTable(){
		return opinionTable;
	}

	//意见表的查询字段
	public String iopinionQuery(){
		return opinionTableQuery;
	}

	//获取流程中的最大stepNo
	public int imaxstepno(){
		return maxstepno;
	}
	
	//获取流转范式
	public List isteps(){
		return steps;
	}
	
	//通过步骤的id属性获取步骤
	public WStep istep(String id){
		WStep step = null;
		if(steps!=null && !steps.isEmpty()){
			for(int i=0;i<steps.size();i++){
				WStep temp = (WStep)steps.get(i);
				// Each step's id is dereferenced, so steps need non-null ids; a null argument
				// simply finds nothing.
				if(temp.id().equals(id)){
					return temp;
				}
			}
		}
		return step;
	}
	
	//通过步骤的key属性获取步骤
	public WStep istepK(String key){
		WStep step = null;
		if(steps!=null && !steps.isEmpty()){
			for(int i=0;i<steps.size();i++){
				WStep temp = (WStep)steps.get(i);
				if(temp.ikey().equals(key)){
					return temp;
				}
			}
		}
		return step;
	}
	
	//通过步骤的编号属性stepno获取步骤
	public WStep istepByNo(int no){
		WStep step = null;
		if(steps!=null && !steps.isEmpty()){
			for(int i=0;i<steps.size();i++){
				WStep temp = (WStep)steps.get(i);
				if(temp.ino() == no){
					return temp;
				}
			}
		}
		return step;
	}

	//获取流程的开始步骤
	public WStep istep4start(){
		WStep step = null;
		if(steps!=null && !steps.isEmpty()){
			for(int i=0;i<steps.size();i++){
				WStep temp = (WStep)steps.get(i);
				// Type 0 marks the start step and -1 the end step, the same codes toXML labels
				// START_NODE and END_NODE; the first such step in list order is returned.
				if(temp.itype() == 0){
					return temp;
				}
			}
		}
		return step;
	}

	//获取流程的结束步骤
	public WStep istep4end(){
		WStep step = null;
		if(steps!=null && !steps.isEmpty()){
			for(int i=0;i<steps.size();i++){
				WStep temp = (WStep)steps.get(i);
				if(temp.itype() == -1){
					return temp;
				}
			}
		}
		return step;
	}

	//展现xml文本
	public String toXML(String type){
		
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<WorkflowProcess>\n");
		if(steps!=null && !steps.isEmpty()){
			xml.append("<Activities>\n");
			for(int i=0;i<steps.size();i++){
				WStep step = (WStep)steps.get(i);
				
				// A coordinate of 0 is treated as unset and drawn at 10, so a step at x 0, y 45 is
				// written as 10, 45.
				int xCoordinate = step.ixCoordinate()==0?10:step.ixCoordinate();
				int yCoordinate =  step.iyCoordinate()==0?10:step.iyCoordinate();
				
				// Activity ids in the XML are step numbers (ino), which the from and to attributes
				// of Transition refer to.
				xml.append("<Activitie id=\""+step.ino()+"\" ");
				
				if(step.itype() == 0){
					xml.append(" type=\""+"START_NODE"+"\" ");
				}
				else if(step.itype() == -1){
					xml.append(" type=\""+"END_NODE"+"\" ");
				}
				else{
					// A step flagged as both fork and join is written as FORK_NODE, because fork
					// is tested first.
					if(step.ifork()){
						xml.append(" type=\""+"FORK_NODE"+"\" ");
					}
					else if(step.ijion()){
						xml.append(" type=\""+"JOIN_NODE"+"\" ");
					}
					else{
						xml.append(" type=\""+"NODE"+"\" ");
					}
				}
				
				xml.append(" name=\""+escapeXml(step.iname())+"\" xCoordinate=\""+xCoordinate+"\" yCoordinate=\""+yCoordinate+"\" ");
				xml.append("width=\"80\" height=\"30\">");
				xml.append("</Activitie>\n");
			}
			xml.append("</Activities>\n");
			
			xml.append("<Transitions>\n");
			for(int i=0;i<steps.size();i++){
				WStep step = (WStep)steps.get(i);
				List trends = step.itrend();
				if(trends!=null && !trends.isEmpty()){
					for(int j=0; j < trends.size();j++){
						WTrend trend = (WTrend)trends.get(j);
						// The Transition id is the source step's list index i, so two trends
						// leaving the third step both get id 2; to is the target's step number.
						xml.append("<Transition id=\""+i+"\" name=\""+escapeXml(trend.itrendname())+"\" from=\""+step.ino()+"\" to=\""+trend.itrendno()+"\">");
						xml.append("</Transition>\n");
					}
				}
			}
			xml.append("</Transitions>\n");
		}
		
		xml.append("</WorkflowProcess>");
		xmlscript = xml.toString();
		
		return xmlscript;
	}

	//转义xml属性值中的特殊字符
	private static String escapeXml(String text){
		// Null passes through, and the string concatenation in toXML then writes the text null
		// into the attribute.
		if(text == null){
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; single quotes stay as they are inside the double-quoted attributes.
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

	//判断该流程是否没有步骤
	public boolean isEmpty(){
		if(steps!=null && !steps.isEmpty()){
			return false;
		}
		return true;
	}
	
	//是否保持临时数据
	public boolean keepData(){
		// Only the string "1" means keep; a missing or different value means false.
		return "1".equals(keepData);
	}
	
	public void reload(Map info){
		// A null map is ignored and leaves every earlier value in place, including the default
		// type.
		if(info != null){
			this.info = info;
			this.id = (String)this.info.get("CG_ID"); 
			this.key = (String)this.info.get("CG_KEY"); 
			this.name = (String)this.info.get("CG_NAME");
			this.memo = (String)this.info.get("CG_MEMO");
			this.keepData = (String)this.info.get("CG_KEEPDATA");
			if(this.info.containsKey("CG_TYPE")){
				this.type = (String)this.info.get("CG_TYPE");
			}
			this.obj = (WObject)this.info.get("OBJECT");
			this.list = (List)this.info.get("OBJECTS");
			this.opinionTable = (String)this.info.get("OPINIONTABLE");
			this.opinionTableQuery = (String)this.info.get("OPINION_TABLEQUERY");
			if(this.info.containsKey("MAXSTEPNO")){
				// MAXSTEPNO, when present, must be a numeric string; when absent, maxstepno keeps
				// its previous value, which is 0 on a new object.
				this.maxstepno = Integer.parseInt((String)this.info.get("MAXSTEPNO"));
			}
			this.steps = (List)this.info.get("STEPS");
		}
	}
	
}
