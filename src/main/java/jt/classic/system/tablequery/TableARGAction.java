/*
 * Serves the page component that shows a configurable data list: each request names a query
 * setting by "querykey", fetched from TableQueryCenter, and the replies are put in the request
 * attribute "result" and forwarded to "jsonresult". The panel methods turn the setting's query
 * items and result items into object-literal text for search fields, grid columns and record
 * fields. Data requests go through the private helper, which builds count and data SQL, sorts,
 * pages through QueryJack and attaches annex lists to rows. Export reuses that helper for an
 * unpaged result and writes JSON, XML or Excel straight to the response. Each path enriches the
 * request parameter map with session user, group and date values before reading it.
 */
package jt.classic.system.tablequery;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.utils.ExportExcelUtil;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DateTrimmer;
import org.limp.mine.FileTool;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;
import org.limp.mine.annex.AnnexInfo;

/**
 *  数据查询引擎动作类
 *  <p>提供用于在页面上生成数据列表的界面组件需要的数据
 *
 *  <p>system \ tablearg.do
 *  {@link DispatchAction}
 */
public class TableARGAction extends DispatchAction
{
	/**
	 * 系统对象数据查询面板参数
	 *  	: 用于系统对象数据查询面板页面之预加载查询字段数据 : JSON
	 *  
	 *  
	 *  <p>request.querykey
	 *  查询KEY, 查询拥有
	 */
	public ActionForward querycmp(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception
	{
		//1 检查用户会话, 如果无会话， 生成访客信息
		if(ISystemContext.invalidSesstion(request))
		{
			// When the session is invalid a guest user is stored first, so getSessionUser below
			// returns a user and the user calls that follow have an object to work on.
			IUser user = UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		
		 //2 设置扩展参数
		IUser user = ISystemContext.getSessionUser(request);
		// The resource map from this wrapper is the map that the session, group and date entries
		// are added to, and that "@" item params read from later.
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		//request 参数
		Map param = req.getResource();
		//用户参数
		param.put("sessionUserLogid", 	user.ilogid());
		param.put("sessionUserId", 		user.id());
		param.put("sessionUserCode", 	user.inumber());
		param.put("sessionUserName", 	user.iname());
		//部门参数
		param.put("sessionGroupId", 	user.igroup() != null? user.igroup().id(): "");
		param.put("sessionGroupName", 	user.igroup() != null? user.igroup().iname(): "");
		param.put("sessionGroupCode", 	user.igroup() != null? user.igroup().inumber(): "");
		param.put("sessionGroupNO", 	user.igroup() != null? user.igroup().ideptCode(): "");
		//日期参数
		String sessionDate = DateTrimmer.getYMD();
		// substring(0,4) and substring(0,6) need getYMD to return at least six characters; they
		// take the year prefix and the year-plus-month prefix of the same day string.
		param.put("sessionYear", 		sessionDate.substring(0,4));
		param.put("sessionMonth",		sessionDate.substring(0,6));
		param.put("sessionDay", 		sessionDate);
		//系统变量
		String thizDate = DateTrimmer.getYMD();
		String thizTime = DateTrimmer.getYMDHMS();
		param.put("thizDate", 			thizDate);
		// The six-digit suffixes turn the day string into a start and an end bound for the current
		// day, in a date-plus-time-digits form.
		param.put("thizDateStart",		thizDate + "000000");
		param.put("thizDateEnd", 		thizDate + "240000");
		param.put("thizTime", 			thizTime);
		
		//3 查询条件
		/*
		 * 查询领域[查询库KEY]
		 */
		String querykey = StringTool.checkString(param.get("querykey"));
		// tq stays null when no key is given, so the tq == null check below also fires and its
		// message is the one returned.
		TableQuery tq = null;
		if(querykey.equals(""))
		{
			//查询key 无效
			request.setAttribute("result", "{success: false, msg : '没有指定查询key,无法初始化查询项'}");
		}
		else
		{
			//4 查询引用
			TableQueryCenter center = TableQueryCenter.getInstance();
			// If the center holds no setting for this key, tq is null and the invalid-setting
			// reply below is sent.
			tq = center.getTableQuery(querykey);
		}
		// Failure replies are object-literal text with unquoted keys and single-quoted strings,
		// not strict JSON.
		if(tq == null)
			request.setAttribute("result", "{success: false, msg : '通用查询设置无效,无法初始化查询项'}");
		else if(tq.iresultItems() == null)
			request.setAttribute("result", "{success: false, msg : '无查询项定义,无法初始化查询项'}");
		else{
			//==============================================================================
			//5 构建根据设置返回页面查询组件对象列表
			List list = new ArrayList();
			// A null or empty query item list still gives a success reply with an empty queryCmp
			// array.
			List queryList = tq.iqueryItems();
			if(queryList == null || queryList.isEmpty()){
				//没有定义查询项
			}else{
				for(int i=0;i<queryList.size();i++){
					Map item = (Map)queryList.get(i);
					String paramValue = (String) item.get("param");
					// A param starting with "@" names a key of the map above; e.g.
					// "@sessionUserId" becomes the current user's id. Each item must hold a
					// non-null param string, since startsWith is called on it.
					if(paramValue.startsWith("@"))
						paramValue = StringTool.checkString(param.get(paramValue.substring(1)));
					TableQueryItemJsonBean bean = new TableQueryItemJsonBean();
					bean.setName((String)item.get("label"));
					// Each item's "column" must be a Column with an associated table; its name,
					// description, table and type fill the bean, the type turned into text by +
					// "".
					bean.setColumn(((Column)item.get("column")).getName());
					bean.setColumnName(((Column)item.get("column")).getDescription());
					// Item type 1 and table handle type "0" are set the same for every bean built
					// here.
					bean.setItemType(1);
					bean.setNeed((String)item.get("need"));
					bean.setMode((String)item.get("mode"));
					bean.setPointId((String)item.get("pointId"));
					bean.setPointName((String)item.get("pointName"));
					bean.setParam(paramValue);
					bean.setTable(((Column)item.get("column")).associateTable().getName());
					bean.setTableName(((Column)item.get("column")).associateTable().getDescription());
					bean.setType((String)item.get("type"));
					bean.setColumnType(((Column)item.get("column")).getType() + "");
					bean.setTableHandleType("0");
					list.add(bean);
				}
			}
			//==============================================================================
			String jsonArray = JSON.toJSONString(list);
			// The wrapper mixes an unquoted success key with a quoted queryCmp key around the
			// fastjson array.
			String jsonString = "{success: true, \"queryCmp\":";
			jsonString += jsonArray;
			jsonString += "}";
			request.setAttribute("result", jsonString );
		}
		return mapping.findForward("jsonresult");
	}
	
	/**
	 * 系统对象数据列表对象数据列表 面板对象模型
	 *  
	 *  
	 *  <p>request.querykey
	 *  查询KEY, 查询拥有
	 */
	public ActionForward modelcmp(
		ActionMapping mapping, 
		ActionForm form,
		HttpServletRequest request, 
		HttpServletResponse response) throws Exception
	{
		//1 检查用户会话, 如果无会话， 生成访客信息
		if(ISystemContext.invalidSesstion(request))
		{
			IUser user = UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		//2 设置扩展参数
		IUser user = ISystemContext.getSessionUser(request);
		// Unlike querycmp, no thiz* entries are added here; only session user, group and date
		// values.
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		//request 参数
		Map param = req.getResource();
		//用户参数
		param.put("sessionUserLogid",	user.ilogid());
		param.put("sessionUserId",		user.id());
		param.put("sessionUserCode",	user.inumber());
		param.put("sessionUserName",	user.iname());
		//部门参数
		param.put("sessionGroupId",		user.igroup() != null? user.igroup().id(): "");
		param.put("sessionGroupName",	user.igroup() != null? user.igroup().iname(): "");
		param.put("sessionGroupCode",	user.igroup() != null? user.igroup().inumber(): "");
		param.put("sessionGroupNO", 	user.igroup() != null? user.igroup().ideptCode(): "");
		//日期参数
		String sessionDate = DateTrimmer.getYMD();
		param.put("sessionYear", 		sessionDate.substring(0,4));
		param.put("sessionMonth",		sessionDate.substring(0,6));
		param.put("sessionDay", 		sessionDate);
		
		
		//3 查询条件
		/*
		 * 查询领域[查询库KEY]
		 */
		String querykey = StringTool.checkString(param.get("querykey"));
		// comptype is cut down to word characters and $ because it is pasted into a function name;
		// e.g. "Grid-1" becomes "Grid1", giving the renderer renderGrid1Header.
		String comptype = StringTool.checkString(param.get("comptype")).replaceAll("[^\\w$]", ""); 
		TableQuery tq = null;
		if(querykey.equals(""))
		{
			//查询key 无效
			request.setAttribute("result", "{success: false, msg : '没有指定查询key,无法初始化系统对象数据列表'}");
		}
		else
		{
			//4 查询引用
			TableQueryCenter center = TableQueryCenter.getInstance();
			tq = center.getTableQuery(querykey);
		}
		if(tq == null)
			request.setAttribute("result", "{success: false, msg : '通用查询设置无效,无法初始化数据列表'}");
		else if(tq.iresultItems() == null)
			request.setAttribute("result", "{success: false, msg : '无列表显示项定义,无法初始化数据列表'}");
		else
		{
			//==============================================================================
			//5 构建面板如果返回页面查询组件对象列表
			StringBuffer columnModleString = new StringBuffer(
				"{'header': '序号','dataIndex': 'PAGINATION_NUMBER','width':50, clazz : 'PAGINATION_NUMBER'}");
			// fieldsNames starts with PAGINATION_NUMBER to match the row-number column above;
			// every later entry is appended with a leading comma.
			StringBuffer fieldsNames =  new StringBuffer(
				"{name: 'PAGINATION_NUMBER'}");
			
			//主键必须放进去, 作为数据之判别依据
			//5.1 查询主表
			Table table = (Table)tq.itables().get(0);//默认第一个table为主表
			//5.2 获取TABLE的主键
			if(table.hasPrimaryKey())
			{
				try{
					// The first table of the setting is taken as the main table, so itables() must
					// hold at least one. Only its first primary key column is added, as a field
					// and not a visible column; a failed lookup is logged and the field list goes
					// on without it.
					Column column = table.column(table.getPrimaryKey()[0]);
					fieldsNames.append(
						"," + "{name: '" + column.getName() + "', clazz : '"+column.getName()+"'}");
				}catch(Exception ex){
					ISystem.catchException(ex);
				}
			}
			
			//5.3 结果数据列表项目配置
			List viewList = tq.iresultItems();
			if(viewList == null || viewList.isEmpty()){
				//没有定义查询项
			}else{
				for(int i=0;i<viewList.size();i++){
					Map item = (Map)viewList.get(i);
					//显示按钮属性
					if(!"-1".equals(item.get("show")))
					{
						// Items whose "show" is "-1" get no grid column but still get a field
						// entry below, so their values stay in loaded records. Width is inserted
						// unquoted and must be numeric text; label, fieldName and class go inside
						// single quotes.
						String width = (String) item.get("width");
						columnModleString.append(
							",{'header': '" + item.get("label") + "'," 
							+ "'dataIndex': '" + item.get("fieldName") + "'," 
							+ "sortable : true, " 
							+ "'width' : " + width + ","
							+ "clazz : '" + item.get("class") + "',"
							+ " renderer: render"+comptype+"Header" + "}");
					}
					// Every result item, shown or not, adds a field name.
					fieldsNames.append(
							",{name: '" + item.get("fieldName") + "'}");
				}
			}
			
			//==============================================================================
			//6 构建根据设置返回页面查询组件对象列表
			List list = new ArrayList();
			// This block gives the same queryCmp list as querycmp, so the panel gets its search
			// items in the same reply as its grid model.
			List queryList = tq.iqueryItems();
			if(queryList == null || queryList.isEmpty()){
				//没有定义查询项
			}else{
				for(int i=0;i<queryList.size();i++){
					Map item = (Map)queryList.get(i);
					String paramValue = (String) item.get("param");
					if(paramValue.startsWith("@"))
						paramValue = StringTool.checkString(param.get(paramValue.substring(1)));
					TableQueryItemJsonBean bean = new TableQueryItemJsonBean();
					bean.setName((String)item.get("label"));
					bean.setColumn(((Column)item.get("column")).getName());
					bean.setColumnName(((Column)item.get("column")).getDescription());
					bean.setItemType(1);
					bean.setMode((String)item.get("mode"));
					bean.setNeed((String)item.get("need"));
					bean.setPointId((String)item.get("pointId"));
					bean.setPointName((String)item.get("pointName"));
					bean.setParam(paramValue);
					bean.setTable(((Column)item.get("column")).associateTable().getName());
					bean.setTableName(((Column)item.get("column")).associateTable().getDescription());
					bean.setType((String)item.get("type"));
					bean.setColumnType(((Column)item.get("column")).getType() + "");
					bean.setTableHandleType("0");
					list.add(bean);
				}
			}
			//==============================================================================
			String jsonArray = JSON.toJSONString(list);
			
			// Setting values such as the title, js and css addresses and the showchk, defaultlist
			// and export flags are concatenated inside quotes and so arrive as strings; only the
			// toolbar goes through fastjson.
			request.setAttribute("result", 
				 "{success: true" 
				+ ", title: '" + tq.iname() + "'"
				+ ", js:'" + tq.ijsurl() + "'"
				+ ", css:'" + tq.icssurl() + "'"
				+ ", showchk : '" + tq.ishowchk() + "'"
				+ ", defaultlist : '" + tq.idefaultlist() + "'"
				+ ", exportlist : '" + tq.iexport() + "'"
				+",toolbar : " + JSON.toJSONString(tq.itoolbar())
				+ ", columModel: ["
				+columnModleString.toString()
				+"], fieldsNames : [" + fieldsNames.toString() + "]"
				+ ", queryCmp: " + jsonArray.toString()
				+"}" );
		}
		return mapping.findForward("jsonresult");
	}
	
	/**
	 * 系统对象数据列表对象数据列表 数据列表
	 *  
	 *  
	 *  <p>request.querykey
	 *  查询KEY, 查询拥有
	 */
	public ActionForward list(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception
	{
		//1 设置扩展参数	
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		//1.1 查询领域[查询库KEY]
		String querykey = StringTool.checkString(req.getResource().get("querykey"));
		TableQuery tq = null;
		if(querykey.equals("")) {
			//查询key 无效
			request.setAttribute("result", "{success: false, msg : '没有指定查询key,无法初始化系统对象数据列表'}");
		}else {
			//4 查询引用
			TableQueryCenter center = TableQueryCenter.getInstance();
			tq = center.getTableQuery(querykey);
		}
		if(tq == null)
			request.setAttribute("result", "{success: false, msg : '通用查询设置无效,无法初始化数据列表'}");
		else if(tq.iresultItems() == null)
			request.setAttribute("result", "{success: false, msg : '无列表显示项定义,无法初始化数据列表'}");
		else{
			// conn is declared outside try so the finally block can release it whether the query
			// succeeds or throws.
			Connection conn = null;
			try {
				/**	获取数据库连接, 使用查询设置中指定的数据源
				 */
				SystemDataSource ds = SystemDataSource.getInstance();
				// The connection comes from the data source named in the query setting.
				conn = ds.getConnection(tq.idataSource());
				/**
				 * queryResultList: 返回包含两个对象的数组
				 * 	resultObj[0] : List 数据列表
				 * 	resultObj[1] : Label 分页信息
				 */
				Object[] resultObj = queryResultList(req, conn, tq); 
				// queryResultList always returns a two-slot array, so this branch runs whenever no
				// exception is thrown.
				if(resultObj != null && resultObj.length > 0)
				{
					List resultList = (List)resultObj[0];
					Label label = (Label)resultObj[1];
					/**
					 *  列表结果输出加入分页信息
					 */
					String jsonArray = JSON.toJSONString(resultList);
					// Paging values are sent as quoted strings: pageNO from current(), totalPage
					// from totalfan(), totalCount from totaldata().
					String jsonString = "{\"pageNO\":\"" + label.current() + "\"";
					jsonString += ",\"totalPage\":\"" + label.totalfan() + "\"";
					jsonString += ",\"totalCount\":\"" + label.totaldata() + "\"";
					jsonString += ",\"queryList\":";
					jsonString += jsonArray;
					jsonString += "}";

					request.setAttribute("result", jsonString );
				}
				
			}catch(Exception ex) {
				// On any failure the reply is only {success: false}; details go to the system log
				// with the query key and the executor's id and name, null when there is no session
				// user.
				request.setAttribute("result", "{success: false}");
				IUser user = ISystemContext.getSessionUser(req.getRequest());
				ISystem.catchException(request, this, new ISystemException(
						"TableARGAction.list(table-query-key:" + querykey + ") error, "
						+ "executor(userId:" + (user != null ? user.id() : null) + ",userName:" + (user != null? user.iname(): null) + ").", ex));
			}finally{
				// Runs after both success and failure, so the connection is handed back on every
				// path past the null checks.
				SystemDataSource.closeConnection(conn);
			}
		}
		return mapping.findForward("jsonresult");
	}
	
	public ActionForward export(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception
	{
		//1 设置扩展参数	
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		//1.1 查询领域[查询库KEY]
		String querykey = StringTool.checkString(req.getResource().get("querykey"));
		TableQuery tq = null;
		if(querykey.equals("")) {
			//查询key 无效
			request.setAttribute("result", "{success: false, msg : '没有指定查询key,无法初始化系统对象数据列表'}");
		}else {
			//4 查询引用
			TableQueryCenter center = TableQueryCenter.getInstance();
			tq = center.getTableQuery(querykey);
		}
		if(tq == null)
			request.setAttribute("result", "{success: false, msg : '通用查询设置无效,无法初始化数据列表'}");
		else if(tq.iresultItems() == null)
			request.setAttribute("result", "{success: false, msg : '无列表显示项定义,无法初始化数据列表'}");
		else{
			Connection conn = null;
			//1.1.1 数据表达类型
			String exptype = StringTool.checkString(request.getParameter("expType"));
			try {
				/**	获取数据库连接, 使用查询设置中指定的数据源
				 */
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection(tq.idataSource());
				/**
				 * queryResultList: 返回包含两个对象的数组
				 * 	resultObj[0] : List 数据列表
				 * 	resultObj[1] : Label 分页信息
				 */
				req.getResource().put("limit", "-1");
				// queryResultList recomputes the page from start and limit, so this "1" is
				// replaced; with start 0 and limit -1 it gives 0 / -1 + 1 = 1. The -1 is passed on
				// as the page size.
				req.getResource().put("pageNO", "1");
				Object[] resultObj = queryResultList(req, conn, tq); 
				if(resultObj != null && resultObj.length > 0)
				{
					List resultList = (List)resultObj[0];
					
					//============================
					//JSON TABLE 类型导出数据数据
					if(exptype.equals("json"))
					{
						// The JSON export has the same layout as the list reply, paging fields
						// included.
						Label label = (Label)resultObj[1];
						/**
						 *  列表结果输出加入分页信息
						 */
						String jsonArray = JSON.toJSONString(resultList);
						String jsonString = "{\"pageNO\":\"" + label.current() + "\"";
						jsonString += ",\"totalPage\":\"" + label.totalfan() + "\"";
						jsonString += ",\"totalCount\":\"" + label.totaldata() + "\"";
						jsonString += ",\"queryList\":";
						jsonString += jsonArray;
						jsonString += "}";
						
						//1 输出JSON文本文件
						File tempFile = File.createTempFile(tq.iname() + "(" + DateTrimmer.getYMD_STR() + ")_", ".json");
						// The text is written as UTF-8 to a temp file named from the query name
						// and date, then sent as a download; the "(" and ")_" parts keep the
						// prefix at least three characters, as createTempFile needs.
						FileTool.makeFull(jsonString, tempFile, "UTF-8");
						AnnexTool.download(tempFile, response);
						
					}
					//============================
					//XML TABLE 类型导出数据数据
					else if(exptype.equals("xml")) 
					{
						//结果显示
						if(resultList != null && !resultList.isEmpty())
						{
							// For a non-empty result a map with an empty "queryLabel" is inserted
							// at index 0 before conversion; this changes the list the query
							// returned.
							Map labelMap = new HashMap();
							labelMap.put("queryLabel", "");
							resultList.add(0, labelMap);
						}
						
						// The temp file name uses the date with time here, unlike the JSON branch.
						String xmlString = XMLTool.result2XML(resultList);
						File tempFile = File.createTempFile(tq.iname() + "(" + DateTrimmer.getYMDHMS() + ")", ".xml");
						FileTool.makeFull(xmlString, tempFile, "UTF-8");
						AnnexTool.download(tempFile, response);
					}
					//============================
					//HTML TABLE 类型导出数据数据
					else if(exptype.equals("html")) 
					{
					}
					//============================
					//Excel TABLE 类型导出数据数据
					else if(exptype.equals("excel")) 
					{
						// The Excel bytes are built from the rows and the setting and written
						// straight to the response; the file name is URL-encoded as UTF-8 so
						// non-ASCII names fit the header, with spaces becoming "+".
						byte[] excelByte = ExportExcelUtil.generateExcel(resultList, tq);
						
						String head = "attachment; filename="
							+ URLEncoder.encode(tq.iname() + ".xls", "UTF-8");
						response.setHeader("Content-Disposition", head );
						response.setContentType("application/x-msdownload");
						IOUtils.write(excelByte, response.getOutputStream());
					}
				}
			}catch(Exception ex) {
				// If output had already begun, the check after the try finds the response
				// committed and returns null instead of forwarding.
				request.setAttribute("result", "{success: false}");
				IUser user = ISystemContext.getSessionUser(req.getRequest());
				ISystem.catchException(request, this, new ISystemException(
					"TableARGAction.list.export(table-query-key:" + querykey + ") error, "
					+ "executor(userId:" + (user != null ? user.id() : null) + ",userName:" + (user != null? user.iname(): null) + ").", ex));
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}
		// A successful export writes straight to the response, so a forward is returned only for an error result.
		if(request.getAttribute("result") != null && !response.isCommitted())
			return mapping.findForward("jsonresult");
		// null tells Struts the response is complete and no forward runs.
		return null;
	}
	
	/**
	 * list/export 获取数据库数据库列表的一般对象
	 */
	private Object[] queryResultList(CommonBean4HSQ req, Connection conn, TableQuery tq) throws Exception
	{
		// Slot 0 receives the row list and slot 1 the paging Label.
		Object[] resultObj = new Object[2];
		// list and export do not create a session themselves, so the guest fallback is done here.
		if(ISystemContext.invalidSesstion(req.getRequest()))
		{
			IUser user = UserManager.createGuestUser();
			ISystemContext.createSessionUser(req.getRequest(), user);
		}
		//2 设置扩展参数
		IUser user = ISystemContext.getSessionUser(req.getRequest());
		//request 参数
		Map param = req.getResource();
		//2.1 通用参数获取
		String pageNO = StringTool.checkString(param.get("pageNO"));
		/*
		 * 每页 size
		 */
		String start = StringTool.checkString(param.get("start"),"0");
		// start defaults to "0" and limit to "20"; the incoming pageNO is discarded and recomputed
		// as start / limit + 1 with integer division, e.g. start 40 and limit 20 give page 3.
		// Non-numeric text throws NumberFormatException and a limit of "0" throws
		// ArithmeticException.
		String size = StringTool.checkString(param.get("limit"),"20");
		pageNO = String.valueOf(
			(Integer.parseInt(start)/Integer.parseInt(size))+1);
		
		String querykey = StringTool.checkString(param.get("querykey"));
		String orderby = StringTool.checkString(param.get("orderby"));
		String orderbykey = StringTool.checkString(param.get("orderbykey"));
		String queryAction = StringTool.checkString(param.get("queryAction"));
		//2.2 特殊参数设置	
		//用户参数
		param.put("sessionUserLogid", 	user.ilogid());
		param.put("sessionUserId", 		user.id());
		param.put("sessionUserCode", 	user.inumber());
		param.put("sessionUserName", 	user.iname());
		//部门参数
		param.put("sessionGroupId", 	user.igroup() != null? user.igroup().id(): "");
		param.put("sessionGroupName", 	user.igroup() != null? user.igroup().iname(): "");
		param.put("sessionGroupCode", 	user.igroup() != null? user.igroup().inumber(): "");
		param.put("sessionGroupNO", 	user.igroup() != null? user.igroup().ideptCode(): "");
		// sessionGroupArea is only added on this path, so SQL built below can use it while the
		// panel methods do not provide it.
		param.put("sessionGroupArea", 	user.igroup() != null? user.igroup().iarea(): "");
		//日期参数
		String sessionDate = DateTrimmer.getYMD();
		param.put("sessionYear", 		sessionDate.substring(0,4));
		param.put("sessionMonth",		sessionDate.substring(0,6));
		param.put("sessionDay", 		sessionDate);
		
		// orderbykey is read as "table.column", e.g. "T.NAME" gives table "T" and column "NAME"; a
		// non-empty key without a dot makes substring(0, -1) throw.
		String orderbyTableName = (orderbykey.equals("")?"":orderbykey.substring(0, orderbykey.indexOf(".")));
		String orderbyColumnName = (orderbykey.equals("")?"":orderbykey.substring(orderbykey.indexOf(".") + 1));
		
		//3 查询条件
		String sql = null;
		
		//3.1 检查是否设置了默认查询
		if(queryAction.equals("") && !tq.idefaultlist())
		{
			//不是查询操作且未设置默认列表, 返回空结果
			List tables = tq.itables();
			// With no queryAction and no default list the statement selects no rows, since 1 = -1
			// is always false, yet stays valid for counting and paging; e.g. key ID on table T
			// gives "SELECT ID FROM T WHERE 1 = -1", and with no key "SELECT * FROM T WHERE 1 =
			// -1".
			Table table = (Table)tables.get(0);
			
			//查询内容
			sql = "SELECT ";
			
			//获取TABLE的主键
			if(table.hasPrimaryKey())
			{
				try{
					Column column = table.column(table.getPrimaryKey()[0]);
					//查询主键, 附件查询需要表主键
					sql += column.getName();
				}catch(Exception ex){
					ISystem.catchException(ex);
				}
			}
			
			//构建查询SQL
			sql += (sql.equals("SELECT ") ? "*" : "") + " FROM " + table.getName() + " WHERE 1 = -1";
		}
		else
			//生成SQL
			sql = TableARGTool.getListSQL4Query(user, tq, param);
		
		/**
		 * 查询属性对象|值
		 * orderby : 排序方式
		 * orderbykey : 排序字段
		 * query : 查询参数
		 */
		req.getRequest().setAttribute("orderby", orderby);
		// The sort values and the enriched parameter map are put on the request, so later code
		// sharing this request can read them.
		req.getRequest().setAttribute("orderbykey", orderbykey);
		req.getRequest().setAttribute("query", param);
		//4.1 构建记录条数查询语句
		String sql1 = "SELECT COUNT(*) FROM (" + sql + ") TAB";
		
		//4.2 构建数据内容查询语句
		String sql2 = sql;
		// The count statement wraps the full SQL as the derived table TAB; ordering is added only
		// to the data statement.
		List orderbyList = tq.iorderbyItems();
		// A sort from the page wins only when its column part is word characters; just the column
		// name is used, with DESC only when orderby is "DESC" in any case, else ASC. Otherwise
		// configured items give e.g. " ORDER BY A.X ASC, B.Y DESC", with each mode appended as
		// stored.
		if(!orderbykey.equals("") && orderbyColumnName.matches("\\w+"))
			//前台排序优先生效, 仅接受合法字段名与排序方向
			sql2 += (" ORDER BY "+orderbyColumnName+" "+("DESC".equalsIgnoreCase(orderby.trim()) ? "DESC" : "ASC"));
		else if(orderbyList == null || orderbyList.isEmpty())
			//没有排序设置
		{}else{
			//获取排序配置对象
			for(int i=0;i<orderbyList.size();i++){
				Map temp = (Map)orderbyList.get(i);
				Column orderbyColumn = (Column)temp.get("column");
				String mode = (String)temp.get("mode");
				if(i == 0)
					sql2 += (" ORDER BY "
						+orderbyColumn.associateTable().getName()
						+"."+orderbyColumn.getName()+" "+mode);
				else
					sql2 += (", "
						+orderbyColumn.associateTable().getName()
						+"."+orderbyColumn.getName()+" "+mode);
			}
		}
		
		//5 执行查询
		String url = ISystemContext.getContextPath() + "/system/tablearg.do?querykey=" + querykey;
		// The link string carries the query key and is handed to QueryJack with the paging values.
		QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
		plus.setParameter("PAGINATION_SQL1", sql1);
		plus.setParameter("PAGINATION_SQL2", sql2);
		plus.setParameter("DATABASE_CONNECTION", conn);
		plus.setParameter("PAGINATION_LINKSTRING", url);
		plus.setParameter("PAGINATION_COUNT", size);
		plus.setParameter("PAGINATION_PAGENO", pageNO);
		// irenderClass must be non-null since equals is called on it; a non-empty name is loaded
		// by reflection and a new instance made through its no-arg constructor on every call.
		if(!tq.irenderClass().equals(""))
			plus.setParameter("RENDER", 
				Class.forName(tq.irenderClass()).newInstance());//行数据渲染接口
		// work runs both statements; each row is later cast to Map, keyed by column name.
		List resultList = plus.work();
		resultObj[0] = resultList;
		//6 附加查询
		List resultAnnexItems = tq.iresultAnnexItems();
		// The annex step is skipped when there are no annex items or no rows.
		if(resultAnnexItems != null && !resultAnnexItems.isEmpty() &&
				resultList != null && !resultList.isEmpty())
		{
			AnnexTool annexTool = new AnnexTool(conn);
			//6.1 附件查询项配置
			for(int j=0;j<resultList.size();j++)
			{
				Map info = (Map)resultList.get(j);
				//6.2 进行附加查询
				for(int i=0;i<resultAnnexItems.size();i++){
					Map item = (Map)resultAnnexItems.get(i);
					// An annex column's table must have a primary key whose first column is a key
					// in the row, with that exact name; its value is cast to String. Rows without
					// it keep their values.
					Column column = (Column)item.get("column");
					//6.3 附件是一个特殊的虚拟表不能与其他表产生等联接
					//6.3.1 表中的主键列必须存在于数据列表中
					if(column.associateTable().hasPrimaryKey() &&
							info.containsKey(column.associateTable().getPrimaryKey()[0]))
					{
						//6.3.2 获取条件ID
						String id = (String)info.get(column.associateTable().getPrimaryKey()[0]);
						
						AnnexInfo[] annexs;
						//6.3.3 查询指定附件, 指定该字段附件
						annexs = null;
						// Form names ALLFREE and ALLRESTRICT, in any letter case, fetch every
						// annex of the record in that table; any other form name fetches only
						// annexes for that form, and getFormName must not be null.
						if("ALLFREE".equals(column.getFormName().toUpperCase())
								|| "ALLRESTRICT".equals(column.getFormName().toUpperCase()))
							annexs = annexTool.getAnnexs(id, column.associateTable().getName());
						else
							annexs = annexTool.getAnnexs(id, column.associateTable().getName(), column.getFormName());
						
						// When annexes exist, the row value under the column name is replaced by a
						// list of maps from getAnnexInfo4JSONMap; with none the row keeps its
						// original value.
						if(annexs != null && annexs.length > 0)
						{
							//6.3.3.1 存在附件
							//6.3.3.2 设置字段属性为附件列表
							List annexList = new ArrayList();
							for(int kk=0;kk<annexs.length;kk++)
							{
								AnnexInfo ai = annexs[kk];
								
								//转义
								Map annexInfo = AnnexTool.getAnnexInfo4JSONMap(ai);
								annexList.add(annexInfo);
							}
							info.put(column.getName(), annexList);
						}
					}
				}
			}
		}
		
		//7 汇总信息
		Label label = plus.getLabel();
		// The Label is read after work() and carries the current page, page total and row total
		// that list and the JSON export send.
		resultObj[1] = label;
		return resultObj;
	}
}
