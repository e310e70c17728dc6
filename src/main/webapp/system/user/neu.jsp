<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- UserAction.neu: list = wordbook job, utypelist = user-type, uratinglist = user-rating. Posts to save (RUN2SAVE);
     the main department (row 0 of ISYS_DEPT_USER) is prefilled from neu&gid=<department id>. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建用户</title></head>
<body>
<form method="post" action="user.do?method=save">
  <p><label>登录名 <input name="logid"></label></p>
  <p><label>密码 <input name="pwd" type="password"></label></p>
  <p><label>姓名 <input name="uname"></label></p>
  <p><label>性别 <select name="SEX"><option value="男">男</option><option value="女">女</option></select></label></p>
  <p><label>职务 <select name="job"><%= options(request.getAttribute("list"), "") %></select></label></p>
  <p><label>类型 <select name="UTYPE"><%= options(request.getAttribute("utypelist"), "") %></select></label></p>
  <p><label>级别 <select name="RATING"><%= options(request.getAttribute("uratinglist"), "") %></select></label></p>
  <p><label>状态 <select name="flag"><option value="1">启用</option><option value="-1">停用</option></select></label></p>
  <input type="hidden" name="countP" value="0"> <input type="hidden" name="PARTTIME_0" value="0">
  <p><label>部门ID <input name="gid_0" required value="<%= h(request.getParameter("gid")) %>"></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
