/*
 * Holds one lookup result row: the value of the lookup's source field, the row's unique id and the
 * display strings shown for it. DomainServiceImpl builds these while paging a record set.
 */
package com.fendaza.ezmaxmobile.domain.model;

import com.fendaza.ezmaxmobile.common.model.BaseMaximoObject;

import java.util.List;

/** 
 * 
 * Custom look up class.
 */
public class LookUp extends BaseMaximoObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the source record's getUniqueIDValue.
	 */
	private long uniqueId;

	private String lookupSourceFieldValue;
	
	private String searchField;
	
	/**
	 * The first entry is a bare field value, and each later entry reads as "title: value".
	 */
	private List<String> displayValues;


	public long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getSearchField() {
		return searchField;
	}
	public String getLookupSourceFieldValue() {
		return lookupSourceFieldValue;
	}

	public void setLookupSourceFieldValue(String lookupSourceFieldValue) {
		this.lookupSourceFieldValue = lookupSourceFieldValue;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public List<String> getDisplayValues() {
		return displayValues;
	}

	public void setDisplayValues(List<String> displayValues) {
		this.displayValues = displayValues;
	}
	
}
