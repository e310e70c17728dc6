/*
 * Struts admin actions that maintain the table definitions held by TableRegisterCenter, the
 * physical tables behind them, and data backups. register and reregister read numbered column
 * fields from the request and build a DBTableImpl with DBColumnImpl columns. They create that
 * table in the database through TableBuilder and then record it under a registration file, while
 * upload registers tables parsed from an uploaded file. delete unregisters tables and drops those
 * that hold no rows, and files, list and alllist report the registry as JSON. backup queues work
 * on TableDataBackupList, restore passes an uploaded file to TableDataRestore and logs the
 * outcome, and delbackup and backuplist handle annex rows. Replies go into the "result" request
 * attribute, followed by a forward to "result" or "jsonresult".
 */
package jt.classic.system.table;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.utils.AnnexTool;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.BaseworkException;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableAnalyzerException;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.DBColumnImpl;
import org.limp.basework.impl.DBTableImpl;
import org.limp.basework.tools.TableBuilder;
import org.limp.mine.DataTrimmer;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexItem;
import org.limp.mine.annex.AttFileItem;

/**
 * 表维护
 *
 */
public class TableAction extends AdminAction {

	/**
	 * 系统注册
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward register(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		// CommonBean4HSQ gathers the request into a map. countP lists the suffixes of the
		// submitted columns: "1,3" means fields name_1, type_1, length_1 … and name_3, type_3,
		// length_3 ….
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String countP = StringTool.checkString(param.get("countP"));
		String fileName = StringTool.checkString(param.get("fileName"));
		String tableName = (String)param.get("tableName");
		// Checks run in this order: -1 empty name, -2 no registration file, -3 name taken, -31
		// alias taken, -4 no columns, -5 or -6 bad column, and -7 to -9 for build or registration
		// failures. Only the first failing check sets result.
		if(tableName.equals("")){
			request.setAttribute("result", "{success: false, errCode: '-1', errMsg : '表名称不能为空'}");
		}else if(fileName.equals("")){
			request.setAttribute("result", "{success: false, errCode: '-2', errMsg : '请提供表所属注册文件'}");
		}else{
			String fakeName = StringTool.checkString(param.get("fakeName"));
			String dataSource = (String)param.get("dataSource");
			// The configured XSYSTEM_DATASOURCE is used when the request leaves dataSource empty.
			// It also decides the barbara flag below.
			String defaultDataSource = (String)XSystemConfig.config().getProperty("XSYSTEM_DATASOURCE");
			if(dataSource.equals("")){
				dataSource = defaultDataSource;
			}
			TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
			// Table names are registered upper-cased, so the conflict check upper-cases as well.
			// The alias is checked exactly as given.
			if(tableRegister.containsTable(tableName.toUpperCase(),dataSource)){
				request.setAttribute("result","{success: false, errCode: '-3', errMsg : '表名称冲突,请重命名'}");
			}else if(!fakeName.equals("") && tableRegister.containsTable(fakeName,dataSource)){
				request.setAttribute("result","{success: false, errCode: '-31', errMsg : '表别名冲突,请重命名'}");
			}else{
				if(!countP.equals("")){
					String tableDesc = (String)param.get("tableDesc");
					DBTableImpl newTable = new DBTableImpl();
					newTable.setTableName(tableName.toUpperCase());
					newTable.setFakeName(fakeName);
					newTable.setTableDescription(tableDesc);					
					newTable.setDataSource(dataSource);
					// The flag is true exactly when the table lives in a data source other than
					// the configured default.
					newTable.setBarbara(!dataSource.equals(defaultDataSource));
					// Splitting "1,,3" yields an empty element, which the loop skips, so stray
					// commas do no harm.
					String [] cp = countP.split(",");
					boolean canCreate = true;
					for(int i=0;i<cp.length;i++){
						if(!cp[i].equals("")){
							String name = StringTool.checkString(param.get("name_"+cp[i]));
							String type = StringTool.checkString(param.get("type_"+cp[i]));
							String length = StringTool.checkString(param.get("length_"+cp[i]));
							// Name, type and length are required. The first column that fails
							// stops the loop with canCreate false, so nothing is built at all.
							if(name.equals("") || type.equals("") || length.equals("")){
								request.setAttribute("result", "{success: false, errCode: '-5', errMsg : '字段名称,类型,长度不能为空'}");
								canCreate = false;
								break;
							}else{
								String foreignTable = StringTool.checkString(param.get("foreignTable_"+cp[i]));
								String foreignColumn = StringTool.checkString(param.get("foreignColumn_"+cp[i]));
								// Foreign table and foreign column must be both empty or both
								// filled. For example, foreignTable_2="DEPT" with an empty
								// foreignColumn_2 gives error -6.
								if((foreignTable.equals("") && !foreignColumn.equals("")) || (!foreignTable.equals("") && foreignColumn.equals(""))){
									request.setAttribute("result", "{success: false, errCode: '-6', errMsg : '外键属性定义有误'}");
									canCreate = false;
									break;
								}
							}
							String fname = (String)param.get("fname_"+cp[i]);
							String memo = (String)param.get("memo_"+cp[i]);
							String key = (String)param.get("key_"+cp[i]);
							String notnull = (String) param.get("notnull_" + cp[i]);
							DBColumnImpl column = new DBColumnImpl();
							column.setName(name);
							// When fname_ is empty, the form name falls back to the column name.
							column.setFormName(fname.equals("") ? name : fname);
							// notnull_ "0" means NOT NULL, and key_ "0" below marks a primary key.
							// Any other value leaves the column's defaults.
							column.setIsNotNULL(notnull.equals("0"));
							if(key.equals("0")){
								column.setIsPremaryKey(true);
							}
							column.setLength(length);
							// Only decimal columns get a scale, which defaults to "0" when scale_
							// is empty. For example, length "10" with scale "2" describes a 10,2
							// decimal.
							if(type.equals("decimal")){
								String scale = StringTool.defaultForEmpty((String)param.get("scale_"+cp[i]),"0");
								column.setScale(scale);
							}
							// The type word from the form is mapped through
							// StringTool.transformType before it is stored.
							column.setType(StringTool.transformType(type));
							column.setDescription(memo);
							column.setForeignTable(StringTool.checkString(param.get("foreignTable_"+cp[i])));
							column.setForeignColumn(StringTool.checkString(param.get("foreignColumn_"+cp[i])));
							// The column is held nowhere else in this method, so this link is what
							// attaches it to newTable before the build.
							column.setAssociateTable(newTable);
						}
					}
					// The physical table is built before it is registered. A build failure (-7)
					// leaves the registry untouched, while a registration failure (-8) comes after
					// the table already exists in the database.
					if(canCreate){
						Connection conn = null;
						try{							
							SystemDataSource ds = SystemDataSource.getInstance();
							conn = ds.getConnection(newTable.getDataSource());
							TableBuilder tb = new TableBuilder();
							tb.build(newTable, conn);
							tableRegister.setTable(newTable, fileName); // 创建成功，加入注册表
							request.setAttribute("result", "{success: true}");
						}catch(BaseworkException ex){
							request.setAttribute("result", "{success: false, errCode: '-7', errMsg : '在数据库中创建表失败'}");
							ISystem.catchException(this, ex);
						}catch(TableAnalyzerException ex){
							request.setAttribute("result", "{success: false, errCode: '-8', errMsg : '注册表信息失败'}");
							ISystem.catchException(this, ex);
						}catch(Exception ex){
							request.setAttribute("result", "{success: false, errCode: '-9', errMsg : '未知的异常错误'}");
							ISystem.catchException(this, ex);
						}finally{
							// The connection is closed whether the build succeeded or threw.
							SystemDataSource.closeConnection(conn);
						}
					}
				}else{
					request.setAttribute("result", "{success: false, errCode: '-4', errMsg : '缺少字段项定义'}");
				}
			}
		}
		// Every branch of this method ends here, so the client always gets a reply through the
		// "result" forward.
		return mapping.findForward("result");
	}

	/**
	 * 重新注册表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward reregister(ActionMapping mapping, ActionForm form,
									HttpServletRequest request, HttpServletResponse response)throws Exception {
		// Uses the same form layout as register, plus otableName and ods, which name the
		// registration being replaced.
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		String countP = StringTool.checkString(param.get("countP"));
		String fileName = StringTool.checkString(param.get("fileName"));
		String tableName = (String)param.get("tableName");
		if(tableName.equals("")){
			request.setAttribute("result", "{success: false, errCode: '-1', errMsg : '表名称不能为空'}");
		}else if(fileName.equals("")){
			request.setAttribute("result", "{success: false, errCode: '-2', errMsg : '请提供表所属注册文件'}");
		}else{
			TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
			String otableName = (String) param.get("otableName");
			String ods = (String) param.get("ods");
			// otable is the current definition, looked up by its old name and data source. The
			// conflict checks below compare against it.
			Table otable = tableRegister.findTable(otableName, ods);
			String fakeName = StringTool.checkString(param.get("fakeName"));
			String dataSource = (String) param.get("dataSource");
			String defaultDataSource = (String) XSystemConfig.config()
					.getProperty("XSYSTEM_DATASOURCE");
			if (dataSource.equals("")) {
				dataSource = defaultDataSource;
			}
			// The name is checked for conflicts only when it changes (ignoring case) or the data
			// source moves. Resubmitting "emp" for a registered "EMP" in the same source passes. A
			// conflict returns at once, skipping the rebuild.
			if(!tableName.equalsIgnoreCase(otable.getName()) || !dataSource.equals(otable.getDataSource())){
				if(tableRegister.containsTable(tableName.toUpperCase(), dataSource)){
					request.setAttribute("result", "{success: false, errCode: '-3', errMsg : '表名称冲突,请重命名'}");
					return mapping.findForward("result");
				}
			}
			
			// The alias is checked only when it is set and differs from the old alias, or when the
			// data source changes.
			if(!fakeName.equals("") && (!fakeName.equals(otable.getFakeName()) || !dataSource.equals(otable.getDataSource()))){
				if(tableRegister.containsTable(fakeName,dataSource)){
					request.setAttribute("result","{success: false, errCode: '-31', errMsg : '表别名冲突,请重命名'}");
					return mapping.findForward("result");
				}
			}

			if (!countP.equals("")) {
				String tableDesc = (String) param.get("tableDesc");
				DBTableImpl newTable = new DBTableImpl();
				newTable.setTableName(tableName.toUpperCase());
				newTable.setFakeName(fakeName);
				newTable.setTableDescription(tableDesc);
				newTable.setDataSource(dataSource);
				newTable.setBarbara(!dataSource.equals(defaultDataSource));
				String[] cp = countP.split(",");
				boolean canCreate = true;
				for (int i = 0; i < cp.length; i++) {
					if (!cp[i].equals("")) {
						String name = StringTool.checkString(param.get("name_"
								+ cp[i]));
						String type = StringTool.checkString(param.get("type_"
								+ cp[i]));
						String length = StringTool.checkString(param
								.get("length_" + cp[i]));
						if (name.equals("") || type.equals("")
								|| length.equals("")) {
							request.setAttribute("result",
									"{success: false, errCode: '-5', errMsg : '字段名称,类型,长度不能为空'}");
							canCreate = false;
							break;
						} else {
							String foreignTable = StringTool
									.checkString(param
											.get("foreignTable_" + cp[i]));
							String foreignColumn = StringTool
									.checkString(param
											.get("foreignColumn_" + cp[i]));
							if ((foreignTable.equals("") && !foreignColumn
									.equals(""))
									|| (!foreignTable.equals("") && foreignColumn
											.equals(""))) {
								request.setAttribute("result",
										"{success: false, errCode: '-6', errMsg : '外键属性定义有误'}");
								canCreate = false;
								break;
							}
						}
						String fname = (String) param.get("fname_" + cp[i]);
						String memo = (String) param.get("memo_" + cp[i]);
						String key = (String) param.get("key_" + cp[i]);
						String notnull = (String) param.get("notnull_" + cp[i]);
						DBColumnImpl column = new DBColumnImpl();
						column.setName(name);
						column.setFormName(fname.equals("") ? name : fname);
						// Unlike register, a missing notnull_ parameter here also counts as NOT
						// NULL.
						column.setIsNotNULL(notnull == null || notnull.equals("0"));
						if (key.equals("0")) {
							column.setIsPremaryKey(true);
						}
						column.setLength(length);
						if (type.equals("decimal")) {
							String scale = StringTool
									.defaultForEmpty((String) param
											.get("scale_" + cp[i]), "0");
							column.setScale(scale);
						}
						column.setType(StringTool.transformType(type));
						column.setDescription(memo);
						column.setForeignTable(StringTool.checkString(param.get("foreignTable_" + cp[i])));
						column.setForeignColumn(StringTool.checkString(param.get("foreignColumn_" + cp[i])));
						column.setAssociateTable(newTable);
					}
				}
				if (canCreate) {
					Connection conn = null;
					try {
						SystemDataSource ds = SystemDataSource.getInstance();
						conn = ds.getConnection(newTable.getDataSource());
						TableBuilder tb = new TableBuilder();
						// The table is built first and then recorded through resetTable rather
						// than the setTable that register uses.
						tb.build(newTable, conn);
						
						tableRegister.resetTable(newTable, fileName); // 创建成功，加入注册表
						request.setAttribute("result", "{success: true}");
					} catch (BaseworkException ex) {
						request.setAttribute("result",
								"{success: false, errCode: '-7', errMsg : '在数据库中创建表失败'}");
						ISystem.catchException(this, ex);
					} catch (TableAnalyzerException ex) {
						request.setAttribute("result",
								"{success: false, errCode: '-8', errMsg : '注册表信息失败'}");
						ISystem.catchException(this, ex);
					} catch (Exception ex) {
						request.setAttribute("result",
								"{success: false, errCode: '-9', errMsg : '未知的异常错误'}");
						ISystem.catchException(this, ex);
					} finally {
						SystemDataSource.closeConnection(conn);
					}
				}
			} else {
				request.setAttribute("result",
						"{success: false, errCode: '-4', errMsg : '缺少字段项定义'}");
			}
		}
		return mapping.findForward("result");
	}

	/**
	 * 上传文件并注册
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward upload(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// fileName is the registration file that every parsed table is recorded under.
		String fileName = (String)param.get("fileName");
		//得到文件对象
		AnnexItem item = (AnnexItem)param.get("org.limp.mine.tools.annex.AnnexItem");
		AttFileItem afi = item.getAnnexFile("file1");
		if(afi!=null){
			try {
				TableRegisterCenter center = TableRegisterCenter.getInstance();
				// analyze parses the stream into Table definitions, and each one is registered
				// under fileName. No database table is built here, and no name or alias conflict
				// is checked.
				List<Table> list = center.analyze(afi.getInputStream());
				if(list != null && !list.isEmpty()){
					for (int i = 0; i < list.size(); i++) {
						center.setTable(list.get(i), fileName);
					}
				}
				// Any exception while parsing or registering gives a bare {success: false}. When
				// no file was uploaded, no result is set at all.
				request.setAttribute("result", "{success: true}");
			} catch (Exception ex){
				request.setAttribute("result", "{success: false}");
			}
		}
		return mapping.findForward("result");
	}
	
	/**
	 * 删除表注册，如果表中已经有数据，则不能删除
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward delete(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// tableNames and dsNames are parallel comma lists, where the i-th table lives in the i-th
		// data source. For example, "A,B" goes with "ds1,ds2".
		String tableNames = StringTool.checkString(param.get("tableNames"));
		String dsNames = StringTool.checkString(param.get("dsNames"));
		String [] tNames = tableNames.split(",");
		String [] dNames = dsNames.split(",");
		// The lists must have equal length. Splitting an empty parameter yields one empty element,
		// so the length is at least 1 whenever the parameter is present.
		if(tNames.length == dNames.length && tNames.length>0){
			TableRegisterCenter tableRegister = TableRegisterCenter.getInstance();
			for(int i=0;i<tNames.length;i++){
				Table table = tableRegister.findTable(tNames[i], dNames[i]);
				// Tables whose type is -1 are system tables. They are skipped silently, and the
				// reply is still success.
				if(table.getType()!=-1){ //系统表，不允许删除
					// The registration is removed before the data check. A table that still holds
					// rows is therefore unregistered but stays in the database.
					tableRegister.removeTable(tNames[i], dNames[i]);
					Connection conn = null;
					try{
						SystemDataSource ds = SystemDataSource.getInstance();
						conn = ds.getConnection(dNames[i]);
						DataTrimmer trimmer = new DataTrimmer(conn);
						// haveMoreData on a SELECT * returns false when the table has no rows, and
						// only then does destory drop the table.
						String sql = "SELECT * FROM "+table.getName();
						boolean rnt = trimmer.haveMoreData(sql);
						if(!rnt){ //返回false，表中没有数据
							TableBuilder builder = new TableBuilder();
							builder.destory(table, conn);
						}
					}catch(Exception ex){
						// A failure on one table is logged and the loop moves on. The overall
						// reply stays {success: true}.
						ISystem.catchException(this, ex);
					}finally{
						SystemDataSource.closeConnection(conn);
					}
				}
			}
			request.setAttribute("result", "{success: true}");
		}else{
			request.setAttribute("result", "{success: false}");
		}
		return mapping.findForward("result");
	}
	
	/**
	 * 文件列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward files(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		List list = center.allTablefiles();
		// Builds a JavaScript-style array by hand instead of with fastjson.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if(list != null && !list.isEmpty()){
			for(int i=0;i<list.size();i++){
				String key = (String)list.get(i);
				// Each file name is written twice as a two-element pair, so files "f1","f2" give
				// [['f1','f1'],['f2','f2']].
				sb.append("['").append(key).append("','").append(key).append("']");
				if(i<list.size()-1){
					sb.append(",");
				}
			}
		}
		sb.append("]");
		request.setAttribute("result", sb.toString());
		return mapping.findForward("jsonresult");
	}
	
	/**
	 * 指定文件名的表列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward list(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		// The file parameter is read directly from the request. An empty name yields totalCount
		// "0" and an empty tableList.
		String fileName = StringTool.checkString(request.getParameter("file"));
		List resultList = new ArrayList();
		if(!fileName.equals("")){
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			List list = center.findAll(fileName);
			if((list != null && !list.isEmpty())){
				for(int i=0;i<list.size();i++){
					Table table = (Table)list.get(i);
					TableJsonBean bean = new TableJsonBean();
					bean.setName(table.getName());
					bean.setMemo(table.getDescription());
					bean.setFile(fileName);
					bean.setDs(table.getDataSource());
					bean.setType(table.getType());
					bean.setFname(table.getFakeName());
					resultList.add(bean);
				}
			}
		}
		String jsonArray = JSON.toJSONString(resultList);
		// totalCount is written as a quoted string, and the fastjson array of TableJsonBean is
		// appended to it, for example {"totalCount":"2","tableList":[…]}.
		String jsonString = "{\"totalCount\":\"" + resultList.size()
				+ "\",\"tableList\":";
		jsonString += jsonArray;
		jsonString += "}";
		request.setAttribute("result", jsonString);
		return mapping.findForward("jsonresult");
	}
	
	/**
	 * 全部（可指定类型）表列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward alllist(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		List resultList = new ArrayList();
		String type = StringTool.checkString(request.getParameter("type"));
		// Without a type, the method walks every registration file, so each table's file is known
		// from the loop. With a type, findAll(int) filters the tables, and each table's file is
		// looked up through tableInFileInfo.
		if(type.equals("")){
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			List files = center.allTablefiles();
			if(files != null && !files.isEmpty()){
				for(int j=0;j<files.size();j++){
					String fileName = (String)files.get(j);
					List list = center.findAll(fileName);
					if((list != null && !list.isEmpty())){
						for(int i=0;i<list.size();i++){
							Table table = (Table)list.get(i);
							TableJsonBean bean = new TableJsonBean();
							bean.setName(table.getName());
							bean.setMemo(table.getDescription());
							bean.setFile(fileName);
							bean.setDs(table.getDataSource());
							bean.setType(table.getType());
							bean.setFname(table.getFakeName());
							resultList.add(bean);
						}
					}
				}
			}
		}else{
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			// A non-numeric type makes parseInt throw NumberFormatException, which propagates out
			// of the action.
			List list = center.findAll(Integer.parseInt(type));
			if((list != null && !list.isEmpty())){
				for(int i=0;i<list.size();i++){
					Table table = (Table)list.get(i);
					TableJsonBean bean = new TableJsonBean();
					bean.setName(table.getName());
					bean.setMemo(table.getDescription());
					bean.setFile(center.tableInFileInfo(table.getName(),table.getDataSource()));
					bean.setDs(table.getDataSource());
					bean.setType(table.getType());
					bean.setFname(table.getFakeName());
					resultList.add(bean);
				}
			}
		}
		String jsonArray = JSON.toJSONString(resultList);
		String jsonString = "{\"totalCount\":\"" + resultList.size()
				+ "\",\"tableList\":";
		jsonString += jsonArray;
		jsonString += "}";
		request.setAttribute("result", jsonString);
		return mapping.findForward("jsonresult");
	}

	/**
	 * 备份数据
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward backup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// The session user's id and the client IP travel with the backup request.
		IUser user = ISystemContext.getSessionUser(request);
		String bakFileName = (String)param.get("bakFileName");
		String names = (String)param.get("names");
		String tables = (String)param.get("tables");
		String ds = (String)param.get("ds");
		Map map = new HashMap();
		map.put("bakFileName", bakFileName);
		map.put("names", names);
		map.put("tables", tables);
		map.put("ds", ds);
		map.put("userId", user.id());
		map.put("ip", request.getRemoteAddr());
		// The backup is only queued on the TableDataBackupList singleton. {success: true} means
		// the request was queued, not that data was written.
		TableDataBackupList tdbl = TableDataBackupList.getInstance();
		tdbl.add(map);
		request.setAttribute("result", "{success: true}");
		return mapping.findForward("result");
	}
	
	/**
	 * 恢复数据
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward restore(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		//得到文件对象
		AnnexItem item = (AnnexItem)param.get("org.limp.mine.tools.annex.AnnexItem");
		AttFileItem afi = item.getAnnexFile("file1");
		IUser user = ISystemContext.getSessionUser(request);
		if(afi!=null){
			// log collects either the restore's result text or the exception message. Either way,
			// it is written to the system log below.
			StringBuffer log = new StringBuffer();
			try {
				TableDataRestore tdr = new TableDataRestore();
				String result = tdr.restore(afi.getInputStream());
				log.append(result);
				request.setAttribute("result", "{success: true}");
			} catch (Exception ex){
				request.setAttribute("result", "{success: false}");
				ISystem.catchException(ex);
				log.append(ex.getMessage());
			}
			//记录日志
			Connection conn = null;
			try{
				SystemDataSource ds = SystemDataSource.getInstance();
				// The log entry is written on a separate connection from the default data source
				// and committed explicitly. It is rolled back if logging fails, and the reply
				// already set is left unchanged.
				conn = ds.getConnection();
				LogManager manager = new LogManager(conn);
				// The entry is recorded with action "restore" and type "insert", together with the
				// user and remote address.
				manager.log(user, request.getRemoteAddr(), "", "", "restore", "insert", log.toString());
				conn.commit();
			}catch(Exception ex){
				ISystem.catchException(this, ex);
				try{
					conn.rollback();
				}catch(Exception ex1){
					ISystem.catchException(this, ex1);
				}
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}else{
			// With no uploaded file, nothing is restored and nothing is logged.
			request.setAttribute("result", "{success: false}");
		}
		return mapping.findForward("result");
	}
	
	/**
	 * 删除已备份数据
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward delbackup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();
		// ids is a comma list of annex record ids.
		String ids = (String)param.get("ids");
		String [] idstr = ids.split(",");
		if(idstr != null && idstr.length>0){
			Connection conn = null;
			try{
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				// All deletions share one connection and are committed once after the loop. On any
				// failure, rollbackConnection is called instead and the reply is {success: false}.
				AnnexTool tool = new AnnexTool(conn);
				for(int i=0;i<idstr.length;i++){
					tool.deleteAnnex(idstr[i]);
				}
				conn.commit();
				request.setAttribute("result", "{success: true}");
			}catch(Exception ex){
				request.setAttribute("result", "{success: false}");
				SystemDataSource.rollbackConnection(conn);
				ISystem.catchException(this, ex);
			}finally{
				SystemDataSource.closeConnection(conn);
			}
		}else{
			request.setAttribute("result", "{success: true}");
		}
		return mapping.findForward("result");
	}
	
	/**
	 * 已备份数据列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward backuplist(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception {
		Connection conn = null;
		try{
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			// Backups are listed as XSYSTEM_ANNEX rows whose ANNEX_OBJECT is 'DATABACKUP', and
			// each row is returned with its location fields.
			String sql = "SELECT XSYSTEM_ANNEX_ID,FK_ANNEX_ID,ANNEX_NAME,ANNEX_FOLDER,ANNEX_PATH,ANNEX_MEMO,ANNEX_STYLE,ANNEX_OBJECT,ANNEX_LOCATION,ANNEX_OBJECT_FIELD" +
					" FROM XSYSTEM_ANNEX WHERE ANNEX_OBJECT = 'DATABACKUP'";
			DataTrimmer trimmer = new DataTrimmer(conn);
			List list = trimmer.searchMultiData(sql);
			String jsonArray = JSONArray.toJSONString(list);
			// The reply has the form {"totalCount":"n","backupList":[…]}, with the count written
			// as a quoted string, as in list.
			String jsonString = "{\"totalCount\":\"" + list.size()+ "\",\"backupList\":";
			jsonString += jsonArray;
			jsonString += "}";
			request.setAttribute("result", jsonString);
		}catch(Exception ex){
			// On failure the reply is still well-formed JSON, with zero count, an empty backupList
			// and success false.
			request.setAttribute("result", "{\"success\":false,\"totalCount\":\"0\",\"backupList\":[]}");
			ISystem.catchException(this, ex);
		}finally{
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("jsonresult");
	}
	
}
