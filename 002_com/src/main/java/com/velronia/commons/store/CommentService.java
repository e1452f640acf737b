package com.velronia.commons.store;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the notes and upload comments of files, one small file per noted file in a folder of the
 * data folder, named after the noted file's path.
 */
public class CommentService {

	private static final String NOTES_FOLDER = "notes";
	private static CommentService instance = null;

	public static synchronized CommentService getInstance() {
		if (instance == null) {
			instance = new CommentService();
		}
		return instance;
	}

	private CommentService() {
	}

	private static File noteFile(File dataFolder, File file) {
		return new File(new File(dataFolder, NOTES_FOLDER), Integer.toHexString(file.getAbsolutePath().hashCode()) + ".note");
	}

	/**
	 * @return the note of the file, or null when it has none
	 */
	public synchronized FileUploadBase loadNote(File dataFolder, File file) {
		File store = noteFile(dataFolder, file);
		if (!store.exists()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(store)) {
			p.load(in);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return null;
		}
		if (!file.getAbsolutePath().equals(p.getProperty("path"))) {
			return null;
		}
		FileUploadBase note = new FileUploadBase();
		note.setAuthor(p.getProperty("author"));
		note.setNote(p.getProperty("note"));
		note.setCreatedOn(Long.parseLong(p.getProperty("createdOn", "0")));
		note.setLastModifiedOn(Long.parseLong(p.getProperty("lastModifiedOn", "0")));
		return note;
	}

	/**
	 * Sets the note of the file, replacing an earlier one.
	 */
	public synchronized void addNote(File dataFolder, File file, String note, String author) {
		FileUploadBase old = loadNote(dataFolder, file);
		long now = System.currentTimeMillis();
		Properties p = new Properties();
		p.setProperty("path", file.getAbsolutePath());
		p.setProperty("author", author == null ? "" : author);
		p.setProperty("note", note == null ? "" : note);
		p.setProperty("createdOn", String.valueOf(old == null ? now : old.getCreatedOn()));
		p.setProperty("lastModifiedOn", String.valueOf(now));
		File store = noteFile(dataFolder, file);
		store.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(store)) {
			p.store(out, null);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Adds the comment sent with an uploaded file to its note.
	 */
	public synchronized void addComment(File dataFolder, File file, String comment, String author) {
		FileUploadBase old = loadNote(dataFolder, file);
		String text = old == null || old.getNote() == null || old.getNote().length() == 0 ? comment : old.getNote() + "\n" + comment;
		addNote(dataFolder, file, text, author);
	}
}
