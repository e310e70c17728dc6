/*
 * Holds one step of a workflow definition, filled from a column map by reload, and answers
 * routing, permission and form-handling questions about it. reload must run before most queries.
 * It copies the scalar fields, parses the plugin XML into six class-name lists, and takes the
 * prebuilt trend, handle and per-successor maps. It then derives handleTableViewList by calling
 * ihandleTView. Successor lookups resolve each trend target through the flow's istep, recurse past
 * transitional steps, and filter by the link mode that ibywhat reads from bywhatMap. The handle
 * lookups scan the handle list linearly, while ihandleTView, ihandleTable and ihandleColumn read
 * the nested handleMap.
 */
package jt.classic.system.workflow.impl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.tableview.TableView;
import jt.classic.system.user.IUser;
import jt.classic.system.workflow.WFlow;
import jt.classic.system.workflow.WHandle;
import jt.classic.system.workflow.WStep;
import jt.classic.system.workflow.WTrend;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

/**
 * 工作流步骤
 */
public class WStepImpl extends AbstractSimpleBean implements WStep {


    /**
     * Step identifier from S_ID; the successor lookups pass a target step's id to ibywhat as the
     * key into the current step's bywhatMap.
     */
    private String id; 
    /** 名称 */ 
    private String name;
    /** 默认走向名称 */
	private String trendName;
    /** 描述 */ 
    private String memo;
    /** 关键字 */ 
    private String key;
    /** 状态 */
    private int status;
    /** 所属的流程对象 */ 
    private WFlow flow;
    /** 上一步 */
    private String[] lastid;
    /** 下一步 */
    private String[] nextid;
    /** 是否为内置步骤 */
    private int inner;
    /** 顺序 */
    private int no;
    /** 审批级数 */
    private int para;
    /** 抄送 */
    private int cc;
    /** 级数值 */
    private int paravalue;
    /** 角色ID*/
    private String roleids;
    /** 角色名称*/
    private String rolenames;
    /** 用户ID*/
    private String guids;
    /** 用户名称*/
    private String gunames;
    /** 相关性 */
    private int scorr;
    /** X坐标 */
    private int xCoordinate;
    /** Y坐标*/
    private int yCoordinate;
    /** 类型*/
    private int type;

    
    /**插件配置XML */
    private String plugxml;
    /**下一个走向*/
    private List<WTrend> trend;
    /**
     * WHandle entries from HANDLES, matched on itemtable() and item(). item() holds a column name,
     * the table-view id itself, or one of the markers MADDTYPE, MEDITTYPE and MDELTYPE, depending
     * on which lookup below is used.
     */
    private List handle;
    /**
     * Nested map from HANDLESMAP keyed by table-view id. The lookups below read its "type",
     * "tableType", "columnType" and H_TYPE entries as numeric strings, and -1 from them means the
     * view, table or column has no entry.
     */
    private Map handleMap;
    /**
     * intro 插件
     */
    private List introplugs = new ArrayList();
    /**
     * outro 插件
     */
    private List outroplugs = new ArrayList();
    /**
     * import 插件
     */
    private List importplugs = new ArrayList();
    /**
     * export 插件
     */
    private List exportplugs = new ArrayList();
    /**
     * locked 插件
     */
    private List lockedplugs = new ArrayList();
    /**
     * linger 插件
     */
    private List lingerplugs = new ArrayList();
    /**
     * 表显示的信息*/
    private List<TableView> tableViewList;
    /** 本步骤可处理的表视图 */
    private List<TableView> handleTableViewList;
    /** 串签或会签*/
    private int senders;
    /** 是否为过渡步骤，过渡步骤在查找下一步时被跳过*/
    private boolean trans;
    /** 是否有意见页 true为有，false为没有*/
    private boolean opinion;
    /**意见页显示的内容*/
    private String opinionView;
    /** 是否把同级步骤意见在意见页显示*/
    private boolean opinionQuery;
    /** 是否容许退回 true为可以，false为不能*/
    private boolean back;
    /** 退回默认步骤*/
    private String backStep;
    
    /**
     * Keyed by successor step id; each value is a map whose BYWHAT, TRENDNAME, YESORNO and
     * YNRESPONSE entries describe the link to that successor. A null map or missing key makes the
     * four accessors fall back to their own defaults.
     */
    private Map bywhatMap;

