/*
 * Tests workflow processes on work orders through the JSON actions and the routing pages, using a
 * separate work order per scenario. The endpoint setup stores a free local port in the integration
 * URL property before any test runs. open signs in and views a work order so the workflow actions
 * find it in the session, and route reads back the instance's active flag and its assignments as
 * one string to compare after each step. Many steps view the record again because actions such as
 * initwfprocess take it out of the session.
 */
package com.fendaza.ezmaxmobile.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.StubMeta;

/** E1-E2: workflow processes of a work order, through the JSON actions and the routing pages. */
public class WorkflowTest {

	/** the integration endpoint (server property mxe.int.webappurl) on a free port */
	@BeforeClass
	public static void endpoint() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes at the end of the try, so
		// only the number is kept.
		try (ServerSocket s = new ServerSocket(0)) {
			StubMeta.update("UPDATE MAXPROPVALUE SET PROPVALUE = ? WHERE PROPNAME = 'mxe.int.webappurl'", "http://localhost:" + s.getLocalPort() + "/int");
		}
	}

	/** "active|assignment:person:status|..." of the work order's instance of the process */
	private static String route(long wo, String process) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Map<String, Object> r : StubMeta.query("SELECT I.ACTIVE, A.DESCRIPTION, A.ASSIGNCODE, A.ASSIGNSTATUS FROM WFINSTANCE I LEFT JOIN WFASSIGNMENT A ON A.WFID = I.WFID"
				+ " WHERE I.OWNERTABLE = 'WORKORDER' AND I.OWNERID = ? AND I.PROCESSNAME = ? ORDER BY I.WFID, A.ASSIGNID", wo, process)) {
			// ACTIVE is written only before the first row, so two assignments give
			// "1|A:X:COMPLETE|B:Y:ACTIVE"; an instance with no assignment gives "1|null:null:null"
			// from the left join.
			b.append(b.length() == 0 ? r.get("ACTIVE") : "").append("|").append(r.get("DESCRIPTION")).append(":").append(r.get("ASSIGNCODE")).append(":").append(r.get("ASSIGNSTATUS"));
		}
		return b.toString();
	}

	private static TestApp open(String user, String password, long wo) throws Exception {
		TestApp app = new TestApp();
		app.signIn(user, password);
		app.get("/workorder/view.action?id=" + wo);
		return app;
	}

	@Test
	public void jsonListStartAndStopProcesses() throws Exception {
		TestApp app = open("alex", "alex1234", 61);
		app.get("/workflow/getAllActiveWFProcess.action?ts=1");
		assertEquals("[{\"PROCESSNAME\":\"WOAPPR\",\"PROCESSDESC\":\"Work order approval\"},{\"PROCESSNAME\":\"WOCHECK\",\"PROCESSDESC\":\"Site check\"},"
				+ "{\"PROCESSNAME\":\"WOSAFETY\",\"PROCESSDESC\":\"Safety review\"}]", app.body);

		// through the integration endpoint; a second start is refused by the server
		app.get("/workflow/startworkflow.action?wfprocess=WOSAFETY");
		assertEquals("{\"SUCCESS\":true}", app.body);
		assertEquals("1|Review safety:ALEX:ACTIVE", route(61, "WOSAFETY"));
		// A second start of the same process on this record is refused.
		app.get("/workflow/startworkflow.action?wfprocess=WOSAFETY");
		assertEquals("{\"SUCCESS\":false,\"ERROR\":\"An Error Has Occurred\"}", app.body);
		app.get("/workflow/getAllActiveWFProcess.action?ts=2");
		// A started process is no longer offered to start.
		assertFalse(app.body.contains("WOSAFETY"));

		// Starts WOCHECK, saves, and takes the record out of the session.
		app.get("/workflow/initwfprocess.action?newStatus=WOCHECK");
		assertTrue(app.body, app.body.contains("Record has been saved.") && app.body.contains("../workorder/view.action?id=61"));
		// the record has left the session: nothing to stop
		app.get("/workflow/stopworkflow.action?wfprocess=WOCHECK");
		assertEquals("{\"SUCCESS\":false}", app.body);

		// Viewing puts the record back in the session so the instances can be listed and stopped.
		app.get("/workorder/view.action?id=61");
		app.get("/workflow/getAllActiveWFInstance.action?ts=1");
		assertEquals("[{\"PROCESSNAME\":\"WOSAFETY\",\"PROCESSDESC\":\"Safety review\"},{\"PROCESSNAME\":\"WOCHECK\",\"PROCESSDESC\":\"Site check\"}]", app.body);
		// the chosen process is stopped, not the first one
		app.get("/workflow/stopworkflow.action?wfprocess=WOCHECK");
		assertEquals("{\"SUCCESS\":true}", app.body);
		// Only WOCHECK is stopped; WOSAFETY stays active.
		assertEquals("0|Check the work order:ALEX:INACTIVE", route(61, "WOCHECK"));
		assertEquals("1|Review safety:ALEX:ACTIVE", route(61, "WOSAFETY"));
	}

	@Test
	public void routeWithChoicesUntilItStops() throws Exception {
		TestApp app = open("alex", "alex1234", 62);
		app.get("/workflow/initwfprocess.action?newStatus=WOAPPR");
		app.get("/workflow/inbox.action?ts=1");
		assertTrue(app.body, app.body.contains("Approve the work order") && app.body.contains("view.action?id=62"));

		app.get("/workorder/view.action?id=62");
		app.get("/workflow/wfaction.action?ts=1");
		assertTrue(app.body, app.body.contains("completeassignment.action") && app.body.contains("> Escalate"));
		app.get("/workflow/wfinput.action?ts=1");
		assertTrue(app.body, app.body.contains("> Approve<") && app.body.contains("> Escalate"));

		// reject: a manual input node asks again, on the same record
		app.post("/workflow/completeassignment.action", "newStatus", "3", "memo", "too costly");
		// After a reject the manual input node asks again, and the session still holds the work
		// order.
		assertTrue(app.body, app.body.contains("inputassignment.action") && app.body.contains("> Hand over"));
		assertEquals("WORKORDER", app.session().getAttribute("CURRENTMBONAME"));
		app.post("/workflow/inputassignment.action", "newStatus", "5");
		// Choice 5 ends the first assignment and makes a new active one on the same node.
		assertEquals("1|Approve the work order:ALEX:COMPLETE|Approve the work order:ALEX:ACTIVE", route(62, "WOAPPR"));

		app.get("/workflow/wfaction.action?ts=2");
		app.get("/workflow/wfinput.action?ts=2");
		// On the second pass the input choices no longer include Send back.
		assertTrue(app.body, app.body.contains("> Approve<") && !app.body.contains("Send back"));
		app.post("/workflow/completeassignment.action", "newStatus", "2");
		assertTrue(app.body, app.body.contains("../workorder/view.action?id=62\">Back to the record"));
		// Approving ends the process: the active flag is 0 and both assignments are complete.
		assertEquals("0|Approve the work order:ALEX:COMPLETE|Approve the work order:ALEX:COMPLETE", route(62, "WOAPPR"));
		app.get("/workflow/wfassignments.action?ts=1");
		assertTrue(app.body, app.body.contains("<td>COMPLETE</td>") && !app.body.contains("<td>ACTIVE</td>"));
	}

	@Test
	public void routeAutomaticallyThroughAnInteraction() throws Exception {
		// a single action shown all the same (DISPLAYONE): the assignment waits in the session
		TestApp app = open("alex", "alex1234", 63);
		app.get("/workflow/initwfprocess.action?newStatus=WOSAFETY");
		app.get("/workorder/view.action?id=63");
		app.get("/workflow/wfaction.action?ts=1");
		// A single action is still shown, already checked.
		assertTrue(app.body, app.body.contains("value=\"2\" checked> Safe"));

		app.get("/workorder/view.action?id=64");
		app.get("/workflow/initwfprocess.action?newStatus=WOCHECK");
		app.get("/workorder/view.action?id=64");
		app.get("/workflow/wfaction.action?ts=2");
		// The interaction's description is shown on the next page.
		assertTrue(app.body, app.body.contains("Inspect the site : Walk the area and note any hazard."));
		// The first assignment was completed automatically and the confirm step waits.
		assertEquals("1|Check the work order:ALEX:COMPLETE|Confirm the check:ALEX:ACTIVE", route(64, "WOCHECK"));
		// The WOSAFETY instance on 63 is not touched by routing 64.
		assertEquals("1|Review safety:ALEX:ACTIVE", route(63, "WOSAFETY"));
		app.get("/workflow/wfaction.action?ts=3");
		// Opening the page again completes the confirm step and ends the process.
		assertEquals("0|Check the work order:ALEX:COMPLETE|Confirm the check:ALEX:COMPLETE", route(64, "WOCHECK"));
	}

	@Test
	public void conditionsTaskNodesAndNothingToDo() throws Exception {
		TestApp app = open("alex", "alex1234", 65);
		app.get("/workflow/wfaction.action?ts=1");
		// No process has been started on 65 yet.
		assertTrue(app.body, app.body.contains("There is no workflow assignment for you on this record."));

		// priority 3 at Hilltop: neither conditioned action is offered
		app.get("/workflow/initwfprocess.action?newStatus=WOAPPR");
		app.get("/workorder/view.action?id=65");
		app.get("/workflow/wfaction.action?ts=2");
		// Priority 3 at Hilltop leaves out Escalate, which is conditioned.
		assertTrue(app.body, app.body.contains("> Reject") && !app.body.contains("Escalate"));
		app.post("/workflow/completeassignment.action", "newStatus", "3");
		assertTrue(app.body, app.body.contains("> Cancel the approval") && !app.body.contains("Hand over"));

		// a task node gives the next person an assignment; the process goes on
		app = open("alex", "alex1234", 66);
		app.get("/workflow/initwfprocess.action?newStatus=WOAPPR");
		app.get("/workorder/view.action?id=66");
		app.get("/workflow/wfaction.action?ts=3");
		// Choice 4 leads to a task node that gives SAM an assignment.
		app.post("/workflow/completeassignment.action", "newStatus", "4");
		assertEquals("1|Approve the work order:ALEX:COMPLETE|Supervisor review:SAM:ACTIVE", route(66, "WOAPPR"));
		app.get("/workflow/wfaction.action?ts=4");
		// The process is still active, but alex has no assignment on it now.
		assertTrue(app.body, app.body.contains("Process WOAPPR has no assignment for you on this record."));

		TestApp sam = open("sam", "sam12345", 66);
		sam.get("/workflow/wfaction.action?ts=1");
		// Opening the action page as sam completes the supervisor review and ends the process.
		assertEquals("0|Approve the work order:ALEX:COMPLETE|Supervisor review:SAM:COMPLETE", route(66, "WOAPPR"));
	}
}
