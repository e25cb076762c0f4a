/*
 * Exercises the attachments of a work order through TestApp and checks the results in the stub
 * database through StubMeta. The first test opens work order 3, uploads a file through the JSON
 * endpoint, and checks the DOCINFO and DOCLINKS rows and the file on disk. It then lists the
 * attachments with plain URLs and with secured ones, downloads through the secured link, and
 * deletes the link. The second test covers device uploads, which doc type is chosen, rejected
 * uploads and a missing path property. Secured mode is switched on in MAXPROPVALUE only around the
 * single list request made by securedList. openSecured then reads its link from that list's body.
 */
package com.fendaza.ezmaxmobile.doclinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import psdi.mbo.StubMeta;

/** C1-C3: attachments of a work order, the uploads, the secured download and delete. */
public class DoclinksTest {

	@Test
	public void listUploadDownloadDelete() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/workorder/view.action?id=3");
		// Viewing the record makes it the current one, so the later list and browser requests need
		// no id.
		assertTrue(app.body.contains("doclinks.action"));
		app.get("/workorder/browser.action?ts=1");
		assertTrue(app.body, app.body.contains("Send a file for WORKORDER 3"));

		// photo-app upload, doc type from the app's first doc type
		app.upload("/doclinks/doUploadJSon.action?ownerId=3&ownerTable=WORKORDER", "notes.txt", "hello notes".getBytes("UTF-8"), "docInfo.description", "My notes");
		// If the body has no DOCINFOID, replaceAll returns the whole body and Long.valueOf throws,
		// which fails the test at this point.
		String docinfoid = app.body.replaceAll(".*\"DOCINFOID\":\"(\\d+)\".*", "$1");
		Map<String, Object> info = StubMeta.one("SELECT * FROM DOCINFO WHERE DOCINFOID=?", Long.valueOf(docinfoid));
		assertEquals("Attachments", info.get("DOCTYPE"));
		assertEquals("My notes", info.get("DESCRIPTION"));
		// URLNAME holds the path of the stored file on disk, so the content can be read back
		// directly.
		assertEquals("hello notes", FileUtils.readFileToString(new File((String) info.get("URLNAME")), "UTF-8"));
		assertNotNull(StubMeta.one("SELECT 1 FROM DOCLINKS WHERE OWNERTABLE='WORKORDER' AND OWNERID=3 AND DOCINFOID=?", Long.valueOf(docinfoid)));

		// the list shows it with its plain URL
		app.get("/workorder/doclinks.action?ts=1");
		// The plain URL is built from the owner table, the owner id and the file name without its
		// extension.
		assertTrue(app.body, app.body.contains("http://localhost:8080/doclinks/attachments/WORKORDER_3_notes"));
		assertTrue(app.body.contains("<option>Images</option>") && app.body.contains("ezphoto://"));

		// secured: the list gives encrypted URLs that download the file
		securedList(app);
		assertFalse(app.body.contains("http://localhost:8080/doclinks/attachments/WORKORDER_3_notes"));
		openSecured(app, "notes.txt");
		assertEquals(200, app.status);
		assertEquals("hello notes", app.body);

		// delete: the row goes, back to the list
		String uid = app.get("/workorder/doclinks.action?ts=3").body.replaceAll("(?s).*>notes.txt</a>.*?uniqueId=(\\d+).*", "$1");
		// currentAction names the page the delete redirects to.
		app.get("/doclinks/deleteattachment.action?uniqueId=" + uid + "&currentAction=/workorder/doclinks.action");
		assertTrue(app.location.contains("/workorder/doclinks.action"));
		// The uniqueId taken from the list is the DOCLINKSID of the row.
		assertNull(StubMeta.one("SELECT 1 FROM DOCLINKS WHERE DOCLINKSID=?", Long.valueOf(uid)));

