// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.util.List;
import java.util.Map;
import psdi.util.MXException;

public class MboSetInfo {
	private final String name;
	MboSetInfo(String name) { this.name = name; }
	public MboValueInfo getAttribute(String attr) {
		try {
			Map<String, Object> a = StubMeta.attribute(name, attr);
			return a == null && !StubMeta.columns(name).containsKey(attr.toUpperCase()) ? null : new MboValueInfo(a != null && StubMeta.yes(a.get("ESIGENABLED")));
		} catch (MXException e) { return null; }
	}
	public String[] getKeyAttributes() {
		try {
			List<Map<String, Object>> l = StubMeta.query("SELECT ATTRIBUTENAME FROM MAXATTRIBUTE WHERE OBJECTNAME=? AND PRIMARYKEYCOLSEQ IS NOT NULL ORDER BY PRIMARYKEYCOLSEQ", name);
			String[] r = new String[l.size()];
			for (int i = 0; i < r.length; i++) r[i] = (String) l.get(i).get("ATTRIBUTENAME");
			return r.length > 0 ? r : new String[] { StubMeta.uniqueColumn(name) };
		} catch (MXException e) { return new String[0]; }
	}
}
