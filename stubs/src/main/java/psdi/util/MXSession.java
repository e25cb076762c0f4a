// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.util;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.TimeZone;
import psdi.mbo.MboSetRemote;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServerRemote;

public abstract class MXSession {
	private static MXSessionImplFactory factory;

	public static synchronized void setMXSessionImplFactory(MXSessionImplFactory f) { factory = f; }
	public static synchronized MXSession getSession() { return factory != null ? factory.getSession() : new psdi.client.MXAbstractClientSession(); }
	public static synchronized MXSession getNewSession() { return factory != null ? factory.getNewSession() : new psdi.client.MXAbstractClientSession(); }

	public abstract void setHost(String host);
	public abstract String getHost();
	public abstract void setUserName(String userName);
	public abstract String getUserName();
	public abstract void setPassword(String password);
	public abstract void setClientAddr(String addr);
	public abstract void setClientHost(String host);
	public abstract void setInteractive(boolean interactive);
	public abstract void connect() throws MXException, RemoteException;
	public abstract void disconnect() throws MXException, RemoteException;
	public abstract boolean isConnected();
	public abstract MboSetRemote getMboSet(String name) throws MXException;
	public abstract UserInfo getUserInfo();
	public abstract ProfileRemote getProfile() throws MXException, RemoteException;
	public abstract MXServerRemote getMXServerRemote() throws MXException, RemoteException;
	public abstract Object lookup(String service) throws MXException, RemoteException;
	public abstract Locale getLocale();
	public abstract TimeZone getTimeZone();
	public abstract String getMessage(MXException e) throws MXException, RemoteException;
}
