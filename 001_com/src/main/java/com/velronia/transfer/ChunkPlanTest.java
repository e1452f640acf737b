/*
 * Checks that ChunkPlan splits a total length into full chunks plus a final chunk, asserting the
 * chunk count and the last chunk's size for an exact single chunk, a small remainder, and lengths
 * beyond the int range.
 */
package com.velronia.transfer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.TwoWayCrypt;

/**
 * Encapsulates results of testing {@link ChunkPlan}.
 * 
 *
 */
public class ChunkPlanTest {
	
	/**
	 * The int product 1,073,741,824 fits, and because this field is long, GIGABYTE * 50 later is
	 * computed in long without overflowing.
	 */
	public static final long GIGABYTE = 1024 * 1024 * 1024;

	@Before
	public void setUp() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
	}

    @Test
    public void testChunkPlan()
    {    	
    	// Prove 20 MB is being chunked accurately.
    	ChunkPlan plan = new ChunkPlan( 507, 10 * 1024 * 1024 * 2 );
    	// This case only prints the count; nothing asserts it.
    	System.out.println( TwoWayCrypt.decrypt("") + plan.chunkCount );
    	
    	plan = new ChunkPlan( 50000, 50000); // One chunk
    	Assert.assertEquals( 1, plan.chunkCount );
    	Assert.assertEquals( 50000, plan.lastChunkSize );
    	
    	// 45 bytes in 20-byte chunks gives 20, 20 and 5.
    	plan = new ChunkPlan( 20, 45 ); // 3 chunks
    	Assert.assertEquals( 3, plan.chunkCount );
    	Assert.assertEquals( 5, plan.lastChunkSize );
     		
    	// That is 1024 full 1 MB chunks, then 50000 left over.
    	plan = new ChunkPlan( 1024 * 1024, GIGABYTE + 50000 ); // 1024 + 1 chunks
    	Assert.assertEquals( 1024 + 1, plan.chunkCount );
    	Assert.assertEquals( 50000, plan.lastChunkSize );
    	
    	plan = new ChunkPlan( 1024 * 1024, 50000 + GIGABYTE * 50 ); // 1024*50 + 1 chunks
    	Assert.assertEquals( 1024*50 + 1, plan.chunkCount );
    	Assert.assertEquals( 50000, plan.lastChunkSize );
    	
    }
}
