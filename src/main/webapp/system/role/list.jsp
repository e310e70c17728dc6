<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,java.util.Map" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- RoleAction.list: list = rows of ISYS_ROLE (Map by column name). --%>
<% List list = (List) request.getAttribute("list"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色</title></head>
<body>
<h1>角色</h1>
<table border="1">
  <tr><th>识别码</th><th>名称</th><th>说明</th><th></th></tr>
<% if (list != null) for (Object o : list) { Map r = (Map) o; %>
  <tr><td><%= h(r.get("ROLEKEY")) %></td><td><%= h(r.get("NAME")) %></td><td><%= h(r.get("MEMO")) %></td>
      <td><a href="role.do?method=edit&amp;id=<%= h(r.get("ID")) %>">编辑</a>
          <a href="role.do?method=objlist&amp;id=<%= h(r.get("ID")) %>">成员</a></td></tr>
<% } %>
</table>
<p><a href="role.do?method=neu">新建角色</a></p>
</body></html>
