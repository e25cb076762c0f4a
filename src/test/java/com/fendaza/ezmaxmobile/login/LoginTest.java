package com.fendaza.ezmaxmobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.user.model.User;

import org.junit.Test;

/** A2: the sign-in form, the sign-in refusals and the sign-out. */
public class LoginTest {

	@Test
	public void formShowsAndEverySignInIsRefused() throws Exception {
		TestApp app = new TestApp();
		assertTrue(app.get("/login/toLogin.action?ts=1").body.contains("name=\"password\""));

		// a good password: the server session is made, then the licence refuses it
		app.post("/login/login.action", "username", "alex", "password", "alex1234");
		assertEquals(200, app.status);
		assertTrue(app.body, app.body.contains("INVALIDLICENSE"));
		assertNull(app.session().getAttribute("SESSION_USER"));

		// a wrong password is refused by the server first
		app.post("/login/login.action", "username", "alex", "password", "wrong");
		assertFalse(app.body.contains("INVALIDLICENSE"));
		assertTrue(app.body, app.body.contains("INVALIDUSER"));

		app.post("/login/login.action", "username", " ", "password", "x");
		assertTrue(app.body.contains("Please enter a user name."));
	}

	@Test
	public void signOutDisconnectsTheServerSession() throws Exception {
		TestApp app = new TestApp();
		User user = app.signIn("alex", "alex1234");
		assertTrue(user.getSession().isConnected());
		app.get("/login/logout.action?ts=1");
		assertEquals(302, app.status);
		assertTrue(app.location.endsWith("/login/toLogin.action"));
		app.get("/startcenter/main.action?ts=1");
		assertTrue(app.location.contains("/login/toLogin.action"));
	}
}
