/*
 * Keeps an in-memory list of CIFS mappings loaded from an XML config file, and turns each mapping
 * into a command-line argument array that it runs through ProcessRunner, either to mount
 * (executeMount) or, through getArgs, to run the command removeMapping can issue. One shared
 * instance is made by getInstance, whose config path counts only on the first call, and
 * requireInstance throws until then. For each mapping a non-empty actual command is tokenized and
 * used as it stands; otherwise the platform picks a private builder, checking Windows, then Linux
 * or Unix, then macOS. addMapping, removeMapping and save rewrite the whole file from the list,
 * and reload rebuilds the list from the file.
 */
package com.velronia.commons.cifs;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.FileUtil2;
import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.velronia.commons.util.xml.XmlConfigDocument;

/**
 * This class is used to mount CIFS file systems. It builds the command line for the operating system it runs on.
 * 
 */
public class CifsManager extends XmlConfigDocument {

    /**
     * Relative to the working directory; replaced only when the constructor gets a non-null,
     * non-empty path.
     */
    private String configPath = "config/CifsMappings.xml";

    // Tag names in the config file
    private static final String rootTag = "CifsData";
    private static final String holdersTag = "cifsHolders";
    private static final String holderTag = "cifsHolder";

    /**
     * Shared by every method; findByName scans it in order, so among names equal ignoring case the
     * first one wins.
     */
    private List<CifsMapping> mappings = new ArrayList<CifsMapping>();
    private static CifsManager instance = null;

    /**
     * Returns an instance of the manager. The first invocation, should supply the path to the config. Subsequently,
     * only the "get" can be called to obtain the instance.
     * 
     * @param configPath
     * @return
     */
    public static CifsManager getInstance(String configPath) {
	// Later calls return the first instance and ignore their argument, even when it names a
	// different path.
	if (instance == null) {
	    instance = new CifsManager(configPath);
	}
	return instance;
    }

    /**
     * Returns an instance of the manager
     * 
     * @return
     * @throws VelroniaRuntimeException
     */
    public static CifsManager requireInstance() {
	if (instance == null) {
	    // Thrown whenever getInstance has not yet been called.
	    throw new VelroniaRuntimeException(unnamed.M.B(""));
	}
	return instance;
    }

    private CifsManager(String configPath) {
	if (configPath != null && !configPath.isEmpty()) {
	    this.configPath = configPath;
	}
	// A missing config file is not an error here: loadConfig returns false and the list stays
	// empty.
	loadConfig();
    }

    /**
     * Returns the live list, not a copy, so changes made through it are written by the next save.
     */
    public List<CifsMapping> getMappings() {
	return mappings;
    }

    /**
     * Windows form used by getArgs: two fixed tokens, the mount path, then one more fixed token,
     * four in all.
     */
    private String[] buildMountArgs(CifsMapping entity) {
	List<String> argList = new ArrayList<>();
	argList.add(unnamed.M.B(""));
	argList.add(unnamed.M.B(""));
	argList.add(entity.getMountToPath());
	argList.add(unnamed.M.B(""));
	return argList.toArray(new String[] {});
    }

    /**
     * Reloads the settings
     */
    public void reload() {
	// Clearing first keeps reload from appending a second copy of every entry; the file read is
	// the config path fixed at construction.
	mappings.clear();
	loadConfig();
    }

    /**
     * Saves the configuration to disk
     * 
     * @return
     */
    public boolean save() {
	// Rebuilds the whole document from the list rather than editing the loaded one, so entries
	// removed from the list vanish from the file.
	document = createNewDocument();
	Element root = document.createElement(rootTag);
	document.appendChild(root);

	Element holders = document.createElement(holdersTag);
	for (CifsMapping entity : mappings) {
	    Element holder = document.createElement(holderTag);
	    // A null or empty actual command is left out of the file; loading then defaults it to an
	    // empty string, which getArgs treats the same as absent.
	    if (entity.getActualCommand() != null && entity.getActualCommand().length() > 0) {
		addElementWithValue(holder, CifsMapping.actualCommandKey, entity.getActualCommand());
	    }
	    addElementWithValue(holder, CifsMapping.friendlyNameKey, entity.getFriendlyName());
	    addElementWithValue(holder, CifsMapping.fileSystemTypeKey, entity.getFileSystemType());
	    addElementWithValue(holder, CifsMapping.hostNameKey, entity.getHostName());
	    addElementWithValue(holder, CifsMapping.mountToPathKey, entity.getMountToPath());
	    addElementWithValue(holder, CifsMapping.mountOptionsKey, entity.getMountOptions());
	    addPasswordElement(holder, CifsMapping.passwordKey, entity.getPassword());
	    addElementWithValue(holder, CifsMapping.userIdKey, entity.getUserID());
	    holders.appendChild(holder);
	}
	root.appendChild(holders);
	// Returns the outcome of savePretty; addMapping and removeMapping ignore it.
	return savePretty(new File(configPath));
    }

