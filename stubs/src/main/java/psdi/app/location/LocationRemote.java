// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.location;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface LocationRemote extends MboRemote {
	MboSetRemote getParents() throws MXException, RemoteException;
}
