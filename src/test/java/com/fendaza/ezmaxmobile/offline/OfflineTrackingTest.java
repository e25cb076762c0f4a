/*
 * Exercises the tracking pages for uploaded transactions (/txntrack) and database requests
 * (/dbtrack) through a signed-in TestApp, plus two direct calls into the tracking and processing
 * code. Rows come from a real upload or from DBUtils inserts. The tests then fetch pages and
 * search the HTML for the row's view link or status cell, and check the tables directly with one.
 * RUN marks ids and texts as this run's, since earlier runs leave rows behind.
 */
package com.fendaza.ezmaxmobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.offline.model.EMMTransEntity;
import com.fendaza.ezmaxmobile.offline.service.TestService;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;
import com.opensymphony.xwork2.ActionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts2.ServletActionContext;
import org.junit.Test;

import psdi.mbo.StubMeta;

/** G2: the offline transactions under /txntrack and the database requests under /dbtrack. */
public class OfflineTrackingTest {

	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Returns the first column of the first row for a query with one string parameter, or null
	 * when no row matches; the connection is closed in finally.
	 */
	private static String one(String sql, String param) throws Exception {
		Connection c = DBUtils.getConnection();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void transactionsListSearchViewReprocessEditAndSoftDelete() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// The update targets work order 997, which the test expects not to exist, so the first
		// processing fails and the row is tracked as ERROR.
		String request = new JSONObject().element("WORKORDER", new JSONArray().element(new JSONObject().element("WORKORDERID", "997")
				.element("DESCRIPTION", "Grease the dock hinges " + RUN))).toString();
		// entityid ends in RUN, so the list search matches only this run's row, while
		// transentityid stays 997 for the processing.
		JSONObject tx = new JSONObject().element("_id", "tt-" + RUN).element("usertoken", "").element("entityname", "WORKORDER").element("entityid", "997-" + RUN)
				.element("transentityname", "WORKORDER").element("transentityid", "997").element("transtimestamp", "2026-12-17 10:00:00")
				.element("syncaction", "UPDATE").element("transjsonrequest", request);
		app.post("/offline/doUploadOfflineData.action", "jsonParam", new JSONObject().element("TRANSACTIONS", new JSONArray().element(tx)).toString());
		String id = one("SELECT transactionsid FROM transactions WHERE txid = ?", "tt-" + RUN);
		// The closing quote makes the match exact, so id 12 does not also match a link to id 123.
		String link = "view.action?id=" + id + "\"";

		// the tracking database outlives a test run: the lists may hold rows of earlier runs
		app.get("/txntrack/list.action?pagination.pageSize=1000");
		assertTrue(app.body, app.body.contains(link));
		app.get("/txntrack/list.action?search=997-" + RUN);
		assertTrue(app.body.contains(link));
		app.get("/txntrack/search.action?transaction.entityName=WORKORDER&transaction.status=ERROR&includeAll=true&pagination.pageSize=1000");
		assertTrue(app.body.contains(link));
		// A search by another entity must leave the row out.
		app.get("/txntrack/search.action?transaction.entityName=PUMP&includeAll=true");
		assertFalse(app.body.contains(link));

		app.get("/txntrack/view.action?id=" + id);
		assertTrue(app.body.contains("<td id=\"status\">ERROR</td>"));

		// reprocessing fails again and says why
		app.post("/txntrack/reprocess.action", "transaction.transactionId", id);
		// Reprocessing redirects back to the view page of the same transaction.
		assertTrue(app.location.endsWith("/txntrack/view.action?id=" + id));
		app.get("/txntrack/view.action?id=" + id);
		assertTrue(app.body, app.body.contains("not found") && app.body.contains("<td id=\"status\">ERROR</td>"));

		// the request edited to an existing work order is processed and kept
		app.post("/txntrack/editreprocess.action", "transaction.transactionId", id, "transaction.txRequest", request.replace("997", "83"));
		assertEquals("Grease the dock hinges " + RUN, StubMeta.one("SELECT DESCRIPTION FROM WORKORDER WHERE WORKORDERID = 83").get("DESCRIPTION"));
		assertEquals("PROCESSED", one("SELECT status FROM transactions WHERE transactionsid = ?", id));
		assertTrue(one("SELECT txrequest FROM transactions WHERE transactionsid = ?", id).contains("\"83\""));
		app.get("/txntrack/list.action?search=997-" + RUN);
		// Once PROCESSED, the row drops out of the default list; includeAll=true brings it back.
		assertFalse(app.body.contains(link));
		app.get("/txntrack/list.action?includeAll=true&search=997-" + RUN);
		assertTrue(app.body.contains(link));

		// A manual status change stores both the given status and the memo.
		app.post("/txntrack/changetxnstatus.action", "transaction.transactionId", id, "transaction.status", "ERROR", "transaction.memo", "checked");
		assertEquals("ERROR", one("SELECT status FROM transactions WHERE transactionsid = ?", id));
		assertEquals("checked", one("SELECT memo FROM transactions WHERE transactionsid = ?", id));

		// delete keeps the row, marked DELETED
		app.post("/txntrack/delete.action", "transaction.transactionId", id, "transaction.memo", "done");
		assertTrue(app.location.contains("/txntrack/list.action"));
		assertEquals("DELETED", one("SELECT status FROM transactions WHERE transactionsid = ?", id));
		app.get("/txntrack/view.action?id=" + id);
		assertTrue(app.body.contains("<td id=\"status\">DELETED</td>"));
	}

