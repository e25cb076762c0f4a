/*
 * Drives the offline upload endpoint through a signed-in TestApp session and checks each result in
 * three places: the reply JSON, the work order tables read through StubMeta, and the transaction
 * tracking table read through a DBUtils connection. Each test builds device transactions with tx
 * and wo, posts them as one batch with upload, and reads the answers by index. It then checks the
 * TX_MAP or TXAUTOKEYMAP pairing of offline keys with server keys, and the tracked status. RUN and
 * seq together give every transaction id a value unique to this run. The queued test calls private
 * service methods by reflection to run the processing that the licence check otherwise stops.
 */
package com.fendaza.ezmaxmobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.offline.service.OfflineSyncService;
import com.fendaza.ezmaxmobile.offline.service.OfflineSyncServiceImpl;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.OfflineUtils;
import com.fendaza.ezmaxmobile.user.model.User;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import psdi.mbo.StubMeta;

/** G1: offline uploads from the device, file uploads and queued uploads. */
public class OfflineSyncTest {

	// the tracking database outlives a test run: requests made here differ from run to run
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Counter appended to RUN in tx; it is pre-incremented, so the first id of a run ends in "-1",
	 * and it is shared by every test of the class in the order they run.
	 */
	private static int seq;

	/**
	 * Builds one transaction in the shape the upload action reads: an _id made from RUN and seq,
	 * an empty user token, the entity name and id repeated as the trans-entity pair, a fixed
	 * timestamp, and the row wrapped as {entity: [row]}. That wrapper is serialised to a string,
	 * so transjsonrequest is JSON text inside JSON; with RUN "abc" and seq 0, tx("UPDATE",
	 * "WORKORDER", "81", row) gets _id "abc-1".
	 */
	private static JSONObject tx(String syncAction, String entity, String entityId, JSONObject row) {
		String id = RUN + "-" + (++seq);
		return new JSONObject().element("_id", id).element("usertoken", "").element("entityname", entity).element("entityid", entityId)
				.element("transentityname", entity).element("transentityid", entityId).element("transtimestamp", "2026-12-17 10:00:00")
				.element("syncaction", syncAction).element("transjsonrequest", new JSONObject().element(entity, new JSONArray().element(row)).toString());
	}

	/**
	 * The WONUM is "OFF" plus the id, and the description ends with RUN, so a matching description
	 * can only come from this run; wo("81", "Fix") with RUN "abc" gives WONUM "OFF81" and
	 * DESCRIPTION "Fix abc".
	 */
	private static JSONObject wo(String id, String description) {
		return new JSONObject().element("WORKORDERID", id).element("WONUM", "OFF" + id).element("DESCRIPTION", description + " " + RUN);
	}

	private static JSONArray upload(TestApp app, JSONObject... txs) throws Exception {
		// All transactions go in one TRANSACTIONS array under jsonParam; callers read the returned
		// answers by index, so they rely on the reply keeping the order sent, and they read
		// app.body again for TX_MAP.
		app.post("/offline/doUploadOfflineData.action", "jsonParam", new JSONObject().element("TRANSACTIONS", JSONArray.fromObject(txs)).toString());
		return JSONObject.fromObject(app.body).getJSONArray("TRANSACTIONS");
	}

	private static String description(long workOrderId) throws Exception {
		// Reads the row straight from the work order table, so the check does not depend on what
		// the upload reply claims.
		return (String) StubMeta.one("SELECT DESCRIPTION FROM WORKORDER WHERE WORKORDERID = ?", workOrderId).get("DESCRIPTION");
	}

