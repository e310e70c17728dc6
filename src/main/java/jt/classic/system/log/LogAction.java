/*
 * Struts dispatch actions over the ISYS_LOG table. list and query turn request parameters into a
 * WHERE clause, let QueryJack run a count query and a page query, replace each row map with a
 * LogJsonBean and forward to "jsonresult" with a JSON string under the "result" attribute.
 * exportXML applies the same filters without paging and streams every matching row to the response
 * as an XML attachment, while delete and deleteAll remove rows and then commit or roll back. Each
 * method opens its own SystemDataSource connection and closes it in finally, and every quoted SQL
 * value passes through sqlValue.
 */
package jt.classic.system.log;

import com.alibaba.fastjson.JSON;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.action.AdminAction;
import jt.classic.system.database.SystemDataSource;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.Controller;
import org.limp.mine.DataTrimmer;
import org.limp.mine.DateTrimmer;
import org.limp.mine.Label;
import org.limp.mine.QueryJack;
import org.limp.mine.QueryJackFactory;
import org.limp.mine.StringTool;

public class LogAction extends AdminAction {

    // 转义SQL字符串字面量中的单引号
    private static String sqlValue(String value) {
        // Doubling each single quote keeps the value inside the surrounding '...' literal, so it's
        // becomes it''s; a null value comes back as null and is concatenated into the SQL as the
        // text null.
        return value == null ? null : value.replace("'", "''");
    }

