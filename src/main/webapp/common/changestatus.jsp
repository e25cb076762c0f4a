<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Change status</title>
<script>
// a status that needs an e-signature asks for password and reason, checked by verifyeSig, before the change
async function change(form) {
	const esig = document.getElementById('esig');
	if (esig.hidden && form.newStatus.value) {
		const need = await (await fetch('eSigNeeded.action?newStatus=' + encodeURIComponent(form.newStatus.value))).json();
		if (need.ESIGREQUIRED) {
			esig.hidden = false;
			return;
		}
	}
	if (!esig.hidden) {
		const body = new URLSearchParams({ password: document.getElementById('password').value, reason: document.getElementById('reason').value });
		const res = await (await fetch('verifyeSig.action', { method: 'POST', body: body })).json();
		if (!res.SUCCESS) {
			document.getElementById('error').textContent = res.ERROR;
			return;
		}
	}
	form.submit();
}
</script>
</head>
<body>
<h1>Change status</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<p>Current status: <s:property value="mbo.getString('STATUS')"/></p>
<form method="post" action="dochangestatus.action" onsubmit="change(this); return false">
	<input type="hidden" name="currentAction" value="<s:property value='currentAction'/>">
	<s:iterator value="mboList" var="st">
	<p><label><input type="radio" name="newStatus" value="<s:property value="#st.getString('VALUE')"/>"> <s:property value="#st.getString('VALUE')"/> <s:property value="#st.getString('DESCRIPTION')"/></label></p>
	</s:iterator>
	<p><label>Memo <input type="text" name="memo"></label></p>
	<div id="esig" hidden>
		<p>This change needs your electronic signature.</p>
		<p><label>Password <input type="password" id="password"></label></p>
		<p><label>Reason <input type="text" id="reason"></label></p>
	</div>
	<p id="error" class="message"></p>
	<p><input type="submit" value="Change status"> <a href="<s:property value='currentAction'/>">Cancel</a></p>
</form>
</body>
</html>
