<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Offline database request</title></head>
<body>
<h1>Offline database request <s:property value="databaseRequest.databaseid"/></h1>
<table>
	<tr><th>Type</th><td><s:property value="databaseRequest.reqtype"/></td></tr>
	<tr><th>Status</th><td id="status"><s:property value="databaseRequest.status"/></td></tr>
	<tr><th>File</th><td><s:property value="databaseRequest.url"/></td></tr>
	<tr><th>Requested</th><td><s:property value="databaseRequest.reqdate"/></td></tr>
	<tr><th>Last sync</th><td><s:property value="databaseRequest.syncdate"/></td></tr>
	<tr><th>User</th><td><s:property value="databaseRequest.userid"/></td></tr>
	<tr><th>Message</th><td><s:property value="databaseRequest.message"/></td></tr>
</table>
<form method="post" action="delete.action">
	<input type="hidden" name="databaseRequest.databaseid" value="<s:property value='databaseRequest.databaseid'/>"> <input type="submit" value="Delete">
</form>
<p><a href="list.action?ts=0">Database requests</a></p>
</body>
</html>
