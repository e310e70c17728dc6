<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.object.IObject" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectCreatorAction.purviewset: object = IObject. PurviewAction.update replaces the document's permissions. --%>
<% IObject obj = (IObject) request.getAttribute("object"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>文档权限</title></head>
<body>
<% if (obj == null) { %><p>对象不存在。</p><% } else { %>
<h1><%= h(obj.iname()) %></h1>
<p><a href="purview.do?method=purview&amp;oid=<%= h(obj.id()) %>&amp;otype=<%= h(obj.ikey()) %>">现有权限</a></p>
<form method="post" action="purview.do?method=update">
  <input type="hidden" name="oid" value="<%= h(obj.id()) %>">
  <input type="hidden" name="oname" value="<%= h(obj.iname()) %>">
  <input type="hidden" name="otype" value="<%= h(obj.ikey()) %>">
  <input type="hidden" name="otname" value="ISYS_OBJECT">
  <input type="hidden" name="type" value="object">
  <input type="hidden" name="include" value="">
  <input type="hidden" name="inherit" value="0">
  <%-- one permission row (the update process reads the rows named by countName); ObjectManager.purview: 2 edit, 1 view. --%>
  <input type="hidden" name="countName" value="1">
  <p><label>对象类型 <select name="rtype_1"><option>role</option><option>group</option><option>user</option></select></label></p>
  <p><label>对象ID <input name="rid_1"></label> <label>名称 <input name="rname_1"></label></p>
  <p><label>权限 <select name="purview_1"><option value="2">可操作</option><option value="1">查询</option><option value="-1">禁止</option></select></label></p>
  <p><button type="submit">保存</button></p>
</form>
<% } %>
</body></html>
