package com.velronia.x.cache;

/**
<p>
Specifies the behavior of a single cache entry
</p>
*/
public interface CacheEntry {

	public String getPath();
	public boolean isComplete();
	public String getMimeType();
	public boolean isCompressed();
	
	public void flush();
	public void reset();
	public String getKey();
	public void start3();
	
	public String getFileName();
	public int getSize();

}
