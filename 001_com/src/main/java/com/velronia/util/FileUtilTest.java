/*
 * A JUnit 3 test that hashes a file by path and compares the digest with an expected value, then
 * hashes a File object and prints how many milliseconds that took.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;

import com.velronia.commons.exception.VelroniaException;

public class FileUtilTest extends TestCase {
    public void testHashFile() {
        try {
            String actualHash = Digests.hashFileByPath(unnamed.D.k(""));
            assertEquals(unnamed.D.k(""), actualHash);
            File sourceFile = new File(unnamed.D.k(""));
            long startTime = System.currentTimeMillis();
            Digests.hashFile(sourceFile);
            System.out.println(unnamed.D.k("") + (System.currentTimeMillis() - startTime) + unnamed.D.k(""));
        } catch (VelroniaException e) {
            e.printStackTrace();
            // A hashing failure is printed and then turned into a test failure carrying the
            // exception's message.
            fail(e.getMessage());
        }
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
}
