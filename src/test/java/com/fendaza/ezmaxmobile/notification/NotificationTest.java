/*
 * Sends push notifications through PushServer and reads them back through the notification page.
 * MaximoHelper is pointed at the server for this test and reset in the finally block. After tom
 * signs in, one PushUtil sends to the person and a second to his group. The test checks the JSON
 * the server received, then the page list, marking read, and the error shown once the server is
 * stopped.
 */
package com.fendaza.ezmaxmobile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.common.util.PushUtil;
import com.fendaza.ezmaxmobile.user.model.User;

import net.sf.json.JSONObject;

import org.junit.Test;

import stubs.PushServer;

/** H2: push notifications through the push stand-in, listed and marked read on the notification page. */
public class NotificationTest {

	@Test
	public void pushedNotificationsAreListedAndMarkedRead() throws Exception {
		MaximoHelper h = MaximoHelper.getInstance();
		// Port 0 lets the server take any free port, read back through port().
		PushServer server = new PushServer(0, null);
		h.setPushEnabled(true);
		h.setPushCloudServerName("http://localhost:" + server.port());
		try {
			TestApp app = new TestApp();
			User user = app.signIn("tom", "tom12345");
			// The alias is the username in upper case with the EMM_ prefix.
			assertEquals("EMM_TOM", user.getAlias());
			assertTrue(user.getTags().contains("EMM_PUMPCREW"));

			PushUtil push = new PushUtil();
			push.setPerson("TOM");
			push.setAlert("Pump down");
			push.setDetails("Work order 1001");
			push.setSentBy("ALEX");
			// The refnum with a comma is sent as EMM_1001, with the comma removed.
			push.setRefNum("1,001");
			// The trailing comma is removed from the link the server receives.
			push.setOpenLink("workorder/view.action?id=1,");
			push.push();
			// the second to the person group of the user
			push = new PushUtil();
			push.setGroup("PUMPCREW");
			push.setAlert("Meeting at noon");
			push.push();

			JSONObject sent = server.notifications.get(0);
			assertEquals("notification/main.action", sent.getString("notificationurl"));
			assertEquals("EMM_1001", sent.getString("refnum"));
			assertEquals("workorder/view.action?id=1", sent.getString("openlink"));
			// The history is looked up with the same comma form that was set.
			assertTrue(new PushUtil().getHistory("1,001").contains("Pump down"));

			app.get("/notification/main.action?ts=1");
			assertTrue(app.body, app.body.contains("Pump down") && app.body.contains("Meeting at noon"));
			// Splitting on the label and subtracting one counts the labels: two unread
			// notifications.
			assertEquals(2, app.body.split("Mark read").length - 1);

			// The id to mark read comes from the JSON the server received.
			app.get("/notification/markread.action?id=" + sent.getInt("id"));
			assertEquals(302, app.status);
			app.get("/notification/main.action?ts=2");
			assertTrue(app.body, app.body.contains("read by Tom Becker"));
			// Only the group notification is still unread.
			assertEquals(1, app.body.split("Mark read").length - 1);

			// the push server is gone
			server.stop();
			app.get("/notification/main.action?ts=3");
			assertTrue(app.body.contains("The notifications cannot be read."));
		} finally {
			h.setPushEnabled(false);
			// stop is called again here so the server is shut even when an assertion fails before
			// the earlier stop.
			server.stop();
		}
	}
}
