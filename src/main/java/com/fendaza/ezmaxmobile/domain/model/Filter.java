package com.fendaza.ezmaxmobile.domain.model;

/**
 * A filter of a lookup list: the field, its shown name and the value searched.
 */
public class Filter {

	private String filterName;
	private String filterDisplayName;
	private String filterValue;

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterDisplayName() {
		return filterDisplayName;
	}

	public void setFilterDisplayName(String filterDisplayName) {
		this.filterDisplayName = filterDisplayName;
	}

	public String getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}
}
