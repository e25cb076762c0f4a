<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Drill down</title></head>
<body>
<h1><s:property value="mbo.getString('LOCATION')"/><s:property value="mbo.getString('ASSETNUM')"/><s:property value="mbo.getString('CLASSSTRUCTUREID')"/></h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<s:if test="drilldownType == 'ASSETDRILLDOWN'"><p><a class="up" href="${requestScope['struts.actionMapping'].name}.action?drilldownType=ASSET&amp;id=<s:property value='parentMboId'/>">Up</a></p></s:if>
<s:else><p><a class="up" href="${requestScope['struts.actionMapping'].name}.action?drilldownType=<s:property value='drilldownType'/>&amp;parentMboId=<s:property value='parentMboId'/>&amp;id=0">Up</a></p></s:else>
<table>
	<s:iterator value="mboData" var="row">
	<tr>
		<td><s:if test="#row[1].dataAsLong == 1"><a class="down" href="${requestScope['struts.actionMapping'].name}.action?drilldownType=<s:property value='drilldownType == "ASSET" ? "ASSETDRILLDOWN" : drilldownType'/>&amp;id=<s:property value='#row[0].data'/>"><s:property value="#row[2].data"/></a></s:if><s:else><s:property value="#row[2].data"/></s:else></td>
		<td><s:property value="#row[3].data"/></td>
	</tr>
	</s:iterator>
</table>
</body>
</html>
