<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Communication log</title>
<script>
// each field goes to the communication log through setValue, then it is sent
async function send(form) {
	for (const input of form.querySelectorAll('[data-field]')) {
		await fetch('setValue.action', { method: 'POST', body: new URLSearchParams({ field: input.dataset.field, value: input.value }) });
	}
	form.submit();
}
</script>
</head>
<body>
<h1>Communication log</h1>
<form method="post" action="sendcommlog.action" onsubmit="send(this); return false">
	<input type="hidden" name="currentAction" value="view.action?id=<s:property value='id'/>">
	<p><label>To <input type="text" data-field="SENDTO"></label></p>
	<p><label>Subject <input type="text" data-field="SUBJECT"></label></p>
	<p><label>Message <textarea data-field="MESSAGE"></textarea></label></p>
	<p><input type="submit" value="Send"> <a href="view.action?id=<s:property value='id'/>">Cancel</a></p>
</form>
</body>
</html>
