<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.context.ISystemContext,jt.classic.system.user.IUser" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- Console home (ConsoleServlet forwards here for a signed-in administrator). --%>
<% String ctx = request.getContextPath(); IUser user = ISystemContext.getSessionUser(request); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>控制台</title></head>
<body>
<h1>控制台</h1>
<p>用户: <%= user == null ? "" : h(user.iname()) %> (<%= user == null ? "" : h(user.ilogid()) %>)
 | <a href="<%= ctx %>/system/console?method=logout">退出</a></p>
<ul>
  <li><a href="<%= ctx %>/system/system.do?method=index">模块</a></li>
  <li><a href="<%= ctx %>/system/user.do?method=list">用户</a> · <a href="<%= ctx %>/system/user.do?method=neu">新建用户</a></li>
  <li><a href="<%= ctx %>/system/group.do?method=neu&amp;pid=root">新建部门</a></li>
  <li><a href="<%= ctx %>/system/role.do?method=list">角色</a> · <a href="<%= ctx %>/system/role.do?method=neu">新建角色</a></li>
  <li><a href="<%= ctx %>/system/module.do?method=list">模块列表</a> · <a href="<%= ctx %>/system/module.do?method=neu">新建模块</a></li>
  <li><a href="<%= ctx %>/system/log.do?method=list">日志</a> · <a href="<%= ctx %>/system/annex.do?method=list">附件</a></li>
  <li><a href="<%= ctx %>/system/self.do?method=editmypwd">修改密码</a></li>
</ul>
</body></html>
