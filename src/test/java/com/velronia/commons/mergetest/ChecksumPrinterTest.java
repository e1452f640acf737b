/*
 * Builds a delta file by hand and checks the text DeltaEncoder.dumpSignatures renders from it. The
 * file is a leading 8-byte long followed by records of three ints and a long, with literal bytes
 * written after the literal record.
 */
package com.velronia.commons.mergetest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.commons.synamerge.DeltaEncoder;
import com.velronia.commons.util.ByteConverter;

/**
 * ChecksumPrinter's main prints what DeltaEncoder.dumpSignatures reads from a delta file; its labels are hidden,
 * so a line holds the record's numbers run together.
 */
public class ChecksumPrinterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dumpsEachRecordOfADeltaFileAndStopsAtATruncatedOne() throws Exception {
		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		delta.write(ByteConverter.longToBytes(77));
		record(delta, 0, 1, DeltaEncoder.OP_LITERAL, 3);
		delta.write("abc".getBytes());
		record(delta, 2, 5, DeltaEncoder.OP_SKIP, 9);
		File file = tmp.newFile("delta");
		Files.write(file.toPath(), delta.toByteArray());

		// The leading long prints alone as "77". Each record then prints as one line of its
		// numbers run together, and the literal bytes "abc" never appear in the output.
		assertEquals("77\r\n01333\r\n25490\r\n", new DeltaEncoder().dumpSignatures(file, true));

		// This record is followed by only 4 of the bytes it announces, yet the expected dump is
		// unchanged. A record whose data runs past the end of the file is therefore dropped
		// without an exception.
		record(delta, 3, 3, DeltaEncoder.OP_COPY_NEW, 10);
		delta.write("only four".getBytes(), 0, 4);
		Files.write(file.toPath(), delta.toByteArray());
		assertEquals("77\r\n01333\r\n25490\r\n", new DeltaEncoder().dumpSignatures(file, true));
	}

	/**
	 * Each record is 4 + 4 + 4 + 8 = 20 bytes, in the order index, matchIndex, op, count.
	 */
	private static void record(ByteArrayOutputStream out, int index, int matchIndex, int op, long count) throws Exception {
		out.write(ByteConverter.intToBytes(index));
		out.write(ByteConverter.intToBytes(matchIndex));
		out.write(ByteConverter.intToBytes(op));
		out.write(ByteConverter.longToBytes(count));
	}
}
