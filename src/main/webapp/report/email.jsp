<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>E-mail report</title></head>
<body>
<h1>E-mail report <span id="report"><s:property value="mbo.getString('REPORTNAME')"/></span></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<p><s:property value="mbo.getString('DESCRIPTION')"/></p>
<form method="post" action="doemailreport.action">
	<input type="hidden" name="id" value="<s:property value='id'/>">
	<p>To <input type="text" name="emailUsers"></p>
	<p>Subject <input type="text" name="emailSubject" value="<s:property value="mbo.getString('DESCRIPTION')"/>"></p>
	<p>Comments <textarea name="emailComments"></textarea></p>
	<p><input type="submit" value="Send"></p>
</form>
<p><a href="reports.action?ts=0">Reports</a></p>
</body>
</html>
