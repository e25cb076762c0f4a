/*
 * Holds paging state in which totalPageNum is derived: setTotal and setPageSize recompute it,
 * while setCurrentPageNum and setTotalPageNum store values without any range check.
 */
package com.fendaza.ezmaxmobile.common.pagination;

import java.io.Serializable;

/**
 * Paging and sorting of a list. The default is page 1 of 20 rows.
 */
public class Pagination implements Serializable {

	private static final long serialVersionUID = 1L;

	private int currentPageNum = 1;
	private int pageSize = 20;
	private int total;
	private int totalPageNum;
	private String sortBy;
	private String sortOrder;
	// one page with every row
	private boolean returnPageAll;

	public Pagination() {
	}

	public Pagination(int currentPageNum, int total, int pageSize) {
		this.currentPageNum = currentPageNum;
		this.pageSize = pageSize;
		// pageSize is assigned first so setTotal divides by the given size, not the default 20.
		setTotal(total);
	}

	public int getCurrentPageNum() {
		return currentPageNum;
	}

	public void setCurrentPageNum(int currentPageNum) {
		this.currentPageNum = currentPageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		// Recomputes the page count for the current total with the new size.
		setTotal(total);
	}

	public int getTotal() {
		return total;
	}

	/**
	 * sets the total and derives the number of pages from it.
	 */
	public void setTotal(int total) {
		this.total = total;
		// Ceiling division: total 45 with pageSize 20 gives (45 + 19) / 20 = 3 pages, and total 0
		// gives 0. A pageSize of 0 or less yields 0 pages instead of dividing by zero.
		this.totalPageNum = pageSize > 0 ? (total + pageSize - 1) / pageSize : 0;
	}

	public int getTotalPageNum() {
		return totalPageNum;
	}

	public void setTotalPageNum(int totalPageNum) {
		// Overrides the derived count until the next setTotal or setPageSize.
		this.totalPageNum = totalPageNum;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isReturnPageAll() {
		return returnPageAll;
	}

	public void setReturnPageAll(boolean returnPageAll) {
		this.returnPageAll = returnPageAll;
	}
}
