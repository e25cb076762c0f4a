/*
 * Plain serializable bean with no logic; each field is set and read as given, with no check that
 * value, maxValue or description belong to domainID.
 */
package com.fendaza.ezmaxmobile.domain.model;

import com.fendaza.ezmaxmobile.common.model.BaseMaximoObject;

/**
 * One value of a domain.
 */
public class Domain extends BaseMaximoObject {

	private static final long serialVersionUID = 1L;

	private String domainID;
	private String value;
	/**
	 * Kept apart from value and filled separately; nothing here keeps the two in step.
	 */
	private String maxValue;
	private String description;

	public String getDomainID() {
		return domainID;
	}

	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
