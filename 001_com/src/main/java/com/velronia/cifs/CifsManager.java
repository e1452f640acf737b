/*
 * Reads mount definitions from an XML file into a list of MountHolder objects, builds a
 * platform-specific argument array for each, runs it as an external process, and writes the list
 * back whenever it changes. A single shared instance is created by init and fetched with
 * getInstance. Mount and unmount requests look up a holder by name and build arguments one of two
 * ways: a stored command string is tokenized, or the arguments are assembled for Windows,
 * Linux/Unix or Mac. A MountResult carries the process exit code and output, and the holder's
 * status is updated from it. Adding, updating or removing a holder saves the whole list to disk.
 */
package com.velronia.cifs;

import com.velronia.common.config.AbstractConfig;
import com.velronia.core.util.FileUtil;
import com.velronia.util.ProcessRunner;
import com.velronia.util.Tokenizer;
import com.velronia.util.OperatingSystem;
import com.velronia.logging.Logger2;
import com.velronia.core.exceptions.ManagerException;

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

/**
 * The XML helpers called below without a qualifier (parseDocument, findNode, getChildText,
 * createDocument, saveDocument and the rest) come from AbstractConfig, along with the shared
 * document field.
 */
public class CifsManager extends AbstractConfig {

	private static final String HOLDER_TAG = "cifsHolder";
	private static final String HOLDERS_TAG = "cifsHolders";
	private static final String ROOT_TAG = "CifsData";

	/**
	 * Default location, a path relative to the working directory; the constructor replaces it only
	 * with a non-null, non-empty path.
	 */
	private String configPath = "config/CifsMappings.xml";

	/**
	 * Set once by init and never reset, so later init calls return the first instance and ignore
	 * their argument.
	 */
	private static CifsManager instance = null;

	/**
	 * Holders in file order, then in the order they were added; findHolder returns the first name
	 * match in this order.
	 */
	private List <MountHolder> holders = new ArrayList<> ();

