<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Offline transaction</title></head>
<body>
<h1>Offline transaction <s:property value="transaction.transactionId"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Entity</th><td><s:property value="transaction.entityName"/> <s:property value="transaction.entityId"/></td></tr>
	<tr><th>Transaction entity</th><td><s:property value="transaction.txEntityName"/> <s:property value="transaction.txEntityId"/></td></tr>
	<tr><th>Action</th><td><s:property value="transaction.syncAction"/></td></tr>
	<tr><th>Device time</th><td><s:property value="transaction.txTimestamp"/></td></tr>
	<tr><th>User</th><td><s:property value="transaction.userId"/></td></tr>
	<tr><th>Status</th><td id="status"><s:property value="transaction.status"/></td></tr>
	<tr><th>Memo</th><td><s:property value="transaction.memo"/></td></tr>
	<tr><th>Message</th><td id="response"><s:property value="transaction.responseMessage"/></td></tr>
</table>
<form method="post" action="changetxnstatus.action">
	<input type="hidden" name="transaction.transactionId" value="<s:property value='transaction.transactionId'/>">
	<select name="transaction.status"><s:iterator value="transactionStatusList" var="st"><option <s:if test="#st == transaction.status">selected</s:if>><s:property value="#st"/></option></s:iterator></select>
	<input type="text" name="transaction.memo" value="<s:property value='transaction.memo'/>"> <input type="submit" value="Change status">
</form>
<form method="post" action="reprocess.action">
	<input type="hidden" name="transaction.transactionId" value="<s:property value='transaction.transactionId'/>"> <input type="submit" value="Reprocess">
</form>
<form method="post" action="editreprocess.action">
	<input type="hidden" name="transaction.transactionId" value="<s:property value='transaction.transactionId'/>">
	<textarea name="transaction.txRequest" rows="6" cols="60"><s:property value="transaction.txRequest"/></textarea>
	<input type="submit" value="Edit and reprocess">
</form>
<form method="post" action="delete.action">
	<input type="hidden" name="transaction.transactionId" value="<s:property value='transaction.transactionId'/>">
	<input type="hidden" name="transaction.memo" value="<s:property value='transaction.memo'/>"> <input type="submit" value="Delete">
</form>
<p><a href="list.action?ts=0">Offline transactions</a></p>
</body>
</html>
