/*
 * Struts dispatch actions that serve table views to the browser as JSON. Each entry point first
 * gives a request without a valid session a guest user, then looks up the view through the
 * TableViewCenter singleton. It rejects the request with "-1" when the view is missing and "-2"
 * when the view has a non-empty purview the user's roles don't match. init() describes the view's
 * tables and components, resolving "@name" default values against request parameters enriched with
 * session and date values. The two data methods delegate to TableViewDataManager over a pooled
 * connection that is always closed. Every path forwards to "jsonresult".
 */
package jt.classic.system.tableview;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.ResultJsonLoader;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DateTrimmer;
import org.limp.mine.StringTool;

public class TableViewAction extends DispatchAction {

	public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A guest user is stored in the session first, so getSessionUser() below has a user to
		// return even for anonymous requests.
		if(ISystemContext.invalidSesstion(request)){
			IUser user=UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		CommonBean4HSQ req=new CommonBean4HSQ(request);
		Map param=req.getResource();
		IUser user=ISystemContext.getSessionUser(request);
		String id=StringTool.checkString(param.get("id"));
		TableViewCenter center=TableViewCenter.getInstance();
		TableView tv=center.getTableView(id);
		if(tv==null){
			ResultJsonLoader.loadErrorJson(request, "-1");
		}else if(!tv.ipurview().equals("") && !ISystemContext.matchroles(user, tv.ipurview())){
			ResultJsonLoader.loadErrorJson(request, "-2");
		}else{
			// These session and date values are added to the request parameters so that component
			// default values written as "@sessionUserId", "@thizDate" and so on can resolve to
			// them in getDefaultValue().
			param.put("sessionUserLogid", user.ilogid());
			param.put("sessionUserId", user.id());
			param.put("sessionUserName", user.iname());
			param.put("sessionUserCode", user.inumber());
			// A user without a group gets empty strings for all four group values instead of
			// failing.
			param.put("sessionGroupId", user.igroup()!=null ? user.igroup().id() : "");
			param.put("sessionGroupName", user.igroup()!=null ? user.igroup().iname() : "");
			param.put("sessionGroupCode", user.igroup()!=null ? user.igroup().inumber() : "");
			param.put("sessionGroupNO", user.igroup()!=null ? user.igroup().ideptCode() : "");
			String sessionDate=DateTrimmer.getYMD();
			// The year and month are the first four and six characters of the getYMD() string, and
			// the day is the whole string.
			param.put("sessionYear", sessionDate.substring(0, 4));
			param.put("sessionMonth", sessionDate.substring(0, 6));
			param.put("sessionDay", sessionDate);
			String thizDate=DateTrimmer.getYMD();
			String thizTime=DateTrimmer.getYMDHMS();
			param.put("thizDate", thizDate);
			// The start and end bounds are the date with "000000" and "240000" appended, so they
			// cover the whole day in the same digit format as thizTime.
			param.put("thizDateStart", thizDate+"000000");
			param.put("thizDateEnd", thizDate+"240000");
			param.put("thizTime", thizTime);
			Map resultMap=new HashMap();
			resultMap.put("success", true);
			resultMap.put("id", tv.id());
			resultMap.put("js", tv.ijsurl());
			resultMap.put("css", tv.icssurl());
			resultMap.put("name", tv.iname());
			resultMap.put("concls", tv.iconcls());
			resultMap.put("desc", tv.idesc());
			resultMap.put("displaymode", tv.idisplaymode());
			resultMap.put("handlemode", tv.ihandlemode());
			resultMap.put("listener", tv.ilistener());
			resultMap.put("size", tv.isize());
			// The primary table is identified to the client by its fake name, which is also the
			// key used for its handle type and counter name.
			resultMap.put("primaryTable", tv.iprimarytable().getFakeName());
			resultMap.put("primaryTableHandleType", tv.ihandletype(tv.iprimarytable().getFakeName()));
			resultMap.put("primaryTableCounterName", tv.icountername(tv.iprimarytable().getFakeName()));
			// The key column is sent only when the table has a primary key, so the client must
			// handle these two entries being absent.
			if(tv.iprimarytable().hasPrimaryKey()){
				resultMap.put("primaryTableColumn", tv.iprimarytable().getPrimaryColumn().getName());
				resultMap.put("primaryTableColumnFormName", tv.iprimarytable().getPrimaryColumn().getFormName());
			}
			Table[] tables=tv.iforeigntables();
			String foreignNames="";
			// Foreign tables are sent as a map keyed by fake name, each entry carrying the same
			// handle type, counter name and key fields as the primary table.
			if(tables!=null && tables.length>0){
				Map foreignTablesMap=new HashMap();
				resultMap.put("foreignTables", foreignTablesMap);
				for(Table table : tables){
					Map foreignTable=new HashMap();
					foreignTablesMap.put(table.getFakeName(), foreignTable);
					foreignTable.put("foreignTable", table.getFakeName());
					foreignTable.put("foreignTableHandleType", tv.ihandletype(table.getFakeName()));
					foreignTable.put("foreignTableCounterName", tv.icountername(table.getFakeName()));
					if(table.hasPrimaryKey()){
						foreignTable.put("foreignTableColumn", table.getPrimaryColumn().getName());
						foreignTable.put("foreignTableColumnFormName", table.getPrimaryColumn().getFormName());
					}
				}
			}
			List<ViewComponent> vcList=tv.getComponents();
			List vcJsonList=new ArrayList();
			ViewComponent vc;
			if(vcList!=null && !vcList.isEmpty()){
				for(int i=0; i<vcList.size(); i++){
					vc=(ViewComponent)vcList.get(i);
					Map vcJsonBean=new HashMap();
					vcJsonBean.put("id", vc.id());
					vcJsonBean.put("name", vc.iname());
					// An alien component has no backing column, so its own name doubles as the
					// form name; others use their column's form name.
					vcJsonBean.put("formName", vc.ialien() ? vc.iname() : vc.icolumn().getFormName());
					vcJsonBean.put("label", vc.ilabel());
					vcJsonBean.put("param", vc.iparam());
					vcJsonBean.put("type", vc.itype());
					vcJsonBean.put("defaultValue", getDefaultValue(vc.idefaultValue(), param));
					vcJsonBean.put("alien", vc.ialien());
					vcJsonList.add(vcJsonBean);
				}
			}
			resultMap.put("component", vcJsonList);
			List<ViewComponentInList> vcInList=tv.getComponentList();
			List vclJsonList=new ArrayList();
			ViewComponentInList vcl;
			if(vcInList!=null && !vcInList.isEmpty()){
				for(int i=0; i<vcInList.size(); i++){
					vcl=(ViewComponentInList)vcInList.get(i);
					Map vclJsonBean=new HashMap();
					vclJsonList.add(vclJsonBean);
					vclJsonBean.put("id", vcl.id());
					vclJsonBean.put("mode", vcl.imode());
					vclJsonBean.put("forTable", vcl.itableName());
					vclJsonBean.put("counterName", vcl.icounterName());
					vclJsonBean.put("param", vcl.iparam());
					List temp=new ArrayList();
					// The list's table name is resolved among the view's foreign tables only, by
					// real or fake name.
					Table foreignTable=tv.iforeigntable(vcl.itableName());
					if(foreignTable.hasPrimaryKey()){
						Column foreignPrimaryColumn=foreignTable.getPrimaryColumn();
						vclJsonBean.put("forTablePrimaryColumnFormName", foreignPrimaryColumn.getFormName());
						vclJsonBean.put("forTablePrimaryColumnName", foreignPrimaryColumn.getName());
						// A hidden field for the foreign table's primary key is put first in the
						// item list, so each list row carries its key back to the server.
						Map primaryJsonBean=new HashMap();
						primaryJsonBean.put("id", foreignPrimaryColumn.getName());
						primaryJsonBean.put("name", foreignPrimaryColumn.getName());
						primaryJsonBean.put("formName", foreignPrimaryColumn.getFormName());
						primaryJsonBean.put("label", foreignPrimaryColumn.getDescription());
						primaryJsonBean.put("param", "{}");
						primaryJsonBean.put("type", "hidden");
						primaryJsonBean.put("defaultValue", "");
						primaryJsonBean.put("alien", "0");
						temp.add(primaryJsonBean);
					}
					// The declared components of the list follow the key field, serialized with
					// the same fields as the top-level components.
					List<ViewComponent> vclItemList=vcl.items();
					for(int j=0; j<vclItemList.size(); j++){
						vc=(ViewComponent)vclItemList.get(j);
						Map vcJsonBean=new HashMap();
						vcJsonBean.put("id", vc.id());
						vcJsonBean.put("name", vc.iname());
						vcJsonBean.put("formName", vc.ialien() ? vc.iname() : vc.icolumn().getFormName());
						vcJsonBean.put("label", vc.ilabel());
						vcJsonBean.put("param", vc.iparam());
						vcJsonBean.put("type", vc.itype());
						vcJsonBean.put("defaultValue", getDefaultValue(vc.idefaultValue(), param));
						vcJsonBean.put("alien", vc.ialien());
						temp.add(vcJsonBean);
					}
					vclJsonBean.put("items", temp);
				}
			}
			resultMap.put("componentInList", vclJsonList);
			// The response JSON goes into the "result" request attribute for the "jsonresult"
			// forward to render.
			request.setAttribute("result", JSON.toJSONString(resultMap));
		}
		return mapping.findForward("jsonresult");
	}
	private Object getDefaultValue(String define, Map param) {
		String defaultValue=define;
		if(define.startsWith("@")){
			defaultValue=StringTool.checkString(param.get(define.substring(1)));
		}
        return defaultValue;
    }
	public ActionForward getTableViewData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(ISystemContext.invalidSesstion(request)){
			IUser user=UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		CommonBean4HSQ req=new CommonBean4HSQ(request);
		Map param=req.getResource();
		IUser user=ISystemContext.getSessionUser(request);
        String tableViewID=StringTool.checkString(param.get("tableViewID"));
        // The record is identified by the "pkid" parameter, which is passed on as the primary
        // table's id.
        String id=StringTool.checkString(param.get("pkid"));
        TableViewCenter center=TableViewCenter.getInstance();
        TableView tableView=center.getTableView(tableViewID);
        if(tableView==null){
            ResultJsonLoader.loadErrorJson(request, "-1");
        }else if(!tableView.ipurview().equals("") && !ISystemContext.matchroles(user, tableView.ipurview())){
            ResultJsonLoader.loadErrorJson(request, "-2");
        }else{
            Connection conn=null;
            try{
                SystemDataSource ds=SystemDataSource.getInstance();
                conn=ds.getConnection();
                TableViewDataManager tvdm=new TableViewDataManager(conn);
                // This path only reads, so the connection is closed in finally without a commit or
                // rollback.
                Map resultMap=tvdm.getTableViewDataByPrimaryTableID(tableView, id, null);
                ResultJsonLoader.loadSuccessJson(request, resultMap);
            }catch(Exception ex){
                ISystem.catchException(request, this, ex);
                // Any failure is logged through ISystem and its message becomes the error code
                // sent to the client.
                ResultJsonLoader.loadErrorJson(request, ex.getMessage());
            }finally{
                SystemDataSource.closeConnection(conn);
            }
        }
        return mapping.findForward("jsonresult");
	}
	
