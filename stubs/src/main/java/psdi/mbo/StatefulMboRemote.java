// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;
import psdi.util.MXException;

/** Status of a record: values of its STATUS domain; a closed or canceled record keeps its status. */
public interface StatefulMboRemote extends MboRemote {
	default MboSetRemote getValidStatusList() throws MXException, RemoteException {
		MboSetRemote l = getList("STATUS");
		Map<String, Object> cur = StubMeta.one("SELECT MAXVALUE FROM SYNONYMDOMAIN WHERE DOMAINID=(SELECT DOMAINID FROM MAXATTRIBUTE WHERE OBJECTNAME=? AND ATTRIBUTENAME='STATUS') AND VALUE=?",
				getName(), getString("STATUS"));
		l.setWhere(cur != null && ("CLOSE".equals(cur.get("MAXVALUE")) || "CAN".equals(cur.get("MAXVALUE"))) ? "1=0" : "value <> :status");
		l.reset();
		return l;
	}

	default boolean canChangeStatus(String status) throws MXException, RemoteException {
		MboSetRemote l = getValidStatusList();
		for (int i = 0; l.getMbo(i) != null; i++) if (l.getMbo(i).getString("VALUE").equals(status)) return true;
		return false;
	}

	/** Sets the status and its date and adds a row to the status history (the relationship to the object's *STATUS table). */
	default void changeStatus(String status, Date date, String memo) throws MXException, RemoteException {
		if (!canChangeStatus(status)) throw new MXException("system", "StatusChangeNotAllowed", new Object[] { status });
		setValue("STATUS", status, 2L);
		setValue("STATUSDATE", date, 2L);
		Map<String, Object> r = StubMeta.one("SELECT NAME FROM MAXRELATIONSHIP WHERE PARENT=? AND CHILD LIKE '%STATUS' ORDER BY MAXRELATIONSHIPID", getName());
		if (r == null) return;
		MboRemote h = getMboSet((String) r.get("NAME")).add();
		h.setValue("STATUS", status, 2L);
		h.setValue("CHANGEDATE", date, 2L);
		h.setValue("CHANGEBY", getUserInfo().getUserName(), 2L);
		h.setValue("MEMO", memo, 2L);
	}
}
