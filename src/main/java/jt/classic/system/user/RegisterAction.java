/*
 * Handles a self-registration request. It checks the requested login ID, inserts the user through
 * XSystemConsole on one connection, logs the insert and commits. It then caches the new user and
 * flags each of the user's groups in GroupMapScript. The outcome is written as a JSON string into
 * the "result" request attribute and is always forwarded to "jsonresult". errCode '0' means an
 * empty login ID, '1' means the ID is already taken, and '-1' means a console failure, which is
 * rolled back.
 */
package jt.classic.system.user;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.group.GroupMapScript;
import jt.classic.system.group.IGroup;
import jt.classic.system.log.LogManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.console.XSystemConsole;
import org.limp.basework.console.XSystemConsoleRunException;
import org.limp.mine.StringTool;

public class RegisterAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Connection conn = null;

        try {
            // get connection.
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();

            String logid = StringTool.checkString(request.getParameter("logid"));
            UserManager manager = new UserManager(conn);
            // The two ID checks run before any insert, so a rejected request writes nothing to the
            // database.
            if (logid.equals("")) {// 登录ID为空
                request.setAttribute("result", "{success: false, errCode: '0'}");
            } else if (manager.duplicateLogID(logid)) {// 存在此登录ID
                request.setAttribute("result", "{success: false, errCode: '1'}");
            } else {
                /** insert a new user. **/
                // run console and entity model bean.
                XSystemConsole console = new XSystemConsole();
                // RUN2SAVE inserts the entity taken from the request on conn. Its returned map is
                // used here only as the text of the log entry.
                Map result = (Map) console.RUN2SAVE(request, conn);

                // logging system.
                LogManager lm = new LogManager(conn);
                // The insert is logged under UserManager.createGuestUser() rather than a session
                // user. It shares conn, so it is committed together with the new user.
                lm.log(UserManager.createGuestUser(), request.getRemoteAddr(), "", "", "registeUser", "insert", result.toString());

                // commit all.
                conn.commit();
                
                // up-to-date.
                IUser user = manager.getUserByLogID(logid);
                // cache the new user, as UserAction.save does: the group tree reads users from the UserCenter.
                UserCenter.getInstance().reset(user);
                // The user is read back after the commit, so the groups here come from the saved
                // rows. Each one gets setUpdate, so group views that read from the UserCenter pick
                // up the newcomer.
                List list = user.iallgroup();
                if (list != null && !list.isEmpty()) {
                    GroupMapScript gms = GroupMapScript.getInstance();
                    for (int i = 0; i < list.size(); i++) {
                        IGroup group = (IGroup) list.get(i);
                        gms.setUpdate(group.id());
                    }
                }

                // result.
                request.setAttribute("result", "{success: true}");
            }
        } catch (XSystemConsoleRunException ex) {
            // Only XSystemConsoleRunException is caught here. Other exceptions propagate to the
            // caller, but the finally block still closes the connection.
            request.setAttribute("result", "{success: false, errCode: '-1'}");

            // rollback.
            SystemDataSource.rollbackConnection(conn);

            // catch exception.
            ISystem.catchException(request, this, ex);

        } finally {
            SystemDataSource.closeConnection(conn);
        }

        return mapping.findForward("jsonresult");
    }

}
