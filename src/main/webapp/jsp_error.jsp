<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %>
<html><body><h3>系统错误</h3><p>交易处理出错，请联系系统管理员。</p></body></html>
