// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.client;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.security.auth.login.LoginException;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StubMboSet;
import psdi.mbo.StubMeta;
import psdi.security.ProfileRemote;
import psdi.security.StubProfile;
import psdi.security.UserInfo;
import psdi.security.ejb.AccessToken;
import psdi.server.MXServerRemote;
import psdi.server.StubServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSession;

/** The one connected session: signs in against MAXUSER (LOGINID, stand-in column PASSWORD, STATUS ACTIVE). */
public class MXAbstractClientSession extends MXSession {
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() % 100000L * 1000L);
	private static final Set<MXAbstractClientSession> LIVE = ConcurrentHashMap.newKeySet();
	protected String host, userName, password, clientAddr, clientHost;
	protected boolean interactive;
	private volatile boolean connected;
	private UserInfo userInfo;
	private StubProfile profile;
	private StubServer server;

	public MXAbstractClientSession() { }

	protected AccessToken getRemoteAccessToken() throws MXException { return null; }

	public void setHost(String host) { this.host = host; }
	public String getHost() { return host; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getUserName() { return userName; }
	public void setPassword(String password) { this.password = password; }
	public void setClientAddr(String addr) { clientAddr = addr; }
	public void setClientHost(String host) { clientHost = host; }
	public void setInteractive(boolean interactive) { this.interactive = interactive; }

	public void connect() throws MXException, RemoteException {
		// a host "name:port/server" (as the registry names it) must accept a connection, as the server's would
		java.util.regex.Matcher hp = java.util.regex.Pattern.compile("([^:/]+):(\\d+)").matcher(host == null ? "" : host);
		// The stub only tries a TCP connect to that port within 2000 ms and closes the socket at
		// once, while the library's client session reaches the server over RMI. A host without a
		// leading name:port, such as null or a plain name, skips the check.
		if (hp.lookingAt()) try (java.net.Socket so = new java.net.Socket()) { so.connect(new java.net.InetSocketAddress(hp.group(1), Integer.parseInt(hp.group(2))), 2000); }
		catch (java.io.IOException e) { throw new java.rmi.ConnectException("Connection refused to host: " + host, e); }
		Map<String, Object> u = StubMeta.one("SELECT U.*, P.DISPLAYNAME, P.LANGUAGE, P.LOCALE, P.TIMEZONE FROM MAXUSER U LEFT JOIN PERSON P ON P.PERSONID=U.PERSONID WHERE UPPER(U.LOGINID)=UPPER(?)", userName);
		// The stub compares the plain PASSWORD column as it stands and requires STATUS ACTIVE,
		// while in the library the server checks the sign-in. An unknown login ID, a null password
		// or a mismatch all give the same invaliduser error.
		if (u == null || password == null || !password.equals(u.get("PASSWORD")) || !"ACTIVE".equalsIgnoreCase((String) u.get("STATUS"))) {
			MXAccessException e = new MXAccessException("access", "invaliduser");
			e.initCause(new LoginException("invaliduser"));
			throw e;
		}
		String lang = (String) u.get("LANGUAGE"), loc = (String) u.get("LOCALE"), tz = (String) u.get("TIMEZONE");
		userInfo = new UserInfo((String) u.get("USERID"), (String) u.get("LOGINID"), (String) u.get("PERSONID"), (String) u.get("DISPLAYNAME"),
				lang == null ? "EN" : lang, loc == null ? Locale.getDefault() : Locale.forLanguageTag(loc.replace('_', '-')),
				tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz), IDS.incrementAndGet());
		profile = new StubProfile(userInfo.getUserName(), (String) u.get("DEFSITE"));
		connected = true;
		LIVE.add(this);
	}

	public void disconnect() { connected = false; LIVE.remove(this); }

	/** Used by the SECURITY service: ends every session of that sign-in. */
	public static void disconnectUser(UserInfo ui) {
		for (MXAbstractClientSession s : LIVE) if (s.userInfo == ui || s.userInfo != null && ui != null && s.userInfo.getMaxSessionID() == ui.getMaxSessionID()) s.disconnect();
	}

	public boolean isConnected() { return connected; }

	private void check() throws MXException { if (!connected) throw new MXAccessException("access", "notconnected"); }

	public MboSetRemote getMboSet(String name) throws MXException { check(); return new StubMboSet(name, this, null, null, null); }
	public UserInfo getUserInfo() { return userInfo; }
	public StubProfile getProfile() throws MXException { check(); return profile; }
	public MXServerRemote getMXServerRemote() throws MXException { return server(); }
	private StubServer server() throws MXException {
		check();
		if (server == null) server = new StubServer(this);
		return server;
	}
	public Object lookup(String service) throws MXException { return server().lookup(service); }
	public Locale getLocale() { return userInfo != null ? userInfo.getLocale() : Locale.getDefault(); }
	public TimeZone getTimeZone() { return userInfo != null ? userInfo.getTimeZone() : TimeZone.getDefault(); }
	public String getMessage(MXException e) { return e.getMessage(); }
}
