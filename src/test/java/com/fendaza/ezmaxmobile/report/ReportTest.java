/*
 * Tests report pages for the work order in the session and the /calibration pages against the stub
 * server. Record pages act on the work order last opened with view.action, so the where clause of
 * a run or a schedule is built from that record's id, while calibration pages take the application
 * and where clause as request values. assertPdf checks status, content type and the PDF start and
 * end markers, and schedule joins the REPORTSCHED row, its cron task instance and the copied
 * parameters into one "|"-separated string to compare. Unauthorised, missing or invalid values are
 * checked to give a message and no schedule row.
 */
package com.fendaza.ezmaxmobile.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import java.util.Map;

import org.junit.Test;

import psdi.mbo.StubMeta;

/** D1: reports of the current record; D2: reports under /calibration. */
public class ReportTest {

	private static TestApp signedIn() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		return app;
	}

	/**
	 * text is a fragment the body must contain, here the where clause the report ran with.
	 */
	private static void assertPdf(TestApp app, String text) {
		assertEquals(200, app.status);
		assertTrue(app.response.getFirstHeader("Content-Type").getValue().startsWith("application/pdf"));
		assertTrue(app.body, app.body.startsWith("%PDF-") && app.body.contains(text) && app.body.endsWith("%%EOF\n"));
	}

	/** the schedule row of an e-mailed report, its cron task instance and the parameters copied to it, as one text */
	private static String schedule(String emailUsers) throws Exception {
		// The schedule row is found by its e-mail recipients, and its INSTANCENAME links it to the
		// cron task instance and the parameter rows.
		Map<String, Object> s = StubMeta.one("SELECT * FROM REPORTSCHED WHERE EMAILUSERS=?", emailUsers);
		Map<String, Object> c = StubMeta.one("SELECT * FROM CRONTASKINSTANCE WHERE INSTANCENAME=?", s.get("INSTANCENAME"));
		// The cron schedule must begin with "once ".
		assertTrue(String.valueOf(c.get("SCHEDULE")).startsWith("once "));
		// Field order here fixes the order of the expected strings in the tests.
		return s.get("REPORTNAME") + "|" + s.get("APPNAME") + "|" + s.get("USERID") + "|" + s.get("TYPE") + "|" + s.get("EMAILSUBJECT") + "|"
				+ s.get("CRONTASKNAME") + "|" + c.get("CRONTASKNAME") + "|" + c.get("ACTIVE") + "|" + c.get("RUNASUSERID") + "|"
				+ StubMeta.query("SELECT PARAMETER, VALUE FROM CRONTASKPARAM WHERE INSTANCENAME=?", s.get("INSTANCENAME"));
	}

	@Test
	public void recordReportsAreListedRunAndRefused() throws Exception {
		TestApp app = signedIn();
		// Opening record 2 puts it in the session for the report pages.
		app.get("/workorder/view.action?id=2");
		assertTrue(app.body.contains("href=\"reports.action"));
		// authorised to a group of alex: listed; to no group of alex (3) or not a detail report (4): not
		app.get("/workorder/reports.action?ts=1");
		assertTrue(app.body, app.body.contains("runreport.action?id=1") && app.body.contains("runreport.action?id=2"));
		// Reports 3 and 4 are left out of the list.
		assertFalse(app.body.contains("wo_costs") || app.body.contains("wo_list"));

		app.get("/workorder/runreport.action?id=1");
		assertPdf(app, "(where: WORKORDER.WORKORDERID=2)");
		// The header's text form is "Content-Length: n", and n must match the body length.
		assertEquals("Content-Length: " + app.body.length(), String.valueOf(app.response.getFirstHeader("Content-Length")));

		app.get("/workorder/runreport.action?id=3");
		// A refused run redirects back to the report list of the current record.
		assertTrue(app.location, app.location.endsWith("/workorder/reports.action?id=2"));
		app.get("/workorder/reports.action?ts=2");
		// The refusal message appears on the next page load.
		assertTrue(app.body.contains("You are not authorized to run this report."));
	}

	@Test
	public void recordReportIsScheduledForEmail() throws Exception {
		TestApp app = signedIn();
		app.get("/workorder/view.action?id=3");
		app.get("/workorder/emailreport.action?id=1");
		assertTrue(app.body.contains("Work order details") && app.body.contains("action=\"doemailreport.action\""));
		// The recipients value is also how schedule finds the row.
		app.post("/workorder/doemailreport.action", "id", "1", "emailUsers", "d1@example.com", "emailSubject", "Bearings", "emailComments", "See it");
		assertTrue(app.location, app.location.endsWith("/workorder/emailreport.action?id=1"));
		app.get("/workorder/emailreport.action?id=1");
		assertTrue(app.body.contains("Report has been scheduled"));
		// only the WHERE parameter of the report is copied, with the record's where clause
		assertEquals("wo_details.rptdesign|WOTRACK|ALEX|once|Bearings|REPORTSCHEDULE|REPORTSCHEDULE|1|alex|[{PARAMETER=where, VALUE=WORKORDER.WORKORDERID=3}]",
				schedule("d1@example.com"));
	}

	@Test
	public void calibrationReportsAreListedRunAndScheduled() throws Exception {
		TestApp app = signedIn();
		// authorised to a group of alex through the application
		app.get("/calibration/list.action?appName=ASSET&where=ASSETNUM%3D'11430'");
		assertTrue(app.body, app.body.contains("Asset details") && app.body.contains("Asset history"));
		app.get("/calibration/runReport.action?reportName=asset_history.rptdesign&appName=ASSET&where=ASSETNUM%3D'11430'");
		assertPdf(app, "(where: ASSETNUM='11430')");

		app.post("/calibration/emailReport.action", "reportName", "asset_history.rptdesign", "appName", "ASSET", "where", "ASSETNUM='11450'",
				"email", "d2@example.com", "description", "Asset history");
		// The redirect keeps app and where clause, with "=" and the quotes URL-encoded.
		assertTrue(app.location, app.location.endsWith("/calibration/toEmailSuccess.action?appName=ASSET&where=ASSETNUM%3D%2711450%27"));
		// app.get takes a path, so the part before /calibration is cut off.
		app.get(app.location.substring(app.location.indexOf("/calibration")));
		assertTrue(app.body.contains("The report will be e-mailed."));
		// the subject defaults to the description
		assertEquals("asset_history.rptdesign|ASSET|ALEX|once|Asset history|REPORTSCHEDULE|REPORTSCHEDULE|1|alex|[{PARAMETER=where, VALUE=ASSETNUM='11450'}]",
				schedule("d2@example.com"));
	}

	@Test
	public void calibrationRefusesMissingValuesAndUnknownReports() throws Exception {
		TestApp app = signedIn();
		app.get("/calibration/list.action?appName=ASSET");
		assertTrue(app.body.contains("Missing Application Name or Where Clause"));
		app.get("/calibration/runReport.action?reportName=asset_history.rptdesign&appName=ASSET");
		assertTrue(app.body.contains("Missing Report Name or Where Clause"));
		// No email value is sent, so the post is refused.
		app.post("/calibration/emailReport.action", "reportName", "asset_history.rptdesign", "appName", "ASSET", "where", "ASSETNUM='11450'");
		assertTrue(app.body.contains("Invalid Email"));
		// a report that no group of alex may run (nor one that does not exist): neither run nor scheduled
		app.get("/calibration/runReport.action?reportName=wo_costs.rptdesign&appName=WOTRACK&where=1%3D1");
		assertTrue(app.body, app.body.contains("You are not authorized to run this report."));
		app.post("/calibration/emailReport.action", "reportName", "wo_costs.rptdesign", "appName", "WOTRACK", "where", "1=1", "email", "d3@example.com");
		assertTrue(app.body, app.body.contains("You are not authorized to run this report."));
		// No schedule row was written for the refused report.
		assertNull(StubMeta.one("SELECT 1 FROM REPORTSCHED WHERE EMAILUSERS='d3@example.com'"));
	}
}
