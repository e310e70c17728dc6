/*
 * Handles a password request: it checks that three form fields are present, authenticates the
 * login id with the pwd value through UserManager, then writes the encrypted opwd value to the
 * user's ISYS_USER row and logs the update in the same transaction. Outcomes go into the request
 * attribute "result" as JSON-like strings, and errCode identifies the failing step.
 */
package jt.classic.system.action;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.SimpleBean4Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBean4TableImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.EncryptTool;
import org.limp.mine.StringTool;

public class UpdaterAction extends DispatchAction {

	public ActionForward updatepwd(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		CommonBean4HSQ cbh = new CommonBean4HSQ(request);
		Map param = cbh.getResource();

		String opwd = StringTool.checkString(param.get("opwd"));
		String logid = StringTool.checkString(param.get("logid"));
		String pwd = StringTool.checkString(param.get("pwd"));

		// errCode -1 means logid, opwd or pwd is empty.
		if (logid.equals("") || opwd.equals("") || pwd.equals("")) {
			request.setAttribute("result", "{success: false, errCode: '-1'}");
		} else {
			IUser user = null;
			Connection conn = null;
			try {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
				UserManager manager = new UserManager(conn);
				// Authentication uses the pwd parameter. errCode -2 is set if the lookup throws,
				// and a null user leads to errCode -3 below.
				user = manager.logcheck(logid, pwd);
			} catch (Exception ex) {
				request.setAttribute("result", "{success: false, errCode: '-2'}");
				ISystem.catchException(request, this, ex);
			} finally {
				SystemDataSource.closeConnection(conn);
			}

			// A second connection is taken for the write, separate from the one closed after the
			// lookup.
			if (user != null) {
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();
					// Updates the ISYS_USER row keyed by uid, storing opwd after
					// EncryptTool.encryptString.
					SimpleBean4Table sbt = new SimpleBean4TableImpl("ISYS_USER");
					sbt.getResource().put("uid", user.id());
					sbt.getResource().put("pwd", EncryptTool.encryptString(opwd));

					BaseworkUtil util = new BaseworkUtil();
					Map result = util.manualUpdate1(sbt, conn);

					// The log entry uses the same connection, so it commits or rolls back together
					// with the row update.
					LogManager lm = new LogManager(conn);
					lm.log(user, request.getRemoteAddr(), "", "", "updaterUserPWD",
							"update", result.toString());
					conn.commit();
					request.setAttribute("result", "{success: true}");
				} catch (Exception ex) {
					// errCode -4 means the update or the log step failed. The rollback has its own
					// try, so a rollback error is recorded without escaping the handler.
					request.setAttribute("result", "{success: false, errCode: '-4'}");
					ISystem.catchException(request, this, ex);
					try {
						conn.rollback();
					} catch (Exception ex1) {
						ISystem.catchException(request, this, ex1);
					}
				} finally {
					SystemDataSource.closeConnection(conn);
				}
			} else {
				request.setAttribute("result", "{success: false, errCode: '-3'}");
			}
		}
		return mapping.findForward("result");
	}
}