	/**
	 * Leaves flow null; the successor lookups dereference flow, so they rely on a step built with
	 * the flow-taking constructor.
	 */
	public WStepImpl() {
    }

    public WStepImpl(WFlow flow) {
        this.flow = flow;

    }

    /**
     * @return id
     */
    public String id() {
        return this.id;
    }

    /**
     * @return key
     */
    public String ikey() {
        return this.key;
    }

    /**
     * @return memo
     */
    public String imemo() {
        return this.memo;
    }

    /**
     * @return status
     */
    public int istatus() {
        return this.status;
    }
    
    public int icc(){
    	return this.cc;
    }
    

    public boolean iopinion(){
    	return this.opinion;
    }
    
    public String iopinionView(){
    	return this.opinionView;
    }
    
    public boolean iopinionQuery(){
    	return this.opinionQuery;
    }
    
    public boolean iback(){
    	return this.back;
    }
    
    public String ibackStep(){
    	return this.backStep;
    }

    /**
     * @return flow
     */
    public WFlow iflow() {
        return this.flow;
    }

    /**
     * @return lastid
     */
    public String[] ilastids() {
        return this.lastid;
    }

    /**
     * @return name
     */
    public String iname() {
        return this.name;
    }

    /**
     * @return inner
     */
    public int inner() {
        return inner;
    }

    /**
     * @return no
     */
    public int ino() {
        return no;
    }
    
    /**
	 * @return xCoordinate
	 */
	public int ixCoordinate() {
		return xCoordinate;
	}

	/**
	 * @return yCoordinate
	 */
	public int iyCoordinate() {
		return yCoordinate;
	}

    public String iroleids(){
    	return this.roleids;
    }
    
    public String irolenames(){
    	return this.rolenames;
    }
    public String iguids(){
    	return this.guids;
    }
    
    public String igunames(){
    	return this.gunames;
    }

    public int ipara(){
    	return this.para;
    }
    
    public int iparavalue(){
    	return this.paravalue;
    }

    public int iscorr(){
    	return this.scorr;
    }
    
    
	public int itype() {
		return this.type;
	}

	public List<WTrend> itrend() {
        return this.trend;
    }

    /**
     * True only with two or more trends; a null list, an empty list or a single trend all count as
     * no fork.
     */
    public boolean ifork() {
        if (this.trend == null || this.trend.isEmpty() || this.trend.size()<=1) {
            return false;
        }
        return true;
    }

