<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,jt.classic.system.tableview.TableView,jt.classic.system.workflow.WFlow,jt.classic.system.workflow.WStep" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- WorkflowManageAction.findhandle: flow = WFlow, step = WStep; shows the step and the table views it handles. --%>
<% WFlow f = (WFlow) request.getAttribute("flow"); WStep s = (WStep) request.getAttribute("step"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>环节处理</title></head>
<body>
<% if (f == null || s == null) { %><p>流程或环节不存在。</p><% } else { %>
<h1><%= h(f.iname()) %> / <%= h(s.iname()) %></h1>
<p>角色: <%= h(s.irolenames()) %> · 部门/用户: <%= h(s.igunames()) %></p>
<% List<TableView> views = s.ihandleTableView(); %>
<p>处理的视图:<% if (views != null) for (TableView v : views) { %> <%= h(v.id()) %> <%= h(v.iname()) %>;<% } %></p>
<p><a href="flowmanage.do?method=editstate&amp;gid=<%= h(f.id()) %>&amp;sid=<%= h(s.id()) %>">编辑处理</a></p>
<% } %>
</body></html>
