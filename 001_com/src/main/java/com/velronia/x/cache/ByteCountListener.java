package com.velronia.x.cache;

public interface ByteCountListener {

	public void onBytes(long n);

}
