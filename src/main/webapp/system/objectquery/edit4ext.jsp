<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.objectquery.ObjectQuery" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- ObjectQueryAction.edit: query = ObjectQuery (null if the key is unknown). update replaces it (qkey, qkey1, xmlscript;
     the script's root holds the new <query>). --%>
<% ObjectQuery q = (ObjectQuery) request.getAttribute("query"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>对象查询</title></head>
<body>
<% if (q == null) { %><p>查询不存在。</p><% } else { %>
<h1><%= h(q.iname()) %></h1>
<p>键: <%= h(q.id()) %> · 对象: <%= q.iobject() == null ? "" : h(q.iobject().ikey()) %> · <%= h(q.idesc()) %></p>
<form method="post" action="objectquery.do?method=update">
  <input type="hidden" name="qkey" value="<%= h(q.id()) %>">
  <p><label>新键 <input name="qkey1" value="<%= h(q.id()) %>"></label></p>
  <p><label>定义<br><textarea name="xmlscript" rows="15" cols="100"></textarea></label></p>
  <p><button type="submit">保存</button></p>
</form>
<% } %>
</body></html>
