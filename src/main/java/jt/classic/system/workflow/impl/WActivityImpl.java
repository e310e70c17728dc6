/*
 * Read-only view of one activity in a workflow instance, filled by reload from a map of column
 * values and prebuilt objects such as the instance, executor, contents and opinion. Parent,
 * children and the back list are derived from the owning instance's activity list by matching A_ID
 * against A_LASTID. inext and ilist4back cache their list once it is built, so later changes to
 * the instance are not seen. The step is resolved through the instance's flow by S_ID, and
 * reloadContent can replace the per-table contents without touching other fields.
 */
package jt.classic.system.workflow.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.tableview.TableView;
import jt.classic.system.user.IUser;
import jt.classic.system.workflow.WActivity;
import jt.classic.system.workflow.WExecutor;
import jt.classic.system.workflow.WFlow;
import jt.classic.system.workflow.WInstance;
import jt.classic.system.workflow.WStep;

import org.limp.basework.AbstractSimpleBean;
import org.limp.basework.Table;

/**
 * 工作流实例活动对象实现.
 */
public class WActivityImpl extends AbstractSimpleBean implements WActivity{
    
	//实例标示
	private String id;

	/**
	 * A_LASTID of the parent activity; the value "0" makes ilast return the instance's entry for
	 * this activity itself.
	 */
	private String lastid;
	
	//标题
	private String title;
	
	//活动创建时间
	private String starttime;
	
	//活动结束时间
	private String endtime;
	
	//活动最后修改时间
	private String lmtime;

	//活动的锁定时间
	private String locktime;
	
	//活动过程索引
	private String process;
	
	//活动的所属单位
	private String group;

	//活动所属工作流实例
	private WInstance ins;
	
	//活动所属的步骤IDs
	private String stepid;
	
	//退回原因
	private String backmemo;
	
	//活动的锁定状态
	private boolean lock;

	//活动的锁定者
	private IUser locker;

	//活动的状态
	private int state;
	
	//活动类型
	private int type;
	
	//活动的执行者
	private WExecutor executor;
	
	//活动的子活动列表
	private List nextlist;
	
	//活动的实际内容
	private Map contents;
	
	//添加视图管理模型数据
	private Map viewContents;
	
	//回退列表
	private List backlist;
	
	//活动的审核意见内容
	private Map opinion;
	
	//活动的唯一标示
	public String id(){
		return this.id;
	}
	
	//活动结束时间
	public String iendtime(){
		return endtime;
	}

	//活动的所属单位
	public String igroup(){
		return group;
	}
	
	//活动所在的工作流实例
	public WInstance instance(){
		return ins;
	}
		
	//获取父活动对象
	public WActivity ilast(){
		WActivity act = null;
		if(lastid.equals("0")){
			act = ins.iactivity(id);
		}
		else{
		    act = ins.iactivity(lastid);
		}
		return act;
	}
    
	//获取子活动列表
	public List inext(){
		// Built once from the instance's activities whose A_LASTID equals this id; while the
		// instance has no activities it stays null and is rebuilt on the next call.
		if(nextlist == null){
			List list = ins.iactivitylist();
			if(list!=null && !list.isEmpty()){
				nextlist = new ArrayList();
				for(int i=0;i<list.size();i++){
					WActivity act = (WActivity)list.get(i);
					String lastid = (String)act.getResource().get("A_LASTID");
					if(id.equals(lastid)){
						nextlist.add(act);
					}
				}
			}
		}
		return nextlist;
	}
	
	//活动的最后修改时间
	public String ilmtime(){
		return lmtime;
	}
	
	public boolean ilock(){
		return lock;
	}
	
	public IUser ilocker(){
		return locker;
	}
    
	//获取活动的唯一索引
	public String iprocess(){
		return process;
	}
	
	//获取实例活动的创建时间
	public String istarttime(){
		return starttime;
	}
	
	public String ilocktime(){
		return locktime;
	}
	
	//获取活动的运行状态
	public int istate(){
		return state;
	}
	
	public int itype(){
		return type;
	}
	
	//获取步骤实现
	public WStep istep(){
		WFlow flow = ins.iflow();
		WStep step = null;
		// A null flow yields a null step rather than an exception.
		step = flow==null?null:flow.istep(stepid);
		return step;
	}

	//获取活动标题
	public String ititle(){
		return title;
	}
	
