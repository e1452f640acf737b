/*
 * Keeps the server's user accounts (CacheFolder) and shared folders (CacheEntry2) in memory, loads
 * them from an XML config file under the server home directory, and writes them back as XML. The
 * constructor runs loadConfig and then loadDefaultUsers, which adds any UserRegistry account that
 * has no config entry. Most mutators change the in-memory lists and then call saveConfig, which
 * rebuilds the whole document, writing the shared folders section before the users section. Logins
 * and passwords live in UserRegistry, so adding, renaming or removing a user updates the registry
 * as well as the lists. Key lookups go through resolveSharedFolder, which builds throwaway entries
 * for the user-home, empty and quick-share keys.
 */
package com.velronia.wefmanager.cache;

import com.velronia.common.config.AbstractConfig;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.logging.Logger2;
import com.velronia.wefmanager.license2.DirectoryResolver;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.OptionState;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
	Manages username and password information
*/
public class AccountManager extends AbstractConfig {

	/**
	 * Element name used twice: writeUser stores the user quota under it, and writeSharedFolder
	 * stores the shared folder's version key under it, which loadConfig parses back only when the
	 * licence check passes.
	 */
	private static final String QUOTA_ATTR        = "quota";
	private static final String LOG_TAG           = "UserManager";
	private static final String ALLOW_WRITE_ATTR  = "allowWrite";
	private static final String PUBLIC_READ_ATTR  = "publicRead";
	private static final String CREATED_ON_ATTR   = "createdOn";
	private static final String PK_NAME_ATTR      = "pkName";
	private static final String PUBLIC_WRITE_ATTR = "publicWrite";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AccountManager instance        = null;

	
	/**
	 * Read from a system property with a decoded fallback. New users copy their permissions from
	 * this account, loadConfig never drops it for the user limit, and isUserLimitReached adds one
	 * extra slot while it exists.
	 */
	public static final String defaultUser = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	
	/**
	 * Filled by loadConfig and loadDefaultUsers. getUsers returns this list itself, so changes
	 * callers make to it are what saveConfig writes.
	 */
	private List<CacheFolder> users;
	/**
	 * Resolved against the server home directory. Each line gives a source file and, optionally, a
	 * destination path relative to the user's home.
	 */
	private static final String  TEMPLATE_FILE_NAME  = "UserHomeTemplate.txt";
	
	public static final String EMPTY_STRING = "";
	
	private static final String PATH_ATTR = "path";
	/**
	 * Kept sorted by addSharedFolder and loadConfig using CacheEntry2's natural order. loadConfig
	 * keeps only the first entry for each non-blank key, but addSharedFolder does no duplicate
	 * check.
	 */
	private List<CacheEntry2> sharedFolderList = new ArrayList<CacheEntry2>();
	private static final String SHARED_NAME_ATTR = "sharedName";
	private static final String SHARED_FOLDERS_TAG = "sharedFolders";
	private static final String NOTIFICATIONS_TAG = "notifications";
	
	/**
	 * Holds the user's max-age days. loadConfig reads it with getInt and falls back to 0.
	 */
	private static final String AC_DAYS_ATTR = "acDays";

	private static final String ALLOW_READ_ATTR = "allowRead";
	private static final String INCLUDE_FOLDERS_ATTR = "includeFolders";
	
	private static final String RECYCLING_BIN_ATTR = "recyclingBinEnabled";
	private static final String ENCRYPTED_ATTR = "encrypted";
	/**
	 * Attribute on each per-user share element. loadConfig falls back to 1 when its text doesn't
	 * parse, and calls resetPermFlag when the attribute is absent.
	 */
	private static final String PERM_FLAG_ATTR = "permFlag";

