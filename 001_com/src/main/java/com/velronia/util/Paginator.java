package com.velronia.util;

/**
 * Performs calculations to assist in pagination of data.
 */
public class Paginator {
	
	/** Total records count */
	private int total;
	
	private int pageSize = 20; 

	private boolean descending;
	
	/** one based as opposed to zero based. For example in MySQL
	 * limit offset (or start row), count (or number of rows). Offset
	 * can be 1 or zero.
	 */
	private boolean oneBased;
	
	/**
	 * Constructor.
	 * @param total Total number of records
	 * @param pageSize Number of records per page. If less or equal to zero then defaults to 20.
	 * @param descending true if the list is reverse sorted false otherwise. 
	 */
	public Paginator(int total, int pageSize, boolean descending) {
		this(total, pageSize, descending, false);
	}
	
	/**
	 * Constructor.
	 * @param total Total number of records
	 * @param pageSize Number of records per page. If less or equal to zero then defaults to 20.
	 * @param descending true if the list is reverse sorted false otherwise.
	 * @param oneBased true if the offset into the list in one based false if it is zero based. 
	 */
	public Paginator(int total, int pageSize, boolean descending, boolean oneBased) {
		super();
		this.total = total;
		this.pageSize = pageSize;
		this.descending = descending;
		this.oneBased = oneBased;
	}

	/**
	 * Calculates the offset of the first record in the given page.
	 * @param pageId 1 or greater
	 * @return offset from beginning of the list for the first element of the given pageId page.
	 */
	public int getOffset(int pageId) {
		if (descending) {
			return getReverseOffset(pageId);
		}
		
		pageId = clampPage(pageId);
		int offset = (pageId - 1) * pageSize;
		if (oneBased) {
			offset++;
		}
		return offset;
	}	
	

	
	/**
	 * returns the requested page ID. If page ID is less or equal to zero returns 1. If page Id
	 * exceeds maximum number of pages, returns the maximum.
	 * @param pageId User requested page ID
	 * @return a number bounded between 1 and maximum number of pages.
	 */
	private int clampPage(int pageId) {
		int totalPages = getPageCount();
		if (pageId <= 0) {
			pageId = 1;
		}
		if (pageId > totalPages) {
			pageId = totalPages;
		}
		return pageId;
	}

	/**
	 * Retrieves  the offset in a reverse sorted list.
	 * @param pageId Current page
	 * @return offset in a reverse sorted list
	 */
	private int getReverseOffset(int pageId) {
		if (pageId <= 0) {
			pageId = 1;
		}
		int pageCount = getPageCount();
		
		int inversePageId = pageCount - (pageId - 1);
		if (inversePageId <= 0) {
			return 1;
		}
		else {
			if (pageId >= pageCount) {
				int firstPageOffset = (inversePageId - 1) * pageSize;
				if (oneBased) {
					firstPageOffset ++;
				}
				return firstPageOffset;
			}
			else {
				if (total <= pageSize) {
					// all the data is on one page and it is displayed in reverse order
					if (oneBased) {
						return 1;
					}
					return 0;
				}
				int rem = total % pageSize;
				int offset = (inversePageId - 1) * pageSize - (pageSize - rem); 
				if (oneBased) {
					return offset + 1;
				}
				return offset;
			}
		}
	}
	
	/**
	 * Returns the number of pages given other parameters. If page size is
	 * a zero or negative number, defaults to 20 per page. If the last page is not
	 * full, it is still counted as a page. 
	 */
	public int getPageCount() {
		if (pageSize <= 0) {
			pageSize = 20;
		}
		int pages;
		if (total == 0 || total % pageSize != 0) {
			pages = total / pageSize + 1;
		}
		else {
			pages = total / pageSize;
		}
		return pages;
	}

	/**
	 * @return the total
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Determines if the number of pages exceeds the requested page.
	 * @param pageId An integer between 1 and n. n being the total number of pages.
	 * @return true if the total number of pages is greater than the given pageId.
	 */ 
	public boolean hasPage(int pageId) {
		return getPageCount() > pageId ? true : false;
	}

	/**
	 * @return the descending
	 */
	public boolean isDescending() {
		return descending;
	}
	
	/**
	 * Returns the index of the last record shown on the given page.
	 */
	public int getNextIndex(int pageId) {
		
		pageId = clampPage(pageId);
		int offsetCurrent = getOffset(pageId);
		
		
		if (descending) {
			int offsetNext = getOffset(pageId-1);
			if (offsetCurrent == offsetNext) {
				if (oneBased) {
					return total;
				}
				return total - 1;
			}
			return offsetNext - 1;
		}
		if (offsetCurrent + pageSize < total ) {
			return offsetCurrent + pageSize - 1;
		}
		if (oneBased) {
			return total;
		}
		return total - 1;
	}

	/**
	 * @param descending the descending to set
	 */
	public void setDescending(boolean descending) {
		this.descending = descending;
	}
	
	public boolean isMultiPage (int pageCount) {
		return pageCount > 1 ? true : false;
	}
	
}
