<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Workflow</title></head>
<body>
<h1>Workflow</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<s:actionerror/>
<s:if test="mboName != null"><p><a href="../<s:property value='mboName.toLowerCase()'/>/view.action?id=<s:property value='mbo.getUniqueIDValue()'/>">Back to the record</a></p></s:if>
<p><a href="inbox.action?ts=0">Inbox</a></p>
</body>
</html>
