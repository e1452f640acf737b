/*
 * Keeps the application's shared folders and user accounts in memory, loads them from an XML
 * configuration file and writes them back to it. The single instance comes from getInstance; its
 * constructor runs loadConfig and then ensureIntegrity, which adds a bare entry for every
 * SecurityManager account missing from the file. Folders are found by key through fetchFolderByPk,
 * which also builds holders for reserved keys, and users are found by login through
 * fetchUserByLogin, ignoring case. associateFolderToUser, alterUserName, addSharedFolder and
 * removeFolder change only memory, so a later save is needed to keep their effect, while
 * addOrModifyUser, addNewUser and ensureIntegrity call save themselves. The disk-usage methods do
 * their work on a new thread and return at once.
 */
package com.velronia.wefmanager.users;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.util.FolderPaths;
import com.velronia.wefmanager.util.LicenseChecker2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The inherited document field and helpers (goDeepAndGetElementNode, getEmbeddedNodeValue,
 * extraPadding, readConfigFile, restoreLastBackup, saveDocumentWithBackup) do the XML work; this
 * class maps nodes to UserHolder and FolderHolder objects and back.
 */
public class UserManager extends XmlConfigDocument {
    private static final String SHARED_NAME_KEY = "sharedName";
    private static final String INCLUDE_FOLDERS_KEY = "includeFolders";
    private static final String ALLOW_WRITE_KEY = "allowWrite";
    /**
     * Filled by loadConfig, sorted after loading and extended by addNewUser and ensureIntegrity.
     * Lookups through fetchUserByLogin ignore case, while loadConfig's duplicate check,
     * hasTemplateUser and removeUser compare exactly.
     */
    private List<UserHolder> users;
    /**
     * Kept sorted by addSharedFolder and loadConfig. loadConfig drops entries with a blank or
     * repeated key, and the first entry with a given key wins.
     */
    private List<FolderHolder> folders = new ArrayList<FolderHolder>();
    private static final String PERM_FLAG_KEY = "permFlag";
    public static final String MOUNTING_POINT_FOR_TMP4SMTP = "";
    private static final String PATH_KEY = "path";
    private static final String NOTIFICATIONS_KEY = "notifications";
    /**
     * Created lazily by getInstance with no locking, so two threads making the first call at the
     * same moment could each build an instance.
     */
    private static UserManager instance = null;
    private static final String PUBLIC_READ_KEY = "publicRead";
    private static final String PK_NAME_KEY = "pkName";
    private static final String AUTO_CLEAN_DAYS_KEY = "acDays";
    private static final String PUBLIC_WRITE_KEY = "publicWrite";
    /**
     * Read once from a system property, with a default. loadConfig and isMaxUsersReached treat
     * this login apart from the license limit, and addOrModifyUser copies its folder mappings to
     * every user it creates.
     */
    public static final String templateUserName = System.getProperty(unnamed.M.B(""), unnamed.M.B(""));

    private static final String ENCRYPTED_KEY = "encrypted";
    private static final String RECYCLING_BIN_ENABLED_KEY = "recyclingBinEnabled";
    private static final String SHARED_FOLDERS_KEY = "sharedFolders";
    private static final String ALLOW_READ_KEY = "allowRead";
    private static final String LOG_TAG = "UserManager";
    private static final String QUOTA_KEY = "quota";
    private static final String CREATED_ON_KEY = "createdOn";
    /**
     * Each line of this file names a source file, optionally followed by "|" and a path relative
     * to the user's home directory; copyHomeTemplate reads it.
     */
    private static final String HOME_TEMPLATE_FILE_NAME = "UserHomeTemplate.txt";

    /**
     * Returns null on success and a non-null message when the user or the folder can't be found.
     * An existing mapping for the folder's key is updated in place; otherwise a new one is
     * appended. Nothing is saved. The folder is resolved with the user passed in, so the reserved
     * home key maps to that user's own home holder.
     */
    public String associateFolderToUser(String userId, String pk, boolean allowRead, boolean allowWrite) {
        UserHolder user = fetchUserByLogin(userId);
        FolderHolder folder = fetchFolderByPk(pk, user);
        if (user == null) {
            return unnamed.M.B("");
        }
        if (folder == null) {
            return unnamed.M.B("");
        }
        UserFolder link = null;
        for (int i = 0; i < user.getFolderMappings().size(); i++) {
            // Keys are compared exactly, so a mapping whose key differs only in case is treated as
            // absent and a second mapping is added.
            if (user.getFolderMappings().get(i).getSharedFolderNamePk().equals(folder.getPkNameNeverNull())) {
                link = (user.getFolderMappings().get(i));
                break;
            }
        }
        if (link == null) {
            link = new UserFolder();
            link.setUserLogin(user.getLogin());
            link.setSharedFolderNamePk(folder.getPkNameNeverNull());
            user.getFolderMappings().add(link);
        }
        link.setAllowRead(allowRead);
        link.setAllowWrite(allowWrite);
        return null;
    }

    /**
     * Changes only the in-memory login. SecurityManager and the file are not updated here;
     * addOrModifyUser renames in both places.
     */
    public boolean alterUserName(String oldUserId, String newUserId) {
        UserHolder user = fetchUserByLogin(oldUserId);
        if (user == null) {
            return false;
        }
        user.setLogin(newUserId);
        return true;
    }

    /**
     * Encryption is forced off when the atRestEncryption setting is false. Duplicate keys are not
     * checked here; after a save and reload, loadConfig keeps only the first folder with each key.
     * Nothing is saved.
     */
    public void addSharedFolder(String folderPathWithoutTrailingSlashes, String nickName, boolean publicRead, boolean publicWrite, boolean encrypted, boolean recyclingBinEnabed) {
        if (!AppConfig.getInstance().getBooleanValue("atRestEncryption")) {
            encrypted = false;
        }
        folders.add(new FolderHolder(folderPathWithoutTrailingSlashes, nickName, publicRead, publicWrite, encrypted, recyclingBinEnabed));
        Collections.sort(folders);
    }

