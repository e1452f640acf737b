package com.velronia.commons.util.collection;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * A class to store arbitrary key/value pairs in files, using a specific
 * directory as a base. Keys and values are kept in two directory trees with
 * identical structure; the path of an entry is derived from the hash code of
 * its key.
 * <P>
 * Only clear() and destroy() are synchronized; use SynchronizedFileMap to
 * access this class from multiple threads.
 * </P>
 * This class stores Serializable Objects as Key,Value pairs in files.
 */
public class FileBackedMap<K, V> {
	/**
	 * Creates a new map.
	 * 
	 * @param storageDir
	 *            Directory to hold data files; this directory will be created
	 *            if necessary and can be safely reused.
	 */
	public FileBackedMap(File storageDir) {
		baseDir = storageDir;

		initialized = false;
		ensureInitialized();
	}

	/**
	 * Returns the value stored for the key, or null if not found.
	 */
	public V get(K key) throws IOException {
		return readEntry(key, false);
	}

	public V remove(K key) throws IOException {
		return removeEntry(key, true);
	}

	/**
	 * Returns true if a value is stored for the key.
	 */
	public boolean containsKey(K key) throws IOException {
		if (get(key) == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores the value for the key and returns the previous value, if any.
	 */
	public V put(K key, V value) throws IOException {
		return putEntry(key, value, true);
	}

	/**
	 * Removes the entry for the key and returns its value, or null if not found.
	 */
	public V getRecent(K key) throws IOException {
		return removeEntry(key, true);
	}

	/**
	 * Returns a Enumeration of keys.
	 * 
	 * @see java.util.Hashtable#keys
	 */
	public Enumeration<K> keys() {
		return new FileEnumerator<K>(this, MODE_KEEP);
	}

	/**
	 * Returns a Enumeration of values.
	 * 
	 * @see java.util.Hashtable#elements
	 */
	public Enumeration<V> values() {
		return new FileEnumerator<V>(this, ENUM_VALUES);
	}

	/**
	 * Determines if this map is empty or not.
	 * 
	 * @return true if they are none, false if there are some.
	 */
	public boolean isEmpty() {
		if (!initialized)
			return true;

		if (keys().hasMoreElements())
			return false;
		else
			return true;
	}

	/**
	 * Counts the stored entries. <b>Warning:</b> This can be a long and
	 * expensive operation if the number of keys are very high.
	 * 
	 * @return The number of stored entries.
	 */
	public int size() {
		if (!initialized) {
			return 0;
		}

		return (purgeDir(keyDir, MODE_COUNT));
	}

	/**
	 * Clear all key/value pairs; this method <b>does not</b> destroy the
	 * structure of the database on-disk.
	 */
	public synchronized void clear() {
		if (!initialized) {
			return;
		}

		purgeDir(keyDir, MODE_CLEAR);
		purgeDir(valueDir, MODE_CLEAR);
	}

	protected void ensureInitialized() {
		if (initialized)
			return;
		ensureDir(baseDir);
		keyDir = new File(baseDir, KEY_DIR_NAME);
		ensureDir(keyDir);
		valueDir = new File(baseDir, EMPTY_STRING);
		ensureDir(valueDir);
		initialized = true;
	}

	/**
	 * Deletes all stored files and directories, including the base directory.
	 */
	public synchronized void destroy() {
		if (!initialized) {
			return;
		}

		purgeDir(keyDir, MODE_DELETE_ALL);
		purgeDir(valueDir, MODE_DELETE_ALL);
		baseDir.delete();

		initialized = false;
	}

	/**
	 * 
	 * Used to test the database
	 */
	public static void main(String[] args) {

		FileBackedMap<String, File> map = new FileBackedMap<String, File>(new File(StringDecoder.decode("")));

		File testList = new File(StringDecoder.decode(""));
		File[] testFiles = testList.listFiles();

		try {

			for (int i = 0; i < testFiles.length; i++) {
				map.put(testFiles[i].getAbsolutePath(), testFiles[i]);
			} // for

			boolean allFound = true;

			for (int i = 0; i < testFiles.length; i++) {
				if (!map.get(testFiles[i].getAbsolutePath()).equals(testFiles[i])) {
					allFound = false;
					System.out.println(StringDecoder.decode(""));
				}
			} // for

			if (allFound) {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Now delete the test data
		FileUtil2.deleteFiles(StringDecoder.decode(""), EMPTY_STRING);
		map.destroy();
	}

	/**
	 * Looks up the value for a key.
	 * 
	 * @param key
	 *            Key to be found
	 * @param useLast
	 *            Continue after the last found entry, using its key
	 * @return null if not found
	 * @exception IOException
	 */
	protected V readEntry(K key, boolean useLast) throws IOException {
		ensureInitialized();
		Object foundKey = null;
		String basePath;
		if (!useLast) {
			basePath = toPath(key);
			if (ensureSubdirs(basePath, false)) {
				return null;
			}
		} else {
			if (lastPath == null) {
				return null;
			}
			basePath = offsetName(lastPath, 1);
			key = lastKey;
		}
		File keyFile;
		while (true) {
			keyFile = new File(keyDir, basePath);
			if (!keyFile.exists()) {
				lastPath = null;
				lastKey = null;
				return null;
			}
			foundKey = readObject(keyFile);
			if (key.equals(foundKey)) {
				lastPath = basePath;
				lastKey = key;
				return (V) readObject(new File(valueDir, basePath));
			}

			basePath = offsetName(basePath, 1);
		}
	}

	protected V removeEntry(K key, boolean returnRemoval) throws IOException {
		ensureInitialized();
		String fileName = toPath(key);
		if (ensureSubdirs(fileName, false)) {
			return null;
		}
		File file = null;
		Object removeValue = null;

		while (true) {
			file = new File(keyDir, fileName);
			if (!file.exists()) {
				return null;
			}
			if (!key.equals(readObject(file))) {
				fileName = offsetName(fileName, 1);
				continue;
			}

			// Get the value, and delete both the key and the value
			File valueFile = new File(valueDir, fileName);
			removeValue = readObject(valueFile);
			file.delete();
			valueFile.delete();

			// Move the following entries down by one slot
			String nextName = fileName;
			File nextFile;
			while (true) {
				nextName = offsetName(nextName, 1);
				nextFile = new File(keyDir, nextName);
				if (!nextFile.exists()) {
					break;
				}

				nextFile.renameTo(new File(keyDir, offsetName(nextName, -1)));
				new File(valueDir, nextName).renameTo(new File(valueDir, offsetName(nextName, -1)));
			}

			if (returnRemoval) {
				return (V) removeValue;
			}
			// Otherwise keep scanning from the same slot for further matches
		}
	}

	/**
	 * Stores a value for a key.
	 * 
	 * @param key
	 *            Key for this value
	 * @param value
	 *            Value to be added
	 * @param removeDuplicates
	 *            Should duplicate check be performed
	 * @exception IOException
	 * @see java.util.Hashtable#put(Object,Object)
	 */
	protected V putEntry(K key, V value, boolean removeDuplicates) throws IOException {
		ensureInitialized();
		if (value == null) {
			throw new NullPointerException();
		}

		String hashName = toPath(key);
		ensureSubdirs(hashName, true);

		Object oldValue = null;
		File keyFile;
		while (true) {
			keyFile = new File(keyDir, hashName);
			if (!keyFile.exists()) {
				break;
			}

			if (removeDuplicates && key.equals(readObject(keyFile))) {
				File valueFile = new File(valueDir, hashName);
				oldValue = readObject(valueFile);

				// Replace previous value
				writeObject(valueFile, value);
				lastPath = hashName;
				lastKey = key;
				return (V) oldValue;
			}

			hashName = offsetName(hashName, 1);
		}

		// Add the key and the value
		writeObject(keyFile, key);
		writeObject(new File(valueDir, hashName), value);
		lastPath = hashName;
		lastKey = key;
		return null;
	}

	// Ensure that key directory and value directory have identically structured
	// subdirectories
	private boolean ensureSubdirs(String path, boolean create) {
		for (int i = 2; i < 9; i += 3) {
			String mkdir = path.substring(0, i);
			File dir = new File(keyDir, mkdir);
			if (!dir.exists()) {
				if (create) {
					dir.mkdir();
					dir = new File(valueDir, mkdir);
					dir.mkdir();
				} else {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns origName with offset added to the number in its last part
	 */
	protected String offsetName(String origName, int offset) {
		int start = origName.lastIndexOf(File.separatorChar) + 1;
		int end = origName.length();
		int num = Integer.parseInt(origName.substring(start, end - 3));

		return (origName.substring(0, start) + (num + offset) + origName.substring(end - 3));
	}

	// Used to convert the given Object into its on-disk path
	protected String toPath(K key) {
		int code = key.hashCode();
		int hashMxed = ((code & 0x7fffffff) % HASH_MODULUS);

		String longId = KEY_FORMAT.format(hashMxed);
		StringBuffer fileName = new StringBuffer(DIR_DEPTH + 9);

		fileName.append(longId.substring(7)).append(File.separator);
		fileName.append(longId.substring(5, 7)).append(File.separator);
		fileName.append(longId.substring(3, 5)).append(File.separator);

		fileName.append(0).append(longId.substring(0, 3));
		return fileName.toString();
	}

	// Creates the directory if missing; returns true if it already existed
	private static boolean ensureDir(File dir) {
		if (!dir.exists()) {
			dir.mkdir();
			return false;
		}
		return true;
	}

	protected Object readObject(File file) throws IOException {
		ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
		try {
			return input.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(StringDecoder.decode(""));
		} finally {
			input.close();
		}
	}

	protected void writeObject(File file, Object object) throws IOException {
		ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
		output.writeObject(object);
		output.close();
	}

	private int purgeDir(File dir, int mode) {
		File[] walk = dir.listFiles();
		int count = 0;
		for (int i = 0, n = walk.length; i < n; i++) {
			if (walk[i].isDirectory()) {
				count += purgeDir(walk[i], mode);
			} else {
				if (mode != MODE_COUNT) {
					walk[i].delete();
				} else {
					count++;
				}
			}
		}

		if (mode == MODE_DELETE_ALL) {
			dir.delete();
		}

		return (count);
	}

	protected File valueDir, keyDir;
	protected File baseDir;
	private boolean initialized;

	protected String lastPath;
	protected K lastKey;

	private static final int HASH_MODULUS = 1000000001;
	private static final String EMPTY_STRING = "";
	private static final String KEY_DIR_NAME = "Key";
	private static final DecimalFormat KEY_FORMAT = new DecimalFormat(StringDecoder.decode(""));

	static final int DIR_DEPTH = 4;
	static final int MODE_DELETE_ALL = 1;
	static final int MODE_CLEAR = 0;
	static final int NOT_FOUND = -1;

	private static final int MODE_KEEP = 0;
	private static final int MODE_COUNT = 2;
	private static final int ENUM_VALUES = 1;

}
