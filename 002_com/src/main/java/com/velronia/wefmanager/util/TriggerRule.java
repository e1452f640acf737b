package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.TriggerBean;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * <p>
 * This class encapsulates the definition of a single trigger rule, parsed from one line
 * of the trigger file.  A client calls the method {@link #matchesFile(File, int)}
 * to determine if this particular trigger should be fired for a file.
 * </p>
 */
public class TriggerRule {
	
	public static final int UPLOAD_FLAG = 1;
	public static final int DOWNLOAD_FLAG = 2;
	public static final int TYPE_BIT_4 = 4;
	public static final int TYPE_BIT_8 = 8;
	
	public static final String ANY_FILE_NAME = "$ANY_FILE_NAME$";
	public static final String ANY_PATH = "$ANY_PATH$";
	public static final String ANY_USER = "$ANY_USER$";

	private static final String LOG_TAG = "Trigger.trigMgr";
	
	private String friendlyName;
	private String argsTemplate;
	private int triggerTypes;
	private String executable;
	private long expirationDate;
	private String fileName;
	private String path;
	private String userLogin;

	public TriggerRule () {
		
	}
	
	/**
	 * <p>
	 * Packages the elements of this rule, with the argument template left unsubstituted,
	 * into a bean object.
	 * </p>
	 * 
	 * @return bean describing this rule
	 */
	public TriggerBean toBean() {
		TriggerBean tb = new TriggerBean();
		
		String[] args = this.buildArguments((File) null, null, null);
		tb.setExecutablePath(FileUtil2.joinArray(args, StringDecoder.decode("")));
		tb.setExpirationDate(this.expirationDate);
		tb.setFileName(this.fileName);
		tb.setFriendlyName(this.friendlyName);
		tb.setPath(this.path);
		
		StringBuffer sb = new StringBuffer();
		if ((this.triggerTypes & UPLOAD_FLAG) == UPLOAD_FLAG) {
			sb.append("Upload");
		}
		if ((this.triggerTypes & TYPE_BIT_4) == TYPE_BIT_4) {
			if (sb.length() > 0) {
				sb.append("");
			}
			sb.append(StringDecoder.decode(""));
		}
		if ((this.triggerTypes & DOWNLOAD_FLAG) == DOWNLOAD_FLAG) {
			if (sb.length() > 0) {
				sb.append("");
			}
			sb.append("Download");
		}
		if ((this.triggerTypes & TYPE_BIT_8) == TYPE_BIT_8) {
			if (sb.length() > 0) {
				sb.append("");
			}
			sb.append(StringDecoder.decode(""));
		}
		tb.setTriggerTypeString(sb.toString());
		
		tb.setUserLogin(this.userLogin);
		
		return tb;
	}
	
	/**
	 * <p>
	 * Writes this rule as a trigger line, with the fields in the order below.
	 * </p>
	 * @return the trigger line
	 */
	public String serialize() {
		StringBuffer sb = new StringBuffer();
		sb.append(VersionManager.getInstance().getBuildNumber()).append("");
		sb.append(this.friendlyName).append("");
		sb.append(this.triggerTypes).append("");
		sb.append(this.argsTemplate).append("");
		sb.append(this.executable).append("");
		sb.append(this.expirationDate).append("");
		sb.append(this.fileName).append("");
		sb.append(this.path).append("");
		sb.append(this.userLogin).append("");

		return sb.toString();
		
	}
	
	/**
	 * <p>
	 * Parses one line of the trigger file into this object.
	 * </p>
	 * @return false if the line is skipped or has fewer than nine tokens; true otherwise.
	 * @throws InvalidInputException if one of the element of the trigger line has an invalid value.
	 */
	public boolean parse (String row) 	throws InvalidInputException {
			
		row = row.trim();
		if (row.startsWith(StringDecoder.decode(""))) return false;
		Tokenizer tk  = new Tokenizer(row, "", true);
		
		//	Sanity check.  If contains less tokens, we plain don't want to parse this row.  
		if (tk.countTokens() < 9) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + tk.countTokens());
			return false;
		}

		this.friendlyName = tk.getToken(1);
		try {
			this.triggerTypes = Integer.parseInt(tk.getToken(2));
		} catch (NumberFormatException e) {
			throw new InvalidInputException(StringDecoder.decode("") + row);
		}
		this.argsTemplate = tk.getToken(3);
		this.executable = tk.getToken(4);
		
		try {
			this.expirationDate = Long.parseLong(tk.getToken(5));
		} catch (NumberFormatException e) {
			throw new InvalidInputException(StringDecoder.decode("") + row);
		}

		this.fileName = tk.getToken(6);
		this.path = tk.getToken(7);
		if (this.path.endsWith("") || this.path.endsWith(StringDecoder.decode(""))) {
			this.path = this.path.substring(0, this.path.length() - 1);
		}

		this.userLogin = tk.getToken(8);
		
		return true;
	}
	
	/**
	 * <p>
	 * Checks the license, the expiration date, the trigger type, the path and the file name
	 * of this rule against the given file.
	 * </p>
	 * @param f
	 * @param filterFlag
	 * @return true if the file passes filter criteria for firing of triggers; false otherwise.
	 */
	public boolean matchesFile (File f, int filterFlag) {
		
		if (LicBean.getInstance().getLicType() < 3) {
			LoggingFW.log(10000, LOG_TAG,
					StringDecoder.decode(""));
			return false;
		}
		
		if (this.expirationDate > 0 && this.expirationDate < System.currentTimeMillis()) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
			return false;
		}
		
		if ((this.triggerTypes & filterFlag) != filterFlag) {
			LoggingFW.log(10000, LOG_TAG,
					StringDecoder.decode(""));
			return false;
		}
		
		if (!path.equals(ANY_PATH)) {
			boolean inPath;
			if (path.endsWith(StringDecoder.decode(""))) {
				//	Prefix match on the absolute path, ignoring case
				String usePath = path.substring(0, path.length() - 1);
				inPath = f.getAbsolutePath().toLowerCase().startsWith(usePath.toLowerCase());
			} else {
				inPath = f.getParentFile().equals(new File(path));
			}
			if (f.getParent() != null && !inPath) {
				LoggingFW.log(10000, LOG_TAG,
						StringDecoder.decode("") + f.getParent() + StringDecoder.decode("") + path + StringDecoder.decode(""));
				LoggingFW.log(10000, LOG_TAG,
						StringDecoder.decode(""));				
				return false;
			}
		}

		if (fileName.equals(ANY_FILE_NAME)) return true;
		
		FileNameFilter pm = new FileNameFilter(fileName);	// matches files (its default type)
		if (pm.accept(f.getParentFile(), f.getName())) return true;
		
		LoggingFW.log(10000, LOG_TAG,
				StringDecoder.decode(""));
		
		return false;
	}
	
	/**
	 * <p>
	 * This method takes arguments containing information about the file and constructs the
	 * actual trigger command line from the argument template.
	 * </p>
	 * 
	 * @param file Object containing the file being watched.
	 * @param watchFolder Identifier for watched folder.
	 * @param user Name of the user performing the action, if known.
	 * @return the executable followed by the arguments as specified in the argument template
	 */
	private String[] buildArguments (File file, String watchFolder, String user) {

		String[] args = new String[new Tokenizer(this.argsTemplate, StringDecoder.decode("")).countTokens() + 1];
		args[0] = this.executable;

		Tokenizer tk = new Tokenizer(this.argsTemplate, StringDecoder.decode(""));
		for (int i = 0; i < tk.countTokens(); i++) {
			String arg = tk.getToken(i);
			arg = arg.trim();
			
			if (file != null && arg.equals(StringDecoder.decode(""))) {
				arg = file.getAbsolutePath();
				
			} else if (watchFolder != null && arg.equalsIgnoreCase(StringDecoder.decode(""))) {
				arg = watchFolder;

			} else if (watchFolder != null && arg.equalsIgnoreCase(StringDecoder.decode(""))) {
				arg = FileUtils.formatDate(System.currentTimeMillis());

			} else if (watchFolder != null && arg.equalsIgnoreCase(StringDecoder.decode(""))) {
				arg = FileUtils.formatTime(System.currentTimeMillis());

			} else if (watchFolder != null && arg.equalsIgnoreCase(StringDecoder.decode(""))) {
				arg = FileUtils.currentTimestamp();

			} else if (user != null && arg.equalsIgnoreCase(StringDecoder.decode(""))) {
				arg = user;
			}
			args[i + 1] = arg;
		}
		
		return args;
	}	

	/**
	 * <p>
	 * Executes the command specified in this object for each file of the list that
	 * matches this rule.  Each call to the invoked executable receives the arguments
	 * built from the argument template.
	 * </p>
	 * @param files list of files to act on
	 * @param filterFlag Used for calling {@link #matchesFile(File, int)}
	 * @param watchFolder Identifier for watched folder
	 * @param user Name of the user performing the action, if known
	 * 
	 * @return true if at least one file was processed
	 *   by the trigger, false if this rule did not process any file.
	 * @throws VelroniaException if the executable could not be run
	 */
	public boolean executeForFiles (List<File> files, int filterFlag, String watchFolder, String user) throws VelroniaException {

		if (files == null || files.size() == 0) {
			LoggingFW.log(10000, LOG_TAG, 
					StringDecoder.decode(""));
			return false;
		}
		
		boolean invokedTrigger = false;
		for (Iterator<File> it = files.iterator(); it.hasNext();) {
			File file = it.next();
			LoggingFW.log(10000, LOG_TAG,
					StringDecoder.decode("") + file + StringDecoder.decode(""));

			if (this.matchesFile(file, filterFlag)) {
				ProcessRunner pr = new ProcessRunner();
				String[] args = this.buildArguments(file, watchFolder, user);
				LoggingFW.log(20000, LOG_TAG,
						StringDecoder.decode("") + FileUtil2.joinArray(args, StringDecoder.decode("")));
				if (!pr.tryStart(args, null)) {
					throw new VelroniaException(StringDecoder.decode("") + executable, 1);
				}
				invokedTrigger = true;
			} else {
				LoggingFW.log(10000, LOG_TAG,
						StringDecoder.decode("") + file.getName());
			}
		}

		return invokedTrigger;
	}
	

	public String getArgsTemplate() {
		return argsTemplate;
	}
	public String getUserLogin() {
		return userLogin;
	}
	public String getPath() {
		return path;
	}
	public String getFriendlyName () {
		return friendlyName;
	}
	public String getFileName() {
		return fileName;
	}
	public String getExecutable() {
		return executable;
	}
	public long getExpirationDate() {
		return expirationDate;
	}
	public int getTriggerTypes () {
		return this.triggerTypes;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	public void setTriggerTypes(int flag) {
		this.triggerTypes = flag;
	}
	public void setArgsTemplate(String argsTemplate) {
		this.argsTemplate = argsTemplate;
	}
	public void setFriendlyName(String name) {
		this.friendlyName = name;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setExecutable(String executable) {
		this.executable = executable;
	}

}
