<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>GL account</title></head>
<body>
<h1>GL account <s:property value="glAccountTemplate"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<p><s:iterator value="topGLConfigures" var="c" status="st"><a href="glalookup.action?glOrder=<s:property value='#st.index'/>&amp;glaccount=<s:property value='glaccount'/>&amp;currentGL=<s:property value='glaccount'/>&amp;currentAction=<s:property value='currentAction'/>"><s:property value="#c.getString('DISPLAYNAME')"/> <s:property value="#c.getString('GROUPNAME')"/></a> </s:iterator></p>
<form method="get" action="glalookup.action">
	<input type="hidden" name="glOrder" value="<s:property value='glOrder'/>"><input type="hidden" name="currentGL" value="<s:property value='currentGL'/>">
	<input type="hidden" name="glaccount" value="<s:property value='glaccount'/>"><input type="hidden" name="currentAction" value="<s:property value='currentAction'/>">
	<input type="text" name="search" value="<s:property value='search'/>"> <input type="submit" value="Search">
</form>
<table>
	<s:iterator value="glComponents" var="g"><tr><td class="comp"><s:property value="#g.getString('COMPVALUE')"/></td><td><s:property value="#g.getString('COMPTEXT')"/></td></tr></s:iterator>
</table>
<form method="get" action="setLookUpValue.action">
	<input type="hidden" name="field" value="GLACCOUNT"><input type="hidden" name="currentAction" value="<s:property value='currentAction'/>">
	<input type="text" name="value" value="<s:property value='glaccount'/>"> <input type="submit" value="Set">
</form>
</body>
</html>
