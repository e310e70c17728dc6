<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ConsoleServlet redirects here with e=matcherror when the signed-in user is no administrator. --%>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>错误</title></head>
<body>
<p><%= "matcherror".equals(request.getParameter("e")) ? "当前用户不是管理员。" : "控制台错误。" %></p>
<p><a href="<%= ctx %>/system/console?method=logout">退出</a></p>
</body></html>
