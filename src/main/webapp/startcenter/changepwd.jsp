<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Change password</title>
<script>
// each field goes to the password record through setValue, then the change runs
async function change(form) {
	for (const input of form.querySelectorAll('input[data-field]')) {
		await fetch('setValue.action', { method: 'POST', body: new URLSearchParams({ field: input.dataset.field, value: input.value }) });
	}
	form.submit();
}
</script>
</head>
<body>
<h1>Change password</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="post" action="dochangepwd.action" onsubmit="change(this); return false">
	<p><label>New password <input type="password" data-field="PASSWORD"></label></p>
	<p><label>Confirm new password <input type="password" data-field="PASSWORDCHECK"></label></p>
	<p><input type="submit" value="Change password"> <a href="cancelchangepwd.action?ts=0">Cancel</a></p>
</form>
</body>
</html>
