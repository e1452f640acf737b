/*
 * Checks BlockPlan, which splits a total length into blocks of a given size and exposes blockCount
 * and lastBlockSize. Cases cover exact fits, short tails, and lengths of a gigabyte and more.
 */
package com.velronia.udpft;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ChunkCalculatorTest {

    public static final long ONE_GIGABYTE = 1024l * 1024 * 1024;

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testChunkCounts () {

        // This first plan is only printed, not asserted.
        BlockPlan cc = new BlockPlan(507, 20971520L);
        System.out.println(unnamed.StringDecoder.decode("") + cc.blockCount);

        // An exact fit gives one block whose last size is the whole block, not zero.
        cc = new BlockPlan(50000, 50000L);
        Assert.assertEquals(1L, cc.blockCount);
        Assert.assertEquals(50000L, cc.lastBlockSize);

        // 45 bytes in 20-byte blocks is two full blocks plus a 5-byte tail, so three blocks.
        cc = new BlockPlan(20, 5L + 20 + 20);
        Assert.assertEquals(3L, cc.blockCount);
        Assert.assertEquals(5L, cc.lastBlockSize);

        cc = new BlockPlan(1024 * 1024, ONE_GIGABYTE + 50000);
        Assert.assertEquals(ONE_GIGABYTE / (1024 * 1024) + 1, cc.blockCount);
        Assert.assertEquals(50000L, cc.lastBlockSize);

        // 50 GiB exceeds the int range, so the length is a long; that is 51200 full 1 MiB blocks
        // plus one for the tail.
        cc = new BlockPlan(1024 * 1024, ONE_GIGABYTE * 50 + 50000);
        Assert.assertEquals(50 * (ONE_GIGABYTE / (1024 * 1024)) + 1, cc.blockCount);
        Assert.assertEquals(50000L, cc.lastBlockSize);

    }
}
