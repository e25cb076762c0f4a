<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>My profile</title></head>
<body>
<h1>My profile</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<table>
	<tr><th>User</th><td><s:property value="mbo.getString('USERID')"/></td></tr>
	<tr><th>Default insert site</th><td id="defsite"><s:property value="mbo.getString('DEFSITE')"/></td></tr>
</table>
<s:set var="imgs" value="mbo.getMboSet('IMGLIB')"/>
<s:if test="#imgs.count() > 0"><p><img alt="Photo" src="viewblob.action?imglibID=<s:property value="#imgs.getMbo(0).getString('IMGLIBID')"/>"></p></s:if>
<form method="post" action="addmodifyimage.action" enctype="multipart/form-data"
	onsubmit="fetch(this.action, { method: 'POST', body: new FormData(this) }).then(() => location.reload()); return false">
	<p><label>Photo <input type="file" name="photo" accept="image/*"></label> <input type="submit" value="Upload"></p>
</form>
<ul>
	<li><a href="changedefinsertsite.action?currentAction=profile.action%3Fts%3D1">Change default insert site</a></li>
	<li><a href="verifyoldpwd.action?ts=0">Change password</a></li>
	<li><a href="main.action?ts=0">Start center</a></li>
</ul>
</body>
</html>
