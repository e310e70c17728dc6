<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,jt.classic.system.group.IGroup,jt.classic.system.user.IUser" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- GroupAction.sort: tp = group|user, group = IGroup, list = its child groups or its users. savesort takes ids and idxs as paired comma lists. --%>
<%
IGroup g = (IGroup) request.getAttribute("group");
List list = (List) request.getAttribute("list");
StringBuilder ids = new StringBuilder(), idxs = new StringBuilder();
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>排序</title></head>
<body>
<h1><%= g == null ? "" : h(g.iname()) %></h1>
<ol>
<% if (list != null) for (int i = 0; i < list.size(); i++) {
     Object o = list.get(i);
     String id = o instanceof IGroup ? ((IGroup) o).id() : ((IUser) o).id();
     String name = o instanceof IGroup ? ((IGroup) o).iname() : ((IUser) o).iname();
     ids.append(i > 0 ? "," : "").append(id); idxs.append(i > 0 ? "," : "").append(i + 1); %>
  <li><%= h(name) %> (<%= h(id) %>)</li>
<% } %>
</ol>
<form method="post" action="group.do?method=savesort">
  <input type="hidden" name="tp" value="<%= h(request.getAttribute("tp")) %>">
  <p><label>ids <input name="ids" size="60" value="<%= h(ids) %>"></label></p>
  <p><label>idxs <input name="idxs" size="60" value="<%= h(idxs) %>"></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
