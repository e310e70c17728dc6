/*
 * Abstract base for Struts dispatch actions that adds a session check and helpers that persist
 * request data to registered tables. execute applies the same "self" session filter as the license
 * action, then defers to DispatchAction. Each helper finds the Table by name in
 * TableRegisterCenter, builds a SimpleBean from the request through SimpleBeanAnalyzer4HSQ, and
 * runs it through a SingleBeanProcessor on the caller's connection. The caller owns that
 * connection: the helpers never open, commit or close it.
 */
package jt.classic.system.action;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.context.ISystemContext;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.limp.basework.ProcessorException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanProcessor;
import org.limp.basework.Table;
import org.limp.basework.analyzer.SimpleBeanAnalyzer;
import org.limp.basework.analyzer.SimpleBeanAnalyzer4HSQ;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.processor.SingleBeanProcessor;
import org.limp.mine.StringTool;

public abstract class SimpleAction extends DispatchAction {

	protected String charsetName = (String) XSystemConfig.config()
			.getProperty("XSYSTEM_CHARSETNAME");

	protected String loginPage = StringTool.checkString((Object) XSystemConfig.config()
			.getProperty("XSYSTEM_LOGINPAGE"), "");

	/**
	 * Only the exact value "self" enables the session check; null or any other value goes straight
	 * to dispatch.
	 */
	protected String filter = (String) XSystemConfig.config().getProperty(
			"XSYSTEM_SESSIONFILTER");

		public ActionForward execute(ActionMapping mapping, ActionForm form,
				HttpServletRequest request, HttpServletResponse response)
				throws Exception {
			if ("self".equals(filter)) {
				// When the session is invalid, the page alerts, sets top.window.location to the
				// context path plus login page, and returns null so Struts does no forward.
				if (ISystemContext.invalidSesstion(request)) {
					String context = ISystemContext.getContextPath();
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

	/**
	 * Returns the map that doSave produces for the single bean built from the request;
	 * manualUpdate and manualDelete follow the same steps with doUpdate and doDelete.
	 */
	protected Map manualSave(String tableName, HttpServletRequest request,
			Connection conn) throws ProcessorException {
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		Table table=center.findTable(tableName);
		SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
		SimpleBean bean = sbAnalyzer.createSingleBean(table);
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		Map info = (Map) singleProcessor.doSave(bean, table);
		return info;
	}

	protected Map manualUpdate(String tableName, HttpServletRequest request,
			Connection conn) throws ProcessorException {
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		Table table=center.findTable(tableName);
		SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
		SimpleBean bean = sbAnalyzer.createSingleBean(table);
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		Map info = (Map) singleProcessor.doUpdate(bean, table);
		return info;
	}

	protected Map manualDelete(String tableName, HttpServletRequest request,
			Connection conn) throws ProcessorException {
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		Table table=center.findTable(tableName);
		SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
		SimpleBean bean = sbAnalyzer.createSingleBean(table);
		SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
		Map info = (Map) singleProcessor.doDelete(bean, table);
		return info;
	}

	/**
	 * Saves several rows of one table from a single request; counterName is handed to
	 * createMultiBean to build the row beans.
	 */
	protected List manualSaveX(String tableName, String counterName,
			HttpServletRequest request, Connection conn)
			throws ProcessorException {
		TableRegisterCenter center=TableRegisterCenter.getInstance();
		Table table=center.findTable(tableName);
		SimpleBeanAnalyzer sbAnalyzer = new SimpleBeanAnalyzer4HSQ(request);
		SimpleBean bean = sbAnalyzer.createMultiBean(table, counterName);
		List resultList=new ArrayList();
		// A null bean, or a bean without the "org.limp.basework.impl.MultiBean" resource entry,
		// yields an empty list rather than null.
		if (bean != null
				&& bean.getResource().containsKey(
						"org.limp.basework.impl.MultiBean")) {
			SimpleBeanProcessor singleProcessor = new SingleBeanProcessor(conn);
			List list = (List) bean.getResource().get(
					"org.limp.basework.impl.MultiBean");
			// Rows are saved in list order with one processor, and the result maps stay in that
			// order; if a later save throws, earlier saves have already run on conn and their fate
			// depends on the connection's commit mode.
			for(int i=0;i<list.size();i++){
				SimpleBean _sb=(SimpleBean)list.get(i);
				Map _map=(Map) singleProcessor.doSave(_sb, table);
				resultList.add(_map);
			}
			return resultList;
		}
		return resultList;
	}
}
