<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Reports</title></head>
<body>
<h1>Reports</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Report</th><th>Description</th><th></th></tr>
	<s:iterator value="mboList" var="rpt">
	<tr>
		<td><a href="runreport.action?id=<s:property value='#rpt.getUniqueIDValue()'/>"><s:property value="#rpt.getString('REPORTNAME')"/></a></td>
		<td><s:property value="#rpt.getString('DESCRIPTION')"/></td>
		<td><a href="emailreport.action?id=<s:property value='#rpt.getUniqueIDValue()'/>">E-mail</a></td>
	</tr>
	</s:iterator>
</table>
<p><a href="view.action?ts=0">Back</a></p>
</body>
</html>
