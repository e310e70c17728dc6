<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,jt.classic.system.workflow.WSupport,jt.classic.system.workflow.WObject" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectAction.edit: list = support systems (WSupport), obj = WObject. Posts to update. --%>
<% List list = (List) request.getAttribute("list"); WObject obj = (WObject) request.getAttribute("obj"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>对象</title></head>
<body>
<% if (obj == null) { %><p>对象不存在。</p><% } else { %>
<form method="post" action="object.do?method=update">
  <input type="hidden" name="okey" value="<%= h(obj.ikey()) %>">
  <p>键: <%= h(obj.ikey()) %> <label>名称 <input name="oname" value="<%= h(obj.iname()) %>"></label></p>
  <p><label>事件处理类 <input name="ohandle" size="50" value="<%= h(obj.ieventhandler()) %>"></label></p>
  <p><label>支撑系统 <select name="system">
  <% if (list != null) for (Object o : list) { WSupport s = (WSupport) o;
       boolean sel = obj.isupport() != null && s.ikey().equals(obj.isupport().ikey()); %>
    <option value="<%= h(s.ikey()) %>"<%= sel ? " selected" : "" %>><%= h(s.iname()) %></option><% } %>
  </select></label></p>
  <p><label>表单 HTML<br><textarea name="ocontent" rows="15" cols="100"><%= h(obj.iview4edit()) %></textarea></label></p>
  <p><button type="submit">保存</button>
     <a href="object.do?method=neuqueryset&amp;objkey=<%= h(obj.ikey()) %>">新建查询</a></p>
</form>
<% } %>
</body></html>
