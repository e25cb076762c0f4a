<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Saved queries</title></head>
<body>
<h1>Saved queries</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<p><a href="queries.action?owner=false">All</a> | <a href="queries.action?owner=true">My queries</a></p>
<table>
	<tr><th>Query</th><th>Description</th></tr>
	<s:iterator value="mboList" var="q">
	<tr>
		<td><a href="setquery.action?id=<s:property value='#q.getUniqueIDValue()'/>&amp;appAction=/workorder"><s:property value="#q.getString('CLAUSENAME')"/></a></td>
		<td><s:property value="#q.getString('DESCRIPTION')"/></td>
	</tr>
	</s:iterator>
</table>
<p><a href="list.action?ts=0">Work orders</a></p>
</body>
</html>
