/*
 * Computes an Adler-style rolling checksum over a byte block with no modulus. check sums a block
 * from scratch, roll slides the window by one byte, trim drops the oldest byte, and getValue packs
 * both sums into one int. check must run before roll or trim, because both read the block array
 * and the blockLength it sets. Each byte counts as its signed value plus char_offset.
 */
package com.velronia.commons.synamerge;

import java.io.Serializable;

public class AdlerCheckSum implements RollingChecksum, Cloneable, Serializable {

	/**
	 * firstSum is the sum of (byte + char_offset) over the window, and secondSum adds up the
	 * running firstSum after each byte, so earlier bytes weigh more. rollIndex marks the oldest
	 * byte in block.
	 */
	protected int char_offset, firstSum, secondSum, rollIndex, blockLength;
	protected byte block[];
	protected int new_index;
	protected byte new_block[];

	@Override
	public void trim() {
		firstSum = firstSum - (block[rollIndex % block.length] + char_offset);
		secondSum = secondSum - blockLength * (block[rollIndex % block.length] + char_offset);
		rollIndex++;
		blockLength--;
	}

	@Override
	public int getValue() {
		// Keeps the low 16 bits of firstSum and shifts secondSum above them, which drops
		// secondSum's top 16 bits. For block {1,2,3} with offset 0, firstSum is 6 and secondSum is
		// 1+3+6=10, so the value is 10<<16|6 = 655366.
		return (firstSum & 0xffff) | (secondSum << 16);
	}

	@Override
	public Object clone() {
		try {
			AdlerCheckSum copy = (AdlerCheckSum) super.clone();
			copy.block = (block != null ? block.clone() : null);
			copy.new_block = (new_block != null ? new_block.clone() : null);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error();
		}
	}

	@Override
	public boolean equals(Object c) {
		// Compares only the two sums, so different blocks with equal sums are equal.
		if (((AdlerCheckSum) c).firstSum == firstSum && ((AdlerCheckSum) c).secondSum == secondSum)
			return true;
		return false;
	}

	@Override
	public void roll(byte c) {
		// The oldest byte was counted in all blockLength partial sums, so it leaves secondSum
		// blockLength times. The new byte then adds the updated firstSum once.
		firstSum -= block[rollIndex] + char_offset;
		secondSum -= blockLength * (block[rollIndex] + char_offset);
		firstSum += c + char_offset;
		secondSum += firstSum;
		block[rollIndex] = c;
		rollIndex++;
		if (rollIndex == blockLength)
			rollIndex = 0;

	}

	@Override
	public void check(byte buf[], int off, int len) {
		block = new byte[len];

		System.arraycopy(buf, off, block, 0, len);
		reset();
		blockLength = block.length;

		int i = 0;

		// Four bytes per step while enough remain
		while (i < block.length - 4) {
			// Unrolls four single-byte steps: firstSum is added four times, the bytes carry
			// weights 4, 3, 2 and 1, and char_offset is added 4+3+2+1=10 times. Up to four bytes
			// are left for the loop below.
			secondSum += 4 * (firstSum + (int) block[i]) + 3 * (int) block[i + 1] + 2 * (int) block[i + 2]
					+ (int) block[i + 3] + 10 * char_offset;

			firstSum += (int) block[i] + (int) block[i + 1] + (int) block[i + 2] + (int) block[i + 3] + 4 * char_offset;

			i += 4;
		}

		while (i < block.length) {

			firstSum += ((int) block[i]) + char_offset;
			secondSum += firstSum;
			i++;

		}

	}

	@Override
	public void reset() {
		rollIndex = 0;
		secondSum = 0;
		firstSum = 0;
		blockLength = 0;
	}

	public AdlerCheckSum(AdlerCheckSum c) {
		char_offset = c.char_offset;
		firstSum = c.firstSum;
		secondSum = c.secondSum;
		blockLength = c.blockLength;
		rollIndex = c.rollIndex;
		block = (c.block != null ? c.block.clone() : null);
		new_index = c.new_index;
		new_block = (c.new_block != null ? c.new_block.clone() : null);
	}

	public AdlerCheckSum(int offset) {
		char_offset = offset;
		firstSum = secondSum = rollIndex = blockLength = 0;
	}

	public AdlerCheckSum() {
		this(0);
	}

}
