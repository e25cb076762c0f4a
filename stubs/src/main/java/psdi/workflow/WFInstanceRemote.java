// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StubMeta;
import psdi.util.MXException;

/** A WFINSTANCE row; its state is read from the rows each time (StubWorkflow). */
public interface WFInstanceRemote extends MboRemote {
	default MboSetRemote getActions() throws MXException, RemoteException { MboSetRemote s = getMboSet("ACTIONS"); s.reset(); return s; }
	default void completeWorkflowAssignment(int assignId, int actionId, String memo) throws MXException, RemoteException { StubWorkflow.complete(this, assignId, actionId, memo); }
	/** Waiting for someone's assignment, or ended. */
	default boolean atStoppingPoint() throws MXException, RemoteException { String t = StubWorkflow.at(this); return t.length() == 0 || t.equals("TASK") || t.equals("STOP"); }
	default boolean atInteraction() throws MXException, RemoteException { return StubWorkflow.at(this).equals("INTERACTION"); }
	default WFInteractionRemote getInteraction() throws MXException, RemoteException {
		MboSetRemote s = getMboSet("$NODE", "WFNODE", "processname = :processname and processrev = :processrev and nodeid = (select nodeid from wfcallstack where wfid = :wfid and active = 1)");
		s.reset();
		return (WFInteractionRemote) s.getMbo(0);
	}
	default boolean canAutoCompleteInteraction() throws MXException, RemoteException { return atInteraction() && StubMeta.yes(StubWorkflow.node(this).get("AUTOCOMPLETE")); }
	default void interactionComplete() throws MXException, RemoteException {
		if (atInteraction()) StubWorkflow.follow(getLong("WFID"), StubWorkflow.node(this).get("NODEID"), null, null, 0, getUserInfo().getPersonId(), "WFINTERACTION");
	}
	/** The record the instance routes, owned by the instance. */
	default MboRemote getControlledMbo() throws MXException, RemoteException {
		return getMboSet("$OWNER", getString("OWNERTABLE"), StubMeta.uniqueColumn(getString("OWNERTABLE")) + " = :ownerid").getMbo(0);
	}
	default void stopWorkflow(String memo) throws MXException, RemoteException { StubWorkflow.stop(this, memo); }
}
