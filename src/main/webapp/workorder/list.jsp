<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Work orders</title></head>
<body>
<h1>Work orders</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="get" action="list.action">
	<input type="text" name="search" value="<s:property value='search'/>"> <input type="submit" value="Search">
	<a href="advancedsearch.action?ts=0">Advanced search</a> <a href="queries.action?ts=0">Saved queries</a>
</form>
<table>
	<tr><th>Work order</th><th>Description</th><th>Status</th><th>Site</th></tr>
	<s:iterator value="mboList" var="wo">
	<tr>
		<td><a href="view.action?id=<s:property value='#wo.getUniqueIDValue()'/>"><s:property value="#wo.getString('WONUM')"/></a></td>
		<td><s:property value="#wo.getString('DESCRIPTION')"/></td>
		<td><s:property value="#wo.getString('STATUS')"/></td>
		<td><s:property value="#wo.getString('SITEID')"/></td>
	</tr>
	</s:iterator>
</table>
<p>Page <s:property value="pagination.currentPageNum"/> of <s:property value="pagination.totalPageNum"/> (<s:property value="pagination.total"/>)
	<s:if test="pagination.currentPageNum > 1"><a href="list.action?search=<s:property value='search'/>&amp;pagination.currentPageNum=<s:property value='pagination.currentPageNum - 1'/>">Previous</a></s:if>
	<s:if test="pagination.currentPageNum < pagination.totalPageNum"><a href="list.action?search=<s:property value='search'/>&amp;pagination.currentPageNum=<s:property value='pagination.currentPageNum + 1'/>">Next</a></s:if>
</p>
<p><a href="<s:url value='/startcenter/main.action'/>">Start center</a></p>
</body>
</html>
