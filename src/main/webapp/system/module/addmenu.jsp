<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.module.IMenu" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ModuleAction.addmenu: menu = the parent IMenu (null for a top menu; then the module id comes as parameter mid). --%>
<% IMenu p = (IMenu) request.getAttribute("menu"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>添加菜单</title></head>
<body>
<p>上级: <%= p == null ? "(顶层)" : h(p.iname()) %></p>
<form method="post" action="module.do?method=savemenu">
  <input type="hidden" name="mnpid" value="<%= p == null ? "0" : h(p.id()) %>">
  <input type="hidden" name="mid" value="<%= p == null ? h(request.getParameter("mid")) : h(p.imoduleid()) %>">
  <p><label>名称 <input name="mnname"></label></p>
  <p><label>说明 <input name="mnmemo"></label></p>
  <p><label>地址 <input name="mnurl"></label></p>
  <p><label>排序 <input name="mnsort" value="0"></label></p>
  <p><label>新窗口 <select name="mnblank"><option value="0">否</option><option value="1">是</option></select></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
