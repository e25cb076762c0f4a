/*
 * Drives the work order pages through a TestApp client. Each test builds a fresh app, signs in,
 * then sends requests and checks the response body, the redirect location or session attributes.
 * Later steps in a test depend on earlier ones, because the app keeps state between requests. A
 * later list request shows the search text, the chosen saved query or the advanced search criteria
 * set before it.
 */
package com.fendaza.ezmaxmobile.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import org.junit.Test;

/** B1: the work order list, record and advanced search. */
public class WorkOrderTest {

	@Test
	public void listSearchAndView() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/list.action?ts=1");
		// The body is passed as the failure message, so a failing run shows the rendered page.
		assertTrue(app.body, app.body.contains("Inspect pump seals") && app.body.contains("Repair loading dock door"));

		app.get("/workorder/list.action?search=conveyor");
		assertTrue(app.body.contains("Lubricate conveyor bearings"));
		assertFalse(app.body, app.body.contains("Inspect pump seals"));

		app.get("/workorder/view.action?id=2");
		assertTrue(app.status + " " + app.location + app.body, app.body.contains("<span id=\"wonum\">1002</span>"));
		// Viewing a record must also store its object and application names in the session.
		assertEquals("WORKORDER", app.session().getAttribute("CURRENTMBONAME"));
		assertEquals("WOTRACK", app.session().getAttribute("CURRENTAPPNAME"));

		// no such record: back to the list with the message
		app.get("/workorder/view.action?id=999");
		// An unknown id redirects instead of rendering, so the message can only be seen on the
		// next list request.
		assertTrue(app.location.contains("/workorder/list.action"));
		app.get("/workorder/list.action?ts=2");
		assertTrue(app.body.contains("No Record Found"));
	}

	@Test
	public void savedQueryListsItsRows() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// the queries alex may use: his own and the public ones, not another user's private one
		app.get("/workorder/queries.action?ts=1");
		assertTrue(app.body, app.body.contains(">EMM_MYWO</a>") && app.body.contains(">EMM_APPR</a>") && app.body.contains(">HILLTOPWO</a>"));
		assertFalse(app.body.contains("SAMURGENT"));
		// owner=true keeps only alex's own queries: EMM_APPR stays and HILLTOPWO drops out.
		app.get("/workorder/queries.action?owner=true");
		assertTrue(app.body, app.body.contains(">EMM_APPR</a>") && !app.body.contains("HILLTOPWO"));
		// Cuts the setquery link of EMM_APPR out of the page with a regex and turns &amp; back
		// into &, so the request matches the link. If the link is absent, replaceAll returns the
		// whole body unchanged and the location check below fails.
		app.get("/workorder/" + app.body.replaceAll("(?s).*href=\"(setquery[^\"]+)\">EMM_APPR</a>.*", "$1").replace("&amp;", "&"));
		assertTrue(app.location, app.location.endsWith("/workorder/list.action"));
		app.get("/workorder/list.action?ts=1");
		assertTrue(app.body.contains("Replace filter on air handler"));
		assertFalse(app.body, app.body.contains("Inspect pump seals"));
	}

	@Test
	public void withoutSaveTheRecordIsReadOnly() throws Exception {
		TestApp app = new TestApp();
		app.signIn("sam", "sam12345");
		app.get("/workorder/view.action?id=3");
		// The record was only viewed, never saved or edited, so setting a field must answer with
		// an error.
		app.get("/workorder/setValue.action?field=DESCRIPTION&value=changed");
		assertTrue(app.body, app.body.contains("ERROR"));
	}

	@Test
	public void advancedSearchListsTheMatches() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/advancedsearch.action?ts=1");
		assertTrue(app.body.contains("data-field=\"STATUS\""));
		// The value is held on the advanced search object between requests. The POST below applies
		// it to the list, which must then drop rows with another status.
		app.get("/workorder/setQbeValue.action?field=STATUS&value=WAPPR");
		assertTrue(app.body, app.body.contains("WAPPR"));
		app.post("/workorder/advancedsearch.action");
		assertTrue(app.location.contains("/workorder/list.action"));
		app.get("/workorder/list.action?ts=2");
		assertTrue(app.body.contains("Inspect pump seals") && app.body.contains("Repair loading dock door"));
		assertFalse(app.body.contains("Lubricate conveyor bearings"));

		// Clearing returns to the search form and must remove the ADVANCEDSEARCHMBO session
		// attribute.
		app.get("/workorder/clearadvancedsearch.action?ts=3");
		assertTrue(app.location.contains("/workorder/advancedsearch.action"));
		assertEquals(null, app.session().getAttribute("ADVANCEDSEARCHMBO"));
	}
}
