// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.util.Map;
import psdi.util.MXException;

/** Autokeys of new records: an attribute whose MAXATTRIBUTE row names an AUTOKEY row gets its prefix and next seed. */
final class StubAutoKey {
	private StubAutoKey() { }

	static synchronized void fill(String table, Map<String, Object> vals) throws MXException {
		for (Map<String, Object> r : StubMeta.query("SELECT A.ATTRIBUTENAME, K.AUTOKEYID, K.PREFIX, K.SEED FROM MAXATTRIBUTE A JOIN AUTOKEY K ON K.AUTOKEYNAME = A.AUTOKEYNAME WHERE A.OBJECTNAME = ?", table)) {
			StubMeta.update("UPDATE AUTOKEY SET SEED = SEED + 1 WHERE AUTOKEYID = ?", r.get("AUTOKEYID"));
			vals.put((String) r.get("ATTRIBUTENAME"), (r.get("PREFIX") == null ? "" : r.get("PREFIX")) + String.valueOf(r.get("SEED")));
		}
	}
}
