// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.rmi.RemoteException;
import psdi.util.MXException;

public interface NonPersistentMboSetRemote extends MboSetRemote {
	default MboRemote setup() throws MXException, RemoteException { return add(); }

	/** The change of the own password (owner MAXUSER): checks the current password, then stores the new one. */
	default void execute() throws MXException, RemoteException {
		MboRemote m = getMbo(0), u = getOwner();
		if (m == null || u == null || !"MAXUSER".equals(u.getName())) throw new MXException("system", "notimplemented");
		StubRules.validate(m, "PASSWORDOLD", m.getString("PASSWORDOLD"));
		if (m.isNull("PASSWORD") || !m.getString("PASSWORD").equals(m.getString("PASSWORDCHECK"))) throw new MXException("access", "passwordmismatch");
		StubMeta.update("UPDATE MAXUSER SET PASSWORD=? WHERE USERID=?", m.getString("PASSWORD"), u.getString("USERID"));
	}
}