    /**
     * Removes every user's mappings to the key before removing the folder, so the mappings are
     * stripped even when no folder matches and false is returned. Matching is exact, and only the
     * first folder with the key is removed.
     */
    public boolean removeFolder(String folderPk) {
        for (int i = 0; i < users.size(); i++) {
            List<UserFolder> folderMappings = users.get(i).getFolderMappings();
            // The loop runs backwards so that removing index j doesn't shift a later, still
            // unchecked mapping into the slot just checked.
            for (int j = folderMappings.size() - 1; j >= 0; j--) {
                if (folderMappings.get(j).getSharedFolderNamePk().equals(folderPk)) {
                    folderMappings.remove(j);
                }
            }
        }
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPkNameNeverNull().equals(folderPk)) {
                folders.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the files listed in UserHomeTemplate.txt into the user's {@linkplain UserHolder#getHomeDirectory() home folder}.
     */
    private void copyHomeTemplate(UserHolder newUser) {
        File templateFile = new File(StaticConfig.getInstance().getConfigFolder(), HOME_TEMPLATE_FILE_NAME);
        // A missing template file is created before reading. If creation fails, the FileReader
        // below throws, and the exception is logged by the catch block.
        if (!templateFile.exists()) {
            createDefaultTemplate(templateFile);
        }
        try {
            FileReader fr = new FileReader(templateFile);
            LineNumberReader lnr = new LineNumberReader(fr);
            // With the line "/opt/t/readme.txt|docs/readme.txt", the file is copied to
            // home/docs/readme.txt and the docs folder is created first. With only
            // "/opt/t/readme.txt", it goes to home/readme.txt. Lines whose source file doesn't
            // exist are skipped.
            for (String line; ((line = lnr.readLine()) != null);) {
                Tokenizer tokenizer = new Tokenizer(line, "|");
                File srcFile = new File(tokenizer.getToken(0));
                if (!srcFile.exists()) {
                    continue;
                }
                File destFile = null;
                if (tokenizer.countTokens() >= 2) {
                    String relativePath = tokenizer.getToken(1);
                    destFile = new File(newUser.getHomeDirectory(), relativePath);
                    destFile.getParentFile().mkdirs();
                } else {
                    destFile = new File(newUser.getHomeDirectory(), srcFile.getName());
                }
                FileUtil2.copyFile(srcFile, destFile);
            }
            lnr.close();
            fr.close();
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }
    }

    /**
     * Starts a new thread and returns at once. The thread computes usage for all users first and
     * then, if runForFolders is true, for every folder in turn.
     */
    public void calculateDiskUsageForEveryOne(final boolean runForFolders) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(unnamed.M.B(""));
                UserManager.this.calculateDiskUsageForAllUsers();
                if (runForFolders) {
                    UserManager.this.calculateFolderDiskUsage();
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Uses newLogin as the email and passes all other arguments through to the full overload.
     */
    public int addOrModifyUser(String fullName, String oldLogin, String newLogin, String password, String confirmPwd, int browserType, String homePath, String quota, boolean encrypted, boolean recyclingBinEnabed, int autoCleanDays) {
        return addOrModifyUser(fullName, oldLogin, newLogin, password, confirmPwd, newLogin, browserType, homePath, quota, encrypted, recyclingBinEnabed, autoCleanDays);
    }

    /**
     * When the key ends with a given suffix, its last character is dropped first. The reserved
     * home key then resolves to the given user's home folder. Without a user, the call is logged
     * with a stack trace and falls through to the normal search. Stored folders are matched
     * exactly. If none matches, two more reserved keys produce a holder built on each call, which
     * is never added to the folder list.
     */
    public FolderHolder fetchFolderByPk(String recyclingReqFolder, UserHolder userHolder) {
        if (recyclingReqFolder == null) {
            return null;
        }
        if (recyclingReqFolder.endsWith(unnamed.M.B(""))) {
            recyclingReqFolder = recyclingReqFolder.substring(0, recyclingReqFolder.length() - 1);
        }
        if (recyclingReqFolder.equals("SYNAMAN_USER_HOME")) {
            if (userHolder != null) {
                return userHolder.getFolderHolderForHome();
            }
            // Without a user there is no home folder to return, so the key is then looked up among
            // the stored folders like any other.
            LoggingFW.log(40000, this, unnamed.M.B(""), new Throwable());
        }
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPkNameNeverNull().equals(recyclingReqFolder)) {
                return folders.get(i);
            }
        }
        // The holder built here points at FolderPaths folder 1 and gets the current time as
        // createdOn, so two calls return distinct objects with different timestamps.
        if (recyclingReqFolder.equals("")) {
            FolderHolder folder = new FolderHolder();
            folder.setCreatedOn(System.currentTimeMillis());
            folder.setPath(new File(FolderPaths.getInstance().getFolderPath(1)).getAbsolutePath());
            folder.setPkName("");
            folder.setPublicRead(false);
            folder.setPublicWrite(false);
            folder.setSharedName("");
            return folder;
        } else if (recyclingReqFolder.equals("QUICK_SHARE_MP")) {
            FolderHolder folder = new FolderHolder();
            folder.setCreatedOn(System.currentTimeMillis());
            folder.setPath(FolderPaths.getInstance().getOrCreateFolder(3).getAbsolutePath());
            folder.setPkName("QUICK_SHARE_MP");
            folder.setPublicRead(false);
            folder.setPublicWrite(false);
            folder.setSharedName("QUICK_SHARE_MP");
            return folder;
        }
        return null;
    }

