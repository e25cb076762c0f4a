<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Offline saved queries</title></head>
<body>
<h1>Offline saved queries</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="get" action="savedquery.action">
	<input type="text" name="search" value="<s:property value='search'/>">
	<select name="type"><option value="0">All</option><option value="3" <s:if test="type == 3">selected</s:if>>Offline ready</option></select>
	<input type="submit" value="Search">
</form>
<table>
	<tr><th>Id</th><th>App</th><th>Query</th><th>Description</th><th>Offline ready</th><th>Pulldown</th></tr>
	<s:iterator value="queries" var="q">
	<tr>
		<td><a href="editquery.action?id=<s:property value='#q.id'/>"><s:property value="#q.id"/></a></td>
		<td><s:property value="#q.app"/></td>
		<td><s:property value="#q.clauseName"/></td>
		<td><s:property value="#q.description"/></td>
		<td><s:property value="#q.isOfflineReady ? 'Y' : 'N'"/></td>
		<td><s:property value="#q.pulldownEnabled ? 'Y' : 'N'"/>
			<a href="enablequery.action?id=<s:property value='#q.id'/>&amp;toggle=<s:property value='!#q.pulldownEnabled'/>"><s:property value="#q.pulldownEnabled ? 'Disable' : 'Enable'"/></a></td>
	</tr>
	</s:iterator>
</table>
<h2>Settings</h2>
<form method="post" action="saveconfig.action">
	<p>Query prefixes <input type="text" name="properties.queryPrefix" value="<s:property value='properties.queryPrefix'/>"></p>
	<p>Timeout <input type="text" name="properties.timeout" value="<s:property value='properties.timeout'/>"></p>
	<p>Record limit <input type="text" name="properties.recordLimit" value="<s:property value='properties.recordLimit'/>"></p>
	<p>Supported apps <input type="text" name="properties.supportedApps" value="<s:property value='properties.supportedApps'/>"></p>
	<input type="submit" value="Save">
</form>
<p><a href="<s:url value='/startcenter/main.action'/>">Start center</a></p>
</body>
</html>
