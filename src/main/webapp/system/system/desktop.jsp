<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.IApplication" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- SystemAction.desktop: no request data; shows the system-configure texts. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><%= h(IApplication.D(IApplication.TITLE)) %></title></head>
<body>
<h1><%= h(IApplication.D(IApplication.NAME)) %></h1>
<p><%= h(IApplication.D(IApplication.WELCOME)) %></p>
<p><a href="system.do?method=index">模块</a></p>
<p><small><%= h(IApplication.D(IApplication.COPYRIGHT)) %> <%= h(IApplication.D(IApplication.VERSION)) %></small></p>
</body></html>
