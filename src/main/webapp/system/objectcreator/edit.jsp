<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,java.util.Map,org.limp.basework.Column,org.limp.basework.Table,jt.classic.system.object.IObject,jt.classic.system.workflow.WObject" %>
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
<form method="post" action="objectcreator.do?method=<%= "neu".equals(action) ? "save4session" : "update" %>">
  <input type="hidden" name="objkey" value="<%= wo == null ? "" : h(wo.ikey()) %>">
  <input type="hidden" name="querykey" value="<%= h(request.getAttribute("querykey")) %>">
  <input type="hidden" name="okey" value="<%= wo == null ? "" : h(wo.ikey()) %>">
  <% if (obj != null) { %><input type="hidden" name="okid" value="<%= h(obj.id()) %>"><% } %>
  <%-- update needs the key of each single-row table's row (content rows are keyed by column name). --%>
  <% if (wo != null && content != null) for (Object t : wo.itables()) { Table table = (Table) t;
       List rows = (List) content.get(table.getName());
       if (wo.handleTable(table) == 0 && rows != null && !rows.isEmpty()) { Column pk = table.getPrimaryColumn(); %>
  <input type="hidden" name="<%= h(pk.getFormName()) %>" value="<%= h(((Map) rows.get(0)).get(pk.getName())) %>"><% } } %>
  <p><label>文档名称 <input name="oname" value="<%= obj == null ? "" : h(obj.iname()) %>"<%= readonly ? " disabled" : "" %>></label></p>
  <fieldset<%= readonly ? " disabled" : "" %>><%= view == null ? "" : view %></fieldset>
  <% if (!readonly) { %><p><button type="submit">保存</button></p><% } %>
</form>
<% if (content != null) { %><pre><%= h(content) %></pre><% } %>
</body></html>
