// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import psdi.app.asset.AssetRemote;
import psdi.app.doclink.DoclinksRemote;
import psdi.app.location.LocationRemote;
import psdi.app.report.ReportSchedRemote;
import psdi.app.system.ALNValueRemote;
import psdi.app.system.MXValueRemote;
import psdi.app.system.NUMValueRemote;
import psdi.common.commlog.CommLogRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.workflow.WFAssignmentRemote;
import psdi.workflow.WFInstanceRemote;
import psdi.workflow.WFInteractionRemote;

/** The one record class: a row of its set's table (values by column name; other attributes live in memory only). */
public class StubMbo implements MboRemote, StatefulMboRemote, WFInstanceRemote, WFAssignmentRemote, WFInteractionRemote, CommLogRemote,
		ReportSchedRemote, DoclinksRemote, AssetRemote, LocationRemote, ALNValueRemote, NUMValueRemote, MXValueRemote {
	private static final Pattern EQ = Pattern.compile("(?i)\\b(\\w+)\\s*=\\s*:&?(\\w+)&?");
	final StubMboSet set;
	final Map<String, Object> vals;
	private final Set<String> mod = new HashSet<String>();
	private final Map<String, StubMboSet> rels = new HashMap<String, StubMboSet>();
	boolean isNew, deleted, zombie, fake, selected, readOnly;

	StubMbo(StubMboSet set, Map<String, Object> vals, boolean isNew) {
		this.set = set;
		this.vals = vals;
		this.isNew = isNew;
	}

	/** Defaults of a new record: unique id, insert site and its org, and the values that the relationship from the owner binds. */
	void init() throws MXException {
		Map<String, Integer> cols = StubMeta.columns(set.name);
		String u = StubMeta.uniqueColumn(set.name);
		if (cols.containsKey(u)) vals.put(u, StubMeta.nextId(set.name, u));
		StubAutoKey.fill(set.name, vals);
		String site = set.session.getProfile().getInsertSite();
		if (cols.containsKey("SITEID") && site != null) vals.put("SITEID", site);
		if (cols.containsKey("ORGID") && site != null) vals.put("ORGID", psdi.security.StubProfile.orgOf(site));
		if (set.owner != null && set.relWhere != null) {
			Matcher m = EQ.matcher(set.relWhere);
			while (m.find())
				if (cols.containsKey(m.group(1).toUpperCase()))
					vals.put(m.group(1).toUpperCase(), m.group(2).equalsIgnoreCase("OWNERNAME") ? set.owner.getName() : set.owner.get(m.group(2).toUpperCase()));
		}
	}

	Object get(String attr) throws MXException {
		return vals.get(attr.toUpperCase());
	}

	/** Value of an attribute or of a dotted path through relationships. */
	private Object value(String attr) throws MXException {
		int dot = attr.indexOf('.');
		if (dot < 0) return get(attr);
		MboRemote m = ((StubMboSet) getMboSet(attr.substring(0, dot))).getMbo(0);
		return m == null ? null : ((StubMbo) m).value(attr.substring(dot + 1));
	}

	public MboSetRemote getThisMboSet() { return set; }
	public MboRemote getOwner() { return set.owner; }
	public String getName() { return set.name; }
	public UserInfo getUserInfo() { return set.session.getUserInfo(); }
	public String getInsertSite() throws MXException { return set.session.getProfile().getInsertSite(); }

	public MboSetRemote getMboSet(String rel) throws MXException {
		StubMboSet s = rels.get(rel.toUpperCase());
		if (s == null) {
			Map<String, Object> r = StubMeta.relationship(set.name, rel);
			if (r == null) throw new MXException("system", "norelationship", new Object[] { rel, set.name });
			rels.put(rel.toUpperCase(), s = new StubMboSet((String) r.get("CHILD"), set.session, this, rel.toUpperCase(), (String) r.get("WHERECLAUSE")));
		}
		return s;
	}

	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException {
		StubMboSet s = rels.get(name.toUpperCase());
		if (s == null) rels.put(name.toUpperCase(), s = new StubMboSet(objectName, set.session, this, name.toUpperCase(), where));
		return s;
	}

	/** The value list of an attribute: its domain (MAXATTRIBUTE.DOMAINID) or the relationship of the same name. */
	public MboSetRemote getList(String attr) throws MXException {
		Map<String, Object> a = StubMeta.attribute(set.name, attr);
		if (a != null && a.get("DOMAINID") != null) {
			Map<String, Object> d = StubMeta.one("SELECT DOMAINTYPE FROM MAXDOMAIN WHERE DOMAINID=?", a.get("DOMAINID"));
			String t = d == null ? "ALN" : String.valueOf(d.get("DOMAINTYPE"));
			String table = t.equals("SYNONYM") ? "SYNONYMDOMAIN" : t.equals("NUMERIC") ? "NUMERICDOMAIN" : "ALNDOMAIN";
			return new StubMboSet(table, set.session, this, null, "DOMAINID='" + String.valueOf(a.get("DOMAINID")).replace("'", "''") + "'");
		}
		if (StubMeta.relationship(set.name, attr) != null) return getMboSet(attr);
		throw new MXException("system", "nolist", new Object[] { attr });
	}

	boolean hasList(String attr) throws MXException {
		Map<String, Object> a = StubMeta.attribute(set.name, attr);
		return a != null && a.get("DOMAINID") != null || StubMeta.relationship(set.name, attr) != null;
	}

	/** The rows of the attribute's value list whose key (the same attribute, or VALUE of a domain) is the value, or starts with it. */
	public MboSetRemote smartFill(String attr, String value, boolean exact) throws MXException {
		StubMboSet l = (StubMboSet) getList(attr);
		l.setQbe(StubMeta.columns(l.name).containsKey(attr.toUpperCase()) ? attr : "VALUE", exact ? "=" + value : value + "%");
		l.reset();
		return l;
	}

	public String getString(String attr) throws MXException { return StubMeta.format(value(attr)); }
	public int getInt(String attr) throws MXException { return (int) getDouble(attr); }
	public long getLong(String attr) throws MXException { Object v = value(attr); return v instanceof Number ? ((Number) v).longValue() : (long) getDouble(attr); }
	public boolean getBoolean(String attr) throws MXException { return StubMeta.yes(value(attr)); }
	public boolean isNull(String attr) throws MXException { Object v = value(attr); return v == null || "".equals(v); }

	public double getDouble(String attr) throws MXException {
		Object v = value(attr);
		if (v instanceof Number) return ((Number) v).doubleValue();
		if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
		try { return v == null ? 0 : Double.parseDouble(v.toString().replace(",", "")); } catch (NumberFormatException e) { throw new MXException("system", "notanumber", new Object[] { attr }); }
	}

	public Date getDate(String attr) throws MXException {
		Object v = value(attr);
		if (v == null || v instanceof Date) return (Date) v;
		try { return Timestamp.valueOf(v.toString()); } catch (IllegalArgumentException e) { return null; }
	}

	public byte[] getBytes(String attr) throws MXException {
		Object v = value(attr);
		return v == null ? null : v instanceof byte[] ? (byte[]) v : StubMeta.format(v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public long getUniqueIDValue() throws MXException { return getLong(getUniqueIDName()); }
	public String getUniqueIDName() throws MXException { return StubMeta.uniqueColumn(set.name); }
	public boolean isZombie() { return zombie; }
	public boolean toBeSaved() { return !fake && !zombie && (isNew || deleted || !mod.isEmpty()); }
	public boolean isModified(String attr) { return mod.contains(attr.toUpperCase()); }
	public boolean isSelected() { return selected; }
	public void select() { selected = true; }
	public void unselect() { selected = false; }
	/** an option of the set's application that a group of the user holds (APPLICATIONAUTH) */
	public boolean sigopGranted(String option) throws MXException {
		return StubMeta.one("SELECT 1 FROM APPLICATIONAUTH A JOIN GROUPUSER G ON G.GROUPNAME = A.GROUPNAME WHERE A.APP = ? AND A.OPTIONNAME = ? AND UPPER(G.USERID) = UPPER(?)",
				set.getApp(), option, getUserInfo().getUserName()) != null;
	}
	/**
	 * Only flag 7 (read-only) is kept and every other flag is ignored, unlike the server's
	 * records, which also honor their other flags.
	 */
	public void setFlag(long flag, boolean state) { if (flag == 7L) readOnly = state; }
	public void setESigFieldModified(boolean state) { }
	public MboValueInfoStatic getMboValueInfoStatic(String attr) throws MXException { return StubMeta.info(set.name, attr); }

	private boolean attrReadOnly(String attr) throws MXException {
		Map<String, Object> a = StubMeta.attribute(set.name, attr);
		return readOnly || a != null && StubMeta.yes(a.get("ISREADONLY"));
	}

	public MboValueData getMboValueData(String attr) throws MXException { return new MboValueData(attr.toUpperCase(), getString(attr), attrReadOnly(attr), hasList(attr)); }

	public String getMessage(String group, String key) { return getMessage(group, key, (Object[]) null); }
	public String getMessage(String group, String key, Object param) { return getMessage(group, key, new Object[] { param }); }
	public String getMessage(String group, String key, Object[] params) { String m = StubMeta.message(group, key, params); return m != null ? m : group + "#" + key; }

	public void delete() { deleted = true; }

	/** Sets a value; a read-only attribute or record refuses it unless the access flags hold 2 (no access check). */
	private void put(String attr, Object v, long access) throws MXException {
		String a = attr.toUpperCase();
		Integer t = StubMeta.columns(set.name).get(a);
		if (t == null && StubMeta.attribute(set.name, a) == null) throw new MXException("system", "noattribute", new Object[] { a, set.name });
		if ((access & 2L) == 0 && attrReadOnly(a)) throw new MXException("system", "readonly", new Object[] { a });
		// Validation runs whatever the access flags hold; the server's records skip it when the
		// flags hold 1 (no validation).
		StubRules.validate(this, a, v);
		if (v instanceof String && t != null && ((String) v).length() == 0) v = null;
		else if (v instanceof String && t != null && t == Types.TIMESTAMP) {
			try { v = Timestamp.valueOf((String) v); } catch (IllegalArgumentException e) { throw new MXException("system", "invaliddate", new Object[] { v }); }
		} else if (v instanceof Date && !(v instanceof Timestamp)) v = new Timestamp(((Date) v).getTime());
		Object old = vals.put(a, v);
		if (old == null ? v != null : !old.equals(v)) mod.add(a);
	}

	public void setValueNull(String attr) throws MXException { put(attr, null, 0L); }
	public void setValueNull(String attr, long access) throws MXException { put(attr, null, access); }
	public void setValue(String attr, String v) throws MXException { put(attr, v, 0L); }
	public void setValue(String attr, String v, long access) throws MXException { put(attr, v, access); }
	public void setValue(String attr, boolean v) throws MXException { put(attr, v ? 1 : 0, 0L); }
	public void setValue(String attr, boolean v, long access) throws MXException { put(attr, v ? 1 : 0, access); }
	public void setValue(String attr, int v) throws MXException { put(attr, v, 0L); }
	public void setValue(String attr, int v, long access) throws MXException { put(attr, v, access); }
	public void setValue(String attr, long v) throws MXException { put(attr, v, 0L); }
	public void setValue(String attr, long v, long access) throws MXException { put(attr, v, access); }
	public void setValue(String attr, double v) throws MXException { put(attr, v, 0L); }
	public void setValue(String attr, double v, long access) throws MXException { put(attr, v, access); }
	public void setValue(String attr, Date v) throws MXException { put(attr, v, 0L); }
	public void setValue(String attr, Date v, long access) throws MXException { put(attr, v, access); }
	public void setValue(String attr, byte[] v) throws MXException { put(attr, v, 0L); }
	public void setValue(String attr, byte[] v, long access) throws MXException { put(attr, v, access); }

	/** Takes the value of the same attribute of the given record, or its VALUE (a domain row). */
	public void setValue(String attr, MboRemote v) throws MXException {
		StubMbo m = (StubMbo) v;
		put(attr, m.vals.containsKey(attr.toUpperCase()) ? m.get(attr) : m.get("VALUE"), 0L);
	}

	public MboSetRemote getParents() throws MXException { return getMboSet("$PARENTS", set.name, StubMboSet.parentWhere(set.name)); }

	/** Writes this record (insert, update or delete by unique id), then the sets reached from it. */
	void write() throws MXException {
		Map<String, Integer> cols = StubMeta.columns(set.name);
		String u = StubMeta.uniqueColumn(set.name);
		if (toBeSaved()) {
			// the server stamps each save of a record whose table keeps the change date and user
			if (!deleted && cols.containsKey("CHANGEDATE")) put("CHANGEDATE", new Timestamp(System.currentTimeMillis()), 2L);
			if (!deleted && cols.containsKey("CHANGEBY")) put("CHANGEBY", getUserInfo().getUserName(), 2L);
			List<Object> p = new ArrayList<Object>();
			StringBuilder b = new StringBuilder();
			if (deleted) {
				if (!isNew) StubMeta.update("DELETE FROM " + set.name + " WHERE " + u + "=?", vals.get(u));
			} else if (isNew) {
				StringBuilder q = new StringBuilder();
				for (Map.Entry<String, Object> e : vals.entrySet())
					if (cols.containsKey(e.getKey()) && e.getValue() != null) {
						b.append(b.length() > 0 ? "," : "").append(e.getKey());
						q.append(q.length() > 0 ? ",?" : "?");
						p.add(e.getValue());
					}
				StubMeta.update("INSERT INTO " + set.name + " (" + b + ") VALUES (" + q + ")", p.toArray());
			} else {
				for (String a : mod)
					if (cols.containsKey(a)) {
						b.append(b.length() > 0 ? "," : "").append(a).append("=?");
						p.add(vals.get(a));
					}
				p.add(vals.get(u));
				if (b.length() > 0) StubMeta.update("UPDATE " + set.name + " SET " + b + " WHERE " + u + "=?", p.toArray());
			}
			isNew = false;
			mod.clear();
		}
		for (StubMboSet s : rels.values()) s.save();
	}
}
