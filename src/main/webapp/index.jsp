<%-- Start page: the console signs in and links on to the program. --%>
<% response.sendRedirect(request.getContextPath() + "/system/console"); %>
