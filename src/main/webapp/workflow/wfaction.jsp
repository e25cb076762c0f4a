<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Route workflow</title></head>
<body>
<h1>Route workflow</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="post" action="<s:if test='#session.WFACTIONS != null'>inputassignment</s:if><s:else>completeassignment</s:else>.action">
	<s:iterator value="mboList" var="act" status="st">
	<p><label><input type="radio" name="newStatus" value="<s:property value="#act.getString('ACTIONID')"/>"<s:if test="#st.first"> checked</s:if>> <s:property value="#act.getString('INSTRUCTION')"/></label></p>
	</s:iterator>
	<p>Memo <input type="text" name="memo"></p>
	<input type="submit" value="OK">
</form>
</body>
</html>
