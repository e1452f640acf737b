/*
 * A match listener that writes one UTF-8 line per found file and ends each line with CRLF. Each
 * line holds the file's path, then a decoded prefix, the formatted size, a separator and the
 * formatted modification time. The path is relative to the given base when one is set and absolute
 * otherwise. The holder argument is not stored.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileMatchListener;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import unnamed.StringDecoder;

class FileListWriter implements FileMatchListener {
	
	private final OutputStream stream;
	private final Path path;
	
	FileListWriter (UserHolder holder, Path path, OutputStream stream) {
		this.path = path;
		this.stream = stream;
	}

	@Override
	public boolean matchingFileFound(File f) {

		StringBuffer s = new StringBuffer();
		final String sep = StringDecoder.decode("");
		
		s.append(StringDecoder.decode(""));
		s.append(FileUtil2.formatSize(f.length()));
		s.append(sep);
		s.append(FileUtil2.formatTimestamp(f.lastModified()));

		String theLine;
		if (path == null) {
			theLine = f.getAbsolutePath()+s.toString()+"\r\n";
		} else {
			// A base of /data and a file /data/x/a.txt give x/a.txt; both paths must be of the
			// same kind, absolute or relative, for relativize to work.
			theLine = path.relativize(f.toPath()).toString()+s.toString()+"\r\n";
		}
		
		try {
			stream.write(theLine.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return false;
		}
		return false;
	}
}
