<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Offline database requests</title></head>
<body>
<h1>Offline database requests</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="get" action="list.action">
	<input type="text" name="search" value="<s:property value='search'/>"> <input type="submit" value="Search">
</form>
<form method="get" action="search.action">
	Type <input type="text" name="databaseRequest.reqtype" value="<s:property value='databaseRequest.reqtype'/>">
	User <input type="text" name="databaseRequest.userid" value="<s:property value='databaseRequest.userid'/>">
	Status <select name="databaseRequest.status"><option value=""></option>
	<s:iterator value="offlineDatabaseStatusList" var="st"><option <s:if test="#st == databaseRequest.status">selected</s:if>><s:property value="#st"/></option></s:iterator></select>
	<input type="submit" value="Advanced search">
</form>
<table>
	<tr><th>Id</th><th>Type</th><th>Status</th><th>Requested</th><th>Last sync</th><th>User</th><th>Position</th><th>Message</th></tr>
	<s:iterator value="databaseRequests" var="r">
	<tr>
		<td><a href="view.action?id=<s:property value='#r.databaseid'/>"><s:property value="#r.databaseid"/></a></td>
		<td><s:property value="#r.reqtype"/></td>
		<td><s:property value="#r.status"/></td>
		<td><s:property value="#r.reqdate"/></td>
		<td><s:property value="#r.syncdate"/></td>
		<td><s:property value="#r.userid"/></td>
		<td><s:property value="#r.position"/></td>
		<td><s:property value="#r.message"/></td>
	</tr>
	</s:iterator>
</table>
<p>Page <s:property value="pagination.currentPageNum"/> of <s:property value="pagination.totalPageNum"/> (<s:property value="pagination.total"/>)
	<s:if test="pagination.currentPageNum > 1"><a href="list.action?search=<s:property value='search'/>&amp;pagination.currentPageNum=<s:property value='pagination.currentPageNum - 1'/>">Previous</a></s:if>
	<s:if test="pagination.currentPageNum < pagination.totalPageNum"><a href="list.action?search=<s:property value='search'/>&amp;pagination.currentPageNum=<s:property value='pagination.currentPageNum + 1'/>">Next</a></s:if>
</p>
<p><a href="<s:url value='/txntrack/list.action?ts=0'/>">Offline transactions</a> <a href="<s:url value='/startcenter/main.action'/>">Start center</a></p>
</body>
</html>
