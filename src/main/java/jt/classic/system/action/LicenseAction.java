/*
 * Checks the license, and optionally the session, before each request reaches DispatchAction's
 * method dispatch. execute gets the shared SignParamsGetter, may open a pooled connection, and
 * verifies the session attribute "license" through LicVerify, closing the connection afterwards. A
 * failed check writes an HTML report with the exception message and parameter text, then returns
 * null. When the session filter setting is "self", an invalid session gets a page that alerts and
 * sends the top window to the login page.
 */
package jt.classic.system.action;

import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.lic.params.SignParamsGetter;
import jt.classic.system.lic.util.LicVerify;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

public class LicenseAction extends DispatchAction {

	/**
	 * Read from system configuration when the action is instantiated; it goes into both the
	 * Content-Type header and the meta tag of every page this class writes.
	 */
	protected String charsetName = (String) XSystemConfig.config()
			.getProperty("XSYSTEM_CHARSETNAME");

	protected String loginPage = StringTool.checkString((Object) XSystemConfig.config()
			.getProperty("XSYSTEM_LOGINPAGE"), "");

	/**
	 * Only the exact value "self" turns on the session check in execute; null or any other value
	 * skips it.
	 */
	protected String filter = (String) XSystemConfig.config().getProperty(
			"XSYSTEM_SESSIONFILTER");

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Connection conn = null;
		SignParamsGetter spg = SignParamsGetter.getInstance();
		try {
			// The connection is opened only when getUserSize() is above -1; otherwise LicVerify
			// receives a null connection.
			if (spg.getUserSize() > -1) {
				SystemDataSource ds = SystemDataSource.getInstance();
				conn = ds.getConnection();
			}
			LicVerify lv = new LicVerify();
			// Any exception in this block, including one from obtaining the connection, is
			// reported as a license failure.
			lv.verify((String) ISystemContext.getSessionObject(request,
					"license"), spg, conn);
		} catch (Exception ex) {
			response
					.setContentType(new StringBuilder("text/html;charset=")
							.append(charsetName).toString());
			PrintWriter out = response.getWriter();
			out.println("<html>\n");
			out.println("<head>");
			out.println("<title>License验证失败报告</title>");
			out.println(new StringBuilder(
					"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
					.append(charsetName).append("\">").toString());
			out.println("</head>\n");
			out.println("<script>alert('当前系统使用的License已失效,请获取新的License.');</script>");
			out.println("<body>\n");
			out.println(ex.getMessage());
			out.println(spg.getParamsText());
			out.println("</body>\n");
			out.println("</html>\n");
			// Returning null tells Struts the response is already written, so no forward follows.
			return null;
		} finally {
			// Runs on both the success and failure paths; closeConnection gets null when no
			// connection was opened.
			SystemDataSource.closeConnection(conn);
		}
		// The session check runs only after the license has passed.
		if ("self".equals(filter)) {
			if (ISystemContext.invalidSesstion(request)) {
				String context = ISystemContext.getContextPath();
				// For context "/app" and login page "/login.jsp" the redirect target is
				// "/app/login.jsp".
				String uri = new StringBuilder(String.valueOf(context)).append(
						loginPage).toString();
				if (uri.equals(""))
					uri = "/";
				response.setContentType(new StringBuilder("text/html;charset=")
						.append(charsetName).toString());
				PrintWriter out = response.getWriter();
				out.println("<html>\n");
				out.println("<head>");
				out.println("<title>会话失效</title>");
				out
						.println(new StringBuilder(
								"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
								.append(charsetName).append("\">").toString());
				out.println("</head>\n");
				out.println("<script>alert('当前会话已失效,请重新登录');</script>");
				out.println(new StringBuilder("<script>top.window.location.href='")
						.append(uri).append("';</script>").toString());
				out.println("<body>\n");
				out.println("</body>\n");
				out.println("</html>\n");
				return null;
			} else
				return super.execute(mapping, form, request, response);
		} else
			return super.execute(mapping, form, request, response);
	}

}
