// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.util.MXException;

public interface StatefulMboRemote extends MboRemote {
	default MboSetRemote getValidStatusList() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default boolean canChangeStatus(String status) throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default void changeStatus(String status, Date date, String memo) throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
}
