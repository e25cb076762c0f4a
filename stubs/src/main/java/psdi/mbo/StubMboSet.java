// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import psdi.app.asset.AssetSetRemote;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.doclink.DoclinksSetRemote;
import psdi.app.location.LocationSetRemote;
import psdi.app.system.ALNValueSetRemote;
import psdi.app.system.MXValueSetRemote;
import psdi.app.system.MaxDomainSetRemote;
import psdi.app.system.NUMValueSetRemote;
import psdi.client.MXAbstractClientSession;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentSetRemote;
import psdi.workflow.WFInstanceSetRemote;

/** The one set class: a table of the database, object name = table, attribute = column. */
public class StubMboSet implements MboSetRemote, NonPersistentMboSetRemote, MaxDomainSetRemote, ALNValueSetRemote, NUMValueSetRemote,
		MXValueSetRemote, AssetSetRemote, LocationSetRemote, ClassStructureSetRemote, DoclinksSetRemote, WFInstanceSetRemote, WFAssignmentSetRemote {
	final String name;
	final MXAbstractClientSession session;
	final StubMbo owner;
	final String relName, relWhere;
	private String where = "", orderBy, app;
	private final Map<String, String> qbe = new LinkedHashMap<String, String>();
	private boolean exact, or;
	private List<StubMbo> rows;
	private int cur = -1;
	long flags;

	public StubMboSet(String name, MXAbstractClientSession session, StubMbo owner, String relName, String relWhere) {
		this.name = name.toUpperCase();
		this.session = session;
		this.owner = owner;
		this.relName = relName;
		this.relWhere = relWhere;
	}

	public String getName() { return name; }
	public String getApp() { return app != null ? app : owner != null ? owner.set.getApp() : null; }
	public void setApp(String app) { this.app = app; }
	public String getParentApp() { return owner != null ? owner.set.getApp() : getApp(); }
	public String getRelationName() { return relName; }
	public UserInfo getUserInfo() { return session.getUserInfo(); }
	public MboRemote getOwner() { return owner; }
	public void setWhere(String where) { this.where = where == null ? "" : where; }
	public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
	public void setQbe(String attr, String value) { qbe.put(attr.toUpperCase(), value); }
	public void setQbe(String[] attrs, String value) { for (String a : attrs) setQbe(a, value); }
	public String getQbe(String attr) { String v = qbe.get(attr.toUpperCase()); return v == null ? "" : v; }
	public void setQbeExactMatch(boolean exact) { this.exact = exact; }
	public void setQbeOperatorOr() { or = true; }
	public void resetQbe() { qbe.clear(); or = false; }
	public void reset() { rows = null; cur = -1; }
	/** Nothing is held for a set here: its rows are let go. */
	public void close() { reset(); }
	public void setFlag(long flag, boolean state) { flags = state ? flags | flag : flags & ~flag; }
	public boolean hasWarnings() { return false; }
	public MXException[] getWarnings() { return new MXException[0]; }
	public MboSetInfo getMboSetInfo() { return new MboSetInfo(name); }
	public MboValueInfoStatic getMboValueInfoStatic(String attr) throws MXException { return StubMeta.info(name, attr); }

	/** One QBE condition: a,b either value, =v exact, !=,>=,<=,>,< compare, else LIKE %v% (exact match: =). Dotted attributes go through the relationship. */
	private String qbeCond(String table, String attr, String v, List<Object> p) throws MXException {
		int dot = attr.indexOf('.');
		if (dot > 0) {
			Map<String, Object> r = StubMeta.relationship(table, attr.substring(0, dot));
			if (r == null) throw new MXException("system", "norelationship", new Object[] { attr });
			String child = (String) r.get("CHILD");
			String w = ((String) r.get("WHERECLAUSE")).replaceAll("(?<![\\w:']):&?([A-Za-z_][\\w]*)&?", table + ".$1");
			return "EXISTS (SELECT 1 FROM " + child + " WHERE (" + w + ") AND " + qbeCond(child, attr.substring(dot + 1), v, p) + ")";
		}
		if (v.indexOf(',') > 0) {
			StringBuilder b = new StringBuilder("(");
			String pre = v.startsWith("=") ? "=" : "";
			for (String x : v.substring(pre.length()).split(",")) b.append(b.length() > 1 ? " OR " : "").append(qbeCond(table, attr, pre + x.trim(), p));
			return b.append(")").toString();
		}
		String op = null;
		for (String o : new String[] { "!=", ">=", "<=", "=", ">", "<" }) if (v.startsWith(o)) { op = o; v = v.substring(o.length()).trim(); break; }
		if (op == null && !exact) {
			p.add(v.contains("%") ? v.toUpperCase() : "%" + v.toUpperCase() + "%");
			return "UPPER(" + table + "." + attr + ") LIKE ?";
		}
		p.add(v);
		return table + "." + attr + (op == null ? "=" : op.equals("!=") ? "<>" : op) + "?";
	}

	private String qbeWhere(List<Object> p) throws MXException {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : qbe.entrySet()) {
			if (e.getValue() == null || e.getValue().length() == 0) continue;
			b.append(b.length() > 0 ? (or ? " OR " : " AND ") : "").append(qbeCond(name, e.getKey(), e.getValue(), p));
		}
		return b.toString();
	}

	private String fullWhere(List<Object> p, boolean withRel) throws MXException {
		List<String> parts = new ArrayList<String>();
		if (withRel && relWhere != null && relWhere.trim().length() > 0) parts.add(StubMeta.bind(relWhere, owner, getUserInfo(), p));
		if (where.trim().length() > 0) parts.add(StubMeta.bind(where, owner, getUserInfo(), p));
		String q = qbeWhere(p);
		if (q.length() > 0) parts.add(q);
		StringBuilder b = new StringBuilder();
		for (String s : parts) b.append(b.length() > 0 ? " AND " : "").append("(").append(s).append(")");
		return b.toString();
	}

	public String getCompleteWhere() throws MXException {
		List<Object> p = new ArrayList<Object>();
		return StubMeta.inline(fullWhere(p, true), p);
	}

	public String getUserAndQbeWhere() throws MXException {
		List<Object> p = new ArrayList<Object>();
		return StubMeta.inline(fullWhere(p, false), p);
	}

	List<StubMbo> rows() throws MXException {
		if (rows == null) {
			if (!StubRules.persistent(name)) return rows = new ArrayList<StubMbo>();
			List<Object> p = new ArrayList<Object>();
			String w = fullWhere(p, true);
			String sql = "SELECT * FROM " + name + (w.length() > 0 ? " WHERE " + w : "") + (orderBy != null && orderBy.trim().length() > 0 ? " ORDER BY " + orderBy : "");
			rows = new ArrayList<StubMbo>();
			for (Map<String, Object> r : StubMeta.query(sql, p.toArray())) rows.add(new StubMbo(this, r, false));
		}
		return rows;
	}

	public int count() throws MXException { return rows().size(); }
	public boolean isEmpty() throws MXException { return rows().isEmpty(); }
	public MboRemote getMbo(int pos) throws MXException { List<StubMbo> l = rows(); return pos >= 0 && pos < l.size() ? l.get(pos) : null; }
	public MboRemote getMbo() throws MXException { return getMbo(cur); }
	public MboRemote moveTo(int pos) throws MXException { cur = pos; return getMbo(pos); }
	public MboRemote moveFirst() throws MXException { return moveTo(0); }
	public MboRemote moveNext() throws MXException { return moveTo(cur + 1); }
	public String getString(String attr) throws MXException { StubMbo m = (StubMbo) getMbo(cur < 0 ? 0 : cur); return m == null ? "" : m.getString(attr); }

	public MboRemote getMboForUniqueId(long id) throws MXException {
		String u = StubMeta.uniqueColumn(name);
		for (StubMbo m : rows()) if (m.get(u) != null && ((Number) m.get(u)).longValue() == id) return m;
		Map<String, Object> r = StubMeta.one("SELECT * FROM " + name + " WHERE " + u + "=?", id);
		if (r == null) return null;
		StubMbo m = new StubMbo(this, r, false);
		rows.add(m);
		return m;
	}

	public MboRemote getZombie() { StubMbo m = new StubMbo(this, new LinkedHashMap<String, Object>(), true); m.zombie = true; return m; }
	public MboRemote add() throws MXException { return add(0L); }
	/**
	 * The access flags are ignored and the record goes in at position 0, so a caller cannot skip
	 * the add access check the way it can on the server.
	 */
	public MboRemote add(long access) throws MXException { return insert(0, false); }
	public MboRemote addAtEnd() throws MXException { return insert(rows().size(), false); }
	public MboRemote addFakeAtEnd() throws MXException { return insert(rows().size(), true); }

	private StubMbo insert(int pos, boolean fake) throws MXException {
		StubMbo m = new StubMbo(this, new LinkedHashMap<String, Object>(), true);
		m.fake = fake;
		m.init();
		rows().add(pos, m);
		cur = pos;
		return m;
	}

	public void deleteAll() throws MXException { for (StubMbo m : rows()) m.delete(); }

	/**
	 * Each row is written with its own statements on a connection that is left in its default
	 * auto-commit mode, so a failure partway leaves the earlier rows written; the server's save
	 * commits the set and its children in one transaction.
	 */
	public void save() throws MXException {
		if (rows == null || !StubRules.persistent(name)) return;
		for (StubMbo m : new ArrayList<StubMbo>(rows)) {
			m.write();
			if (m.deleted) rows.remove(m);
		}
	}

	/** An e-signature is needed when the option (of the set's application) is e-signature enabled in SIGOPTION. */
	public boolean isESigNeeded(String option) throws MXException {
		return StubMeta.one("SELECT 1 FROM SIGOPTION WHERE APP=? AND OPTIONNAME=? AND ESIGENABLED=1", getApp(), option) != null;
	}

	public boolean verifyESig(String loginId, String password, String reason) throws MXException {
		return StubMeta.one("SELECT 1 FROM MAXUSER WHERE UPPER(LOGINID)=UPPER(?) AND PASSWORD=?", loginId, password) != null;
	}

	public MboValueData[][] getMboValueData(int start, int count, String[] attrs) throws MXException {
		List<MboValueData[]> l = new ArrayList<MboValueData[]>();
		for (int i = start; i < start + count && getMbo(i) != null; i++) {
			MboValueData[] d = new MboValueData[attrs.length];
			for (int j = 0; j < attrs.length; j++) d[j] = rows.get(i).getMboValueData(attrs[j]);
			l.add(d);
		}
		return l.toArray(new MboValueData[0][]);
	}

	// Hierarchies of assets, locations and classifications: PARENT holds the key of the parent row (same site).
	static String key(String obj) { return obj.equals("ASSET") ? "assetnum" : obj.equals("LOCATIONS") ? "location" : "classstructureid"; }
	public static String childWhere(String obj) throws MXException { return "parent = :" + key(obj) + (StubMeta.columns(obj).containsKey("SITEID") ? " and siteid = :siteid" : ""); }
	static String parentWhere(String obj) throws MXException { return key(obj) + " = :parent" + (StubMeta.columns(obj).containsKey("SITEID") ? " and siteid = :siteid" : ""); }
	public void findTopLevel() throws MXException { setWhere("parent is null"); reset(); }
	public MboValueData[][] getTop(String[] attrs, int max) throws MXException { findTopLevel(); return getMboValueData(0, max + 1, attrs); }
	public void setHierarchy(String object, String uid, String systemId) throws MXException { node(object, uid); }
	public MboValueData[][] getChildren(String object, String uid, String[] attrs, int max) throws MXException {
		StubMbo n = node(object, uid);
		return ((StubMboSet) n.getMboSet("$CHILDREN", n.set.name, childWhere(n.set.name))).getMboValueData(0, max + 1, attrs);
	}
	private StubMbo node(String object, String uid) throws MXException {
		StubMbo n = (StubMbo) new StubMboSet(object, session, null, null, null).getMboForUniqueId(Long.parseLong(uid));
		if (n == null) throw new MXException("system", "norecord", new Object[] { object, uid });
		return n;
	}
}
