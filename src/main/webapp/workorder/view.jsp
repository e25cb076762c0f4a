<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Work order</title>
<script>
// each changed field goes to the record through setValue, then the record is saved
async function edit(form) {
	for (const input of form.querySelectorAll('input[data-field]')) {
		if (input.value != input.defaultValue) {
			await fetch('setValue.action', { method: 'POST', body: new URLSearchParams({ field: input.dataset.field, value: input.value }) });
		}
	}
	form.submit();
}
</script>
</head>
<body>
<h1>Work order <span id="wonum"><s:property value="mbo.getString('WONUM')"/></span></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Description</th><td><s:property value="mbo.getString('DESCRIPTION')"/></td></tr>
	<tr><th>Status</th><td id="status"><s:property value="mbo.getString('STATUS')"/></td></tr>
	<tr><th>Site</th><td><s:property value="mbo.getString('SITEID')"/></td></tr>
	<tr><th>Location</th><td><s:property value="mbo.getString('LOCATION')"/></td></tr>
	<tr><th>Asset</th><td><s:property value="mbo.getString('ASSETNUM')"/></td></tr>
</table>
<p><a href="reports.action?ts=0">Reports</a></p>
<p><a href="../workflow/wfaction.action?ts=0">Route workflow</a> <a href="../workflow/wfassignments.action?ts=0">Assignments</a> <a href="../workflow/inbox.action?ts=0">Inbox</a></p>
<form method="post" action="save.action" onsubmit="edit(this); return false">
	<input type="hidden" name="currentAction" value="view.action?id=<s:property value='id'/>">
	<p><label>Description <input type="text" data-field="DESCRIPTION" value="<s:property value="mbo.getString('DESCRIPTION')"/>"></label></p>
	<p><label>Work type <input type="text" data-field="WORKTYPE" value="<s:property value="mbo.getString('WORKTYPE')"/>"></label></p>
	<p><input type="submit" value="Save"></p>
</form>
<s:set var="imgs" value="mbo.getMboSet('IMGLIB')"/>
<s:if test="#imgs.count() > 0"><s:iterator begin="0" end="#imgs.count() - 1" var="i">
	<img alt="<s:property value="#imgs.getMbo(#i).getString('IMAGENAME')"/>" src="viewblob.action?imglibID=<s:property value="#imgs.getMbo(#i).getString('IMGLIBID')"/>">
</s:iterator></s:if>
<p><a href="changestatus.action?currentAction=view.action%3Fid%3D<s:property value='id'/>">Change status</a>
	| <a href="sign.action?ts=0">Sign</a>
	| <a href="commlog.action?id=<s:property value='id'/>">Send message</a></p>
<p><a href="doclinks.action?ts=0">Attachments</a></p>
<p><a href="list.action?ts=0">Work orders</a></p>
</body>
</html>
