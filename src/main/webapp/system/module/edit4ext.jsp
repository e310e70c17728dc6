<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,jt.classic.system.module.IModule,jt.classic.system.module.IMenu" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ModuleAction.edit: module = IModule. Edit form plus its top menus. --%>
<% IModule m = (IModule) request.getAttribute("module"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>模块</title></head>
<body>
<% if (m == null) { %><p>模块不存在。</p><% } else { %>
<form method="post" action="module.do?method=update">
  <input type="hidden" name="mid" value="<%= h(m.id()) %>">
  <p><label>名称 <input name="mname" value="<%= h(m.iname()) %>"></label></p>
  <p><label>说明 <input name="mmemo" value="<%= h(m.imemo()) %>"></label></p>
  <p><label>地址 <input name="murl" value="<%= h(m.iurl()) %>"></label></p>
  <p><label>排序 <input name="msort" value="<%= h(m.isort()) %>"></label></p>
  <p><button type="submit">保存</button></p>
</form>
<h2>菜单</h2>
<ul>
<% List menus = m.istairmenus(); if (menus != null) for (Object o : menus) { IMenu n = (IMenu) o; %>
  <li><a href="module.do?method=editmenu&amp;id=<%= h(n.id()) %>"><%= h(n.iname()) %></a> <%= h(n.iurl()) %>
    <a href="module.do?method=addmenu&amp;id=<%= h(n.id()) %>">添加子菜单</a></li>
<% } %>
</ul>
<p><a href="module.do?method=addmenu&amp;id=0&amp;mid=<%= h(m.id()) %>">添加菜单</a> |
   <a href="module.do?method=purview&amp;id=<%= h(m.id()) %>">权限</a></p>
<% } %>
</body></html>
