<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ModuleAction.neu: no request data; new module form. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建模块</title></head>
<body>
<form method="post" action="module.do?method=save">
  <p><label>名称 <input name="mname"></label></p>
  <p><label>说明 <input name="mmemo"></label></p>
  <p><label>地址 <input name="murl"></label></p>
  <p><label>排序 <input name="msort" value="0"></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
