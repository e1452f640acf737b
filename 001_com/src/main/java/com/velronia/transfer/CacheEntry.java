package com.velronia.transfer;

import com.velronia.commons.util.FileUtil2;
import com.velronia.delta.DeltaCodec;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CacheEntry {

	// Member Fields
	public static final byte MODE_ONE = 1; /* index/stamp or key/name, then size, date and path */
	public static final byte MODE_TWO = 2; /* key/name/path tokens */

	File file;
	ChunkedFileReader reader;
	byte[] header;
	byte[] data;
	long position;
	byte formatVersion; /* MODE_ONE/MODE_TWO */
	byte chunks[][];
	long chunkIndex = -1;

	String key;
	String name;
	String path;
	long expires;
	long sizeLimit;

	int index;
	long stamp;
	int revision;
	
	long createdTime;
	long lastModified;
	long size;
	
	private static final String EMPTY = "";

	public byte[] getChunk(long index) throws IOException {
		if(chunkIndex < index) {
			data = reader.readNextChunk(); // Read next chunk from the file
			data = new StreamCodec().decodeBytes(data); // Decode the chunk
			++chunkIndex;
		}
		return data;
	}
	public CacheEntry(BufferedInputStream input, int cmd) throws VelroniaException, IOException {

	    // Commands 2 and 4 use the first format, command 3 the second
        switch(cmd) {
        case 2:
        case 4: formatVersion = MODE_ONE; break;
        case 3: formatVersion = MODE_TWO; break;
        default: throw new VelroniaException(StringDecoder.decode("")); // $NON-NLS-1$
        }
        
        createdTime = System.currentTimeMillis();
        
		if(formatVersion == MODE_ONE) {
			if(cmd == 2) {
				// Index and stamp are sent directly
				index = new DeltaCodec().readInt(input);
				stamp = new DeltaCodec().readLong64(input);
			} else {
				// Extract out the chunk description
		        int chunkLength = new DeltaCodec().readInt(input);
		        if(chunkLength < 0 || chunkLength > 1000000) {
			        throw new VelroniaException(StringDecoder.decode("") + chunkLength); // $NON-NLS-1$
		        }
		        
		        byte[] fileDescriptor = new byte[chunkLength];
		        input.read(fileDescriptor); // Read in the descriptor
                fileDescriptor = new StreamCodec().encodeBytes(fileDescriptor);
                
    	        Tokenizer tk = new Tokenizer(new String(fileDescriptor,StandardCharsets.UTF_8),EMPTY);
                if(tk.countTokens()<2)
                    throw new VelroniaException(StringDecoder.decode("") + tk.countTokens() ); // $NON-NLS-1$
                
                key = tk.getToken(0);
                name = tk.getToken(1);
            }
            
            // Obtain size and date
	        size = new DeltaCodec().readLong64(input);
	        lastModified = new DeltaCodec().readLong64(input);
	        
	        // Read path/chunk length
	        int chunkLength = new DeltaCodec().readInt(input);
	        if(chunkLength < 0 || chunkLength > 1000000 ) {
		        throw new VelroniaException(StringDecoder.decode("") + chunkLength); // $NON-NLS-1$
	        }
	        
	        byte[] pathBytes = new byte[chunkLength];
	        input.read(pathBytes);
	        pathBytes = new StreamCodec().encodeBytes(pathBytes);
	        path = new String(pathBytes,StandardCharsets.UTF_8);
	        
			return;
		}

        // Extract out the chunk description
        int chunkLength = new DeltaCodec().readInt(input);
        if(chunkLength < 0 || chunkLength > 1000000) { // For mode two. Still check that the chunk length is always less than 1MB
	        throw new VelroniaException(StringDecoder.decode("") + chunkLength); // $NON-NLS-1$
        }
        
        byte[] fileDescriptor = new byte[chunkLength];
        input.read(fileDescriptor); // Read in the descriptor
        fileDescriptor = new StreamCodec().encodeBytes(fileDescriptor);
        
        // Tokenize
        Tokenizer tk = new Tokenizer(new String(fileDescriptor,StandardCharsets.UTF_8), EMPTY);
        if(tk.countTokens()>=3) { // For mode two. Must have at least 3 parameters
	        key = tk.getToken(0);
	        name = tk.getToken(1);
	        path = tk.getToken(2);
        } else {
	        throw new VelroniaException(StringDecoder.decode("") + tk.countTokens()); // $NON-NLS-1$
        }
	    return;
	}
	
	/**********************************************************************
	 * Looks up the cached file. If its length matches the expected size,
	 * its last-modified time is set to the stored date.
	 **********************************************************************/
	public void verify( ) {

		File cacheFile;
		cacheFile = null;
		if(key != null && name != null ) {
			// Key and name are known
			cacheFile = FileCache.getInstance().buildFile(key, name, path);
		} else {
			// Fall back to index and stamp
			cacheFile = FileCache.getInstance().createFile(index, stamp, path);
		}
		
		if(cacheFile == null) {
			return;
		}
		
		// The file exists. Check length and timestamp
		long actualLength = cacheFile.length();
		if(actualLength != size) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + cacheFile.getAbsolutePath() + StringDecoder.decode("") + FileUtil2.formatSize(size) + StringDecoder.decode("") + FileUtil2.formatSize(actualLength));
			return;
		} 

		// The current size matches the size of file. Update the timestamp
		F_2_placeholder_removed:
		cacheFile.setLastModified(lastModified);
		
	}
	/**********************************************************************
	 * Opens the given file for chunked reading.
	 **********************************************************************
	 */
	public void open( File file) {
		this.file = file;
		try {
			reader = new ChunkedFileReader(file);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath() ); // $NON-NLS-1$
		}
	}

	public CacheEntry() {}

	/**********************************************************************
	 * Writes the first chunk to the cached file.
	 **********************************************************************
	 */
	public void save( ) {

		File cacheFile;
		cacheFile = null;
		if(key != null && name != null ) {
			// Key and name are known
			cacheFile = FileCache.getInstance().buildFile(key, name, path);
		} else {
			// Fall back to index and stamp
			cacheFile = FileCache.getInstance().createFile(index, stamp, path);
		}
		
		if(cacheFile == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + index + StringDecoder.decode("") + stamp + StringDecoder.decode("") ); // $NON-NLS-1$  $NON-NLS-2$  $NON-NLS-3$ 
			return;
		}
		
		if(FileUtil2.writeFile(cacheFile, chunks[0], true) == false) { // The chunk index of zero is to be written to disk
			LoggingFW.log(40000, this, StringDecoder.decode("") + cacheFile); // $NON-NLS-1$
			return;
		}
		
		if(!LoggingFW.isEnabled("")) {
			return;
		}
		LoggingFW.log(10000, "", StringDecoder.decode("") + cacheFile ); // $NON-NLS-1$
		
	
	}
}
