package com.velronia.wefmanager.cache;

import com.velronia.common.util.FileUtil;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.OptionState;

import unnamed.StringDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CacheEntry2 implements Comparable<CacheEntry2> {
	private boolean archived;
	private boolean enabled;
	private boolean directory;
	private boolean hidden;
	private String name;
	private String key;
	private String path;
	private long size;
	private long lastChecked;
	private List<OptionState> items = new ArrayList<OptionState>();
	private String source;
	private long sourceTime = -1;

	private static final String EMPTY = "";

	public CacheEntry2() {
		enabled = false;
		directory = false;
	}

	public CacheEntry2(String name, String path, boolean enabled, boolean isDir,
			boolean hidden, boolean archived) {
		this.name = name;
		this.path = path;
		this.enabled = enabled;
		this.directory = isDir;
		this.hidden = hidden;
		this.archived = archived;
		this.size = System.currentTimeMillis();
	}

	public static String baseName(String name) {
		if ( name == null ) {
			return null;
		}
		int at = name.indexOf('$');
		if (at < 0) {
			return name;
		} else {
			return name.substring(0, at);
		}
	}

	public static String extension(String name) {
		if ( name == null ) {
			return null;
		}
		int at = name.indexOf('$');
		if (at < 0) {
			return EMPTY;
		} else {
			String ext = name.substring(at + 1);
			// Drop a leading separator character
			if (ext.startsWith(EMPTY) || ext.startsWith(StringDecoder.decode(""))) {
				ext = ext.substring(1);
			}
			return ext;
		}
	}

	// source + '|' + source time + '|' + last checked
	public void parse(String defn) {
		if (defn == null || defn.trim().isEmpty()) {
			source = null;
			sourceTime = -1;
			lastChecked = 0;
		} else {
			Tokenizer lexer = new Tokenizer(defn, '|', false);
			if (lexer.size() == 3) {
				source = lexer.tokenAt(0);
				sourceTime = FileUtil.parseLong(lexer.tokenAt(1), -1);
				lastChecked = FileUtil.parseLong(lexer.tokenAt(2), 0);
				if ( lastChecked == -1 ) {
					lastChecked = 0;
				}
			} else {
				LoggingFW.log(30000, this,
						StringDecoder.decode(""));
				source = null;
				sourceTime = -1;
				lastChecked = 0;
			}
		}
	}

	public String relativePath(File file) {
		return file.getAbsolutePath().substring(path.length());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getPath() {
		return path;
	}

	public String getEncodedKey() {
		String enc = getKeyOrName();
		try {
			enc = URLEncoder.encode(enc, EMPTY);
		} catch (UnsupportedEncodingException e) {
			// Fall back to the unencoded value
		}
		return enc;
	}

	public boolean isArchived() {
		return archived;
	}

	public int getFlags() {
		int flags = 0;
		if (enabled) {
			flags |= 0x1;
		}
		if ( directory ) {
			// Directories carry all of these capability bits
			flags |= 0x10;

			flags |= 4;
			flags |= 0x20;
			flags |= 0x08;
			flags |= 0x02;

			flags |= 0x40;
		}

		return flags;
	}

	@Override
	public int compareTo(CacheEntry2 o) {
		if (o == null) {
			return 0;
		}
		return name.compareToIgnoreCase(o.name);
	}

	public String describe(boolean line1) {
		if (line1) {
			if ( source==null || source.isEmpty() ) {
				return StringDecoder.decode("");
			} else {
				if (sourceTime == -1) {
					return StringDecoder.decode("") + source;
				} else {
					return StringDecoder.decode("") + FileUtil.formatSize(sourceTime)
							+ EMPTY + source;
				}
			}
		} else {
			if ( source==null || source.isEmpty() ) {
				return StringDecoder.decode("");
			}
			if (sourceTime == -1) {
				return StringDecoder.decode("") + source;
			} else {
				if ( isExpired() ) {
					return StringDecoder.decode("") + FileUtil.formatSize(sourceTime)
							+ EMPTY + source + StringDecoder.decode("");
				} else {
					return FileUtil.formatSize(sourceTime)
							+ EMPTY + source;
				}
			}
		}
	}

	public boolean isDirectory() {
		return directory;
	}

	public int getIndexSlot() {
		return AccountManager.getIndex().lookup(key);
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExpired() {
		if (LicenseLimits.getInstance().getLevel() < 3) {
			return false;
		}
		if (source==null || source.isEmpty() ) {
			return false;
		}
		long date = FileUtil.lastModifiedOf(source);
		if ( date <= 0 ) {
			return false;
		}
		if (this.sourceTime > date) {
			return true;
		} else {
			return false;
		}
	}

	public long getSize() {
		return size;
	}

	public void refresh(boolean async) {
		if (source==null || source.isEmpty() ) {
			return;
		}
		if (FileUtil.lastModifiedOf(source) == -1) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + source + StringDecoder.decode(""));
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + key
					+ StringDecoder.decode("") + source);
			return;
		}

		if (lastChecked == -1) {
			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			return;
		}

		lastChecked = -1; // Mark as loading so no one else attempts to load this
		Runnable task = new Runnable() {
			@Override
			public void run() {
				load();
			}
		};
		if (async) {
			Thread t = new Thread(task);
			t.start();
		} else {
			task.run();
		}
	}

	private void load() {
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + key + StringDecoder.decode("")
				+ sourceTime);
		long start = System.currentTimeMillis();
		File file = new File(path);
		if (file.exists()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			sourceTime = FileUtil.sizeOf(file);
			lastChecked = System.currentTimeMillis();
		}
		long end = System.currentTimeMillis();
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("")
				+ FileUtil.formatDuration(end - start) + StringDecoder.decode("") + sourceTime);
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public List<OptionState> getItems() {
		return items;
	}

	public long getSourceTime() {
		return sourceTime;
	}

	public String getSource() {
		return source;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setLastChecked(long lastChecked) {
		this.lastChecked = lastChecked;
	}

	public void setSourceTime(long sourceTime) {
		this.sourceTime = sourceTime;
	}

	public String getKeyOrName() {
		if ( key==null ) {
			this.key = name;
			return name;
		} else {
			return key;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof CacheEntry2) {
			return getKeyOrName().equals(((CacheEntry2) other).getKeyOrName());
		} else {
			return false;
		}
	}

	public long getLastChecked() {
		return lastChecked;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVersionKey() {
		if ( source==null || source.isEmpty() ) {
			return EMPTY;
		}
		long checked = this.lastChecked;
		if ( checked == -1 ) {
			checked = 0;
		}
		return source + StringDecoder.decode("") + sourceTime + StringDecoder.decode("") + checked;
	}

	public boolean hasSource() {
		if ( source==null || source.isEmpty() ) {
			return false;
		}

		if (FileUtil.lastModifiedOf(source) > 0) {
			return true;
		} else {
			return false;
		}
	}
}
