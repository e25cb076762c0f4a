/*
 * Pairs an index name with its column list, both held as strings.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * An index of an offline table: its name and column list.
 */
public class EMMIndex extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public EMMIndex() {
	}

	/**
	 * Sets both fields at once; the no-argument constructor leaves them null so that setters can
	 * fill them.
	 */
	public EMMIndex(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
