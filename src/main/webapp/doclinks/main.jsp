<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Attachments</title></head>
<body>
<h1>Attachments of <s:property value="mbo.getName()"/> <s:property value="id"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>Document</th><th>Description</th><th>Type</th><th></th></tr>
	<s:iterator value="convertedMboList" var="d">
	<tr>
		<td><a class="doc" href="<s:property value='#d.weburl'/>"><s:property value="#d.docinfoMbo.getString('DOCUMENT')"/></a></td>
		<td><s:property value="#d.docinfoMbo.getString('DESCRIPTION')"/></td>
		<td><s:property value="#d.docinfoMbo.getString('DOCTYPE')"/></td>
		<td><a href="../doclinks/deleteattachment.action?uniqueId=<s:property value='#d.docinfoMbo.getUniqueIDValue()'/>&amp;currentAction=<s:url action='doclinks'/>">Delete</a></td>
	</tr>
	</s:iterator>
</table>
<form method="post" enctype="multipart/form-data" action="../doclinks/doUploadJSon.action?ownerId=<s:property value='id'/>&amp;ownerTable=<s:property value='mbo.getName()'/>">
	<input type="file" name="myFile">
	<select name="docType"><s:iterator value="list" var="t"><option><s:property value="#t"/></option></s:iterator></select>
	<input type="text" name="docInfo.description" placeholder="Description">
	<input type="submit" value="Upload">
</form>
<p><a href="<s:property value='ezPhotoURL'/>">Take a photo</a> | <a href="browser.action?ts=0">Browse</a> | <a href="view.action?ts=0">Back</a></p>
</body>
</html>
