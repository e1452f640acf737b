/*
 * Keeps a list of SessionToken records tied to one identifier, reads them from an XML file when
 * constructed and writes the whole list back when store is called. getConfigFile turns the
 * identifier into a timestamp and uses it to name that file, so load and store for the same
 * identifier reach the same path. setToken checks and appends records, and findHolderByIdentifier
 * returns the record whose token equals the store's own identifier. loadHolders and store both
 * synchronize on the static MUTEX, so file access is serialized across every instance.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class DfdHolderStore extends XmlConfigDocument {

	/**
	 * Records in insertion order: those read from the file come first, then those added by
	 * setToken.
	 */
	private List<SessionToken> holders;
	/**
	 * Has two roles: getConfigFile parses it into the timestamp that names the file, and
	 * findHolderByIdentifier matches it against each record's token.
	 */
	private String identifier;

	private static final String EMPTY_VALUE = "";
	private static final String FILE_NAME_TAG = "fileName";
	private static final String FILE_PATH_TAG = "filePath";
	private static final String HOLDER_TAG = "dfdHolder";
	private static final String HOLDERS_TAG = "dfdHolders";
	private static final String IDENTIFIER_TAG = "Identifier";
	private static String MUTEX                         = "mutex";
	private static final String SHARED_FOLDER_TAG = "sharedFolderName";

	private static final String USER_NAME_TAG = "userName";

	public DfdHolderStore() {
		// Create a new one using the current timestamp
		holders = new ArrayList<SessionToken>();
		// The identifier is newly made here, so loadHolders finds records only if a file already
		// exists under the name it maps to; otherwise the list stays empty.
		identifier = generateIdentifier();

		/*
		 * Load from XML file
		 */
		loadHolders();
	}

	public DfdHolderStore(final String identifier) {
		holders = new ArrayList<SessionToken>();
		// The caller's identifier selects which file loadHolders reads and which record
		// findHolderByIdentifier returns.
		this.identifier = identifier;

		/*
		 * Load from XML file
		 */
		loadHolders();
	}

	/**
	 * A DFD holder is not added unless all its required attributes were present.
	 */
	public void setToken(final SessionToken holder) throws InvalidInputException {
		// issuedAt, userId and expiresOn are required; a missing sessionKey becomes empty and a
		// missing token is generated, so a stored record never writes a null.
		if (holder.issuedAt == null) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		if (holder.sessionKey == null) {
			holder.sessionKey = "";
		}
		if (holder.userId == null) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		if (holder.expiresOn == null) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		// A generated token is a millisecond count, a dash and a random suffix, far longer than 6
		// characters, so it passes the length check in loadHolders on reload.
		if ((holder.token == null) || holder.token.isEmpty()) {
			holder.token = DfdHolderStore.generateIdentifier();
		}
		// There is no duplicate check, so one token can appear twice; findHolderByIdentifier then
		// returns the earlier record.
		holders.add(holder);
	}

	/**
	 * Returns null if not found
	 */
	public SessionToken findHolderByIdentifier() {
		// Linear scan that compares each token with the store's identifier, not with an argument;
		// null means no record matched.
		for (final Iterator<SessionToken> iterator = holders.iterator(); iterator.hasNext();) {
			final SessionToken holder = iterator.next();
			if (holder.token.equals(identifier)) {
				return holder;
			}
		}
		return null;
	}

	public static String generateIdentifier() {
		// For example, a clock of 1234567890123 gives "1234567890123-" followed by five random
		// characters.
		final long milli = System.currentTimeMillis();
		String s = "-";

		s = milli + s + FileUtils.randomString(5);
		return s;
	}

	File getConfigFile() {
		// If parsing yields -1, a warning is logged and the current time names the file instead,
		// so that name depends on when the call runs.
		long time = FileUtil2.parseLongWithFallback(identifier, -1L);
		if (time==-1) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + identifier + StringDecoder.decode(""));
			time = System.currentTimeMillis();
		}
		File folder = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		// The folder is created on first use so that savePretty has a place to write.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, FileUtil2.formatTimestamp(time) + StringDecoder.decode(""));
	}

	/**
	 * Returns false when the file is absent, when readConfig fails or on an IOException, and true
	 * otherwise; the records it reads are appended to holders.
	 */
	private boolean loadHolders() {
		synchronized (MUTEX) {
			final File file = getConfigFile();
			if (file.exists() == false) {
				return false;
			}
			try {
				final InputStream is = new BufferedInputStream(new FileInputStream(file));
				final boolean toReturn = readConfig(is);
				if (toReturn == false) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return false;
				}


				Node node;
				if ((node = this.goDeepAndGetElementNode(HOLDERS_TAG, 2)) != null) {
					final NodeList nodes = node.getChildNodes();
					for ( int i = 0; i < nodes.getLength(); i++ ) {
						node = nodes.item(i);
						// Type 1 is the DOM element node, so whitespace text between the record
						// elements is skipped.
						if(node.getNodeType()==1) {
							final SessionToken td = new SessionToken();
							// Each field is read from the same tag store writes it to (issuedAt
							// under fileName and so on); changing one side alone would break
							// round-tripping.
							td.issuedAt = getEmbeddedNodeValue(node, FILE_NAME_TAG, EMPTY_VALUE);
							td.sessionKey = getEmbeddedNodeValue(node, FILE_PATH_TAG, EMPTY_VALUE);
							td.userId = getEmbeddedNodeValue(node, SHARED_FOLDER_TAG, EMPTY_VALUE);
							td.expiresOn = getEmbeddedNodeValue(node, USER_NAME_TAG, EMPTY_VALUE);
							td.token = getEmbeddedNodeValue(node, IDENTIFIER_TAG, EMPTY_VALUE);
							// A record whose token has 6 characters or fewer is dropped on load.
							if (td.token.length() > 6 ) {
								holders.add(td);
							}
						}
					}

				}
				is.close();

			} catch (final IOException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(getConfigFile()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
				return false;
			}
			return true;
		}
	}

	/**
	 * Builds a new document each time, so the file ends up holding exactly the current holders
	 * list and no earlier content.
	 */
	public boolean store() {
		synchronized (MUTEX) {
			// Create from scratch
			document = createNewDocument();
			// Create root element
			final Element root = document.createElement(EMPTY_VALUE);
			document.appendChild(root);
			final Element nodeParent = document.createElement(HOLDERS_TAG);
			for (final Iterator<SessionToken> iterator = holders.iterator(); iterator.hasNext();) {
				final SessionToken holder = iterator.next();
				final Element nodeDfdHolder = document.createElement(HOLDER_TAG);
				addElementWithValue(nodeDfdHolder, FILE_NAME_TAG, holder.issuedAt);
				addElementWithValue(nodeDfdHolder, FILE_PATH_TAG, holder.sessionKey);
				addElementWithValue(nodeDfdHolder, SHARED_FOLDER_TAG, holder.userId);
				addElementWithValue(nodeDfdHolder, USER_NAME_TAG, holder.expiresOn);
				addElementWithValue(nodeDfdHolder, IDENTIFIER_TAG, holder.token);
				nodeParent.appendChild(nodeDfdHolder);
			}
			// The root, dfdHolders, dfdHolder nesting is the structure that loadHolders reads
			// back.
			root.appendChild(nodeParent);
			// getConfigFile is computed again here, so the write goes to the path the identifier
			// maps to now.
			return savePretty(getConfigFile());
		}
	}
}
