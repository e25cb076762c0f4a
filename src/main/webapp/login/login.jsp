<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<s:if test="errorMsg != null"><p class="error"><s:property value="errorMsg"/></p></s:if>
<form method="post" action="<s:url value='/login/login.action'/>">
	<p><label>User name <input type="text" name="username" value="<s:property value='username'/>"></label></p>
	<p><label>Password <input type="password" name="password"></label></p>
	<p><input type="submit" value="Sign in"></p>
</form>
</body>
</html>
