/*
 * A JUnit 3 test for PatternFileFilter objects built by LineParser.parse. It first creates a base
 * directory with three subdirectories. It then parses several decoded pattern lines, passing 3, 2
 * or 1 as the second argument or using the one-argument overload, and asserts which names each
 * filter accepts. Most checks use the base directory as the parent, and a few use a subdirectory.
 * The subdirectories are deleted midway, a second set of directories is created, and filters are
 * then checked against a new parent directory.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests behavior of the {@link PatternFileFilter} created by {@link LineParser}.
 */
public class FilterTest extends TestCase {
	
    /**
     * The no-argument constructor JUnit 3 needs to create the test reflectively.
     */
    public FilterTest( )
    {
        super();
    }

    /**
     * One long test method, so each filter's checks depend on the directories created earlier in
     * it.
     */
    public void testFilters() {
        File basedir = new File( StringDecoder.decode(""));
        File d1 = new File( basedir, StringDecoder.decode(""));
        // The directories are created before any filter is built; mkdir's result is ignored, so
        // already existing directories are also fine.
        d1.mkdir();

        File d2 = new File( basedir, StringDecoder.decode(""));
        d2.mkdir();

        File d3 = new File( basedir, StringDecoder.decode(""));
        d3.mkdir();

        LineParser lp 							= new LineParser();
        // Each parse call returns a new filter, and the following assertions apply only to that
        // filter until it is replaced.
        PatternFileFilter filter		= lp.parse(StringDecoder.decode(""), 3);

        // accept takes a parent directory and a name, the same shape as java.io.FilenameFilter.
        boolean val = filter.accept(basedir, StringDecoder.decode(""));
        assertFalse( val );
        
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertFalse( val );
        
        // A second pattern with the same second argument, checked against the same parent
        // directory.
        filter							= lp.parse(StringDecoder.decode(""), 3);

        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertFalse( val );
        
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertFalse( val );
        
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        
        filter							= lp.parse(StringDecoder.decode(""), 3);
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        // Passes a subdirectory as the parent, so the filter's answer is checked for a location
        // below the base directory.
        val = filter.accept(d2, StringDecoder.decode(""));
        assertTrue( val );

        // The same kind of checks with 2 as the second argument.
        filter							= lp.parse(StringDecoder.decode(""), 2 );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        // The name is a plain literal here rather than a decoded one, and d1 is the parent.
        val = filter.accept(d1, "");
        assertTrue( val );

        filter							= lp.parse(StringDecoder.decode(""), 3 );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertTrue( !val );
        
        filter							= lp.parse(StringDecoder.decode(""), 2 );
        val = filter.accept(basedir, StringDecoder.decode(""));
        assertFalse( val );
        
        // Delete these directories
        FolderUtils.deleteRecursively(d1);
        FolderUtils.deleteRecursively(d2);
        FolderUtils.deleteRecursively(d3);
        
        // From here on, d1 names a different directory that later filters use as the parent.
        d1 									= new File( StringDecoder.decode(""));

        // mkdirs also creates any missing parent directories for the second phase.
        new File( StringDecoder.decode("") ).mkdirs();
        new File( StringDecoder.decode("") ).mkdirs();
        new File( StringDecoder.decode("") ).mkdirs();
        
    	// This and the next two filters are checked only against the new d1.
    	filter 								= lp.parse( StringDecoder.decode(""), 2);
        val = filter.accept(d1, StringDecoder.decode(""));
        assertFalse( val );
        val = filter.accept(d1, StringDecoder.decode(""));
        assertFalse( val );
        val = filter.accept(d1, StringDecoder.decode(""));
        assertTrue( val );
        
        // The one-argument parse overload, checked the same way as the others.
        filter 								= lp.parse( StringDecoder.decode(""));
        val = filter.accept(d1, StringDecoder.decode(""));
        assertFalse( val );
        val = filter.accept(d1, StringDecoder.decode(""));
        assertTrue( val );
        val = filter.accept(d1, StringDecoder.decode(""));
        assertTrue( val );
        
        // The last check uses 1 as the second argument.
        filter 								= lp.parse( StringDecoder.decode(""), 1);
        val = filter.accept(d1, StringDecoder.decode(""));
        assertFalse( val );
        val = filter.accept(d1, StringDecoder.decode(""));
        assertTrue( val );
    }
    
    /**
     * Sets up this test.
     */
    @Override
    protected void setUp() throws Exception {
      // Only delegates to TestCase, so the test builds and removes its own directories.
      super.setUp();
    }
    
	/**
	 * Tears down this test
	 */
	@Override
	protected void tearDown() throws Exception {
      // Only delegates; directories left behind by a failed assertion are not removed here.
      super.tearDown();
	}
}