		// the seeded attachment of work order 1001
		app.get("/workorder/view.action?id=1");
		securedList(app);
		openSecured(app, "SEALS");
		// The status is added to the message so that a failure shows it.
		assertTrue(app.status + app.body, app.body.startsWith("Seal drawing of pump 11430"));
	}

	/** the attachments of the current record, listed with secured links */
	private static void securedList(TestApp app) throws Exception {
		// The property is reset in the finally block so secured mode does not carry over into
		// other requests or tests.
		StubMeta.update("UPDATE MAXPROPVALUE SET PROPVALUE='true' WHERE PROPNAME='mxe.doclink.securedAttachment'");
		try {
			app.get("/workorder/doclinks.action?ts=" + System.nanoTime());
		} finally {
			StubMeta.update("UPDATE MAXPROPVALUE SET PROPVALUE='false' WHERE PROPNAME='mxe.doclink.securedAttachment'");
		}
	}

	/**
	 * "(?s)" lets the pattern cross lines. The greedy lead picks the last href whose link text
	 * starts with the given name. The body must still be the secured list when this runs.
	 */
	private static void openSecured(TestApp app, String file) throws Exception {
		app.get("/doclinks/" + app.body.replaceAll("(?s).*href=\"\\.\\./doclinks/(viewSecuredAttachment\\.action\\?filePath=[^\"]+)\">" + file + ".*", "$1"));
	}

	@Test
	public void deviceUploadsAndTheirErrors() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		// device upload with no app in the session: the last resort doc type, Images
		app.upload("/doclinks/doOfflineUploadJSon.action?ownerId=4&ownerTable=WORKORDER&uniqueId=77", "pic.jpg", "jpeg bytes".getBytes("UTF-8"));
		// An empty message marks a successful upload.
		assertTrue(app.body, app.body.contains("\"message\":\"\""));
		String docinfoid = app.body.replaceAll(".*\"DOCINFOID\":\"(\\d+)\".*", "$1");
		Map<String, Object> info = StubMeta.one("SELECT * FROM DOCINFO WHERE DOCINFOID=?", Long.valueOf(docinfoid));
		assertEquals("Images", info.get("DOCTYPE"));
		// The file goes under the images folder, named by owner table, owner id and file stem.
		assertTrue(((String) info.get("URLNAME")).startsWith("target/doclinks/images/WORKORDER_4_pic"));
		// a doc type given wins
		app.upload("/doclinks/doOfflineUploadJSon.action?ownerId=4&ownerTable=WORKORDER", "plan.txt", "plan".getBytes("UTF-8"), "docType", "Diagrams");
		docinfoid = app.body.replaceAll(".*\"DOCINFOID\":\"(\\d+)\".*", "$1");
		assertEquals("Diagrams", StubMeta.one("SELECT DOCTYPE FROM DOCINFO WHERE DOCINFOID=?", Long.valueOf(docinfoid)).get("DOCTYPE"));

		// no file, or a name that leads out of the folder: an error answer and no row
		int before = StubMeta.query("SELECT 1 FROM DOCLINKS").size();
		// A null name and null bytes send no file part at all.
		app.upload("/doclinks/doUploadJSon.action?ownerId=4&ownerTable=WORKORDER", null, null);
		// An empty message gives exactly 14 characters: 12 for the opening part and 2 for the
		// closing quote and brace. So a length above 14 means error text was returned.
		assertTrue(app.body, app.body.startsWith("{\"message\":\"") && app.body.length() > 14);
		// The owner table becomes part of the file name, so the ../ segments must be rejected.
		app.upload("/doclinks/doOfflineUploadJSon.action?ownerId=4&ownerTable=../../../evil", "x.txt", "x".getBytes("UTF-8"));
		assertTrue(app.body, app.body.contains("Invalid file name"));
		// Neither refused upload adds a DOCLINKS row.
		assertEquals(before, StubMeta.query("SELECT 1 FROM DOCLINKS").size());
		// The device id also becomes part of the stored path.
		app.upload("/doclinks/uploadDoclink.action", "y.txt", "y".getBytes("UTF-8"), "deviceId", "/../../../evil");
		assertTrue(app.body, app.body.contains("Invalid file name"));
		app.upload("/doclinks/uploadDoclink.action", "y.txt", "y".getBytes("UTF-8"), "deviceId", "D1");
		assertEquals("{\"message\":\"\"}", app.body);

		// no mxe.doclink.pathNN entry: an empty answer, not an error
		String url = com.fendaza.ezmaxmobile.common.util.DesEncrypter.getInstance().encryptURL("http://localhost:8080/doclinks/images/x.jpg");
		// Renaming the property removes every mxe.doclink.path01 entry for this one request; the
		// finally block restores it.
		StubMeta.update("UPDATE MAXPROPVALUE SET PROPNAME='off.path01' WHERE PROPNAME='mxe.doclink.path01'");
		try {
			app.get("/doclinks/viewSecuredAttachment.action?filePath=" + url);
		} finally {
			StubMeta.update("UPDATE MAXPROPVALUE SET PROPNAME='mxe.doclink.path01' WHERE PROPNAME='off.path01'");
		}
		assertEquals(200, app.status);
		// With no path mapping, the answer is an empty 200 body.
		assertEquals("", app.body);
	}
}
