<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.valbetor.jraf.security.UserAuthenticator" %>
<html><head><meta name="csrftoken" content="<%= session.getAttribute("csrftoken") %>"/></head><body>
<% UserAuthenticator ua = UserAuthenticator.currentAuthenticator(); %>
<p>欢迎, <%= ua == null ? "" : ua.getUser().getUserName() %></p>
</body></html>
