/*
 * Builds a File from two decoded name parts, runs JarSignatureChecker.checkSignature on it and
 * expects SignatureStatus.VALID; setUp and tearDown only delegate to TestCase.
 */
package com.velronia.util;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class JarSignatureCheckerTest extends TestCase {
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testFileLookup() {
        File temp = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        JarSignatureChecker checker = new JarSignatureChecker();
        SignatureStatus status = checker.checkSignature(temp);
        assertEquals(SignatureStatus.VALID, status);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
}