    /**
     * One fixed token followed by the mount path; getArgs uses it on Linux, Unix and macOS.
     */
    private String[] buildPathArgs(CifsMapping entity) {
	List<String> argList = new ArrayList<>();
	argList.add(unnamed.M.B(""));
	argList.add(entity.getMountToPath());
	return argList.toArray(new String[] {});
    }

    // Linux and Unix use the same arguments as buildPathArgs.
    private String[] buildUnixPathArgs(CifsMapping entity) {
	return buildPathArgs(entity);
    }

    /**
     * Builds command line output based on what actual command to execute.
     * 
     * @param friendlyName
     * 
     * @return
     */
    public String[] getArgs(String friendlyName) {
	CifsMapping mapping;
	// An unknown name yields null, which executePathMount turns into exit code -1.
	if ((mapping = findByName(friendlyName)) == null) {
	    return null;
	}

	// Check to see if actual command was specified.
	String actualCommand = mapping.getActualCommand();
	// A configured actual command overrides the per-platform builders on every platform.
	if (actualCommand != null && actualCommand.isEmpty() == false) {
	    Tokenizer cp = new Tokenizer(actualCommand, unnamed.M.B(""), '"', false);
	    return cp.getTokens();
	}

	// Branch order is Windows, then Linux or Unix, then macOS; any other platform falls through to
	// the log call and null.
	if (OperatingSystem.isWindows()) {
	    return buildMountArgs(mapping);
	}
	if (OperatingSystem.isLinux() || OperatingSystem.isUnix()) {
	    return buildUnixPathArgs(mapping);
	}
	if (OperatingSystem.isMacOs()) {
	    return buildPathArgs(mapping);
	}

	LoggingFW.log(30000, this, unnamed.M.B(""));
	return null;
    }

    /**
     * Builds command line based on what actual command to execute.
     * 
     * @param friendlyName
     * @return
     */
    public String[] getMountArgs(String friendlyName) {
	CifsMapping mapping;
	if ((mapping = findByName(friendlyName)) == null) {
	    return null;
	}

	// Check to see if actual command was specified.
	String actualCommand = mapping.getActualCommand();
	// Same lookup and override rules as getArgs, but these builders produce the mount command that
	// executeMount runs.
	if (actualCommand != null && actualCommand.isEmpty() == false) {
	    Tokenizer cp = new Tokenizer(actualCommand, unnamed.M.B(""), '"', false);
	    return cp.getTokens();
	}

	if (OperatingSystem.isWindows()) {
	    return buildCredentialArgs(mapping);
	}
	if (OperatingSystem.isLinux() || OperatingSystem.isUnix()) {
	    return buildOptionArgs(mapping);
	}
	if (OperatingSystem.isMacOs()) {
	    return buildLegacyArgs(mapping);
	}

	LoggingFW.log(30000, this, unnamed.M.B(""));
	return null;
    }

