package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * A file backed map that is read in order like a queue, keeping track of the
 * path of its first entry.
 */
public class FileQueue<K, V> extends FileBackedMap<K, V> {

	public FileQueue(File dir) {
		super(dir);
	}
	
	public V readFirst() throws IOException {
		return super.readEntry(null, true);
	}
	
	/**
	 * Removes and gets the first value from the file map; the position is left before the next entry with
	 * the same key, so that {@link #readFirst()} reads it.
	 * @return the value that was read
	 * @throws IOException 
	 */
	public V poll() throws IOException {
		if( lastPath == null )
			return null;
		
		String path = lastPath;
		lastPath = null;
		File keyFile = new File( keyDir, path );
		if( ! keyFile.exists() )
			return null;
		File valFile = new File(valueDir, path);
    	V val = (V) readObject(valFile);
    	keyFile.delete();
    	valFile.delete();
    	
		// shifts every following entry one position down
		do {
			path = offsetName(path, 1);
			keyFile = new File(keyDir, path);
			if( ! keyFile.exists() )
				break;
			if( lastPath == null ) {
				 K keyTest = (K) readObject(keyFile);
				 if( keyTest.equals(lastKey) ) {
					lastPath = offsetName(path, -2 );
				 }
			}
			keyFile.renameTo( new File( keyDir, offsetName(path , -1 ) ) );
			new File( valueDir, path ).renameTo( new File( valueDir, offsetName(path , -1 ) ) );
    	} while( true );
		
    	return val;
	}
	
	@Override
	public V put(K key, V val) throws IOException {
		super.putEntry(key, val, false);
		return null;
	}
	
	@Override
	public V get(K key) throws IOException {
		return super.readEntry(key, false);
	}
	
	@Override
	public V remove(K key) throws IOException {
		super.removeEntry(key, false );
		return null;
	}
	
	public V firstValue() throws IOException {
		if( lastPath == null  )
			return null;
		return (V) readObject(new File(valueDir, lastPath));
	}
	
	public K firstKey() throws IOException {
		if( lastPath == null )
			return null;		
		return (K) readObject( new File(keyDir, lastPath));
	}	
	
}
