// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security;

import java.rmi.RemoteException;
import psdi.util.MXException;

public interface SecurityServiceRemote extends psdi.server.ServiceRemote {
	void disconnectUser(UserInfo ui, int reason) throws MXException, RemoteException;
}
