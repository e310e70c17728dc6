/*
 * Serves three Struts dispatch actions for one generic object query, chosen by the request's
 * querykey. Each action first makes sure a session user exists, creating a guest when the session
 * is invalid, and merges that user's id, login id, name and group fields into the request
 * parameter map. It then looks the query definition up in ObjectQueryRegister and writes its
 * answer as a JavaScript-literal string into the request attribute "result" before forwarding to
 * "jsonresult". querycmp describes the query fields; modelcmp adds the grid column model, field
 * names and query settings; list runs the paged search and fills each row with object and table
 * data.
 */
package jt.classic.system.objectquery;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.object.IObject;
import jt.classic.system.object.ObjectLCManager;
import jt.classic.system.object.ObjectManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.workflow.WObject;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;

public class ObjectARGAction extends DispatchAction {

	public ObjectARGAction() {
		super();
	}

	/**
	 * 查询项目生成器方法
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward querycmp(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		//如果session无效，也就是没有用户登陆的情况下创建临时用户
		if(ISystemContext.invalidSesstion(request)) {
			// The guest is stored in the session, so the getSessionUser call below always has a
			// user to read.
			IUser user = UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		//初始化session
		IUser user = ISystemContext.getSessionUser(request);
		//初始化页面参数参数
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		// The session fields put into this map are what '@' query parameters can refer to, so they
		// must be added before the query items are read.
		Map param = req.getResource();
		//初始化session用户标识等参数
		param.put("sessionUserLogid", user.ilogid());
		param.put("sessionUserId", user.id());
		param.put("sessionUserName", user.iname());
		param.put("sessionGroupId", 
				(user.igroup()!=null? user.igroup().id():""));
		param.put("sessionGroupName",
				(user.igroup()!=null? user.igroup().iname():""));
		param.put("sessionGroupCode", 
				(user.igroup()!=null? user.igroup().inumber():""));
		//获取查询生成key
		String querykey = StringTool.checkString(param.get("querykey"));
		ObjectQuery wquery = null;
		WObject object = null;
		if(querykey.equals("")) {
			// With an empty key wquery stays null, so the check below also runs and its message
			// replaces this one in result.
			request.setAttribute("result","{success: false, msg : '没有指定查询key,无法初始化查询项'}");	
		} else {
			//获取查询定义注册器对象
			ObjectQueryRegister qregister = ObjectQueryRegister.getInstance();
			//读取对应查询项目定义信息
			wquery = qregister.get(querykey);
			//读取查询对象信息
			object = (wquery!=null? wquery.iobject():null);
		}
		
		if(wquery == null) {
			request.setAttribute("result","{success: false, msg : '通用查询设置无效,无法初始化查询项'}");
		} else if(object==null) {
			request.setAttribute("result","{success: false, msg : '查询关联对象没有注册,无法初始化查询项'}");
		} else {
			//新建查询串列表
			List list = new ArrayList();
			//生成查询项目列表
			List queryList = wquery.iqueryitems();
			//循环存放到queryList集合中
			if(queryList!=null && !queryList.isEmpty()) {
				for(int i = 0; i< queryList.size(); i++) {
					//提取查询项目
					ObjectQueryItem item = (ObjectQueryItem)queryList.get(i);
					//生成查询项参数，可能是常量也可能是变量
					String paramValue = item.iparam();
					//如果输入的查询参数是“@”开始的，后面就是参数名
					if(paramValue.startsWith("@")) {
						// A parameter such as "@sessionUserId" is replaced by the value stored
						// under sessionUserId in the map, here the current user's id; a parameter
						// without '@' is passed on as a constant.
						paramValue = StringTool.checkString(
								param.get(paramValue.substring(1)));
					}
					ObjectQueryItemJsonBean bean = new ObjectQueryItemJsonBean();
					bean.setName(item.ilabel());
					bean.setColumn(item.icolumn().getName());						
					bean.setColumnName(item.icolumn().getDescription());
					// Every item built here is marked with item type 1.
					bean.setItemType(1);
					bean.setMode(item.imode());
					bean.setParam(paramValue);
					bean.setTable(item.icolumn().associateTable().getName());
					bean.setTableName(item.icolumn().associateTable().getDescription());
					bean.setType(item.itype());
					bean.setColumnType(item.icolumn().getType().toString());
					// handleTable returns an int for the column's table, which is sent to the page
					// as a string.
					bean.setTableHandleType(StringTool.checkString(Integer.valueOf(
							object.handleTable(
									item.icolumn().associateTable()))));
					list.add(bean);
				}
			}
			//json化数据
			String jsonArray = JSON.toJSONString(list);
			// The fastjson array is wrapped in a hand-built envelope with an unquoted success key,
			// so the page must read it as a JavaScript object literal.
			String jsonString = "{success: true, \"queryCmp\":" + jsonArray;				
			jsonString += "}";
			//返回查询项目到页面
			request.setAttribute("result",jsonString);
		}
		return mapping.findForward("jsonresult");
	}

	/**
	 * 列表模型及查询项目生成方法
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward modelcmp(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		//如果session无效，也就是没有用户登陆的情况下创建临时用户
		if(ISystemContext.invalidSesstion(request)) {
			IUser user = UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		//初始化session
		IUser user = ISystemContext.getSessionUser(request);
		//初始化页面参数参数
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		Map param = req.getResource();
		//初始化session用户标识等参数
		param.put("sessionUserLogid", user.ilogid());
		param.put("sessionUserId", user.id());
		param.put("sessionUserName", user.iname());
		param.put("sessionGroupId", 
				(user.igroup()!=null? user.igroup().id():""));
		param.put("sessionGroupName",
				(user.igroup()!=null? user.igroup().iname():""));
		param.put("sessionGroupCode", 
				(user.igroup()!=null? user.igroup().inumber():""));
		String querykey = StringTool.checkString(param.get("querykey"));
		String comptype = StringTool.checkString(param.get("comptype"));
		//渲染函数名后缀只接受标识符字符
		if(!comptype.matches("[\\w$]*")) {
			comptype = "";
		}
		ObjectQuery wquery = null;
		WObject object = null;
		if(querykey.equals("")) {
			request.setAttribute("result","{success: false, msg : '没有指定查询key,无法初始化系统对象数据列表'}");
		} else {
			//获取查询定义注册器对象
			ObjectQueryRegister qregister = ObjectQueryRegister.getInstance();
			//读取对应查询项目定义信息
			wquery = qregister.get(querykey);
			//读取查询对象信息
			object = (wquery!=null? wquery.iobject():null);
		}
		if(wquery==null) {
			request.setAttribute("result","{success: false, msg : '通用查询设置无效,无法初始化数据列表'}");
		} else if(object==null) {
			request.setAttribute("result","{success: false, msg : '查询关联对象没有注册,无法初始化数据列表'}");
		} else {
			// The first grid column always shows the row number that pagination puts in
			// PAGINATION_NUMBER.
			StringBuffer columnModleString = new StringBuffer("{'header': '<font class=\"oaFont\">序号</font>'," +
					"'dataIndex': 'PAGINATION_NUMBER','width':20}");
			StringBuffer fieldsNames = new StringBuffer("{name: 'PAGINATION_NUMBER'},{name: 'ID'},");
			List viewList = wquery.iviewitems();
			if(viewList!=null && !viewList.isEmpty()) {
				for(int i = 0; i<viewList.size(); i++) {
					ObjectQueryItem item = (ObjectQueryItem)viewList.get(i);
					// A show value of "-1" hides the column from the grid, but its field name is
					// still added below so the data stays in the store.
					if(!item.ishow().equals("-1")) {
						columnModleString.append(",{'header': '<font class=\"oaFont\">" +
								item.ilabel() + "</font>','dataIndex': '" + 
								item.ifieldName() +"',sortable : true, clazz : '" + 
								item.iclass() + "', renderer: render" + comptype + 
								"Header}");
					}
					fieldsNames.append(",{name: '" + item.ifieldName() + "'}");
				}
			}
			//新建查询串列表
			List list = new ArrayList();
			//生成查询项目列表
			List queryList = wquery.iqueryitems();
			//循环存放到queryList集合中
			if(queryList!=null && !queryList.isEmpty()) {
				for(int i = 0; i< queryList.size(); i++) {
					//提取查询项目
					ObjectQueryItem item = (ObjectQueryItem)queryList.get(i);
					//生成查询项参数，可能是常量也可能是变量
					String paramValue = item.iparam();
					//如果输入的查询参数是“@”开始的，后面就是参数名
					if(paramValue.startsWith("@")) 
						paramValue = StringTool.checkString(
								param.get(paramValue.substring(1)));
					ObjectQueryItemJsonBean bean = new ObjectQueryItemJsonBean();
					bean.setName(item.ilabel());
					bean.setColumn(item.icolumn().getName());						
					bean.setColumnName(item.icolumn().getDescription());
					bean.setItemType(1);
					bean.setMode(item.imode());
					bean.setParam(paramValue);
					// Unlike querycmp, these beans also carry the item's need flag and its point
					// id and name.
					bean.setNeed(item.ineed());
					bean.setPointId(item.ipointId());
					bean.setPointName(item.ipointName());
					bean.setTable(item.icolumn().associateTable().getName());
					bean.setTableName(item.icolumn().associateTable().getDescription());
					bean.setType(item.itype());
					bean.setColumnType(item.icolumn().getType().toString());
					bean.setTableHandleType(StringTool.checkString(Integer.valueOf(
							object.handleTable(
									item.icolumn().associateTable()))));
					list.add(bean);
				}
			}
			//json化数据
			String jsonArray = JSON.toJSONString(list);
			// Alongside the column model, field names and query fields, the answer carries the
			// query title, the checkbox, default-list and export settings, and the extra script
			// and style URLs.
			request.setAttribute("result","{success: true, title: '"
					+ wquery.iname()+"',showchk : '"+ 
					wquery.ishowchk() +"',js:'"+ wquery.iJsUrl() + 										
					"',css:'"+wquery.iCssUrl() + 
					"', defaultlist : '" + wquery.idefaultlist() + 
					"', exportlist : '" + wquery.iexport() + 
					"', columModel: ["+
					columnModleString.toString() + "], fieldsNames : ["+
					fieldsNames.toString() + "], queryCmp: " +
					jsonArray +"}");
		}
		return mapping.findForward("jsonresult");
	}	
	
	/**
	 * 通用序列
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		//如果session无效，也就是没有用户登陆的情况下创建临时用户
		if(ISystemContext.invalidSesstion(request)) {
			IUser user = UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		//初始化session
		IUser user = ISystemContext.getSessionUser(request);		
		//初始化变量，当前页，页方量等
		Connection conn = null;
		//初始化页面参数参数
		CommonBean4HSQ req = new CommonBean4HSQ(request);
		Map param = req.getResource();
		// Any pageNO sent by the page is overwritten below.
		String pageNO = StringTool.checkString(param.get("pageNO"));
		String start = StringTool.checkString(param.get("start"),"0");
		String size = StringTool.checkString(param.get("limit"), "20");
		// The page number comes from the row offset: start 40 with limit 20 gives 40/20+1 = 3.
		// Both values must be integers and limit must not be zero, otherwise parseInt or the
		// division throws before any result is set.
		pageNO = String.valueOf(Integer.parseInt(start) / Integer.parseInt(size)+1);
		//初始化查询key,排序关键字等参数
		String querykey = StringTool.checkString(param.get("querykey"));
		String orderby = StringTool.checkString(param.get("orderby"));
		String orderbykey = StringTool.checkString(param.get("orderbykey"));
		String queryAction = StringTool.checkString(param.get("queryAction"));
		//初始化session用户标识等参数
		param.put("sessionUserLogid", user.ilogid());
		param.put("sessionUserId", user.id());
		param.put("sessionUserName", user.iname());
		param.put("sessionGroupId", 
				(user.igroup()!=null? user.igroup().id():""));
		param.put("sessionGroupName",
				(user.igroup()!=null? user.igroup().iname():""));
		param.put("sessionGroupCode", 
				(user.igroup()!=null? user.igroup().inumber():""));
		WObject object = null;
		ObjectQuery wquery = null;
		if(querykey.equals("")) {
			request.setAttribute("result","{success: false, msg : '没有指定查询key,无法初始化系统对象数据列表'}");
		} else {
			//获取查询定义注册器对象
			ObjectQueryRegister qregister = ObjectQueryRegister.getInstance();
			//读取对应查询项目定义信息
			wquery = qregister.get(querykey);
			//读取查询对象信息
			object = (wquery!=null? wquery.iobject():null);
		}
		if(wquery==null) {
			request.setAttribute("result","{success: false, msg : '通用查询设置无效,无法初始化数据列表'}");
		} else if(object==null) {
			request.setAttribute("result","{success: false, msg : '查询关联对象没有注册,无法初始化数据列表'}");
		} else if(queryAction.equals("") && !wquery.idefaultlist()) {			
			String jsonString = "{\"pageNO\":\"1\",";
			jsonString += "\"totalPage\":\"0\"";
			jsonString += ",\"totalCount\":\"0\"";
			jsonString += ",\"queryList\":{}}";
			request.setAttribute("result",jsonString);
		} else {
			//提取参数
			String orderbyTableName = 
				(orderbykey.equals("")?"":orderbykey.substring(0,orderbykey.indexOf(".")));
			String orderbyColumnName = 
				(orderbykey.equals("")?"":orderbykey.substring(orderbykey.indexOf(".")+1));
			//排序表名和字段名只接受合法标识符，排序方向只接受ASC或DESC
			boolean validOrder = orderbyTableName.matches("\\w+") && orderbyColumnName.matches("\\w+");
			// Any other direction becomes empty, which leaves the database's default order.
			String orderbyDirection = 
				(orderby.equalsIgnoreCase("ASC") || orderby.equalsIgnoreCase("DESC")) ? orderby : "";
		
			//初始化有效表名
			Map validTable = new HashMap();
			List viewList = wquery.iviewitems();
			if(viewList!=null && !viewList.isEmpty()) {
				for(int i = 0; i<viewList.size(); i++) {
					ObjectQueryItem item = (ObjectQueryItem)viewList.get(i);
					//排除隐藏表不显示的表
					if(!item.ialien() && 
						!validTable.containsKey(
								item.icolumn().associateTable().getName())) {						
						validTable.put(item.icolumn().associateTable().getName(),
									item.icolumn().associateTable().getName());
					}
				}
			}

			//生成sql查询语句
			String sql = ObjectARGTool.getListSQL4Query(user,object,wquery,param);
			//保存sql查询语句，保存查询项目
			request.setAttribute("orderby", orderby);
			request.setAttribute("orderbykey", orderbykey);
			request.setAttribute("objectquery", wquery);
			request.setAttribute("object", object);
			request.setAttribute("query", param);

			//需要连表查询，主要是处理排序的事情
			String sql1 = "SELECT COUNT(*) FROM (" + sql + ") TAB";
			// By default the matching ids are ordered by object creation time, newest first.
			String sql2 = "SELECT A.ID FROM ISYS_OBJECT A,(" + sql + ") B " +
				"WHERE A.ID = B.ID ORDER BY A.OBJ_CREATETIME DESC";
			//如果排序字段orderbykey不等于空，且排序表名称是ISYS_OBJECT
			if(!orderbykey.equals("") && validOrder
					&& orderbyTableName.equals("ISYS_OBJECT")) {
				// Columns of ISYS_OBJECT itself are sorted on directly through alias A.
				sql2 = "SELECT A.ID FROM ISYS_OBJECT A,(" + sql + ") B " +
					"WHERE A.ID = B.ID ORDER BY A." + orderbyColumnName + " " + orderbyDirection;				
			} else if(!orderbykey.equals("") && validOrder
					&& !orderbyTableName.equals("ISYS_OBJECT")) {
				// For another table, ISYS_OBJECT_RELATION links each object id to that table's row
				// through OBJ_TABLE and OBJ_PKID. The join uses the first primary key column of
				// the registered table.
				TableRegisterCenter center = TableRegisterCenter.getInstance();
				Table table = center.findTable(orderbyTableName);
				sql2 = "SELECT A.ID FROM ISYS_OBJECT A,(" + sql + ") B," +
				"ISYS_OBJECT_RELATION C," + orderbyTableName +" D " +
				"WHERE A.ID = B.ID AND A.ID = C.ID " +
				"AND C.OBJ_TABLE = '" + orderbyTableName + "' AND C.OBJ_PKID = D." + 
				table.getPrimaryKey()[0] + " ORDER BY D." + 
				orderbyColumnName + " " + orderbyDirection;				
			}

			// Passed to the pager as its link string; it keeps the querykey.
			String url = ISystemContext.getContextPath() + "/system/objectarg.do?querykey="+querykey;
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				//初始化查询jack
				QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
				//初始化工作，获得查询Label
				plus.setParameter("PAGINATION_SQL1", sql1);
				plus.setParameter("PAGINATION_SQL2", sql2);
				plus.setParameter("DATABASE_CONNECTION", conn);
				plus.setParameter("PAGINATION_LINKSTRING", url);
				plus.setParameter("PAGINATION_COUNT", size);
				plus.setParameter("PAGINATION_PAGENO", pageNO);
				//执行工作
				List resultList = (List)plus.work();
				if(resultList!=null && !resultList.isEmpty()) {
					//创建对象管理器
					ObjectManager manager = new ObjectManager(conn);
					//创建对象基础表内容管理器
					ObjectLCManager lcmanager = new ObjectLCManager(conn);
					for(int i=0; i<resultList.size(); i++) {
						Map info = (Map)resultList.get(i);
						String id = (String)info.get("ID");
						String number = (String)info.get("PAGINATION_NUMBER");									
						//提取查看对象外壳
						IObject obj = manager.getObjectShellById(id);
						//转换创建时间
						info.put("OBJ_CREATETIME", obj.icreatetime());
						info.put("OBJ_UPDATETIME", obj.iupdatetime());
						//转换钥匙
						info.put("OBJ_KEY", obj.ikey());
						//转换摘要
						info.put("OBJ_KEYWORD", obj.ikeyword());
						//转换备注
						info.put("OBJ_REMARK", obj.idesc());
						//转换创建者id
						info.put("OBJ_CREATORID", obj.icreator().id());
						//转换创建者
						info.put("OBJ_CREATORNAME", obj.icreator().iname());
						//创建者登录名
						info.put("USER_LOGID", obj.icreator().ilogid());
						//转换工作单位id (a creator without a group, such as admin, has none)
						if (obj.icreator().igroup() != null) {
						info.put("OBJ_UNITID", obj.icreator().igroup().id());
						//转换创建者所属部门
						info.put("OBJ_UNITNAME", obj.icreator().igroup().iname());				
						//转换单位全阶，半角逗号分隔
						info.put("UNIT_FLUMELABEL", obj.icreator().igroup().iflumelabel(","));						
						//转换单位全阶，半角逗号分隔
						info.put("UNIT_FLUMEID", obj.icreator().igroup().iflumeid(","));						
						}
						//转换对象附加内容信息
						if(validTable!=null) {
							Iterator iter = validTable.keySet().iterator();
							while(iter.hasNext()) {
								String tableName = (String)iter.next();
								//转换table对象
								Table table = object.itable(tableName);
								//提取表需要查询的内容
								List tableInfoList = 
									lcmanager.getObjectContentById(id,object,tableName);
								List viewItemList = wquery.iviewitems(tableName);
								//转换单表信息
								if(tableInfoList!=null &&  tableInfoList.size()==1) {									
									//转换表格信息
									Map tableInfo=(Map)tableInfoList.get(0);
									if(viewItemList!=null && !viewItemList.isEmpty()) {
										for(int j=0;j<viewItemList.size(); j++) {
											ObjectQueryItem item =
												(ObjectQueryItem)viewItemList.get(j);
											Object value = tableInfo.get(item.icolumn().getName());
											info.put(item.icolumn().getName(), value);
										}
									}
								} else if(tableInfoList!=null &&  
										tableInfoList.size()>1 &&
										viewItemList!=null &&
										!viewItemList.isEmpty()) {
									// Several rows put a list per view column instead, one entry
									// per row; two rows with values x and y give [x, y]. A missing
									// value stays in the list as null and the table and column
									// names are printed.
									for(int j=0; j<viewItemList.size(); j++) {
										ObjectQueryItem item =
											(ObjectQueryItem)viewItemList.get(j);
										List itemValueList = new ArrayList();
										for(int k=0; k<tableInfoList.size(); k++) {
											Map itemInfo=(Map)tableInfoList.get(k);
											Object value = itemInfo.get(item.icolumn().getName());
											if(value==null)
												System.out.println(item.icolumn().associateTable().getName()
												+"<---->"+item.icolumn().getName());
											itemValueList.add(value);
										}
										info.put(item.icolumn().getName(), itemValueList);
									}
								}
								//添加多表内容到ObjectContent对象去
								obj.iSetContent(table, tableInfoList);
							}
						}
					}
				}
				// The label holds the page the pager actually used, the number of pages and the
				// total row count, which are returned with the rows.
				Label label = plus.getLabel();
				//json化数据
				String jsonArray = JSON.toJSONString(resultList);
				String jsonString = "{\"pageNO\":\""+ label.current() +"\"";
				jsonString += ",\"totalPage\":\""+ label.totalfan() +"\"";
				jsonString += ",\"totalCount\":\""+ label.totaldata() +"\"";
				jsonString += ",\"queryList\":" + jsonArray;					
				jsonString += "}";
				request.setAttribute("result",jsonString);
			} catch(Exception ex) {
				// Any failure while querying or filling rows replaces the result with success
				// false and passes the exception to ISystem.catchException.
				request.setAttribute("result","{success: false}");
				ISystem.catchException(request, this, ex);
			} finally {
				// The connection opened for this page is closed here whether or not the query
				// succeeded, after the managers above are done with it.
				SystemDataSource.closeConnection(conn);
			}
		}
		return mapping.findForward("jsonresult");
	}	

}
