<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Change password</title></head>
<body>
<h1>Change password</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="post" action="changepwd.action">
	<p><label>Current password <input type="password" name="password"></label></p>
	<p><input type="submit" value="Next"> <a href="cancelchangepwd.action?ts=0">Cancel</a></p>
</form>
</body>
</html>
