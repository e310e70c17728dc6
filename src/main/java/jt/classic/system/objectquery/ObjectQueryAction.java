/*
 * Struts dispatch actions back a query-definition editor. setlist turns the columns of one
 * registered workflow object into a JSON catalogue. list turns every registered query into JSON.
 * edit, save, update and delete read request parameters through CommonBean4HSQ and act on the
 * ObjectQueryRegister singleton. Results go into the request attribute "result" for the
 * "jsonresult" or "result" forward, except edit, which passes the ObjectQuery itself to
 * "edit4ext".
 */
package jt.classic.system.objectquery;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WObjectRegister;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.Column;
import org.limp.basework.SimpleBean;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.StringTool;

public class ObjectQueryAction extends SimpleAction
{
	/**
	 * Flattens every table returned by itables() into one list, so a client gets the columns of
	 * several tables in a single array.
	 */
	public ActionForward setlist(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String obj = StringTool.checkString(request.getParameter("obj"));
		String type = StringTool.checkString(request.getParameter("type"));

		WObjectRegister register = WObjectRegister.getInstance();
		WObject object = register.findWObject(obj);

		List list =new ArrayList();

		List tlist = object.itables();
		for(int i=0; i<tlist.size(); i++)
		{
			Table table = (Table)tlist.get(i);
			List columns = table.columns();
			for(int j=0; j<columns.size(); j++)
			{
				Column column = (Column)columns.get(j);
				// Annex, LOB and primary-key columns are skipped; for example, a table with id,
				// title and a CLOB body yields one bean, for title.
				if((!column.isAnnex())&&(!column.isLob())&&(!column.isPrimaryKey()))
				{
					ObjectQueryItemJsonBean bean = new ObjectQueryItemJsonBean();
					bean.setName(column.getDescription());
					bean.setColumn(column.getName());
					bean.setColumnName(column.getDescription());
					// Only the name, column, table and column-type fields come from the schema;
					// item type 0 and the empty mode, param and type are fixed defaults.
					bean.setItemType(0);
					bean.setMode("");
					bean.setParam("");
					bean.setTable(table.getName());
					bean.setTableName(table.getDescription());
					bean.setType("");
					bean.setColumnType(column.getType().toString());
					// A handleTable result of 0 is labelled single-record handling; any other
					// value is labelled multi-record handling.
					bean.setTableHandleType(object.handleTable(table) == 0 ? "单数据处理" : "多数据处理");
					list.add(bean);
				}
			}
		}

		String jsonArray = JSON.toJSONString(list);
		// The envelope is built by hand around the fastjson array, and totalCount is emitted as a
		// quoted string: three beans give {"totalCount":"3","queryList":[...]}.
		String jsonString = "{\"totalCount\":\"" + list.size() + "\",\"queryList\":";
		jsonString += jsonArray;
		jsonString += "}";

		request.setAttribute("result", jsonString);

		return mapping.findForward("jsonresult");
	}

	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ObjectQueryRegister register = ObjectQueryRegister.getInstance();
		List list = register.list();
		// Each ObjectQuery is replaced in the same list by its JSON bean through list.set, so the
		// serialized list is the one returned by register.list().
		for(int i=0; i<list.size(); i++)
		{
			ObjectQuery query = (ObjectQuery)list.get(i);
			ObjectQueryJsonBean queryBean = new ObjectQueryJsonBean();
			queryBean.setKey(query.id());
			queryBean.setDesc(query.idesc());
			queryBean.setOname(query.iobject().iname());
			queryBean.setObject(query.iobject().ikey());
			queryBean.setSdate(query.icreatestime());
			queryBean.setEdate(query.icreateetime());
			queryBean.setName(query.iname());
			queryBean.setPurview(query.ipurview());
			queryBean.setPurviewName(query.ipurviewname());
			queryBean.setSession(query.isession());

			list.set(i, queryBean);
		}

		String jsonArray = JSON.toJSONString(list);
		String jsonString = "{\"totalCount\":\"" + list.size() + "\",\"queryList\":";
		jsonString += jsonArray;
		jsonString += "}";

		request.setAttribute("result", jsonString);

		return mapping.findForward("jsonresult");
	}

	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SimpleBean cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String key = StringTool.checkString(param.get("key"));

		ObjectQueryRegister register = ObjectQueryRegister.getInstance();
		ObjectQuery query = register.get(key);
		request.setAttribute("query", query);

		return mapping.findForward("edit4ext");
	}

	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SimpleBean cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String qkey = StringTool.checkString(param.get("qkey"));
		// The duplicate check uses qkey, but register.add receives only xmlscript.
		String xmlscript = StringTool.checkString(param.get("xmlscript"));

		ObjectQueryRegister register = ObjectQueryRegister.getInstance();
		if(register.contains(qkey))
		{
			// Results are JavaScript object literals with unquoted keys: result 0 means qkey is
			// already registered, and -1 means add threw and the exception went to
			// ISystem.catchException.
			request.setAttribute("result", "{success: false, result : 0}");
		}
		else
		{
			try {
				register.add(xmlscript);
				request.setAttribute("result", "{success: true}");
			} catch(Exception ex) {
				request.setAttribute("result", "{success: false, result : -1}");
				ISystem.catchException(request, this, ex);
			}
		}

		return mapping.findForward("result");
	}

	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SimpleBean cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String qkey = StringTool.checkString(param.get("qkey"));
		String qkey1 = StringTool.checkString(param.get("qkey1"));
		String xmlscript = StringTool.checkString(param.get("xmlscript"));

		ObjectQueryRegister register = ObjectQueryRegister.getInstance();
		// A clash is reported only when the two keys differ and qkey is registered. With qkey=a
		// and qkey1=a the update runs; with qkey=b and qkey1=a and b already registered, result 0
		// is returned.
		if((!qkey.equals(qkey1)) && register.contains(qkey))
		{
			request.setAttribute("result", "{success: false, result : 0}");
		}
		else
		{
			try {
				register.update(qkey, xmlscript);
				request.setAttribute("result", "{success: true}");
			} catch(Exception ex) {
				request.setAttribute("result", "{success: false, result : -1}");
				ISystem.catchException(request, this, ex);
			}
		}

		return mapping.findForward("result");
	}

	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		SimpleBean cb = new CommonBean4HSQ(request);
		Map param = cb.getResource();
		String ids = StringTool.checkString(param.get("ids"));
		// An empty ids parameter skips all work and forwards without setting result.
		if(!ids.equals(""))
		{
			String[] idstr = ids.split(",");

			ObjectQueryRegister register = ObjectQueryRegister.getInstance();
			try
			{
				// Ids are removed in order, and empty segments such as the middle of "a,,b" are
				// skipped. A thrown exception stops the loop, so earlier ids stay removed while
				// the response reports failure.
				for(int i=0; i<idstr.length; i++)
					if(!idstr[i].equals(""))
						register.remove(idstr[i]);
				request.setAttribute("result", "{success: true}");
			} catch(Exception ex)
			{
				request.setAttribute("result", "{success: false}");
				ISystem.catchException(request, this, ex);
			}
		}
		return mapping.findForward("result");
	}
}
