<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.role.IRole" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- RoleAction.objlist: role = IRole; lists its members ({type, id, name}) with deleteobj links. --%>
<% IRole r = (IRole) request.getAttribute("role"); Object[] objs = r == null ? null : r.iobjects(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色成员</title></head>
<body>
<% if (r == null) { %><p>角色不存在。</p><% } else { %>
<h1><%= h(r.iname()) %></h1>
<table border="1">
  <tr><th>类型</th><th>ID</th><th>名称</th><th></th></tr>
<% if (objs != null) for (Object o : objs) { Object[] m = (Object[]) o; %>
  <tr><td><%= h(m[0]) %></td><td><%= h(m[1]) %></td><td><%= h(m[2]) %></td>
      <td><a href="role.do?method=deleteobj&amp;rid=<%= h(r.id()) %>&amp;oid=<%= h(m[1]) %>&amp;otype=<%= h(m[0]) %>">移除</a></td></tr>
<% } %>
</table>
<% } %>
</body></html>