    /**
     * Mounts all that are not mounted.
     * 
     * @return
     */
    public List<MountResult> mountMissing() {
	List<MountResult> retVal = new ArrayList<>();
	for (CifsMapping m : mappings) {
	    // isMountedCorrectly is true when the mount directory exists and can be listed; such
	    // mappings are skipped on every platform, unlike in mountAll.
	    if (m.isMountedCorrectly()) {
		continue;
	    }
	    LoggingFW.log(20000, this, unnamed.M.B("") + m.getFriendlyName());
	    MountResult mr = mountMapping(m);
	    // Results carrying ALREADY_MOUNTED_CODE are left out of the returned list, yet their
	    // output is still logged below.
	    if (mr.getExitCode() != MountResult.ALREADY_MOUNTED_CODE) {
		retVal.add(mr);
	    }
	    if (mr.getStderr() != null && mr.getStderr().length() > 0) {
		LoggingFW.log(40000, this, unnamed.M.B("") + m.getFriendlyName() + unnamed.M.B("") + mr.getStderr());
	    }
	    if (mr.getStdout() != null && mr.getStdout().length() > 0) {
		LoggingFW.log(20000, this, unnamed.M.B("") + m.getFriendlyName() + unnamed.M.B("") + mr.getStdout());
	    }
	}
	return retVal;
    }

    /**
     * Mounts all mappings.
     * 
     * @return
     */
    public List<MountResult> mountAll() {
	List<MountResult> retVal = new ArrayList<>();
	for (CifsMapping m : mappings) {
	    MountResult mr = mountMapping(m);
	    // Every mapping is attempted; off Windows this runs the mount command even for mappings
	    // already mounted, and any exit code equal to ALREADY_MOUNTED_CODE is dropped from the
	    // results.
	    if (mr.getExitCode() != MountResult.ALREADY_MOUNTED_CODE) {
		retVal.add(mr);
	    }
	}
	return retVal;
    }

    public MountResult mountMapping(CifsMapping m) {
	MountResult mr = new MountResult(m.getFriendlyName());
	// The already-mounted shortcut applies only on Windows; elsewhere the command always runs.
	if (OperatingSystem.isWindows()) {
	    if (m.isMountedCorrectly()) {
		mr.setExitCode(MountResult.ALREADY_MOUNTED_CODE);
		mr.setStdout(unnamed.M.B(""));
		m.setState(1);
		return mr;
	    }
	}

	StringBuffer so = new StringBuffer();
	StringBuffer se = new StringBuffer();
	StringBuffer command = new StringBuffer();
	// Looks the mapping up again by friendly name, so the command comes from the first
	// case-insensitive match in the list, which need not be m.
	int exitCode = executeMount(m.getFriendlyName(), so, se, command);
	mr.setExitCode(exitCode);
	// State 1 follows exit code 0 and state 2 any other code, including the -1 returned when no
	// command can be built.
	m.setState(exitCode == 0 ? 1 : 2);

	mr.setStderr(se.toString());
	mr.setStdout(so.toString());
	return mr;
    }

    /**
     * macOS mount form: creates the mount directory, then yields a fixed token, a fixed flag plus
     * the options when options are non-empty, one string joining user id, password and host with
     * fixed separators, and the mount path, so 3 or 5 tokens.
     */
    private String[] buildLegacyArgs(CifsMapping entity) {
	List<String> argList = new ArrayList<>();
	ensureMountDir(entity);
	argList.add(unnamed.M.B(""));
	if (entity.getMountOptions() != null && entity.getMountOptions().length() > 0) {
	    argList.add(unnamed.M.B(""));
	    argList.add(entity.getMountOptions());
	}
	// A null user id, password or host is concatenated as the text null.
	String credentials = "" + entity.getUserID() + unnamed.M.B("") + entity.getPassword() + unnamed.M.B("")
		+ entity.getHostName();
	argList.add(credentials);
	argList.add(entity.getMountToPath());
	return argList.toArray(new String[] {});
    }

    public int executePathMount(String friendlyName, StringBuffer stdOut, StringBuffer stdErr,
	    StringBuffer theCommandExecuted) {
	// Uses getArgs, not getMountArgs; removeMapping calls this before it removes a mapping.
	String[] cmd = getArgs(friendlyName);
	if (cmd == null) {
	    stdOut.append(unnamed.M.B(""));
	    // No process runs; a fixed message goes to stdOut and -1 is returned.
	    return -1;
	}
	// Appended to the caller's buffer, not replacing it, so a reused buffer accumulates commands.
	theCommandExecuted.append(FileUtil2.joinArray(cmd, unnamed.M.B("")));
	ProcessRunner pr = new ProcessRunner();
	return pr.runCapture(cmd, stdOut, stdErr);
    }

