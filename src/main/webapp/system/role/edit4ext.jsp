<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.role.IRole" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- RoleAction.edit: role = IRole. update deletes the role's member rows and re-inserts the rows
     counted by countO (suffixes _0, _1 …; each member is {type, id, name}). --%>
<% IRole r = (IRole) request.getAttribute("role"); Object[] objs = r == null ? null : r.iobjects(); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>角色</title></head>
<body>
<% if (r == null) { %><p>角色不存在。</p><% } else { %>
<form method="post" action="role.do?method=update">
  <input type="hidden" name="rid" value="<%= h(r.id()) %>">
  <p><label>识别码 <input name="rkey" value="<%= h(r.ikey()) %>"></label></p>
  <p><label>名称 <input name="rname" value="<%= h(r.iname()) %>"></label></p>
  <p><label>说明 <input name="rmemo" value="<%= h(r.imemo()) %>"></label></p>
  <p><label>成员来源 <select name="rrv"><option value="1">指定成员</option><option value="0"<%= r.ireal() ? "" : " selected" %>>按用户级别</option></select></label></p>
  <p><label>级别类型 <input name="rrvtype" value="<%= h(r.irvtype()) %>"></label> <label>级别 <input name="rrvrating" value="<%= r.irvrating() %>"></label></p>
  <% StringBuilder count = new StringBuilder();
     if (objs != null) for (int i = 0; i < objs.length; i++) { Object[] m = (Object[]) objs[i]; count.append(i > 0 ? "," : "").append(i); %>
  <p>成员 <%= i %>:
     <input type="hidden" name="rid_<%= i %>" value="<%= h(r.id()) %>">
     <input name="otype_<%= i %>" value="<%= h(m[0]) %>"> <input name="oid_<%= i %>" value="<%= h(m[1]) %>"> <input name="oname_<%= i %>" value="<%= h(m[2]) %>"></p>
  <% } %>
  <input type="hidden" name="countO" value="<%= count %>">
  <p><button type="submit">保存</button> <a href="role.do?method=delete&amp;rid=<%= h(r.id()) %>">删除角色</a></p>
</form>
<% } %>
</body></html>
