<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- GroupAction.neu: pid = parent group id, list = wordbook area, gratinglist = group-rating. Posts to save. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建部门</title></head>
<body>
<form method="post" action="group.do?method=save">
  <input type="hidden" name="pid" value="<%= h(request.getAttribute("pid")) %>">
  <p>上级: <%= h(request.getAttribute("pid")) %></p>
  <p><label>名称 <input name="gname"></label></p>
  <p><label>简介 <input name="INTRO"></label></p>
  <p><label>编码 <input name="DEPTCODE"></label></p>
  <p><label>地区 <select name="AREA"><%= options(request.getAttribute("list"), "") %></select></label></p>
  <p><label>级别 <select name="RATING"><%= options(request.getAttribute("gratinglist"), "") %></select></label></p>
  <p><label>分支机构 <select name="ISBRANCH"><option value="0">否</option><option value="1">是</option></select></label></p>
  <p><label>电话 <input name="TEL"></label> <label>邮箱 <input name="EMAIL"></label></p>
  <p><label>地址 <input name="ADDDTL"></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