	/**
	 * Appends to holders rather than replacing them, so reload clears the list first. Returns
	 * false when the file is missing, the XML does not parse or reading fails, and true otherwise.
	 */
	private boolean loadConfig() {

		File f = new File(configPath);
		if (!f.exists())
			return false;

		try {
			InputStream in = new BufferedInputStream(new FileInputStream(f));

			// Returns before any holder is added, so a file that does not parse leaves the list as
			// it was.
			if (parseDocument(in) == false) {
				Logger2.log (40000,  this,
				StringDecoder.decode (""));

				return false;
			}

			Node holderRoot;
			if ((holderRoot = findNode( HOLDERS_TAG, 2)) != null) {

				NodeList list = holderRoot.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					Node nodeEnv;

					// Only element children are read, so whitespace text nodes between entries are
					// skipped.
					if ((nodeEnv = list.item(i)).getNodeType() == Node.ELEMENT_NODE) {

						MountHolder holder = new MountHolder();

						// A missing tag yields the default "", which the argument builders treat
						// the same as an absent command.
						holder.setActualCommand (getChildText (nodeEnv, MountHolder.ACTUAL_COMMAND_TAG, ""));

						holder.setFriendlyName (getChildText ( nodeEnv, MountHolder.FRIENDLY_NAME_TAG, ""));
						holder.setFileSystemType (getChildText ( nodeEnv, MountHolder.FILE_SYSTEM_TYPE_TAG, ""));

						holder.setHostName (getChildText ( nodeEnv, MountHolder.HOST_NAME_TAG, ""));
						holder.setMountToPath (getChildText ( nodeEnv, MountHolder.MOUNT_TO_PATH_TAG, ""));
						holder.setMountOptions (getChildText ( nodeEnv, MountHolder.MOUNT_OPTIONS_TAG, ""));

						holder.setUserID (getChildText ( nodeEnv, MountHolder.USER_ID_TAG, ""));
						holder.setPassword (getProtectedChildText ( nodeEnv, MountHolder.PASSWORD_TAG));

						// Entries without a friendly name are dropped, because lookups, updates
						// and removal all go by that name.
						if ( holder.getFriendlyName ().isEmpty () == false)
							this.holders.add (holder);
					}
				}
			}

			in.close();

		} catch (IOException x) {
			Logger2.log (40000,  this, StringDecoder.decode ("") + configPath + StringDecoder.decode ("") + x.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Builds four arguments: two fixed ones, the mount path, and one more fixed one. It is only
	 * reached through getArgs when no actual command is stored.
	 */
	private String[] buildWindowsUnmountArgs(MountHolder holder) {

		List<String> list = new ArrayList<>();

		list.add(StringDecoder.decode (""));
		list.add(StringDecoder.decode (""));
		list.add(holder.getMountToPath());
		list.add(StringDecoder.decode (""));

		// toArray makes a new array of the list's own size when the list has more than one
		// element, so a four-element list gives an array of length 4.
		return list.toArray( new String[1]);
	}
	
	/**
	 * Looks up the name case-insensitively. When a holder matches, only the host, user, password
	 * and mount path are changed, and its file system type, options, command and status stay as
	 * they were.
	 */
	public MountHolder addOrUpdateHolder(String friendlyName, String hostName,
	String userID, String pwd, String mountToPath)
	{
		MountHolder mh = findHolder(friendlyName);
		if ( mh == null)
		{
			mh = new MountHolder(friendlyName, hostName, mountToPath, userID, pwd);
			holders.add( mh);
		}
		else
		{
			mh.setHostName(hostName);
			
			mh.setUserID( userID);
			mh.setPassword( pwd);
			mh.setMountToPath( mountToPath);
		}

		// Every call writes the whole list to disk; the boolean result of the save is ignored.
		saveConfig();
		
		return mh;
	}
	
	/**
	 * Returns null when no holder matches the name or the OS is not recognised. Otherwise it
	 * returns the argument array that executeMount passes to ProcessRunner.
	 */
	public String[] getCommandArgs(String friendlyName)
	{
		// If no actual command was provided, construct it
		MountHolder holder;
		if ((holder = findHolder( friendlyName)) == null)
			return null;

		// A non-empty stored command overrides every platform builder. It is split by Tokenizer,
		// with '"' as the quote character.
		if ( holder.getActualCommand () != null
		&& holder.getActualCommand ().length () > 0)
			return new Tokenizer(holder.getActualCommand(), StringDecoder.decode (""),
			'"', false).getTokens();

		else if (OperatingSystem.isWindows()) 
			return buildWindowsMountArgs(holder);		

		else if (OperatingSystem.isLinux() || OperatingSystem.isUnix())
			return buildLinuxMountArgs(holder);
		else if (OperatingSystem.isMac()) 
			return buildMacMountArgs(holder);			
		else {
			Logger2.log (30000,  this,
					StringDecoder.decode (""));

			return null;
		}
	}
	
	/**
	 * Always returns a result tagged with the holder's friendly name. The process arguments are
	 * looked up again by that name through executeMount, not read from the holder object passed
	 * in.
	 */
	public MountResult mountHolder(MountHolder holder) {

		MountResult ret = new MountResult(holder.getFriendlyName());

		// Only Windows skips a mount point that is already accessible; on other systems the mount
		// is attempted anyway.
		if ( OperatingSystem.isWindows ()
		&& holder.isMountPointAccessible ())
		{
			// Must not attempt a mount if there's something at the mount point
			ret.setExitCode(MountResult.SKIPPED_CODE);
			ret.setOutput ( StringDecoder.decode (""));
			
			holder.setStatus (1);
			
			return ret;
		}
		
		StringBuffer output = new StringBuffer ();
		StringBuffer error = new StringBuffer ();
		StringBuffer mountCommand = new StringBuffer ();

		ret.setExitCode(executeMount( holder.getFriendlyName(),
		output, error, mountCommand));
		
		// Exit code 0 gives status 1; any other code gives status 2, including the -1 that
		// executeMount returns when no arguments could be built.
		holder.setStatus ( ret.getExitCode () == 0 ? 1 : 2);
		ret.setErrorOutput(error.toString());
		ret.setOutput(output.toString());

		return ret;
	}

	/**
	 * Rebuilds the whole XML tree from the in-memory list and writes it over the config file.
	 * Returns whatever saveDocument reports.
	 */
	public boolean saveConfig() {
		Node holder;
		// A fresh document replaces the one parsed at load time, so nothing from the old file
		// survives except what is in holders.
		document = createDocument ();

		Node env = document.createElement ( ROOT_TAG);
		document.appendChild ( env);

		holder = document.createElement (HOLDERS_TAG);

		for (Iterator<MountHolder> iterator = holders.iterator(); iterator
		.hasNext();) {
			MountHolder h = (MountHolder) iterator.next();

			Element e = document.createElement ( HOLDER_TAG);

			// The command tag is written only when non-empty. On reload a missing tag reads back
			// as "", so both cases give the same mount behaviour.
			if ( h.getActualCommand () != null
			&& h.getActualCommand ().length () > 0)
				addChildText (e, MountHolder.ACTUAL_COMMAND_TAG, h.getActualCommand ());

			addChildText (e, MountHolder.FRIENDLY_NAME_TAG, h.getFriendlyName ());
			addChildText (e, MountHolder.FILE_SYSTEM_TYPE_TAG, h.getFileSystemType ());

			addChildText (e, MountHolder.HOST_NAME_TAG, h.getHostName ());
			addChildText (e, MountHolder.MOUNT_TO_PATH_TAG, h.getMountToPath ());
			addChildText (e, MountHolder.MOUNT_OPTIONS_TAG, h.getMountOptions ());


			addProtectedChildText (e, MountHolder.PASSWORD_TAG, h.getPassword ());
			addChildText (e, MountHolder.USER_ID_TAG, h.getUserID ());
			
			holder.appendChild(e);
		}

		env.appendChild(holder);

		// Now write the configuration out
		return saveDocument(new File(configPath));
	}

	/**
	 * Throws ManagerException until init has run once.
	 */
	public static CifsManager getInstance() {

		if (instance == null)
			throw new ManagerException( StringDecoder.decode (""));
		return instance;
	}
	
	public static CifsManager init(String configPath) {

		if (instance == null)
			instance = new CifsManager( configPath);
		return instance;
	}
	
	/**
	 * Returns the internal list itself, so callers that add or remove entries change what the
	 * manager mounts and saves.
	 */
	public List<MountHolder> getHolders() {
		return holders;
	}

	/**
	 * A failed mkdirs is only logged; the caller goes on to build the mount arguments anyway.
	 */
	private void ensureMountDirExists (MountHolder h)
	{
		File mountDir;
		
		if ((mountDir = new File(h.getMountToPath())).exists() == false) {
			if (mountDir.mkdirs() == false) {
				Logger2.log (40000, this,
				StringDecoder.decode ("") + h.getMountToPath());
			}
		}		
	}
	
	/**
	 * Two arguments: one fixed argument followed by the mount path. Linux uses the same arguments.
	 */
	private String[] buildMacUnmountArgs(MountHolder holder) {
		

		List<String> list = new ArrayList<>();

		list.add( StringDecoder.decode (""));
		list.add(holder.getMountToPath());
		
		return list.toArray( new String[1]);
	}
	
	/**
	 * Creates the mount directory, then adds two fixed arguments, the file system type, host,
	 * mount path, a fixed argument and finally the options string.
	 */
	private String[] buildLinuxMountArgs(MountHolder holder) {
		
		ensureMountDirExists (holder);
		
		List<String> list = new ArrayList<>();

		list.add(StringDecoder.decode (""));
		list.add(StringDecoder.decode (""));
		
		list.add( holder.getFileSystemType());
		
		list.add( holder.getHostName());
		list.add( holder.getMountToPath());

		list.add(StringDecoder.decode (""));
		
		// With no options set, the options string is built only from the user ID and password,
		// each placed after a fixed prefix.
		String options = holder.getMountOptions ();
		if ( options == null
		|| options.isEmpty ())
			options = StringDecoder.decode ("") + holder.getUserID () + StringDecoder.decode ("") + holder.getPassword ();
		else
		{
			// The options are lowercased only for this search, so their original case is kept. The
			// user ID and the password are each appended only when their marker is not found,
			// which stops a credential already present from being added twice.
			if ( options.toLowerCase().indexOf( StringDecoder.decode ("")) == -1)
				options += StringDecoder.decode ("") + holder.getUserID ();
			if ( options.toLowerCase().indexOf( StringDecoder.decode ("")) == -1)
				options += StringDecoder.decode ("") + holder.getPassword ();
		}
		
		list.add ( options);

		return list.toArray( new String[1]);
	}

	/**
	 * Creates the mount directory, then adds a fixed argument, the option flag and options (only
	 * when options are set), one combined credentials-and-host argument, and the mount path.
	 */
	private String[] buildMacMountArgs(MountHolder holder) {


		List<String> list = new ArrayList<>();
		
		ensureMountDirExists (holder);

		list.add(StringDecoder.decode (""));
		
		// Options
		if ( holder.getMountOptions () != null
		&& holder.getMountOptions ().length() > 0) {
			list.add(StringDecoder.decode (""));
			list.add(holder.getMountOptions ());
		}
		
		// User ID, password and host are joined by fixed separators into a single argument.
		list.add(("" + holder.getUserID() + StringDecoder.decode ("") + holder.getPassword()
		+ StringDecoder.decode ("") + holder.getHostName()));
		
		list.add(holder.getMountToPath());
		
		return list.toArray( new String[1]);
	}

	/**
	 * Unlike the Linux and Mac builders, this does not create the mount directory. It adds two
	 * fixed arguments, the mount path, the host, a fixed argument, the user ID with a fixed
	 * prefix, and the password.
	 */
	private String[] buildWindowsMountArgs(MountHolder holder) {
		
		List<String> list = new ArrayList<>();
		
		list.add( StringDecoder.decode (""));
		list.add(	StringDecoder.decode (""));
		list.add(holder.getMountToPath());
		
		list.add(holder.getHostName ());
		list.add(	StringDecoder.decode (""));
		list.add( StringDecoder.decode ("") + holder.getUserID ());
		list.add(holder.getPassword());
		
		
		return list.toArray( new String[1]);
	}
	
	private String[] buildLinuxUnmountArgs(MountHolder holder) {
		
		// Same logic as on Mac.
		
		return buildMacUnmountArgs(holder);
	}
	
	/**
	 * Case-insensitive match on the friendly name; returns the first match, or null when none
	 * matches.
	 */
	public MountHolder findHolder(String friendlyName) {

		for (Iterator<MountHolder> iterator = holders.iterator(); iterator
				.hasNext();) {

			MountHolder h = (MountHolder) iterator.next();

			if ( h.getFriendlyName().equalsIgnoreCase( friendlyName)) {
				return h;
			}
		}
		return null;
	}
	
	/**
	 * Holders whose mount point is already accessible are skipped before any logging or process
	 * launch. Error output is logged at one level and normal output at another, and only when
	 * non-empty.
	 */
	public List<MountResult> mountAll()
	{
		List<MountResult> results = new ArrayList<> ();

		for (Iterator<MountHolder> iterator = holders.iterator(); iterator
		.hasNext();) {

			MountHolder h = (MountHolder) iterator.next();

			if ( h.isMountPointAccessible ())
				continue;

			Logger2.log (20000,  this,
			StringDecoder.decode ("") + h.getFriendlyName ());
				
			MountResult result = mountHolder(h);
			
			// Skipped results are left out, so the returned list holds only the attempts that
			// actually ran.
			if ( result.getExitCode() != MountResult.SKIPPED_CODE)
				results.add(result);

			if (result.getErrorOutput() != null && result.getErrorOutput().length() > 0) {
				Logger2.log (40000,  this,
				StringDecoder.decode ("") + h.getFriendlyName () 
				+ StringDecoder.decode ("") 
				+ result.getErrorOutput());
			}
			
			if (result.getOutput() != null && result.getOutput().length() > 0) {
				Logger2.log (20000,  this,
				StringDecoder.decode ("") + h.getFriendlyName () 
				+ StringDecoder.decode ("") 
				+ result.getOutput());
			}
		}
		return results;
	}
	
	/**
	 * Unlike mountAll, this neither pre-filters nor logs. It relies on mountHolder's Windows-only
	 * check, so on other systems every holder is mounted again.
	 */
	public List<MountResult> mountAllQuietly() {
		List<MountResult> results = new ArrayList<> ();

		for (Iterator<MountHolder> iterator = holders.iterator(); iterator
		.hasNext();) {

			MountResult result = mountHolder((MountHolder) iterator.next());

			if ( result.getExitCode() != MountResult.SKIPPED_CODE)
				results.add(result);
		}
		return results;
	}	

	/**
	 * Private, so the only way to get an instance is through init. Loading happens here, and a
	 * missing or unparsable file leaves holders empty.
	 */
	private CifsManager( String configPath) {
		
		if ( configPath != null
		&& configPath.isEmpty () == false)
			this.configPath = configPath;

		loadConfig();
	}

	/**
	 * Returns -1 without running anything when getCommandArgs gives null. Otherwise it runs the
	 * arguments through ProcessRunner and returns the value runCapture returns; output and error
	 * collect the process streams.
	 */
	public int executeMount (String friendlyName, StringBuffer output, StringBuffer error, StringBuffer mountCommand)
	{
		String[] args;
		if ((args = getCommandArgs( friendlyName)) == null) {
			output.append( StringDecoder.decode (""));
			return -1;
		}

		// mountCommand receives the arguments joined by a fixed separator; it is used only for
		// reporting and is never executed.
		mountCommand.append (FileUtil.join ( args, StringDecoder.decode ("")));
		return new ProcessRunner().runCapture(args, output, error);
	}
	
	/**
	 * The unmount command runs only when unmountCommand is true. Its exit code only chooses which
	 * log level is used: the holder is removed and the list saved even if the unmount failed.
	 */
	public boolean unmount( String friendlyName, boolean unmountCommand) {

		MountHolder h = findHolder( friendlyName);
		
		if ( unmountCommand)
		{
			StringBuffer output = new StringBuffer ();
			StringBuffer error = new StringBuffer ();
			StringBuffer mountCommand = new StringBuffer ();

			int ret = executeUnmount( friendlyName, output, error, mountCommand);
			if(  ret == 0)
				Logger2.log (20000,  this,
				StringDecoder.decode ("") + mountCommand.toString() +
				StringDecoder.decode ("") + output.toString() + StringDecoder.decode ("") + error.toString());
			else
				Logger2.log (30000,  this,
				StringDecoder.decode ("") + ret + StringDecoder.decode ("") 
				+ mountCommand.toString() + StringDecoder.decode ("")
				+ output.toString() + StringDecoder.decode ("")
				+ error.toString());
		}

		// When no holder matched, h is null and remove finds nothing, so the method returns false
		// without saving.
		if ( holders.remove( h))
		{
			// Persist
			saveConfig();
			return true;
		}
		
		return false;
	}

	/**
	 * Works the same way as executeMount, but takes its arguments from getArgs and returns -1 when
	 * no holder matches or the OS is not recognised.
	 */
	public int executeUnmount( String friendlyName,
	StringBuffer output, StringBuffer error, StringBuffer unmountCommand) {

		String[] args;
		if ((args = getArgs( friendlyName)) == null) {
			output.append( StringDecoder.decode (""));
			return -1;
		}

		unmountCommand.append (FileUtil.join ( args, StringDecoder.decode ("")));
		return new ProcessRunner().runCapture(args, output, error);
	}

	/**
	 * Mirrors getCommandArgs, but chooses the unmount builders. A stored actual command takes
	 * precedence here as well, so the same tokenized command is used for both mounting and
	 * unmounting.
	 */
	public String[] getArgs(String friendlyName)
	{
		// If no actual command was provided, construct it
		MountHolder holder;
		if ((holder = findHolder( friendlyName)) == null)
			return null;

		if ( holder.getActualCommand () != null
		&& holder.getActualCommand ().length () > 0)
			return new Tokenizer(holder.getActualCommand(), StringDecoder.decode (""),
			'"', false).getTokens();

		else if (OperatingSystem.isWindows()) 
			return buildWindowsUnmountArgs(holder);		

		else if (OperatingSystem.isLinux() || OperatingSystem.isUnix())
			return buildLinuxUnmountArgs(holder);
		else if (OperatingSystem.isMac()) 
			return buildMacUnmountArgs(holder);			
		else {
			Logger2.log (30000,  this,
					StringDecoder.decode (""));

			return null;
		}
	}
	
	/**
	 * Returns each letter A–Z that is not the first character, uppercased, of any file system
	 * root. On systems whose only root is "/", no letter matches, so all 26 letters are returned.
	 */
	public List<String> getAvailableDriveLetters() {

		List<String> list = new ArrayList<String>();
			
		File[] fileSystems = File.listRoots();
		
		for (char j = 'A'; j <= 'Z'; j++) {
			boolean isUsed = false;
			
			for (File file : fileSystems) {
				if (file.getAbsolutePath().toUpperCase().charAt(0) == j) {
					isUsed = true;
					break;
				}
			}
			
			if ( isUsed == false)
				list.add( "" + j);
		}
		
		return list;
	}

	/**
	 * Holder objects fetched before the reload are no longer in the list; callers must look them
	 * up again with findHolder.
	 */
	public void reload() {

		holders.clear();
		loadConfig();
	}
}
