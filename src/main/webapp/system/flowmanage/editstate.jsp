<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.workflow.WFlow,jt.classic.system.workflow.WStep" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- WorkflowManageAction.editstate: flow = WFlow, step = WStep. Handler rows (WF_HANDLE, counted by countName) go to updatestate. --%>
<% WFlow f = (WFlow) request.getAttribute("flow"); WStep s = (WStep) request.getAttribute("step"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>环节处理</title></head>
<body>
<% if (f == null || s == null) { %><p>流程或环节不存在。</p><% } else { %>
<h1><%= h(f.iname()) %> / <%= h(s.iname()) %></h1>
<form method="post" action="flowmanage.do?method=updatestate">
  <input type="hidden" name="countName" value="0">
  <input type="hidden" name="S_ID_0" value="<%= h(s.id()) %>">
  <p><label>表或视图 <input name="OBJ_TABLE_0"></label> <label>项 <input name="OBJ_ITEM_0"></label>
     <label>方式 <input name="H_TYPE_0" value="0"></label></p>
  <p><button type="submit">保存</button></p>
</form>
<% } %>
</body></html>
