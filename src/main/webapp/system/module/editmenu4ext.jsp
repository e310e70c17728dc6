<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.module.IMenu" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ModuleAction.editmenu: menu = IMenu. Saved through savemenu (insert or update by mnid). --%>
<% IMenu n = (IMenu) request.getAttribute("menu"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单</title></head>
<body>
<% if (n == null) { %><p>菜单不存在。</p><% } else { %>
<form method="post" action="module.do?method=savemenu">
  <input type="hidden" name="mnid" value="<%= h(n.id()) %>">
  <input type="hidden" name="mnpid" value="<%= h(n.iparentid()) %>">
  <input type="hidden" name="mid" value="<%= h(n.imoduleid()) %>">
  <p><label>名称 <input name="mnname" value="<%= h(n.iname()) %>"></label></p>
  <p><label>说明 <input name="mnmemo" value="<%= h(n.imemo()) %>"></label></p>
  <p><label>地址 <input name="mnurl" value="<%= h(n.iurl()) %>"></label></p>
  <p><label>排序 <input name="mnsort" value="<%= h(n.isort()) %>"></label></p>
  <p><label>新窗口 <select name="mnblank"><option value="0">否</option><option value="1"<%= n.iblank() == 1 ? " selected" : "" %>>是</option></select></label></p>
  <p><button type="submit">保存</button>
     <a href="module.do?method=deletemenu&amp;id=<%= h(n.id()) %>">删除</a></p>
</form>
<% } %>
</body></html>
