/*
 * Tests that after sign-in /main.action redirects to the start center, which shows the signed-in
 * user's name in upper case.
 */
package com.fendaza.ezmaxmobile.startcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;

import org.junit.Test;

/** A4: the home page of a user signed in behind the licence. */
public class StartCenterTest {

	@Test
	public void homeShowsTheSignedInUser() throws Exception {
		TestApp app = new TestApp();
		app.signIn("alex", "alex1234");
		app.get("/main.action?ts=1");
		assertEquals(302, app.status);
		assertTrue(app.location.contains("/startcenter/main.action"));
		app.get("/startcenter/main.action?ts=2");
		assertEquals(200, app.status);
		assertTrue(app.body, app.body.contains("<span id=\"user\">ALEX</span>"));
	}
}