    private void ensureMountDir(CifsMapping e) {
	File f = new File(e.getMountToPath());
	// A failed mkdirs is only logged; the builder still returns arguments that name the missing
	// directory.
	if (!f.exists()) {
	    if (!f.mkdirs()) {
		LoggingFW.log(40000, this, unnamed.M.B("") + e.getMountToPath());
	    }
	}
    }

    /**
     * Linux and Unix mount form: creates the mount directory, then always yields 7 tokens: two
     * fixed ones, file-system type, host, mount path, a fixed token and one options string.
     */
    private String[] buildOptionArgs(CifsMapping entity) {
	ensureMountDir(entity);
	List<String> argList = new ArrayList<>();
	argList.add(unnamed.M.B(""));
	argList.add(unnamed.M.B(""));
	argList.add(entity.getFileSystemType());
	argList.add(entity.getHostName());
	argList.add(entity.getMountToPath());
	argList.add(unnamed.M.B(""));
	String mountOptions = entity.getMountOptions();
	if (mountOptions != null && !mountOptions.isEmpty()) {
	    // Each credential is appended only when its fixed marker is absent from the lowercased
	    // options; for example options holding the first marker but not the second get only the
	    // password segment added.
	    if (mountOptions.toLowerCase().indexOf(unnamed.M.B("")) == -1) {
		mountOptions += (unnamed.M.B("") + entity.getUserID());
	    }
	    if (mountOptions.toLowerCase().indexOf(unnamed.M.B("")) == -1) {
		mountOptions += (unnamed.M.B("") + entity.getPassword());
	    }
	} else {
	    // Null or empty options are replaced by a string built from just the user id and password.
	    mountOptions = unnamed.M.B("") + entity.getUserID() + unnamed.M.B("") + entity.getPassword();
	}
	argList.add(mountOptions);
	return argList.toArray(new String[] {});
    }

    public int executeMount(String friendlyName, StringBuffer stdOut, StringBuffer stdErr, StringBuffer theCommandExecuted) {
	String[] cmd = getMountArgs(friendlyName);
	if (cmd == null) {
	    stdOut.append(unnamed.M.B(""));
	    return -1;
	}
	theCommandExecuted.append(FileUtil2.joinArray(cmd, unnamed.M.B("")));
	ProcessRunner pr = new ProcessRunner();
	return pr.runCapture(cmd, stdOut, stdErr);
    }

    /**
     * Windows mount form, always 7 tokens: two fixed ones, mount path, host, a fixed token, a
     * fixed prefix joined to the user id, and the password as its own token.
     */
    private String[] buildCredentialArgs(CifsMapping entity) {
	List<String> argList = new ArrayList<>();
	argList.add(unnamed.M.B(""));
	argList.add(unnamed.M.B(""));
	argList.add(entity.getMountToPath());
	argList.add(entity.getHostName());
	argList.add(unnamed.M.B(""));
	argList.add(unnamed.M.B("") + entity.getUserID());
	argList.add(entity.getPassword());
	return argList.toArray(new String[] {});
    }

