// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.signature;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.security.UserInfo;

public interface SignatureServiceRemote extends psdi.server.ServiceRemote {
	MboSetRemote getQueriesForUser(String app, UserInfo ui) throws MXException, RemoteException;
}
