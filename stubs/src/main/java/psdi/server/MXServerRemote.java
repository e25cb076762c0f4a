// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;
import psdi.security.UserInfo;
import psdi.util.MXException;

public interface MXServerRemote {
	Date getDate() throws MXException, RemoteException;
	String getProperty(String name, UserInfo ui) throws MXException, RemoteException;
	Properties getConfig(UserInfo ui) throws MXException, RemoteException;
	String getBaseLang() throws MXException, RemoteException;
	Object lookup(String service) throws MXException, RemoteException;
}
