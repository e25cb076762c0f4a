<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width"><title>Signature</title></head>
<body>
<h1>Signature</h1>
<s:set var="msg" value="message"/><s:if test="#msg != null"><p class="message"><s:property value="#msg.message"/></p></s:if>
<s:actionerror/>
<canvas id="pad" width="300" height="150" style="border:1px solid #000;touch-action:none"></canvas>
<form method="post" action="doSign.action" onsubmit="this.signatureData.value = document.getElementById('pad').toDataURL('image/png')">
	<input type="hidden" name="signatureData">
	<p><input type="submit" value="Save signature"> <a href="view.action?id=<s:property value='id'/>">Cancel</a></p>
</form>
<script>
// draws the signature with mouse, pen or finger
const pad = document.getElementById('pad'), g = pad.getContext('2d');
let drawing = false;
pad.onpointerdown = e => { drawing = true; g.beginPath(); g.moveTo(e.offsetX, e.offsetY); };
pad.onpointermove = e => { if (drawing) { g.lineTo(e.offsetX, e.offsetY); g.stroke(); } };
pad.onpointerup = pad.onpointerleave = () => { drawing = false; };
</script>
</body>
</html>
