<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><body>
<form method="post" action="<%= request.getContextPath() %>/app/httpprocesserservlet">
	<input type="hidden" name="sysName" value="demo"/><input type="hidden" name="oprID" value="user"/>
	<input type="hidden" name="actions" value="login"/>
	用户 <input name="usercode"/> 密码 <input type="password" name="jraf_password"/> <input type="submit" value="登录"/>
</form>
</body></html>
