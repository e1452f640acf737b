/*
 * Keeps one small XML note for each source file, stored in a directory under a name derived from
 * that file's absolute path. addNote either deletes the note file or loads, updates and rewrites
 * it through FileUploadBase. loadNote reads a note back and returns null when the file is absent
 * or fails to load. A single lazily created instance holds a default directory, which
 * loadFromDirectory uses and which save uses when no directory is passed.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.HashUtil;

import java.io.File;

import unnamed.StringDecoder;

/**Responsible for creating and managing cache files*/
public class CommentService {

	private static CommentService instance = null;
	private File directory;

	public void setDirectory(File value) {
		directory = value;
	}

	/**
	 * Returns the cache file for the given source file inside the given
	 * directory. The name is built from a digest of the source path, the hash
	 * code of the source path and the source file name.
	 * 
	 * @param directory
	 * @param sourceFile
	 * @return
	 */
	private File cacheFileFor(File directory, File sourceFile) {

		// The name joins the hex form of HashUtil.digestText of the absolute path, that path's
		// hashCode and the bare file name, so two files with the same name in different folders
		// get different note files.
		String checkSumPart = new StringBuilder(String.valueOf(HashUtil
				.toHex(HashUtil.digestText(sourceFile.getAbsolutePath()))))
				.append("")
				.append(sourceFile.getAbsolutePath().hashCode()).append("")
				.append(sourceFile.getName()).toString();
		
		return new File(directory, new StringBuilder(String.valueOf(checkSumPart)).append(StringDecoder.decode("")).toString());
	}

	public void addNote(File directory, File sourceFile, String targetPath, String sourcePath) {

		// delete the cache file when no target path is given
		if (targetPath == null || FileUtil2.toFile(targetPath, false).length() == 0) {
			// A null target, or one whose FileUtil2.toFile result has length 0, removes the note
			// instead of saving it; the result of delete is not checked.
			File cacheFile = cacheFileFor(directory, sourceFile);
			cacheFile.delete();
			return;
		}

		// see if this exists already...

		FileUploadBase settings;
		// An existing note is reused so that fields not set below keep their stored values, such
		// as the times and the enabled flag; otherwise the note starts from a fresh
		// FileUploadBase.
		if ((settings = loadNote(directory, sourceFile)) == null) {
			settings = new FileUploadBase();
		}
		settings.setDirty(true);
		settings.setAuthor(sourcePath);
		settings.setNote(targetPath);
		save(directory, sourceFile, settings);
	}

	private CommentService() {
	}

	public FileUploadBase loadNote(File directory, File sourceFile) {

		File cacheFile = cacheFileFor(directory, sourceFile);
		if (!cacheFile.exists()) {
			return null;
		}

		FileUploadBase settings = new FileUploadBase();
		if (settings.load(cacheFile)) {
			return settings;
		}
		return null;
	}

	public FileUploadBase loadFromDirectory(File sourceFolder) {
		return loadNote(directory, sourceFolder);
	}

	/**
	 * Creates the single instance on first call; its directory stays null until setDirectory is
	 * called.
	 */
	public static CommentService getInstance() {
		if (instance == null) {
			instance = new CommentService();
		}
		return instance;
	}

	/** Writes out the sync settings object to file */
	public void save(File directory, File sourceFile, FileUploadBase settings) {
		File cacheFile;
		// A null directory falls back to the one given to setDirectory.
		if (directory == null) {
			cacheFile = cacheFileFor(this.directory, sourceFile);
		} else {
			cacheFile = cacheFileFor(directory, sourceFile);
		}
		settings.writeXml(cacheFile);
	}

}
