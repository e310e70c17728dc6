/*
 * Serves the admin console: each GET or POST first passes an optional client-IP gate, then
 * dispatches on the method parameter to login, logout or a page view. Login checks credentials
 * through UserManager on a pooled connection, swaps the HTTP session for a fresh one, stores the
 * user in it, runs UserMounting and writes a login log row, then answers with a short JSON-like
 * text. Logout and page views rely on the session user that login stored through ISystemContext.
 * Console pages are forwarded to only when that user passes the admin check.
 */
package jt.classic.system.console;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.UserMounting;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * Keeps no fields, so all per-user state lives in the HTTP session through ISystemContext.
 */
public class ConsoleServlet extends HttpServlet {
    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET is handled exactly like POST, so login and logout also work from plain links or
        // query strings.
        doPost(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String remoteIP = request.getRemoteAddr();
        String consoleIP = StringTool.checkString((Object) XSystemConfig.config().getProperty("XSYSTEM_CONSOLE_IP"));
        if (!consoleIP.equals("") && !remoteIP.equals(consoleIP)) {
            // 禁止访问The login IP address is illegal
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            writer.println("<b><font size=\"3\" color=\"red\">request comes from illegal IP address, system close the door.</font></b>");
            // Nothing past this point runs for a refused address; the response carries only the
            // warning text.
            return;
        }

        // 合法IP
        String context = ISystemContext.getContextPath();
        // Any value other than login or logout selects the page-view branch.
        String method = StringTool.checkString(request.getParameter("method"));
        if (method.equals("login")){
            if (this.login(request)) {
            	//判断用户身份
            	IUser user = ISystemContext.getSessionUser(request);
            	// A user counts as console admin when isAdmin holds (logid admin or a role keyed
            	// admin) or matchrole finds a role keyed admin; a logged-in non-admin keeps the
            	// session but gets notadmin.
            	if (!ISystemContext.isAdmin(user)&&!ISystemContext.matchrole(user, "admin")) {
            		//非管理员，管理员角色不是后台管理员角色
            		response.getWriter().println("{success:false,msg:'notadmin'}");
            	}else{
            		//管理员
            		response.getWriter().println("{success:true,msg:'login'}");
            	}
              
            } else {
                // Wrong credentials and a failed lookup both end here, because login returns false
                // whenever no user came back.
                response.getWriter().println("{success:false,msg:'notlogin'}");
            }
        } else if (method.equals("logout")) {
            // invalidSesstion is true when the session holds no IUSER, so logout logging only runs
            // while a user is still present; otherwise the login page is shown.
            boolean validsession = ISystemContext.invalidSesstion(request);
            if (!validsession) {
                this.logout(request);
                // A redirect rather than a forward, because logout has just invalidated the
                // session this request was bound to.
                response.sendRedirect(context + "/system/console");
            }else{
                request.getSession().getServletContext().getRequestDispatcher("/system/console/login.jsp").forward(request, response);
            }
        } else {
            // Without a session user, every request that is not login or logout lands on the login
            // page.
            if (ISystemContext.invalidSesstion(request)) {
                request.getSession().getServletContext().getRequestDispatcher("/system/console/login.jsp").forward(request, response);
            }else{
            	IUser user = ISystemContext.getSessionUser(request);
            	if (!ISystemContext.isAdmin(user)&&!ISystemContext.matchrole(user, "admin")) {
            		//非管理员，管理员角色不是后台管理员角色
            		response.sendRedirect(context + "/system/console/error.jsp?e=matcherror");
            	}else{
            		// Only sessions whose user passes the admin test reach the console index page.
            		request.getSession().getServletContext().getRequestDispatcher("/system/console/index.jsp").forward(request, response);
            	}
            }
        }

    }

    /**
     * Returns true only when logcheck yields a user; the mount and log steps afterwards report
     * their own errors, so they never turn a valid login into a failure.
     */
    private boolean login(HttpServletRequest request) {
        boolean rnt = false;
        String logid = StringTool.checkString(request.getParameter("logid"));
        String pwd = StringTool.checkString(request.getParameter("pwd"));

        IUser user = null;
        Connection conn = null;
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            UserManager manager = new UserManager(conn);
            // A null result means wrong credentials; an exception is reported and also leaves user
            // null, and the connection is closed before any session work starts.
            user = manager.logcheck(logid, pwd);
        } catch (Exception ex) {
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }

        if (user != null) {
            // The session is renewed before the user is stored, so the user lands in the new
            // session and not in the invalidated one.
            renewSession(request);
            ISystemContext.createSessionUser(request, user);
            try {
                // Mount receives the user and the request, in that order, as an Object array; a
                // failure is reported but the login still succeeds.
                UserMounting.getInstance().mount(new Object[] {user, request});
            } catch (Exception ex) {
                ISystem.catchException(request, this, ex);
            }

            try {
                SystemDataSource ds = SystemDataSource.getInstance();
                conn = ds.getConnection();
                LogManager lm = new LogManager(conn);
                lm.log(user, request.getRemoteAddr(), "", "", "loginconsole", "insert", user.iname() + " log-in");
                // Connections from SystemDataSource have auto-commit off, so the log row is kept
                // only through this commit.
                conn.commit();
            } catch (Exception ex) {
                try {
                    conn.rollback();
                } catch (Exception ex1) {
                    ISystem.catchException(request, this, ex1);
                }

                ISystem.catchException(request, this, ex);
            } finally {
                SystemDataSource.closeConnection(conn);
            }

            rnt = true;
        }

        return rnt;
    }

    /**
     * Copies every attribute of the current session, invalidates it and replays the attributes
     * into a newly created session, so the client gets a new session id with the same attributes;
     * with no session it does nothing and createSessionUser creates one later.
     */
    private void renewSession(HttpServletRequest request) {
        HttpSession old = request.getSession(false);
        if (old == null) {
            return;
        }
        // Attributes must be read out before invalidate, since an invalidated session can no
        // longer be queried.
        Map attrs = new HashMap();
        Enumeration names = old.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            attrs.put(name, old.getAttribute(name));
        }
        old.invalidate();
        HttpSession session = request.getSession(true);
        for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            session.setAttribute((String) entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes a logout log row for the session user, then removes that user and invalidates the
     * session; it always returns true, and doPost calls it only when a user is present.
     */
    private boolean logout(HttpServletRequest request) {
        Connection conn = null;

        IUser user = ISystemContext.getSessionUser(request);
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            LogManager lm = new LogManager(conn);
            // Same commit-or-rollback pattern as the login log; a failure is reported and logout
            // still goes ahead.
            lm.log(user, request.getRemoteAddr(), "", "", "logoutconsole", "insert", user.iname() + " log-out");
            conn.commit();
        } catch (Exception ex) {
            try {
                conn.rollback();
            } catch (Exception ex1) {
                ISystem.catchException(request, this, ex1);
            }

            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }

        // Comes after logging because the log entry needs the user that is still in the session.
        ISystemContext.removeSessionUser(request);
        return true;
    }
}
