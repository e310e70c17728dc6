<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,jt.classic.system.module.IModule" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- SystemAction.index: request attribute list = the signed-in user's modules (List of IModule). --%>
<% List list = (List) request.getAttribute("list"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>模块</title></head>
<body>
<h1>模块</h1>
<ul>
<% if (list != null) for (Object o : list) { IModule m = (IModule) o; %>
  <li><a href="guide.do?method=expand&amp;id=<%= h(m.id()) %>"><%= h(m.iname()) %></a> <%= h(m.imemo()) %></li>
<% } %>
</ul>
<p><a href="system.do?method=desktop">桌面</a> | <a href="system.do?method=destroy">退出</a></p>
</body></html>
