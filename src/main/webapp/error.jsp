<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="com.valbetor.jraf.util.JDomUtil,org.jdom.Document" %><%
	// 交易结果页: 把servlet放入request的xmlDoc(DataPacket)原样输出
	Document doc = (Document) request.getAttribute("xmlDoc");
	out.print(doc == null ? "<DataPacket/>" : JDomUtil.toXML(doc, "UTF-8", true));
%>
