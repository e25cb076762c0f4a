/*
 * Tests the offline database endpoints: full and delta SQLite builds, attachment packages,
 * resources, server time, the scheduled cache, clean-up, paged JDBC queries and the in-memory
 * cache. The background build is refused by the licence check, so tests do the build's work
 * directly with the provider action. They move the result to the completed folder and register a
 * COMP request with DBUtils, then poll or download through TestApp as a device would. Loops with
 * sleeps wait for asynchronous work, such as request rows leaving PROCESS or the scheduled cache
 * trigger. Downloads arrive as zip bytes, which unzip writes into a temp folder under target,
 * where SQLite files are opened with the sqlite JDBC driver and read with rows.
 */
package com.fendaza.ezmaxmobile.offline.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.offline.service.OfflineDatabaseService;
import com.fendaza.ezmaxmobile.offline.service.OfflineService;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.DateTimeParser;
import com.fendaza.ezmaxmobile.offline.util.MaximoDatabaseHelper;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/** F1-F6: offline SQLite builds, attachments package, resources, server time, cache and clean-up. */
public class OfflineDatabaseTest {

	private OfflineSqlDataProviderAction provider(User user, Connection conn, String jsonParam) throws Exception {
		// Assembles the data provider by hand: the user, both services from the application
		// context, SQLite mode, the connection its tables are written to, and the request JSON are
		// set directly on its fields.
		OfflineSqlDataProviderAction p = new OfflineSqlDataProviderAction();
		p.user = user;
		p.offlineService = TestApp.context().getBean(OfflineService.class);
		p.offlineDatabaseService = TestApp.context().getBean(OfflineDatabaseService.class);
		p.setSqliteEnabled(true);
		p.conn = conn;
		p.jsonParam = jsonParam;
		return p;
	}

	private static List<String> rows(Connection c, String sql) throws Exception {
		// Collects the first column of every row as strings, in result order.
		List<String> rows = new ArrayList<String>();
		ResultSet rs = c.createStatement().executeQuery(sql);
		while (rs.next()) {
			rows.add(rs.getString(1));
		}
		return rows;
	}