    /**
     * Returns the live list, so callers that change it change the manager's state directly and may
     * break the sorted order.
     */
    public List<FolderHolder> getFolders() {
        return folders;
    }

    /**
     * The first call loads the configuration and reconciles it with SecurityManager before
     * returning.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Called from the disk-usage thread, and runs over the shared users list.
     */
    private void calculateDiskUsageForAllUsers() {
        for (UserHolder user : users) {
            LoggingFW.log(10000, this, unnamed.M.B("") + user.getLogin());
            user.calculateDiskUsage();
        }
    }

    /**
     * The list must exist before loadConfig, because loadConfig returns early without assigning it
     * when the file is missing. ensureIntegrity runs after loading so it only adds accounts the
     * file didn't contain.
     */
    private UserManager() {
        users = new ArrayList<UserHolder>();
        loadConfig();
        ensureIntegrity();
    }

    /**
     * @return all the folders that are publicly readable or writable.
     */
    public List<FolderHolder> getPublicFolders() {
        // Builds a new list each call, but its entries are the same FolderHolder objects as in
        // folders.
        List<FolderHolder> list = new ArrayList<FolderHolder>();
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).isPublicRead() || folders.get(i).isPublicWrite()) {
                list.add(folders.get(i));
            }
        }
        return list;
    }

    /**
     * Resolves the current user's login from the session and then looks that login up, so the
     * reserved home key finds the session user's home folder.
     */
    public FolderHolder fetchFolderByPk(String recyclingReqFolder, HttpServletRequest request) {
        return fetchFolderByPk(recyclingReqFolder, new SessionUserIdentifier().getUserCurrentUserId(request));
    }

    /**
     * Despite its name, matches folder keys ignoring case, unlike fetchFolderByPk, which compares
     * exactly. Reserved keys are not handled here.
     */
    public FolderHolder getFolderByName(String recyclingReqFolder) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPkNameNeverNull().equalsIgnoreCase(recyclingReqFolder)) {
                return folders.get(i);
            }
        }
        return null;
    }

    /**
     * Returns false when either login is null, when both are equal ignoring case, or when either
     * user is unknown. Each source mapping is resolved against the source user; mappings whose
     * folder no longer resolves are skipped, and the rest are added to the target with all their
     * permission flags.
     */
    private boolean copyFolderMappings(String fromLogin, String toLogin) {
        if (fromLogin != null && toLogin != null && !fromLogin.equalsIgnoreCase(toLogin)) {
            UserHolder fromHolder = fetchUserByLogin(fromLogin);
            UserHolder toHolder = fetchUserByLogin(toLogin);
            if (fromHolder == null || toHolder == null) {
                return false;
            }
            for (UserFolder userFolderFrom : fromHolder.getFolderMappings()) {
                FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(userFolderFrom.getSharedFolderNamePk(), fromHolder);
                if (folderHolder != null) {
                    toHolder.addFolder(folderHolder, userFolderFrom.isAllowRead(), userFolderFrom.isAllowWrite(), userFolderFrom.isIncludeFolders(), userFolderFrom.isAllowCopyPaste(), userFolderFrom.isAllowDelete(), userFolderFrom.isAllowNewFolder(), userFolderFrom.isAllowRename(), userFolderFrom.isAllowZipUnzip());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Users with a null or blank login are left out of the written file.
     */
    private Node buildUsersXmlNode() {
        Node usersNode = document.createElement("users");
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getLogin() == null || users.get(i).getLogin().trim().length() == 0) {
                continue;
            }
            Element userNode = document.createElement("user");
            appendUserXml(users.get(i), userNode);
            usersNode.appendChild(extraPadding(2));
            usersNode.appendChild(userNode);
            usersNode.appendChild(extraPadding(i == users.size() - 1 ? 1 : 2));
        }
        return usersNode;
    }

    /**
     * Runs on the thread started by calculateDiskUsageForEveryOne or
     * calculateDiskUsageForEveryFolder, and passes false to every folder.
     */
    private void calculateFolderDiskUsage() {
        for (FolderHolder f : folders) {
            f.computeDiskUsageIfNecessary(false);
        }
    }

    /**
     * Restores the last backup before reading. A missing or unreadable file returns false before
     * the lists are cleared, so the previous contents stay. Once parsing starts, any exception
     * returns false and leaves the lists only partly filled.
     */
    private boolean loadConfig() {
        restoreLastBackup(getConfigFilePath());
        if (!new File(getConfigFilePath()).exists()) {
            return false;
        }
        if (!readConfigFile(getConfigFilePath())) {
            return false;
        }
        // The license status is read once per load. Folder quotas are read only when it is at
        // least 3; otherwise they keep the FolderHolder default.
        int status = new LicenseChecker2().getLicenseStatus(true);
        boolean licIsGood = status >= 3;
        users.clear();
        folders.clear();
        try {
            // Read Folders
            Set<String> uniquePk = new HashSet<String>();
            Set<String> uniqueUserLogins = new HashSet<String>();
            Node _sharedFoldersNode, aSharedFolderNode;
            if ((_sharedFoldersNode = goDeepAndGetElementNode(SHARED_FOLDERS_KEY, 2)) != null) {
                NodeList sharedFolderNodes = _sharedFoldersNode.getChildNodes();
                for (int i = 0; i < sharedFolderNodes.getLength(); i++) {
                    if ((aSharedFolderNode = sharedFolderNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                        FolderHolder folderHolder = new FolderHolder();
                        try {
                            folderHolder.setCreatedOn(Long.parseLong(getEmbeddedNodeValue(aSharedFolderNode, CREATED_ON_KEY)));
                        } catch (NumberFormatException nfe) {
                            // a missing or malformed createdOn value is ignored
                        }
                        folderHolder.setPath(getEmbeddedNodeValue(aSharedFolderNode, PATH_KEY).trim());
                        folderHolder.setSharedName(getEmbeddedNodeValue(aSharedFolderNode, SHARED_NAME_KEY).trim());
                        folderHolder.setPkName(getEmbeddedNodeValue(aSharedFolderNode, PK_NAME_KEY).trim());
                        // Each flag is true only when the stored text exactly equals the expected
                        // value; any other text, including different case, gives false.
                        folderHolder.setPublicRead(getEmbeddedNodeValue(aSharedFolderNode, PUBLIC_READ_KEY).equals(unnamed.M.B("")));
                        folderHolder.setPublicWrite(getEmbeddedNodeValue(aSharedFolderNode, PUBLIC_WRITE_KEY).equals(unnamed.M.B("")));
                        folderHolder.setEncrypted(getEmbeddedNodeValue(aSharedFolderNode, ENCRYPTED_KEY).equals(unnamed.M.B("")));
                        folderHolder.setRecyclingBinEnabled(getEmbeddedNodeValue(aSharedFolderNode, RECYCLING_BIN_ENABLED_KEY).equals(unnamed.M.B("")));
                        if (licIsGood) {
                            folderHolder.setQuotaAndDiskUsage(getEmbeddedNodeValue(aSharedFolderNode, QUOTA_KEY));
                        }

                        Node notificationsNode;
                        // Each element child of the notifications node becomes one
                        // NotificationBean with an email and upload and download flags; text nodes
                        // between them are skipped.
                        if ((notificationsNode = goDeepAndGetElementNode(aSharedFolderNode, NOTIFICATIONS_KEY, 2)) != null) {
                            NodeList notificationNodes = notificationsNode.getChildNodes();
                            for (int j = 0; j < notificationNodes.getLength(); j++) {
                                if (notificationNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    Element thisNotificationNode = (Element) notificationNodes.item(j);
                                    NotificationBean bean = new NotificationBean();
                                    bean.setEmail(thisNotificationNode.getAttribute("email"));
                                    bean.setDownload(thisNotificationNode.getAttribute(unnamed.M.B("")).equals(unnamed.M.B("")));
                                    bean.setUpload(thisNotificationNode.getAttribute(unnamed.M.B("")).equals(unnamed.M.B("")));
                                    folderHolder.getNotifications().add(bean);
                                }
                            }
                        }
                        // Folders with a blank key are dropped, so a folder can only be referenced
                        // by a non-blank key after loading.
                        if (folderHolder.getPkName().trim().length() != 0 && !uniquePk.contains(folderHolder.getPkName())) {
                            folders.add(folderHolder);
                            uniquePk.add(folderHolder.getPkName());
                        }
                    }
                }
            }
            // Read Users
            Node _usersNode;
            if ((_usersNode = goDeepAndGetElementNode("users", 2)) != null) {
                NodeList userNodes = _usersNode.getChildNodes();
                for (int i = 0; i < userNodes.getLength(); i++) {
                    Node aUserNode;
                    if ((aUserNode = userNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
                        String login = getEmbeddedNodeValue(aUserNode, unnamed.M.B(""));
                        // Entries without a login are skipped before any other field is read.
                        if (login.trim().length() == 0) {
                            continue;
                        }
                        UserHolder userHolder = new UserHolder();
                        userHolder.setLogin(login.trim());
                        userHolder.setFullName(getEmbeddedNodeValue(aUserNode, unnamed.M.B("")).trim());
                        userHolder.setEmail(getEmbeddedNodeValue(aUserNode, "email").trim());
                        userHolder.setHomePath(getEmbeddedNodeValue(aUserNode, unnamed.M.B("")).trim());
                        // Defaults to "0" when the value is absent, but non-numeric text throws
                        // NumberFormatException, which the outer catch turns into a failed load.
                        userHolder.setBrowserType(Integer.parseInt(getEmbeddedNodeValue(aUserNode, unnamed.M.B(""), "0")));
                        userHolder.setPlex(getEmbeddedNodeValue(aUserNode, unnamed.M.B("")).equals(unnamed.M.B("")));
                        userHolder.setQuota(getEmbeddedNodeValue(aUserNode, QUOTA_KEY).trim());
                        userHolder.setHfEncrypted(getEmbeddedNodeValue(aUserNode, unnamed.M.B("")).equals(unnamed.M.B("")));
                        // Unlike the other flags, this one is compared ignoring case.
                        userHolder.setRecyclingBinEnabled(getEmbeddedNodeValue(aUserNode, RECYCLING_BIN_ENABLED_KEY).equalsIgnoreCase(unnamed.M.B("")));
                        // The level comes from SecurityManager, not from the XML, so it always
                        // reflects the security store at load time.
                        userHolder.setLevel(SecurityManager.getInstance().getUserLevel(userHolder.getLogin()));
                        userHolder.setAutoCleanDays(getEmbeddedNodeValueInt(aUserNode, AUTO_CLEAN_DAYS_KEY, 0));
                        // For users of level 2, the full name read above is replaced.
                        if (userHolder.getLevel() == 2) {
                            userHolder.setFullName(unnamed.M.B(""));
                        }
                        Node userFoldersNode;
                        if ((userFoldersNode = goDeepAndGetElementNode(aUserNode, unnamed.M.B(""), 2)) != null) {
                            NodeList userFolderXmls = userFoldersNode.getChildNodes();
                            for (int j = 0; j < userFolderXmls.getLength(); j++) {
                                if (userFolderXmls.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                    Element aUserFolderXml = ((Element) userFolderXmls.item(j));
                                    UserFolder uf = new UserFolder();
                                    uf.setUserLogin(userHolder.getLogin());
                                    // allowRead and allowWrite are set only when their attributes
                                    // exist. initialFlagFromOlderValues is called after them, and
                                    // only when no permFlag attribute exists. A malformed permFlag
                                    // falls back to 1.
                                    if (aUserFolderXml.hasAttribute(ALLOW_READ_KEY)) {
                                        uf.setAllowRead(aUserFolderXml.getAttribute(ALLOW_READ_KEY).equals(unnamed.M.B("")));
                                    }
                                    if (aUserFolderXml.hasAttribute(ALLOW_WRITE_KEY)) {
                                        uf.setAllowWrite(aUserFolderXml.getAttribute(ALLOW_WRITE_KEY).equals(unnamed.M.B("")));
                                    }
                                    if (aUserFolderXml.hasAttribute(PERM_FLAG_KEY)) {
                                        uf.setPermFlag(FileUtil2.parseIntOrDefault(aUserFolderXml.getAttribute(PERM_FLAG_KEY), 1));
                                    } else {
                                        uf.initialFlagFromOlderValues();
                                    }
                                    uf.setIncludeFolders(aUserFolderXml.getAttribute(INCLUDE_FOLDERS_KEY).equals(unnamed.M.B("")));
                                    // The mapping's folder key is stored under the same attribute
                                    // name that appendUserXml writes.
                                    uf.setSharedFolderNamePk(aUserFolderXml.getAttribute(SHARED_NAME_KEY));
                                    userHolder.getFolderMappings().add(uf);
                                }
                            }
                        }
                        // Users are admitted in file order, so once the license limit is reached,
                        // later users are dropped and also removed from SecurityManager. Level 2
                        // users and the template login are always admitted. The SecurityManager
                        // change is not saved here.
                        if (!uniqueUserLogins.contains(userHolder.getLogin())) {
                            if (userHolder.getLevel() == 2 || userHolder.getLogin().equalsIgnoreCase(templateUserName) || !isMaxUsersReached()) {
                                users.add(userHolder);
                                uniqueUserLogins.add(userHolder.getLogin());
                            } else {
                                SecurityManager.getInstance().removeUser(userHolder.getLogin());
                            }
                        }
                    }
                }
            }
            // Sorting happens only after both sections are read, so the file order decides which
            // duplicates and which users over the limit are dropped.
            Collections.sort(users);
            Collections.sort(folders);
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and the caller gets false.
            LoggingFW.log(40000, this, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns the first user whose email matches ignoring case; users without an email are
     * skipped.
     */
    public UserHolder fetchUserByEmail(String email) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getEmail() != null && users.get(i).getEmail().equalsIgnoreCase(email)) {
                return users.get(i);
            }
        }
        return null;
    }

    /**
     * The configuration file sits directly in the StaticConfig configuration folder.
     */
    private String getConfigFilePath() {
        return StaticConfig.getInstance().getConfigFolder() + unnamed.M.B("");
    }

    public FolderHolder fetchFolderByPk(String recyclingReqFolder, String userId) {
        return fetchFolderByPk(recyclingReqFolder, fetchUserByLogin(userId));
    }

    /**
     * Copies templateFile to a second path in the configuration folder and stops if that copy
     * reports failure. It also stops when a given AppConfig flag is true. Otherwise it writes
     * eight CRLF-terminated lines to that second path.
     */
    private void createDefaultTemplate(File templateFile) {
        File destFile = new File(StaticConfig.getInstance().getConfigFolder() + FileUtil2.SEPARATOR + unnamed.M.B(""));
        boolean b = FileUtil2.copyFileToPath(templateFile, destFile.getAbsolutePath());
        if (!b) {
            return;
        }
        if (AppConfig.getInstance().getBooleanValue(unnamed.M.B(""))) {
            return;
        }
        StringBuffer toWrite = new StringBuffer();
        String newLine = "\r\n";
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        toWrite.append(unnamed.M.B("")).append(newLine);
        FileUtil2.writeBytes(destFile, toWrite.toString().getBytes());
    }

    /**
     * Reads from the inherited document, so the result reflects the last load or save, not changes
     * made in memory since.
     */
    public String getFoldersXml() {
        return getDeeperXml(SHARED_FOLDERS_KEY, true);
    }

    /**
     * Returns the first user whose login matches ignoring case, or null for a null id or no match.
     */
    public UserHolder fetchUserByLogin(String userId) {
        if (userId == null) {
            return null;
        }
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getLogin().equalsIgnoreCase(userId)) {
                return users.get(i);
            }
        }
        return null;
    }

    /**
     * A license count of 0 means no limit. Otherwise one extra slot is allowed, plus one more if
     * the template user exists. Counts of 9999999 or more are used unchanged. Example: a count of
     * 5 with a template user gives 7, so 7 users reach the limit.
     */
    public boolean isMaxUsersReached() {
        int maxCount = LicBean.getInstance().getUserCount();
        if (maxCount == 0) {
            return false;
        }
        int extra = 1;
        if (hasTemplateUser()) {
            extra++;
        }
        if (maxCount < 9999999) {
            maxCount += extra;
        }
        return users.size() >= maxCount;
    }

    /**
     * Quick-share keys are never encrypted. Home-folder keys use the user's home-folder flag. Any
     * other key uses the resolved folder's flag. When the user or folder can't be found, a warning
     * is logged and false is returned.
     */
    public boolean isFolderEncrypted(String folderPk, String userId) {
        if (folderPk.equals("QUICK_SHARE_MP") || folderPk.equalsIgnoreCase("QUICK_SHARE_MP$")) {
            return false;
        } else if (folderPk.equalsIgnoreCase("SYNAMAN_USER_HOME") || folderPk.equalsIgnoreCase(unnamed.M.B(""))) {
            UserHolder user = fetchUserByLogin(userId);
            if (user != null) {
                return user.isHfEncrypted();
            } else {
                LoggingFW.log(30000, this, unnamed.M.B("") + userId + unnamed.M.B(""));
                return false;
            }
        } else {
            FolderHolder folder = fetchFolderByPk(folderPk, userId);
            if (folder != null) {
                return folder.isEncrypted();
            } else {
                LoggingFW.log(30000, this, unnamed.M.B("") + folderPk + unnamed.M.B("") + userId);
                return false;
            }
        }
    }

    public String getUsersXml() {
        return getDeeperXml("users", true);
    }

    /**
     * Counts mappings rather than distinct users, so a user with two mappings to the same key is
     * counted twice. Keys are compared exactly.
     */
    public int getUserCountForOneFolder(String folderPk) {
        int count = 0;
        for (int i = 0; i < users.size(); i++) {
            for (int j = 0; j < users.get(i).getFolderMappings().size(); j++) {
                if ((users.get(i).getFolderMappings().get(j)).getSharedFolderNamePk().equals(folderPk)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns -1 when a new user is refused because the license limit is reached, 1 after creating
     * a user and 2 after modifying one. A null oldLogin, or one matching no user, takes the create
     * path. Null home path, quota and confirmation are normalized before use.
     */
    public int addOrModifyUser(String fullName, String oldLogin, String newLogin, String password, String confirmPwd, String email, int browserType, String homePath, String quota, boolean encrypted, boolean recyclingBinEnabed, int autoCleanDays) {
        if (homePath == null) {
            homePath = "";
        }
        if (quota == null) {
            quota = "";
        }
        if (confirmPwd == null) {
            confirmPwd = "";
        }
        if (!AppConfig.getInstance().getBooleanValue("atRestEncryption")) {
            encrypted = false;
        }
        if (oldLogin != null) {
            oldLogin = oldLogin.trim();
        }
        if (newLogin != null) {
            newLogin = newLogin.trim();
        }
        UserHolder user = fetchUserByLogin(oldLogin);
        if (user == null) {
            if (isMaxUsersReached()) {
                LoggingFW.log(40000, this,
                        unnamed.M.B("")
                                + newLogin
                                + unnamed.M.B(""));
                return -1;
            }
            // New logins are stored in lower case. Renames through the modify path below keep the
            // case given.
            newLogin = newLogin.toLowerCase();
            addNewUser(fullName, newLogin, password, confirmPwd, email, browserType, homePath, quota, encrypted);
            // The template user's folder mappings are copied after the new user is saved, and this
            // copy is not followed by another save here.
            if (copyFolderMappings(templateUserName, newLogin)) {
                LoggingFW.log(20000, this,
                        unnamed.M.B("") + newLogin
                                + unnamed.M.B("") + templateUserName);
            }
            return 1;
        }
        user.setFullName(fullName);
        user.setLogin(newLogin);
        user.setBrowserType(browserType);
        user.setHomePath(homePath);
        user.setQuota(quota);
        user.setHfEncrypted(encrypted);
        user.setRecyclingBinEnabled(recyclingBinEnabed);
        user.setAutoCleanDays(autoCleanDays);
        // When the email equals the new login ignoring case, the previously stored email is kept.
        if (!newLogin.equalsIgnoreCase(email)) {
            user.setEmail(email);
        }
        // The password is changed under the old login before any rename below; reversing the order
        // would look up an account that no longer exists under that name.
        if (!(password == null || password.trim().length() == 0)) {
            SecurityManager.getInstance().alterPwd(oldLogin, password, "");
            SecurityManager.getInstance().saveConfig();
        }
        if ((newLogin.trim().length() > 0) && (!newLogin.trim().equalsIgnoreCase(oldLogin.trim()))) {
            SecurityManager.getInstance().alterUserId(oldLogin, newLogin);
            SecurityManager.getInstance().saveConfig();
        }
        // Saves the user file for all changes made above; the SecurityManager changes were saved
        // separately.
        save();
        return 2;
    }

    /**
     * Starts a new thread that computes disk usage for every folder but no user, and returns at
     * once.
     */
    public void calculateDiskUsageForEveryFolder() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(unnamed.M.B(""));
                UserManager.this.calculateFolderDiskUsage();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * The account is registered in SecurityManager with level 1 and saved there before the holder
     * is built. The home template is copied only when a non-blank home path is given. The user is
     * appended without re-sorting, and the file is saved.
     */
    private void addNewUser(String fullName, String newLogin, String password, String confirmPwd, String email, int browserType, String homePath, String quota, boolean encrypted) {
        SecurityManager.getInstance().addUser(newLogin, password, confirmPwd, 1);
        SecurityManager.getInstance().saveConfig();
        UserHolder newHolder = new UserHolder();
        newHolder.setLogin(newLogin);
        newHolder.setFullName(fullName);
        newHolder.setBrowserType(browserType);
        newHolder.setEmail(email);
        newHolder.setHomePath(homePath);
        newHolder.setQuota(quota);
        newHolder.setHfEncrypted(encrypted);
        if (!(homePath == null || homePath.trim().length() <= 0)) {
            copyHomeTemplate(newHolder);
        }
        users.add(newHolder);
        save();
    }

    /**
     * Children are written in a fixed order. The email element is written only when it differs
     * from the login. Each folder mapping is written with its key, permFlag and includeFolders
     * only, so on reload the permFlag branch of loadConfig is taken.
     */
    private boolean appendUserXml(UserHolder user, Node userNode) {
        Element node_Login = document.createElement(unnamed.M.B(""));
        node_Login.appendChild(document.createTextNode(user.getLogin()));
        userNode.appendChild(extraPadding(3));
        userNode.appendChild(node_Login);
        userNode.appendChild(extraPadding(3));
        Element node_FullName = document.createElement(unnamed.M.B(""));
        node_FullName.appendChild(document.createTextNode(user.getFullName()));
        userNode.appendChild(node_FullName);
        userNode.appendChild(extraPadding(3));
        Element node_BrowserType = document.createElement(unnamed.M.B(""));
        node_BrowserType.appendChild(document.createTextNode(user.getBrowserType() + ""));
        userNode.appendChild(node_BrowserType);
        userNode.appendChild(extraPadding(3));
        Element node_Plex = document.createElement(unnamed.M.B(""));
        node_Plex.appendChild(document.createTextNode(user.isPlex() + ""));
        userNode.appendChild(node_Plex);
        userNode.appendChild(extraPadding(3));
        if (!user.isEmailSameAsLogin()) {
            Element node_Email = document.createElement("email");
            node_Email.appendChild(document.createTextNode(user.getEmail()));
            userNode.appendChild(node_Email);
            userNode.appendChild(extraPadding(3));
        }
        Element node_HomePath = document.createElement(unnamed.M.B(""));
        node_HomePath.appendChild(document.createTextNode(user.getHomePath()));
        userNode.appendChild(node_HomePath);
        userNode.appendChild(extraPadding(3));
        Element node_Quota = document.createElement(QUOTA_KEY);
        node_Quota.appendChild(document.createTextNode(user.getQuota()));
        userNode.appendChild(node_Quota);
        userNode.appendChild(extraPadding(3));
        Element node_Encrypted = document.createElement(unnamed.M.B(""));
        node_Encrypted.appendChild(document.createTextNode(user.isHfEncrypted() + ""));
        userNode.appendChild(node_Encrypted);
        userNode.appendChild(extraPadding(3));
        Element node_Recycling = document.createElement(RECYCLING_BIN_ENABLED_KEY);
        node_Recycling.appendChild(document.createTextNode(user.isRecyclingBinEnabled() + ""));
        userNode.appendChild(node_Recycling);
        userNode.appendChild(extraPadding(3));
        Element node_AutoCleanDays = document.createElement(AUTO_CLEAN_DAYS_KEY);
        node_AutoCleanDays.appendChild(document.createTextNode(user.getAutoCleanDays() + ""));
        userNode.appendChild(node_AutoCleanDays);
        userNode.appendChild(extraPadding(3));
        Element ufc = document.createElement(unnamed.M.B(""));
        for (int i = 0; i < user.getFolderMappings().size(); i++) {
            UserFolder uf = user.getFolderMappings().get(i);
            Element ufNode = document.createElement(unnamed.M.B(""));
            ufNode.setAttribute(SHARED_NAME_KEY, uf.getSharedFolderNamePk());
            ufNode.setAttribute(PERM_FLAG_KEY, uf.getPermFlag() + "");
            ufNode.setAttribute(INCLUDE_FOLDERS_KEY, uf.isIncludeFolders() + "");
            ufc.appendChild(extraPadding(4));
            ufc.appendChild(ufNode);
        }
        userNode.appendChild(extraPadding(3));
        userNode.appendChild(ufc);
        userNode.appendChild(extraPadding(3));
        return true;
    }

    /**
     * Only positive amounts are added to the total and logged; each user's own autoCleanHomeFolder
     * decides what is removed.
     */
    public long cleanupHomeFolderForEveryUser() {
        long totalSpaceFreed = 0;
        for (UserHolder user : users) {
            long partial = user.autoCleanHomeFolder();
            if (partial > 0) {
                totalSpaceFreed += partial;
                LoggingFW.log(20000, this,
                        unnamed.M.B("") + user.getLogin() + unnamed.M.B("") + FileUtil2.formatSize(partial));
            }
        }
        return totalSpaceFreed;
    }

    /**
     * Writes every field that loadConfig reads back for a folder, using the same element names;
     * quota is written from getQuotaAndDiskUsage.
     */
    private boolean appendFolderXml(FolderHolder folder, Node sharedFoldernode) {
        Element node_PkName = document.createElement(PK_NAME_KEY);
        node_PkName.appendChild(document.createTextNode(folder.getPkNameNeverNull()));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_PkName);
        Element node_SharedName = document.createElement(SHARED_NAME_KEY);
        node_SharedName.appendChild(document.createTextNode(folder.getSharedName()));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_SharedName);
        Element node_Path = document.createElement(PATH_KEY);
        node_Path.appendChild(document.createTextNode(folder.getPath()));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_Path);
        Element node_PublicRead = document.createElement(PUBLIC_READ_KEY);
        node_PublicRead.appendChild(document.createTextNode(folder.isPublicRead() + ""));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_PublicRead);
        Element node_publicWrite = document.createElement(PUBLIC_WRITE_KEY);
        node_publicWrite.appendChild(document.createTextNode(folder.isPublicWrite() + ""));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_publicWrite);
        Element node_createdOn = document.createElement(CREATED_ON_KEY);
        node_createdOn.appendChild(document.createTextNode(folder.getCreatedOn() + ""));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_createdOn);
        Element node_encrypted = document.createElement(ENCRYPTED_KEY);
        node_encrypted.appendChild(document.createTextNode(folder.isEncrypted() + ""));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_encrypted);
        Element node_recyclingBin = document.createElement(RECYCLING_BIN_ENABLED_KEY);
        node_recyclingBin.appendChild(document.createTextNode(folder.isRecyclingBinEnabled() + ""));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_recyclingBin);
        Element node_quota = document.createElement(QUOTA_KEY);
        node_quota.appendChild(document.createTextNode(folder.getQuotaAndDiskUsage() + ""));
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(node_quota);
        Node notificationElem = document.createElement(NOTIFICATIONS_KEY);
        // Each notification becomes one element with email, upload and download attributes,
        // matching the attributes loadConfig reads.
        for (int i = 0; i < folder.getNotifications().size(); i++) {
            Element containerForNotification = document.createElement(unnamed.M.B(""));
            containerForNotification.setAttribute("email", folder.getNotifications().get(i).getEmail());
            containerForNotification.setAttribute(unnamed.M.B(""), folder.getNotifications().get(i).isUpload() + "");
            containerForNotification.setAttribute(unnamed.M.B(""), folder.getNotifications().get(i).isDownload() + "");
            notificationElem.appendChild(extraPadding(4));
            notificationElem.appendChild(containerForNotification);
            notificationElem.appendChild(extraPadding(3));
        }
        sharedFoldernode.appendChild(extraPadding(3));
        sharedFoldernode.appendChild(notificationElem);
        sharedFoldernode.appendChild(extraPadding(2));
        return false;
    }

    public List<UserHolder> getUsers() {
        return users;
    }

    /**
     * Joins the AppConfig userHomeRoot setting with the login; root "/srv/homes" and login "user1"
     * give "/srv/homes/user1". When goodTime is true, a missing directory is created; if that
     * fails, it is logged and the path is still returned. A blank root gives an empty result.
     */
    public String calculateHomeDirectoryPath(String userId, boolean goodTime) {
        String root = AppConfig.getInstance().getStringValue("userHomeRoot");
        if (root.trim().length() > 0) {
            File homeDir = new File(root, userId);
            if (goodTime && !homeDir.exists()) {
                if (!homeDir.mkdirs()) {
                    LoggingFW.log(40000, this,
                            unnamed.M.B("")
                                    + homeDir.getAbsolutePath() + unnamed.M.B("") + userId);
                }
            }
            LoggingFW.log(10000, LOG_TAG, unnamed.M.B("") + homeDir.getAbsolutePath());
            return homeDir.getAbsolutePath();
        } else {
            LoggingFW.log(10000, LOG_TAG, unnamed.M.B(""));
        }
        return "";
    }

    /**
     * Only users with a null or blank home path are changed and counted; a user is counted even
     * when calculateHomeDirectoryPath returns an empty path. The template is copied to each new
     * home. Nothing is saved.
     */
    public int assignHomeDirectoryToEveryUser() {
        int n = 0;
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getHomePath() != null && users.get(i).getHomePath().trim().length() != 0) {
                continue;
            }
            users.get(i).setHomePath(calculateHomeDirectoryPath(users.get(i).getLogin(), true));
            n++;
            copyHomeTemplate(users.get(i));
        }
        return n;
    }

    /**
     * Adds an entry for every user known to the {@link SecurityManager} but missing here, and saves if anything was added.
     */
    public void ensureIntegrity() {
        // A null account list leaves the users unchanged. Added entries carry only the login, and
        // the file is written only when at least one was added.
        String[] securityUsers = SecurityManager.getInstance().getAllUsers();
        if (securityUsers == null) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < securityUsers.length; i++) {
            if (fetchUserByLogin(securityUsers[i]) == null) {
                UserHolder nuevoUser = new UserHolder();
                nuevoUser.setLogin(securityUsers[i]);
                users.add(nuevoUser);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /**
     * Reloads users and folders from the configuration file.
     */
    public void reloadXML() {
        // A missing or unreadable file leaves the current lists as they were. The result of
        // loadConfig is discarded, and SecurityManager is not reconciled again.
        loadConfig();
    }

    /**
     * Matches the key ignoring case and requires public read or public write on that folder.
     */
    public boolean isPublicFolder(String folderPk) {
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).getPkNameNeverNull().equalsIgnoreCase(folderPk) && (folders.get(i).isPublicRead() || folders.get(i).isPublicWrite())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares exactly, while loadConfig admits the template login ignoring case, so a template
     * user stored in different case isn't counted here.
     */
    private boolean hasTemplateUser() {
        for (UserHolder user : users) {
            if (user.getLogin().equals(templateUserName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the login exactly and removes only the first match. When andFromSecurity is false,
     * nothing is saved and SecurityManager keeps the account. When it is true, the user file is
     * saved before the account is removed and SecurityManager is saved.
     */
    public boolean removeUser(String userId, boolean andFromSecurity) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getLogin().equals(userId)) {
                users.remove(i);
                if (andFromSecurity) {
                    this.save();
                    SecurityManager.getInstance().removeUser(userId);
                    SecurityManager.getInstance().saveConfig();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh document from the in-memory lists, replacing the inherited one, and writes it
     * with a backup. Synchronized so two concurrent saves don't interleave their document
     * building.
     */
    public synchronized boolean save() {
        boolean saved = true;
        LoggingFW.log(10000, this, unnamed.M.B("") + getConfigFilePath());
        this.document = createNewDocument();
        Node wefManager = document.createElement(unnamed.M.B(""));
        document.appendChild(wefManager);
        Node sharedFoldersNode = document.createElement(SHARED_FOLDERS_KEY);
        for (int i = 0; i < folders.size(); i++) {
            Element sharedFolderNode = document.createElement(unnamed.M.B(""));
            // Folders with a blank shared name are left out of the file, while loadConfig drops
            // folders with a blank key.
            if (folders.get(i).getSharedName() == null || folders.get(i).getSharedName().trim().length() == 0) {
                continue;
            }
            appendFolderXml(folders.get(i), sharedFolderNode);
            sharedFoldersNode.appendChild(extraPadding(2));
            sharedFoldersNode.appendChild(sharedFolderNode);
            sharedFoldersNode.appendChild(extraPadding(i == folders.size() - 1 ? 1 : 2));
        }
        wefManager.appendChild(sharedFoldersNode);
        wefManager.appendChild(extraPadding(2));
        wefManager.appendChild(buildUsersXmlNode());
        wefManager.appendChild(extraPadding(0));
        saveDocumentWithBackup(getConfigFilePath());
        return saved;
    }
}
