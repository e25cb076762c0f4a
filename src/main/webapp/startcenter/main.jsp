<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Start center</title></head>
<body>
<h1>Start center</h1>
<p>Signed in as <span id="user"><s:property value="user.userId"/></span> (<s:property value="user.personId"/>), site <s:property value="user.siteId"/></p>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<ul>
	<li><a href="<s:url value='/workorder/list.action'/>">Work orders</a></li>
	<li><a href="<s:url value='/workflow/inbox.action'/>">Workflow inbox</a></li>
	<li><a href="<s:url value='/notification/main.action'/>">Notifications</a></li>
	<li><a href="<s:url value='/txntrack/list.action'/>">Offline transactions</a></li>
	<li><a href="<s:url value='/dbtrack/list.action'/>">Offline database requests</a></li>
	<li><a href="<s:url value='/admintool/savedquery.action'/>">Offline saved queries</a></li>
	<li><a href="<s:url value='/startcenter/profile.action'/>">My profile</a></li>
	<li><a href="<s:url value='/startcenter/verifyoldpwd.action'/>">Change password</a></li>
	<li><a href="<s:url value='/login/logout.action'/>">Sign out</a></li>
</ul>
</body>
</html>
