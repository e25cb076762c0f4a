// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import psdi.mbo.StubMeta;
import psdi.util.MXException;

/** Profile of a signed-in user, read from MAXUSER, GROUPUSER, APPLICATIONAUTH, SITE and ORGANIZATION. */
public class StubProfile implements ProfileRemote {
	private final String userId, defSite;
	private String insertSite;
	public StubProfile(String userId, String defSite) { this.userId = userId; this.defSite = defSite; this.insertSite = defSite; }
	public String getDefaultSite() { return defSite; }
	public String getDefaultOrg() throws MXException { return orgOf(defSite); }
	public String getInsertSite() { return insertSite; }
	public void setInsertSite(String site) { insertSite = site; }
	public static String orgOf(String site) throws MXException {
		List<Map<String, Object>> l = StubMeta.query("SELECT ORGID FROM SITE WHERE SITEID=?", site);
		return l.isEmpty() ? null : (String) l.get(0).get("ORGID");
	}
	private Set<String> list(String sql) throws MXException {
		Set<String> s = new LinkedHashSet<String>();
		for (Map<String, Object> r : StubMeta.query(sql, userId)) s.add(String.valueOf(r.values().iterator().next()));
		return s;
	}
	private static String quoted(Set<String> s) {
		StringBuilder b = new StringBuilder();
		for (String v : s) b.append(b.length() > 0 ? "," : "").append('\'').append(v.replace("'", "''")).append('\'');
		return b.toString();
	}
	public Set<String> getApps() throws MXException { return list("SELECT DISTINCT A.APP FROM APPLICATIONAUTH A JOIN GROUPUSER G ON G.GROUPNAME=A.GROUPNAME WHERE G.USERID=?"); }
	public String getGroupsString() throws MXException { return quoted(list("SELECT GROUPNAME FROM GROUPUSER WHERE USERID=?")); }
	public String getSitesString() throws MXException { return quoted(list("SELECT DISTINCT S.SITEID FROM SITEAUTH S JOIN GROUPUSER G ON G.GROUPNAME=S.GROUPNAME WHERE G.USERID=?")); }
	public String getOrgsString() throws MXException { return quoted(list("SELECT DISTINCT T.ORGID FROM SITEAUTH S JOIN GROUPUSER G ON G.GROUPNAME=S.GROUPNAME JOIN SITE T ON T.SITEID=S.SITEID WHERE G.USERID=?")); }
}
