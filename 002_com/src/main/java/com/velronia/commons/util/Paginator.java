package com.velronia.commons.util;

public class Paginator {

	private int pageSize = 20;
	private int itemCount;
	private boolean oneBased;
	private boolean reversed;
	
	/**
	 * Construct a Paginator; a page size of 0 or less falls back to 20
	 * @param ItemCount total number of items
	 * @param pageSize number of items per page
	 * @param reverse whether pages are counted from the end
	 */
	public Paginator(final int ItemCount, final int pageSize, final boolean reverse) {
		this (ItemCount, pageSize, reverse, false);
	}
	
	/**
	 * Construct a Paginator; a page size of 0 or less falls back to 20
	 * @param ItemCount total number of items
	 * @param pageSize number of items per page
	 * @param reverse whether pages are counted from the end
	 * @param oneBased whether indexes start at 1
	 */
	public Paginator(final int ItemCount, final int pageSize, final boolean reverse, boolean oneBased) {
		this.itemCount = ItemCount;
		this.pageSize = pageSize;
		this.reversed = reverse;
		this.oneBased=oneBased;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public int getItemCount() {
		return itemCount;
	}
	
	public boolean isReversed () {
		return reversed;
	}
	
	/*Boolean utility function to report whether the given page number is beyond the first page*/
	public boolean isMultiPage (int pageNum) {
		if (pageNum>1)
			return true;
		return false;
	}
	
	/**Boolean utility function to report if this is a valid page after the current page number*/
	public boolean hasPageAfter(int pageNum) {
		if (getPageCount()>pageNum)
			return true;
		return false;
	}
	
	public void setReversed(boolean reversed) {
		this.reversed= reversed;
	}
	
	public void setPageSize (final int PageSize) {
		this.pageSize = PageSize;
	}
	
	public void setItemCount (final int ItemCount) {
		this.itemCount = ItemCount;
	}
	
	/*Determines the number of pages required; an empty list still has one page*/
	public int getPageCount() {
		
		// if pageSize is 0 or less, fall back to 20
		if (pageSize <= 0) {
			pageSize = 20;
		}
		
		if (itemCount == 0) {
			return itemCount / pageSize + 1;
		} else if (itemCount % pageSize == 0) {
			return itemCount / pageSize;
		} else {
			return itemCount / pageSize + 1;
		}
	}
	

	public int getEndIndex(int pageNum) {
		pageNum = clampPage(pageNum);
		int startIndex=getStartIndex(pageNum);
		if (reversed) {
			int prevStartIndex= getStartIndex(pageNum-1);
			if (startIndex==prevStartIndex) {
				if (oneBased)
					return itemCount;
				return itemCount-1;
			}
			else {
				return prevStartIndex-1;
			}
		 }
		if (startIndex+pageSize<itemCount) {
			return startIndex+pageSize-1;
		 }
		else {
			if (oneBased) {
				return itemCount;
			}
			return itemCount-1;
		}
	}

	public int getStartIndex(int pageNum) {
		
		if (reversed) {
			final int startIndex = computeStartIndexReversed (pageNum);
			return startIndex;
		} else {
			pageNum = clampPage(pageNum);
			int startIndex =  pageSize*(pageNum-1);
			if (oneBased) {
				startIndex++;
			}
			return startIndex;
		} 
	}
	
	/*Utility function to limit a page number to the range 1..page count*/
	private int clampPage (int pageNum) {
		final int pages = getPageCount();
		if (pageNum <= 0) {
			pageNum = 1;
		}
		if (pageNum > pages) {
			pageNum = pages;	
		}
		return pageNum;
	}
	
	/*Utility function computing the start index of a page when pages are counted from the end*/
	private int computeStartIndexReversed (int pageNum) {

		if (pageNum<=0)
			pageNum =1;
		
		final int pages = getPageCount();
		final int af=pages-(pageNum-1); //Number of pages after incls. current pageNum 
		
		if (af<=0) {
			return 1;
		}
		if (pageNum>=pages) {
			int retVal= ( (af-1)*pageSize);
			if (oneBased) {
				retVal++;
			}
			return retVal;
		}
		
		if (itemCount<=pageSize) {
			if (oneBased) {
				return 1;
			}
			return 0;
		}
		final int partialCount = (itemCount%pageSize);
		final int partialDif = (pageSize-partialCount);
		
		int retVal= ( (af-1)*pageSize)-partialDif;
		if (oneBased)
			retVal++;
		return retVal;
	}
}
