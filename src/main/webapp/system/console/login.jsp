<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Console sign-in. ConsoleServlet answers method=login with {success:true|false,msg:'…'}. --%>
<% String ctx = request.getContextPath(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>登录</title></head>
<body>
<h1>登录</h1>
<form id="login" method="post" action="<%= ctx %>/system/console?method=login">
  <p><label>登录名 <input name="logid" autofocus></label></p>
  <p><label>密码 <input name="pwd" type="password"></label></p>
  <p><button type="submit">登录</button> <span id="msg"></span></p>
</form>
<script>
document.getElementById('login').onsubmit = function (e) {
  e.preventDefault();
  fetch(this.action, {method: 'POST', body: new URLSearchParams(new FormData(this))})
    .then(function (r) { return r.text(); })
    .then(function (t) {
      if (t.indexOf('success:true') >= 0) location.href = '<%= ctx %>/system/console';
      else document.getElementById('msg').textContent = t;
    });
};
</script>
</body></html>
