<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Browse</title></head>
<body>
<h1>Send a file for <s:property value="mbo.getName()"/> <s:property value="id"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="post" enctype="multipart/form-data" action="../doclinks/uploadDoclink.action">
	<input type="file" name="myFile"> <input type="submit" value="Send">
</form>
<p><a href="doclinks.action?ts=0">Attachments</a></p>
</body>
</html>
