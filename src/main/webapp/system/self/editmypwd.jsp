<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- SelfAction.editmypwd: no request data; posts old (opwd) and new (pwd) password to updatemypwd. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>修改密码</title></head>
<body>
<form method="post" action="self.do?method=updatemypwd">
  <p><label>原密码 <input name="opwd" type="password"></label></p>
  <p><label>新密码 <input name="pwd" type="password"></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
