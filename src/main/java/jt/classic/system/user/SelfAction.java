/*
 * Struts dispatch actions for the logged-in user's own password. editmypwd just forwards to
 * "editmypwd". checkmypwd compares a submitted password with the session user's, and updatemypwd
 * checks the old password before saving a new one. Both checks encrypt the plain input with
 * EncryptTool.encryptString and compare it with ipwd(), so the stored password must be in that
 * same encrypted form.
 */
package jt.classic.system.user;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.console.XSystemConsole;
import org.limp.basework.console.XSystemConsoleRunException;
import org.limp.mine.EncryptTool;
import org.limp.mine.StringTool;

public class SelfAction extends SimpleAction {

    /**
     * 编辑我的密码
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward editmypwd(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        return mapping.findForward("editmypwd");
    }

    /**
     * 检查我的密码
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward checkmypwd(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The plain password comes from the "pwd" parameter and is compared only after encryption.
        String pwd=StringTool.checkString(request.getParameter("pwd"));
        
        // A logged-in session user is required, since user is dereferenced without a null check.
        IUser user=ISystemContext.getSessionUser(request);
        if(user.ipwd().equals(EncryptTool.encryptString(pwd))){
            // The reply is a bare "1" on a match and "0" otherwise, not JSON like updatemypwd.
            request.setAttribute("result", "1");
        }else{
            request.setAttribute("result", "0");
        }
        
        return mapping.findForward("result");
    }

    /**
     * 更新我的密码
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public ActionForward updatemypwd(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String opwd = StringTool.checkString(request.getParameter("opwd"));
        IUser user = ISystemContext.getSessionUser(request);
        // The old password is checked against the session copy before any connection is opened. On
        // a mismatch the method returns errCode '-1' and never touches the database.
        if (user.ipwd().equals(EncryptTool.encryptString(opwd))) {
            Connection conn = null;

            try {
                // get connection.
                SystemDataSource ds = SystemDataSource.getInstance();
                conn = ds.getConnection();
                
                request.setAttribute("uid", user.id()); // pin the update to the session user's id.

                // run console and entity model bean.
                XSystemConsole console = new XSystemConsole();
                // RUN2UPDATE builds the update from the request. The returned map only feeds the
                // log entry below.
                Map result = (Map) console.RUN2UPDATE(request, conn);

                // logging system.
                LogManager lm = new LogManager(conn);
                IUser u = ISystemContext.getSessionUser(request);
                lm.log(u, request.getRemoteAddr(), "", "", "editUserPWD", "update", result.toString());

                // commit all.
                conn.commit();

                // reset session user.
                UserManager manager = new UserManager(conn);
                // The user is reloaded after the commit and put back into the session. Without
                // this, later checks would compare against the stale ipwd() of the old session
                // object.
                IUser _user = manager.getUserById(user.id());
                ISystemContext.resetSessionUser(request, _user);
                
                // result.
                request.setAttribute("result", "{success: true}");
            } catch (XSystemConsoleRunException ex) {
                // errCode '-2' marks a failed update, distinct from '-1' for a wrong old password.
                // The transaction is rolled back.
                request.setAttribute("result", "{success: false, errCode: '-2'}");

                // rollback.
                SystemDataSource.rollbackConnection(conn);

                // catch exception.
                ISystem.catchException(request, this, ex);

            } finally {
                // The connection is closed whether the update succeeded or failed.
                SystemDataSource.closeConnection(conn);
            }
        } else {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
        }

        return mapping.findForward("result");
    }

}
