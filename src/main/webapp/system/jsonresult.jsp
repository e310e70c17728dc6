<%@ page contentType="application/json; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<% Object result = request.getAttribute("result"); if (result != null) out.print(result); %>
