// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security;

import java.rmi.RemoteException;
import java.util.Set;
import psdi.util.MXException;

public interface ProfileRemote {
	String getDefaultSite() throws MXException, RemoteException;
	String getDefaultOrg() throws MXException, RemoteException;
	String getInsertSite() throws MXException, RemoteException;
	void setInsertSite(String site) throws MXException, RemoteException;
	Set<String> getApps() throws MXException, RemoteException;
	String getGroupsString() throws MXException, RemoteException;
	String getSitesString() throws MXException, RemoteException;
	String getOrgsString() throws MXException, RemoteException;
}
