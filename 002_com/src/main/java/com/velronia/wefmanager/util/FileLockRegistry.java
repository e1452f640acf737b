/*
 * Tracks file locks in memory, keyed by the File each FileLockInfo resolves to, and persists them
 * as an XML document in the config folder through the XmlConfigDocument base class. The singleton
 * reads the file once, when it is first created. lockFile and releaseLock change only the
 * in-memory map, so saveEntries must be called for changes to reach disk. clearAndReload discards
 * unsaved changes by rereading the file. Saving leaves out invalid and expired entries, so they
 * are gone after the next reload.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class FileLockRegistry extends XmlConfigDocument {

    private static FileLockRegistry instance = null;

    private static final String MOUNTING_POINT_KEY = "mountingPoint";
    private static final String LOCKED_AT_KEY = "lockedAt";
    private static final String EXPIRES_ON_KEY = "expiresOn";
    /**
     * Keys are the File objects returned by FileLockInfo.getFile. A Hashtable rejects null keys
     * and values, which is why getEntry and loadEntries check for null before touching it.
     */
    Map<File, FileLockInfo> lockedFiles = new Hashtable<>();
    private static final String LOCKED_BY_KEY = "lockedBy";
    private static final String LOCKED_FILE_ENTRIES_KEY = "LockedFileEntries";
    private static final String LOCKED_FILE_KEY = "lockedFile";
    private static final String PATH_KEY = "path";

    private FileLockRegistry() {
        loadEntries();
    }

    public static FileLockRegistry getInstance() {
        if (instance == null) {
            instance = new FileLockRegistry();
        }
        return instance;
    }

    private File getConfigFile() {
        return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
    }

    /**
     * Builds a fresh document on every call instead of editing the loaded one, so the file ends up
     * holding exactly the current map minus skipped entries. Returns savePretty's result.
     */
    public boolean saveEntries() {
        document = this.createNewDocument();
        Element rootE = document.createElement(StringDecoder.decode(""));
        Element lockedFileEntriesE = document.createElement(LOCKED_FILE_ENTRIES_KEY);
        Iterator<FileLockInfo> iterator = lockedFiles.values().iterator();
        while (iterator.hasNext()) {
            FileLockInfo entry = iterator.next();
            if (!entry.isValid()) {
                continue;
            }
            if (entry.isExpired()) {
                continue;
            }

            Element lockedFileE = document.createElement(LOCKED_FILE_KEY);
            // Element names and fields do not match by name: lockedBy holds getFolderPk and
            // mountingPoint holds getUserName. loadEntries reads them back into the same fields,
            // so both methods must change together. Longs are written as decimal text and parsed
            // back with a default of 0.
            addElementWithValue(lockedFileE, LOCKED_AT_KEY, entry.getLockedAt() + "");
            addElementWithValue(lockedFileE, LOCKED_BY_KEY, entry.getFolderPk());
            addElementWithValue(lockedFileE, EXPIRES_ON_KEY, entry.getExpiresAt() + "");
            addElementWithValue(lockedFileE, MOUNTING_POINT_KEY, entry.getUserName());
            addElementWithValue(lockedFileE, PATH_KEY, entry.getFileName());
            lockedFileEntriesE.appendChild(lockedFileE);
        }
        rootE.appendChild(lockedFileEntriesE);
        document.appendChild(rootE);
        return this.savePretty(getConfigFile());
    }

    /**
     * A missing file means no locks. A file that fails to parse is logged at 40000 and leaves the
     * map unchanged.
     */
    private void loadEntries() {
        File file = getConfigFile();
        if (!file.exists()) {
            return;
        }
        boolean isLoaded = this.readConfigFile(file);
        if (!isLoaded) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode(""));
            return;
        }

        Node lockedFileEntriesE = this.goDeepAndGetElementNode(LOCKED_FILE_ENTRIES_KEY, 2);
        // Without a LockedFileEntries element nothing is added on this load.
        if (lockedFileEntriesE == null) {
            return;
        }
        NodeList nl = lockedFileEntriesE.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node childNode = nl.item(i);
            // Skips whitespace text and other non-element children between lockedFile elements.
            if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            FileLockInfo entry = new FileLockInfo();
            entry.setLockedAt(this.getEmbeddedNodeValueLong(childNode, LOCKED_AT_KEY, 0));
            entry.setFolderPk(this.getEmbeddedNodeValue(childNode, LOCKED_BY_KEY));
            entry.setExpiresAt(this.getEmbeddedNodeValueLong(childNode, EXPIRES_ON_KEY, 0));
            entry.setUserName(this.getEmbeddedNodeValue(childNode, MOUNTING_POINT_KEY));
            entry.setFileName(this.getEmbeddedNodeValue(childNode, PATH_KEY));
            File f = entry.getFile();
            // Entries that fail isValid or resolve to no File are dropped silently; a later entry
            // for the same File replaces an earlier one.
            if (entry.isValid() && f != null) {
                lockedFiles.put(f, entry);
            }
        }
    }

    /**
     * Builds a probe FileLockInfo from mountingPoint and path only to resolve the File key.
     * Returns true only when an entry existed and was removed. A null folderPk removes the lock
     * whoever holds it; otherwise the stored folderPk must match ignoring case, so "ADMIN"
     * releases a lock held by "admin".
     */
    public boolean releaseLock(String mountingPoint, String path, String folderPk) {
        FileLockInfo lockKey = new FileLockInfo(mountingPoint, path);
        lockKey.setFolderPk(folderPk);
        File f = lockKey.getFile();
        FileLockInfo entry = lockedFiles.get(f);

        if (entry == null) {
            return false;
        }
        if (f == null) {
            return false;
        }
        // entry != null and f != null
        if (folderPk == null) {
            lockedFiles.remove(f);
            return true;
        }
        if (entry.getFolderPk().equalsIgnoreCase(folderPk)) {
            lockedFiles.remove(f);
            return true;
        }

        return false;
    }

    /**
     * Returns null both for a null File and for a file with no lock.
     */
    public FileLockInfo getEntry(File f) {
        if (f == null) {
            return null;
        }
        return lockedFiles.get(f);
    }

    public int getEntryCount() {
        return lockedFiles.size();
    }

    /**
     * Throws InvalidInputException for a null file, or when the existing lock's folderPk resolves
     * to a user through UserManager. An existing lock whose folderPk matches no user is released
     * first. The new entry is stored under f and true returned only when it is valid; otherwise
     * the method returns false without storing it.
     */
    public boolean lockFile(File f, FileLockInfo entry) throws InvalidInputException {
        if (f == null) {
            throw new InvalidInputException(StringDecoder.decode(""));
        }
        // Get the current entry for this file
        FileLockInfo currentEntryForThisFile = this.getEntry(f);
        if (currentEntryForThisFile != null) {
            // We have an existing entry
            // A lock held by a known user cannot be taken over
            UserHolder uh = UserManager.getInstance().fetchUserByLogin(currentEntryForThisFile.getFolderPk());
            if (uh != null) {
                // this file has been locked by another user
                throw new InvalidInputException(StringDecoder.decode("") + uh.getFullName());
            } else {
                // Release the current lock and continue
                this.releaseLock(entry.getUserName(), entry.getFileName(), null);
            }
        }
        if (entry.isValid()) {
            lockedFiles.put(f, entry);
            return true;
        }
        return false;
    }

    /**
     * Drops in-memory changes and rereads the file; if the file is missing or unreadable the map
     * stays empty.
     */
    public void clearAndReload() {
        lockedFiles.clear();
        loadEntries();
    }

}
