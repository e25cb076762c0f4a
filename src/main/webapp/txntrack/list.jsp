<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Offline transactions</title></head>
<body>
<h1>Offline transactions</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="get" action="list.action">
	<input type="text" name="search" value="<s:property value='search'/>">
	<label><input type="checkbox" name="includeAll" value="true" <s:if test="includeAll">checked</s:if>> All statuses</label>
	<input type="submit" value="Search">
</form>
<form method="get" action="search.action">
	Entity <input type="text" name="transaction.entityName" value="<s:property value='transaction.entityName'/>">
	User <input type="text" name="transaction.userId" value="<s:property value='transaction.userId'/>">
	Status <select name="transaction.status"><option value=""></option>
	<s:iterator value="transactionStatusList" var="st"><option <s:if test="#st == transaction.status">selected</s:if>><s:property value="#st"/></option></s:iterator></select>
	<input type="hidden" name="includeAll" value="true"> <input type="submit" value="Advanced search">
</form>
<table>
	<tr><th>Id</th><th>Entity</th><th>Entity id</th><th>Action</th><th>User</th><th>Status</th><th>Message</th></tr>
	<s:iterator value="transactions" var="t">
	<tr>
		<td><a href="view.action?id=<s:property value='#t.transactionId'/>"><s:property value="#t.transactionId"/></a></td>
		<td><s:property value="#t.entityName"/></td>
		<td><s:property value="#t.entityId"/></td>
		<td><s:property value="#t.syncAction"/></td>
		<td><s:property value="#t.userId"/></td>
		<td><s:property value="#t.status"/></td>
		<td><s:property value="#t.responseMessage"/></td>
	</tr>
	</s:iterator>
</table>
<p>Page <s:property value="pagination.currentPageNum"/> of <s:property value="pagination.totalPageNum"/> (<s:property value="pagination.total"/>)
	<s:if test="pagination.currentPageNum > 1"><a href="list.action?search=<s:property value='search'/>&amp;includeAll=<s:property value='includeAll'/>&amp;pagination.currentPageNum=<s:property value='pagination.currentPageNum - 1'/>">Previous</a></s:if>
	<s:if test="pagination.currentPageNum < pagination.totalPageNum"><a href="list.action?search=<s:property value='search'/>&amp;includeAll=<s:property value='includeAll'/>&amp;pagination.currentPageNum=<s:property value='pagination.currentPageNum + 1'/>">Next</a></s:if>
</p>
<p><a href="<s:url value='/dbtrack/list.action?ts=0'/>">Database requests</a> <a href="<s:url value='/startcenter/main.action'/>">Start center</a></p>
</body>
</html>
