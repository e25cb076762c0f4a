// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface WFAssignmentSetRemote extends MboSetRemote {
	/** Narrows the set to the active assignments of the signed-in person, newest first. */
	default void getInboxAssignments() throws MXException, RemoteException {
		setWhere("assigncode = :personid and assignstatus in (select value from synonymdomain where domainid = 'WFASGNSTATUS' and maxvalue = 'ACTIVE')");
		setOrderBy("startdate desc, assignid desc");
		reset();
	}
}
