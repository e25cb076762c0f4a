/*
 * Drives the record actions of BaseAction end to end over HTTP against the embedded app. Each test
 * signs a user in, then opens a record through view or profile so that it becomes the current
 * record in the session. It then posts edits, lookups, list updates, status changes, signatures,
 * images or a communication log. Each test checks the JSON or HTML reply, the redirect Location
 * and the rows the server database ends up with. Session objects are read through TestApp.session,
 * so assertions see the same live objects the server changed.
 */
package com.fendaza.ezmaxmobile.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;

import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StubMeta;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/** B2-B8: the record actions of BaseAction on work orders (/workorder) and on the user's own record (/startcenter). */
public class RecordJobsTest {

	/**
	 * Base64 text of a PNG image. signatureAndImages decodes it to compare with what IMGLIB
	 * stores, and also posts it as a data URL.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";

	/**
	 * Returns one row of sql as a map from column name to value, passing params through. The tests
	 * use it to read the server database directly after an action.
	 */
	private static Map<String, Object> row(String sql, Object... params) throws Exception {
		return StubMeta.one(sql, params);
	}

	@Test
	public void editAndSave() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// Opening the record makes work order 3001 the current record that setValue and save then
		// act on.
		app.get("/workorder/view.action?id=3001");
		// setValue answers with JSON whose DATA key holds the value the field now has, checked as
		// a substring of the body.
		app.post("/workorder/setValue.action", "field", "DESCRIPTION", "value", "Calibrate gauge PG-7");
		assertTrue(app.body, app.body.contains("\"DATA\":\"Calibrate gauge PG-7\""));
		// a field with a value list: the one work type that starts with the (upper-cased) text
		app.post("/workorder/setValue.action", "field", "WORKTYPE", "value", "e");
		// Getting EM back from the input e shows the text is completed to the full list value
		// rather than stored as typed.
		assertTrue(app.body, app.body.contains("\"DATA\":\"EM\""));
		// currentAction is where save sends the browser next, so the Location must end with the
		// view of 3001.
		app.post("/workorder/save.action", "currentAction", "view.action?id=3001");
		assertTrue(app.location, app.location.endsWith("/workorder/view.action?id=3001"));
		// Reading the database directly proves that save wrote both fields, not only the session
		// record.
		assertEquals("Calibrate gauge PG-7", row("SELECT DESCRIPTION FROM WORKORDER WHERE WORKORDERID=3001").get("DESCRIPTION"));
		assertEquals("EM", row("SELECT WORKTYPE FROM WORKORDER WHERE WORKORDERID=3001").get("WORKTYPE"));
		// The saved message appears on the next page view, so a fresh GET is needed to see it.
		app.get("/workorder/view.action?id=3001");
		assertTrue(app.body.contains("Record has been saved."));

