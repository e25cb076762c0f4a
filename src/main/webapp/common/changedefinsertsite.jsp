<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Default insert site</title></head>
<body>
<h1>Default insert site</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<p>Current insert site: <s:property value="mbo.getInsertSite()"/></p>
<form method="post" action="dochangedefinsertsite.action">
	<input type="hidden" name="currentAction" value="<s:property value='currentAction'/>">
	<s:iterator value="list" var="site">
	<p><label><input type="radio" name="newSite" value="<s:property value='#site'/>"> <s:property value="#site"/></label></p>
	</s:iterator>
	<p><input type="submit" value="Change"> <a href="<s:property value='currentAction'/>">Cancel</a></p>
</form>
</body>
</html>
