/*
 * Pins down how Paginator splits a total item count into pages of a given size, checking each
 * page's first index, last index and the page count. With the third argument true, page 1 holds
 * the items at the end of the range and later pages move toward index 0; with it false, page 1
 * starts at index 0. A fourth argument of true makes getNextIndex return one past the last index.
 */
package com.velronia.util;

import junit.framework.TestCase;

public class PageRangeTest extends TestCase {

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testRangeOffsets() {

    	assertEquals( 0, new Paginator( 1, 100, true ).getOffset( 1 ) );
    	assertEquals( 0, new Paginator( 50, 100, true ).getOffset( 1 ) );
    	assertEquals( 0, new Paginator( 99, 100, true ).getOffset( 1 ) );
    	// Reversed paging of 150 items by 100 starts page 1 at 50, which leaves 0 to 49 for page
    	// 2.
    	assertEquals( 50, new Paginator( 150, 100, true ).getOffset( 1 ) );
    	assertEquals( 0, new Paginator( 150, 100, true ).getOffset( 2 ) );
    	// A full page of 100 reversed items still expects page 2 at offset 1, and 101 items put
    	// page 1 at offset 1 and page 2 at 0.
    	assertEquals( 1, new Paginator( 100, 100, true ).getOffset( 2 ) );
    	assertEquals( 0, new Paginator( 101, 100, true ).getOffset( 2 ) );
    	assertEquals( 1, new Paginator( 101, 100, true ).getOffset( 1 ) );

    	assertEquals( 0, new Paginator( 1, 100, true ).getNextIndex( 1 ) );
    	assertEquals( 49, new Paginator( 50, 100, true ).getNextIndex( 1 ) );
    	// A page number past the last page gives the same last index as page 1: with 50 items both
    	// return 49.
    	assertEquals( 49, new Paginator( 50, 100, true ).getNextIndex( 2 ) );
    	// The four-argument form moves getNextIndex up by one, so 50 items give 50 instead of 49,
    	// an exclusive end.
    	assertEquals( 1, new Paginator( 1, 100, true, true ).getNextIndex( 1 ) );
    	assertEquals( 50, new Paginator( 50, 100, true, true ).getNextIndex( 1 ) );
    	assertEquals( 50, new Paginator( 50, 100, true, true ).getNextIndex( 2 ) );

    	assertEquals( 0, new Paginator( 150, 100, true ).getOffset( 2 ) );
    	assertEquals( 49, new Paginator( 150, 100, true ).getNextIndex( 2 ) );
    	assertEquals( 0, new Paginator( 201, 100, true ).getOffset( 3 ) );
    	assertEquals( 0, new Paginator( 201, 100, true ).getNextIndex( 3 ) );

    	assertEquals( 1, new Paginator( 201, 100, true ).getOffset( 2 ) );
    	assertEquals( 100, new Paginator( 201, 100, true ).getNextIndex( 2 ) );

    	// With 201 items reversed, page 1 covers 101 to 200, page 2 covers 1 to 100 and page 3
    	// only index 0.
    	assertEquals( 101, new Paginator( 201, 100, true ).getOffset( 1 ) );
    	assertEquals( 200, new Paginator( 201, 100, true ).getNextIndex( 1 ) );

    	assertEquals( 0, new Paginator( 1, 100, false ).getOffset( 1 ) );
    	assertEquals( 0, new Paginator( 50, 100, false ).getOffset( 1 ) );
    	assertEquals( 0, new Paginator( 99, 100, false ).getOffset( 1 ) );
    	assertEquals( 0, new Paginator( 150, 100, false ).getOffset( 1 ) );
    	// Forward paging of 150 by 100 puts page 2 at offset 100, with its last index at 149.
    	assertEquals( 100, new Paginator( 150, 100, false ).getOffset( 2 ) );
    	assertEquals( 0, new Paginator( 100, 100, false ).getOffset( 2 ) );
    	assertEquals( 100, new Paginator( 101, 100, false ).getOffset( 2 ) );
    	assertEquals( 0, new Paginator( 101, 100, false ).getOffset( 1 ) );

    	assertEquals( 0, new Paginator( 1, 100, false ).getNextIndex( 1 ) );
    	assertEquals( 49, new Paginator( 50, 100, false ).getNextIndex( 1 ) );
    	assertEquals( 49, new Paginator( 50, 100, false ).getNextIndex( 2 ) );
    	assertEquals( 1, new Paginator( 1, 100, false, true ).getNextIndex( 1 ) );
    	assertEquals( 50, new Paginator( 50, 100, false, true ).getNextIndex( 1 ) );
    	assertEquals( 50, new Paginator( 50, 100, false, true ).getNextIndex( 2 ) );

    	assertEquals( 100, new Paginator( 150, 100, false ).getOffset( 2 ) );
    	assertEquals( 149, new Paginator( 150, 100, false ).getNextIndex( 2 ) );
    	// The 201st item sits alone on page 3, so its offset and last index are both 200.
    	assertEquals( 200, new Paginator( 201, 100, false ).getOffset( 3 ) );
    	assertEquals( 200, new Paginator( 201, 100, false ).getNextIndex( 3 ) );

    	assertEquals( 100, new Paginator( 201, 100, false ).getOffset( 2 ) );
    	assertEquals( 199, new Paginator( 201, 100, false ).getNextIndex( 2 ) );

    	assertEquals( 0, new Paginator( 201, 100, false ).getOffset( 1 ) );
    	assertEquals( 99, new Paginator( 201, 100, false ).getNextIndex( 1 ) );

    }

    public void testRangeCounts() {
    	
    	// Any total up to one page, including zero, a negative count or a negative page size,
    	// still gives one page, while 103 items need two.
    	assertEquals( 1, new Paginator( -1, 100, true ).getPageCount() );
    	assertEquals( 1, new Paginator( 3, 100, true ).getPageCount() );
    	assertEquals( 1, new Paginator( 0, 100, true ).getPageCount() );
    	assertEquals( 1, new Paginator( 99, 100, true ).getPageCount() );
    	assertEquals( 1, new Paginator( 100, 100, true ).getPageCount() );

    	assertEquals( 2, new Paginator( 103, 100, true ).getPageCount() );
    	assertEquals( 1, new Paginator( -1, -1, true ).getPageCount() );
    	
    	// The page count does not depend on the direction flag, so these repeat the checks above
    	// with it false.
    	assertEquals( 1, new Paginator( -1, 100, false ).getPageCount() );
    	assertEquals( 1, new Paginator( 3, 100, false ).getPageCount() );
    	assertEquals( 1, new Paginator( 0, 100, false ).getPageCount() );
    	assertEquals( 1, new Paginator( 99, 100, false ).getPageCount() );
    	assertEquals( 1, new Paginator( 100, 100, false ).getPageCount() );

    	assertEquals( 2, new Paginator( 103, 100, false ).getPageCount() );
    	assertEquals( 1, new Paginator( -1, -1, false ).getPageCount() );

    }
    
}
