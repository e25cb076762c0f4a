<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Values</title></head>
<body>
<s:set var="values" value="domainValueList"/>
<h1>Values of <s:property value="fieldName"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="get" action="domainlookup.action">
	<s:iterator value="filterList" var="f"><span class="filter"><s:property value="#f.filterDisplayName"/>: <s:property value="#f.filterValue"/></span> </s:iterator>
	<input type="hidden" name="fieldName" value="<s:property value='fieldName'/>">
	<input type="hidden" name="currentAction" value="<s:property value='currentAction'/>">
	<input type="text" name="search" value="<s:property value='search'/>"> <input type="submit" value="Search">
</form>
<table>
	<s:iterator value="#values" var="v">
	<tr>
		<td><a href="setLookUpValue.action?field=<s:property value='fieldName'/>&amp;lookupSourceField=<s:property value='lookupSourceField'/>&amp;id=<s:property value='#v.uniqueId'/>&amp;value=<s:property value='#v.lookupSourceFieldValue'/>&amp;currentAction=<s:property value='currentAction'/>"><s:property value="#v.lookupSourceFieldValue"/></a></td>
		<s:iterator value="#v.displayValues" begin="1" var="dv"><td><s:property value="#dv"/></td></s:iterator>
	</tr>
	</s:iterator>
</table>
<p>Page <s:property value="pagination.currentPageNum"/> of <s:property value="pagination.totalPageNum"/> (<s:property value="pagination.total"/>)</p>
</body>
</html>
