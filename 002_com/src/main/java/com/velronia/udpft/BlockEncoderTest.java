/*
 * Checks that CodecHelper.wrapBytes turns the bytes of one fixed file into a 16-byte result. An
 * IOException while reading that file is only printed, so the test then passes without checking
 * anything.
 */
package com.velronia.udpft;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BlockEncoderTest {

    @Test
    public void testBlockSize() {

        try {
            byte [] ba = FileUtil2.readBytes(new File(
                unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
            byte [] ba2 = new CodecHelper().wrapBytes(ba);
            Assert.assertEquals(16L, ba2.length);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @After
    public void tearDown() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
    }
}
