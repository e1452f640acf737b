package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Tests Base64Files.splitEncode
 */
public class FileSplitTest extends TestCase {

	/**
	 * Splits a file, reconstitutes the encoded blocks and rejoins them, and compares with the
	 * decoded copy. Byte to byte comparison.
	 */
	public void testSplitAndJoin() {
		File original = new File(StringDecoder.decode(""));		
		File encodedOriginal = new File(StringDecoder.decode(""));
		File encodedOriginalDecodedEncoded = new File(StringDecoder.decode(""));

		Base64Files.encodeFile(original, encodedOriginal);
		Base64Files.encodeFileTo(encodedOriginal, encodedOriginalDecodedEncoded);
		
		try {
			/** 
			 * Read the original file bytes (not the encoded versions) & compare with the decoded file 
			 */
			byte[] originalBytes = FileUtil2.readFileBytes(original);
			byte[] finalBytes = FileUtil2.readFileBytes(encodedOriginalDecodedEncoded);			
			assertEquals(originalBytes.length, finalBytes.length);
			
			for (int i=0;i<originalBytes.length;i++) {
				if (originalBytes[i] != finalBytes[i]) {
					fail(new StringBuilder(StringDecoder.decode("")).append(i+1).toString());
				}
			}
			
			// Break the original encoded file 
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int chunkSize = 5 * 1024;
			long parts = Base64Files.splitEncode(original, encodedOriginal, chunkSize);
			
			for (int i=1;i<=parts;i++) {
				
				// Read back the encoded parts
				File partN = new File(new StringBuilder(String.valueOf(encodedOriginal.getAbsolutePath())).append(StringDecoder.decode("")).append(i).toString());
				
				// Decode the encoded part
				File partNDecoded = TempFileManager.getInstance().createDefaultTempFile();
				Base64Files.encodeFileTo(partN, partNDecoded);
				
				// Finally read the decoded bytes
				byte[] partNbytes = FileUtil2.readFileBytes(partNDecoded);
				
				// Put all the parts together
				baos.write(partNbytes);				
				partNDecoded.delete();
			}
			
			// Read the final byte[] containing all the parts put together.
			byte[] everything = baos.toByteArray();
			assertEquals(everything.length, finalBytes.length);
			
			for (int i=0;i<everything.length;i++) {
				if (everything[i] != finalBytes[i]) {
					fail(new StringBuilder(StringDecoder.decode("")).append(i+1).toString());
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
