package com.fendaza.ezmaxmobile.offline.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSavedQueryXMLService;
import com.fendaza.ezmaxmobile.offline.service.OfflineService;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/** F7: saved queries checked against the server, kept in Derby and its backup file, offline tables, admin page. */
public class SavedQueryTest {

	private static String rows(Connection c, String sql) throws Exception {
		StringBuilder b = new StringBuilder();
		ResultSet rs = c.createStatement().executeQuery(sql);
		while (rs.next()) {
			b.append(rs.getString(1)).append(";");
		}
		return b.toString();
	}

	@Test
	public void savedQueriesReachTheOfflineTablesAndTheAdminPage() throws Exception {
		TestApp app = new TestApp();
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
		sq.offlineSavedQueryXMLService.verifyQueryAgainstXML(TestApp.context().getServletContext(), conn);
		sq.getStartCenters();
		sq.getPortlets();
		sq.getQueries();
		assertEquals("701;", rows(conn, "SELECT SCCONFIGID FROM STARTCENTER"));
		assertEquals("EMM_MYWO|WORKORDER;", rows(conn, "SELECT QUERYCLAUSENAME || '|' || TABLENAME FROM PORTLET"));
		assertEquals("EMM_APPR;EMM_MYWO;", rows(conn, "SELECT CLAUSENAME FROM QUERY ORDER BY CLAUSENAME"));
		conn.close();

		app.get("/admintool/savedquery.action?ts=1");
		assertTrue(app.body, app.body.contains("EMM_MYWO") && app.body.contains("EMM_APPR"));
		app.get("/admintool/editquery.action?id=701");
		assertTrue(app.body, app.body.contains("Online clause: lead = &#39;ALEX&#39;") || app.body.contains("Online clause: lead = 'ALEX'"));
		app.post("/admintool/savequery.action", "id", "701", "query.offlineClause", "lead = 'ALEX' and status <> 'CLOSE'", "ready", "Y");
		assertEquals(302, app.status);
		app.get("/admintool/enablequery.action?id=702&toggle=true");
		app.post("/admintool/saveconfig.action", "properties.queryPrefix", "EMM_,EZMM_", "properties.timeout", "45",
				"properties.recordLimit", "100", "properties.supportedApps", "WOTRACK,SR");
		app.get("/admintool/savedquery.action?ts=1&search=Approved&type=0");
		assertTrue(app.body, !app.body.contains("EMM_MYWO") && app.body.contains("toggle=false") && app.body.contains("value=\"45\""));
		app.get("/admintool/editquery.action?id=701");
		assertTrue(app.body, app.body.contains("and status &lt;&gt; &#39;CLOSE&#39;") || app.body.contains("and status &lt;&gt; 'CLOSE'"));
		assertTrue(app.body.contains("value=\"Y\" checked> Offline ready"));
		String backup = new String(Files.readAllBytes(new File(OfflineUtils.getXmlFolder(), "savedquerymap.xml").toPath()), "UTF-8");
		assertTrue(backup, backup.contains("status &lt;&gt; 'CLOSE'") && backup.contains("<SQ_TIMEOUT>45</SQ_TIMEOUT>"));

		app.get("/admintool/editquery.action?id=999");
		assertTrue(app.body.contains("Saved query 999 not found."));
	}
}