	/** id, status and response message of the tracked transaction with the device id */
	private static String[] tracked(JSONObject tx) throws Exception {
		// Finds the tracked row by the device _id stored in the txid column; it returns null when
		// nothing was tracked, and the connection is closed in finally even if the query throws.
		Connection c = DBUtils.getConnection();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT transactionsid, status, responsemessage FROM transactions WHERE txid = ?");
			ps.setString(1, tx.getString("_id"));
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
		} finally {
			c.close();
		}
	}

	private static String offlineId() {
		// A dash followed by the nanoTime remainder modulo one billion, e.g. 1234567890123 gives
		// "-567890123"; each call gives a fresh key, so the CREATEs of different tests and runs do
		// not share an offline key.
		return "-" + (System.nanoTime() % 1000000000L);
	}

	@Test
	public void uploadWritesChangedAndNewWorkOrdersAndAnswersEachTransaction() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		String newId = offlineId();
		// Three cases in one batch: an update of existing work order 81, a create under an offline
		// key, and an update of an entity with no sync action configured.
		JSONObject change = tx("UPDATE", "WORKORDER", "81", wo("81", "Check relief valve, spring replaced"));
		JSONObject create = tx("CREATE", "WORKORDER", newId, wo(newId, "Fix leaking tap"));
		JSONObject unknown = tx("UPDATE", "PUMP", "7", new JSONObject().element("PUMPID", "7").element("DESCRIPTION", RUN));
		JSONArray answers = upload(app, change, create, unknown);
		JSONObject reply = JSONObject.fromObject(app.body);

		assertEquals("successful.", answers.getJSONObject(0).getString("transsuccess"));
		assertEquals("Check relief valve, spring replaced " + RUN, description(81));
		assertEquals("PROCESSED", tracked(change)[1]);

		assertEquals("successful.", answers.getJSONObject(1).getString("transsuccess"));
		// The first TX_MAP entry belongs to the CREATE, the only transaction here that was given
		// new server keys.
		JSONObject map = reply.getJSONArray("TX_MAP").getJSONObject(0);
		assertEquals(create.getString("_id"), map.getString("_id"));
		String serverId = null, wonum = null;
		// Each column entry pairs the device value (old) with the server value (new); any column
		// not named WORKORDERID is taken to be WONUM.
		for (Object o : map.getJSONArray("columns")) {
			JSONObject col = (JSONObject) o;
			if (col.getString("column").equals("WORKORDERID")) {
				assertEquals(newId, col.getString("old"));
				serverId = col.getString("new");
			} else {
				assertEquals("OFF" + newId, col.getString("old"));
				wonum = col.getString("new");
			}
		}
		// Reading the row back by the new server id shows it was inserted under the server key,
		// not the offline one.
		assertEquals("Fix leaking tap " + RUN, description(Long.parseLong(serverId)));
		assertEquals(wonum, StubMeta.one("SELECT WONUM FROM WORKORDER WHERE WORKORDERID = ?", Long.parseLong(serverId)).get("WONUM"));

		// an entity with no sync action gets an error answer and is tracked as failed
		assertEquals(unknown.getString("_id"), answers.getJSONObject(2).getString("_id"));
		// The error text names the entity, the trans entity and the sync action joined by '|'.
		assertTrue(answers.getJSONObject(2).getString("transerror").contains("PUMP|PUMP|UPDATE"));
		assertEquals("ERROR", tracked(unknown)[1]);
	}

	@Test
	public void uploadRules() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");

		// a failed transaction blocks the later ones on the same record, not the others
		JSONObject missing = tx("UPDATE", "WORKORDER", "999", wo("999", "No such work order"));
		JSONObject blocked = tx("UPDATE", "WORKORDER", "999", wo("999", "Still no such work order"));
		JSONObject other = tx("UPDATE", "WORKORDER", "82", wo("82", "Clean cooling tower fins"));
		JSONArray answers = upload(app, missing, blocked, other);
		assertTrue(answers.getJSONObject(0).getString("transerror").contains("not found"));
		assertEquals("Transaction not processed.  A previous related transaction has failed.", answers.getJSONObject(1).getString("transerror"));
		assertEquals("successful.", answers.getJSONObject(2).getString("transsuccess"));

		// a processed transaction sent again is answered but not run twice
		StubMeta.update("UPDATE WORKORDER SET DESCRIPTION = 'Changed on the server' WHERE WORKORDERID = 82");
		// The same _id as before, so the upload finds the PROCESSED tracking row and answers
		// success without applying the row.
		answers = upload(app, other);
		assertEquals("successful.", answers.getJSONObject(0).getString("transsuccess"));
		assertEquals("Changed on the server", description(82));

		// an offline key is looked up through the parent transaction of the upload before the newest mapping
		String key = offlineId();
		// Two separate uploads create two work orders under the same offline key, so a lookup of
		// the newest mapping alone would resolve the key to the "Paint fence" order.
		JSONObject first = tx("CREATE", "WORKORDER", key, wo(key, "Paint railing"));
		upload(app, first);
		JSONObject second = tx("CREATE", "WORKORDER", key, wo(key, "Paint fence"));
		upload(app, second);
		JSONObject change = tx("UPDATE", "WORKORDER", key, wo(key, "Paint railing green"));
		// A copy of first with a fresh _id is processed as a new CREATE in this upload, ahead of
		// change; change must resolve the key through this parent and not through the newest
		// stored mapping.
		JSONObject resent = JSONObject.fromObject(first.toString()).element("_id", RUN + "-again");
		answers = upload(app, resent, change);
		JSONObject map = JSONObject.fromObject(app.body).getJSONArray("TX_MAP").getJSONObject(0);
		assertEquals(resent.getString("_id"), map.getString("_id"));
		// The first column's new value is taken as the server id of the work order created by the
		// resent copy.
		String firstServerId = ((JSONObject) map.getJSONArray("columns").get(0)).getString("new");
		assertEquals("Paint railing green " + RUN, description(Long.parseLong(firstServerId)));
		// The "Paint fence" order still has its own description, exactly once, so the update did
		// not land on it.
		assertEquals(1, StubMeta.query("SELECT 1 FROM WORKORDER WHERE DESCRIPTION = ?", "Paint fence " + RUN).size());
	}

	@Test
	public void fileUploadAnswersTheUploadUrlForTheServerRecord() throws Exception {
		TestApp app = new TestApp();
		// The User is kept because its token goes on the file upload transaction and is expected
		// back in the upload URL.
		User user = app.signIn("alex", "alex1234");
		// a photo of a work order made offline in the same upload: its owner id maps through the parent transaction
		String key = offlineId();
		JSONObject create = tx("CREATE", "WORKORDER", key, wo(key, "Replace door closer"));
		// OWNERENTITYID is the offline key of the work order created in the same batch, not a
		// server id.
		JSONObject doc = new JSONObject().element("_ID", "d" + RUN).element("OWNERENTITY", "WORKORDER").element("OWNERENTITYID", key)
				.element("DOCTYPE", "Attachments").element("DOCNAME", "closer.txt").element("DOCDESCRIPTION", "").element("DOCURLNAME", "/sdcard/closer.txt");
		// Unlike the transactions from tx, this one carries the user's token.
		JSONObject upload = tx("EMM_FILE_UPLOAD", "WORKORDER", key, doc).element("usertoken", user.getToken());
		// Replaces the request tx built with the document info wrapped under EMMDOCINFO.
		upload.element("transjsonrequest", new JSONObject().element("EMMDOCINFO", new JSONArray().element(doc)).toString());
		// create goes first, so its server id already exists when the file upload is answered.
		JSONArray answers = upload(app, create, upload);
		String serverId = ((JSONObject) JSONObject.fromObject(app.body).getJSONArray("TX_MAP").getJSONObject(0).getJSONArray("columns").get(0)).getString("new");
		JSONObject info = answers.getJSONObject(1).getJSONObject("fileuploadinfo");
		assertEquals(serverId, info.getString("OWNERENTITYID"));
		String url = info.getString("DOCSERVERPOSTURL");
		// uniqueId must equal the hash code of the doc's JSON text, so changing any field of doc
		// changes the expected URL; the port may be any number.
		assertTrue(url, url.matches("http://localhost:\\d+/doclinks/doOfflineUploadJSon\\.action\\?token=.+&ownerId=" + serverId + "&ownerTable=WORKORDER&uniqueId=" + doc.toString().hashCode()));
		// The token is the text between "token=" (6 characters skipped) and "&ownerId".
		assertEquals(user.getToken(), url.substring(url.indexOf("token=") + 6, url.indexOf("&ownerId")));
		// RECEIVED rather than PROCESSED: the transaction waits for the file itself.
		assertEquals("RECEIVED", tracked(upload)[1]);

		// the device posts the file to that URL: the attachment of the server record, the transaction processed; sent again, no new URL
		app.upload(url.substring(url.indexOf("/doclinks/")), "closer.txt", ("closer " + RUN).getBytes("UTF-8"));
		Map<String, Object> link = StubMeta.one("SELECT L.OWNERTABLE, I.URLNAME FROM DOCLINKS L JOIN DOCINFO I ON I.DOCINFOID = L.DOCINFOID WHERE L.OWNERID = ?",
				Long.parseLong(serverId));
		assertEquals("WORKORDER", link.get("OWNERTABLE"));
		assertEquals("closer " + RUN, FileUtils.readFileToString(new File((String) link.get("URLNAME")), "UTF-8"));
		assertEquals("PROCESSED", tracked(upload)[1]);
		// Sent again after processing, the transaction is answered as successful but gets no new
		// fileuploadinfo.
		JSONObject again = upload(app, upload).getJSONObject(0);
		assertEquals("successful.", again.getString("transsuccess"));
		assertFalse(again.has("fileuploadinfo"));
	}

	/** what processOfflineTransactions does once the sign-in from the token has passed the licence check, which only a test can reach */
	private static void processQueued(User user, String deviceId, String groups) throws Exception {
		// The bean is cast to the implementation because setUser, setJsonParam and the reflected
		// methods belong to it; user and groups are set on that bean before the private calls read
		// them.
		OfflineSyncServiceImpl service = (OfflineSyncServiceImpl) TestApp.context().getBean(OfflineSyncService.class);
		service.setUser(user);
		service.setJsonParam(groups);
		ServletContext context = TestApp.context().getServletContext();
		// The parse method returns one list per group of transactions; each list is passed with
		// the device id to the group method, in the order parsed.
		Method parse = OfflineSyncServiceImpl.class.getDeclaredMethod("parseUserTxArrayObjects", ServletContext.class);
		Method group = OfflineSyncServiceImpl.class.getDeclaredMethod("processOfflineTransactionGroup", String.class, List.class, ServletContext.class);
		// Both methods are not public, so they must be made accessible before invoke.
		parse.setAccessible(true);
		group.setAccessible(true);
		for (Object transactions : (List<?>) parse.invoke(service, context)) {
			group.invoke(service, deviceId, transactions, context);
		}
	}

	@Test
	public void queuedUploadIsProcessedBehindTheLicenceAndThePollAnswersMapsErrorsAndAttachments() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		// The device id includes RUN, so the attachment file name and the database request key are
		// new on each run.
		String device = "Q" + RUN;
		// a new work order, a photo of it sent before to uploadDoclink, a change of a missing work order, and one blocked by it
		String key = offlineId();
		JSONObject create = tx("CREATE", "WORKORDER", key, wo(key, "Replace gasket"));
		JSONObject doc = new JSONObject().element("_ID", "q" + RUN).element("OWNERENTITY", "WORKORDER").element("OWNERENTITYID", key)
				.element("DOCTYPE", "OFFSYNC").element("DOCNAME", "GASKET").element("DOCDESCRIPTION", "").element("DOCURLNAME", "/sdcard/gasket.txt");
		JSONObject photo = tx("EMM_FILE_UPLOAD", "WORKORDER", key, doc);
		photo.element("transjsonrequest", new JSONObject().element("EMMDOCINFO", new JSONArray().element(doc)).toString());
		// The photo is written ahead of time into the attachment upload folder, under a name made
		// from a lowercase base name, the user name's hash code and the device id, where the
		// processing is expected to find it.
		File sent = new File(OfflineUtils.getAttachmentUploadFolder(), "gasket_" + user.getUsername().hashCode() + device + ".txt");
		FileUtils.writeStringToFile(sent, "gasket " + RUN, "UTF-8");
		JSONObject missing = tx("UPDATE", "WORKORDER", "998", wo("998", "No such work order"));
		JSONObject blocked = tx("UPDATE", "WORKORDER", "998", wo("998", "Still no such work order"));
		// Two groups, [create, photo] and [missing, blocked], so the failure in the second group
		// cannot block the first.
		String groups = new JSONObject().element("TRANSACTIONS", new JSONArray().element(new JSONArray().element(create).element(photo))
				.element(new JSONArray().element(missing).element(blocked))).toString();

		// the background processing signs in from the token, which the licence check refuses: the caller learns of it
		OfflineSyncService service = TestApp.context().getBean(OfflineSyncService.class);
		// The public entry point signs in from the token and is expected to throw OfflineException
		// with message INVALIDLICENSE.
		try {
			service.processOfflineTransactions(device, groups, TestApp.context().getServletContext(), user.getToken());
			fail("signed in without a licence");
		} catch (OfflineException e) {
			assertEquals("INVALIDLICENSE", e.getMessage());
		}

		// Runs the same group processing without the sign-in step.
		processQueued(user, device, groups);
		// The link is found by the description of its document info row, and its file must hold
		// the content written above.
		Map<String, Object> link = StubMeta.one("SELECT L.OWNERID, I.URLNAME FROM DOCLINKS L JOIN DOCINFO I ON I.DOCINFOID = L.DOCINFOID WHERE I.DESCRIPTION = ?",
				"gasket.txt");
		assertEquals("gasket " + RUN, FileUtils.readFileToString(new File((String) link.get("URLNAME")), "UTF-8"));
		assertEquals("PROCESSED", tracked(photo)[1]);
		assertEquals("ERROR", tracked(missing)[1]);
		// Column [2] is the response message stored for the blocked transaction.
		assertEquals("Transaction not processed.  A previous related transaction has failed.", tracked(blocked)[2]);

		// the build signs in from the token too and is refused: as the offline database tests do, the request is marked
		// built; the next poll answers the auto-key maps of the sent groups, the user's failed transactions and the attachments
		DBUtils.getInstance().insertDatabaseRequest("INIT", "COMP", "target/none.encrypted", "now", "", OfflineUtils.createUniqueId(user, device), "", 0);
		// The poll posts the same groups as its body; TXAUTOKEYMAP holds one array per group sent.
		JSONObject poll = JSONObject.fromObject(app.postBody("/offline/getSQLite.action?deviceId=" + device, groups).body);
		assertEquals("COMP", poll.getString("STATUS"));
		// Group 0, entry 0 is the mapping of the create.
		JSONObject map = poll.getJSONArray("TXAUTOKEYMAP").getJSONArray(0).getJSONObject(0);
		assertEquals(create.getString("_id"), map.getString("_id"));
		String serverId = ((JSONObject) map.getJSONArray("columns").get(0)).getString("new");
		// The attachment's owner is the create's server id, so the photo's offline owner key was
		// mapped.
		assertEquals(serverId, String.valueOf(link.get("OWNERID")));
		assertTrue(poll.getJSONArray("ERRORS").toString().contains("\"txId\":\"" + missing.getString("_id") + "\""));
		// ERRORCOUNT must equal the number of entries in ERRORS.
		assertEquals(poll.getJSONArray("ERRORS").size(), poll.getInt("ERRORCOUNT"));
		assertEquals("q" + RUN, poll.getJSONArray("ATTACHMENTS").getJSONObject(0).getString("_id"));
	}
}
