/*
 * Serves the administration screens for modules and their menus. Write handlers open a
 * SystemDataSource connection and delegate to XSystemConsole, ModuleManager or BaseworkUtil. They
 * commit on success, roll back on failure, close the connection in finally, and report back
 * through a small JSON-like string in the result attribute. Read handlers load a module or menu
 * into a request attribute for a page forward; some of them use a no-argument ModuleManager
 * released by clean instead of a pooled connection. list builds a paged JSON listing, and
 * escapeScriptString guards ids placed inside single-quoted result strings.
 */
package jt.classic.system.module;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.database.SystemDataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.console.XSystemConsole;
import org.limp.basework.console.XSystemConsoleRunException;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.Controller;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;

//****************************************************************************/
//** 功能模块
//****************************************************************************/
public class ModuleAction extends AdminAction
{
//****************************************************************************/
//** 新建。
//****************************************************************************/
    public ActionForward neu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Only shows the creation form; nothing is loaded.
        return mapping.findForward("neu");
    }
//****************************************************************************/
//** edit。
//****************************************************************************/
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));
        ModuleManager manager = new ModuleManager();
        IModule module;
        // This path uses the no-argument ModuleManager, cleaned in finally, instead of a
        // SystemDataSource connection.
        try
        {
            module = manager.getModuleById(id);
        }
        finally
        {
            manager.clean();
        }
        // module is set after clean has run, from the object already returned; if getModuleById
        // throws, clean still runs and the exception leaves the method.
        request.setAttribute("module",module);
        return mapping.findForward("edit4ext");
    }
//****************************************************************************/
//** 保存。
//****************************************************************************/
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;
        ActionForward forward = null;
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            // RUN2SAVE is given the request and this connection, and its returned map is read for
            // ID; the commit follows so that what it wrote through this connection is kept.
            XSystemConsole console = new XSystemConsole();
            Map info = (Map)console.RUN2SAVE(request,conn);
            String id = (String)info.get("ID");
            conn.commit();
            request.setAttribute("result", "{success: true, resultCode: '"+escapeScriptString(id)+"'}");
        }
        catch(XSystemConsoleRunException ex)
        {
            // Only XSystemConsoleRunException is caught here; any other exception leaves the
            // method with no result set, while finally still closes the connection.
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 更新。
//****************************************************************************/
    public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;
        // resultCode echoes the mid request parameter, not anything produced by the console.
        String id = StringTool.checkString(request.getParameter("mid"));
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            XSystemConsole console = new XSystemConsole();
            // RUN2REMIX works on the request with this connection; commit runs only if it returns
            // normally.
            console.RUN2REMIX(request,conn);
            conn.commit();
            request.setAttribute("result", "{success: true, resultCode: '"+escapeScriptString(id)+"'}");
        }
        catch(XSystemConsoleRunException ex)
        {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 删除
//****************************************************************************/
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;
        ActionForward forward = null;
        // ids is passed to deleteModule as one string; the delete and the commit succeed together
        // or are rolled back on any exception.
        String ids = StringTool.checkString(request.getParameter("ids"));

        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            ModuleManager manager = new ModuleManager(conn);
            manager.deleteModule(ids);
            conn.commit();
            request.setAttribute("result", "{success: true}");
        }
        catch(Exception ex)
        {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 拖拽菜单
//****************************************************************************/
    public ActionForward move(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;

        String id = StringTool.checkString(request.getParameter("id"));
        String targetId = StringTool.checkString(request.getParameter("targetId"));
        String targetType = StringTool.checkString(request.getParameter("targetType"));

        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            ModuleManager manager = new ModuleManager(conn);
            // move receives the dragged id with the drop target's id and type; unlike the other
            // writes, its reply goes to the result forward rather than jsonresult.
            manager.move(id, targetId, targetType);
            conn.commit();
            request.setAttribute("result", "{success: true}");
        }
        catch(Exception ex)
        {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("result");
    }
//****************************************************************************/
//** list
//****************************************************************************/
    public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;
        @SuppressWarnings("unused")
		ModuleManager manager;
        CommonBean4HSQ req = new CommonBean4HSQ(request);
        Map param = req.getResource();
        String pageNO = StringTool.checkString(param.get("pageNO"));
        // start and limit default to 0 and 20, and the page number is recomputed from them by
        // integer division, overwriting any pageNO parameter: start 40 with limit 20 gives page 3,
        // and start 30 gives page 2.
        String start = StringTool.checkString(param.get("start"), "0");
        String size = StringTool.checkString(param.get("limit"), "20");
        pageNO = String.valueOf(Integer.parseInt(start)/Integer.parseInt(size) + 1);

        // sql1 gives the row count for the pager and sql2 fetches the rows ordered by SORT;
        // QueryJack receives both along with the connection, link URL, page size and page number.
        String sql1 = "SELECT COUNT(ID) FROM ISYS_MODULE ";
        String sql2 = "SELECT * FROM ISYS_MODULE ORDER BY SORT ASC";
        String url = request.getContextPath() + "/system/module.do?method=list";
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();

            QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
            plus.setParameter("PAGINATION_SQL1",sql1);
            plus.setParameter("PAGINATION_SQL2",sql2);
            plus.setParameter("DATABASE_CONNECTION",conn);
            plus.setParameter("PAGINATION_LINKSTRING",url);
            plus.setParameter("PAGINATION_COUNT",size);
            plus.setParameter("PAGINATION_PAGENO",pageNO);

            List resultList = plus.work();
            if(!resultList.isEmpty())
            {
                manager = new ModuleManager(conn);
                for(int i = 0;i < resultList.size();i++)
                {
                    // Each row is read as a Map keyed by column names such as ID, NAME, MEMO, URL
                    // and SORT.
                    Map info = (Map)resultList.get(i);
                    String id = (String)((Map)resultList.get(i)).get("ID");
                    ModuleJsonBean bean = new ModuleJsonBean();
                    bean.setMid((String)info.get("ID"));
                    bean.setMname((String)info.get("NAME"));
                    bean.setMmemo((String)info.get("MEMO"));
                    bean.setMurl((String)info.get("URL"));
                    bean.setMsort((String)info.get("SORT"));
                    // Each row map is replaced in place by a ModuleJsonBean, so the list
                    // serialised below holds beans, not raw rows.
                    resultList.set(i,bean);
                }
            }

//** 列表控制器与分页标签
            Controller controller = plus.getController("form1");
            controller.setType("input");

            // The label supplies totaldata, the total row count written as totalCount.
            Label label = plus.getLabel();
            label.setType("href");

            Object objs [] = new Object[4];
            objs[0] = resultList;
            objs[1] = label;
            objs[2] = controller;
            objs[3] = pageNO;

            String jsonArray = JSON.toJSONString(resultList);
            // The reply is built by hand as {"totalCount":"N","moduleList":[...]} with the count
            // quoted as a string; for 45 modules it begins {"totalCount":"45".
            String jsonString = "{\"totalCount\":" + "\"" + label.totaldata() + "\"" + ",\"moduleList\":";

            jsonString = jsonString + jsonArray;

            jsonString = jsonString + "}";

            request.setAttribute("result",jsonString);
        }
        catch(Exception ex)
        {
            // On failure no result attribute is set, and jsonresult is still returned.
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 模块树脚本
//****************************************************************************/
    public ActionForward moduletree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));
        ModuleManager manager = new ModuleManager();
        IModule module;
        try
        {
            module = manager.getModuleById(id);
        }
        finally
        {
            manager.clean();
        }
        // The script is built after clean, from the module already loaded; toScript gets null for
        // its js argument, whereas GuideAction.expand passes the request's js value.
        request.setAttribute("result",module.toScript(null));
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 所有模块树
//****************************************************************************/
    public ActionForward allmoduletree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;

        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            ModuleManager manager = new ModuleManager(conn);
            // getAllModule is called without a user, and the static getAllModuleJson turns the
            // whole list into the result string.
            List list = manager.getAllModule();
            String result = ModuleManager.getAllModuleJson(list);
            request.setAttribute("result",result);
        }
        catch(Exception ex)
        {
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("result");
    }
