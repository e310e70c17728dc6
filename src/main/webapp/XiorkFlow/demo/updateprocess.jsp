<%-- Stand-in for the outside graphical flow editor (XiorkFlow), which cannot be had: shows the named
     process's XML from <realpath>/XiorkFlow/processes/<name>.xml and lets it be edited as text. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.io.File,java.nio.file.Files" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%
String name = new File(String.valueOf(request.getParameter("name"))).getName();
File file = new File(application.getRealPath("/XiorkFlow/processes"), name + ".xml");
String xml = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
String ctx = request.getContextPath();
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程 <%= h(name) %></title></head>
<body>
<h1>流程 <%= h(name) %></h1>
<% if (!file.isFile()) { %><p>没有 <%= h(name) %>.xml。</p><% } %>
<form method="post" action="<%= ctx %>/system/flowplotter.do?method=updateprocess">
  <input type="hidden" name="name" value="<%= h(name) %>">
  <p><textarea name="xml" rows="25" cols="120"><%= h(xml) %></textarea></p>
  <p><button type="submit">保存文件</button>
     <button type="submit" formaction="<%= ctx %>/system/flowplotter.do?method=drawing">同步到流程定义</button></p>
</form>
</body></html>
