<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Inbox</title></head>
<body>
<h1>Inbox</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Assignment</th><th>Process</th><th>Record</th><th>Since</th></tr>
	<s:iterator value="mboList" var="a">
	<tr>
		<td><s:property value="#a.getString('DESCRIPTION')"/></td>
		<td><s:property value="#a.getString('PROCESSNAME')"/></td>
		<td><a href="../<s:property value="#a.getString('OWNERTABLE').toLowerCase()"/>/view.action?id=<s:property value="#a.getString('OWNERID')"/>"><s:property value="#a.getString('OWNERTABLE')"/> <s:property value="#a.getString('OWNERID')"/></a></td>
		<td><s:property value="#a.getString('STARTDATE')"/></td>
	</tr>
	</s:iterator>
</table>
<p>(<s:property value="pagination.total"/>) <a href="<s:url value='/startcenter/main.action'/>">Start center</a></p>
</body>
</html>
