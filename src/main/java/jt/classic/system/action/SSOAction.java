/*
 * Gives each request a session user before normal DispatchAction dispatch. When the session is
 * invalid, it loads the user whose login ID is the container's remote user, or a guest user, and
 * stores it in the session.
 */
package jt.classic.system.action;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.mine.StringTool;

/**
 * 用以进行单点登录<br>
 * 会话无效时,按容器认证的远程用户建立会话用户,<br>
 * 无远程用户时使用访客用户
 */
public class SSOAction extends DispatchAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		if (ISystemContext.invalidSesstion(request)) {
			String userID = StringTool.checkString(request.getRemoteUser());
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				UserManager manager = new UserManager(conn);
				// An empty remote user ID selects the guest user instead of a database lookup.
				IUser user = !userID.equals("")?manager.getUserByLogID(userID):UserManager.createGuestUser();
				ISystemContext.createSessionUser(request, user);
			} catch (Exception ex) {
				// A failure is passed to ISystem.catchException and dispatch still goes ahead,
				// possibly without a session user.
				ISystem.catchException(request, this, ex);
			} finally {
				SystemDataSource.closeConnection(conn);
			}
		}
		return super.execute(mapping, form, request, response);
	}
}
