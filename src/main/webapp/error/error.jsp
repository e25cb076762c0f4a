<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<p class="error"><s:property value="msg"/></p>
<s:set var="m" value="message"/><s:if test="#m != null"><p class="message"><s:property value="#m.message"/></p></s:if>
<s:actionerror/>
<p><a href="<s:url value='/login/toLogin.action'/>">Sign in</a></p>
</body>
</html>
