/*
 * Tests the offline saved-query feature against the TestApp stub server, taking each service from
 * the Spring context. Saved queries go from the server's QUERY table into the XML document through
 * verifyQueryAgainstXML, then into a temporary database file through the action's getStartCenters,
 * getPortlets and getQueries, and on to the admin pages, whose edits are written back to the XML
 * backup. Each test builds a new TestApp, and a test signs in when it uses web pages or the admin
 * save action. The folder structure must exist before the document is checked. The one row added
 * to the stub QUERY table is deleted in a finally block.
 */
package com.fendaza.ezmaxmobile.offline.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.offline.model.OfflinePortlet;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryServiceImpl;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryXMLService;
import com.fendaza.ezmaxmobile.offline.service.OfflineService;
import com.fendaza.ezmaxmobile.offline.util.MaximoDatabaseHelper;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/** F7: saved queries checked against the server, kept in Derby and its backup file, offline tables, admin page. */
public class SavedQueryTest {

	/**
	 * Runs the query and joins the first column of every row, each followed by ";", so rows A and
	 * B give "A;B;" and no rows give "". The caller closes the connection.
	 */
	private static String rows(Connection c, String sql) throws Exception {
		StringBuilder b = new StringBuilder();
		ResultSet rs = c.createStatement().executeQuery(sql);
		while (rs.next()) {
			b.append(rs.getString(1)).append(";");
		}
		return b.toString();
	}

	@Test
	public void savedQueryEditsAndOfflineClausesOutlastNewerDocumentsAndLineBreaks() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// The database file sits in a new temporary directory under target, so no earlier run's
		// tables are found in it.
		Connection conn = TestApp.context().getBean(OfflineDatabaseService.class)
				.getConnection(new File(Files.createTempDirectory(new File("target").toPath(), "f7b").toFile(), "sq.db").getPath());
		// Built before the check so that the XML folder, where savedquerymap.xml is kept, exists.
		OfflineUtils.buildFolderStructure();
		TestApp.context().getBean(OfflineSavedQueryXMLService.class).verifyQueryAgainstXML(TestApp.context().getServletContext(), conn);

		// a service that read the document before another one saved it keeps its own later edit
		OfflineSavedQueryXMLService first = TestApp.context().getBean(OfflineSavedQueryXMLService.class);
		// first loads the document before the other lookup saves its disable of 702, so first's
		// later enable is made on a copy read before that save.
		first.getSavedQueryDocument();
		TestApp.context().getBean(OfflineSavedQueryXMLService.class).enable_disableQuery("702", false);
		first.enable_disableQuery("702", true);
		// The fresh lookup must see "Y", the value from first's enable, in pulldownenabled on the
		// last child of the query node.
		assertEquals("Y", TestApp.context().getBean(OfflineSavedQueryXMLService.class).findXMLQueryNodeByID("702").getLastChild()
				.getAttributes().getNamedItem("pulldownenabled").getNodeValue());

