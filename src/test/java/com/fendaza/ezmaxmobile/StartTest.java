/*
 * Boots the shared test app and checks what it must have done at start. The Quartz scheduler must
 * be running with both named triggers, the server database must hold a seeded MAXUSER row for one
 * login id, and the tracking database must have a TRANSACTIONS table.
 */
package com.fendaza.ezmaxmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.offline.util.DBUtils;
import com.fendaza.ezmaxmobile.offline.util.MaximoDatabaseHelper;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/** A1: the app starts with its Spring context, seeded server database, tracking schema and triggers. */
public class StartTest {

	@Test
	public void startsWithSeededDatabasesAndScheduledTriggers() throws Exception {
		// TestApp.context starts the embedded server on first use, so this line alone brings the
		// app and its scheduler up.
		Scheduler scheduler = TestApp.context().getBean(Scheduler.class);
		assertTrue(scheduler.isStarted());
		assertTrue(scheduler.checkExists(TriggerKey.triggerKey("triggerForDBCache")));
		assertTrue(scheduler.checkExists(TriggerKey.triggerKey("triggerForOfflineDBCleanup")));

		Connection maxdb = MaximoDatabaseHelper.getConnection();
		ResultSet rs = maxdb.createStatement().executeQuery("SELECT COUNT(*) FROM MAXUSER WHERE LOGINID = 'alex'");
		rs.next();
		assertEquals(1, rs.getInt(1));
		maxdb.close();

		Connection emmdb = DBUtils.getConnection();
		rs = emmdb.getMetaData().getTables(null, null, "TRANSACTIONS", null);
		assertTrue("tracking schema built at start", rs.next());
		emmdb.close();
	}
}
