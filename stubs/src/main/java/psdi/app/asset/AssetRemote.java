// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface AssetRemote extends MboRemote {
	default MboSetRemote getChildren() throws MXException, RemoteException { return getMboSet("$CHILDREN", "ASSET", psdi.mbo.StubMboSet.childWhere("ASSET")); }
	MboSetRemote getParents() throws MXException, RemoteException;
}