    private boolean loadConfig() {

	File f = new File(configPath);
	// Returns false without logging, leaving the list as it was, which after reload is empty.
	if (f.exists() == false) {
	    return false;
	}
	try {

	    // Load the new file.
	    InputStream in = new BufferedInputStream(new FileInputStream(f));
	    // A failed read is logged and returns false before any mapping is added.
	    if (false == readConfig(in)) {
		LoggingFW.log(40000, this, unnamed.M.B(""));
		return false;
	    }
	    // If the holders element is not found with depth argument 2, the load still returns true
	    // with no mappings.
	    Node eltHolders = goDeepAndGetElementNode(holdersTag, 2);
	    if (eltHolders != null) {
		NodeList list = eltHolders.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
		    Node data = list.item(i);
		    // Only element children count, so whitespace text between holders is skipped.
		    if (data.getNodeType() == Node.ELEMENT_NODE) {
			CifsMapping e = new CifsMapping();

			// Absent child fields default to the empty string, so these getters do not return null
			// after a load.
			e.setActualCommand(getEmbeddedNodeValue(data, CifsMapping.actualCommandKey, ""));
			e.setFriendlyName(getEmbeddedNodeValue(data, CifsMapping.friendlyNameKey, ""));
			e.setFileSystemType(getEmbeddedNodeValue(data, CifsMapping.fileSystemTypeKey, ""));
			e.setHostName(getEmbeddedNodeValue(data, CifsMapping.hostNameKey, ""));
			e.setMountToPath(getEmbeddedNodeValue(data, CifsMapping.mountToPathKey, ""));
			e.setMountOptions(getEmbeddedNodeValue(data, CifsMapping.mountOptionsKey, ""));
			e.setUserID(getEmbeddedNodeValue(data, CifsMapping.userIdKey, ""));
			e.setPassword(getEmbeddedPassword(data, CifsMapping.passwordKey));

			// Entries with an empty friendly name are dropped.
			if (!e.getFriendlyName().isEmpty()) {
			    mappings.add(e);
			}
		    }
		}
	    }

	    // Done with the file
	    in.close();
	    return true;
	} catch (IOException e) {
	    LoggingFW.log(40000, this, unnamed.M.B("") + configPath + unnamed.M.B("") + e.getMessage());
	}
	return false;
    }

    public CifsMapping findByName(String friendlyName) {
	for (CifsMapping entity : mappings) {
	    // A null argument matches nothing, since equalsIgnoreCase returns false for null.
	    if (entity.getFriendlyName().equalsIgnoreCase(friendlyName)) {
		return entity;
	    }
	}
	return null;
    }

    /**
     * Returns the currently unused drive letters
     * 
     * @return
     */
    public List<String> getFreeDriveLetters() {
	List<String> retVal = new ArrayList<String>();
	File[] devices = File.listRoots();

	char driveLetter = 'A';
	// Compares each root's upper-cased first character with A to Z; with roots C:\ and D:\ the
	// result is A, B and E to Z, 24 letters, and when the only root is / all 26 letters come back.
	for (driveLetter = 'A'; driveLetter <= 'Z'; driveLetter++) {
	    boolean isFree = true;
	    for (File f : devices) {
		if (f.getAbsolutePath().toUpperCase().charAt(0) == driveLetter) {
		    isFree = false;
		    break;
		}
	    }
	    if (isFree) {
		retVal.add("" + driveLetter);
	    }
	}

	return retVal;
    }

    public CifsMapping addMapping(String friendlyName, String hostName, String userName, String password, String mountTo) {
	// Upsert by case-insensitive name: an existing entry keeps its stored name, file-system type,
	// options and actual command, and only host, user, password and mount path change.
	CifsMapping m = findByName(friendlyName);
	if (m == null) {
	    m = new CifsMapping(friendlyName, hostName, mountTo, userName, password);
	    mappings.add(m);
	} else {
	    m.setHostName(hostName);
	    m.setUserID(userName);
	    m.setPassword(password);
	    m.setMountToPath(mountTo);
	}
	// Every call rewrites the config file.
	save();
	return m;
    }

    public boolean removeMapping(String friendlyName, boolean executeMount) {
	CifsMapping m = findByName(friendlyName);
	// The getArgs command runs first and its exit code is only logged; the mapping is removed
	// whether it succeeded or not.
	if (executeMount) {
	    StringBuffer so = new StringBuffer();
	    StringBuffer se = new StringBuffer();
	    StringBuffer command = new StringBuffer();
	    int exitCode = executePathMount(friendlyName, so, se, command);
	    if (exitCode == 0) {
		LoggingFW.log(20000, this, unnamed.M.B("") + command.toString() + unnamed.M.B("") + so.toString()
			+ unnamed.M.B("") + se.toString());
	    } else {
		LoggingFW.log(30000, this, unnamed.M.B("") + exitCode + unnamed.M.B("") + command.toString()
			+ unnamed.M.B("") + so.toString() + unnamed.M.B("") + se.toString());
	    }
	}
	// An unknown name leaves m null, so remove returns false and the file is not saved.
	if (mappings.remove(m)) {
	    save();
	    return true;
	}
	return false;
    }
}
