<%-- Stand-in for the outside graphical flow viewer (XiorkFlow), which cannot be had: shows the named
     process's XML from <realpath>/XiorkFlow/processes/<name>.xml and, for an instance, <insid>activities.xml. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.io.File,java.nio.file.Files" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%!
static String read(File f) throws java.io.IOException {
    return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
}
%>
<%
String name = new File(String.valueOf(request.getParameter("name"))).getName();
String insid = request.getParameter("insid");
File dir = new File(application.getRealPath("/XiorkFlow/processes"));
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程 <%= h(name) %></title></head>
<body>
<h1>流程 <%= h(name) %></h1>
<pre><%= h(read(new File(dir, name + ".xml"))) %></pre>
<% if (insid != null && !insid.equals("")) { %>
<h2>实例 <%= h(insid) %> · 当前环节 <%= h(request.getParameter("currentActId")) %></h2>
<pre><%= h(read(new File(dir, new File(insid).getName() + "activities.xml"))) %></pre>
<% } %>
</body></html>
