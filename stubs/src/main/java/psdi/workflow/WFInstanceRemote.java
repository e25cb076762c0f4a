// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface WFInstanceRemote extends MboRemote {
	default MboSetRemote getActions() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default void completeWorkflowAssignment(int assignId, int actionId, String memo) throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default boolean atStoppingPoint() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default boolean atInteraction() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default WFInteractionRemote getInteraction() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default boolean canAutoCompleteInteraction() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default void interactionComplete() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default MboRemote getControlledMbo() throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
	default void stopWorkflow(String memo) throws MXException, RemoteException { throw new MXException("system", "notimplemented"); }
}
