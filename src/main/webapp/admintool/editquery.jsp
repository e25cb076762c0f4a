<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Offline saved query</title></head>
<body>
<h1>Saved query <s:property value="query.id"/>: <s:property value="query.description"/></h1>
<p>Online clause: <s:property value="query.onlineClause"/></p>
<form method="post" action="savequery.action">
	<input type="hidden" name="id" value="<s:property value='query.id'/>">
	<p>Offline clause<br><textarea name="query.offlineClause" rows="4" cols="60"><s:property value="query.offlineClause"/></textarea></p>
	<p><input type="checkbox" name="ready" value="Y" <s:if test="query.isOfflineReady">checked</s:if>> Offline ready
	<input type="checkbox" name="pulldown" value="Y" <s:if test="query.pulldownEnabled">checked</s:if>> Pulldown</p>
	<input type="submit" value="Save">
</form>
<p><a href="savedquery.action?ts=1">Saved queries</a></p>
</body>
</html>
