/*
 * Tests Paginator's page count and its start and end indices for a total and page size. The third
 * argument chooses whether page 1 holds the last items (true) or the first (false). A fourth
 * argument of true moves each expected end index up by one.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class SliceTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testPageCount(){

		// Page count is the total divided by the page size, rounded up and never below 1: 103
		// items at 100 per page give 2, while a negative total or size gives 1.
		assertEquals(1, new Paginator(-1, 100, true).getPageCount());
		assertEquals(1, new Paginator(3, 100, true).getPageCount());
		assertEquals(1, new Paginator(0, 100, true).getPageCount());
		assertEquals(1, new Paginator(99, 100, true).getPageCount());
		assertEquals(1, new Paginator(100, 100, true).getPageCount());
		assertEquals(2, new Paginator(103, 100, true).getPageCount());
		assertEquals(1, new Paginator(-1, -1, true).getPageCount());

		assertEquals(1, new Paginator(-1, 100, false).getPageCount());
		assertEquals(1, new Paginator(3, 100, false).getPageCount());
		assertEquals(1, new Paginator(0, 100, false).getPageCount());
		assertEquals(1, new Paginator(99, 100, false).getPageCount());
		assertEquals(1, new Paginator(100, 100, false).getPageCount());
		assertEquals(2, new Paginator(103, 100, false).getPageCount());
		assertEquals(1, new Paginator(-1, -1, false).getPageCount());
	}

	public void testSlices(){

		assertEquals(0, new Paginator(1, 100, true).getStartIndex(1));
		assertEquals(0, new Paginator(50, 100, true).getStartIndex(1));
		assertEquals(0, new Paginator(99, 100, true).getStartIndex(1));

		// With true, pages count back from the end: for 201 items page 1 spans 101 to 200, page 2
		// spans 1 to 100 and page 3 holds only index 0.
		assertEquals(50, new Paginator(150, 100, true).getStartIndex(1));
		assertEquals(0, new Paginator(150, 100, true).getStartIndex(2));
		// Pages past the page count still get an index: reversed, 100 items give page 2 a start of
		// 1.
		assertEquals(1, new Paginator(100, 100, true).getStartIndex(2));
		assertEquals(0, new Paginator(101, 100, true).getStartIndex(2));
		assertEquals(1, new Paginator(101, 100, true).getStartIndex(1));

		assertEquals(0, new Paginator(1, 100, true).getEndIndex(1));
		assertEquals(49, new Paginator(50, 100, true).getEndIndex(1));
		// The out-of-range page 2 for 50 items ends at 49, the same as page 1.
		assertEquals(49, new Paginator(50, 100, true).getEndIndex(2));
		assertEquals(1, new Paginator(1, 100, true, true).getEndIndex(1));
		assertEquals(50, new Paginator(50, 100, true, true).getEndIndex(1));
		assertEquals(50, new Paginator(50, 100, true, true).getEndIndex(2));

		assertEquals(0, new Paginator(150, 100, true).getStartIndex(2));
		assertEquals(49, new Paginator(150, 100, true).getEndIndex(2));
		assertEquals(0, new Paginator(201, 100, true).getStartIndex(3));
		assertEquals(0, new Paginator(201, 100, true).getEndIndex(3));
		assertEquals(1, new Paginator(201, 100, true).getStartIndex(2));
		assertEquals(100, new Paginator(201, 100, true).getEndIndex(2));
		assertEquals(101, new Paginator(201, 100, true).getStartIndex(1));
		assertEquals(200, new Paginator(201, 100, true).getEndIndex(1));


		// With false, page n starts at (n - 1) times the page size, so for 201 items the pages
		// start at 0, 100 and 200.
		assertEquals(0, new Paginator(1, 100, false).getStartIndex(1));
		assertEquals(0, new Paginator(50, 100, false).getStartIndex(1));
		assertEquals(0, new Paginator(99, 100, false).getStartIndex(1));

		assertEquals(0, new Paginator(150, 100, false).getStartIndex(1));
		assertEquals(100, new Paginator(150, 100, false).getStartIndex(2));
		// Unreversed, page 2 of exactly 100 items starts at 0.
		assertEquals(0, new Paginator(100, 100, false).getStartIndex(2));
		assertEquals(100, new Paginator(101, 100, false).getStartIndex(2));
		assertEquals(0, new Paginator(101, 100, false).getStartIndex(1));

		assertEquals(0, new Paginator(1, 100, false).getEndIndex(1));
		assertEquals(49, new Paginator(50, 100, false).getEndIndex(1));
		assertEquals(49, new Paginator(50, 100, false).getEndIndex(2));
		assertEquals(1, new Paginator(1, 100, false, true).getEndIndex(1));
		assertEquals(50, new Paginator(50, 100, false, true).getEndIndex(1));
		assertEquals(50, new Paginator(50, 100, false, true).getEndIndex(2));

		assertEquals(100, new Paginator(150, 100, false).getStartIndex(2));
		// The end index is the start plus the page size minus one, capped at the total minus one:
		// page 2 of 150 ends at 149 and page 3 of 201 ends at 200.
		assertEquals(149, new Paginator(150, 100, false).getEndIndex(2));
		assertEquals(200, new Paginator(201, 100, false).getStartIndex(3));
		assertEquals(200, new Paginator(201, 100, false).getEndIndex(3));
		assertEquals(100, new Paginator(201, 100, false).getStartIndex(2));
		assertEquals(199, new Paginator(201, 100, false).getEndIndex(2));

		assertEquals(0, new Paginator(201, 100, false).getStartIndex(1));
		assertEquals(99, new Paginator(201, 100, false).getEndIndex(1));

	}
}