	@Test
	public void aTransactionWithNoParentIsTrackedAsItsOwnParent() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		EMMTransEntity tx = new EMMTransEntity();
		tx.setId("np-" + RUN);
		tx.setEntityName("WORKORDER");
		tx.setTransEntityName("WORKORDER");
		tx.setSyncAction("UPDATE");
		tx.setTransJsonRequest(new JSONObject().element("WORKORDER", new JSONArray().element(new JSONObject().element("WORKORDERID", "996")
				.element("DESCRIPTION", "Oil the gate " + RUN))).toString());
		// No parent transaction is passed; the call must return true.
		assertTrue(DBUtils.getInstance().trackTransaction(tx, null, user));
		assertEquals("RECEIVED", one("SELECT status FROM transactions WHERE txid = ?", "np-" + RUN));
		// With no parent, the parent hash code stored is the transaction's own hash code.
		assertEquals(one("SELECT txhashcode FROM transactions WHERE txid = ?", "np-" + RUN), one("SELECT parenttxhashcode FROM transactions WHERE txid = ?", "np-" + RUN));
	}

	@Test
	public void aStoredTransactionWithNoSyncActionIsRefusedWithItsKey() throws Exception {
		// the service reads the offline configuration through the action context of a request
		TestService service = TestApp.context().getBean(TestService.class);
		// processTransaction reads its configuration through the action context, so an empty
		// context with the servlet context is set here and cleared in finally, leaving no context
		// on this thread for later tests.
		ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
		ServletActionContext.setServletContext(TestApp.context().getServletContext());
		EMMTransEntity tx = new EMMTransEntity();
		tx.setEntityName("PUMP");
		tx.setTransEntityName("PUMP");
		tx.setSyncAction("UPDATE");
		try {
			service.processTransaction(tx);
			fail("processed");
		} catch (OfflineException e) {
			assertEquals("No sync action configured for PUMP|PUMP|UPDATE", e.getMessage());
		} finally {
			ActionContext.setContext(null);
		}
	}

	@Test
	public void databaseRequestsOfTheUserListSearchViewAndDelete() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		// The second row's user id is "1" plus mine, a different id, so only the first may appear
		// in this user's list.
		String mine = OfflineUtils.createUniqueId(user, "D" + RUN);
		DBUtils.getInstance().insertDatabaseRequest("INIT", "ERROR", "target/mine" + RUN, "2026-12-17", "", mine, "Error: mine " + RUN, 0);
		DBUtils.getInstance().insertDatabaseRequest("INIT", "ERROR", "target/other" + RUN, "2026-12-17", "", "1" + mine, "Error: other " + RUN, 0);
		String id = one("SELECT dbautokeyid FROM dbrequests WHERE url = ?", "target/mine" + RUN);

		app.get("/dbtrack/list.action?pagination.pageSize=1000");
		assertTrue(app.body, app.body.contains("Error: mine " + RUN));
		assertFalse(app.body.contains("Error: other " + RUN));
		// Search by status and user id must find this run's row by its exact view link.
		app.get("/dbtrack/search.action?databaseRequest.status=ERROR&databaseRequest.userid=" + mine);
		assertTrue(app.body.contains("view.action?id=" + id + "\""));
		app.get("/dbtrack/view.action?id=" + id);
		assertTrue(app.body.contains("target/mine" + RUN));

		// Unlike the transaction delete, this one removes the request row entirely.
		app.post("/dbtrack/delete.action", "databaseRequest.databaseid", id);
		assertTrue(app.location.contains("/dbtrack/list.action"));
		assertNull(one("SELECT dbautokeyid FROM dbrequests WHERE url = ?", "target/mine" + RUN));
	}
}
