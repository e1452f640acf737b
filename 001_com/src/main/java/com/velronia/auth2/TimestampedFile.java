package com.velronia.auth2;


import com.velronia.commons.util.FileUtil2;
import java.io.File;

import unnamed.StringDecoder;

/**
 * Returns a file with a timestamp.
 *
 */
public class TimestampedFile extends FileFactory {

    /**
     * Returns a file named after the current time
     */
	@Override
	public File createFile() {
        return new File(StringDecoder.decode(""), FileUtil2.formatTimestamp(System.currentTimeMillis()) + StringDecoder.decode(""));
	}
}
