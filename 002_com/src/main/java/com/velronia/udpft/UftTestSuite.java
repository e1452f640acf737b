/*
 * JUnit 4 suite that runs the eight listed test classes in one run, in the order given.
 */
package com.velronia.udpft;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ChunkCalculatorTest.class,
    NullChunkTest.class,
    BlockEncoderTest.class,
    ChunkedFileReaderTest.class,
    RoundTripTest.class,
    PayloadGeneratorTest.class,
    UdpFileTransferTest.class,
    ConcurrentIdTest.class
})
public class UftTestSuite {
}
