<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.object.IObject" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectCreatorAction.load4json: object = IObject; shows its data (content = {table name: rows}). --%>
<% IObject obj = (IObject) request.getAttribute("object"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>对象数据</title></head>
<body>
<% if (obj == null) { %><p>对象不存在。</p><% } else { %>
<dl>
  <dt>ID</dt><dd><%= h(obj.id()) %></dd>
  <dt>键</dt><dd><%= h(obj.ikey()) %></dd>
  <dt>名称</dt><dd><%= h(obj.iname()) %></dd>
  <dt>创建</dt><dd><%= h(obj.icreatorname()) %> <%= h(obj.icreatetime()) %></dd>
  <dt>更新</dt><dd><%= h(obj.iupdatetime()) %></dd>
</dl>
<pre><%= h(obj.icontent()) %></pre>
<% } %>
</body></html>