    // 将逗号分隔的ID串转换为SQL IN列表
    private static String sqlIdList(String ids) {
        // Each comma-separated token is trimmed, unwrapped if enclosed in single quotes, then
        // emitted bare when it is an unquoted signed integer, otherwise as an escaped quoted
        // literal. Traced: " 3, 'a' ,,x" gives tokens "3", "'a'", "" and "x" and produces
        // 3,'a','x'. Only unquoted empty tokens are dropped; a quoted empty '' survives as the
        // empty literal, and a quoted number such as '7' stays a string.
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            String value = id.trim();
            // The length check stops a lone ' from counting as both opening and closing quote; it
            // is then escaped as an ordinary value and emitted as ''''.
            boolean quoted = value.length() >= 2 && value.startsWith("'") && value.endsWith("'");
            if (quoted) {
                value = value.substring(1, value.length() - 1);
            }
            if (value.isEmpty() && !quoted) {
                continue;
            }
            if (list.length() > 0) {
                list.append(",");
            }
            if (!quoted && value.matches("-?\\d+")) {
                list.append(value);
            } else {
                list.append("'").append(sqlValue(value)).append("'");
            }
        }
        // When every token was skipped, -1 keeps the IN list non-empty so the statement stays
        // valid SQL.
        return list.length() == 0 ? "-1" : list.toString();
    }

    /**
     * Serves the paged log grid filtered by a name fragment (qname) and an exact LOGID (qlogid).
     */
    public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Connection conn = null;
        CommonBean4HSQ req = new CommonBean4HSQ(request);
        Map param = req.getResource();
        // The value read here is replaced below by one computed from start and limit.
        String pageNO = StringTool.checkString(param.get("pageNO"));
        String start = StringTool.checkString(param.get("start"), "0");
        String size = StringTool.checkString(param.get("limit"), "20");

        // Page numbers are 1-based and come from integer division of the offset: start=40,
        // limit=20 gives 3, start=30, limit=20 gives 2. This runs outside the try block, so a
        // non-numeric start or limit throws NumberFormatException out of the method, and limit=0
        // throws ArithmeticException.
        pageNO = String.valueOf(Integer.parseInt(start) / Integer.parseInt(size) + 1);

        String qname = StringTool.checkString(param.get("qname"));
        String qlogid = StringTool.checkString(param.get("qlogid"));
        // The always-true 1=1 lets every filter below start with AND, whichever filters are
        // present.
        StringBuffer where = new StringBuffer(" WHERE 1=1 ");

        // Wrapping the value in % makes this a substring match on LOGNAME; only quotes are
        // escaped, so % or _ in the input still act as LIKE wildcards.
        if (!qname.equals("")) {
            where.append(" AND LOGNAME LIKE '%" + sqlValue(qname) + "%' ");
        }

        if (!qlogid.equals("")) {
            where.append(" AND LOGID = '" + sqlValue(qlogid) + "' ");
        }

        Map query = new HashMap<>();
        query.put("qname", qname);
        query.put("qlogid", qlogid);
        request.setAttribute("query", query);

        // Both statements share one WHERE text, so the total and the page rows describe the same
        // set; only the page query is ordered, newest LOGTIME first.
        String sql1 = "SELECT COUNT(ID) FROM ISYS_LOG " + where.toString();
        String sql2 = "SELECT * FROM ISYS_LOG " + where.toString() + " ORDER BY LOGTIME DESC";
        String url = request.getContextPath() + "/system/log.do?method=list";
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            // QueryJack takes its inputs as named parameters: both statements, the open
            // connection, the base link for page links, the page size from limit and the computed
            // page number; work() returns the page rows, which the loop below reads as Maps.
            QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
            plus.setParameter("PAGINATION_SQL1", sql1);
            plus.setParameter("PAGINATION_SQL2", sql2);
            plus.setParameter("DATABASE_CONNECTION", conn);
            plus.setParameter("PAGINATION_LINKSTRING", url);
            plus.setParameter("PAGINATION_COUNT", size);
            plus.setParameter("PAGINATION_PAGENO", pageNO);
            List resultList = (List) plus.work();

            // Each row Map is replaced in place by a LogJsonBean loaded from it, so the JSON below
            // is serialized from the beans, not the maps.
            for (int i = 0; i < resultList.size(); i++) {
                Map info = (Map) resultList.get(i);
                LogJsonBean bean = new LogJsonBean();
                bean.reload(info);
                resultList.set(i, bean);
            }

            Controller controller = plus.getController("form1");
            controller.setType("input");

            Label label = plus.getLabel();
            label.setType("href");
            // This array is stored under "result", but the same attribute is overwritten a few
            // lines below with the JSON string, so on success the view sees only the string.
            Object[] result = new Object[4];
            result[0] = resultList;
            result[1] = label;
            result[2] = controller;
            result[3] = pageNO;
            request.setAttribute("result", result);

            // 转化为 json 字符串
            String jsonArray = JSON.toJSONString(resultList);
            // The envelope is concatenated by hand around the serialized list, and totalCount is
            // written as a quoted string, e.g. {"totalCount":"57","logList":[...]}.
            String jsonString = "{\"totalCount\":\"" + label.totaldata() + "\",\"logList\":";
            jsonString += jsonArray;
            jsonString += "}";
            request.setAttribute("result", jsonString);
        } catch (Exception ex) {
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }

    /**
     * Same paging flow as list, with filters for user name fragment, exact login id, type,
     * operation, IP and a LOGTIME range.
     */
    public ActionForward query(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Connection conn = null;
        CommonBean4HSQ req = new CommonBean4HSQ(request);
        Map param = req.getResource();
        String pageNO = StringTool.checkString(param.get("pageNO"));
        String start = StringTool.checkString(param.get("start"), "0");
        String size = StringTool.checkString(param.get("limit"), "20");
        
        String userName = StringTool.checkString(param.get("userName"));
        String userId = StringTool.checkString(param.get("userId"));
        String startTime = StringTool.checkString(param.get("startTime"));
        String endTime = StringTool.checkString(param.get("endTime"));
        String type = StringTool.checkString(param.get("type"));
        String oper = StringTool.checkString(param.get("oper"));
        String ip = StringTool.checkString(param.get("ip"));
        
        // Same 1-based derivation as in list: start=0, limit=20 gives page 1.
        pageNO = String.valueOf(Integer.parseInt(start) / Integer.parseInt(size) + 1);
        StringBuffer where = new StringBuffer(" WHERE 1=1 ");

        if (!"".equals(userName)) {
            where.append(" AND LOGNAME LIKE '%" + sqlValue(userName) + "%' ");
        }
        if (!"".equals(userId)) {
            where.append(" AND LOGID = '" + sqlValue(userId) + "' ");
        }
        if (!"".equals(type)) {
            where.append(" AND LOGTYPE = '" + sqlValue(type) + "' ");
        }
        if (!"".equals(oper)) {
            where.append(" AND LOGOPER = '" + sqlValue(oper) + "' ");
        }
        if (!"".equals(ip)) {
            where.append(" AND LOGIP = '" + sqlValue(ip) + "' ");
        }
        // LOGTIME is compared as text. The end date gets 235959 appended to reach the last second
        // of that day; the start bound has no suffix, but a string D sorts below D000000 and below
        // every longer string beginning with D, so the whole start day is still included.
        if (!"".equals(startTime) && !"".equals(endTime)) {
            where.append(" AND LOGTIME BETWEEN '" + sqlValue(DateTrimmer.formatDateForVarchar(startTime)) + "' AND '" + sqlValue(DateTrimmer.formatDateForVarchar(endTime) + "235959") + "' ");
        }
        else if (!"".equals(startTime) && "".equals(endTime)) {
            where.append(" AND LOGTIME >= '" + sqlValue(DateTrimmer.formatDateForVarchar(startTime)) + "'");
        }
        else if ("".equals(startTime) && !"".equals(endTime)) {
            where.append(" AND LOGTIME <= '" + sqlValue(DateTrimmer.formatDateForVarchar(endTime) + "235959") + "'");
        }

        Map query = new HashMap<>();
        query.put("userName", userName);
        query.put("userId", userId);
        query.put("type", type);
        query.put("oper", oper);
        query.put("ip", ip);
        query.put("startTime", startTime);
        query.put("endTime", endTime);
        request.setAttribute("query", query);

        String sql1 = "SELECT COUNT(ID) FROM ISYS_LOG " + where.toString();
        String sql2 = "SELECT * FROM ISYS_LOG " + where.toString() + " ORDER BY LOGTIME DESC";
        String url = request.getContextPath() + "/system/log.do?method=list";
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            QueryJack plus = QueryJackFactory.getInstance().createQueryJack(false);
            plus.setParameter("PAGINATION_SQL1", sql1);
            plus.setParameter("PAGINATION_SQL2", sql2);
            plus.setParameter("DATABASE_CONNECTION", conn);
            plus.setParameter("PAGINATION_LINKSTRING", url);
            plus.setParameter("PAGINATION_COUNT", size);
            plus.setParameter("PAGINATION_PAGENO", pageNO);
            List resultList = (List) plus.work();

            for (int i = 0; i < resultList.size(); i++) {
                Map info = (Map) resultList.get(i);
                LogJsonBean bean = new LogJsonBean();
                bean.reload(info);
                resultList.set(i, bean);
            }

            Controller controller = plus.getController("form1");
            controller.setType("input");

            Label label = plus.getLabel();
            label.setType("href");
            Object[] result = new Object[4];
            result[0] = resultList;
            result[1] = label;
            result[2] = controller;
            result[3] = pageNO;
            request.setAttribute("result", result);
            
            // 转化为 json 字符串
            String jsonArray = JSON.toJSONString(resultList);
            String jsonString = "{\"totalCount\":\"" + label.totaldata() + "\",\"logList\":";
            jsonString += jsonArray;
            jsonString += "}";
            request.setAttribute("result", jsonString);
        } catch (Exception ex) {
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }

    // 输出到XML文件
    public void exportXML(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Writes the response itself and returns no forward; no paging parameters are read and
        // every matching row is exported.
        Connection conn = null;
        CommonBean4HSQ req = new CommonBean4HSQ(request);
        Map param = req.getResource();
        
        String userName = StringTool.checkString(param.get("userName"));
        String userId = StringTool.checkString(param.get("userId"));
        String startTime = StringTool.checkString(param.get("startTime"));
        String endTime = StringTool.checkString(param.get("endTime"));
        String type = StringTool.checkString(param.get("type"));
        String oper = StringTool.checkString(param.get("oper"));
        String ip = StringTool.checkString(param.get("ip"));
        
        StringBuffer where = new StringBuffer(" WHERE 1=1 ");

        if (!"".equals(userName)) {
            where.append(" AND LOGNAME LIKE '%" + sqlValue(userName) + "%' ");
        }
        if (!"".equals(userId)) {
            where.append(" AND LOGID = '" + sqlValue(userId) + "' ");
        }
        if (!"".equals(type)) {
            where.append(" AND LOGTYPE = '" + sqlValue(type) + "' ");
        }
        if (!"".equals(oper)) {
            where.append(" AND LOGOPER = '" + sqlValue(oper) + "' ");
        }
        if (!"".equals(ip)) {
            where.append(" AND LOGIP = '" + sqlValue(ip) + "' ");
        }
        if (!"".equals(startTime) && !"".equals(endTime)) {
            where.append(" AND LOGTIME BETWEEN '" + sqlValue(DateTrimmer.formatDateForVarchar(startTime)) + "' AND '" + sqlValue(DateTrimmer.formatDateForVarchar(endTime) + "235959") + "' ");
        }
        else if (!"".equals(startTime) && "".equals(endTime)) {
            where.append(" AND LOGTIME >= '" + sqlValue(DateTrimmer.formatDateForVarchar(startTime)) + "'");
        }
        else if ("".equals(startTime) && !"".equals(endTime)) {
            where.append(" AND LOGTIME <= '" + sqlValue(DateTrimmer.formatDateForVarchar(endTime) + "235959") + "'");
        }

        String sql2 = "SELECT * FROM ISYS_LOG " + where.toString() + " ORDER BY LOGTIME DESC";
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            
            DataTrimmer trimmer = new DataTrimmer(conn);
            
            // The rows come back as Maps keyed by upper-case column names, which the element loop
            // reads.
            List resultList = (List) trimmer.searchMultiData(sql2);
            
            // 写XML文件
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding("utf-8");
            Element logsElement = document.addElement("logs");
            
            // Each row becomes one log element with ten children in fixed order. LOGIP, LOGMAC and
            // LOGHOSTNAME go through checkString, matching LogManager, which stores those columns
            // only when a value was given; the other columns are cast straight to String.
            for (int i = 0; i < resultList.size(); i++) {
                Map info = (Map) resultList.get(i);
                Element logElement = logsElement.addElement("log");
                Element idElement = logElement.addElement("ID");
                idElement.setText((String)info.get("ID"));
                Element logNameElement = logElement.addElement("LOGNAME");
                logNameElement.setText((String)info.get("LOGNAME"));
                Element logIdElement = logElement.addElement("LOGID");
                logIdElement.setText((String)info.get("LOGID"));
                Element logTypeElement = logElement.addElement("LOGTYPE");
                logTypeElement.setText((String)info.get("LOGTYPE"));
                Element logTimeElement = logElement.addElement("LOGTIME");
                logTimeElement.setText((String)info.get("LOGTIME"));
                Element logIpElement = logElement.addElement("LOGIP");
                logIpElement.setText(StringTool.checkString(info.get("LOGIP")));
                Element logMacElement = logElement.addElement("LOGMAC");
                logMacElement.setText(StringTool.checkString(info.get("LOGMAC")));
                Element logHostNameElement = logElement.addElement("LOGHOSTNAME");
                logHostNameElement.setText(StringTool.checkString(info.get("LOGHOSTNAME")));
                Element logMemoNameElement = logElement.addElement("LOGMEMO");
                logMemoNameElement.setText((String)info.get("LOGMEMO"));
                Element logOperElement = logElement.addElement("LOGOPER");
                logOperElement.setText((String)info.get("LOGOPER"));
            }
            
            OutputFormat format = OutputFormat.createPrettyPrint();  
            format.setEncoding("UTF-8");  
   
            // 获取response的输出流
            OutputStream output = response.getOutputStream();
              
            // 创建org.dom4j.io中的XMLWriter对象
            XMLWriter xmlWriter = new XMLWriter(output, format);  
              
            // 构造下载文件名
            String head = "attachment; filename=" + URLEncoder.encode(DateTrimmer.getYMDHMS() + ".xml", "UTF-8");
            // The download name is the current timestamp plus .xml, URL-encoded; the headers are
            // set before xmlWriter.write so they go out ahead of the body.
            response.setHeader("Content-Disposition", head);
            response.setContentType("application/xml");  
              
            // 将XML文档写出到response的输出流中
            xmlWriter.write(document);
            output.flush();
            output.close();
        } catch (Exception ex) {
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }
    }

    /**
     * Deletes by LOGTIME range when stime or etime is given, and by the ids list only when both
     * are empty.
     */
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Connection conn = null;
        ActionForward forward = null;

        String ids = StringTool.checkString(request.getParameter("ids"));
        // An empty ids becomes -1, so with no time bounds the statement is DELETE FROM ISYS_LOG
        // WHERE ID IN (-1) rather than an unfiltered delete.
        if (ids.equals("")) {
            ids = "-1";
        }
        StringTool.checkString(request.getParameter("pageNO"));

        String stime = StringTool.checkString(request.getParameter("stime"));
        String etime = StringTool.checkString(request.getParameter("etime"));
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            String sql = "DELETE FROM ISYS_LOG";
            // Four cases: only stime gives LOGTIME >= start, only etime gives LOGTIME <= end, both
            // give the closed range, and neither falls through to the id list.
            if (!stime.equals("") && etime.equals("")) {
                // Here the start date is padded with 000000 to the first second of the day, and
                // the end date with 235959 to its last second.
                stime = DateTrimmer.formatDateForVarchar(stime) + "000000";
                sql += " WHERE LOGTIME >= '" + sqlValue(stime) + "'";
            } else if (stime.equals("") && !etime.equals("")) {
                etime = DateTrimmer.formatDateForVarchar(etime) + "235959";
                sql += " WHERE LOGTIME <= '" + sqlValue(etime) + "'";
            } else if (!stime.equals("") && !etime.equals("")) {
                stime = DateTrimmer.formatDateForVarchar(stime) + "000000";
                etime = DateTrimmer.formatDateForVarchar(etime) + "235959";
                sql += " WHERE LOGTIME >= '" + sqlValue(stime) + "' AND  LOGTIME <= '" + sqlValue(etime) + "'";
            } else {
                sql = sql + " WHERE ID IN (" + sqlIdList(ids) + ")";
            }
            DataTrimmer trimmer = new DataTrimmer(conn);
            trimmer.execute(sql);
            // The delete is committed explicitly; an exception skips the commit and the catch
            // block rolls the connection back.
            conn.commit();
            request.setAttribute("result", "{success: true}");
        } catch (Exception ex) {
            // The failure payload is set first so the jsonresult forward carries it, then the
            // uncommitted delete is rolled back.
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }

    /**
     * Removes every ISYS_LOG row with no filter, using the same commit, rollback and close pattern
     * as delete.
     */
    public ActionForward deleteAll(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Connection conn = null;
        try {
            SystemDataSource ds = SystemDataSource.getInstance();
            conn = ds.getConnection();
            String sql = "DELETE FROM ISYS_LOG";
            DataTrimmer trimmer = new DataTrimmer(conn);
            trimmer.execute(sql);
            conn.commit();
            request.setAttribute("result", "{success: true}");
        } catch (Exception ex) {
            request.setAttribute("result", "{success: false, errCode: '-1'}");
            SystemDataSource.rollbackConnection(conn);
            ISystem.catchException(request, this, ex);
        } finally {
            SystemDataSource.closeConnection(conn);
        }
        return mapping.findForward("jsonresult");
    }

}
