<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.module.IModule" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ModuleAction.purview: module = IModule. Grants one role/group/user a permission on it (PurviewAction.remix). --%>
<% IModule m = (IModule) request.getAttribute("module"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>模块权限</title></head>
<body>
<% if (m == null) { %><p>模块不存在。</p><% } else { %>
<h1><%= h(m.iname()) %></h1>
<p><a href="purview.do?method=purview&amp;oid=<%= h(m.id()) %>&amp;otype=module">现有权限</a></p>
<form method="post" action="purview.do?method=remix">
  <input type="hidden" name="pid" value="0">
  <input type="hidden" name="oid" value="<%= h(m.id()) %>">
  <input type="hidden" name="oname" value="<%= h(m.iname()) %>">
  <input type="hidden" name="otype" value="module">
  <input type="hidden" name="otname" value="ISYS_MODULE">
  <input type="hidden" name="inherit" value="0">
  <p><label>对象类型 <select name="rtype"><option>role</option><option>group</option><option>user</option></select></label></p>
  <p><label>对象ID <input name="rid"></label> <label>名称 <input name="rname"></label></p>
  <p><label>权限 <select name="purview"><option value="1">修改</option><option value="0">只读</option><option value="-1">隐藏</option></select></label></p>
  <p><button type="submit">授权</button></p>
</form>
<% } %>
</body></html>
