package com.fendaza.ezmaxmobile.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.user.model.User;

import java.net.ServerSocket;

import org.junit.Test;

import stubs.RegistryServer;

/** H1: the load-balancing registry client against the registry stand-in. */
public class RegistryTest {

	@Test
	public void disabledRegistryAnswersForItself() {
		EZMaxMobileRegistryUtil r = new EZMaxMobileRegistryUtil();
		assertNull(r.connect("rita"));
		assertTrue(r.refresh() && r.canCache() && r.canCleanup());
		assertNull(r.getMd5());
	}

	@Test
	public void signInGoesToTheServerTheRegistryNamesAndBlocksADeadOne() throws Exception {
		MaximoHelper h = MaximoHelper.getInstance();
		ServerSocket live = new ServerSocket(0), dead = new ServerSocket(0);
		dead.close();
		RegistryServer reg = new RegistryServer(0, "down=localhost:" + dead.getLocalPort(), "up=localhost:" + live.getLocalPort());
		// the scheduled cache build asks the registry for its turn too: it runs first
		TestApp.waitForScheduledJobs();
		h.setRegistryEnabled(true);
		h.setRegistryServer("http://localhost:" + reg.port() + "/emmreg");
		try {
			h.clearMXSession("rita");
			TestApp app = new TestApp();
			User user = app.signIn("rita", "rita1234");
			// "down" was named first, refused the connection, was blocked; the retry went to "up"
			assertEquals("localhost:" + live.getLocalPort() + "/up", user.getSession().getHost());
			assertTrue(reg.servers.get("down").blocked);
			assertEquals("up", h.getServerMap().get(user.getSession().getUserInfo().getMaxSessionID()).get("server"));

			// the form sign-in: the licence refuses, the registry hears of the add and the remove
			app.post("/login/login.action", "username", "rita", "password", "rita1234");
			assertTrue(app.body.contains("INVALIDLICENSE"));
			assertTrue(reg.calls.toString(), reg.calls.contains("/load/add up rita") && reg.calls.contains("/load/remove up rita"));
			assertTrue(reg.servers.get("up").users.isEmpty());

			EZMaxMobileRegistryUtil r = new EZMaxMobileRegistryUtil();
			r.setMd5("abc123");
			assertEquals("abc123", r.getMd5());
			// one turn per interval
			assertTrue(r.canCache());
			assertFalse(r.canCache());
			assertTrue(r.canCleanup());

			// no server left: the refresh says so and the sign-in fails instead of retrying
			r.block("up", "rita");
			assertFalse(r.refresh());
			reg.servers.get("down").blocked = false;
			reg.userServer.clear();
			h.clearMXSession("rita");
			try {
				app.signIn("rita", "rita1234");
				assertTrue("signed in on a dead server", false);
			} catch (RuntimeException e) {
				assertTrue(reg.servers.get("down").blocked);
			}
		} finally {
			h.setRegistryEnabled(false);
			h.clearMXSession("rita");
			reg.stop();
			live.close();
		}
	}
}
