// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Map;
import psdi.mbo.MboRemote;
import psdi.mbo.StubMeta;
import psdi.util.MXException;

/** Workflow state in rows: an instance (WFINSTANCE) stands at a node (WFCALLSTACK), WFACTION rows lead from node to node. */
public final class StubWorkflow {
	private StubWorkflow() { }

	/** The WFNODE row the instance stands at; null when the record is no instance. */
	static Map<String, Object> node(MboRemote wf) throws MXException, RemoteException {
		if (!"WFINSTANCE".equals(wf.getName())) return null;
		return StubMeta.one("SELECT N.*, I.ACTIVE INSTACTIVE FROM WFINSTANCE I JOIN WFCALLSTACK C ON C.WFID=I.WFID AND C.ACTIVE=1 JOIN WFNODE N ON N.PROCESSNAME=I.PROCESSNAME"
				+ " AND N.PROCESSREV=I.PROCESSREV AND N.NODEID=C.NODEID WHERE I.WFID=?", wf.getLong("WFID"));
	}

	/** Type of the node the active instance stands at, "" when it has ended. */
	static String at(MboRemote wf) throws MXException, RemoteException {
		Map<String, Object> n = node(wf);
		return n == null || !StubMeta.yes(n.get("INSTACTIVE")) ? "" : (String) n.get("NODETYPE");
	}

	/** Starts the process on the record: a new instance at the start node, moved on along its action. Returns WFID. */
	public static long initiate(String process, MboRemote mbo, String personId) throws MXException, RemoteException {
		Map<String, Object> p = StubMeta.one("SELECT * FROM WFPROCESS WHERE PROCESSNAME=? AND OBJECTNAME=? AND ACTIVE=1 AND ENABLED=1", process, mbo.getName());
		if (p == null) throw new MXException("workflow", "noprocess", new Object[] { process });
		if (StubMeta.one("SELECT 1 FROM WFINSTANCE WHERE PROCESSNAME=? AND OWNERTABLE=? AND OWNERID=? AND ACTIVE=1", process, mbo.getName(), mbo.getUniqueIDValue()) != null)
			throw new MXException("workflow", "alreadyactive", new Object[] { process });
		Map<String, Object> start = StubMeta.one("SELECT NODEID FROM WFNODE WHERE PROCESSNAME=? AND PROCESSREV=? AND NODETYPE='START'", process, p.get("PROCESSREV"));
		long wfid = StubMeta.nextId("WFINSTANCE", "WFID");
		StubMeta.update("INSERT INTO WFINSTANCE (WFID, PROCESSNAME, PROCESSREV, OWNERTABLE, OWNERID, STARTTIME, ACTIVE, ORIGINATOR) VALUES (?,?,?,?,?,?,1,?)",
				wfid, process, p.get("PROCESSREV"), mbo.getName(), mbo.getUniqueIDValue(), new Timestamp(System.currentTimeMillis()), personId);
		StubMeta.update("INSERT INTO WFCALLSTACK (WFCALLSTACKID, WFID, NODEID, ACTIVE) VALUES (?,?,?,1)", StubMeta.nextId("WFCALLSTACK", "WFCALLSTACKID"), wfid, start.get("NODEID"));
		follow(wfid, start.get("NODEID"), null, null, 0, personId, "WFSTART");
		return wfid;
	}

