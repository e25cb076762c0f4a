// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.common.parse;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface ParserServiceRemote extends psdi.server.ServiceRemote {
	boolean getBoolean(String expression, MboRemote mbo) throws MXException, RemoteException;
}
