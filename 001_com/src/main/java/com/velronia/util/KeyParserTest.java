/*
 * Checks AccentStripper.toAscii on three decoded inputs. The first must throw VelroniaException.
 * The other two must convert without throwing and equal their decoded expected strings.
 */
package com.velronia.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class KeyParserTest extends TestCase {
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testKeys() {
        String inputKey, expectedResult;
        AccentStripper parser = new AccentStripper();
        // Initialized because it is assigned only inside try blocks, and Java requires a definite
        // value before assertEquals reads it.
        String actualResult = "";
        try {
            inputKey = StringDecoder.decode("");
            expectedResult = "";
            actualResult = parser.toAscii(inputKey);
            // Reached only if toAscii returns normally; fail throws AssertionFailedError, which
            // the VelroniaException catch below does not catch.
            fail(StringDecoder.decode(""));
        } catch (VelroniaException e) {
            // expected
        }

        inputKey = StringDecoder.decode("");
        expectedResult = StringDecoder.decode("");
        try {
            actualResult = parser.toAscii(inputKey);
        } catch (VelroniaException e) {
            // Turns an unexpected exception into a test failure whose text is the exception's
            // message.
            fail(e.getMessage());
        }
        assertEquals(expectedResult, actualResult);

        inputKey = StringDecoder.decode("");
        expectedResult = StringDecoder.decode("");
        try {
            actualResult = parser.toAscii(inputKey);
        } catch (VelroniaException e) {
            fail(e.getMessage());
        }
        assertEquals(expectedResult, actualResult);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }
}