	/**
	   Resolve and create user home directories if required
	   @return Number of home directories changed
	*/
	public int createMissingHomes() {
		// Only users whose directory is null or blank are handled. The count rises for each of
		// them even when getUserHome returns an empty path because no home root is configured.
		// Nothing is saved here, so call saveConfig to keep the new directories.
		int count = 0;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getDirectory() == null || users.get(i).getDirectory().trim().length() == 0) {
				users.get(i).setDirectory(getUserHome(users.get(i).getName(), true));
				copyHomeTemplate(users.get(i));
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Runs on the refreshAllAsync thread. It logs each user name and has that folder recompute its
	 * size.
	 */
	private void logUsers() {
		for (Iterator iterator = users.iterator(); iterator.hasNext();) {
			CacheFolder folder = (CacheFolder) iterator.next();
			Logger2.log(10000, this, StringDecoder.decode("") + folder.getName());
			folder.refreshSize();
		}
	}
	
	/**
		Saves all user records in a config file
	*/
	public synchronized boolean saveConfig() {
		
	    boolean result = true;
	    Logger2.log(10000, this, StringDecoder.decode("") + configFilePath());
	    // Replaces the inherited document on every save, so writeSharedFolder and writeUser build
	    // into this fresh one and nothing from an earlier save is carried over.
	    doc = createDocument();
		Node node = doc.createElement(StringDecoder.decode(""));
	    doc.appendChild(node);

	    Node sharedFoldersNode = doc.createElement(SHARED_FOLDERS_TAG);
	    
	    for (int i = 0; i < sharedFolderList.size(); i++) {
	    	// The element is created before the blank-name check, so a skipped entry's element is
	    	// simply dropped without being attached.
	    	Element element = doc.createElement(StringDecoder.decode(""));
	    	
	    	if (sharedFolderList.get(i).getName() == null || sharedFolderList.get(i).getName().trim().length() == 0) {
	    		// skip
	    		continue;
	    	}
	    	
	 	    writeSharedFolder(sharedFolderList.get(i), element);
		    sharedFoldersNode.appendChild(whitespace(2));
		    sharedFoldersNode.appendChild(element);
		    // The whitespace after an element is one level less when it is the last one, which
		    // lines up the closing tag. For two entries the sequence is ws2, el, ws2, ws2, el,
		    // ws1.
		    sharedFoldersNode.appendChild(whitespace(i == sharedFolderList.size() - 1 ? 1 : 2));
	    }
	    
	    node.appendChild(sharedFoldersNode);
	    
	    node.appendChild(whitespace(2));
	    // Users are written after the shared folders section; loadConfig finds each section by
	    // tag, not by position.
	    node.appendChild(buildUsersNode());
	    node.appendChild(whitespace(0));
	    // Passes the finished document and the config path to the inherited backupConfig.
	    backupConfig(configFilePath());
		// result stays true in every path shown.
		return result;
	}
	
	private void refreshSharedFolders() {
		// Calls refresh(false) on each shared folder. It is used by both refreshAllAsync and
		// refreshSharedFoldersAsync.
		for (Iterator iterator = sharedFolderList.iterator(); iterator.hasNext();) {
			CacheEntry2 entry = (CacheEntry2) iterator.next();
			entry.refresh(false);
		}
	}

	// existingUser and newUser
	private boolean copyPermissions(String a, String b) {
		
		// Returns false when either name is null or both name the same user ignoring case, so
		// copying a user onto itself, such as the default user onto itself, does nothing.
		if (a != null && b != null) {
			if (a.equalsIgnoreCase(b)) {
				return false;
			}
		} else {
			return false;
		}

		CacheFolder existingFolder = findUser(a);
		CacheFolder newFolder = findUser(b);
		
		// Both accounts must already exist in users. updateUser calls this only after addUser has
		// appended the new one.
		if (existingFolder == null || newFolder == null) {
			return false;
		}
		
		for (Iterator iterator = existingFolder.getEntries().iterator(); iterator.hasNext();) {
			
			CacheEntry ncb = (CacheEntry) iterator.next();
			// Each source entry is resolved against the source user. Entries whose shared name no
			// longer resolves are skipped, and the rest are merged into the new user with all
			// eight permission flags.
			CacheEntry2 fileDir = AccountManager.getInstance().resolveSharedFolder(ncb.getSharedName(), existingFolder);
			if (fileDir != null) {
				newFolder.updateEntry(fileDir,
						ncb.isAllowRead(),
						ncb.isAllowWrite(),
						ncb.isIncludeFolders(),
						ncb.isAllowDelete(),
						ncb.isAllowRename(),
						ncb.isAllowMove(),
						ncb.isAllowCreate(),
						ncb.isAllowShare());
			}
		}

		// Returns true once both users are found, even when no entry was copied. The copied
		// entries are not saved here.
		return true;
	}
	

	
	/**
	   Find the shared folder associated with the virtual path provided by the user
	*/
	public CacheEntry2 findSharedFolderForRequest(String key, HttpServletRequest request) {
		// The user name comes from the request's session through SessionUserResolver, and the
		// lookup then goes through findSharedFolder as usual.
		return findSharedFolder(key, new SessionUserResolver().resolveUser(request));
	}
	
	/**
		Return true if the given shared name is available for public access. 
		A public entry is defined as an entry that can be accessed by guests
	*/
	public boolean isPublic(String keyOrName) {
		
		// Keys match ignoring case. An entry counts when either isEnabled or isDirectory is set;
		// loadConfig fills these from the publicRead and publicWrite elements.
		for (int i = 0; i < sharedFolderList.size(); i++) {
			if (sharedFolderList.get(i).getKeyOrName().equalsIgnoreCase(keyOrName)) {
				if (sharedFolderList.get(i).isEnabled()) {
					return true;				
				} else if (sharedFolderList.get(i).isDirectory()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	   Returns all users
	*/
	public List<CacheFolder> getUsers() {
		// Returns the live list, not a copy.
		return users;
	}	

	private boolean hasDefaultUser() {
		// Uses a case-sensitive match, unlike findUser, which ignores case.
		for (Iterator iterator = users.iterator(); iterator.hasNext();) {
			CacheFolder folder = (CacheFolder) iterator.next();
			if (folder.getName().equals(defaultUser)) {
				return true;
			}
		}
		return false;
	}
	
	public String getUserHome(String username, boolean create) {
		// With root "/srv/homes" and username "ann" the result is the absolute form of
		// "/srv/homes/ann". A blank root gives an empty string and nothing is created.
		String root = Settings.getInstance().getString("userHomeRoot");
		String path = "";
		if (root.trim().length() > 0) {
			File f = new File(root, username);
			if (create) {
				if (!f.exists()) {
					// A failed mkdirs is only logged, and the path is still returned.
					if (!f.mkdirs()) {
						Logger2.log(40000, this, StringDecoder.decode("") + f.getAbsolutePath() + StringDecoder.decode("") + username);
					}
				}
			}
			path = f.getAbsolutePath();
			Logger2.log(10000, LOG_TAG, StringDecoder.decode("") + f.getAbsolutePath()); 
		} else {
			Logger2.log(10000, LOG_TAG, StringDecoder.decode("") ); 
		}
		return path;
	}
	
	/**
	   Retrieve user information
	   @param userName The name of the user
	   @return null if the user information can't be found
	*/
	public CacheFolder findUser(String userName) {

		// A null name gives null. Otherwise this is a linear, case-insensitive search that returns
		// the first match.
		if (userName == null) {
			return null;
		}
		
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getName().equalsIgnoreCase(userName)) {
				return users.get(i);
			}
		}
		return null;
	}

	public boolean hasAccess(String key, String userName) {
		
		// The quick-share key is compared exactly, and the variant with a trailing dollar sign is
		// compared ignoring case. Both are refused here.
		if (key.equals("QUICK_SHARE_MP") ||
			key.equalsIgnoreCase("QUICK_SHARE_MP$")) {
			return false;
		}
		
		// For the user-home key the answer is the user's isSelected flag. An unknown user is
		// logged at level 30000 and refused.
		if (key.equalsIgnoreCase("SYNAMAN_USER_HOME") || 
				key.equalsIgnoreCase(StringDecoder.decode(""))) {
			CacheFolder uf = findUser(userName);
			if (uf != null) {
				return uf.isSelected();
			} else {
				Logger2.log(30000, this, StringDecoder.decode("") + userName + StringDecoder.decode(""));
				return false;
			}
		}

		// For any other key the answer is the isHidden flag of whatever findSharedFolder resolves,
		// and a miss is logged and refused.
		CacheEntry2 fd = findSharedFolder(key, userName);
		if (fd != null) {
			return fd.isHidden();		
		} else {
			Logger2.log(30000, this, StringDecoder.decode("") + key + StringDecoder.decode("") + userName);
			return false;
		}
	}
	
	private Node buildUsersNode() {
		
		Node userNode = doc.createElement("users");
	    
	    for (int i = 0; i < users.size(); i++) {

	    	// Users with a blank name are skipped. The same whitespace layout as the shared
	    	// folders loop puts one less level after the last element.
	    	if (users.get(i).getName() == null || users.get(i).getName().trim().length() == 0) {
	    		// skip
	    		continue;
	    	}

	    	Element element = doc.createElement("user");
	    	 
	 	    writeUser(users.get(i), element);

		    userNode.appendChild(whitespace(2));
		    userNode.appendChild(element);
		    userNode.appendChild(whitespace(i == users.size() - 1 ? 1 : 2));
	    }
		
	    return userNode;
	}

	/**
	   Add a new user
	*/
	private void addUser(String desc, String userName, String typedPassword, String fullName, String email,
			int order, String home, String quota, boolean alloated) {

		// The account is registered with level 1 and the registry saved before the config entry is
		// built. An exception thrown here would leave no config entry.
		UserRegistry.getInstance().addUserWithLevel(userName, typedPassword, fullName, 1);
		UserRegistry.getInstance().save();

		CacheFolder userFolder = new CacheFolder();
		userFolder.setName(userName);
		userFolder.setDescription(desc);
		userFolder.setSortOrder(order);
		// The email is stored as the title, which findUserByEmail matches against.
		userFolder.setTitle(email);
		userFolder.setDirectory(home);
		userFolder.setSizeSpec(quota);
		userFolder.setSelected(alloated);

		// May be create home directory and make it accessible by the user
		if (home != null && home.trim().length() > 0) {
			// The home template is copied only when a non-blank home is given.
			copyHomeTemplate(userFolder);
		}

		// Appended without sorting. saveConfig then rewrites the whole file, including this user.
		users.add(userFolder);

		saveConfig();
		return;
	}

	private boolean writeUser(CacheFolder userInfo, Node node) {
		
	    // Child elements are written in a fixed order, each separated by a three-level indent.
	    // loadConfig reads each one by its tag, so the order does not matter when reading.
	    Element element = doc.createElement(StringDecoder.decode(""));
	    element.appendChild(doc.createTextNode(userInfo.getName()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    element = doc.createElement(StringDecoder.decode(""));
	    element.appendChild(doc.createTextNode(userInfo.getDescription()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    element = doc.createElement(StringDecoder.decode(""));
	    element.appendChild(doc.createTextNode("" + userInfo.getSortOrder()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));
	    
	    element = doc.createElement(StringDecoder.decode(""));
	    element.appendChild(doc.createTextNode("" + userInfo.isHidden()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    // The title element is written only when isMatchingName is false.
	    if (!userInfo.isMatchingName()) {
		    element = doc.createElement(StringDecoder.decode(""));
		    element.appendChild(doc.createTextNode(userInfo.getTitle()));
		    node.appendChild(element);
		    node.appendChild(whitespace(3));
	    }
	    
	    element = doc.createElement(StringDecoder.decode(""));
	    element.appendChild(doc.createTextNode(userInfo.getDirectory()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    // User quota
	    element = doc.createElement(QUOTA_ATTR);
	    // The quota is written as the raw size spec text.
	    element.appendChild(doc.createTextNode(userInfo.getSizeSpec()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    element = doc.createElement(StringDecoder.decode(""));
	    element.appendChild(doc.createTextNode("" + userInfo.isSelected()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    element = doc.createElement(RECYCLING_BIN_ATTR);
	    element.appendChild(doc.createTextNode("" + userInfo.isEnabled()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));

	    element = doc.createElement(AC_DAYS_ATTR);
	    element.appendChild(doc.createTextNode("" + userInfo.getMaxAgeDays()));
	    node.appendChild(element);
	    node.appendChild(whitespace(3));
	    
	    
	    // Each share element carries only the sharedName, permFlag and includeFolders attributes.
	    // loadConfig sets read and write only when those attributes are present, so after a save
	    // they come from the permission flag alone.
	    Node folderNode = doc.createElement(StringDecoder.decode(""));
	    
	    for (int i = 0; i < userInfo.getEntries().size(); i++) {
	    	CacheEntry fd = (CacheEntry) userInfo.getEntries().get(i);
	    	Element entry = doc.createElement(StringDecoder.decode(""));
	    	entry.setAttribute(SHARED_NAME_ATTR, fd.getSharedName());
	    	entry.setAttribute(PERM_FLAG_ATTR, "" + fd.getPermFlag());
	    	entry.setAttribute(INCLUDE_FOLDERS_ATTR, "" + fd.isIncludeFolders());
	    	folderNode.appendChild(whitespace(4));
	 	    folderNode.appendChild(entry);
	    }
	    
	    node.appendChild(whitespace(3));
	    node.appendChild(folderNode);
	    node.appendChild(whitespace(3));
		// Returns true in every path shown; saveConfig ignores the value.
		return true;
	}
	
	/**
	   Find the shared folder or user home associated with this key
	   Use the method resolveSharedFolder()
	   @param keyOrName Key that uniquely identifies this shared directory
	   @param username Owner of the directory
	   @return null if not found
	*/
	public CacheEntry2 findSharedFolder(String keyOrName, String username) {
		
		// An unknown user gives a null folder, but resolveSharedFolder still searches the shared
		// list. Only the user-home key needs the user.
		CacheFolder uf = findUser(username);
		return resolveSharedFolder(keyOrName, uf);
	}
	
	/**
	   Refreshes the user folders in another thread and, if requested,
	   the shared folders as well
	*/
	public void refreshAllAsync(final boolean refreshShared) {
		
		// Each call starts a new thread and returns at once without waiting. The thread names
		// itself, logs and resizes every user, and then refreshes shared folders when asked.
		Runnable r = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
 				logUsers();
	 			if (refreshShared) {
	 				refreshSharedFolders();
	 			}
			}
		};
		new Thread(r).start();
	}
	
	
	private void writeHomeTemplate(File f) {
		
		// The default template is written only when the requested file matches this computed path,
		// built from the home directory, FileUtils.DEFAULT_VALUE and a decoded suffix.
		File temp = new File(ServerConfig.getInstance().getHomeDirPath() + FileUtils.DEFAULT_VALUE + StringDecoder.decode(""));
		if (!FileUtils.matchesFile(f, temp.getAbsolutePath())) {
			// file not matching
			return;
		}
		
		boolean standardServer = Settings.getInstance().getBoolean(StringDecoder.decode(""));
		
		// A decoded boolean setting turns off writing the default template.
		if (standardServer) {
			return;
		}	
				
		StringBuffer sb = new StringBuffer();
		String cr = "\r\n";
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		sb.append(StringDecoder.decode("")).append(cr);
		
		// The eight decoded lines are each ended with CR LF before the buffer's bytes are written
		// to the file.
		FileUtils.writeFile(temp, sb.toString().getBytes());
	}
		
	/**
	   Finds the shared folder entry; this may return a fake
	   object for quick share or home directories
	   associated with a user folder
	   
	   @return shared folder or null
	*/
	public CacheEntry2 resolveSharedFolder(String keyOrName, CacheFolder f) {
		
		// A null key gives null.
		if (keyOrName == null) {
			return null;
		}
		
		// Drop a trailing marker character
		if (keyOrName.endsWith(StringDecoder.decode(""))) {
			// Exactly one trailing marker character is removed before any comparison, so a key
			// with and without it resolves the same way.
			keyOrName = keyOrName.substring(0, keyOrName.length() - 1);
		}
		
		if (keyOrName.equals("SYNAMAN_USER_HOME") ) {
			if (f != null) {
				// The user-home key with a known user returns the object the user folder builds.
				// Without a user, the error is logged with a stack trace and the search goes on
				// through the shared list.
				return f.buildRetentionPolicy();				
			} else {
				// Log error and keep looking
				Logger2.logThrowable(40000, this, StringDecoder.decode(""), new Throwable());
			}
		}
		
		for (int i = 0; i < sharedFolderList.size(); i++) {
			// Matches exactly and is case-sensitive; findSharedFolderIgnoreCase is the
			// case-insensitive form.
			if (sharedFolderList.get(i).getKeyOrName().equals(keyOrName)) {
				return sharedFolderList.get(i);
			}
		}

		if (keyOrName.equals("")) {
			// An empty key gets a new entry on every call whose path comes from
			// resolveDirectoryPath(1). It is not added to the list, so changes to it are never
			// saved.
			CacheEntry2 archives = new CacheEntry2();
			// The size field holds the creation time in milliseconds: loadConfig reads createdOn
			// into setSize, and writeSharedFolder writes getSize back under createdOn.
			archives.setSize(System.currentTimeMillis());
			String resolvedPath = new File(DirectoryResolver.getInstance().resolveDirectoryPath(1)).getAbsolutePath();
			archives.setPath(resolvedPath);
			archives.setKey("");
			// Both public flags are false, so isPublic and getActiveSharedFolders never treat this
			// entry as public.
			archives.setEnabled(false);
			archives.setDirectory(false);
			archives.setName("");
			
			return archives;
		}
		
		if (keyOrName.equals("QUICK_SHARE_MP")) {
			// Built the same way as the empty-key entry, but the path comes from getDirectory(3)
			// and both key and name are the quick-share key.
			CacheEntry2 archives = new CacheEntry2();
			archives.setSize(System.currentTimeMillis());
			archives.setPath(DirectoryResolver.getInstance().getDirectory(3).getAbsolutePath());
			archives.setKey("QUICK_SHARE_MP");
			archives.setEnabled(false);
			archives.setDirectory(false);
			archives.setName("QUICK_SHARE_MP");
			
			return archives;
		}
				
		return null;
	}

	public String getSharedFoldersXml() {
		// Returns the inherited XML text for the shared folders section.
		return getSectionXml(SHARED_FOLDERS_TAG, true);
	}

	public int countSharedFolderRefs(String keyOrName) {
		int count = 0;
		for (int i = 0; i < users.size(); i++) {
			for (int j = 0; j < users.get(i).getEntries().size(); j++) {
				// Case-sensitive count over every user's entries. A user holding two entries with
				// the same name counts twice.
				if (((CacheEntry) users.get(i).getEntries().get(j)).getSharedName().equals(keyOrName)) {
					count ++;
				}
			}
		}
		return count;
	}
	
	public boolean isUserLimitReached() {

		// A limit of 0 means no limit.
		int userLimit = LicenseLimits.getInstance().getUserLimit();
		
		if (userLimit == 0) {
			// Unlimited
			return false;
		}
		
		// One extra slot always, plus one more when the default user exists. With a limit of 5 and
		// a default user the ceiling is 7, so 7 users in the list reports the limit as reached.
		int addendum = 1;
		if (hasDefaultUser()) {
			addendum++;
		}
		
		// Limits of 9999999 and above are left as they are, so the additions cannot push a very
		// large limit past the integer range.
		if (userLimit < 9999999) {
			userLimit += addendum;
		}
		
		// Counts the users list as it stands. During loadConfig this is the partly loaded list, so
		// the first users in the file are the ones kept.
		int count = users.size();
		if (count >= userLimit) {
			return true;
		}
		
		return false;
	}
	
	/**
		Case insensitive find
	*/
	public CacheEntry2 findSharedFolderIgnoreCase(String keyOrName) {
		// Returns the first entry whose key matches ignoring case, or null.
		for (int i = 0; i < sharedFolderList.size(); i++) {
			if (sharedFolderList.get(i).getKeyOrName().equalsIgnoreCase(keyOrName)) {
				return sharedFolderList.get(i);
			}
		}
		return null;
	}
	
	/**
	   Add a new user or update an existing user
	   @return 1 if a new user is added, -1 if the user limit is reached and 2 if updated
	*/
	public int updateUser(String desc, String oldUserName, String givenNameOfNewUser, String typedPassword, String fullName,
			String email, int order, String home, String quota, boolean alloated, boolean recyclingEnabled,
			int acDays) {
				
		// Null home, quota and full name become empty strings before they reach the folder or the
		// registry.
		if (home == null) {
			home = "";
		}
		
		if (quota == null) {
			quota = "";
		}
		
		if (fullName == null) {
			fullName = "";
		}
		
		// The selected flag can only be true when the atRestEncryption setting is on.
		if (!Settings.getInstance().getBoolean("atRestEncryption")) {
			alloated = false;
		}
		
		if (oldUserName != null) {
			oldUserName = oldUserName.trim();
		}
		
		if (givenNameOfNewUser != null) {
			givenNameOfNewUser = givenNameOfNewUser.trim();
		}
		
		// Find old username. We need this to check if the account setting exist
		CacheFolder uf = findUser(oldUserName);
		// A null or unknown old name takes the add path, and only that path checks the user limit.
		if (uf == null) {
			boolean userLimitReached = isUserLimitReached();
			if (userLimitReached) {
				Logger2.log(40000, this, StringDecoder.decode("") + givenNameOfNewUser + StringDecoder.decode(""));
				return -1;				
			}
			
			// Make sure user is lower case
			givenNameOfNewUser = givenNameOfNewUser.toLowerCase();
			
			// New names are lowercased first. addUser saves the config before the permissions
			// below are copied, so those copies stay in memory until the next save.
			addUser(desc, givenNameOfNewUser, typedPassword, fullName, email, order, home, quota, alloated);
			// Copy permissions from the default user
			String existingUser = defaultUser;
			boolean copied = copyPermissions(existingUser, givenNameOfNewUser);
			if (copied) {
				Logger2.log(20000, this, StringDecoder.decode("") + givenNameOfNewUser + StringDecoder.decode("") + existingUser );
			}
			// On this path recyclingEnabled and acDays are not applied.
			return 1;
		} else {
			// User exist
			uf.setDescription(desc);
			uf.setName(givenNameOfNewUser); // Always change the name of the user
			uf.setSortOrder(order);
			uf.setDirectory(home);
			uf.setSizeSpec(quota);
			uf.setSelected(alloated);
			uf.setEnabled(recyclingEnabled);
			uf.setMaxAgeDays(acDays);
			
			// The title changes only when the email differs from the new name ignoring case.
			// saveUser passes the new name as the email, so through saveUser the title never
			// changes.
			if (!givenNameOfNewUser.equalsIgnoreCase(email)) {
				// User's title and full name are different!
				uf.setTitle(email);
			}
			
			if (typedPassword != null && typedPassword.trim().length() != 0) {
				
				// The password is stored under the old name. This runs before the rename below, so
				// the new password moves along with the account.
				UserRegistry.getInstance().addUserWithIP(oldUserName, typedPassword, "");
				UserRegistry.getInstance().save();
			}
			
			// The registry is renamed only for a non-blank name that differs ignoring case. A
			// change of case alone renames the config entry but not the registry account.
			if (givenNameOfNewUser.trim().length() > 0 && !givenNameOfNewUser.trim().equalsIgnoreCase(oldUserName.trim())) {
				UserRegistry.getInstance().changeUserName(oldUserName, givenNameOfNewUser);
				UserRegistry.getInstance().save();
			}
			saveConfig();
			
			return 2;
		}
	}
	
	private AccountManager() {
		// The list must exist before loadConfig, which clears it. loadDefaultUsers runs after the
		// file is read, so it adds only registry users the file lacks.
		users = new ArrayList<CacheFolder>();
		loadConfig();
		loadDefaultUsers();
	}
	
	public static AccountManager getInstance() {
		// Lazy creation. The first call pays for reading the config file and the registry.
		if (instance == null) {
			instance = new AccountManager();
		}
		
		return instance;
	}

	/**
	   @return total bytes over all user folders
	*/
	public long getTotalUsage() {

		// Calls purgeExpired on every user and adds up the positive byte counts it returns,
		// logging each one with its formatted size.
		long total = 0;
		
		for (Iterator iterator = users.iterator(); iterator.hasNext();) {
			CacheFolder uf = (CacheFolder) iterator.next();
			long bytes = uf.purgeExpired();
			if (bytes > 0) {
				total += bytes;
				Logger2.log(20000, this, StringDecoder.decode("") + uf.getName() + StringDecoder.decode("") + FileUtils.formatSize(bytes));
			}
		}
		
		return total;
	}
	
	public boolean removeUser(String userName, boolean refresh) {
		
		for (int i = 0; i < users.size(); i++) {
			// Case-sensitive match, unlike findUser, and only the first match is removed. With
			// refresh false only the in-memory list changes and the registry keeps the account.
			if (users.get(i).getName().equals(userName)) {
				users.remove(i);
				if (refresh) {
					// The config is saved before the registry entry is removed and the registry
					// saved.
					saveConfig();
					UserRegistry.getInstance().removeUser(userName);
					UserRegistry.getInstance().save();
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	   Add new shared folder. The configuration is not saved here.
	   @param encrypted Ignored unless at-rest encryption is enabled
	*/
	public void addSharedFolder(String keyOrName, String path, boolean read, boolean write, boolean encrypted, boolean recyclingBinEnabled) {
		
		// The encrypted flag is dropped unless at-rest encryption is enabled.
		if (!Settings.getInstance().getBoolean("atRestEncryption")) {
			encrypted = false;
		}

		sharedFolderList.add(new CacheEntry2(keyOrName, path, read, write, encrypted, recyclingBinEnabled));
		// Re-sorted after each insert so the list keeps its natural order. Duplicate keys are not
		// checked.
		Collections.sort(sharedFolderList);
	}
	
	public int saveUser(String dummy,
			String userName,
			String newUserName,
			String typedPassword,
			String fullName,
			int order,
			String home,
			String quota,
			boolean alloated,
			boolean recyclingEnabled,
			int acDays) {
		
		// Passes newUserName as the email, which keeps updateUser from changing the title. dummy
		// becomes the description.
		return updateUser(dummy, userName, newUserName, typedPassword, fullName, newUserName, order, home, quota, alloated, recyclingEnabled, acDays);
	}

	public boolean removeSharedFolder(String name) {

		for (int i = 0; i < users.size(); i++) {
			
			// Every user's entries for this name are removed first, even when no shared folder
			// with that name exists, in which case false is still returned.
			List list = users.get(i).getEntries();
			
			// Walks backwards so that removing an item does not shift the indexes still to be
			// visited.
			for (int j = list.size() - 1; j >= 0; j--) {
				if (((CacheEntry) list.get(j)).getSharedName().equals(name)) {
					list.remove(j);
				}
			}
		}

		// Removes only the first exact, case-sensitive match. Nothing is saved here.
		for (int i = 0; i < sharedFolderList.size(); i++) {
			if (sharedFolderList.get(i).getKeyOrName().equals(name)) {
				sharedFolderList.remove(i);
				return true;
			}
		}
		return false;
	}

	
	
	/**
		Renames a user
		@param userName Current name of the user
		@param newUserName New name of the user
	*/
	public boolean setUserAttribute(String userName, String newUserName) {
				
		// Renames only the in-memory entry. The registry keeps the old name and nothing is saved.
		CacheFolder uf = findUser(userName);
		if (uf == null) {
			// Warning
			return false;
		}
		
		uf.setName(newUserName);			
		
		return true;
	}
	
	public void loadDefaultUsers() {
				
		boolean updated = false;
		
		// A null array of names returns at once without changes.
		String[] existingInReg = UserRegistry.getInstance().getUserNames();

		if (existingInReg == null) {
			return;
		}
		
		for (int i = 0; i < existingInReg.length; i++) {
			if (findUser(existingInReg[i]) == null) {
				// Registered user without a config entry
				CacheFolder uf = new CacheFolder();
				// A registry account with no config entry gets a bare folder holding just its
				// name. It is appended without sorting.
				uf.setName(existingInReg[i]);
				users.add(uf);
				updated = true;
			}
		}
		
		if (updated) {
			// Saves only when at least one user was added.
			saveConfig();
		}
	}	
	
	public void reload() {
		// Rereads the file only; loadDefaultUsers does not run again.
		loadConfig();
	}
	
	private String configFilePath() {
		// The config file path is the home directory path followed by a decoded file name.
		return ServerConfig.getInstance().getHomeDirPath() + StringDecoder.decode("");
	}
	
	private boolean loadConfig() {
		
		// The upgrade step runs before the existence check and the validation.
		upgradeJurisdiAnalyzerConfig(configFilePath());
		if (!new File(configFilePath()).exists()) {
			return false;
		}		
		
		if (!validateConfigFile(configFilePath())) {
			return false;
		}
		
		// A licence status of 3 or higher enables parsing the quota element into each shared
		// folder.
		boolean flag = (new LicenseChecker().getLicenseStatus(true) >= 3); 
				
		// The lists are cleared only after the file exists and passes validation, so a missing or
		// invalid file leaves the current lists as they were.
		users.clear();
		sharedFolderList.clear();

		try {
			Set keys = new HashSet();
			Set userNames = new HashSet();
			
			Node sharedFolders = findNode(SHARED_FOLDERS_TAG, 2);
			if (sharedFolders != null) {
				NodeList nodeList = sharedFolders.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}				
					CacheEntry2 folder = new CacheEntry2();
					try {
						// Unparseable creation-time text is ignored and the folder keeps its
						// default size.
						folder.setSize(Long.parseLong(getText(node, CREATED_ON_ATTR)) );
					} catch (NumberFormatException e) {}
					
					folder.setPath(getText(node, PATH_ATTR).trim());
					folder.setName(getText(node, SHARED_NAME_ATTR).trim());
					folder.setKey(getText(node, PK_NAME_ATTR).trim());
					// Each flag is true only when its text equals a decoded value exactly. Any
					// other text, including a missing element, gives false.
					folder.setEnabled(getText(node, PUBLIC_READ_ATTR).equals(StringDecoder.decode("")));
					folder.setDirectory(getText(node, PUBLIC_WRITE_ATTR).equals(StringDecoder.decode("")));
					folder.setHidden(getText(node, ENCRYPTED_ATTR).equals(StringDecoder.decode("")));
					folder.setArchived(getText(node, RECYCLING_BIN_ATTR).equals(StringDecoder.decode("")));
					if (flag) {
						folder.parse(getText(node, QUOTA_ATTR));
					}
					// Notification items are attached before the key check, so an entry skipped
					// below still has them parsed.
					Node notificationNode = findChild(node, NOTIFICATIONS_TAG, 2);
					if (notificationNode != null) {
						NodeList items = notificationNode.getChildNodes();
						for (int j = 0; j < items.getLength(); j++) {
							if (items.item(j).getNodeType() != Element.ELEMENT_NODE) {
								continue;
							}
							Element e2 = (Element) items.item(j);
							OptionState docItem = new OptionState();
							docItem.setLabel(e2.getAttribute(StringDecoder.decode("")));
							docItem.setLocked(e2.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")));
							docItem.setEnabled(e2.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")));
							folder.getItems().add(docItem);
						}
					}
					
					// Blank keys and repeated keys are dropped, and the first occurrence in the
					// file wins. Keys are compared case-sensitively.
					if (folder.getKey().trim().length() == 0 || keys.contains(folder.getKey())) {
						// Duplicate shared name
						continue;
					}
					sharedFolderList.add(folder);
					keys.add(folder.getKey());
				}
			}
						
			Node userFolders = findNode("users", 2);

			if (userFolders != null) {
				NodeList nodeList = userFolders.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					
					Node node = nodeList.item(i);
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}				
					// Elements without a user name are skipped.
					String username = getText(node, StringDecoder.decode(""));
					if (username.trim().length() == 0) {
						continue;
					}
										
					CacheFolder folder = new CacheFolder();
					folder.setName(username.trim());
					folder.setDescription(getText(node, StringDecoder.decode("")).trim());
					folder.setTitle(getText(node, StringDecoder.decode("")).trim());
					folder.setDirectory(getText(node, StringDecoder.decode("")).trim());
					// Sort order falls back to "0" when missing. Non-numeric text throws, which
					// the outer catch turns into a false return with the lists only partly filled
					// and unsorted.
					folder.setSortOrder(Integer.parseInt(getTextOrDefault(node, StringDecoder.decode(""), "0")));
					folder.setHidden(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					folder.setSizeSpec(getText(node, QUOTA_ATTR).trim());
					folder.setSelected(getText(node, StringDecoder.decode("")).equals(StringDecoder.decode("")));
					folder.setEnabled(getText(node, RECYCLING_BIN_ATTR).equalsIgnoreCase(StringDecoder.decode("")));
					// The user type comes from the registry level, not from the file.
					folder.setType(UserRegistry.getInstance().getUserLevel(folder.getName()));
					folder.setMaxAgeDays(getInt(node, AC_DAYS_ATTR, 0));
					
					// Users of type 2 always get a fixed decoded description, whatever the file
					// holds.
					if (folder.getType() == 2) {
						folder.setDescription(StringDecoder.decode(""));
					}
					
					Node shares = findChild(node, StringDecoder.decode(""), 2);
					if (shares != null) {
						NodeList nodeList2 = shares.getChildNodes();
						for (int j = 0; j < nodeList2.getLength(); j++) {
							if (nodeList2.item(j).getNodeType() != Element.ELEMENT_NODE) {
								continue;
							}
							Element element = (Element) nodeList2.item(j);
							CacheEntry fileDir = new CacheEntry();
							fileDir.setOwnerName( folder.getName());
							// Read and write are set only when their attributes are present.
							// Otherwise the entry keeps its defaults.
							if (element.hasAttribute(ALLOW_READ_ATTR)) {
								fileDir.setAllowRead(element.getAttribute(ALLOW_READ_ATTR).equals(StringDecoder.decode("")));
							}
							if (element.hasAttribute(ALLOW_WRITE_ATTR)) {
								fileDir.setAllowWrite(element.getAttribute(ALLOW_WRITE_ATTR).equals(StringDecoder.decode("")));
							}
							if (element.hasAttribute(PERM_FLAG_ATTR)) {
								int permFlag = FileUtils.parseIntOrDefault2(element.getAttribute(PERM_FLAG_ATTR), 1);
								fileDir.setPermFlag(permFlag);
							} else {
								fileDir.resetPermFlag();
							}
							fileDir.setIncludeFolders(element.getAttribute(INCLUDE_FOLDERS_ATTR).equals(StringDecoder.decode("")));
							fileDir.setSharedName(element.getAttribute(SHARED_NAME_ATTR));
							folder.getEntries().add(fileDir);
						}		
					}

					// A repeated user name (case-sensitive) is skipped, and the first occurrence
					// wins.
					if (!userNames.contains(folder.getName())) {
						// Users of type 2 and the default user bypass the limit. Any other user
						// found while the limit is reached is removed from the registry and left
						// out of the list.
						if (folder.getType() != 2 && 
							!folder.getName().equalsIgnoreCase(defaultUser) &&
							isUserLimitReached()) {
							// Over the user limit: drop the user from the registry
							UserRegistry.getInstance().removeUser(folder.getName());
						} else {
							users.add(folder);
							userNames.add(folder.getName());
						}
					}
				}
			}
			
			// Both lists are sorted only on success; the early returns and the catch skip this.
			Collections.sort(users);			
			Collections.sort(sharedFolderList);
			return true;
		} catch (Exception e) {
			// Any exception is logged with its message and false is returned. Entries read before
			// the failure stay in the lists.
			Logger2.log(40000, this, e.getMessage());
			return false;
		}
	}

	public void refreshSharedFoldersAsync() {
		
		// Starts a new thread per call, names it, refreshes the shared folders only, and returns
		// without waiting.
		Runnable r = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
				refreshSharedFolders();
			}
		};
		new Thread(r).start();
	}
	
	

	private void copyHomeTemplate(CacheFolder userFolder) {
		
		// The template lives in the server home directory. If it is missing, writeHomeTemplate may
		// create it first.
		File f = new File(ServerConfig.getInstance().getHomeDirPath(), TEMPLATE_FILE_NAME);
		if (!f.exists()) {
			writeHomeTemplate(f);
		}

		try {
			// If the template still does not exist, the FileNotFoundException is caught below and
			// logged, and nothing is copied.
			FileReader fr = new FileReader(f);
			LineNumberReader lnr = new LineNumberReader(fr);
			
			String line;
			while ((line = lnr.readLine()) != null) {
				// Each line is split on a decoded delimiter. Token 0 is the source path, and a
				// source that does not exist is skipped.
				Tokenizer st = new Tokenizer(line, StringDecoder.decode(""));
				File srcFile = new File(st.getToken(0));
				if (!srcFile.exists()) {
					continue;
				}
				File dstFile;
				
				// With two or more tokens, token 1 is the destination relative to the user's
				// directory and its parent folders are created. Otherwise the file keeps its own
				// name at the top of the home.
				if (st.countTokens() >= 2) {
					// Full path
					dstFile = new File(userFolder.ensureDirectory(), st.getToken(1));					
					dstFile.getParentFile().mkdirs();
					
				} else {
					dstFile = new File(userFolder.ensureDirectory(), srcFile.getName());
				}

				FileUtils.copyFile(srcFile, dstFile);
			}
			lnr.close();
			fr.close();
			
		} catch (IOException e) {
			// Read and copy failures that surface as IOException are logged with their stack
			// trace; files already copied stay in place.
			Logger2.logThrowable(40000, this, e.getMessage(), e);
		}
	}

	public List<CacheEntry2> getActiveSharedFolders() {
		List<CacheEntry2> ret = new ArrayList<CacheEntry2>();
		for(int i=0; i < sharedFolderList.size(); i++) {
			// Builds a new list each call holding entries with either public flag set; the list
			// itself is not kept.
			if (sharedFolderList.get(i).isEnabled() || sharedFolderList.get(i).isDirectory()) {
				// shared
				ret.add(sharedFolderList.get(i));				
			}
		}
		return ret;
	}

	private boolean writeSharedFolder(CacheEntry2 fd, Node node) {
		
	    // Child elements follow the same fixed order, each preceded by a three-level indent.
	    Element element = doc.createElement(PK_NAME_ATTR);
	    element.appendChild(doc.createTextNode(fd.getKeyOrName()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);
	    

	    element = doc.createElement(SHARED_NAME_ATTR);
	    element.appendChild(doc.createTextNode(fd.getName()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);
	    
	    element = doc.createElement(PATH_ATTR);
	    element.appendChild(doc.createTextNode(fd.getPath()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);
	    
	    element = doc.createElement(PUBLIC_READ_ATTR);
	    element.appendChild(doc.createTextNode(""  + fd.isEnabled()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);
	    
	    element = doc.createElement(PUBLIC_WRITE_ATTR);
	    element.appendChild(doc.createTextNode("" + fd.isDirectory()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);

	    element = doc.createElement(CREATED_ON_ATTR);
	    // The size field is written under createdOn, and loadConfig reads it back into setSize.
	    element.appendChild(doc.createTextNode("" + fd.getSize()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);

	    // Encrypted flag
	    element = doc.createElement(ENCRYPTED_ATTR);
	    // isHidden is stored under the encrypted element.
	    element.appendChild(doc.createTextNode("" + fd.isHidden()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);

	    element = doc.createElement(RECYCLING_BIN_ATTR);
	    element.appendChild(doc.createTextNode("" + fd.isArchived()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);

	    element = doc.createElement(QUOTA_ATTR);
	    // The version key is stored under the quota element name.
	    element.appendChild(doc.createTextNode("" + fd.getVersionKey()));
	    node.appendChild(whitespace(3));
	    node.appendChild(element);

	    Node notificationsNode = doc.createElement(NOTIFICATIONS_TAG);
	    // Each notification item becomes an element with three attributes holding its label,
	    // enabled flag and locked flag.
	    for (int i = 0; i < fd.getItems().size(); i++) {
	    	Element el = doc.createElement(StringDecoder.decode(""));
	    	el.setAttribute(StringDecoder.decode(""), ((OptionState) fd.getItems().get(i)).getLabel());
	    	el.setAttribute(StringDecoder.decode(""), "" + ((OptionState) fd.getItems().get(i)).isEnabled());
	    	el.setAttribute(StringDecoder.decode(""), "" + ((OptionState) fd.getItems().get(i)).isLocked());
	    	notificationsNode.appendChild(whitespace(4));
	    	notificationsNode.appendChild(el);
	    	notificationsNode.appendChild(whitespace(3));
	    }
	    node.appendChild(whitespace(3));
	    node.appendChild(notificationsNode);
	    node.appendChild(whitespace(2));
	    // Returns false in every path shown; saveConfig ignores the value.
	    return false;
	}
	
	/**
	   @return null if successful; a non-null value is returned 
	   if the operation cannot be performed. The return value 
	   is used as an error message. 
	*/
	public String setSharedFolderAccess(String username,
			String sharedName,
			boolean read,
			boolean write) {
	
		// The shared folder is resolved before the user null check. resolveSharedFolder accepts a
		// null user folder, so the order is harmless.
		CacheFolder uf = findUser(username);
		CacheEntry2 fd = resolveSharedFolder(sharedName, uf);
		
		// A non-null result is a decoded error text for the caller to show.
		if (uf == null) {
			return StringDecoder.decode("");
		}
		
		if (fd == null) {
			return StringDecoder.decode("");
		}
		
		CacheEntry cbe = null;
		for (int i = 0; i < uf.getEntries().size(); i++) {
			// The user's entry is found by the resolved folder's key, not by the name passed in.
			if (((CacheEntry) uf.getEntries().get(i)).getSharedName().equals(fd.getKeyOrName())) {
				cbe = (CacheEntry) uf.getEntries().get(i);
				break;
			}
		}
		
		if (cbe == null) {
			cbe = new CacheEntry();
			// A user without an entry for this folder gets a new entry added to its list.
			uf.getEntries().add(cbe);
		}
		
		cbe.setAllowRead(read);		
		cbe.setAllowWrite(write);
		
		// Null means success. The change is in memory only until saveConfig runs.
		return null;   
	}
		
	public String getUsersXml() {
		// Returns the inherited XML text for the users section.
		return getSectionXml("users", true);
	}

	
	public List<CacheEntry2> getSharedFolders() {
		// Returns the live list, so callers that change it change what saveConfig writes.
		return sharedFolderList;
	}

	public CacheFolder findUserByEmail(String emailAddress) {
		
		// Compares the stored title, which addUser sets from the email, ignoring case, and returns
		// the first match or null.
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getTitle() != null && 
					users.get(i).getTitle().equalsIgnoreCase(emailAddress)) {
				return users.get(i);
			}
		}
		return null;
	}
	
}
