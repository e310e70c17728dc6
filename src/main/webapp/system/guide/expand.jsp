<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="jt.classic.system.module.IMenu" %>
<%@ include file="/WEB-INF/jspf/h.jspf" %>
<%-- GuideAction.expand: script = the module's menu tree as JSON, defaultmenu = first top menu (IMenu, may be absent). --%>
<% IMenu first = (IMenu) request.getAttribute("defaultmenu"); Object script = request.getAttribute("script"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>菜单</title></head>
<body>
<div id="tree"></div>
<% if (first != null) { %><p>默认: <a href="guide.do?method=invoke&amp;id=<%= h(first.id()) %>"><%= h(first.iname()) %></a></p><% } %>
<script>
var tree = <%= script == null ? "[]" : script %>;
function draw(nodes, parent) {
  var ul = document.createElement('ul');
  nodes.forEach(function (n) {
    var li = document.createElement('li'), a = document.createElement('a');
    a.textContent = n.text;
    if (n.type === 'menu') a.href = 'guide.do?method=invoke&id=' + encodeURIComponent(n.realid);
    li.appendChild(a);
    if (n.children && n.children.length) draw(n.children, li);
    ul.appendChild(li);
  });
  parent.appendChild(ul);
}
draw(tree, document.getElementById('tree'));
</script>
</body></html>
