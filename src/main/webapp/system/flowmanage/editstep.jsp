<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.workflow.WStep,jt.classic.system.wordbook.XWordbookMain" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- WorkflowManageAction.editstep: step = WStep. Posts WF_STEP fields (by form name) to updatestep. --%>
<% WStep s = (WStep) request.getAttribute("step"); XWordbookMain wb = XWordbookMain.getInstance(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>环节</title></head>
<body>
<% if (s == null) { %><p>环节不存在。</p><% } else { %>
<form method="post" action="flowmanage.do?method=updatestep">
  <input type="hidden" name="sid" value="<%= h(s.id()) %>">
  <p>流程: <%= s.iflow() == null ? "" : h(s.iflow().iname()) %> · 序号 <%= s.ino() %> · 键 <%= h(s.ikey()) %></p>
  <p><label>名称 <input name="iname" value="<%= h(s.iname()) %>"></label></p>
  <p><label>说明 <input name="imemo" value="<%= h(s.imemo()) %>"></label></p>
  <p><label>类型 <select name="itype"><%= options(wb.getWord("step-type"), s.itype()) %></select></label></p>
  <p><label>内部流转 <select name="iinner"><%= options(wb.getWord("inner-type"), s.inner()) %></select></label></p>
  <p><label>状态 <select name="istatus"><option value="0">有效</option><option value="-1"<%= s.istatus() == -1 ? " selected" : "" %>>无效</option></select></label></p>
  <p><label>角色ID <input name="isroleid" value="<%= h(s.iroleids()) %>"></label> <label>角色 <input name="isrolename" value="<%= h(s.irolenames()) %>"></label></p>
  <p><label>部门/用户ID <input name="isguid" value="<%= h(s.iguids()) %>"></label> <label>名称 <input name="isguname" value="<%= h(s.igunames()) %>"></label></p>
  <p><button type="submit">保存</button></p>
</form>
<% } %>
</body></html>
