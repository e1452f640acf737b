/*
 * A JUnit 3 test that asserts the tool locator's shared instance reports the tool as available,
 * then runs one command through it and prints the exit code and the output and error text it
 * captured.
 */
package com.velronia.util;

import junit.framework.TestCase;

public class ToolLocatorTest
extends TestCase {
    public void testToolLocator() {
        assertTrue(unnamed.D.k(""), ToolLocator.getInstance().isAvailable());
        StringBuffer output = new StringBuffer();
        StringBuffer error = new StringBuffer();
        int exitCode = ToolLocator.getInstance().execute(unnamed.D.k(""), output, error, true);
        System.out.println(unnamed.D.k("") + exitCode);
        System.out.println(unnamed.D.k("") + output.toString());
        System.out.println(unnamed.D.k("") + error.toString());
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
