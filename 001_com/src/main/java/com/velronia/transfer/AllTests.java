/*
 * Groups eight JUnit 4 test classes into one suite, so that a single run executes all of them in
 * the listed order.
 */
package com.velronia.transfer;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
		ChunkPlanTest.class,
		NullChunkTest.class,
		ChecksumTest.class,
		FileChunkTest.class,
		EncodingTest.class,
		PayloadSizeTest.class,
		FileTransferTest.class,
		ThreadSafetyTest.class
	} )	
public class AllTests
{

}
