/*
 * Computes a rolling checksum over a byte block. append(byte[],int,int) copies the block and
 * builds two sums: s1 adds up the bytes and s2 adds up the running values of s1, with every byte
 * shifted by charOffset. append(byte) then slides the window by one byte, dropping the byte at
 * position and storing the new one in its slot, so the sums follow the last windowSize bytes
 * without a rescan. size() packs both sums into one int, and equals compares the two sums.
 */
package com.velronia.delta;

public class Checksum implements ByteSequence, Cloneable, java.io.Serializable
{
	protected int s2; 
	protected int s1;
	protected int windowSize;
	protected int charOffset; 
	protected int position;
	protected byte[] block;
	protected int reserved;
	protected byte[] window;
	
	// copy constructor
	public Checksum(Checksum anItem) {
		charOffset = anItem.charOffset;
		s1 = anItem.s1;
		s2 = anItem.s2;
		windowSize = anItem.windowSize;
		position = anItem.position;
		block = anItem.block!=null?(byte[])anItem.block.clone():null;
		reserved = anItem.reserved;
		window = anItem.window!=null?(byte[])anItem.window.clone():null;
	}

	@Override
	public void append(byte aByte) {
		// The outgoing byte was counted once in each of the windowSize running sums that make up
		// s2, so windowSize times its value comes off s2.
		s1 = s1 - (block[position] + charOffset);
		s2 = s2 - (windowSize * (block[position] + charOffset));
		s1 = s1 + (aByte + charOffset);
		s2 = s2 + (s1);

		block[position] = aByte;
		position++;
		if (position==windowSize)
			position = 0;
	}

	@Override
	public void reset() {
		// Drops the byte at position without adding one, so the window shrinks by one byte.
		s1 = s1 - (block[position%block.length] + charOffset);
		s2 = s2 - (windowSize * (block[position%block.length] + charOffset));
		position++;
		windowSize--;
	}
	
	@Override
	public void clear() {
		position = 0;
		s2 = 0;
		s1 = 0;
		windowSize = 0;
	}

	@Override
	public void append(byte[] aChunk, int anOffset, int aLen) {
		block =  new byte[aLen];
		System.arraycopy(aChunk, anOffset, block, 0, aLen);

		// reset
		clear();

		windowSize = block.length;

		// calculate based on the entire block
		int i = 0;
		// continue as long as more than 4 bytes are left to work with
		while (i < block.length - 4) {
			// Each pass adds four bytes at once: s2 gains 4·s1, plus the bytes weighted 4,3,2,1,
			// plus 10·charOffset. This matches four single-byte steps, e.g. with charOffset 0, s1
			// 0 and bytes 1,2,3,4, s2 becomes 4+6+6+4 = 20 and s1 becomes 10.
			s2 += 	(4 * (s1 + block[i])) 
					+ (3 * block[i + 1]) 
					+ (2 * block[i + 2]) 
					+ block[i + 3]
					+ (charOffset * 10);
			s1 += block[i] 
					+ block[i + 1] 
					+ block[i + 2] 
					+ block[i + 3]
					+ (charOffset * 4);
			i += 4;
		}

		// finish off the remaining bytes, at most 4 in count
		for (i=i; i<block.length; i++)
		{
			s1 += block[i] + charOffset;
			s2 += s1;
		}
	}

	@Override
	public Object clone() {
		try {
			Checksum copy = (Checksum) super.clone();
			copy.block = block!=null?(byte[])block.clone():null;
			copy.window = window!=null?(byte[])window.clone():null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error();
		}
	}
	
	public Checksum(int anOffset) {
		charOffset = anOffset;
		s2 = 0;
		s1 = 0;
		position = 0;
	}

	public Checksum() {
		this(0);
	}
	
	@Override
	public int size()
	{
		// s1's low 16 bits fill the low half and s2 is shifted into the high half, so any bits of
		// s2 above 16 are lost. For example, s1 10 and s2 20 give 20·65536+10 = 1310730.
		return (( (s1 & 0xffff)  | (s2 << 16)));
	}

	@Override
	public boolean equals(Object o)
	{
		if ((((Checksum) o).s1 == s1) && (((Checksum) o).s2 == s2))
		{
			return true;
		}
		return false;
	}
}
