<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,org.jdom.Document,org.jdom.Element,org.jdom.xpath.XPath" %><%
	// 图书列表页: 列出交易应答(request的xmlDoc)中的记录
	Document doc = (Document) request.getAttribute("xmlDoc");
	List records = XPath.selectNodes(doc, "/DataPacket/Response/Data/Record");
%><html><body>
<table>
<tr><th>编号</th><th>书名</th><th>作者</th><th>价格</th></tr>
<% for (Object o : records) { Element r = (Element) o; %>
<tr><td><%= r.getChildText("bookid") %></td><td><%= r.getChildText("title") %></td><td><%= r.getChildText("author") %></td><td><%= r.getChildText("price") %></td></tr>
<% } %>
</table>
</body></html>
