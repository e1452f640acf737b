/*
 * Holds one note record: an author path, a note path, creation and modification times, an enabled
 * flag and a dirty flag. The record is moved to and from an XML file through XmlConfigDocument.
 * load parses the file with readConfigFile and fills the fields from named nodes. writeXml builds
 * a fresh DOM with one element per field and saves it with saveDocument. CommentService creates,
 * loads and saves these objects.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Specifies the settings for a sync run, loaded from and written to an XML file.
 */
public class FileUploadBase extends XmlConfigDocument {

	/** Start time (in milliseconds since epoch) */
	private long startTime;
	
	/** End time (in milliseconds since epoch) */
	private long endTime;
	
	/** The source path */
	private String sourcePath;
	
	/** The target path, i.e. destination path */
	private String targetPath;
	
	/**
	 * Not written by writeXml, so it exists only in memory; load always sets it to true.
	 */
	private boolean dirty;
	
	/** true if the sync is enabled; false if it is not */
	private boolean enabled;

	/**
	 * Constructs an object of this class with the sync enabled
	 */
	public FileUploadBase() {
		// Both times are taken at construction, so a note that was never loaded has matching
		// creation and modification stamps, apart from the gap between the two clock reads.
		dirty = false;
		startTime = System.currentTimeMillis();
		endTime = System.currentTimeMillis();
		enabled = true;
	}

	public boolean load(File file) {

		// A missing file returns false without logging; a file that fails to parse is logged at
		// level 40000 with its path.
		if (file.exists() == false)
			return false;

		if (readConfigFile(file) == false) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+file.getAbsolutePath());
			return false;
		}

		// Missing nodes fall back to defaults: both times become 0, and enabled is true only when
		// the read value, or its default, equals one fixed string.
		sourcePath = getEmbeddedNodeValue(unnamed.StringDecoder.decode(""));
		targetPath = getEmbeddedNodeValue(unnamed.StringDecoder.decode(""));
		startTime = getEmbeddedNodeValueLong("", 0);
		endTime = getEmbeddedNodeValueLong(unnamed.StringDecoder.decode(""), 0);
		enabled = getEmbeddedNodeValue(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")).equals(unnamed.StringDecoder.decode(""));
		
		// A freshly loaded note is marked dirty, just as CommentService.addNote marks a note it
		// edits.
		setDirty(true);

		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setCreatedOn(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Author and note are stored in the sourcePath and targetPath fields; CommentService.addNote
	 * stores its sourcePath as the author and its targetPath as the note.
	 */
	public String getAuthor() {
		return sourcePath;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLastModifiedOn(long endTime) {
		this.endTime = endTime;
	}

	public void setAuthor(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public long getCreatedOn() {
		return startTime;
	}

	/**
	 * @return the dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	public long getLastModifiedOn() {
		return endTime;
	}

	public void writeXml(File f) {
		// Replaces any document kept from load, so only the fields below end up in the file.
		document = createNewDocument();

		Element xRoot = document.createElement(unnamed.StringDecoder.decode(""));
		document.appendChild(xRoot);

		Element xData1 = document.createElement(unnamed.StringDecoder.decode(""));
		// The paths go into CDATA sections, so characters such as < or & in them are kept without
		// escaping.
		xData1.appendChild(document.createCDATASection(sourcePath));
		xRoot.appendChild(extraPadding(2));
		xRoot.appendChild(xData1);

		Element xData2 = document.createElement(unnamed.StringDecoder.decode(""));
		xData2.appendChild(document.createCDATASection(targetPath));
		xRoot.appendChild(extraPadding(2));
		xRoot.appendChild(xData2);

		Element xData = document.createElement("");
		// The times and the flag are written as plain text, for example 1234 or true, which load
		// parses back.
		xData.appendChild(document.createTextNode(startTime + ""));
		xRoot.appendChild(extraPadding(2));
		xRoot.appendChild(xData);

		Element xData3 = document.createElement(unnamed.StringDecoder.decode(""));
		xData3.appendChild(document.createTextNode(enabled + ""));
		xRoot.appendChild(extraPadding(2));
		xRoot.appendChild(xData3);

		Element xData4 = document.createElement(unnamed.StringDecoder.decode(""));
		xData4.appendChild(document.createTextNode(endTime + ""));
		xRoot.appendChild(extraPadding(2));
		xRoot.appendChild(xData4);

		// xData4 is already a child, and DOM appendChild moves an existing child rather than
		// copying it, so the node ends up last, after this padding node, and appears only once.
		xRoot.appendChild(extraPadding(2));
		xRoot.appendChild(xData4);

		xRoot.appendChild(extraPadding(0));
		// saveDocument writes the document built above to the file's absolute path.
		saveDocument(f.getAbsolutePath());

	}

	/**
	 * @return the targetPath
	 */
	public String getNote() {
		return targetPath;
	}

	public void setNote(String path) {
		this.targetPath = path;
	}
}
