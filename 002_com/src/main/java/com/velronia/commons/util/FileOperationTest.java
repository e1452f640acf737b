/*
 * Checks that ExternalTool reports itself available and that convertFile, run on one input file
 * with the flag false, completes without a VelroniaException; such an exception fails the test
 * with its message.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileOperationTest extends TestCase {
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testOperation() {
    ExternalTool et = new ExternalTool();
    assertTrue(et.isAvailable());

    File input = new File(StringDecoder.decode(""));//$NON-NLS-1$

    try {
      et.convertFile(input, false);
    }
    catch (VelroniaException e) {
      fail(e.getMessage());
    }

  }
}
