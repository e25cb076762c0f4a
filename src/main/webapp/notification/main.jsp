<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Notifications</title></head>
<body>
<h1>Notifications</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<ul>
<s:iterator value="notifications" var="n">
	<li id="n<s:property value="#n.id"/>" class="<s:property value="#n.read ? 'read' : 'unread'"/>"><b><s:property value="#n.alert"/></b> <s:property value="#n.details"/>
		(<s:property value="#n.sentby"/>)
		<s:if test="#n.read">read by <s:property value="#n.readby"/></s:if>
		<s:else><a href="<s:url value='/notification/markread.action'><s:param name="id" value="#n.id"/></s:url>">Mark read</a></s:else></li>
</s:iterator>
</ul>
<p><a href="<s:url value='/startcenter/main.action'/>">Start center</a></p>
</body>
</html>