	/** Takes the action (or the first one, positive first) out of the node and moves the instance to the node it leads to. */
	static void follow(long wfid, Object nodeId, Number actionId, String memo, long assignId, String personId, String type) throws MXException {
		Map<String, Object> i = StubMeta.one("SELECT * FROM WFINSTANCE WHERE WFID=?", wfid);
		Map<String, Object> a = StubMeta.one("SELECT * FROM WFACTION WHERE PROCESSNAME=? AND PROCESSREV=? AND OWNERNODEID=? AND ACTIONID=COALESCE(?, ACTIONID)"
				+ " ORDER BY ISPOSITIVE DESC, SEQUENCE", i.get("PROCESSNAME"), i.get("PROCESSREV"), nodeId, actionId);
		if (a == null) throw new MXException("workflow", "noaction", new Object[] { actionId });
		if (assignId != 0) StubMeta.update("UPDATE WFASSIGNMENT SET ASSIGNSTATUS='COMPLETE' WHERE WFID=? AND ASSIGNID=?", wfid, assignId);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		StubMeta.update("INSERT INTO WFTRANSACTION (WFTRANSACTIONID, WFID, NODEID, ACTIONID, ASSIGNID, TRANSTYPE, MEMO, PERSONID, TRANSDATE) VALUES (?,?,?,?,?,?,?,?,?)",
				StubMeta.nextId("WFTRANSACTION", "WFTRANSACTIONID"), wfid, nodeId, a.get("ACTIONID"), assignId == 0 ? null : assignId, type, memo, personId, now);
		Map<String, Object> n = StubMeta.one("SELECT * FROM WFNODE WHERE PROCESSNAME=? AND PROCESSREV=? AND NODEID=?", i.get("PROCESSNAME"), i.get("PROCESSREV"), a.get("MEMBERNODEID"));
		StubMeta.update("UPDATE WFCALLSTACK SET NODEID=? WHERE WFID=? AND ACTIVE=1", n.get("NODEID"), wfid);
		if ("STOP".equals(n.get("NODETYPE"))) {
			StubMeta.update("UPDATE WFINSTANCE SET ACTIVE=0 WHERE WFID=?", wfid);
		} else if ("TASK".equals(n.get("NODETYPE"))) {
			long id = StubMeta.nextId("WFASSIGNMENT", "WFASSIGNMENTID");
			StubMeta.update("INSERT INTO WFASSIGNMENT (WFASSIGNMENTID, ASSIGNID, WFID, PROCESSNAME, PROCESSREV, NODEID, OWNERTABLE, OWNERID, ASSIGNCODE, ASSIGNSTATUS,"
					+ " DESCRIPTION, STARTDATE, DISPLAYONE) VALUES (?,?,?,?,?,?,?,?,?,'ACTIVE',?,?,?)", id, id, wfid, i.get("PROCESSNAME"), i.get("PROCESSREV"),
					n.get("NODEID"), i.get("OWNERTABLE"), i.get("OWNERID"), n.get("ASSIGNCODE"), n.get("TITLE"), now, n.get("DISPLAYONE"));
		}
	}

	/** Completes the user's assignment with the action (at a manual input node: takes the action chosen there). */
	static void complete(MboRemote wf, int assignId, int actionId, String memo) throws MXException, RemoteException {
		Map<String, Object> n = node(wf);
		String t = at(wf);
		if (t.length() == 0) throw new MXException("workflow", "notactive");
		boolean input = t.equals("INPUT");
		if (!input && StubMeta.one("SELECT 1 FROM WFASSIGNMENT WHERE WFID=? AND ASSIGNID=? AND NODEID=? AND ASSIGNSTATUS='ACTIVE'", wf.getLong("WFID"), assignId, n.get("NODEID")) == null)
			throw new MXException("workflow", "noassignment", new Object[] { assignId });
		follow(wf.getLong("WFID"), n.get("NODEID"), actionId, memo, input ? 0 : assignId, wf.getUserInfo().getPersonId(), "WFACTION");
	}

	/** Ends the instance: its open assignments become inactive. */
	static void stop(MboRemote wf, String memo) throws MXException, RemoteException {
		if (at(wf).length() == 0) throw new MXException("workflow", "notactive");
		long wfid = wf.getLong("WFID");
		StubMeta.update("UPDATE WFINSTANCE SET ACTIVE=0 WHERE WFID=?", wfid);
		StubMeta.update("UPDATE WFASSIGNMENT SET ASSIGNSTATUS='INACTIVE' WHERE WFID=? AND ASSIGNSTATUS='ACTIVE'", wfid);
		StubMeta.update("INSERT INTO WFTRANSACTION (WFTRANSACTIONID, WFID, TRANSTYPE, MEMO, PERSONID, TRANSDATE) VALUES (?,?,'WFSTOPPED',?,?,?)",
				StubMeta.nextId("WFTRANSACTION", "WFTRANSACTIONID"), wfid, memo, wf.getUserInfo().getPersonId(), new Timestamp(System.currentTimeMillis()));
	}
}
