<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Assignments</title></head>
<body>
<h1>Assignments</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Assignment</th><th>Process</th><th>Assigned to</th><th>Status</th><th>Since</th></tr>
	<s:iterator value="mboList" var="a">
	<tr>
		<td><s:property value="#a.getString('DESCRIPTION')"/></td>
		<td><s:property value="#a.getString('PROCESSNAME')"/></td>
		<td><s:property value="#a.getString('ASSIGNCODE')"/></td>
		<td><s:property value="#a.getString('ASSIGNSTATUS')"/></td>
		<td><s:property value="#a.getString('STARTDATE')"/></td>
	</tr>
	</s:iterator>
</table>
<p><a href="../<s:property value='mboName.toLowerCase()'/>/view.action?id=<s:property value='id'/>">Back to the record</a></p>
</body>
</html>
