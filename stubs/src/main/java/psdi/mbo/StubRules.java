// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.util.Map;
import psdi.util.MXException;

/** Rules of the record jobs that the generic record and set call: non-persistent objects, field checks. */
final class StubRules {
	private StubRules() { }

	/** MAXOBJECT.PERSISTENT = 0: the object has no table, its rows live in memory only. */
	static boolean persistent(String object) throws MXException {
		Map<String, Object> r = StubMeta.one("SELECT PERSISTENT FROM MAXOBJECT WHERE OBJECTNAME=?", object);
		return r == null || StubMeta.yes(r.get("PERSISTENT"));
	}

	/** PASSWORDOLD of a record owned by a user must be that user's password. */
	static void validate(MboRemote m, String attr, Object v) throws MXException {
		StubMbo u = ((StubMbo) m).set.owner;
		if (attr.equals("PASSWORDOLD") && u != null && "MAXUSER".equals(u.getName())
				&& StubMeta.one("SELECT 1 FROM MAXUSER WHERE USERID=? AND PASSWORD=?", u.get("USERID"), v) == null)
			throw new MXException("access", "invalidoldpassword");
	}
}