		// no field, a read-only field
		app.post("/workorder/setValue.action", "value", "x");
		// With no field parameter, the reply reports the null field and nothing is set.
		assertTrue(app.body.contains("Field cannot be NULL"));
		app.post("/workorder/setValue.action", "field", "STATUS", "value", "CLOSE");
		// Errors come back under the ERROR key. The expected text has no closing quote, so only
		// the start of the message must match.
		assertTrue(app.body, app.body.contains("\"ERROR\":\"Field STATUS is read-only."));
		app.post("/workorder/setValue.action", "field", "NOSUCHFIELD", "value", "x");
		assertTrue(app.body, app.body.contains("\"ERROR\":\"Attribute NOSUCHFIELD does not exist for object WORKORDER."));
		// the message of an error whose deepest detail is a database error
		MXException sql = new MXSystemException("system", "sql", new Object[] { "table locked" }, new SQLException("table locked"));
		// Wrapping sql in a second MXSystemException checks that the nested database cause is
		// still reached. The expected text ends in two spaces, which must match exactly.
		assertEquals("A database error occurred: table locked  ", MaximoExceptionUtil.getMessage(
				MaximoHelper.getInstance().getMXSession("alex", "alex1234"), new MXSystemException("system", "notboundexception", sql)));
	}

	@Test
	public void lookUpByIdAndByValue() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=3001");
		// by the id of the value list's row (ALNDOMAIN 2 = PM), then by the value itself
		app.post("/workorder/setLookUpValue.action", "field", "WORKTYPE", "lookupSourceField", "VALUE", "id", "2", "currentAction", "view.action?id=3001");
		// Lookups answer with a redirect to currentAction instead of JSON, so the value is checked
		// on the session record.
		assertTrue(app.location.endsWith("/workorder/view.action?id=3001"));
		// This is the same object the server edited, so its values can be read straight from it.
		MboRemote wo = (MboRemote) app.session().getAttribute("WORKORDER");
		assertEquals("PM", wo.getString("WORKTYPE"));
		// With value instead of id, the text is taken as the list value itself, and WOPRIORITY
		// reads back as an int.
		app.post("/workorder/setLookUpValue.action", "field", "WOPRIORITY", "lookupSourceField", "VALUE", "value", "3", "currentAction", "view.action?id=3001");
		assertEquals(3, wo.getInt("WOPRIORITY"));
		// Without lookupSourceField, the value is set as given on a plain field.
		app.post("/workorder/setLookUpValue.action", "field", "DESCRIPTION", "value", "Plain value", "currentAction", "view.action?id=3001");
		assertEquals("Plain value", wo.getString("DESCRIPTION"));

		// QBE with an operator in the field name: the attribute gets the operator in front of the value
		TestApp search = new TestApp();
		search.signIn("alex", "alex1234");
		// The first GET creates the empty search record ADVANCEDSEARCHMBO in this session, which
		// setQbeValue then fills.
		search.get("/workorder/advancedsearch.action?ts=1");
		// The GTEQ prefix maps to >=, so 3 is stored as >=3, as the DATA in the reply shows.
		search.get("/workorder/setQbeValue.action?field=GTEQ_EMMEXP_WOPRIORITY&value=3");
		assertTrue(search.body, search.body.contains("\"DATA\":\">=3\""));
		// The POST resets the search set and stores it as CURRENTMBOSET, which list then pages
		// through instead of all work orders.
		search.post("/workorder/advancedsearch.action");
		search.get("/workorder/list.action?ts=2");
		// Priority 3 and above keeps two of the seeded work orders and drops the extinguisher
		// check, so that one's priority is below 3.
		assertTrue(search.body.contains("Survey old boiler") && search.body.contains("Paint stairwell"));
		assertFalse(search.body.contains("Check fire extinguishers"));
	}

	@Test
	public void rowsOfAList() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// two search parameters, one empty
		app.get("/workorder/list.action?search=extinguishers&search=");
		// The quick search still runs on the non-empty text, so only the matching work order is
		// listed.
		assertTrue(app.body.contains("Check fire extinguishers"));
		assertFalse(app.body.contains("Paint stairwell"));

		app.get("/workorder/advancedsearch.action?ts=1");
		// WONUM 300 is not an exact match, so the resulting set still reaches work order 3004,
		// which is used below.
		app.get("/workorder/setQbeValue.action?field=WONUM&value=300");
		app.post("/workorder/advancedsearch.action");
		// The set is taken from the session once, and the later assertions see the changes on this
		// same object.
		MboSetRemote set = (MboSetRemote) app.session().getAttribute("CURRENTMBOSET");
		// a set in the session: rows by unique id
		app.post("/workorder/toggleSelection.action", "lookupMbo", "CURRENTMBOSET", "lookupMboId", "3004");
		assertEquals("{\"SAVE\":true}", app.body);
		assertTrue(set.getMboForUniqueId(3004).isSelected());
		// toggleCheck flips the yes/no field HASLD on the same row, which must now read true.
		app.post("/workorder/toggleCheck.action", "lookupMbo", "CURRENTMBOSET", "lookupMboId", "3004", "field", "HASLD");
		assertTrue(set.getMboForUniqueId(3004).getBoolean("HASLD"));
		// updatedFlds asks for DESCRIPTION and LOCATION back. The closing brace right after
		// DESCRIPTION shows that LOCATION is not returned.
		app.post("/workorder/setListValue.action", "lookupMbo", "CURRENTMBOSET", "lookupMboId", "3004", "field", "DESCRIPTION",
				"value", "Paint north stairwell", "updatedFlds", "DESCRIPTION,LOCATION");
		assertTrue(app.body, app.body.contains("\"UPDATEDFLDS\":{\"SAVE\":true,\"DESCRIPTION\":\"Paint north stairwell\"}"));

		// a list in the session: rows by index, the actions that a workflow input node offers
		app.get("/workorder/view.action?id=3002");
		// Starting the workflow and then completing the assignment leaves the input node's choices
		// in the session as WFACTIONS, a plain list rather than a set.
		app.get("/workflow/initwfprocess.action?newStatus=WOAPPR");
		app.get("/workorder/view.action?id=3002");
		app.post("/workflow/completeassignment.action", "newStatus", "3");
		@SuppressWarnings("unchecked")
		List<MboRemote> list = (List<MboRemote>) app.session().getAttribute("WFACTIONS");
		// In a list, lookupMboId is an index, so 0 means the first action, not a unique id.
		app.post("/workorder/toggleSelection.action", "lookupMbo", "WFACTIONS", "lookupMboId", "0");
		assertTrue(list.get(0).isSelected());
		app.post("/workorder/setListValue.action", "lookupMbo", "WFACTIONS", "lookupMboId", "0", "field", "INSTRUCTION", "value", "Send back to the planner");
		assertTrue(app.body, app.body.contains("\"INSTRUCTION\":\"Send back to the planner\""));

		// no such row: the error page
		app.post("/workorder/toggleSelection.action", "lookupMbo", "CURRENTMBOSET", "lookupMboId", "999999");
		// An unknown unique id ends on the error page, not in a JSON reply.
		assertTrue(app.body, app.body.contains("<h1>Error</h1>"));
	}

	@Test
	public void changeStatusWithSignature() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// URL-encoded, so the inner ? and = stay inside the currentAction value.
		String back = "currentAction=view.action%3Fid%3D3002";
		app.get("/workorder/view.action?id=3002");
		app.get("/workorder/changestatus.action?" + back);
		// The choices offered from APPR include INPRG and CLOSE but leave out APPR, the current
		// status.
		assertTrue(app.body, app.body.contains("value=\"INPRG\"") && app.body.contains("value=\"CLOSE\""));
		assertFalse(app.body.contains("value=\"APPR\""));

		// CLOSE needs an electronic signature and INPRG does not. The reply also names the
		// upper-cased user the signature is for.
		app.get("/workorder/eSigNeeded.action?newStatus=CLOSE");
		assertEquals("{\"ESIGREQUIRED\":true,\"USER\":\"ALEX\"}", app.body);
		app.get("/workorder/eSigNeeded.action?newStatus=INPRG");
		assertEquals("{\"ESIGREQUIRED\":false}", app.body);
		// Both the password and the reason are checked, and only both correct gives SUCCESS true.
		app.post("/workorder/verifyeSig.action", "password", "wrong", "reason", "Closing");
		assertEquals("{\"SUCCESS\":false,\"ERROR\":\"The electronic signature is not valid.\"}", app.body);
		app.post("/workorder/verifyeSig.action", "password", "alex1234", "reason", "");
		assertEquals("{\"SUCCESS\":false,\"ERROR\":\"A value is required for Reason for Change.\"}", app.body);
		app.post("/workorder/verifyeSig.action", "password", "alex1234", "reason", "Closing");
		assertEquals("{\"SUCCESS\":true}", app.body);

		// no status chosen, one that is not in the list: refused, the record stays
		app.post("/workorder/dochangestatus.action", "currentAction", "view.action?id=3002");
		// A refused change still redirects to currentAction, and its message appears only on the
		// next view.
		assertTrue(app.location.endsWith("/workorder/view.action?id=3002"));
		app.get("/workorder/view.action?id=3002");
		assertTrue(app.body, app.body.contains("<p class=\"message\">A value is required for Status.</p>"));
		app.post("/workorder/dochangestatus.action", "newStatus", "BOGUS", "currentAction", "view.action?id=3002");
		app.get("/workorder/view.action?id=3002");
		assertTrue(app.body, app.body.contains("The status cannot be changed."));
		// Neither refused attempt changes the stored status from APPR.
		assertEquals("APPR", row("SELECT STATUS FROM WORKORDER WHERE WORKORDERID=3002").get("STATUS"));

		// The memo goes into the WOSTATUS history row along with the status and the changing user,
		// which are read back below.
		app.post("/workorder/dochangestatus.action", "newStatus", "INPRG", "memo", "Crew on site", "currentAction", "view.action?id=3002");
		app.get("/workorder/view.action?id=3002");
		assertTrue(app.body.contains("<td id=\"status\">INPRG</td>") && app.body.contains("Record has been saved."));
		assertEquals("INPRG", row("SELECT STATUS FROM WORKORDER WHERE WORKORDERID=3002").get("STATUS"));
		// CHANGEBY holds the upper-case user id, not the login text used to sign in.
		assertEquals("ALEX", row("SELECT CHANGEBY FROM WOSTATUS WHERE WONUM='3002' AND STATUS='INPRG' AND MEMO='Crew on site'").get("CHANGEBY"));

		// a closed work order keeps its status
		app.get("/workorder/view.action?id=3003");
		app.get("/workorder/changestatus.action?" + back);
		// For a closed work order, changestatus shows a message page instead of the status list.
		assertTrue(app.body, app.body.contains("<h1>Message</h1>") && app.body.contains("The status cannot be changed"));
	}

	@Test
	public void changeDefaultInsertSite() throws Exception {
		TestApp app = new TestApp();
		app.signIn("kim", "kim12345");
		app.get("/startcenter/profile.action?ts=1");
		// The signed-in user's default insert site starts as BEDFORD.
		assertTrue(app.body.contains("<td id=\"defsite\">BEDFORD</td>"));
		app.get("/startcenter/changedefinsertsite.action?currentAction=profile.action%3Fts%3D1");
		// The offered sites leave out the current one.
		assertTrue(app.body, app.body.contains("value=\"HILLTOP\"") && !app.body.contains("value=\"BEDFORD\""));

		// Posting with no newSite is refused, and the message shows on the profile page that
		// follows.
		app.post("/startcenter/dochangedefinsertsite.action", "currentAction", "profile.action?ts=1");
		app.get("/startcenter/profile.action?ts=1");
		assertTrue(app.body, app.body.contains("<p class=\"message\">A value is required for Default Insert Site.</p>"));

		app.get("/startcenter/changedefinsertsite.action?currentAction=profile.action%3Fts%3D1");
		app.post("/startcenter/dochangedefinsertsite.action", "newSite", "HILLTOP", "currentAction", "profile.action?ts=1");
		assertTrue(app.location.endsWith("/startcenter/profile.action?ts=1"));
		// DEFSITE is stored on the MAXUSER row keyed by the upper-case USERID.
		assertEquals("HILLTOP", row("SELECT DEFSITE FROM MAXUSER WHERE USERID='KIM'").get("DEFSITE"));
		app.get("/startcenter/main.action?ts=1");
		// The start center page shows the new site straight away, without signing in again.
		assertTrue(app.body.contains("site HILLTOP"));
	}

	@Test
	public void changePassword() throws Exception {
		TestApp app = new TestApp();
		app.signIn("pat", "pat12345");
		app.get("/startcenter/verifyoldpwd.action?ts=1");
		// A wrong current password redirects back to verifyoldpwd, and its message shows on the
		// next GET.
		app.post("/startcenter/changepwd.action", "password", "wrong");
		assertTrue(app.location.endsWith("/startcenter/verifyoldpwd.action"));
		app.get("/startcenter/verifyoldpwd.action?ts=2");
		assertTrue(app.body.contains("The current password is not correct."));

		// The right password leads to a form whose fields PASSWORD and PASSWORDCHECK are set
		// through setValue like any record field.
		app.post("/startcenter/changepwd.action", "password", "pat12345");
		assertTrue(app.body.contains("data-field=\"PASSWORDCHECK\""));
		app.post("/startcenter/setValue.action", "field", "PASSWORD", "value", "newpat99");
		app.post("/startcenter/setValue.action", "field", "PASSWORDCHECK", "value", "newpat98");
		// Two different entries are refused with a message in the reply body rather than a
		// redirect.
		app.post("/startcenter/dochangepwd.action");
		assertTrue(app.body, app.body.contains("Enter the new password twice"));
		app.post("/startcenter/setValue.action", "field", "PASSWORDCHECK", "value", "newpat99");
		app.post("/startcenter/dochangepwd.action");
		// Matching entries save the password, redirect to main and remove MYPROFILECHANGEPASSWORDS
		// from the session.
		assertTrue(app.location.endsWith("/startcenter/main.action"));
		assertEquals("newpat99", row("SELECT PASSWORD FROM MAXUSER WHERE USERID='PAT'").get("PASSWORD"));
		assertNull(app.session().getAttribute("MYPROFILECHANGEPASSWORDS"));

		app.get("/startcenter/verifyoldpwd.action?ts=3");
		// Cancelling after verifyoldpwd also clears that session object and goes to main.
		app.get("/startcenter/cancelchangepwd.action?ts=1");
		assertTrue(app.location.endsWith("/startcenter/main.action"));
		assertNull(app.session().getAttribute("MYPROFILECHANGEPASSWORDS"));
	}

	@Test
	public void signatureAndImages() throws Exception {
		// The same bytes are posted as a data URL and must come back from IMGLIB unchanged.
		byte[] png = Base64.getDecoder().decode(PNG);
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=3004");
		app.get("/workorder/sign.action?ts=1");
		assertTrue(app.body.contains("<canvas"));
		app.post("/workorder/doSign.action", "signatureData", "data:image/png;base64," + PNG);
		assertTrue(app.location, app.location.endsWith("/workorder/view.action?id=3004"));
		Map<String, Object> img = row("SELECT * FROM IMGLIB WHERE REFOBJECT='WORKORDER' AND REFOBJECTID=3004");
		assertArrayEquals(png, (byte[]) img.get("IMAGE"));
		// IMAGENAME starts with the user's display name followed by a comma; the rest is not
		// checked.
		assertTrue(((String) img.get("IMAGENAME")).startsWith("Alex Turner, "));
		app.get("/workorder/view.action?id=3004");
		// The view links the stored image by its IMGLIBID through viewblob.
		assertTrue(app.body.contains("src=\"viewblob.action?imglibID=" + img.get("IMGLIBID") + "\""));
		app.get("/workorder/viewblob.action?imglibID=" + img.get("IMGLIBID"));
		// IHDR is the first chunk of any PNG file, so finding it shows the raw image bytes were
		// served.
		assertTrue(app.status == 200 && app.body.contains("IHDR"));

		// profile photo: replaced by each upload; a request that is no upload gets its message
		TestApp kim = new TestApp();
		kim.signIn("kim", "kim12345");
		kim.get("/startcenter/profile.action?ts=1");
		// A POST with no multipart body still gets a JSON reply whose message field holds the
		// reason.
		kim.post("/startcenter/addmodifyimage.action");
		assertTrue(kim.body, kim.body.startsWith("{\"message\":"));
		kim.upload("/startcenter/addmodifyimage.action", "me.png", png);
		// The second upload replaces the first, and a success carries an empty message.
		kim.upload("/startcenter/addmodifyimage.action", "me2.png", png);
		assertEquals("{\"message\":\"\"}", kim.body);
		// a request with no file, plain or multipart, keeps the photo
		kim.post("/startcenter/addmodifyimage.action");
		kim.upload("/startcenter/addmodifyimage.action", null, null);
		// Exactly one IMGLIB row, named after the last upload, for MAXUSER row 3001 (not work
		// order 3001) shows that uploads replace the photo and that the empty requests keep it.
		assertEquals(1L, ((Number) row("SELECT COUNT(*) N FROM IMGLIB WHERE REFOBJECT='MAXUSER' AND REFOBJECTID=3001").get("N")).longValue());
		assertEquals("me2.png", row("SELECT IMAGENAME FROM IMGLIB WHERE REFOBJECT='MAXUSER' AND REFOBJECTID=3001").get("IMAGENAME"));
		kim.get("/startcenter/profile.action?ts=2");
		assertTrue(kim.body.contains("viewblob.action?imglibID="));
	}

	@Test
	public void sendCommLog() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=3001");
		// commlog adds a new log under work order 3001 and makes COMMLOG the current record name,
		// so setValue now edits the log.
		app.get("/workorder/commlog.action?id=3001");
		assertEquals("COMMLOG", app.session().getAttribute("CURRENTMBONAME"));
		// Sending with no SENDTO is refused, and the message shows on the next view.
		app.post("/workorder/sendcommlog.action", "currentAction", "view.action?id=3001");
		app.get("/workorder/view.action?id=3001");
		assertTrue(app.body.contains("Enter at least one recipient."));

		// commlog adds another new log on each call, so this one starts empty before it is filled
		// in.
		app.get("/workorder/commlog.action?id=3001");
		app.post("/workorder/setValue.action", "field", "SENDTO", "value", "ops@example.com");
		app.post("/workorder/setValue.action", "field", "SUBJECT", "value", "Gauge calibrated");
		app.post("/workorder/sendcommlog.action", "currentAction", "view.action?id=3001");
		assertTrue(app.location.endsWith("/workorder/view.action?id=3001"));
		app.get("/workorder/view.action?id=3001");
		assertTrue(app.body.contains("The message has been sent."));
		Map<String, Object> log = row("SELECT * FROM COMMLOG WHERE OWNERTABLE='WORKORDER' AND OWNERID=3001");
		assertEquals("ops@example.com", log.get("SENDTO"));
		// SENDFROM and CREATEBY come from the signed-in user, not from the form.
		assertEquals("alex@example.com", log.get("SENDFROM"));
		assertEquals("ALEX", log.get("CREATEBY"));
	}
}
