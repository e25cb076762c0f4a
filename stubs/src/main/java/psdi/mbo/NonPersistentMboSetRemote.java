// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.rmi.RemoteException;
import psdi.util.MXException;

public interface NonPersistentMboSetRemote extends MboSetRemote {
	default MboRemote setup() throws MXException, RemoteException { return add(); }
	default void execute() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
}
