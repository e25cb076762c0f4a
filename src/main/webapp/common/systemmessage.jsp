<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Message</title></head>
<body>
<h1>Message</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<p><s:if test="currentAction != null"><a href="<s:property value='currentAction'/>">Back</a></s:if><s:else><a href="javascript:history.back()">Back</a></s:else></p>
</body>
</html>
