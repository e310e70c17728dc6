<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- WFlowPlotterAction.preplotter: id (flow key), type (drawing|viewing), insid and currentActId (instance view). Calls todo. --%>
<%
String url = "flowplotter.do?method=todo&id=" + java.net.URLEncoder.encode(String.valueOf(request.getAttribute("id")), "UTF-8")
    + "&type=" + java.net.URLEncoder.encode(String.valueOf(request.getAttribute("type")), "UTF-8");
if (request.getAttribute("insid") != null)
    url += "&insid=" + java.net.URLEncoder.encode(String.valueOf(request.getAttribute("insid")), "UTF-8");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程图</title></head>
<body>
<p>流程 <%= h(request.getAttribute("id")) %> (<%= h(request.getAttribute("type")) %>)
<%= request.getAttribute("insid") == null ? "" : "实例 " + h(request.getAttribute("insid")) + " 环节 " + h(request.getAttribute("currentActId")) %></p>
<p><a id="go" href="<%= h(url) %>">打开</a></p>
<script>location.replace(document.getElementById('go').href);</script>
</body></html>