	/** unzips the one file of the reply into target/ and returns its path */
	private static List<String> unzip(byte[] zip, File dir) throws Exception {
		// Names keep their folders, with backslashes turned into slashes for comparison, but each
		// file is written under its base name only, so entries with the same base name replace one
		// another.
		List<String> names = new ArrayList<String>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			names.add(e.getName().replace('\\', '/'));
			File f = new File(dir, new File(e.getName()).getName());
			Files.copy(zis, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return names;
	}

	/**
	 * Polls up to 60 times at 500 ms, about 30 s, and returns the last row read, which can still
	 * be null or in PROCESS when time runs out.
	 */
	private static JSONObject waitForRow(String uid, String type, String syncdate) throws Exception {
		JSONObject row = null;
		for (int i = 0; i < 60; i++) {
			row = DBUtils.getInstance().getDatabaseRequest(uid, type, syncdate);
			if (row != null && !row.getString("status").equals("PROCESS")) {
				break;
			}
			Thread.sleep(500);
		}
		return row;
	}

	@Test
	public void fullBuildIsQueuedPolledPackagedAndDownloaded() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		// The current millis make the unique id, and so the request row, new on each run.
		String dev = "F1" + System.currentTimeMillis();
		String uid = OfflineUtils.createUniqueId(user, dev);

		// queued with a position; the build signs the user in again, which the licence refuses
		app.post("/offline/getSQLite.action", "deviceId", dev);
		JSONObject reply = JSONObject.fromObject(app.body);
		assertEquals("PROCESS", reply.getString("STATUS"));
		assertTrue(reply.getInt("POSITION") >= 1);
		assertEquals(4, reply.getInt("THRESHOLD"));
		JSONObject row = waitForRow(uid, "INIT", "");
		assertEquals("ERROR", row.getString("status"));
		assertTrue(row.getString("message"), row.getString("message").contains("INVALIDLICENSE"));
		// A second request after the error is queued again with a position rather than reporting
		// the error.
		app.post("/offline/getSQLite.action", "deviceId", dev);
		assertEquals("PROCESS", JSONObject.fromObject(app.body).getString("STATUS"));
		assertTrue(JSONObject.fromObject(app.body).has("POSITION"));

		// while the cache lock is held, a new request waits and is queued once the lock goes
		final TestApp waiting = new TestApp();
		waiting.signIn("alex", "alex1234");
		final String dev3 = dev + "c";
		// the scheduled cache build takes the same lock: its first run ends before the test takes it
		TestApp.waitForScheduledJobs();
		File lock = new File(OfflineUtils.getLockFilename());
		lock.createNewFile();
		// The request blocks while the lock file exists, so it runs on its own thread; an
		// exception text is stored in body so the assertion shows it.
		Thread t = new Thread() {
			public void run() {
				try {
					waiting.post("/offline/getSQLite.action", "deviceId", dev3);
				} catch (Exception e) {
					waiting.body = e.toString();
				}
			}
		};
		t.start();
		Thread.sleep(1500);
		// After 1.5 s with the lock held, no request row exists yet.
		assertNull(DBUtils.getInstance().getDatabaseRequest(OfflineUtils.createUniqueId(user, dev3), "INIT", ""));
		lock.delete();
		// After the lock goes, the thread gets up to 10 s to finish.
		t.join(10000);
		assertTrue(waiting.body, JSONObject.fromObject(waiting.body).has("POSITION"));

		// the build's work as the signed-in user: work orders into the SQLite file, packaged, marked COMP
		String dev2 = dev + "b";
		String uid2 = OfflineUtils.createUniqueId(user, dev2);
		// The file is named uid2 + ".db" in the process folder, the name moveCompletedDB looks
		// for.
		Connection conn = TestApp.context().getBean(OfflineDatabaseService.class).getConnection(OfflineUtils.getProcessDBFolder() + File.separator + uid2 + ".db");
		provider(user, conn, null).getWorkOrders();
		conn.close();
		// Moving yields uid2.encrypted in the completed folder, which the COMP request row then
		// points to.
		OfflineUtils.moveCompletedDB(OfflineUtils.getProcessDBFolder(), OfflineUtils.getCompDBFolder(), uid2);
		File encrypted = new File(OfflineUtils.getCompDBFolder(), uid2 + ".encrypted");
		assertTrue(encrypted.exists());
		DBUtils.getInstance().insertDatabaseRequest("INIT", "COMP", encrypted.getAbsolutePath(), new Date().toString(), "", uid2, "", 0);
		// Links document info 701 to uid2, so the poll lists it under ATTACHMENTS.
		DBUtils.getInstance().insertEMMDocTrans("701", uid2, "9");

		app.post("/offline/getSQLite.action", "deviceId", dev2);
		reply = JSONObject.fromObject(app.body);
		assertEquals("COMP", reply.getString("STATUS"));
		assertEquals("offline/downloadSQLite.action", reply.getString("ACTION"));
		assertEquals("701", reply.getJSONArray("ATTACHMENTS").getJSONObject(0).getString("docinfoid"));
		app.post("/offline/downloadSQLite.action", "deviceId", dev2);
		assertEquals(200, app.status);
		File dir = Files.createTempDirectory(new File("target").toPath(), "f1").toFile();
		List<String> names = unzip(app.bytes, dir);
		// Exactly one entry, opened by its base name in the temp folder.
		assertEquals(1, names.size());
		Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, new File(names.get(0)).getName()).getPath());
		List<String> wonums = rows(sqlite, "SELECT WONUM FROM WORKORDER ORDER BY WONUM");
		assertTrue(wonums.toString(), wonums.contains("7002"));
		sqlite.close();
		// downloaded: request row and attachment rows gone
		assertNull(DBUtils.getInstance().getDatabaseRequest(uid2, "INIT", ""));
		assertEquals(0, DBUtils.getInstance().getEMMDocTrans(uid2).size());

		// mock request: the table is made without rows
		conn = TestApp.context().getBean(OfflineDatabaseService.class).getConnection(new File(dir, "mock.db").getPath());
		OfflineSqlDataProviderAction mock = provider(user, conn, null);
		mock.setMockRequest(true);
		mock.getWorkOrders();
		assertEquals("0", rows(conn, "SELECT COUNT(*) FROM WORKORDER").get(0));
		conn.close();
	}

	@Test
	public void deltaBuildReplacesChangedAndDeletesClosedWorkOrders() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		// The sync time is two minutes back, in MM/dd/yyyy HH:mm:ss form, so the changes made just
		// below fall after it.
		String synctime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 120000));
		String param = "{\"synctime\":\"" + synctime + "\"}";
		// changed through the app: the save stamps the change date
		app.get("/workorder/view.action?id=702");
		app.post("/workorder/setValue.action", "field", "DESCRIPTION", "value", "Strainer cleaned");
		app.post("/workorder/save.action", "currentAction", "view.action?id=702");
		Connection h2 = MaximoDatabaseHelper.getConnection();
		// Work order 701 gets a fresh change date and its history flag set directly in H2; the
		// delta must list it as deleted (D) while 702 is replaced (R).
		h2.createStatement().executeUpdate("UPDATE WORKORDER SET CHANGEDATE = CURRENT_TIMESTAMP, HISTORYFLAG = 1 WHERE WORKORDERID = 701");
		h2.close();

		File db = new File(Files.createTempDirectory(new File("target").toPath(), "f2").toFile(), "delta.db");
		Connection conn = TestApp.context().getBean(OfflineDatabaseService.class).getConnection(db.getPath());
		provider(user, conn, param).getWorkOrdersDelta();
		assertEquals("[7001|D, 7002|R]", rows(conn, "SELECT WONUM || '|' || TXDBACTION FROM WORKORDER WHERE WONUM LIKE '700%' ORDER BY WONUM").toString());
		assertEquals("Strainer cleaned", rows(conn, "SELECT DESCRIPTION FROM WORKORDER WHERE WONUM = '7002'").get(0));
		conn.close();

		// packaged under the sync time, as the delta build names it: the device downloads it with the same synctime
		String devD = "F2d" + System.currentTimeMillis();
		// The file name is the unique id followed by the sync time without separators, in
		// MMddyyyyHHmmss form.
		String name = OfflineUtils.createUniqueId(user, devD) + new SimpleDateFormat("MMddyyyyHHmmss").format(DateTimeParser.parseDateTime(synctime));
		Files.copy(db.toPath(), new File(OfflineUtils.getProcessDBFolder(), name + ".db").toPath());
		OfflineUtils.moveCompletedDB(OfflineUtils.getProcessDBFolder(), OfflineUtils.getCompDBFolder(), name);
		// The download sends the same synctime, from which the file name is found.
		app.post("/offline/downloadSQLite.action", "deviceId", devD, "jsonParam", param);
		File dir = Files.createTempDirectory(new File("target").toPath(), "f2d").toFile();
		Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, new File(unzip(app.bytes, dir).get(0)).getName()).getPath());
		assertEquals("[7001|D, 7002|R]", rows(sqlite, "SELECT WONUM || '|' || TXDBACTION FROM WORKORDER WHERE WONUM LIKE '700%' ORDER BY WONUM").toString());
		sqlite.close();

		// queued under its sync time; the position keeps its key on the next poll
		String dev = "F2" + System.currentTimeMillis();
		app.post("/offline/getDeltaSQLite.action", "deviceId", dev, "jsonParam", param);
		assertEquals("PROCESS", JSONObject.fromObject(app.body).getString("STATUS"));
		String uid = OfflineUtils.createUniqueId(user, dev);
		// Waits until the DELTA row for this sync time leaves PROCESS before polling again.
		waitForRow(uid, "DELTA", synctime);
		app.post("/offline/getDeltaSQLite.action", "deviceId", dev, "jsonParam", param);
		assertTrue(app.body, JSONObject.fromObject(app.body).has("POSITION"));
		// A delta request creates no INIT row.
		assertNull(DBUtils.getInstance().getDatabaseRequest(uid, "INIT", ""));

		// A missing sync time and an unparseable one give different error messages.
		app.post("/offline/getDeltaSQLite.action", "deviceId", dev, "jsonParam", "{}");
		assertEquals("Please provide a value for your last sync time.", JSONObject.fromObject(app.body).getString("errMsg"));
		app.post("/offline/getDeltaSQLite.action", "deviceId", dev, "jsonParam", "{\"synctime\":\"yesterday\"}");
		assertTrue(JSONObject.fromObject(app.body).getString("errMsg").startsWith("Invalid Timestamp"));
	}

	@Test
	public void attachmentsPackageHoldsTheFilesOfSupportedTypes() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		String dev = "F3" + System.currentTimeMillis();
		// The ids are 701, a non-numeric one and 702; only the two numeric ones are expected to be
		// answered.
		String param = "{\"attachments\":[{\"DOCINFOID\":\"701\"},{\"DOCINFOID\":\"70x\"},{\"DOCINFOID\":\"702\"}]}";
		JSONObject reply = null;
		// The package is built in the background, so the request is repeated up to 30 times at 500
		// ms until COMP.
		for (int i = 0; i < 30; i++) {
			app.post("/offline/getAttachments.action", "deviceId", dev, "jsonParam", param);
			reply = JSONObject.fromObject(app.body);
			if (reply.getString("STATUS").equals("COMP")) {
				break;
			}
			Thread.sleep(500);
		}
		assertEquals("COMP", reply.getString("STATUS"));
		assertEquals(2, reply.getJSONArray("ATTACHMENTS").size());
		// 701 is packaged with its URL; 702 is refused for its file type.
		JSONObject manual = reply.getJSONArray("ATTACHMENTS").getJSONObject(0);
		assertEquals("1", manual.getString("DOWNLOADED"));
		assertEquals("/OFFLINEDOCS/701.txt", manual.getString("URL"));
		JSONObject parts = reply.getJSONArray("ATTACHMENTS").getJSONObject(1);
		assertEquals("0", parts.getString("DOWNLOADED"));
		assertEquals(OfflineUtils.MESSAGE_ATTACHMENTS_ERROR_FILETYPE, parts.getString("MESSAGE"));

		app.post("/offline/downloadAttachments.action", "deviceId", dev);
		List<String> names = unzip(app.bytes, Files.createTempDirectory(new File("target").toPath(), "f3").toFile());
		// The zip holds 701.txt under OFFLINEDOCS and nothing for 702.
		assertTrue(names.toString(), names.toString().contains("OFFLINEDOCS/701.txt") && !names.toString().contains("702"));

		// no numeric id: an empty package, not a request left in PROCESS
		String dev2 = dev + "b";
		// With only a non-numeric id, the request must still reach COMP, with an empty list.
		for (int i = 0; i < 30; i++) {
			app.post("/offline/getAttachments.action", "deviceId", dev2, "jsonParam", "{\"attachments\":[{\"DOCINFOID\":\"abc\"}]}");
			if (app.body.contains("COMP")) {
				break;
			}
			Thread.sleep(500);
		}
		assertEquals(0, JSONObject.fromObject(app.body).getJSONArray("ATTACHMENTS").size());
		// With no jsonParam at all, the error message is returned.
		app.post("/offline/getAttachments.action", "deviceId", dev2);
		assertEquals("Please provide a list of attachments you would like to download.", JSONObject.fromObject(app.body).getString("errMsg"));
	}

	@Test
	public void importedRowsLackingAColumnLeaveItEmpty() throws Exception {
		OfflineDatabaseService service = TestApp.context().getBean(OfflineDatabaseService.class);
		Connection conn = service.getConnection(new File(Files.createTempDirectory(new File("target").toPath(), "f8").toFile(), "rows.db").getPath());
		// The second row lacks column B.
		String rows = "[{\"A\":\"1\",\"B\":\"pump\"},{\"A\":\"2\"}]";
		// The same rows go in once as a JSONArray and once as a plain List; both must store NULL
		// for the missing B, shown as '-'.
		service.importTable(conn, "JSONROWS", net.sf.json.JSONArray.fromObject(rows), "A,B");
		service.importTable(conn, "LISTROWS", new ArrayList<Object>(net.sf.json.JSONArray.fromObject(rows)), "A,B");
		assertEquals("[1|pump, 2|-]", rows(conn, "SELECT A || '|' || IFNULL(B, '-') FROM JSONROWS ORDER BY A").toString());
		assertEquals("[1|pump, 2|-]", rows(conn, "SELECT A || '|' || IFNULL(B, '-') FROM LISTROWS ORDER BY A").toString());
		conn.close();
	}

	@Test
	public void packageFilesOutlastAFailedDecryptAndUnzipIntoTheirFolders() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "f9").toFile();
		File damaged = new File(dir, "damaged.encrypted");
		Files.write(damaged.toPath(), "not encrypted".getBytes("UTF-8"));
		// Decrypting content that was never encrypted must throw and leave the source file in
		// place.
		try {
			OfflineUtils.decrypt(damaged.getPath(), new File(dir, "damaged.zip").getPath());
			org.junit.Assert.fail("decrypted");
		} catch (Exception e) {
			assertTrue(damaged.exists());
		}

		File docs = new File(dir, "docs");
		new File(docs, "sub").mkdirs();
		Files.write(new File(docs, "sub/a.txt").toPath(), "a".getBytes("UTF-8"));
		// Zipping the docs folder and unzipping it into out keeps the docs folder name and its sub
		// folder.
		OfflineUtils.zip(docs.getPath(), dir + "/docs.zip");
		OfflineUtils.unZip(dir + "/docs.zip", dir + "/out");
		assertEquals("a", new String(Files.readAllBytes(new File(dir, "out/docs/sub/a.txt").toPath()), "UTF-8"));

		// The path joins the completed folder, the name and the extension.
		assertEquals(OfflineUtils.getCompDBFolder() + File.separator + "F9.db", OfflineUtils.getDBFilePath(OfflineUtils.COMP_FOLDER_NAME, "F9", OfflineUtils.DB_FILE_EXT));
	}

	@Test
	public void syncTimesParsedAtTheSameTimeComeOutRight() throws Exception {
		// Each time is parsed once on this thread first, giving the value every thread must
		// reproduce.
		final String[] times = { "12/17/2026 10:15:30", "01/02/2025 23:59:01" };
		final Date[] expected = { DateTimeParser.parseDateTime(times[0]), DateTimeParser.parseDateTime(times[1]) };
		final List<String> wrong = java.util.Collections.synchronizedList(new ArrayList<String>());
		// Four threads: even ones parse times[0], odd ones times[1], up to 2000 times each,
		// stopping early once any mismatch or exception is recorded.
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final int k = t % 2;
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 2000 && wrong.isEmpty(); i++) {
						try {
							if (!expected[k].equals(DateTimeParser.parseDateTime(times[k]))) {
								wrong.add(times[k]);
							}
						} catch (Exception e) {
							wrong.add(e.toString());
						}
					}
				}
			};
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertTrue(wrong.toString(), wrong.isEmpty());
	}

	@Test
	public void resourcesAndServerTime() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.post("/offline/getResource.action");
		String checksum = JSONObject.fromObject(app.body).getString("CHECKSUM");
		// The checksum must be two or more 32-character hex groups joined together.
		assertTrue(checksum, checksum.matches("([0-9a-f]{32}){2,}"));
		app.post("/offline/downloadResource.action");
		List<String> names = unzip(app.bytes, Files.createTempDirectory(new File("target").toPath(), "f4").toFile());
		assertTrue(names.toString(), names.toString().contains("login/login.jsp") && names.toString().contains("startcenter/main.jsp")
				&& names.toString().contains("offline/offlineconfig.xml"));

		app.post("/offline/getTxTimeStamp.action");
		String time = JSONObject.fromObject(app.body).getString("TXTIMESTAMP");
		Date server = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(time);
		// The server time must be within a minute of the local clock.
		assertTrue(time, Math.abs(server.getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void cacheIsBuiltAndOldFilesAndTransactionsAreCleanedUp() throws Exception {
		// built by the trigger 10 s after start
		Scheduler scheduler = TestApp.context().getBean(Scheduler.class);
		TriggerKey key = TriggerKey.triggerKey("triggerForDBCache");
		// Waits up to about 30 s until the cache trigger has fired once and no job is running.
		for (int i = 0; i < 60 && (scheduler.getTrigger(key).getPreviousFireTime() == null || !scheduler.getCurrentlyExecutingJobs().isEmpty()); i++) {
			Thread.sleep(500);
		}
		File cache = new File(OfflineUtils.getCacheFilename(true));
		assertTrue(cache.exists());
		// The cache file must be no older than the last fire time, less one second of slack.
		assertTrue(cache.lastModified() >= scheduler.getTrigger(key).getPreviousFireTime().getTime() - 1000);
		assertFalse(new File(OfflineUtils.getLockFilename()).exists());
		File copy = new File(Files.createTempDirectory(new File("target").toPath(), "f6").toFile(), "cache");
		// A copy is decrypted, so the live cache file is left as it is.
		Files.copy(cache.toPath(), new File(copy.getPath() + ".encrypted").toPath());
		OfflineUtils.decrypt(copy.getPath() + ".encrypted", copy.getPath() + ".db");
		Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + copy.getPath() + ".db");
		// 703 must be left out of the cache, while 701 and 702 are kept.
		assertEquals("[701, 702]", rows(sqlite, "SELECT DOCINFOID FROM DOCINFO WHERE DOCINFOID IN (701, 702, 703) ORDER BY DOCINFOID").toString());
		assertEquals("[701, 702]", rows(sqlite, "SELECT DOCLINKSID FROM DOCLINKS WHERE OWNERID = 701 ORDER BY DOCLINKSID").toString());
		assertTrue(rows(sqlite, "SELECT DOCTYPE FROM APPDOCTYPE").contains("OFFLINEDOCS"));
		sqlite.close();

		// completed files older than the interval go with their request rows
		File old = new File(OfflineUtils.getCompDBFolder(), "F6old.encrypted");
		File fresh = new File(OfflineUtils.getCompDBFolder(), "F6fresh.encrypted");
		old.createNewFile();
		fresh.createNewFile();
		// The old file is dated a day back and the fresh one now; only the old file gets a request
		// row.
		old.setLastModified(System.currentTimeMillis() - 24L * 3600 * 1000);
		fresh.setLastModified(System.currentTimeMillis());
		DBUtils.getInstance().insertDatabaseRequest("INIT", "COMP", old.getAbsolutePath(), "", "", "F6old", "", 0);
		((BaseOfflineDatabaseAction) TestApp.context().getBean("baseOfflineDatabaseAction")).sqliteCleanup();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertNull(DBUtils.getInstance().getDatabaseRequest("F6old", "INIT", ""));

		// processed transactions older than the configured days go, newer ones stay
		Connection emm = DBUtils.getConnection();
		// Rows for this user id from earlier runs are removed first, so the count covers only the
		// two inserted here.
		emm.createStatement().executeUpdate("DELETE FROM transactions WHERE userid = 'F6'");
		// One row is 40 days old and one 2 days old; after clean-up only the newer one is
		// expected, a count of 1.
		emm.createStatement().executeUpdate("INSERT INTO transactions (userid, status, txdate) VALUES ('F6', 'PROCESSED', DATE({fn timestampadd(SQL_TSI_DAY, -40, CURRENT_TIMESTAMP)}))");
		emm.createStatement().executeUpdate("INSERT INTO transactions (userid, status, txdate) VALUES ('F6', 'PROCESSED', DATE({fn timestampadd(SQL_TSI_DAY, -2, CURRENT_TIMESTAMP)}))");
		// Committed before dbCleanup runs, which is not given this connection.
		emm.commit();
		((BaseOfflineInitAction) TestApp.context().getBean("baseOfflineInitAction")).dbCleanup();
		assertEquals("1", rows(emm, "SELECT COUNT(*) FROM transactions WHERE userid = 'F6'").get(0));
		emm.close();
	}

	/** one column of the rows that getSqlResultJson gave under the name WORKORDER */
	private static List<String> column(JSONObject json, String name) {
		List<String> values = new ArrayList<String>();
		for (Object row : json.getJSONArray("WORKORDER")) {
			values.add(((JSONObject) row).getString(name));
		}
		return values;
	}

	/** page num of two rows, not counted yet */
	private static com.fendaza.ezmaxmobile.common.pagination.Pagination pageOfTwo(int num) {
		com.fendaza.ezmaxmobile.common.pagination.Pagination page = new com.fendaza.ezmaxmobile.common.pagination.Pagination();
		page.setPageSize(2);
		page.setCurrentPageNum(num);
		return page;
	}

	@Test
	public void pagedQueriesKeepTheirOrderDistinctRowsTopAndTotal() throws Exception {
		// the data providers' JDBC path, as for the in-memory cache: counted, then fetched by pages
		OfflineSqlDataProviderAction p = provider(null, null, null);
		p.setSqliteEnabled(false);
		// Four seeded work orders limit every query, so rows from other tests do not count.
		String seeded = "WONUM IN ('3001', '3002', '3003', '3004')";
		com.fendaza.ezmaxmobile.db.SelectQuery ordered = new com.fendaza.ezmaxmobile.db.SelectQuery()
				.column("WONUM").from("WORKORDER").where(seeded).orderBy("WONUM DESC");
		// Page 1 of size 2 in descending order gives the two highest numbers.
		assertEquals("[3004, 3003]", column(p.getSqlResultJson("WORKORDER", ordered, pageOfTwo(1)), "WONUM").toString());
		// the next page asked with a pagination of its own: all rows are counted, not the page before
		com.fendaza.ezmaxmobile.common.pagination.Pagination next = pageOfTwo(2);
		assertEquals("[3002, 3001]", column(p.getSqlResultJson("WORKORDER", ordered, next), "WONUM").toString());
		assertEquals(4, next.getTotal());

		// a distinct query gives each value once on its page
		com.fendaza.ezmaxmobile.db.SelectQuery sites = new com.fendaza.ezmaxmobile.db.SelectQuery()
				.column("SITEID").from("WORKORDER").where(seeded).distinct();
		// All four seeded rows share one site, so the distinct query gives a single value.
		assertEquals("[BEDFORD]", column(p.getSqlResultJson("WORKORDER", sites, pageOfTwo(1)), "SITEID").toString());

		// top with no condition: the first rows in the requested order
		Connection h2 = MaximoDatabaseHelper.getConnection();
		// The expected order is read straight from H2 over the whole table.
		List<String> all = rows(h2, "SELECT WONUM FROM WORKORDER ORDER BY WONUM DESC");
		h2.close();
		com.fendaza.ezmaxmobile.db.SelectQuery top = new com.fendaza.ezmaxmobile.db.SelectQuery()
				.column("WONUM").from("WORKORDER").orderBy("WONUM DESC").top(2);
		// top(2) with no where clause must give the first two rows of that same order.
		assertEquals(all.subList(0, 2), column(p.getSqlResultJson("WORKORDER", top), "WONUM"));
	}

	@Test
	public void aCacheCopyThatFailsFailsTheBuild() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		String dev = "F1f" + System.currentTimeMillis();
		String uid = OfflineUtils.createUniqueId(user, dev);
		// Waits for the scheduled build so the cache file exists before the build copies it.
		TestApp.waitForScheduledJobs();
		assertTrue(new File(OfflineUtils.getCacheFilename(true)).exists());
		// the copy of the cache cannot be written: the build stops there and says so
		File copy = new File(OfflineUtils.getProcessDBFolder(), uid + ".encrypted");
		// A directory where the copy should be written makes the copy fail.
		copy.mkdir();
		app.post("/offline/getSQLite.action", "deviceId", dev);
		// the transactions sent with the request may mark the row first: the build's own word follows
		JSONObject row = null;
		// Polls up to 60 times at 500 ms until the message names the copy, since the row may first
		// carry a message from the transactions.
		for (int i = 0; i < 60 && (row == null || !row.getString("message").contains(uid + ".encrypted")); i++) {
			Thread.sleep(500);
			row = DBUtils.getInstance().getDatabaseRequest(uid, "INIT", "");
		}
		// The directory is removed before the assertions, so a failing assertion does not leave it
		// behind.
		copy.delete();
		assertEquals("ERROR", row.getString("status"));
		assertTrue(row.getString("message"), row.getString("message").contains(uid + ".encrypted"));
	}

	@Test
	public void inMemoryCacheKeepsEveryPageOfTheQuery() throws Exception {
		Connection h2 = MaximoDatabaseHelper.getConnection();
		// The table holds the numbers 1 to 1200 from H2's SYSTEM_RANGE; IF NOT EXISTS lets a later
		// run reuse it.
		h2.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS F5ROWS AS SELECT X AS N FROM SYSTEM_RANGE(1, 1200)");
		h2.close();
		// The action is built by hand with the two services it needs.
		BaseOfflineInitAction init = new BaseOfflineInitAction();
		init.offlineService = TestApp.context().getBean(OfflineService.class);
		init.offlineDataCacheService = TestApp.context().getBean(com.fendaza.ezmaxmobile.offline.service.OfflineDataCacheService.class);
		TestApp.waitForScheduledJobs();
		// cached in memory, as with SQLite off: three fetches of 500 rows at most
		boolean sqlite = com.fendaza.ezmaxmobile.MaximoHelper.getInstance().isSqliteEnabled();
		com.fendaza.ezmaxmobile.MaximoHelper.getInstance().setSqliteEnabled(false);
		try {
			init.cacheSqlResultJson("F5ROWS", new com.fendaza.ezmaxmobile.db.SelectQuery().column("N").from("F5ROWS"),
					com.fendaza.ezmaxmobile.offline.model.EMMCacheSize.CACHE_SIZE_500);
		} finally {
			com.fendaza.ezmaxmobile.MaximoHelper.getInstance().setSqliteEnabled(sqlite);
		}
		// Page 3 with the default page size: 1200 rows split as 500, 500 and 200, so page 3 holds
		// rows 1001 to 1200.
		com.fendaza.ezmaxmobile.common.pagination.Pagination page = new com.fendaza.ezmaxmobile.common.pagination.Pagination();
		page.setCurrentPageNum(3);
		net.sf.json.JSONArray rows = init.getCachedSqlResultJson("F5ROWS", page).getJSONArray("F5ROWS");
		assertEquals(1200, page.getTotal());
		assertEquals(200, rows.size());
		assertEquals("1001", rows.getJSONObject(0).getString("N"));
	}
}
