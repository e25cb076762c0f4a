// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import java.rmi.RemoteException;
import java.util.Map;
import psdi.client.MXAbstractClientSession;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StubMeta;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.workflow.StubWorkflow;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WFInstanceRemote;
import psdi.workflow.WFInstanceSetRemote;
import psdi.workflow.WorkFlowServiceRemote;

/** WORKFLOW service: starts processes and completes assignments on the workflow rows (psdi.workflow.StubWorkflow). */
public class StubWorkflowService implements WorkFlowServiceRemote {
	final MXAbstractClientSession session;
	public StubWorkflowService(MXAbstractClientSession session) { this.session = session; }

	public WFInstanceSetRemote getActiveInstances(MboRemote mbo) throws MXException, RemoteException {
		MboSetRemote s = session.getMboSet("WFINSTANCE");
		s.setQbe("OWNERTABLE", mbo.getName());
		s.setQbe("OWNERID", Long.toString(mbo.getUniqueIDValue()));
		s.setQbe("ACTIVE", "1");
		s.setQbeExactMatch(true);
		return (WFInstanceSetRemote) s;
	}

	public boolean isActiveProcess(String process, String objectName, UserInfo ui) throws MXException {
		return StubMeta.one("SELECT 1 FROM WFPROCESS WHERE PROCESSNAME=? AND OBJECTNAME=? AND ACTIVE=1", process, objectName) != null;
	}

	/** Takes the first positive (accept) or negative action out of the assignment's node. */
	public void completeAssignment(WFAssignmentRemote assignment, String memo, boolean accept) throws MXException, RemoteException {
		Map<String, Object> a = StubMeta.one("SELECT ACTIONID FROM WFACTION WHERE PROCESSNAME=? AND PROCESSREV=? AND OWNERNODEID=? AND ISPOSITIVE=? ORDER BY SEQUENCE",
				assignment.getString("PROCESSNAME"), assignment.getInt("PROCESSREV"), assignment.getLong("NODEID"), accept ? 1 : 0);
		if (a == null) throw new MXException("workflow", "noaction", new Object[] { accept });
		assignment.getWFInstance().completeWorkflowAssignment(assignment.getInt("ASSIGNID"), ((Number) a.get("ACTIONID")).intValue(), memo);
	}

	public MboRemote initiateWorkflow(String process, MboRemote mbo) throws MXException, RemoteException {
		long wfid = StubWorkflow.initiate(process, mbo, session.getUserInfo().getPersonId());
		MboSetRemote s = session.getMboSet("WFINSTANCE");
		s.setQbe("WFID", "=" + wfid);
		return (WFInstanceRemote) s.getMbo(0);
	}
}
