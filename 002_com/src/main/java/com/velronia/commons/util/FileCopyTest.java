package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Checks that files passed through ByteCodec, whole and split into parts, match byte by byte.
 */
public class FileCopyTest extends TestCase {
  public void testCopy() {

    File original = new File(StringDecoder.decode(""));//$NON-NLS-1$
    File encoded = new File(StringDecoder.decode(""));//$NON-NLS-1$
    File decoded = new File(StringDecoder.decode(""));//$NON-NLS-1$

    ByteCodec.encodeFile(original, encoded);
    ByteCodec.encodeToFile(encoded, decoded);

    try {
      // FIRST PART OF THE TEST
      // ======================
      byte[] dtls = FileUtil2.readFileBytes(original);
      byte[] detd = FileUtil2.readFileBytes(decoded);

      assertEquals(dtls.length, detd.length);

      for (int i = 0; i < dtls.length; ++i) {
        if (dtls[i] != detd[i]) {
          fail(new StringBuilder(StringDecoder.decode("")).append(i + 1).toString());//$NON-NLS-1$
        }
      }

      // SECOND PART OF THE TEST - Split the file
      // ========================================
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      long j = ByteCodec.splitFile(original, encoded, 5120);
      int k = 1;
      while (k <= j) {

        File current = new File(new StringBuilder(String.valueOf(encoded.getAbsolutePath())).append(StringDecoder.decode("")).append(k).toString());//$NON-NLS-1$//$NON-NLS-2$
        File temp = TempFileManager.getInstance().newTempFileDefault();

        // Process the piece of the file into its own temporary file
        ByteCodec.encodeToFile(current, temp);

        // Ready to read the file
        byte[] chunk = FileUtil2.readFileBytes(temp);

        // Try the next part
        k++;

        // Write the bytes to the underlying stream
        baos.write(chunk);

        //File not needed anymore
        temp.delete();
      }

      // This wrapper should now contain the entire file, hopefully
      byte[] bits = baos.toByteArray();
      assertEquals(bits.length, detd.length);

      for (int i = 0; i < bits.length; ++i) {
        if (bits[i] != detd[i]) {
          fail(new StringBuilder(StringDecoder.decode("")).append(i + 1).toString());//$NON-NLS-1$
        }
      }

    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
