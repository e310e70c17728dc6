<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,jt.classic.system.workflow.WSupport" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectAction.neu: list = support systems (List of WSupport). ocontent = the form HTML whose fields become the object's tables. --%>
<% List list = (List) request.getAttribute("list"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建对象</title></head>
<body>
<form method="post" action="object.do?method=save">
  <p><label>键 <input name="okey"></label> <label>名称 <input name="oname"></label></p>
  <p><label>事件处理类 <input name="ohandle" size="50"></label></p>
  <p><label>支撑系统 <select name="system">
  <% if (list != null) for (Object o : list) { WSupport s = (WSupport) o; %><option value="<%= h(s.ikey()) %>"><%= h(s.iname()) %></option><% } %>
  </select></label></p>
  <p><label>表单 HTML<br><textarea name="ocontent" rows="15" cols="100"></textarea></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
