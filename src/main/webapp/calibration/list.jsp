<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Reports</title></head>
<body>
<h1>Reports of <s:property value="appName"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<s:iterator value="reportList" var="rpt">
<form method="post" action="emailReport.action">
	<p><a href="<s:url action='runReport'><s:param name='reportName' value='#rpt.reportName'/><s:param name='appName' value='appName'/><s:param name='where' value='where'/></s:url>"><s:property value="#rpt.reportName"/></a>
		<s:property value="#rpt.description"/></p>
	<input type="hidden" name="reportName" value="<s:property value='#rpt.reportName'/>">
	<input type="hidden" name="description" value="<s:property value='#rpt.description'/>">
	<input type="hidden" name="appName" value="<s:property value='appName'/>">
	<input type="hidden" name="where" value="<s:property value='where'/>">
	<p>E-mail to <input type="text" name="email"> Subject <input type="text" name="subject"> Comment <input type="text" name="comment">
		<input type="submit" value="Send"></p>
</form>
</s:iterator>
</body>
</html>
