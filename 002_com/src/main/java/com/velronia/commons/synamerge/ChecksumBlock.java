package com.velronia.commons.synamerge;

import com.velronia.commons.util.HashUtil;

import java.io.Serializable;

import unnamed.Messages;

/**
 * Holds the two hashes computed for a block -- adler and md5
 *
 */
public class ChecksumBlock implements Serializable{

	/** md5 checksum in binary format */
	byte md5Checksum[];
	/** Adler cheksum in int format*/
	int adlerChecksum = 0;

	public void setAdlerChecksum(int a) {
		adlerChecksum = a;
	}

	public byte[] getMd5Checksum() {
		return md5Checksum;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.decode(""));
		sb.append(adlerChecksum);
		sb.append(Messages.decode(""));
		sb.append(HashUtil.toHex(md5Checksum));

		return sb.toString();
	}

	public ChecksumBlock(){
		md5Checksum = new byte[16];
	}

	public String getMd5ChecksumAsString() {
		return HashUtil.toHex(md5Checksum);
	}

	// Set md5 checksum for this structure. The values are binary values, and NOT the hex
	// values.
	void setMd5Checksum(byte mds[]){
		System.arraycopy(mds, 0, md5Checksum, 0, 16);
	}

	public int getAdlerChecsum() {
		return adlerChecksum;
	}
}
