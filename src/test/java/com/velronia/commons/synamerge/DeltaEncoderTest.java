/*
 * Exercises the block bookkeeping used for syncing: counting the blocks that cover a length,
 * grouping target blocks by rolling checksum and listing them back, rolling a cloned Adler
 * checksum, and resizing a ring buffer. Each test builds its own objects, so no state passes
 * between them.
 */
package com.velronia.commons.synamerge;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * FileSyncer's block size and block digests come from a hidden system property and a hidden digest name;
 * the block bookkeeping beneath them runs here.
 */
public class DeltaEncoderTest {

	@Test
	public void groupsTheTargetBlocksByTheirRollingChecksum() {
		DeltaEncoder de = new DeltaEncoder();
		// A partial last block still counts: 1000 / 256 is 3.9, so four blocks. An exact multiple
		// adds none: 1024 / 256 is exactly four.
		assertEquals(4, de.blockCount(1000, 256));
		assertEquals(4, de.blockCount(1024, 256));

		int[] sums = { 5, 9, 5, 7 };
		ChecksumBlock[] blocks = new ChecksumBlock[sums.length];
		for (int i = 0; i < sums.length; i++) {
			blocks[i] = new ChecksumBlock();
			blocks[i].setAdlerChecksum(sums[i]);
		}
		// The sums 5, 9, 5, 7 give three keys. Key 5 holds blocks 0 and 2 in insertion order, so
		// index 2 sits at position 1.
		Map<Integer, List<BlockMatch>> table = de.createMatchTable(blocks);

		assertEquals(3, table.size());
		assertEquals(2, table.get(5).size());
		assertEquals(2, table.get(5).get(1).index);
		// LIST_ALL returns every entry across all keys, ordered by block index 0 to 3.
		List<BlockMatch> all = de.collectEntries(table, (byte) DeltaEncoder.LIST_ALL);
		assertEquals(4, all.size());
		for (int i = 0; i < all.size(); i++)
			assertEquals(i, all.get(i).index);
	}

	@Test
	public void rollsACloneApartFromItsOriginal() {
		AdlerCheckSum original = new AdlerCheckSum();
		original.check("abcd".getBytes(), 0, 4);
		// The original is rolled first. If the copy shared its state, the copy's roll would act on
		// already rolled state and the two values would not match.
		AdlerCheckSum copy = (AdlerCheckSum) original.clone();
		original.roll((byte) 'e');
		copy.roll((byte) 'e');
		assertEquals(original.getValue(), copy.getValue());
	}

	@Test
	public void resizedRingBufferKeepsTheNewestBytes() throws Exception {
		RingBuffer shrunk = new RingBuffer(4, "abcd".getBytes());
		// Shrinking from four to two keeps the newest bytes "cd", and adding 'e' then pushes out
		// 'c'.
		shrunk.resize(2);
		shrunk.add((byte) 'e');
		assertEquals("de", new String(shrunk.toArray()));

		RingBuffer grown = new RingBuffer(2, "ab".getBytes());
		// Growing keeps "ab" and leaves room, so 'c' is appended without pushing anything out.
		grown.resize(4);
		assertEquals("ab", new String(grown.toArray()));
		grown.add((byte) 'c');
		assertEquals("abc", new String(grown.toArray()));
	}
}
