/*
 * Guards admin actions before handing off to SimpleAction.execute, and acts only when the
 * inherited filter field equals "self". If the session has expired, it writes a page that alerts
 * and sends the top window to the login page. If the session is live but the user is not an admin,
 * it writes a page that only alerts. In both cases the HTML goes straight to the response and the
 * method returns null, so Struts forwards nowhere; any other filter value skips both checks.
 */
package jt.classic.system.action;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.context.ISystemContext;
import jt.classic.system.user.IUser;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class AdminAction extends SimpleAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if ("self".equals(filter) && ISystemContext.invalidSesstion(request)) {
            String context = ISystemContext.getContextPath();
            String uri = context + loginPage;
            // An empty context path joined to an empty loginPage would leave the redirect target
            // as an empty string, so "/" is used instead.
            if (uri.equals("")) {
                uri = "/";
            }
            response.setContentType("text/html;charset=" + charsetName);// 告诉客户字符集编码。
            PrintWriter out = response.getWriter();
            out.println("<html>\n");
            out.println("<head>");
            out.println("<title>会话失效</title>");
            out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset="
                    + charsetName + "\">");
            out.println("</head>\n");
            out.println("<script>alert('当前会话已失效,请重新登录');</script>");
            // Setting top rather than the current window also leaves any frame the action was
            // loaded in.
            out.println("<script>top.window.location.href='" + uri + "';</script>");
            out.println("<body>\n");
            out.println("</body>\n");
            out.println("</html>\n");
            return null;
        }
        if ("self".equals(filter) && !ISystemContext.invalidSesstion(request)) {
            IUser user = ISystemContext.getSessionUser(request);
            if (!ISystemContext.isAdmin(user)) {
                String context = ISystemContext.getContextPath();
                response.setContentType("text/html;charset=" + charsetName);// 告诉客户字符集编码。
                PrintWriter out = response.getWriter();
                out.println("<html>\n");
                out.println("<head>");
                out.println("<title>权限验证</title>");
                out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset="
                        + charsetName + "\">");
                out.println("</head>\n");
                out.println("<script>alert('需要具有系统管理员权限');</script>");
                out.println("<body>\n");
                out.println("</body>\n");
                out.println("</html>\n");
                // No redirect is written here, so the user stays on the current page after the
                // alert.
                return null;
            }
        }
        return super.execute(mapping, form, request, response);
    }
}
