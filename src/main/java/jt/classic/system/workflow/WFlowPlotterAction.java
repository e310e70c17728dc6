package jt.classic.system.workflow;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.SimpleAction;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.StringTool;
import org.limp.mine.XMLTool;

public class WFlowPlotterAction
    extends SimpleAction
{

  /**
   * Read once from XSYSTEM_REALPATH; every method builds its paths under
   * realPath/XiorkFlow/processes.
   */
  private String realPath;

  public WFlowPlotterAction()
  {
    realPath = (String) XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
  }

  /**
   * Reads id, type and insid from the request; the file export and the redirect are independent,
   * because any export error is only printed and the redirect below still runs.
   */
  public void todo(ActionMapping mapping,
                   ActionForm form,
                   HttpServletRequest request,
                   HttpServletResponse response) throws Exception
  {
    CommonBean4HSQ cb = new CommonBean4HSQ(request);

    Map param = cb.getResource();

    String id = StringTool.checkString(param.get("id"));

    String type = StringTool.checkString(param.get("type"));

    String insid = StringTool.checkString(param.get("insid"));

    String currentActId = null;

    Connection conn = null;

    WFlow flow = null;

    File root = new File(realPath,
                         "XiorkFlow");

    try
    {
      SystemDataSource ds = SystemDataSource.getInstance();

      conn = ds.getConnection();

      if (!insid.equals(""))
      {

        WInstanceManager imanager = new WInstanceManager(conn);
        WInstance instance = imanager.getInstanceByID(insid);
        flow = instance.iflow();
        // The request's id is replaced by the instance's flow key, so the redirect URL names the
        // flow rather than the instance.
        id = flow.ikey();
        // The current activity is the first entry of the instance's activity list; an empty list
        // throws, the catch swallows it, and currentActId stays null.
        currentActId = ( (WActivity) instance.iactivitylist().get(0)).id();
        // Indent 0 produces XML without indentation.
        String instanceProcessXML = instance.toXML(0);

        // No separator is added, so insid 42 is written to processes/42activities.xml.
        File instanceFile = new File(new File(root,
                                              "processes"),
                                     new StringBuilder(String.valueOf(
            insid)).append("activities.xml").toString());

        XMLTool.writeXML(instanceProcessXML,
                         instanceFile,
                         XMLTool.defaultFormat("UTF-8"));

      }
      else
      {
        WorkflowManager manager = new WorkflowManager(conn);

        flow = manager.getWFlowByKey(id);

        File xmlFile = new File(new File(root,
                                         "processes"),
                                new StringBuilder(String.valueOf(
            flow.ikey())).append(".xml").toString());

        String flowxml = flow.toXML(null);

        XMLTool.writeXML(flowxml,
                         xmlFile,
                         XMLTool.defaultFormat("UTF-8"));
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
    }
    finally
    {
      SystemDataSource.closeConnection(conn);
    }

    String url = null;

    // Only "drawing" and "viewing" set a URL; drawing opens updateprocess.jsp and viewing opens
    // viewprocess.jsp, both named by the flow key or the request id.
    if (type.equals("drawing"))
    {
      url = new StringBuilder(String.valueOf(ISystemContext.getContextPath())).append(
          "/XiorkFlow/demo/updateprocess.jsp?name=").append(id).toString();
    }
    else if (type.equals("viewing"))
    {
      url = new StringBuilder(String.valueOf(ISystemContext.getContextPath())).append(
          "/XiorkFlow/demo/viewprocess.jsp?name=").append(id).toString();

      // An instance view appends both ids, e.g.
      // ...viewprocess.jsp?name=leave&insid=42&currentActId=7.
      if (!insid.equals(""))
        url = new StringBuilder(String.valueOf(url)).append("&insid=").append(
            insid).append("&currentActId=").
            append(currentActId).toString();
    }

    response.sendRedirect(url);
  }

  /**
   * Streams processes/<name>.xml as uncached text/xml, e.g. name=leave serves leave.xml; a missing
   * name becomes the literal "null" through String.valueOf.
   */
  public void getprocess(ActionMapping mapping,
                         ActionForm form,
                         HttpServletRequest request,
                         HttpServletResponse response) throws
      ServletException, IOException
  {
    String name = request.getParameter("name");

    // keep the file inside the processes directory
    name = new File(String.valueOf(name)).getName();

    File root = new File(realPath,
                         "XiorkFlow");

    File xmlFile = new File(new File(root,
                                     "processes"),
                            new StringBuilder(String.valueOf(
        name)).append(".xml").toString());

    FileInputStream input = null;

    OutputStream output = null;

    try
    {
      input = new FileInputStream(xmlFile);

      response.setContentType("text/xml");

      response.setHeader("Cache-Control",
                         "no-cache");

      // For a file stream, available() normally reports the remaining unread bytes, which here is
      // the whole file length.
      response.setContentLength(input.available());

      output = new BufferedOutputStream(response.getOutputStream());

      int count = 0;

      byte[] b = new byte[8192];

      // Copies in 8 KB chunks until read returns -1 at end of file.
      while ( (count = input.read(b)) != -1)
      {
        output.write(b,
                     0,
                     count);
      }
    }
    catch (Exception ex)
    {
      // A missing file surfaces here as FileNotFoundException from the stream constructor, so no
      // content type or body is written.
      ISystem.catchException(this,
                             ex);
    }
    finally
    {
      // Both streams are closed here; a close failure propagates as the declared IOException.
      if (input != null)
      {
        input.close();
      }

      if (output != null)
      {
        output.flush();
        output.close();
      }
    }
  }

  /**
   * Saves the posted xml as processes/<name>.xml, creating the file if needed, and answers with an
   * XML body whose Response status is 0 when writeXML reports success and 1 otherwise.
   */
  public ActionForward updateprocess(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws
      Exception
  {
    CommonBean4HSQ cbh = new CommonBean4HSQ(request);

    Map params = cbh.getResource();

    String name = StringTool.checkString(params.get("name"));

    // keep the file inside the processes directory
    name = new File(name).getName();

    String xml = StringTool.checkString(params.get("xml"));

    File root = new File(realPath,
                         "XiorkFlow");
    File xmlFile = new File(new File(root,
                                     "processes"),
                            new StringBuilder(String.valueOf(
        name)).append(".xml").toString());
    if (!xmlFile.exists())
    {
      xmlFile.createNewFile();
    }
    boolean rnt = XMLTool.writeXML(xml,
                                   xmlFile,
                                   XMLTool.defaultFormat("UTF-8"));

    if (rnt)
    {
      request.setAttribute("result",
                           "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><Response status=\"0\"/></root>");
    }
    else
    {
      request.setAttribute("result",
                           "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><Response status=\"1\"/></root>");
    }

    return mapping.findForward("xmlresult");
  }

  /**
   * <p>
   * submit data about flow drawing
   * </p>
   *
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward drawing(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception
  {
    // Synchronizes the stored flow from the posted drawing XML in one transaction: result "1"
    // after commit, or "-1" after the error is reported and the connection rolled back.
    CommonBean4HSQ cb = new CommonBean4HSQ(request);

    Map param = cb.getResource();

    String name = (String) param.get("name");

    String xml = (String) param.get("xml");

    Connection conn = null;

    try
    {
      SystemDataSource ds = SystemDataSource.getInstance();

      conn = ds.getConnection();

      WorkflowManager manager = new WorkflowManager(conn);

      manager.synFromFlowDrawing(name,
                                 xml);

      conn.commit();

      request.setAttribute("result",
                           "1");
    }
    catch (Exception ex)
    {
      request.setAttribute("result",
                           "-1");

      ISystem.catchException(request,
                             this,
                             ex);

      SystemDataSource.rollbackConnection(conn);
    }
    finally
    {
      // Runs after commit or rollback, so the connection is always released.
      SystemDataSource.closeConnection(conn);
    }

    return mapping.findForward("result");
  }

  /**
   * Echoes id and type into request attributes for the preplotter forward; insid and currentActId
   * are copied only for viewing.
   */
  public ActionForward preplotter(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws
      Exception
  {
    ActionForward forward = null;

    String id = StringTool.checkString(request.getParameter("id"));

    String type = StringTool.checkString(request.getParameter("type"));

    // An empty type defaults to viewing, so a bare request still receives the instance attributes.
    if (type.equals(""))
      type = "viewing";

    if (type.equals("viewing"))
    {
      String insid = StringTool.checkString(request.getParameter("insid"));
      String currentActId = StringTool.checkString(request.getParameter(
          "currentActId"));

      request.setAttribute("insid",insid);
      request.setAttribute("currentActId",currentActId);
    }

    request.setAttribute("id",id);
    request.setAttribute("type",type);
    forward = mapping.findForward("preplotter");

    return forward;
  }

}
