// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/** Database access and metadata (MAXTABLE, MAXATTRIBUTE, MAXRELATIONSHIP, MAXMESSAGES) of the stand-in. */
public final class StubMeta {
	private static Connection con;
	private static final Map<String, Map<String, Integer>> COLUMNS = new HashMap<String, Map<String, Integer>>();
	private static final Map<String, Long> IDS = new HashMap<String, Long>();
	private static final Pattern BIND = Pattern.compile("(?<![\\w:']):(&?[A-Za-z_$][\\w$]*&?)");

	private StubMeta() { }

	private static Connection con() throws SQLException {
		if (con == null || con.isClosed()) {
			Properties p = new Properties();
			try (InputStream in = StubMeta.class.getResourceAsStream("/mobile.properties")) {
				p.load(in);
				Class.forName(p.getProperty("maximo.db.driver"));
			} catch (Exception e) {
				throw new SQLException("mobile.properties", e);
			}
			con = DriverManager.getConnection(p.getProperty("maximo.db.url"), p.getProperty("maximo.db.username"), p.getProperty("maximo.db.password"));
		}
		return con;
	}

	public static synchronized List<Map<String, Object>> query(String sql, Object... params) throws MXException {
		try (PreparedStatement ps = con().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object v = rs.getObject(i);
						if (v instanceof Blob) v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
						else if (v instanceof Clob) v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
						r.put(md.getColumnLabel(i).toUpperCase(), v);
					}
					l.add(r);
				}
			}
			return l;
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
	}

	public static synchronized int update(String sql, Object... params) throws MXException {
		try (PreparedStatement ps = con().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
	}

	public static Map<String, Object> one(String sql, Object... params) throws MXException {
		List<Map<String, Object>> l = query(sql, params);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Column name -> java.sql.Types of a table (empty when there is no such table). */
	public static synchronized Map<String, Integer> columns(String table) throws MXException {
		Map<String, Integer> c = COLUMNS.get(table);
		if (c == null) {
			c = new LinkedHashMap<String, Integer>();
			for (Map<String, Object> r : query("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME=? ORDER BY ORDINAL_POSITION", table)) {
				Object t = r.get("DATA_TYPE");
				c.put((String) r.get("COLUMN_NAME"), typeCode(String.valueOf(t)));
			}
			COLUMNS.put(table, c);
		}
		return c;
	}

	private static int typeCode(String t) {
		t = t.toUpperCase();
		if (t.contains("TIMESTAMP") || t.equals("DATE") || t.startsWith("TIME")) return java.sql.Types.TIMESTAMP;
		if (t.contains("BINARY") || t.contains("BLOB")) return java.sql.Types.BLOB;
		if (t.contains("INT") || t.contains("NUMERIC") || t.contains("DECIMAL") || t.contains("DOUBLE") || t.contains("REAL") || t.contains("FLOAT")) return java.sql.Types.NUMERIC;
		return java.sql.Types.VARCHAR;
	}

	public static String uniqueColumn(String table) throws MXException {
		Map<String, Object> r = one("SELECT UNIQUECOLUMNNAME FROM MAXTABLE WHERE TABLENAME=?", table);
		return r != null && r.get("UNIQUECOLUMNNAME") != null ? (String) r.get("UNIQUECOLUMNNAME") : table + "ID";
	}

	/**
	 * Ids come from the table's current maximum or the last id handed out, plus one, and not from
	 * database sequences as on the server.
	 */
	public static synchronized long nextId(String table, String col) throws MXException {
		Long last = IDS.get(table);
		Map<String, Object> r = one("SELECT MAX(" + col + ") M FROM " + table);
		long max = r == null || r.get("M") == null ? 0L : ((Number) r.get("M")).longValue();
		long n = Math.max(max, last == null ? 0L : last) + 1;
		IDS.put(table, n);
		return n;
	}

	public static Map<String, Object> attribute(String object, String attr) throws MXException {
		return one("SELECT * FROM MAXATTRIBUTE WHERE OBJECTNAME=? AND ATTRIBUTENAME=?", object, attr.toUpperCase());
	}

	public static Map<String, Object> relationship(String parent, String name) throws MXException {
		return one("SELECT * FROM MAXRELATIONSHIP WHERE PARENT=? AND NAME=?", parent, name.toUpperCase());
	}

	static MboValueInfoStatic info(String object, String attr) throws MXException {
		Map<String, Object> a = attribute(object, attr);
		if (a != null) return new MboValueInfoStatic(attr.toUpperCase(), (String) a.get("TITLE"), (String) a.get("MAXTYPE"));
		Integer t = columns(object).get(attr.toUpperCase());
		if (t == null) return null;
		return new MboValueInfoStatic(attr.toUpperCase(), attr.toUpperCase(), t == java.sql.Types.TIMESTAMP ? "DATETIME" : t == java.sql.Types.NUMERIC ? "DECIMAL" : "ALN");
	}

	/** Text of MAXMESSAGES for group and key, with {0}.. filled in; null when there is none. */
	public static String message(String group, String key, Object[] params) {
		try {
			Map<String, Object> r = one("SELECT VALUE FROM MAXMESSAGES WHERE MSGGROUPNAME=? AND MSGKEY=?", group, key);
			if (r == null || r.get("VALUE") == null) return null;
			return params == null ? (String) r.get("VALUE") : MessageFormat.format(((String) r.get("VALUE")).replace("'", "''"), params);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean yes(Object v) {
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) return ((Number) v).intValue() != 0;
		return v != null && ("Y".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()) || "TRUE".equalsIgnoreCase(v.toString()));
	}

	public static String format(Object v) {
		if (v == null) return "";
		if (v instanceof java.util.Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
		if (v instanceof BigDecimal) return ((BigDecimal) v).signum() == 0 ? "0" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
		if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros().toPlainString();
		if (v instanceof byte[]) return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
		return v.toString();
	}

	/** Value of a bind variable: special names, else an attribute of the owner record. */
	private static Object bindValue(String name, StubMbo owner, UserInfo ui) throws MXException {
		String n = name.replace("&", "").toUpperCase();
		if (n.equals("USER") || n.equals("USERNAME")) return ui == null ? null : ui.getUserName();
		if (n.equals("PERSONID")) return ui == null ? null : ui.getPersonId();
		if (n.equals("YES")) return 1;
		if (n.equals("NO")) return 0;
		if (n.equals("OWNERNAME")) return owner == null ? null : owner.getName();
		if (n.equals("APPNAME")) return owner == null ? null : owner.set.getApp();
		return owner == null ? null : owner.get(n);
	}

	/**
	 * Replaces :ATTR and :&NAME& binds of a where clause. With params, each bind becomes ? and its value is added;
	 * without, the value is put in as a quoted literal.
	 */
	static String bind(String where, StubMbo owner, UserInfo ui, List<Object> params) throws MXException {
		if (where == null) return null;
		Matcher m = BIND.matcher(where);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			Object v = bindValue(m.group(1), owner, ui);
			if (params != null) {
				params.add(v);
				m.appendReplacement(b, "?");
			} else {
				m.appendReplacement(b, Matcher.quoteReplacement(literal(v)));
			}
		}
		m.appendTail(b);
		return b.toString();
	}

	static String literal(Object v) {
		if (v == null) return "NULL";
		if (v instanceof Number) return v.toString();
		if (v instanceof java.util.Date) return "TIMESTAMP '" + new java.sql.Timestamp(((java.util.Date) v).getTime()) + "'";
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/** Puts the parameters of sql into it as literals. */
	static String inline(String sql, List<Object> params) {
		StringBuilder b = new StringBuilder();
		int k = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '?' && k < params.size()) b.append(literal(params.get(k++)));
			else b.append(c);
		}
		return b.toString();
	}
}
