/*
 * Drives the request gate through TestApp. A GET with no ts parameter is redirected back to itself
 * with a numeric ts added. A request with no signed-in user goes to the login page with only the
 * username carried over, and the full page asked for is kept in the session as DEFAULT_PAGE until
 * a later sign-in uses it. A request_locale given on a login page is stored as the session locale.
 */
package com.fendaza.ezmaxmobile.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import java.util.Locale;

import org.junit.Test;

/** A3: the request gate. */
public class IdentityFilterTest {

	@Test
	public void bareGetGetsATimestamp() throws Exception {
		TestApp app = new TestApp().get("/startcenter/main.action");
		assertEquals(302, app.status);
		// The pattern wants ts as the only parameter, made of digits, with nothing after it.
		assertTrue(app.location, app.location.matches(".*/startcenter/main\\.action\\?ts=\\d+"));
	}

	@Test
	public void withoutUserRedirectsToLoginAndKeepsThePage() throws Exception {
		TestApp app = new TestApp();
		app.get("/startcenter/main.action?ts=5&username=alex");
		assertTrue(app.location, app.location.endsWith("/login/toLogin.action?username=alex"));
		// The kept page holds the whole query, ts included, so the same URL can be replayed later.
		assertEquals("/startcenter/main.action?ts=5&username=alex", app.session().getAttribute("DEFAULT_PAGE"));
		// an action is reached only through the gated .action form
		assertEquals(404, app.get("/admintool/savedquery?ts=5").status);

		// once signed in, the kept page is opened first
		app.signIn("alex", "alex1234");
		// Any ts value passes the gate; it only has to be present.
		app.get("/main.action?ts=6");
		assertTrue(app.location, app.location.endsWith("/startcenter/main.action?ts=5&username=alex"));
		// The attribute is removed once used, so later requests to the main page are not sent back
		// to the old page.
		assertEquals(null, app.session().getAttribute("DEFAULT_PAGE"));
	}

	@Test
	public void requestLocaleIsKeptOnLoginPages() throws Exception {
		TestApp app = new TestApp();
		app.get("/login/login.jsp?request_locale=ko_XX");
		// The country part of the request is not kept as given: the test expects the stored locale
		// to be Korean with country KR, not XX.
		assertEquals(new Locale("ko", "KR"), app.session().getAttribute("WW_TRANS_I18N_LOCALE"));
	}
}
