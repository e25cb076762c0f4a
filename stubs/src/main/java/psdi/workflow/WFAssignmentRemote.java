// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface WFAssignmentRemote extends MboRemote {
	default WFInstanceRemote getWFInstance() throws MXException, RemoteException { return (WFInstanceRemote) getMboSet("WFINSTANCE").getMbo(0); }
}