//****************************************************************************/
//** 增加菜单
//****************************************************************************/
    public ActionForward addmenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));

        Connection conn = null;
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            ModuleManager manager = new ModuleManager(conn);
            IMenu menu = manager.getMenuById(id);
            // The menu is set for the addmenu page; after an exception the attribute is left unset
            // but the same forward is returned.
            request.setAttribute("menu",menu);
        }
        catch(Exception ex)
        {
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("addmenu");
    }
//****************************************************************************/
//** 编辑菜单
//****************************************************************************/
    public ActionForward editmenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));

        Connection conn = null;
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            ModuleManager manager = new ModuleManager(conn);
            IMenu menu = manager.getMenuById(id);
            // Same loading as addmenu, but the menu is handed to the editmenu4ext page.
            request.setAttribute("menu",menu);
        }
        catch(Exception ex)
        {
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("editmenu4ext");
    }
//****************************************************************************/
//** 保存菜单
//****************************************************************************/
    public ActionForward savemenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Connection conn = null;
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            BaseworkUtil util = new BaseworkUtil();
            // manualRemix is pointed at table ISYS_MODULE_MENU with the request and connection;
            // the commit follows only when it returns normally.
            util.manualRemix("ISYS_MODULE_MENU",request,conn);
            conn.commit();
            request.setAttribute("result", "{success: true}");
        }
        catch(Exception ex)
        {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 删除菜单
//****************************************************************************/
    public ActionForward deletemenu(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));

        Connection conn = null;
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            ModuleManager manager = new ModuleManager(conn);
            IMenu menu = manager.getMenuById(id);
            // A menu with children is refused with errCode -2 and nothing is deleted; the commit
            // runs in both branches, so a refusal still ends the transaction normally.
            if(!menu.ihaschildren())
            {
                manager.deleteMenu(id);
                request.setAttribute("result", "{success: true}");
            }
            else
            {
                request.setAttribute("result", "{success: false, errCode: '-2'}");
            }
            conn.commit();
        }
        catch(Exception ex)
        {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }
//****************************************************************************/
//** 设置权限
//****************************************************************************/
    public ActionForward purview(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));
        ModuleManager manager = new ModuleManager();
        IModule module;
        try
        {
            module = manager.getModuleById(id);
        }
        finally
        {
            manager.clean();
        }
        // Loaded the same way as in edit, but handed to the purview page for permission settings.
        request.setAttribute("module",module);
        return mapping.findForward("purview");
    }

    private static String escapeScriptString(String value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
            {
                sb.append(String.format("\\u%04x", (int)c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
