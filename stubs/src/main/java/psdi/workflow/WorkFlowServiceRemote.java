// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.security.UserInfo;

public interface WorkFlowServiceRemote extends psdi.server.ServiceRemote {
	WFInstanceSetRemote getActiveInstances(MboRemote mbo) throws MXException, RemoteException;
	boolean isActiveProcess(String process, String objectName, UserInfo ui) throws MXException, RemoteException;
	void completeAssignment(WFAssignmentRemote assignment, String memo, boolean accept) throws MXException, RemoteException;
	MboRemote initiateWorkflow(String process, MboRemote mbo) throws MXException, RemoteException;
}
