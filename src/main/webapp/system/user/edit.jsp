<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.user.IUser,jt.classic.system.wordbook.XWordbookMain" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- UserAction.edit: user = IUser. Posts to update (RUN2UPDATE; gid_0 = main department, rows counted by countP). --%>
<% IUser u = (IUser) request.getAttribute("user"); XWordbookMain wb = XWordbookMain.getInstance(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>用户</title></head>
<body>
<% if (u == null) { %><p>用户不存在。</p><% } else { %>
<form method="post" action="user.do?method=update">
  <input type="hidden" name="uid" value="<%= h(u.id()) %>">
  <p><label>登录名 <input name="logid" value="<%= h(u.ilogid()) %>"></label></p>
  <p><label>姓名 <input name="uname" value="<%= h(u.iname()) %>"></label></p>
  <p><label>性别 <select name="SEX"><option value="男">男</option><option value="女"<%= "女".equals(u.isex()) ? " selected" : "" %>>女</option></select></label></p>
  <p><label>职务 <select name="job"><%= options(wb.getWord("job"), u.ijob()) %></select></label></p>
  <p><label>类型 <select name="UTYPE"><%= options(wb.getWord("user-type"), u.itype()) %></select></label></p>
  <p><label>级别 <select name="RATING"><%= options(wb.getWord("user-rating"), u.irating()) %></select></label></p>
  <p><label>状态 <select name="flag"><option value="1">启用</option><option value="-1"<%= u.iflag() == -1 ? " selected" : "" %>>停用</option></select></label></p>
  <input type="hidden" name="countP" value="0"> <input type="hidden" name="PARTTIME_0" value="0"> <input type="hidden" name="uid_0" value="<%= h(u.id()) %>">
  <p><label>部门ID <input name="gid_0" required value="<%= u.igroup() == null ? "" : h(u.igroup().id()) %>"></label> <%= u.igroup() == null ? "" : h(u.igroup().iname()) %></p>
  <p><button type="submit">保存</button>
     <a href="user.do?method=resetpwd&amp;id=<%= h(u.id()) %>">重置密码</a></p>
</form>
<% } %>
</body></html>
