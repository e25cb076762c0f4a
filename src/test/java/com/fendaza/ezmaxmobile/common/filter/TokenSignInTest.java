/*
 * Checks that sign-in without a password form is refused, whether through a token parameter or
 * through a principal set on the request by the container. A token built from a User's name and
 * password reaches the server but ends on the error page with msg=INVALIDUSER. A token that cannot
 * be decrypted gives a 500 naming "Invalid Token". In the principal case IdentityFilter is called
 * directly on mock objects, not through TestApp. In every refused case SESSION_USER stays unset.
 */
package com.fendaza.ezmaxmobile.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendaza.ezmaxmobile.TestApp;
import com.fendaza.ezmaxmobile.user.model.User;

import java.net.URLEncoder;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** A3: token and container-principal sign-in through IdentityFilter, all refused. */
public class TokenSignInTest {

	@Test
	public void tokenSignInIsRefused() throws Exception {
		// The user is never stored anywhere; it only builds a token from its username and password
		// through getToken.
		User u = new User();
		u.setUsername("tom");
		u.setPassword("tom12345");
		TestApp app = new TestApp();
		// a good token: the server takes the password, the licence refuses: to the error page
		app.get("/startcenter/main.action?token=" + URLEncoder.encode(u.getToken(), "UTF-8"));
		assertEquals(302, app.status);
		assertTrue(app.location, app.location.endsWith("/error/error.action?msg=INVALIDUSER"));
		assertNull(app.session().getAttribute("SESSION_USER"));

		// a token that does not decrypt
		app.get("/startcenter/main.action?token=bm90LWEtdG9rZW4");
		// A bad token is answered with an error response in place, not a redirect.
		assertEquals(500, app.status);
		assertTrue(app.body, app.body.contains("Invalid Token"));
	}

	@Test
	public void containerPrincipalSignInIsRefused() throws Exception {
		IdentityFilter filter = new IdentityFilter();
		// The filter is given the same servlet context that TestApp's requests use.
		filter.init(new MockFilterConfig(TestApp.context().getServletContext()));
		MockHttpServletRequest req = new MockHttpServletRequest(TestApp.context().getServletContext(), "GET", "/startcenter/main.action");
		// ts is set because a GET without it is first redirected to add one, as the gate tests
		// show, and the principal would never be looked at.
		req.setQueryString("ts=1");
		// The lambda implements Principal.getName, so the request looks already authenticated by
		// the container.
		req.setUserPrincipal(() -> "tom");
		MockHttpServletResponse res = new MockHttpServletResponse();
		// The filter runs outside any dispatcher, so the request is bound to the thread by hand.
		// The finally block clears it so later tests on this thread see no stale request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
		try {
			filter.doFilter(req, res, new MockFilterChain());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
		// The redirect is the bare path, with no host or context part.
		assertEquals("/error/error.action?msg=INVALIDUSER", res.getRedirectedUrl());
		assertNull(req.getSession().getAttribute("SESSION_USER"));
	}
}