		// a new online clause with line breaks: the offline clause set after it was added outlasts the next check
		String id = String.valueOf(800000000 + System.currentTimeMillis() / 1000 % 100000000);
		// The id, built above as 800000000 plus the epoch seconds mod 100000000, changes between
		// runs; for example 1700000123 seconds gives "800000123". The online clause holds a CR LF
		// line break.
		psdi.mbo.StubMeta.update("INSERT INTO QUERY VALUES (?, 'WOTRACK', 'EMM_PUMPS', 'ALEX', 'Pump work orders', ?, 1)", Long.parseLong(id),
				"status = 'APPR'\r\nand location = 'BR300'");
		try {
			// This first check brings the new server query into the XML.
			TestApp.context().getBean(OfflineSavedQueryXMLService.class).verifyQueryAgainstXML(TestApp.context().getServletContext(), conn);
			// Sets an offline clause on the new query through the admin page and marks it ready.
			app.post("/admintool/savequery.action", "id", id, "query.offlineClause", "status = 'APPR'", "ready", "Y");
			// A second check after the edit, which by the assertion below must keep the offline
			// clause rather than replace it with the online one.
			TestApp.context().getBean(OfflineSavedQueryXMLService.class).verifyQueryAgainstXML(TestApp.context().getServletContext(), conn);
			assertEquals("status = 'APPR'", TestApp.context().getBean(OfflineSavedQueryXMLService.class).findXMLQueryNodeByID(id).getLastChild().getTextContent());
		} finally {
			// Runs even when an assertion fails, so the added row never remains for the next run.
			psdi.mbo.StubMeta.update("DELETE FROM QUERY WHERE QUERYID = ?", Long.parseLong(id));
			conn.close();
		}
	}

	@Test
	public void savedQueriesOfViewsKeepToTheViewRunWithNoTimeoutAndReleaseTheirConnection() throws Exception {
		// No sign-in: only services are used here.
		new TestApp();
		OfflineService offlineService = TestApp.context().getBean(OfflineService.class);
		OfflineSavedQueryXMLService xml = TestApp.context().getBean(OfflineSavedQueryXMLService.class);
		xml.initXMLForDerby();
		// Built by hand from the two context services.
		OfflineSavedQueryServiceImpl savedQueries = new OfflineSavedQueryServiceImpl(offlineService, xml);

		// a saved query on a view object: its OR stays inside the query's own condition
		java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
		row.put("QUERYID", "709");
		row.put("CLAUSE", "wonum = '7001' or wonum = '7002'");
		row.put("EXTENDSOBJECT", "WORKORDER");
		row.put("VIEWWHERE", "wonum = '7002'");
		// configureOfflinePortlet is private, so it is reached by reflection with setAccessible.
		java.lang.reflect.Method configure = OfflineSavedQueryServiceImpl.class.getDeclaredMethod("configureOfflinePortlet", org.apache.commons.beanutils.DynaBean.class);
		configure.setAccessible(true);
		// LazyDynaMap exposes the map's keys as DynaBean properties.
		OfflinePortlet portlet = (OfflinePortlet) configure.invoke(savedQueries, new org.apache.commons.beanutils.LazyDynaMap(row));
		// With clause "7001 or 7002" and view condition "7002", one row means the OR stayed
		// grouped inside the query's own condition; joined ungrouped as "a or b and c" it would
		// match both 7001 and 7002.
		SelectQuery query = new SelectQuery().column("WONUM").from(portlet.getTableName()).where(portlet.getWhereClause());
		// run with no timeout given
		assertEquals(1, offlineService.getDynaClassBySql(query, new Pagination(), null).getRows().size());

		// the record count of a clause that fails gives its connection back
		java.lang.reflect.Field datasource = MaximoDatabaseHelper.class.getDeclaredField("datasource");
		// datasource is a static field, so get is called with null.
		datasource.setAccessible(true);
		// Cast to the DBCP pool to read its count of connections in use.
		org.apache.commons.dbcp.BasicDataSource pool = (org.apache.commons.dbcp.BasicDataSource) datasource.get(null);
		// Waits for scheduled jobs first so their connections do not change the count between the
		// two readings.
		TestApp.waitForScheduledJobs();
		int active = pool.getNumActive();
		try {
			// NOSUCHCOLUMN makes the count query fail; fail below throws an AssertionError, which
			// the catch of Exception does not take.
			savedQueries.checkRecordLimit(new SelectQuery().column("WONUM").from("WORKORDER").where("NOSUCHCOLUMN = 1"));
			org.junit.Assert.fail("counted");
		} catch (Exception e) {
			// The same active count as before shows the failed count gave its connection back.
			assertEquals(active, pool.getNumActive());
		}
	}

	@Test
	public void savedQueriesReachTheOfflineTablesAndTheAdminPage() throws Exception {
		TestApp app = new TestApp();
		// The action's services, user and connection are set directly on its fields.
		OfflineSavedQueryAction sq = new OfflineSavedQueryAction();
		sq.user = app.signIn("alex", "alex1234");
		sq.offlineService = TestApp.context().getBean(OfflineService.class);
		sq.offlineDatabaseService = TestApp.context().getBean(OfflineDatabaseService.class);
		sq.offlineSavedQueryXMLService = TestApp.context().getBean(OfflineSavedQueryXMLService.class);
		sq.setSqliteEnabled(true);
		File db = new File(Files.createTempDirectory(new File("target").toPath(), "f7").toFile(), "sq.db");
		Connection conn = sq.offlineDatabaseService.getConnection(db.getPath());
		sq.conn = conn;

		// the server's saved queries with the prefix join the XML; start centers, portlets and queries go offline
		OfflineUtils.buildFolderStructure();
		// Adds the server's queries whose names carry the prefix to the XML before they are
		// written offline.
		sq.offlineSavedQueryXMLService.verifyQueryAgainstXML(TestApp.context().getServletContext(), conn);
		sq.getStartCenters();
		sq.getPortlets();
		sq.getQueries();
		assertEquals("701;", rows(conn, "SELECT SCCONFIGID FROM STARTCENTER"));
		// SQL "||" joins clause name and table name per portlet row.
		assertEquals("EMM_MYWO|WORKORDER;", rows(conn, "SELECT QUERYCLAUSENAME || '|' || TABLENAME FROM PORTLET"));
		// ORDER BY fixes the row order for the comparison.
		assertEquals("EMM_APPR;EMM_MYWO;", rows(conn, "SELECT CLAUSENAME FROM QUERY ORDER BY CLAUSENAME"));
		conn.close();

		app.get("/admintool/savedquery.action?ts=1");
		assertTrue(app.body, app.body.contains("EMM_MYWO") && app.body.contains("EMM_APPR"));
		app.get("/admintool/editquery.action?id=701");
		// Accepts the quotes HTML-escaped or raw.
		assertTrue(app.body, app.body.contains("Online clause: lead = &#39;ALEX&#39;") || app.body.contains("Online clause: lead = 'ALEX'"));
		app.post("/admintool/savequery.action", "id", "701", "query.offlineClause", "lead = 'ALEX' and status <> 'CLOSE'", "ready", "Y");
		// 302 is the redirect after a save.
		assertEquals(302, app.status);
		app.get("/admintool/enablequery.action?id=702&toggle=true");
		// Sets two prefixes, a 45 timeout, a record limit of 100 and two supported apps.
		app.post("/admintool/saveconfig.action", "properties.queryPrefix", "EMM_,EZMM_", "properties.timeout", "45",
				"properties.recordLimit", "100", "properties.supportedApps", "WOTRACK,SR");
		app.get("/admintool/savedquery.action?ts=1&search=Approved&type=0");
		// The search leaves out EMM_MYWO, 702 now shows a toggle=false link, and the timeout field
		// holds 45.
		assertTrue(app.body, !app.body.contains("EMM_MYWO") && app.body.contains("toggle=false") && app.body.contains("value=\"45\""));
		app.get("/admintool/editquery.action?id=701");
		assertTrue(app.body, app.body.contains("and status &lt;&gt; &#39;CLOSE&#39;") || app.body.contains("and status &lt;&gt; 'CLOSE'"));
		assertTrue(app.body.contains("value=\"Y\" checked> Offline ready"));
		// The backup is read as UTF-8 text and must hold the escaped clause and the new timeout.
		String backup = new String(Files.readAllBytes(new File(OfflineUtils.getXmlFolder(), "savedquerymap.xml").toPath()), "UTF-8");
		assertTrue(backup, backup.contains("status &lt;&gt; 'CLOSE'") && backup.contains("<SQ_TIMEOUT>45</SQ_TIMEOUT>"));

		app.get("/admintool/editquery.action?id=999");
		// An unknown id gives a message instead of the edit form.
		assertTrue(app.body.contains("Saved query 999 not found."));
	}
}
