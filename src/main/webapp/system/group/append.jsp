<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.group.IGroup" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- GroupAction.append: parent = IGroup (null if unknown), list = wordbook area, gratinglist = group-rating. Posts to save. --%>
<% IGroup p = (IGroup) request.getAttribute("parent"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>添加下级部门</title></head>
<body>
<% if (p == null) { %><p>上级部门不存在。</p><% } else { %>
<p>上级: <%= h(p.iname()) %> (<%= h(p.inumber()) %>)</p>
<form method="post" action="group.do?method=save">
  <input type="hidden" name="pid" value="<%= h(p.id()) %>">
  <p><label>名称 <input name="gname"></label></p>
  <p><label>简介 <input name="INTRO"></label></p>
  <p><label>编码 <input name="DEPTCODE"></label></p>
  <p><label>地区 <select name="AREA"><%= options(request.getAttribute("list"), p.iarea()) %></select></label></p>
  <p><label>级别 <select name="RATING"><%= options(request.getAttribute("gratinglist"), "") %></select></label></p>
  <p><label>分支机构 <select name="ISBRANCH"><option value="0">否</option><option value="1">是</option></select></label></p>
  <p><button type="submit">保存</button></p>
</form>
<% } %>
</body></html>
