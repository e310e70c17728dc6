<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- RoleAction.neu: no request data; new role form for save. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建角色</title></head>
<body>
<form method="post" action="role.do?method=save">
  <p><label>识别码 <input name="rkey"></label></p>
  <p><label>名称 <input name="rname"></label></p>
  <p><label>说明 <input name="rmemo"></label></p>
  <p><label>成员来源 <select name="rrv"><option value="1">指定成员</option><option value="0">按用户级别</option></select></label></p>
  <p><label>级别类型 <input name="rrvtype" value=""></label> <label>级别 <input name="rrvrating" value="0"></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
