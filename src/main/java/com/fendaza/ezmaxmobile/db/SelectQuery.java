/*
 * Builds SQL SELECT statements as text for SQL Server, Oracle and DB2, chosen by the upper-cased
 * database type. The fluent methods only gather clause fragments into ordered collections, and
 * table names get the schema prefix (plus a self-alias on DB2) as they are added. toString then
 * puts the fragments together and applies each dialect's way of limiting rows: TOP, FETCH FIRST or
 * ROWNUM for top, and a ROW_NUMBER or nested ROWNUM wrapper for paging by fetchLimit and page.
 * toCountString wraps a copy of the query in a COUNT(*) query.
 */
package com.fendaza.ezmaxmobile.db;

import com.fendaza.ezmaxmobile.MaximoHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SelectQuery implements Cloneable {

	/**
	 * Length used by the SQL Server CONVERT and as the default maxChars for columnAsString; Oracle
	 * and DB2 cap the length at 4000 instead.
	 */
	private static final long DB_MAX_VARCHAR = 8000;

	/**
	 * Compared against "SQLSERVER", "ORACLE" and "DB2"; any other value gets no dialect-specific
	 * conversion, TOP or paging wrapper.
	 */
	private String dbType = null;
	private String schema = null;
	private Collection<String> columns;
	private Collection<String> froms;
	private Collection<String> wheres;
	/**
	 * Keyed by the whole join clause text, so adding the same join kind on the same table again
	 * replaces its ON condition and keeps its first position in the output.
	 */
	private Map<String, String> joins;
	private Collection<String> groups;
	private Collection<String> orders;
	private Collection<String> havings;
	private Collection<SelectQuery> unions;
	private boolean isDistinct = false;
	private long top = 0;
	/**
	 * Zero or less turns paging off; any positive value makes toString wrap the query to return
	 * one page of this many rows.
	 */
	private long fetchLimit = 0;
	private long page = 1;
	/**
	 * Set once, from the first column added with its alias stripped; used as the ROW_NUMBER
	 * ordering when paging on SQL Server or DB2 without orderBy.
	 */
	private String defaultOrderBy = null;
	/**
	 * Shared by all unioned queries, so the last union or unionAll call decides the keyword
	 * between every pair.
	 */
	private String unionType = null;

	public SelectQuery(String dbType, String schema) {
		this.dbType = dbType.toUpperCase();
		this.schema = schema;
		columns = new LinkedList<String>();
		froms = new LinkedList<String>();
		wheres = new LinkedList<String>();
		joins = new LinkedHashMap<String, String>();
		groups = new LinkedList<String>();
		orders = new LinkedList<String>();
		havings = new LinkedList<String>();
		unions = new LinkedList<SelectQuery>();
	}

	public SelectQuery() {
		this(MaximoHelper.getInstance().getDbType(), MaximoHelper.getInstance().getDbSchema());
	}

	public SelectQuery distinct() {
		// When a fetch limit is set, DISTINCT is left off the column list and goes on the outer
		// paging query instead.
		this.isDistinct = true;
		return this;
	}

	public SelectQuery top(long top) {
		this.top = top;
		return this;
	}

	public SelectQuery from(String from) {
		// For example, on DB2 with schema "MAXIMO", "WORKORDER" becomes "MAXIMO.WORKORDER
		// WORKORDER"; on other types it becomes "MAXIMO.WORKORDER".
		from = applyDB2Alias(from);
		froms.add(schema + "." + from.trim());
		return this;
	}
	
	public SelectQuery from(SelectQuery from, String alias) {
		String q = from.toString();
		q = applyDB2Alias(q);
		froms.add(" ( " + q + " ) " + alias);
		return this;
	}

	public SelectQuery from(String... froms) {
		for (String from : froms) {
			from(from);
		}
		return this;
	}

	public SelectQuery column(String column) {
		if (defaultOrderBy == null) {
			setDefaultOrderBy(column);
		}
		columns.add(column);
		return this;
	}

	public SelectQuery column(String... columns) {
		for (String c : columns) {
			if (defaultOrderBy == null) {
				setDefaultOrderBy(c);
			}
			column(c);
		}
		return this;
	}

	public SelectQuery columnAsString(String column) {
		// The default order is taken from the plain column here, so "DESCRIPTION AS D" gives
		// "DESCRIPTION" rather than the converted expression that column() would otherwise see.
		if (defaultOrderBy == null) {
			setDefaultOrderBy(column);
		}
		return columnAsString(column, DB_MAX_VARCHAR);
	}
	public SelectQuery columnAsString(String column, long maxChars) {
		// Splits on whitespace and an optional AS, so "DESCRIPTION AS D" and "DESCRIPTION D" both
		// give the column "DESCRIPTION" and the alias "D".
		String[] alias = column.split("(?i)\\s+(AS\\s+)?");
		String columnAlias = null;
		if (alias.length > 1) {
			column = alias[0];
			columnAlias = alias[1];
		}
		// SQL Server ignores the requested length: "DESCRIPTION AS D" always becomes
		// "CONVERT(VARCHAR(8000), DESCRIPTION) AS D".
		if (dbType != null && dbType.equals("SQLSERVER")) {
			maxChars = DB_MAX_VARCHAR;
			column = "CONVERT(VARCHAR(" + String.valueOf(maxChars) + "), " + column + ")";
		} else if (dbType != null && dbType.equals("ORACLE")) {
			// With maxChars 6000 Oracle gives "CAST(SUBSTR(DESCRIPTION, 1, 4000)  AS
			// VARCHAR2(4000))"; DB2 below builds the same shape with VARCHAR.
			if (maxChars > 4000) {
				maxChars = 4000;
			}
			String asString = "VARCHAR2("+ String.valueOf(maxChars) + "";
			column = "CAST(SUBSTR(" + column + ", 1, " + String.valueOf(maxChars) + ")"
					+ "  AS " + asString + "))";
		} else if (dbType != null && dbType.equals("DB2")) {
			if (maxChars > 4000) {
				maxChars = 4000;
			}
			String asString = "VARCHAR" + "(" + String.valueOf(maxChars) + ")";
			column = "CAST(SUBSTR(" + column + ", 1, " + String.valueOf(maxChars) + ")"
					+ "  AS " + asString + ")";
		}

		// The alias is put back after the conversion so that it names the converted expression.
		if (columnAlias != null) {
			column = column + " AS " + columnAlias;
		}
		return column(column);
	}

	public SelectQuery where(String where) {
		// Fragments are joined with a single space, so every condition after the first needs its
		// connective, which and() and or() prepend.
		wheres.add(where);
		return this;
	}

	public SelectQuery and(String and) {
		return where("AND " + and);
	}

	public SelectQuery or(String or) {
		return where("OR " + or);
	}

	public SelectQuery join(String table, String on) {
		table = applyDB2Alias(table);
		// The schema is prefixed after the DB2 alias is added, so the alias stays unqualified.
		this.joins.put("JOIN " + schema + "." + table.trim(), on);
		return this;
	}
	
	public SelectQuery innerJoin(SelectQuery join, String alias, String on) {
		String q = join.toString();
		q = applyDB2Alias(q);

		this.joins.put("INNER JOIN ( " + q + " ) " + alias, on);
		return this;
	}
	
	public SelectQuery innerJoin(String innerJoin, String on) {
		innerJoin = applyDB2Alias(innerJoin);
		this.joins.put("INNER JOIN " + schema + "." + innerJoin.trim(), on);
		return this;
	}

	public SelectQuery leftJoin(SelectQuery join, String alias, String on) {
		String q = join.toString();
		q = applyDB2Alias(q);

		this.joins.put("LEFT JOIN ( " + q + " ) " + alias, on);
		return this;
	}

	public SelectQuery leftJoin(String leftJoin, String on) {
		leftJoin = applyDB2Alias(leftJoin);
		this.joins.put("LEFT JOIN " + schema + "." + leftJoin.trim(), on);
		return this;
	}
	
	public SelectQuery rightJoin(SelectQuery join, String alias, String on) {
		String q = join.toString();
		q = applyDB2Alias(q);

		this.joins.put("RIGHT JOIN ( " + q + " ) " + alias, on);
		return this;
	}

	public SelectQuery rightJoin(String rightJoin, String on) {
		rightJoin = applyDB2Alias(rightJoin);
		this.joins.put("RIGHT JOIN " + schema + "." + rightJoin.trim(), on);
		return this;
	}
	
	public SelectQuery outterJoin(SelectQuery join, String alias, String on) {
		String q = join.toString();
		q = applyDB2Alias(q);

		this.joins.put("FULL OUTER JOIN ( " + q + " ) " + alias, on);
		return this;
	}

	public SelectQuery outterJoin(String outterJoin, String on) {
		outterJoin = applyDB2Alias(outterJoin);
		this.joins.put("FULL OUTER JOIN " + schema + "." + outterJoin.trim(), on);
		return this;
	}

	public SelectQuery groupBy(String... groups) {
		for (String group : groups) {
			this.groups.add(group);
		}
		return this;
	}

	public SelectQuery orderBy(String... orders) {
		for (String orderby : orders) {
			this.orders.add(orderby);
		}
		return this;
	}

	public SelectQuery having(String... havings) {
		for (String having : havings) {
			this.havings.add(having);
		}
		return this;
	}

	public SelectQuery union(SelectQuery... union) {
		// Once any query is unioned, toString renders only the unioned queries and ignores this
		// query's own columns, tables and clauses.
		unionType = "UNION";
		for (SelectQuery uni : union) {
			this.unions.add(uni);
		}
		return this;
	}

	public SelectQuery unionAll(SelectQuery... union) {
		unionType = "UNION ALL";
		for (SelectQuery uni : union) {
			this.unions.add(uni);
		}
		return this;
	}

	public SelectQuery page(long page) {
		// Pages count from 1; for page 1 or lower the row range ends at fetchLimit and starts at
		// the page value.
		this.page = page;
		return this;
	}

	public SelectQuery fetchLimit(long fetchLimit) {

		this.fetchLimit = fetchLimit;
		return this;
	}

	public String toCountString() {
		// Produces, for example, "SELECT COUNT(*) COUNT FROM (SELECT WONUM FROM MAXIMO.WORKORDER)
		// Q1".
		SelectQuery tempQuery = this;
		try {
			// The clone is shallow, so only the orders field and the fetch limit are replaced on the
			// copy and the other collections stay shared with this query. If cloning fails, this
			// query's own orders and fetch limit are cleared.
			tempQuery = (SelectQuery) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// ORDER BY is dropped because a count does not depend on row order and SQL Server rejects
		// ORDER BY inside a derived table without TOP. The fetch limit is dropped so that all
		// matching rows are counted, not those of one page.
		tempQuery.orders = new LinkedList<String>();
		tempQuery.fetchLimit = 0;
		String sqlCount = "SELECT COUNT(*) COUNT FROM (%s) Q1";
		return String.format(sqlCount, tempQuery.toString(false));
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public String toString(boolean prettyPrint) {

		StringBuilder sb = new StringBuilder();

		// A query with no columns, tables or unions renders as an empty string.
		if (columns.isEmpty() && froms.isEmpty() && unions.isEmpty()) {
			return sb.toString();
		}

		if (!unions.isEmpty()) {
			Collection<String> unionCollection = new LinkedList<String>();
			for (SelectQuery sQ : unions) {
				unionCollection.add(sQ.toString());
			}
			sb.append(StringUtils.join(unionCollection, "\n" + unionType + "\n"));
			return sb.toString();
		}

		// Make sure duplicates are removed.
		Set<String> removeDuplications = new LinkedHashSet<String>(columns);
		// The field itself becomes the de-duplicated LinkedHashSet, which keeps the first
		// occurrence of each column in the order it was added, so later column() calls add to that
		// set.
		columns = removeDuplications;
		// Make a pretty print format
		if (prettyPrint) {
			sb.append("\n");
		}
		// DISTINCT can't be used with fetch and offset,
		// since actual distinct rows get numerated.
		if (this.isDistinct && !usingFetchLimit()) {
			sb.append(" DISTINCT ");
			if (prettyPrint) {
				sb.append("\n");
			}
		}

		// DB2 gets FETCH FIRST and Oracle gets a ROWNUM wrapper after the ORDER BY is appended, so
		// only SQL Server places anything here.
		if (top > 0) {
			if (dbType != null && dbType.equals("SQLSERVER")) {
				sb.append(" TOP " + top + " ");
				if (prettyPrint) {
					sb.append("\n");
				}
			} else if (dbType != null && dbType.equals("ORACLE")) {
				// Oracle has no TOP: the whole query is wrapped in a ROWNUM filter at the end.
				if (prettyPrint) {
					sb.append("\n");
				}
			}
		}

		if (prettyPrint) {
			sb.append("\t");
		}
		// Check for "*"
		if (columns.isEmpty()) {
			// No columns means SELECT *.
			sb.append("*");
		} else {
			// Separate columns in different lines
			if (prettyPrint) {
				sb.append(StringUtils.join(this.columns, ", \n\t"));
			} else {
				sb.append(StringUtils.join(this.columns, ", "));
			}
		}
		if (prettyPrint) {
			sb.append("\n");
		}
		sb.append(" FROM ");
		if (prettyPrint) {
			sb.append("\n\t");
		}

		// Check for FROMs
		if (froms.isEmpty()) {
			// With columns but no tables the method returns null, not an empty string.
			return null;
		} else {
			// Separate tables in different lines
			if (prettyPrint) {
				sb.append(StringUtils.join(this.froms, ", \n\t"));
			} else {
				sb.append(StringUtils.join(this.froms, ", "));
			}
		}

		// JOIN tables
		for (Map.Entry<String, String> entry : joins.entrySet()) {
			if (prettyPrint) {
				sb.append("\n\t\t");
			}
			// Each join renders as " <kind> JOIN <table> ON <condition>" in insertion order.
			sb.append(" " + entry.getKey() + " ON " + entry.getValue());
		}
		if (prettyPrint) {
			sb.append("\n");
		}

		// Separate different WHERE clauses in different lines
		if (!wheres.isEmpty()) {
			sb.append(" WHERE ");
			if (prettyPrint) {
				sb.append("\n\t");
			}
			if (prettyPrint) {
				sb.append(StringUtils.join(wheres, " \n\t"));
			} else {
				sb.append(StringUtils.join(wheres, " "));
			}
		}

		// GROUP BY columns
		if (!groups.isEmpty()) {
			if (prettyPrint) {
				sb.append("\n");
			}
			sb.append(" GROUP BY ");
			if (prettyPrint) {
				sb.append("\n\t");
			}
			if (prettyPrint) {
				sb.append(StringUtils.join(groups, ", \n\t"));
			} else {
				sb.append(StringUtils.join(groups, ", "));
			}
		}

		// HAVING columns
		if (!havings.isEmpty()) {
			if (prettyPrint) {
				sb.append("\n");
			}
			sb.append(" HAVING ");
			if (prettyPrint) {
				sb.append("\n\t");
			}
			if (prettyPrint) {
				sb.append(StringUtils.join(havings, ", \n\t"));
			} else {
				sb.append(StringUtils.join(havings, ", "));
			}
		}

		// Add the main SELECT, wrapping it for pagination when a fetch limit is set
		String query;
		if (usingFetchLimit()) {
			// With fetchLimit 20 and page 3 the range is rows 41 through 60: offset (3 - 1) * 20 +
			// 1 = 41, end (3 - 1) * 20 + 20 = 60.
			long offsetValue = this.page;
			long nextValue = this.fetchLimit;
			if (this.page > 1) {
				offsetValue = ((this.page - 1) * this.fetchLimit) + 1;
				nextValue = ((this.page - 1) * this.fetchLimit) + this.fetchLimit;
			}

			if (dbType != null && (dbType.equals("SQLSERVER") || dbType.equals("DB2"))) {
				StringBuilder paginationString = new StringBuilder();
				// ROW_NUMBER() needs an ORDER BY. It uses the requested ORDER BY or else the first
				// column added (alias stripped) or, failing that, the first GROUP BY entry.
				if (defaultOrderBy == null && !groups.isEmpty()) {
					// GROUP BY is the last fallback for the ROW_NUMBER ordering, used only when no
					// column set a default.
					this.setDefaultOrderBy(groups.iterator().next());
				}
				String orderByField = orders.isEmpty() ? defaultOrderBy : StringUtils.join(orders, ", ");
				// Number the rows with ROW_NUMBER() and filter the requested page range
				String PAGINATION_QUERY = "SELECT %s * FROM (SELECT ROW_NUMBER() OVER(ORDER BY %s) AS ROWNUM,";
				// The assembled body has no SELECT keyword, because this prefix supplies "SELECT
				// ROW_NUMBER() ... AS ROWNUM," and the columns follow the comma.
				paginationString.append(String.format(PAGINATION_QUERY, isDistinct ? "DISTINCT" : "", orderByField));
				if (prettyPrint){
					paginationString.append("\n");
				}
				paginationString.append(sb.toString());
				if (prettyPrint) {
					paginationString.append("\n");
				}
				// The result takes the form "SELECT DISTINCT * FROM (SELECT ROW_NUMBER()
				// OVER(ORDER BY X) AS ROWNUM, cols FROM ...) AS Q1 WHERE ROWNUM >= 41 and ROWNUM
				// <= 60".
				paginationString.append(") AS Q1 ");
				// New where clause must be added to rownum
				if (prettyPrint) {
					paginationString.append("\n");
				}
				paginationString.append(String.format(
						"WHERE ROWNUM >= %d and ROWNUM <= %d", offsetValue, nextValue));
				query = paginationString.toString();
			}else if (dbType != null && dbType.equals("ORACLE")) {
				// Oracle: the ROWNUM filter is applied through nested queries
				StringBuilder paginationString = new StringBuilder();
				String PAGINATION_QUERY = "SELECT * FROM " +
						"(SELECT ROWNUM AS RN, Q1.* FROM (";
				paginationString.append(PAGINATION_QUERY);
				if (prettyPrint) {
					paginationString.append("\n");
				}
				// DISTINCT and ORDER BY go in the innermost query, so ROWNUM numbers the distinct
				// rows in the requested order.
				sb.insert(0, isDistinct ? "SELECT DISTINCT " : "SELECT ");
				// ORDER BY is written inside the innermost query so that ROWNUM numbers the rows
				// after sorting.
				paginationString.append(sb.toString());
				if (!orders.isEmpty()) {
					paginationString.append(" ORDER BY " + StringUtils.join(orders, ", "));
				}
				paginationString.append(String.format(") Q1 " +
						"WHERE ROWNUM <= %d)", nextValue));
				if (prettyPrint) {
					paginationString.append("\n");
				}
				// Oracle assigns ROWNUM as rows are returned, so a lower bound on ROWNUM itself
				// would match nothing past row 1; the upper bound filters on ROWNUM inside and the
				// lower bound filters on the saved RN outside.
				paginationString.append(String.format("WHERE RN >= %d", offsetValue));
				query = paginationString.toString();
			} else {
				query = sb.toString();
			}
		} else {
			// Without paging the SELECT keyword goes in front of the body here; the DISTINCT or
			// TOP already written follows it.
			query = sb.insert(0, "SELECT ").toString();
		}

		// ORDER BY columns
		if (!orders.isEmpty() && !usingFetchLimit()) {
			// ORDER BY is added only when not paging, because the paging wrappers already place
			// the ordering inside the ROW_NUMBER or the innermost Oracle query.
			if (prettyPrint) {
				query += "\n";
			}
			query += " ORDER BY ";
			if (prettyPrint) {
				query += "\n\t";
			}
			if (prettyPrint) {
				query += StringUtils.join(orders, ", \n\t");
			} else {
				query += StringUtils.join(orders, ", ");
			}
		}

		// Fetch first "top" items if DB2
		if (top > 0 && this.dbType.equals("DB2")) {
			// Appended after the ORDER BY so DB2 limits the sorted rows.
			query += " FETCH FIRST " + top + " ROWS ONLY ";
		}
		// Oracle numbers rows before ORDER BY, so the ordered query is wrapped and then limited.
		if (top > 0 && this.dbType.equals("ORACLE")) {
			// With top 10 this gives "SELECT * FROM (SELECT ... ORDER BY X) WHERE ROWNUM <= 10".
			query = "SELECT * FROM (" + query + ") WHERE ROWNUM <= " + top;
		}



		return query;
	}

	private boolean usingFetchLimit() {
		if (fetchLimit > 0) {
			return true;
		} else {
			return false;
		}
	}

	private String applyDB2Alias(String from) {
		if (dbType != null && dbType.equals("DB2")) {
			// Only a name with no inner space gets the alias; "WORKORDER W" already has one and is
			// returned unchanged, and the table name becomes its own alias so it can still qualify
			// columns after the schema prefix.
			if (from.trim().indexOf(" ") < 0){
				from = from.trim();
				from += " "+ from;
			}
		}
		return from;
	}

	private void setDefaultOrderBy(String defaultOrderBy) {
		// A trailing alias is stripped: after AS in any case, or after a plain column without AS.
		// For example, "STATUS AS S", "STATUS as S" and "STATUS S" all become "STATUS".
		defaultOrderBy = defaultOrderBy.replaceFirst("(?i)\\s+AS\\s+\\w+$|^([\\w.]+)\\s+\\w+$", "$1");
		this.defaultOrderBy = defaultOrderBy;
	}

	public Collection<String> getColumns() {
		// Returns the live collection, so changes made through it show up in the next toString.
		return columns;
	}

	public void setColumns(Collection<String> columns) {
		// The replacement collection is used as given until the next toString turns it into a
		// de-duplicated set; it does not change defaultOrderBy.
		this.columns = columns;
	}

	public Collection<String> getFroms() {
		return froms;
	}

	public void setFroms(Collection<String> froms) {
		this.froms = froms;
	}

	public Collection<String> getWheres() {
		return wheres;
	}

	public void setWheres(Collection<String> wheres) {
		this.wheres = wheres;
	}

	public long getFetchLimit() {
		return fetchLimit;
	}

	public void setFetchLimit(long fetchLimit) {
		this.fetchLimit = fetchLimit;
	}

	public long getPage() {
		return page;
	}

	public void setPage(long page) {
		this.page = page;
	}

	public Collection<String> getGroups() {
		return groups;
	}

	public void setGroups(Collection<String> groups) {
		this.groups = groups;
	}

	public SelectQuery column(Collection<String> columns) {
		// Like column(String...), only the first column of an empty-default query sets the default
		// order.
		Iterator<String> collectionIterator = columns.iterator();
		while(collectionIterator.hasNext()){
			String c = collectionIterator.next();
			if (defaultOrderBy == null) {
				setDefaultOrderBy(c);
			}
			column(c);
		}
		return this;
	}
	
	public SelectQuery from(Collection<String> froms) {
		Iterator<String> collectionIterator = froms.iterator();
		while(collectionIterator.hasNext()){
			String from = collectionIterator.next();
			// Each entry gets the same schema prefix and DB2 alias as a single from() call.
			from(from);
		}
		return this;
	}
	
	public Map<String, String> getJoins() {
		return joins;
	}
	
	public void setJoins(Map<String, String> joins) {
		// The given map's iteration order becomes the order the joins are written in.
		this.joins = joins;
	}
	
	public void setOrders(Collection<String> orders) {
		// Replaces the ORDER BY fragments; the new collection also decides whether paging uses
		// them or falls back to defaultOrderBy.
		this.orders = orders;
	}

}
