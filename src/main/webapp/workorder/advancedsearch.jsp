<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Advanced search</title>
<script>
// each field goes to the search record through setQbeValue, then the search runs
async function search(form) {
	for (const input of form.querySelectorAll('input[data-field]')) {
		await fetch('setQbeValue.action?field=' + input.dataset.field + '&value=' + encodeURIComponent(input.value));
	}
	form.submit();
	return false;
}
</script>
</head>
<body>
<h1>Advanced search</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<form method="post" action="advancedsearch.action" onsubmit="search(this); return false">
	<p><label>Work order <input type="text" data-field="WONUM"></label></p>
	<p><label>Description <input type="text" data-field="DESCRIPTION"></label></p>
	<p><label>Status <input type="text" data-field="STATUS"></label></p>
	<p><label>Site <input type="text" data-field="SITEID"></label></p>
	<p><input type="submit" value="Search"> <a href="clearadvancedsearch.action?ts=0">Clear</a></p>
</form>
</body>
</html>
