<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Licence</title></head>
<body>
<h1>Licence error</h1>
<p class="error"><s:property value="#parameters.errorMsg"/></p>
<p><a href="<s:url value='/login/toLogin.action'/>">Sign in</a></p>
</body>
</html>
