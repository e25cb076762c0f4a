/*
 * Holds one portlet's saved query as a table name and a where clause, together with an id, a title
 * and a flag that marks the query bad.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * A saved query of a start center portlet for offline use.
 */
public class OfflinePortlet extends BaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so it stays null until set, unlike the primitive isBad, which starts false.
	 */
	private Long id;
	private String title;
	private String tableName;
	private String whereClause;
	private boolean isBad;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	/**
	 * Named getIsBad rather than isIsBad, so JavaBeans tools see a boolean property named isBad
	 * through this getter.
	 */
	public boolean getIsBad() {
		return isBad;
	}

	public void setIsBad(boolean isBad) {
		this.isBad = isBad;
	}
}