	//获取退回的原因
	public String ibackmemo(){
		return backmemo;
	}

	//获取该活动单据某张表的内容
	public List icontent(final Table table){
		// Keyed by table name; null when no contents were loaded or the table has no entry.
		return contents!=null && contents.containsKey(table.getName())?(List)contents.get(table.getName()):null;
	}
	
	//通过TableView添加视图管理模型数据
	@Override
	public Map icontent(TableView tableView) {
		Map resultMap = null;
		// View contents are keyed by the view's id, not by a table name.
		if(viewContents!=null && viewContents.containsKey(tableView.id())){
			resultMap = (Map)viewContents.get(tableView.id());
		}
		return resultMap;
	}
	
	public void reloadContent(Map content){
		// A null argument leaves the current contents in place instead of clearing them.
		if(content != null){
		   this.contents = content;
		}
	}
    
	//获取该活动的执行者
	public WExecutor iexecutor(){
		return executor;
	}
	
	//判断活动是否可以收回
	public boolean canretake(){
		// Only state 0 without a lock gives true; states -2 and -3, like every other state, give
		// false.
		if(state == -2 || state == -3){
			return false;
		}
		else if(state == 0){
			return !lock;
		}
		else{
			return false;
		}
	}
	
	//退回列表
	public List ilist4back(){
		if(backlist == null){
			backlist = new ArrayList();
			List list = instance().iactivitylist();
			if(list!=null && !list.isEmpty()){
				Map map = new HashMap();
				for(int i=0;i<list.size();i++){
					WActivity act = (WActivity)list.get(i);
					// Candidates are earlier activities (numerically smaller A_ID, so ids must be
					// numeric strings) in the same inner section, in state 2. For a different step
					// only the first such activity in list order is kept per step id; for this
					// same step an activity is kept when another user executed it. Example: ids 3
					// and 5 at step S and this activity 7 at step T give only id 3 when 3 comes
					// first in the list.
					if(Integer.parseInt(act.id()) < Integer.parseInt(id)
						&& act.istep().inner() == istep().inner()
						&& act.istate() == 2){
						if(!act.istep().equals(istep())){
							if(!map.containsKey(act.istep().id())){
								map.put(act.istep().id(),act.istep().id());
								backlist.add(act);
							}
						}
						else{
							if(!act.iexecutor().iuser().id().equals(iexecutor().iuser().id())){
								backlist.add(act);
							}
						}
					}
				}
			}
		}
		return backlist;
	}
	
	//判断user是否流程的一个处理者
	public boolean iowner(IUser user){
		if(user!=null){
			// A null user gives false; otherwise the executor and its user must be set.
			if(this.executor.iuser().id().equals(user.id())){
				return true;
			}
		}
		return false;
	}
	
	//获取活动的审核意见
	public Map iopinion(){
		return opinion;
	}
	
	public void reload(Map info){
		super.reload(info);
		this.id = (String)info.get("A_ID"); 
		this.ins = (WInstance)info.get("INSTANCE");
		this.title = (String)info.get("A_TITLE");
		this.starttime = (String)info.get("A_STIME"); 
		this.endtime = (String)info.get("A_ETIME"); 
		this.lmtime = (String)info.get("A_LTIME"); 
		this.locktime = (String)info.get("A_LOCKTIME"); 
		// Only the string "1" counts as locked; any other value, or no value, means unlocked.
		this.lock = "1".equals(info.get("A_LOCK"));
		this.locker = (IUser)info.get("LOCKER");
		this.process = (String)info.get("A_PROCESS");
		this.group = (String)info.get("A_GROUP");
		// A_STATE and A_TYPE must be present as numeric strings, or reload throws.
		this.state =  Integer.parseInt((String)info.get("A_STATE"));
		this.type = Integer.parseInt((String)info.get("A_TYPE"));
		this.stepid = (String) info.get("S_ID"); 
		this.lastid = (String) info.get("A_LASTID");
		this.executor = (WExecutor) info.get("EXECUTOR"); 
		// The contents map is kept as given, so rows changed through icontent, as
		// DefaultWInnerHandler does, are changed in this map.
		this.contents = (Map) info.get("CONTENTS");
		this.backmemo = (String)info.get("BACK_MEMO");
		this.opinion = (Map) info.get("OPINION");
		this.viewContents = (Map) info.get("VIEWCONTENTS");
	}

}
