// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import psdi.client.MXAbstractClientSession;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WFInstanceSetRemote;
import psdi.workflow.WorkFlowServiceRemote;

/** WORKFLOW service; filled in by the workflow work. */
public class StubWorkflowService implements WorkFlowServiceRemote {
	final MXAbstractClientSession session;
	public StubWorkflowService(MXAbstractClientSession session) { this.session = session; }
	public WFInstanceSetRemote getActiveInstances(MboRemote mbo) throws MXException { throw new MXException("system", "notimplemented"); }
	public boolean isActiveProcess(String process, String objectName, UserInfo ui) throws MXException { throw new MXException("system", "notimplemented"); }
	public void completeAssignment(WFAssignmentRemote assignment, String memo, boolean accept) throws MXException { throw new MXException("system", "notimplemented"); }
	public MboRemote initiateWorkflow(String process, MboRemote mbo) throws MXException { throw new MXException("system", "notimplemented"); }
}
