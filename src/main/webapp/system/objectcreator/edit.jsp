<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map,jt.classic.system.object.IObject,jt.classic.system.workflow.WObject" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectCreatorAction neu/edit/view of a DIY object: action = neu|edit|view, readonly, querykey, wobject = WObject,
     object = IObject and objectContent = {table name: rows} (edit/view). The object's own form HTML is its view. --%>
<%
String action = String.valueOf(request.getAttribute("action"));
boolean readonly = "true".equals(request.getAttribute("readonly"));
WObject wo = (WObject) request.getAttribute("wobject");
IObject obj = (IObject) request.getAttribute("object");
Map content = (Map) request.getAttribute("objectContent");
String view = wo == null ? "" : "neu".equals(action) ? wo.iview4new() : readonly ? wo.iview4view() : wo.iview4edit();
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><%= wo == null ? "" : h(wo.iname()) %></title></head>
<body>
<h1><%= wo == null ? "" : h(wo.iname()) %><%= obj == null ? "" : " - " + h(obj.iname()) %></h1>
<form method="post" action="objectcreator.do?method=<%= "neu".equals(action) ? "save" : "update" %>">
  <input type="hidden" name="objkey" value="<%= wo == null ? "" : h(wo.ikey()) %>">
  <input type="hidden" name="querykey" value="<%= h(request.getAttribute("querykey")) %>">
  <% if (obj != null) { %><input type="hidden" name="okid" value="<%= h(obj.id()) %>"><% } %>
  <fieldset<%= readonly ? " disabled" : "" %>><%= view == null ? "" : view %></fieldset>
  <% if (!readonly) { %><p><button type="submit">保存</button></p><% } %>
</form>
<% if (content != null) { %><pre><%= h(content) %></pre><% } %>
</body></html>