    /**
     * Treats the step as a join when it has more than one predecessor id; a null array or a single
     * id gives false.
     */
    public boolean ijion() {
        if (this.lastid == null|| this.lastid.length<=1) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan returning the first handle whose table and item names both equal the arguments.
     * Returns null when nothing matches or when the handle list is null or empty.
     */
    public WHandle ihandle(String tablename,String itemname) {
    	WHandle h=null;
    	if (this.handle == null || this.handle.isEmpty()){
    		return h;
    	}
    	for (int i=0;i<handle.size();i++){
    		WHandle temp=(WHandle)handle.get(i);
    		if (temp.itemtable().equals(tablename)&&temp.item().equals(itemname)){
    			h= temp;
    			break;
    		}
    	}
        return h;
    }
    
    /**
     * Finds the handle standing for a whole table view, stored with both itemtable and item set to
     * the view id. For example, view "V1" matches only an entry with table "V1" and item "V1".
     */
    public WHandle ihandleView(String tableView) {
    	WHandle h=null;
    	if (this.handle == null || this.handle.isEmpty()){
    		return h;
    	}
    	for (int i=0;i<handle.size();i++){
    		WHandle temp=(WHandle)handle.get(i);
    		if (temp.itemtable().equals(tableView)&&temp.item().equals(tableView)){
    			h= temp;
    			break;
    		}
    	}
        return h;
    }
    
    /**
     * Finds the handle for adding rows to the table, marked by the item name MADDTYPE; the edit
     * and delete lookups below use the same scan with MEDITTYPE and MDELTYPE.
     */
    public WHandle iMAddhandle(String tablename) {
    	WHandle h=null;
    	if (this.handle == null || this.handle.isEmpty()){
    		return h;
    	}
    	for (int i=0;i<handle.size();i++){
    		WHandle temp=(WHandle)handle.get(i);
    		if (temp.itemtable().equals(tablename)&&temp.item().equals("MADDTYPE")){
    			h= temp;
    			break;
    		}
    	}
        return h;
    }
    
    public WHandle iMEdithandle(String tablename) {
    	WHandle h=null;
    	if (this.handle == null || this.handle.isEmpty()){
    		return h;
    	}
    	for (int i=0;i<handle.size();i++){
    		WHandle temp=(WHandle)handle.get(i);
    		if (temp.itemtable().equals(tablename)&&temp.item().equals("MEDITTYPE")){
    			h= temp;
    			break;
    		}
    	}
        return h;
    }
    
    public WHandle iMDelhandle(String tablename) {
    	WHandle h=null;
    	if (this.handle == null || this.handle.isEmpty()){
    		return h;
    	}
    	for (int i=0;i<handle.size();i++){
    		WHandle temp=(WHandle)handle.get(i);
    		if (temp.itemtable().equals(tablename)&&temp.item().equals("MDELTYPE")){
    			h= temp;
    			break;
    		}
    	}
        return h;
    }

    
    public String iplugXML(){
    	return this.plugxml;
    }
    
    /**
     * The six plugin lists are filled by initPlugs during reload and hold class-name strings in
     * the order their plug elements appear in the XML.
     */
    public List iplug4intro() {
        return this.introplugs;
    }
    public List iplug4outro() {
        return this.outroplugs;
    }
    public List iplug4import() {
        return this.importplugs;
    }
    public List iplug4export() {
        return this.exportplugs;
    }
    public List iplug4locked() {
        return this.lockedplugs;
    }
    public List iplug4linger() {
        return this.lingerplugs;
    }

    /**
     * Reads each plug child of the root element and files its className under the list named by
     * its type attribute. For example, a plug with type "outro" and className "a.B" adds "a.B" to
     * outroplugs. Entries whose class name checks to an empty string, or whose type is not one of
     * the six names, are skipped.
     */
    private void initPlugs(String xml) {
        SAXReader reader = new SAXReader();
        try {
            // 禁止DOCTYPE，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(xml));
            Iterator iter = document.getRootElement().elementIterator("plug");
            while (iter.hasNext()) {
    			Element element = (Element)iter.next();
                String tp = StringTool.checkString(element.attributeValue("type"));
                String className = StringTool.checkString(element.attributeValue("className"));
                if (tp.equals("intro") && !className.equals("")) {
                    this.introplugs.add(className);
                } else if (tp.equals("outro") && !className.equals("")) {
                    this.outroplugs.add(className);
                } else if (tp.equals("import") && !className.equals("")) {
                    this.importplugs.add(className);
                } else if (tp.equals("export") && !className.equals("")) {
                    this.exportplugs.add(className);
                } else if (tp.equals("locked") && !className.equals("")) {
                    this.lockedplugs.add(className);
                } else if (tp.equals("linger") && !className.equals("")) {
                    this.lingerplugs.add(className);
                }
    		}
        } catch (Exception ex) {
        	// Exceptions are handed to ISystem.catchException instead of propagating directly from
        	// this method, and class names added before the failure stay in their lists.
        	ISystem.catchException(ex);
        }

    }

	public int isenders() {
		return this.senders;
	}
	
    public boolean itrans(){
    	return this.trans;
    }

    /**
     * Grants access if any comma-separated role id in roleids matches the user via
     * ISystemContext.matchrole, or else if the user's id equals one of the comma-separated ids in
     * guids. A null user gives false. With roleids "r1,r2" and guids "u7", user u7 holding neither
     * role still passes through the second loop.
     */
    public boolean ipermit(IUser user) {
        boolean r = false;
        if (user != null) {
        	if (this.roleids != null){
	            String[] roles = this.roleids.split(",");
	            for (int i=0;i<roles.length;i++){
	            	if( ISystemContext.matchrole(user, roles[i])) {
	            		r= true;
	            		break;
	            	}
	            }
        	}
        	// The user-id list is consulted only when no role matched, and only if guids is set.
        	if ((!r) && (this.guids != null)){
	            String[] ids = this.guids.split(",");
	            for (int i=0;i<ids.length;i++){
	            	if( user.id().equals(ids[i])) {
	            		r= true;
	            		break;
	            	}
	            }
        	}
        }
        return r;
    }

	/**
	 * Returns the first view in tableViewList with this id, or null when there is none or the list
	 * is null or empty.
	 */
	public TableView itableView(String tableViewID) {
		TableView tv=null;
		if (this.tableViewList!=null&&!this.tableViewList.isEmpty()){
			for (int i=0;i<this.tableViewList.size();i++){
				if (this.tableViewList.get(i).id().equals(tableViewID)){
					tv=this.tableViewList.get(i);
					break;
				}
			}
		}
		return tv;
	}
	
	/**
	 * True when tableViewList contains a view with this id; it searches the full list, not
	 * handleTableViewList.
	 */
	public boolean ihandleTableView(String tableViewID) {
		boolean handle=false;
		if (this.tableViewList!=null&&!this.tableViewList.isEmpty()){
			for (int i=0;i<this.tableViewList.size();i++){
				if (this.tableViewList.get(i).id().equals(tableViewID)){
					handle=true;
					break;
				}
			}
		}
		return handle;
	}

	public List<TableView> itableView() {
		return this.tableViewList;
	}
	
	/**
	 * Null until reload finds at least one table view; after that it holds the views for which
	 * ihandleTView returns a value above -1.
	 */
	public List<TableView> ihandleTableView() {
		return this.handleTableViewList;
	}

	
	/**
	 * Collects every non-transitional step reachable through the trends, descending through
	 * transitional ones. A step reachable by two paths appears twice.
	 */
	public List<WStep> iallnextSteps() {
		List<WStep> list=new ArrayList<WStep>();
		 if (this.trend != null && !this.trend.isEmpty()) {
			 findAllNextStep(this.trend,list);
		 }
		return list;
	}

	/**
	 * Same walk as iallnextSteps, but keeps only targets whose link mode from ibywhat is byhand,
	 * which is also the default when no mode is recorded.
	 */
	public List<WStep> inextSteps() {
		List<WStep> list=new ArrayList<WStep>();
		if (trend != null && !this.trend.isEmpty()){
			findNextStep( this.trend,list);
		}
		return list;
	}
	
	/**
	 * Same walk, but keeps only targets whose link mode is bythinking, so targets with no recorded
	 * mode are excluded here.
	 */
	public List<WStep> inextHighHandedSteps() {
		List<WStep> list=new ArrayList<WStep>();
		if (trend != null && !this.trend.isEmpty()){
			findNextStepThinking( this.trend,list);
		}
		return list;
	}

	/**
	 * Each trend id is resolved with flow.istep. A transitional target is not returned itself; its
	 * own trends are walked instead, so for A -> T (transitional) -> B the result holds B. The
	 * mode is looked up in the current step's bywhatMap under the final target's id, even when
	 * that target is reached through a transitional step.
	 */
	private void findNextStepThinking(List<WTrend> trend, List nextStepList) {
		if (trend != null && !trend.isEmpty()){
			for (int i=0;i<trend.size();i++){
				WStep nextStep=this.flow.istep(trend.get(i).itrendid());
				if (nextStep.itrans()){
					findNextStepThinking( nextStep.itrend(),nextStepList);
				}else {
					if (ibywhat(nextStep.id()).equals("bythinking")){
						nextStepList.add(nextStep);
					}
				}
			}
		}
	}

	private void findNextStep(List<WTrend> trend, List nextStepList) {
		if (trend != null && !trend.isEmpty()){
			for (int i=0;i<trend.size();i++){
				WStep nextStep=this.flow.istep(trend.get(i).itrendid());
				if (nextStep.itrans()){
					findNextStep( nextStep.itrend(),nextStepList);
				}else {
					if (ibywhat(nextStep.id()).equals("byhand")){
						nextStepList.add(nextStep);
					}
				}
			}
		}
	}
	
	/**
	 * Unfiltered variant of the walk: every non-transitional target is added, and transitional
	 * targets are expanded recursively.
	 */
	private void findAllNextStep(List<WTrend> trend, List nextStepList) {
		if (trend != null && !trend.isEmpty()){
			for (int i=0;i<trend.size();i++){
				WStep nextStep=this.flow.istep(trend.get(i).itrendid());
				if (nextStep.itrans()){
					findAllNextStep( nextStep.itrend(),nextStepList);
				}else {
					nextStepList.add(nextStep);
				}
			}
		}
	}

	/**
	 * Reads BYWHAT for the successor id. When the map, the key or the value is absent,
	 * defaultForEmpty supplies byhand, so unlisted successors count as hand-picked.
	 */
	public String ibywhat(String nextStepId) {
		String _bywhat=null;
		if (this.bywhatMap!=null&&this.bywhatMap.containsKey(nextStepId)){
			Map map=(Map) this.bywhatMap.get(nextStepId);
			_bywhat=(String) map.get("BYWHAT");
		}
		_bywhat=StringTool.defaultForEmpty(_bywhat,"byhand");
		return _bywhat;
	}
	
	/**
	 * Reads TRENDNAME for the successor, falling back through defaultForEmpty to an empty string.
	 */
	public String itrendName(String nextStepId) {
		String _trendName=null;
		if (this.bywhatMap!=null&&this.bywhatMap.containsKey(nextStepId)){
			Map map=(Map) this.bywhatMap.get(nextStepId);
			_trendName=(String) map.get("TRENDNAME");
		}
		_trendName=StringTool.defaultForEmpty(_trendName,"");
		return _trendName;
	}

	/**
	 * Reads YESORNO for the successor, falling back through defaultForEmpty to "yes" when nothing
	 * is recorded.
	 */
	public String iyesorno(String nextStepId) {
		String _yesorno=null;
		if (this.bywhatMap!=null&&this.bywhatMap.containsKey(nextStepId)){
			Map map=(Map) this.bywhatMap.get(nextStepId);
			_yesorno=(String) map.get("YESORNO");
		}
		_yesorno=StringTool.defaultForEmpty(_yesorno,"yes");
		return _yesorno;
	}

	/**
	 * Reads YNRESPONSE for the successor; unlike the other three accessors it has no explicit
	 * default and only passes the value through checkString.
	 */
	public String iYNResponse(String nextStepId) {
		String _ynresponse=null;
		if (this.bywhatMap!=null&&this.bywhatMap.containsKey(nextStepId)){
			Map map=(Map) this.bywhatMap.get(nextStepId);
			_ynresponse=(String) map.get("YNRESPONSE");
		}
		_ynresponse=StringTool.checkString(_ynresponse);
		return _ynresponse;
	}
	
	public String idefaultTrendName() {
		return this.trendName;
	}

	/**
	 * True when the step has no outgoing trends, in which case ifork is false and all three
	 * successor lists come back empty.
	 */
	public boolean iblind() {
		if (this.trend != null && !this.trend.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * Parses the "type" entry recorded for the view in handleMap, or returns -1 when the view has
	 * no entry. handleMap must be non-null here. reload relies on the -1 to decide which views go
	 * into handleTableViewList.
	 */
	public int ihandleTView(String tableView) {
		int type = -1;
		if (this.handleMap.containsKey(tableView)){
			Map tableViewType=(Map) this.handleMap.get(tableView);
			type=Integer.parseInt((String)tableViewType.get("type"));
		}
		return type;
	}

	/**
	 * When the view's tableType map contains the table name, its "type" entry is parsed. A view
	 * type of 0 then lowers a table type of 1 to 0. For example, view 0 with table 1 gives 0, view
	 * 1 with table 1 gives 1, and a missing view or table gives -1.
	 */
	public int ihandleTable(String tableView,String tableName) {
		int type = -1;
		if (this.handleMap.containsKey(tableView)){
			Map tableViewTypeMap=(Map) this.handleMap.get(tableView);
			int tableViewType=Integer.parseInt((String)tableViewTypeMap.get("type"));
			Map tableType=(Map) tableViewTypeMap.get("tableType");
			if (tableType.containsKey(tableName)){
				type=Integer.parseInt((String)tableType.get("type"));
				if (tableViewType==0&&type==1){
					type=0;
				}
			}
		}
		return type;
	}
	
	/**
	 * Parses H_TYPE for the column, then lowers 1 to 0 when either the view type or the table type
	 * is 0. For example, view 1, table 0 and column 1 give 0, while all three at 1 give 1. A
	 * missing level at any depth leaves -1.
	 */
	public int ihandleColumn(String tableView,String tableName,String itemName) {
		int type = -1;
		if (this.handleMap.containsKey(tableView)){
			Map tableViewTypeMap=(Map) this.handleMap.get(tableView);
			int tableViewType=Integer.parseInt((String)tableViewTypeMap.get("type"));
			Map tableTypeMap=(Map) tableViewTypeMap.get("tableType");
			if (tableTypeMap.containsKey(tableName)){
				int tableType=Integer.parseInt((String)tableTypeMap.get("type"));
				Map columnTypeMap=(Map) tableTypeMap.get("columnType");
				if (columnTypeMap.containsKey(itemName)){
					Map columnType=(Map) columnTypeMap.get(itemName);
					if (columnType.containsKey(itemName)){
						type=Integer.parseInt((String)columnType.get("H_TYPE"));
						if ((tableViewType==0||tableType==0)&&type==1){
							type=0;
						}
					}
				}
			}
		}
		return type;
	}

	/**
	 * Order matters here. plugxml must be set before initPlugs runs, and handleMap before the
	 * closing loop, because ihandleTView reads it. Most numeric keys default to "0" through
	 * checkString before parseInt. S_SENDERS is parsed directly, and S_OPINION, S_OPINIONQUERY and
	 * S_BACK are compared with equals, so those four keys must be present.
	 */
	public void reload(Map info) {
        super.reload(info);
        this.id = (String)info.get("S_ID");
        this.name = (String) info.get("S_NAME");
        this.trendName=(String) info.get("TREND_NAME");
        this.memo = (String) info.get("S_MEMO");
        this.no=Integer.parseInt(StringTool.checkString(info.get("S_NO"),"0"));
        this.type=Integer.parseInt(StringTool.checkString(info.get("S_TYPE"),"0"));
        this.key = (String) info.get("S_KEY");
        this.roleids=(String)info.get("S_ROLEID");
        this.rolenames=(String)info.get("S_ROLENAME");
        this.guids=(String)info.get("S_GUID");
        this.gunames=(String)info.get("S_GUNAME");
        this.scorr=Integer.parseInt(StringTool.checkString(info.get("S_CORR"),"0"));
        this.inner=Integer.parseInt(StringTool.checkString(info.get("S_INNER"),"0"));
        this.para=Integer.parseInt(StringTool.checkString(info.get("S_PARA"),"0"));
        this.cc=Integer.parseInt(StringTool.checkString(info.get("S_CC"),"0"));
        this.plugxml = (String) info.get("PLUGXML");
        // The step is transitional only when S_TRANS equals the string "1"; a null or any other
        // value gives false.
        this.trans="1".equals(info.get("S_TRANS"));
        this.senders=Integer.parseInt((String)info.get("S_SENDERS"));
        this.status = Integer.parseInt(StringTool.checkString(info.get("S_STATUS"), "0"));
        if (!StringTool.checkString(this.plugxml).equals("")) {
            this.initPlugs(this.plugxml);
        } 
        // These arrive prebuilt in the map (a String array, lists and maps) and are cast rather
        // than parsed.
        this.lastid = (String[])info.get("S_LASTID");
        this.trend=(List)info.get("TRENDS");
        this.handle=(List)info.get("HANDLES");
        this.handleMap=(Map)info.get("HANDLESMAP");
        this.opinion=info.get("S_OPINION").equals("1");
        this.opinionQuery=info.get("S_OPINIONQUERY").equals("1");
        this.back=info.get("S_BACK").equals("1");
        this.backStep=(String)info.get("S_BACKSTEP");
        this.opinionView=(String)info.get("S_OPINIONVIEW");
        String _xCoordinate=StringTool.checkString(info.get("S_XC"), "0");
		this.xCoordinate=Integer.parseInt(_xCoordinate);
		String _yCoordinate=StringTool.checkString(info.get("S_YC"), "0");
		this.yCoordinate=Integer.parseInt(_yCoordinate);
		this.tableViewList=(List<TableView>) info.get("tableView");
		this.bywhatMap=(Map) info.get("bywhat");
		if (this.tableViewList!=null&&!this.tableViewList.isEmpty()){
			for (int i=0;i<this.tableViewList.size();i++){
				TableView tableView=this.tableViewList.get(i);
		        // The list is created on the first view, so it stays null when there are no views
		        // but becomes an empty list when views exist and none is handled.
		        if (this.handleTableViewList==null){
		        	this.handleTableViewList=new ArrayList<TableView>();
		        }
				if (this.ihandleTView(tableView.id())>-1){
					this.handleTableViewList.add(tableView);
				}
			}
		}
	}
}
