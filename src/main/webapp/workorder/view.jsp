<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Work order</title></head>
<body>
<h1>Work order <span id="wonum"><s:property value="mbo.getString('WONUM')"/></span></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Description</th><td><s:property value="mbo.getString('DESCRIPTION')"/></td></tr>
	<tr><th>Status</th><td id="status"><s:property value="mbo.getString('STATUS')"/></td></tr>
	<tr><th>Site</th><td><s:property value="mbo.getString('SITEID')"/></td></tr>
	<tr><th>Location</th><td><s:property value="mbo.getString('LOCATION')"/></td></tr>
	<tr><th>Asset</th><td><s:property value="mbo.getString('ASSETNUM')"/></td></tr>
</table>
<p><a href="doclinks.action?ts=0">Attachments</a></p>
<p><a href="list.action?ts=0">Work orders</a></p>
</body>
</html>
