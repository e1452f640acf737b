/*
 * Checks that generatePayload returns exactly the requested number of bytes, both for exact
 * multiples and for sizes with a short last block. Also checks that writePayloadFile writes a file
 * of that length.
 */
package com.velronia.udpft;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PayloadGeneratorTest {

    @Test
    public void testWriteFile() {
        File file = new File(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode(""));
        // 20971520 bytes is 20 MiB; with 505-byte blocks that is 41527 full blocks and a 385-byte
        // last block.
        new PayloadGenerator().writePayloadFile(file, (short) 505, 20971520);
        Assert.assertEquals(20971520L, file.length());
    }

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void testPayloadLengths() {

        Assert.assertEquals(5L, new PayloadGenerator().generatePayload((short) 5, 5).length);
        // 12 bytes gives two 5-byte blocks and a 2-byte one; 29 gives five full blocks and a
        // 4-byte one.
        Assert.assertEquals(12L, new PayloadGenerator().generatePayload((short) 5, 12).length);
        Assert.assertEquals(25L, new PayloadGenerator().generatePayload((short) 5, 25).length);
        Assert.assertEquals(29L, new PayloadGenerator().generatePayload((short) 5, 29).length);
        Assert.assertEquals(5000L, new PayloadGenerator().generatePayload((short) 505, 5000).length);
        Assert.assertEquals(20971520L, new PayloadGenerator().generatePayload((short) 505, 20971520).length);

    }
    @After
    public void tearDown() throws Exception {
    }
}
