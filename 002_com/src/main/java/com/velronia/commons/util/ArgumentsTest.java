/*
 * Drives ActivationClient.submitBatch through four submissions and asserts the int result of each.
 * A first argument of 2 with no anonymity policy must give -4, while 3, or 2 with a policy that
 * allows anonymous use, must give 1. The last call also passes a value read from a file, a true
 * flag and a list of three files.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests batch submissions through ActivationClient.
 */
public class ArgumentsTest extends TestCase {
  public void testArguments() {
    // The system property is set before the client is created and before any submission.
    System.setProperty("", StringDecoder.decode(""));//$NON-NLS-1$

    ActivationClient a = new ActivationClient();
    // The arguments are an int, seven strings, a boolean, an AnonymityPolicy and a file list; the
    // two nulls leave out the policy and the files.
    boolean success = a.submitBatch(2, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), false, null, null) == -4;//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
    assertTrue(success);

    success = a.submitBatch(3, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), false, null, null) == 1;//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
    assertTrue(success);

    AnonymityPolicy anonymityPolicy = new AnonymityPolicy() {
      @Override
      public boolean isAnonymousAllowed() {
        return (true);
      }
    };
    
    // Apart from the policy argument, this is written as the first call, so the expected change
    // from -4 to 1 rests on isAnonymousAllowed returning true.
    success = a.submitBatch(2, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), false, anonymityPolicy, null) == 1;//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
    assertTrue(success);
    
    try {
			String port = FileUtils.readFileAsString(StringDecoder.decode(""));//$NON-NLS-1$
			
			List<File> files = new ArrayList<File>();
			files.add(new File(StringDecoder.decode("")));//$NON-NLS-1$
			files.add(new File(StringDecoder.decode("")));//$NON-NLS-1$
			files.add(new File(StringDecoder.decode("")));//$NON-NLS-1$
			
			success = a.submitBatch(3, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), port, true, null, files) == 1;//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$
			assertTrue(success);
			
		} catch (IOException e) {
			// An IOException is only printed, so the test still passes and any assertion not yet
			// reached is skipped.
			e.printStackTrace();
		}
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }
}