	public ActionForward remixTableViewData(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(ISystemContext.invalidSesstion(request)){
			IUser user=UserManager.createGuestUser();
			ISystemContext.createSessionUser(request, user);
		}
		CommonBean4HSQ cbh=new CommonBean4HSQ(request);
		Map param=cbh.getResource();
        String tableViewID=StringTool.checkString(param.get("tableViewID"));
        IUser user=ISystemContext.getSessionUser(request);
        TableView tableView=TableViewCenter.getInstance().getTableView(tableViewID);
        // The purview check runs only when the view exists. A missing view is not rejected here
        // and goes on to the remix call with its id.
        if(tableView!=null && !tableView.ipurview().equals("") && !ISystemContext.matchroles(user, tableView.ipurview())){
            ResultJsonLoader.loadErrorJson(request, "-2");
            return mapping.findForward("jsonresult");
        }
        Connection conn=null;
        try{
            SystemDataSource ds=SystemDataSource.getInstance();
            conn=ds.getConnection();
            TableViewDataManager tvdm=new TableViewDataManager(conn);
            // The whole request bean is handed over, so the data manager reads the submitted form
            // values itself.
            Map resultMap=tvdm.remixTableViewData(tableViewID, cbh, null, false);
            // The commit comes before the success JSON is built, so the client is told of success
            // only for changes that were committed.
            SystemDataSource.commitConnection(conn);
            ResultJsonLoader.loadSuccessJson(request, resultMap);
        }catch(Exception ex){
            // Any exception from the remix or the commit rolls back the whole transaction before
            // the error is reported. The connection is closed in finally on both paths.
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request, this, ex);
            ResultJsonLoader.loadErrorJson(request, ex.getMessage());
        }finally{
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
	}
}
