<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>错误</title></head>
<body><p class="error"><%= h(request.getAttribute("error")) %></p></body></html>
