<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><body><p>PDF已保存：<%= request.getAttribute("pdfFileName") %></p></body></html>
