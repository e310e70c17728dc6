<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.workflow.WObject" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectAction.neuqueryset: object = WObject. New object query (.queryO entry) for ObjectQueryAction.save (qkey, xmlscript;
     the script's root holds the <query>). --%>
<% WObject obj = (WObject) request.getAttribute("object"); String key = obj == null ? "" : obj.ikey(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建对象查询</title></head>
<body>
<% if (obj == null) { %><p>对象不存在。</p><% } else { %>
<h1><%= h(obj.iname()) %></h1>
<form method="post" action="objectquery.do?method=save">
  <p><label>查询键 <input name="qkey" value="<%= h(key) %>_query"></label></p>
  <p><label>定义<br><textarea name="xmlscript" rows="15" cols="100"><%= h("<queries>\n<query ID=\"" + key + "_query\">\n  <name>" + obj.iname() + "</name>\n  <object>" + key + "</object>\n</query>\n</queries>") %></textarea></label></p>
  <p><button type="submit">保存</button></p>
</form>
<% } %>
</body></html>
