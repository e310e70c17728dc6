<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- DataIndexAction.neu: pid = parent node id (-1 = top). Posts to insert (dicode is generated). --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>新建索引</title></head>
<body>
<form method="post" action="dataindex.do?method=insert">
  <input type="hidden" name="diparent" value="<%= h(request.getAttribute("pid")) %>">
  <p>上级: <%= h(request.getAttribute("pid")) %></p>
  <p><label>名称 <input name="diname"></label></p>
  <p><label>关键字 <input name="dikey"></label></p>
  <p><label>说明 <input name="didesc"></label></p>
  <p><label>排序 <input name="diorder" value="0"></label></p>
  <p><label>拼音码 <input name="dipycode"></label> <label>业务码 <input name="diywcode"></label></p>
  <p><label>有效 <select name="divalid"><option value="1">是</option><option value="0">否</option></select></label></p>
  <p><button type="submit">保存</button></p>
</form>
</body></html>
