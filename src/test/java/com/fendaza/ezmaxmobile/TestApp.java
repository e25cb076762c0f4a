package com.fendaza.ezmaxmobile;

import com.fendaza.ezmaxmobile.login.service.LoginServiceImpl;
import com.fendaza.ezmaxmobile.user.model.User;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import psdi.util.MXSession;

/**
 * Test helper: the web app in an embedded Jetty, as `mvn jetty:run` serves it, one per test JVM, and
 * an HTTP client with its own cookies. signIn puts a user behind the licence check into the HTTP
 * session, as the tests' only way past it.
 */
public class TestApp {

	private static Server server;
	private static WebAppContext webapp;
	private static String base;

	private final BasicCookieStore cookies = new BasicCookieStore();
	private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).disableRedirectHandling().build();

	/** status, Location header and body of the last reply */
	public int status;
	public String location;
	public String body;
	/** the last reply, for its headers */
	public HttpResponse response;
	/** body of the last reply as bytes (zip files) */
	public byte[] bytes;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/struts2-core-[^/]*\\.jar$");
		List<ContainerInitializer> initializers = new ArrayList<ContainerInitializer>();
		initializers.add(new ContainerInitializer(new JettyJasperInitializer(), null));
		initializers.add(new ContainerInitializer(new psdi.server.StubSeed(), null));
		webapp.setAttribute("org.eclipse.jetty.containerInitializers", initializers);
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** the app's Spring context */
	public static org.springframework.web.context.WebApplicationContext context() throws Exception {
		start();
		return org.springframework.web.context.support.WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext());
	}

	/** waits until the scheduled cache build (triggerForDBCache) has run once and no job is running */
	public static void waitForScheduledJobs() throws Exception {
		org.quartz.Scheduler scheduler = context().getBean(org.quartz.Scheduler.class);
		for (int i = 0; i < 300 && (scheduler.getTrigger(org.quartz.TriggerKey.triggerKey("triggerForDBCache")).getPreviousFireTime() == null
				|| !scheduler.getCurrentlyExecutingJobs().isEmpty()); i++) {
			Thread.sleep(200);
		}
	}

	public TestApp() throws Exception {
		start();
	}

	public TestApp get(String path) throws Exception {
		return send(new HttpGet(base + path));
	}

	public TestApp post(String path, String... nameValues) throws Exception {
		HttpPost post = new HttpPost(base + path);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return send(post);
	}

	/** posts a raw body, as the device sends its queued transactions */
	public TestApp postBody(String path, String body) throws Exception {
		HttpPost post = new HttpPost(base + path);
		post.setEntity(new org.apache.http.entity.StringEntity(body, "UTF-8"));
		return send(post);
	}

	/** a multipart POST: the form fields, then the file myFile (none when fileName is null) */
	public TestApp upload(String path, String fileName, byte[] content, String... nameValues) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			b.write(("--XB\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n" + nameValues[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (fileName != null) {
			b.write(("--XB\r\nContent-Disposition: form-data; name=\"myFile\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			b.write(content);
			b.write("\r\n".getBytes("UTF-8"));
		}
		b.write("--XB--\r\n".getBytes("UTF-8"));
		HttpPost post = new HttpPost(base + path);
		post.setEntity(new org.apache.http.entity.ByteArrayEntity(b.toByteArray()));
		post.setHeader("Content-Type", "multipart/form-data; boundary=XB");
		return send(post);
	}

	private TestApp send(HttpUriRequest req) throws Exception {
		HttpResponse res = response = client.execute(req);
		status = res.getStatusLine().getStatusCode();
		location = res.getFirstHeader("Location") == null ? null : res.getFirstHeader("Location").getValue();
		bytes = res.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(res.getEntity());
		body = new String(bytes, "UTF-8");
		return this;
	}

	/** the HTTP session of this client, made by a first request when there is none yet */
	public HttpSession session() throws Exception {
		if (sessionId() == null) {
			get("/login/toLogin.action?ts=1");
		}
		return webapp.getSessionHandler().getSession(sessionId());
	}

	private String sessionId() {
		for (Cookie c : cookies.getCookies()) {
			if (c.getName().equals("JSESSIONID")) {
				String id = c.getValue();
				return id.indexOf('.') > 0 ? id.substring(0, id.indexOf('.')) : id;
			}
		}
		return null;
	}

	/**
	 * Signs a user in behind the licence check: a server session through the stand-in, a User built by
	 * LoginServiceImpl.setUserProfile, put into the HTTP session as SESSION_USER.
	 */
	public User signIn(String username, String password) throws Exception {
		MXSession mxSession = MaximoHelper.getInstance().getMXSession(username, password);
		Method setUserProfile = LoginServiceImpl.class.getDeclaredMethod("setUserProfile", String.class, String.class, MXSession.class);
		setUserProfile.setAccessible(true);
		User user = (User) setUserProfile.invoke(new LoginServiceImpl(), username, password, mxSession);
		session().setAttribute("SESSION_USER", user);
		return user;
	}
}
