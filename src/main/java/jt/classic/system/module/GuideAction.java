/*
 * Sends a logged-in user into module navigation. Each handler reads an id parameter and the
 * session user, then opens one SystemDataSource connection that a ModuleManager and a
 * PurviewManager share, and closes it in finally whatever happens. invoke checks menu access and
 * redirects the browser to the menu's URL. expand and staticexpand load the user's view of a
 * module, check module read access, and hand its script either to a page or to the raw result
 * forward. shortcut gathers every childless menu of the user's modules into a JSON list. Failures
 * go to ISystem.catchException, paired with an error forward or a false success flag.
 */
package jt.classic.system.module;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.purview.PurviewManager;
import jt.classic.system.user.IUser;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.mine.StringTool;

//****************************************************************************/
//** 模块导航对象
//****************************************************************************/
public class GuideAction extends SimpleAction
{
//****************************************************************************/
//** 默认执行方法
//****************************************************************************/
    public ActionForward invoke(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception
    {
        String id = StringTool.checkString(request.getParameter("id"));

        Connection conn = null;
        ActionForward forward = null;

        // The session user is read before the try, so every permission check below runs against
        // this one user object.
        IUser user = ISystemContext.getSessionUser(request);

        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            // Both managers below are built on this single connection, so it must be obtained
            // before them and is released only in finally.
            conn = ds.getConnection();

            ModuleManager manager = new ModuleManager(conn);
            IMenu menu = manager.getMenuById(id);

            PurviewManager pmanager = new PurviewManager(conn);

            // A missing menu produces an error page with a message under the error attribute, not
            // a redirect.
            if(menu == null)
            {
                request.setAttribute("error","功能菜单不存在。");
                forward = mapping.findForward("error");
            }
            else
            {
                // Access rule: direct read permission on the menu wins; otherwise access is
                // inherited from the module unless the menu is hidden for this user. Example: menu
                // read false, hidden false, module read true gives access; with hidden true the
                // result is false whatever the module allows.
                boolean menuR = pmanager.purview4read(menu.id(),"menu",user);
                if(!menuR)
                {
                    boolean menuH = pmanager.purview4hide(menu.id(),"menu",user);
                    boolean moduleR = pmanager.purview4read(menu.imoduleid(),"module",user);
                    menuR = !menuH && moduleR;
                }

                if(!menuR)
                {
                    request.setAttribute("error","权限不足，无法调用功能菜单。");
                    forward = mapping.findForward("error");
                }
                else
                {
                    // A new forward is built so the menu's own URL becomes the target; redirect
                    // makes the browser send a fresh request there, so request attributes set in
                    // this action do not reach it.
                    forward = new ActionForward();
                    forward.setPath(menu.iurl());
                    forward.setRedirect(true);
                }
            }
        }
        catch(Exception ex)
        {
            // On any exception the error forward replaces whatever had been chosen, and the
            // exception goes to ISystem.catchException together with this action.
            forward = mapping.findForward("error");
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return forward;
    }
//****************************************************************************/
//** 展开模块
//****************************************************************************/
    public ActionForward expand(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception
    {
        // id selects the module and js is passed unchanged to module.toScript, where it shapes the
        // generated script.
        String id = StringTool.checkString(request.getParameter("id"));
        String js = StringTool.checkString(request.getParameter("js"));

        Connection conn = null;
        ActionForward forward = null;

        IUser user = ISystemContext.getSessionUser(request);

        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();

            ModuleManager manager = new ModuleManager(conn);
            // getMyModule is given the user, so the module returned is this user's view of it;
            // null is treated as no such module.
            IModule module = manager.getMyModule(id,user);

            PurviewManager pmanager = new PurviewManager(conn);

            //** 判断模块是否存在
            if(module == null)
            {
                request.setAttribute("error","模块不存在。");
                forward = mapping.findForward("error");
            }
            //** 判断当前用户是否拥有此模块权限
            else if(!pmanager.purview4read(module.id(),"module",user))
            {
                // Read permission on the module itself is required here; unlike invoke there is no
                // fallback through hide flags.
                request.setAttribute("error","权限不足，无法使用模块。");
                forward = mapping.findForward("error");
            }
            else
            {
                String script = module.toScript(js);
                // The first top-level menu, when any exist, is exposed as defaultmenu; a null or
                // empty list leaves that attribute unset while the script is still provided.
                List list = module.istairmenus();
                if(list != null && !list.isEmpty())
                {
                    request.setAttribute("defaultmenu",list.get(0));
                }
                request.setAttribute("script",script);
                forward = mapping.findForward("expand");
            }
        }
        catch(Exception ex)
        {
            forward = mapping.findForward("error");
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        return forward;
    }
//****************************************************************************/
//** 静态展开模块
//****************************************************************************/
    public ActionForward staticexpand(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception
    {
        // The outcome travels only through the result attribute: -2 for a missing module, -1 for
        // missing read permission, otherwise the static script text.
        String id = StringTool.checkString(request.getParameter("id"));

        Connection conn = null;
        IUser user = ISystemContext.getSessionUser(request);

        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            
            ModuleManager manager = new ModuleManager(conn);
            IModule module = manager.getMyModule(id,user);

            PurviewManager pmanager = new PurviewManager(conn);

            //** 判断模块是否存在
            if(module == null)
            {
                request.setAttribute("result","-2");
            }
            //** 判断当前用户是否拥有此模块权限
            else if(!pmanager.purview4read(module.id(),"module",user))
            {
                request.setAttribute("result","-1");
            }
            else
            {
                String script = module.toStaticScript();
                request.setAttribute("result",script);
            }
        }
        catch(Exception ex)
        {
            // No result attribute is written on this path, so after an exception the result
            // forward runs with none set.
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        // The forward is the same for every outcome; the caller tells cases apart by the result
        // value.
        return mapping.findForward("result");
    }
//****************************************************************************/
//** 当前用户可用的末级菜单列表
//****************************************************************************/
    public ActionForward shortcut(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws Exception
    {
        // success is always put; menuList is added only after the whole walk completes, so a
        // failure yields just {"success":false}.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        
        IUser iuser = ISystemContext.getSessionUser(request);

        Connection conn = null;
        try
        {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();

            ModuleManager manager = new ModuleManager(conn);
            // Every module available to the user is walked, and within each one every menu from
            // imenus; only menus without children are kept, so group nodes never appear as
            // shortcuts.
            List list = manager.getMyModuleList(iuser);
            List resultList = new ArrayList();

            if(list != null && !list.isEmpty())
            {
                IModule module = null;
                for(int i = 0; i < list.size(); i++)
                {
                    module = (IModule)list.get(i);
                    List tempMenuList = module.imenus();
                    for(int j = 0; j < tempMenuList.size(); j++)
                    {
                        IMenu menu = (IMenu)tempMenuList.get(j);

                        if(!menu.ihaschildren())
                        {
                            Map tempResult = new HashMap();
                            
                            tempResult.put("realid", menu.id());
                            tempResult.put("url", menu.iurl());
                            tempResult.put("name", menu.iname());
                            tempResult.put("mname", menu.imodule().iname());
                            // When the menu has no icon, the fixed default icon path is used
                            // instead.
                            tempResult.put("mnicon", StringTool.defaultForEmpty(menu.icon(), "/GAP/welcome/default_menu_icon/icon.png"));
                            resultList.add(tempResult);
                        }
                    }
                }
            }

            resultMap.put("success", true);
            resultMap.put("menuList", resultList);
        }
        catch(Exception ex)
        {
            resultMap.put("success", false);
            ISystem.catchException(request,this,ex);
        }
        finally
        {
            SystemDataSource.closeConnection(conn);
        }
        
        // Serialised with fastjson after finally, so the JSON is set whether the walk succeeded or
        // failed.
        request.setAttribute("result", JSON.toJSONString(resultMap));
        
        return mapping.findForward("result");
    }
}
