<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Report scheduled</title></head>
<body>
<h1>Report scheduled</h1>
<p class="message">The report will be e-mailed.</p>
<p><a href="<s:url action='list'><s:param name='appName' value='appName'/><s:param name='where' value='where'/></s:url>">Reports</a></p>
</body>
</html>
