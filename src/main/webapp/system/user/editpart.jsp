<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.user.IUser,jt.classic.system.group.IGroup" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- UserAction.editpart: user = IUser, group = IGroup. Part-time post form for updatepart
     (a new row is inserted from the form, PARTTIME=1 marks it part-time). --%>
<% IUser u = (IUser) request.getAttribute("user"); IGroup g = (IGroup) request.getAttribute("group"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>兼职</title></head>
<body>
<% if (u == null || g == null) { %><p>用户或部门不存在。</p><% } else { %>
<p><%= h(u.iname()) %> @ <%= h(g.iname()) %></p>
<form method="post" action="user.do?method=updatepart">
  <input type="hidden" name="uid" value="<%= h(u.id()) %>">
  <input type="hidden" name="gid" value="<%= h(g.id()) %>">
  <input type="hidden" name="PARTTIME" value="1">
  <p><label>职务 <input name="upj" value="<%= h(u.ijob(g)) %>"></label></p>
  <p><label>级别 <input name="upr" value="<%= u.irating(g) %>"></label></p>
  <p><label>排序 <input name="upo" value="<%= u.iorder(g) %>"></label></p>
  <p><button type="submit">保存</button>
     <a href="user.do?method=deletepart&amp;uid=<%= h(u.id()) %>&amp;gid=<%= h(g.id()) %>">删除兼职</a></p>
</form>
<% } %>
</body></html>
