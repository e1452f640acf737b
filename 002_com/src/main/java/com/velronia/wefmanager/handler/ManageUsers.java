/*
 * Runs the administrator's user-management screens. handle() reads a command parameter, carries
 * the sort order between requests through the session, makes sure the user list is populated, then
 * hands control to one private action. Each action looks up users or folders through the
 * UserManager singleton and changes UserHolder, UserFolder, AppConfig, SecurityManager,
 * TwoFactorAuthManager or RecycleBinManager state. It persists that state with save() or
 * saveConfig() and ends by rendering a view through showUsers, showUserPage, showRecycleBin,
 * showMessage or dispatchToJsp. The license type read in handle() is passed to the actions that
 * gate on it; below 3 they dispatch to an alternate page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.util.FolderStats;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.sradef.util.PasswordValidator;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbArtifactBean;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LinkRegistry;
import com.velronia.wefmanager.util.ActionLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Uses the request and response fields it inherits from SynaManHandler, so it serves exactly one
 * request per handle() call and keeps no per-user state in fields.
 */
public class ManageUsers extends SynaManHandler{
	// Quota actions
	
	private static final String emptyText = "";

	/** Quota violation action - throw error */
	public static final byte QA_THROW_ERROR = 1;
	
	/** Quota violation action - throw error and alert */
	public static final byte QA_THROW_ERROR_AND_ALERT = 2;
	
	public static final String LOG_STR = "";

	/** Quota violation action - alert */
	public static final byte QA_ALERT = 3;
	public static final String ERROR_MAX_USERS_REACHED = "";
	
	/**
	 * Renders the settings page with a three-level breadcrumb trail. A license type below 3
	 * dispatches to a separate page and returns before any user list or configuration attributes
	 * are prepared.
	 */
	private void showUserPage(int licType) {
		
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][]{{"",    "app"}, 
									  {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))}, 
									  {StringDecoder.decode(""),         StringDecoder.decode("")}});
		
		if (licType < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		request.setAttribute("", UserManager.getInstance().getUsers());
		
		if (AppConfig.getInstance().isConfigured("")) request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
			
		// The configured numeric value selects which one of three attributes receives the decoded
		// marker: 3 and 2 each have a branch. Any other value, and an unconfigured setting, both
		// take the same pattern as the final else.
		if (AppConfig.getInstance().isConfigured("")) {
			if (AppConfig.getInstance().getLongValue("") == 3L) {
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				
			} else if (AppConfig.getInstance().getLongValue("") == 2L) {
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
				
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), "");
				request.setAttribute(StringDecoder.decode(""), "");
			}
		} else {
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Deletes one folder mapping from a user, saves and re-renders the list. Any exception, such
	 * as an unknown login, a non-numeric index or an index out of range, ends in the
	 * internal-server-error page with nothing saved.
	 */
	private void removeFolderMapping() {
		String login 	 = request.getParameter(StringDecoder.decode(""));
		String folderIdx = request.getParameter(StringDecoder.decode(""));
		
		try {
			UserHolder g = UserManager.getInstance().fetchUserByLogin(login);
			// parseInt yields an int, so List.remove(int) removes by position, not by object.
			// Later mappings shift down by one, so indices rendered before this call no longer
			// match after it.
			g.getFolderMappings().remove(Integer.parseInt(folderIdx));
			UserManager.getInstance().save();
			
			showUsers();
			
		} catch (Exception e) {
			displayInternalServerError();
		}
	}

	/**
	 * Inverts a single permission flag on the mapping at the given position, then saves and
	 * re-renders. An unmatched permission value changes nothing but is still saved; a missing
	 * parameter or bad index falls into the catch and shows the error page.
	 */
	private void toggleFolderPermission() {
		String login 	 	= request.getParameter(StringDecoder.decode(""));
		String folderIdx 	= request.getParameter(StringDecoder.decode(""));
		String permission 	= request.getParameter(StringDecoder.decode(""));
		
		try {
			UserHolder g = UserManager.getInstance().fetchUserByLogin(login);
			UserFolder ufMap = g.getFolderMappings().get(Integer.parseInt(folderIdx));

			// Each branch writes the negation of the current value, so sending the same request
			// twice restores the original setting.
			if (permission.equals("")) {
				ufMap.setAllowRead(!ufMap.isAllowRead());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setAllowWrite(!ufMap.isAllowWrite());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setIncludeFolders(!ufMap.isIncludeFolders());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setAllowCopyPaste(!ufMap.isAllowCopyPaste());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setAllowDelete(!ufMap.isAllowDelete());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setAllowNewFolder(!ufMap.isAllowNewFolder());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setAllowRename(!ufMap.isAllowRename());
				
			} else if (permission.equals(StringDecoder.decode(""))) {
				ufMap.setAllowZipUnzip(!ufMap.isAllowZipUnzip());
				
			}

			UserManager.getInstance().save();
			
			showUsers();
			
		} catch (Exception e) {
			displayInternalServerError();
		}
	}

	/**
	 * Shows the confirmation page, passing the given value as a request attribute.
	 */
	private void showMessage(String fullName) {
		request.setAttribute(StringDecoder.decode(""), fullName);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Entry point for every request: prepares page title, breadcrumbs, sort order and license
	 * flag, then runs the first command branch whose string matches. A null or unrecognised
	 * command renders the user list. It returns true whatever the action did.
	 */
	@Override
	public boolean handle() {
		// The superclass runs first so that anything it prepares is in place before this handler
		// adds its own attributes.
		super.handle();
		
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][]{{"",    "app"}, 
									  {StringDecoder.decode(""), StringDecoder.decode("")}});
		
		String cmd = request.getParameter(StringDecoder.decode(""));

		// The sort order is remembered in the session when not submitted
		String sortBy = request.getParameter(StringDecoder.decode(""));
		// A submitted sort value overrides and replaces the session copy. Without one, the session
		// copy is exposed only if a previous request stored it.
		if (sortBy != null) {
			request.setAttribute(StringDecoder.decode(""), sortBy);
			request.getSession().setAttribute("", sortBy);
			
		} else {
			if (request.getSession().getAttribute("") != null) {
				request.setAttribute(StringDecoder.decode(""), request.getSession().getAttribute(""));
			} 
		}
		LicBean l = LicBean.getInstance();
		int licType = l.getLicType();
		// The view receives one of two values depending on whether the license type is at least 3.
		request.setAttribute(StringDecoder.decode(""), licType >= 3 ? "" : "");
		
		// Runs before dispatch so that every command, including the default listing, sees a user
		// list that has been through the integrity check.
		ensureUsersIntegrity();
		
		if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showAddUserForm(licType);
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			addOrModifyUser2(licType);
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showFolderList();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			addFolderToUser();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			removeUser2();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showUserDetails();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			removeFolderMapping();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			assignHomeDirectories();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			toggleFolderPermission();
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			generateLoginCodes();
	
		} else if (cmd != null && cmd.equals("")) {
			showUserPage(licType);
	
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			setTfaDisabled(true);
	
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			setTfaDisabled(false);
	
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			setConfigValueAndSave(licType);
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			setQuotaForAllUsers(licType);
			
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			saveConfigValue(licType);
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			calculateUserDiskUsage(licType);
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			clearHomeDirectory();
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showRecycleBin(licType);
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			deleteRecyclerArtifact(licType);
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			cleanupHomeFolders();
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			exportDiskUsage();
		
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			cleanUserFolders();
		
		} else {
			showUsers();
		}
		
		return true;
	}

	/**
	 * Builds ten login links for one user: one without expiry and nine that expire 1, 2, 3, 7, 14,
	 * 21, 30, 90 and 180 days from now. An unknown login shows a text message and produces no
	 * codes.
	 */
	private void generateLoginCodes() {
		String whichUser = request.getParameter(StringDecoder.decode(""));
		
		UserHolder u = UserManager.getInstance().fetchUserByLogin(whichUser);
		if (u == null) {
			displayText(StringDecoder.decode(""));
			return;
		}
		request.setAttribute(StringDecoder.decode(""), u.getFullNameNeverBlank());
		
		// Each code is created from the login and this stored password, so all ten links depend on
		// the user's current credentials.
		String password = SecurityManager.getInstance().getPassword(whichUser);
		
		// One code without expiration, the others expire after the given number of days
		try {
			// -1 requests a code without expiry. The other calls pass an absolute time in epoch
			// milliseconds, with 86400000 ms being one day.
			String noExpirationCode = SimpleLoginHandler.createCode(u.getLogin(), password,             -1);
			String dayCode1 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +   1 * 86400000L);
			String dayCode2 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +   2 * 86400000L);
			String dayCode3 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +   3 * 86400000L);
			String dayCode7 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +   7 * 86400000L);
			String dayCode14 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +  14 * 86400000L);
			String dayCode21 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +  21 * 86400000L);
			String dayCode30 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +  30 * 86400000L);
			String dayCode90 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() +  90 * 86400000L);
			// The L suffix makes the multiplication long: 180 * 86400000 = 15,552,000,000, beyond
			// Integer.MAX_VALUE (2,147,483,647), so int arithmetic would wrap.
			String dayCode180 		= SimpleLoginHandler.createCode(u.getLogin(), password, System.currentTimeMillis() + 180 * 86400000L);
			
			// Every link is this base URL followed directly by a code, so the base must already
			// end where the code belongs.
			String baseUrl = LinkRegistry.getBaseUrl(true) + StringDecoder.decode(""); 
			request.setAttribute(StringDecoder.decode(""), baseUrl + noExpirationCode);

			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode1);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode2);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode3);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode7);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode14);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode21);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode30);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode90);
			request.setAttribute(StringDecoder.decode(""), baseUrl + dayCode180);
			
		} catch (VelroniaException e) {
			// One failing createCode call abandons the whole set; the error is logged and a text
			// message replaces the JSP.
			LoggingFW.log(40000, this, e.getMessage());
			displayText(StringDecoder.decode(""));
			return;
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Runs the home-folder cleanup for a single user. A missing parameter or unknown login sets a
	 * message and shows the list without touching any files.
	 */
	private void cleanUserFolders() {
		String login = request.getParameter(StringDecoder.decode(""));
		if (login == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showUsers();
			return;
		}

		UserHolder u = UserManager.getInstance().fetchUserByLogin(login);
		if (u == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showUsers();
			return;
		}
		
		// simulateOlderFiles is called before autoCleanHomeFolder on the same holder; keep this
		// order when changing the sequence.
		u.simulateOlderFiles();
		u.autoCleanHomeFolder();
		showUsers();
	}

	/**
	 * The two-factor record is removed and saved only when removeUser reports success, so a failed
	 * removal leaves that record in place.
	 */
	private void removeUser2() {
		String whichUser = request.getParameter(StringDecoder.decode(""));
		if (UserManager.getInstance().removeUser(whichUser, true)) {
			TwoFactorAuthManager.getInstance().removeRecord(whichUser);
			TwoFactorAuthManager.getInstance().save();
		}
		
		showUsers();
	}
	
	/**
	 * Fills the edit form for one user. The login is exposed under two separate attribute names.
	 */
	private void showUserDetails() {
		String which = request.getParameter(StringDecoder.decode(""));		
		UserHolder g = UserManager.getInstance().fetchUserByLogin(which);
		if (g != null) {
			request.setAttribute(StringDecoder.decode(""), g.getFullName());
			request.setAttribute(StringDecoder.decode(""), g.getLogin());
			request.setAttribute(StringDecoder.decode(""), g.getLogin());
		}
		
		// System.getProperty falls back to the decoded default when the property is unset, so
		// equalsIgnoreCase always has a value to compare.
		boolean isRestrictedPlatform = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		// The multi-prefix option is offered only on a non-restricted platform with an
		// enterprise-or-higher license, matching the test in showAddUserForm.
		request.setAttribute(StringDecoder.decode(""), !isRestrictedPlatform && LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : "");
		
		request.setAttribute(StringDecoder.decode(""), LicBean.getInstance().isEntOrHigher() ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), g.getBrowserType() == 1 ? StringDecoder.decode("") : "");
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), g.getHomePath());
		request.setAttribute("", g.getEmail());
		
		request.setAttribute(StringDecoder.decode(""), g.isEmailSameAsLogin() + "");

		request.setAttribute("", g.getQuota());
		request.setAttribute("", g.isHfEncrypted() ? StringDecoder.decode("") : "");
		
		request.setAttribute(StringDecoder.decode(""), g.getAutoCleanDays() + "");
		if (g.isRecyclingBinEnabled()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * With no valid day count, shows the export form. Otherwise it streams a report for every user
	 * straight into the response body, followed by a totals summary, and dispatches to no JSP.
	 */
	private void exportDiskUsage() {
		String maximumDays = request.getParameter(StringDecoder.decode(""));

		// A missing or non-numeric parameter becomes -1; an explicit -1 is treated the same way
		// and also shows the form.
		int olderThanDays = FileUtils.parseIntOrDefault(maximumDays, -1);
		if (olderThanDays == -1) {
			setDeeperPageTitle(StringDecoder.decode(""));
			setBreadcrumbs(new String[][]{{"",    "app"}, 
										  {StringDecoder.decode(""), StringDecoder.decode("")}});
		
			// The form is pre-filled with the configured default, or 0 when that setting is
			// absent.
			request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getIntValue("",0) + "");
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		List users = UserManager.getInstance().getUsers();
		
		try {
			FolderStats totals = new FolderStats(0, 0L);
			response.setContentType(StringDecoder.decode(""));
			OutputStream os = response.getOutputStream();
			Iterator iter = users.iterator();
			while (iter.hasNext()) {
				UserHolder u = (UserHolder)iter.next();
				// Each user writes its own lines to the same stream, and the returned counts are
				// merged into the totals, so the summary covers all users.
				FolderStats temp = u.showOlderFiles(os, olderThanDays, true, null);
				totals.merge(temp);
			}
			
			// The totals give the directory count, then the size twice: once as a formatted number
			// and once in human-readable form.
			String summary = new StringBuilder(StringDecoder.decode(""))
					.append(totals.getDirCount()).append("\r\n").append(StringDecoder.decode(""))
					.append(FileUtils.formatNumber(totals.getTotalSize())).append(StringDecoder.decode(""))
					.append(FileUtil2.formatSize(totals.getTotalSize())).append(StringDecoder.decode(""))
					.toString();
			os.write(summary.getBytes(StandardCharsets.UTF_8));
			
			
		} catch (IOException e) {
			// An IOException is only logged; whatever was written before it stays in the response,
			// so the client may receive a partial report.
			LoggingFW.log(40000, this, 
					new StringBuilder(StringDecoder.decode(""))
							.append(e.getMessage()).toString());
		}
	}
	
	/**
	 * Stores the submitted value and redraws the settings page. When setConfigValue returns false
	 * the entry is created with type 2, then the configuration is saved. A missing parameter
	 * changes nothing.
	 */
	private void saveConfigValue(int licType) {
		String name = request.getParameter(StringDecoder.decode(""));		
		if (name != null) {
			try {
				if (!AppConfig.getInstance().setConfigValue("", name)) {
					AppConfig.getInstance().addConfigValue("", name, (short) 2);
				}
				AppConfig.getInstance().saveConfig();
				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, 
						new StringBuilder(StringDecoder.decode(""))
								.append(e.getMessage()).toString());
			}
		}

		showUserPage(licType);
	}

	/**
	 * Renders the user list without a redirect.
	 */
	private void showUsers() {
		showUsersOrRedirect(false);
	}

	/**
	 * Prepares the add-user form. When the user limit is reached, a limit page is shown instead
	 * and none of the option attributes are set.
	 */
	private void showAddUserForm(int licType) {
		if (UserManager.getInstance().isMaxUsersReached()) {
			request.setAttribute(StringDecoder.decode(""),"");
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		// Both platform flags come from system properties with decoded defaults; one comparison
		// ignores case and the other does not.
		boolean isRestrictedPlatform = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		boolean isAlternatePlatform  = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), "");

		boolean allowMultiPrefixLogin = !isRestrictedPlatform && LicBean.getInstance().isEntOrHigher();

		request.setAttribute(StringDecoder.decode(""), allowMultiPrefixLogin ? StringDecoder.decode("") : "");
		
		boolean allowHfEncryption = LicBean.getInstance().isEntOrHigher();
		request.setAttribute(StringDecoder.decode(""), allowHfEncryption ? StringDecoder.decode("") : "");
		
		if (isAlternatePlatform) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Builds a string fragment per folder for the user's folder picker. Folders with public read
	 * or write access, and folders already mapped to the user by primary-key name, are skipped.
	 */
	private void showFolderList() {
		String whichUser = request.getParameter(StringDecoder.decode(""));
		// Stays null for an unknown login, in which case every non-public folder is listed.
		List folderMappings = null;
		UserHolder u = UserManager.getInstance().fetchUserByLogin(whichUser);
		if (u != null) {
			folderMappings = u.getFolderMappings();
		}
		
		
		List allFolders = UserManager.getInstance().getFolders();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<allFolders.size(); i++) {
			
			// Public folders are not listed
			if (((FolderHolder)allFolders.get(i)).isPublicRead() || ((FolderHolder)allFolders.get(i)).isPublicWrite()) {
				continue;
			}
			
			boolean useFolderBoolean = false;
				
			if (folderMappings != null) {
				// Scans every mapping for each folder without breaking on a match, so the cost
				// grows with folders times mappings.
				Iterator iter = folderMappings.iterator();
				while(iter.hasNext()) {
					UserFolder ufMap = (UserFolder)iter.next();
					String pkName = ufMap.getSharedFolderNamePk();
					String folderNamePk = ((FolderHolder)allFolders.get(i)).getPkName();
					
					// Mappings without a shared-folder key can never match, so they are skipped.
					if (pkName == null) continue;

					if (pkName.equals(folderNamePk)) {
						useFolderBoolean = true;
					}
				}
			}
			
			// Folders already mapped to the user are not listed
			if (useFolderBoolean) {
				continue;
			}
			
			// The key is wrapped in double quotes by FileUtils.enclose; the shared name is
			// appended as it is.
			sb.append(StringDecoder.decode(""))
				.append(FileUtils.enclose(((FolderHolder)allFolders.get(i)).getPkNameNeverNull(), '"', '"'))
				.append(StringDecoder.decode("")).append(((FolderHolder)allFolders.get(i)).getSharedName())
				.append(StringDecoder.decode(""));
		}
		
		request.setAttribute(StringDecoder.decode(""), sb.toString());
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Gives every user lacking one a home directory. It saves only when at least one was assigned,
	 * and reports the count in the message.
	 */
	private void assignHomeDirectories() {
		int haveAdded = UserManager.getInstance().assignHomeDirectoryToEveryUser();
		if (haveAdded > 0) {
			UserManager.getInstance().save();
			request.setAttribute(StringDecoder.decode(""),
					new StringBuilder(StringDecoder.decode(""))
							.append(haveAdded).append(StringDecoder.decode("")).toString());
		} else {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		
		showUsers();
	}
	

	/**
	 * Looks the artifact up by its id, deletes it, then redraws the bin for the user remembered in
	 * the session.
	 */
	private void deleteRecyclerArtifact(int licType) {
		String artifactId = request.getParameter(StringDecoder.decode(""));
		RbArtifact a = RecycleBinManager.getInstance().getArtifact(artifactId);
		RecycleBinManager.getInstance().deleteArtifact(a);
		showRecycleBin(licType);
	}

	/**
	 * The integrity check runs only when the user list is empty; a populated list skips it
	 * entirely.
	 */
	private void ensureUsersIntegrity() {
		if (UserManager.getInstance().getUsers().size() == 0) {
			UserManager.getInstance().ensureIntegrity();
		}
	}

	/**
	 * 
	 * @param enable True to lift the suspension of two-factor authentication; False to suspend it
	 *               for the configured number of minutes
	 */
	private void setTfaDisabled(boolean enable) {
		// A login without a two-factor record leaves everything unchanged and just shows the list.
		String whichUser = request.getParameter(StringDecoder.decode(""));
		TFARecord record = TwoFactorAuthManager.getInstance().getRecord(whichUser);
		if (record != null) {
			String value = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			
			// Minutes come from a system property with a decoded default. A non-numeric value
			// throws NumberFormatException, which is not caught here.
			int howManyMins = Integer.parseInt(value);
			if (enable) {
				record.setDisabledUntil(0);
			} else {
				// Example: 15 minutes gives 60000 * 15 = 900000 ms after now. Passing 0 on the
				// enable path removes the suspension.
				long whenWillBeReenabled = System.currentTimeMillis() + 60000L * howManyMins;
				record.setDisabledUntil(whenWillBeReenabled);
			}
		}
		
		showUsers();
	}


	/**
	 * Lists recycle-bin artifacts for one user. When the request names no user, the login stored
	 * in the session by an earlier visit is used. When neither exists, a message is set and the
	 * user list is shown.
	 */
	private void showRecycleBin(int licType) {
		String sessionVarName = StringDecoder.decode("");
		String forWhom = request.getParameter(StringDecoder.decode(""));
		if (forWhom == null) {
			forWhom = (String)request.getSession().getAttribute(sessionVarName);
		}
		
		if (forWhom == null) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			showUsers();
			return;
		}
		
		// The license check comes before the session update, so a low license never records the
		// selected user.
		if (licType < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		setDeeperPageTitle(new StringBuilder(StringDecoder.decode("")).append(forWhom).append(StringDecoder.decode("")).toString());
		setBreadcrumbs(new String[][]{{"",    "app"}, 
									  {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))}, 
									  {StringDecoder.decode(""),         StringDecoder.decode("")}});

		String createdSelected = request.getParameter(StringDecoder.decode(""));
		// The sort order comes from a request parameter and is not kept in the session; each
		// request uses only what it submits.
		RecycleBinManager.ArtifactSortingOrder sortOrder = RecycleBinManager.getInstance().parseSortingOrder(createdSelected);
			
		List li = RecycleBinManager.getInstance().getArtifacts(sortOrder, forWhom);
		
		List list = new ArrayList();
		for (Iterator iter = li.iterator(); iter.hasNext();) {
			RbArtifact a = (RbArtifact)iter.next();
			// Artifacts are wrapped in RbArtifactBean so the view receives beans, not raw
			// artifacts.
			list.add(new RbArtifactBean(a));
		}
		
		
		request.setAttribute(StringDecoder.decode(""), list);
		
		// Remembering the login lets deleteRecyclerArtifact and later sort requests redraw the bin
		// without repeating the user parameter.
		request.getSession().setAttribute(sessionVarName, forWhom);
		
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Like saveConfigValue, but it checks isConfigured before writing instead of relying on
	 * setConfigValue's result, and creates a missing entry with type 1.
	 */
	private void setConfigValueAndSave(int licType) {
		String name = request.getParameter(StringDecoder.decode(""));		
		if (name != null) {
			try {
				if (AppConfig.getInstance().isConfigured("")) {
					AppConfig.getInstance().setConfigValue("", name);	
				} else {
					AppConfig.getInstance().addConfigValue("", name, (short) 1);
				}
				AppConfig.getInstance().saveConfig();
				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, 
						new StringBuilder(StringDecoder.decode(""))
								.append(e.getMessage()).toString());
			}
		}

		showUserPage(licType);
	}

	/**
	 * Maps a shared folder to a user with the submitted permissions. Both parameters are required,
	 * and both the folder and the user must exist.
	 */
	private void addFolderToUser() {
		String user   = request.getParameter(StringDecoder.decode(""));
		String folder = request.getParameter(StringDecoder.decode(""));

		if (user == null || folder == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showUsers();
			return;
		}
		
		// Do we actually have this user and this folder?
		FolderHolder f = UserManager.getInstance().fetchFolderByPk(folder, (UserHolder) null);
		UserHolder  u = UserManager.getInstance().fetchUserByLogin(user);
		if (f != null && u != null) {
			// Each permission is true when its parameter is present at all, whatever its value, as
			// checkbox fields submit.
			boolean r = request.getParameter(StringDecoder.decode("")) != null;
			boolean w = request.getParameter("") != null;
			boolean i = request.getParameter("") != null;
			boolean d = request.getParameter(StringDecoder.decode("")) != null;
			boolean p = request.getParameter(StringDecoder.decode("")) != null;
			boolean nf = request.getParameter(StringDecoder.decode("")) != null;
			boolean re = request.getParameter(StringDecoder.decode("")) != null;
			boolean zu = request.getParameter(StringDecoder.decode("")) != null;
			u.addFolder(f, r, w, i, d, p, nf, re, zu);
			UserManager.getInstance().save();
			
			showUsers();
			return;
		}

		// Both lookups are checked separately, so a request with a bad user and a bad folder logs
		// two warnings.
		if (f == null) {
			LoggingFW.log(20000, this, 
					new StringBuilder(StringDecoder.decode(""))
							.append(folder).toString());
		}
		if (u == null) {
			LoggingFW.log(20000, this, 
					new StringBuilder(StringDecoder.decode(""))
							.append(user).toString());
		}
		
		
		// Something is amiss; we have not found the user or the folder
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showUsers();
	}

	/**
	 * With redirect set, sends the browser to the list URL and returns. If sendRedirect throws,
	 * the error is logged and the list is rendered in this response instead.
	 */
	private void showUsersOrRedirect(boolean redirect) {
		if (redirect) {
			try {
				response.sendRedirect(StringDecoder.decode(""));
				return;
				
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}

		request.setAttribute("", UserManager.getInstance().getUsers());
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Runs the cleanup for every user and adds a message only when the returned amount is
	 * positive, formatted by FileUtil2.formatSize.
	 */
	private void cleanupHomeFolders() {
		long released = UserManager.getInstance().cleanupHomeFolderForEveryUser();
		if (released > 0) {
			request.setAttribute(StringDecoder.decode(""), 
					new StringBuilder(StringDecoder.decode(""))
							.append(FileUtil2.formatSize(released)).toString());
		}
		
		showUsers();
	}

	/**
	 * Recomputes disk usage for one user, silently ignoring an unknown login, then redraws the
	 * settings page.
	 */
	private void calculateUserDiskUsage(int licType) {
		String loginId = request.getParameter(StringDecoder.decode(""));
		UserHolder u = UserManager.getInstance().fetchUserByLogin(loginId);
		if (u != null) {
			u.calculateDiskUsage();
		}
		
		showUserPage(licType);
	}
	
	/**
	 * Clears a user's home directory in the background. A missing login shows an error page; an
	 * unknown user or a missing directory just shows the list.
	 */
	private void clearHomeDirectory() {
		String loginId = request.getParameter(StringDecoder.decode(""));

		if (loginId == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		UserHolder u = UserManager.getInstance().fetchUserByLogin(loginId);
		if (u != null) {
			File homeDir = u.getHomeDirectory();
			
			if (homeDir != null && homeDir.exists()) {
				ActionLog tf = new ActionLog(true);
				// submitAsync returns without waiting, so the message is set and the list rendered
				// before the directory is actually cleared.
				tf.submitAsync(homeDir, true);
				request.setAttribute(StringDecoder.decode(""),
						new StringBuilder(StringDecoder.decode(""))
								.append(AppConfig.getInstance().getStringValue("")).append(StringDecoder.decode("")).toString());
			}
		}
		
		showUsers();
	}
	
	/**
	 * Creates a user or updates one. Each failed check appends its own text to errorAlert, so
	 * several problems are reported together, and nothing is stored while errorAlert is non-empty.
	 */
	private void addOrModifyUser2(int licType) {
		String fullName = request.getParameter(StringDecoder.decode(""));
		String newLogin = request.getParameter(StringDecoder.decode(""));
		String oldLogin = request.getParameter(StringDecoder.decode(""));
		String pwd1 	= request.getParameter("");
		String homePath = request.getParameter(StringDecoder.decode(""));
		String layoutVersion = request.getParameter("");
		boolean alamNeverExpire		= request.getParameter(StringDecoder.decode("")) != null;
		int alamDays = FileUtils.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 0);
		
		if (layoutVersion == null || layoutVersion.trim().equals("")) layoutVersion = StringDecoder.decode("");
		boolean isUpdate = request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		String typeParam = request.getParameter(StringDecoder.decode(""));
 
		boolean originalChkIsSelected = request.getParameter("") != null 
								        && request.getParameter("").equals("");
		
		// Set when an existing, unencrypted user was edited with the option selected
		boolean originalSelected = false;
		
		StringBuffer errorAlert = new StringBuffer();
		
		if (fullName == null) errorAlert.append(StringDecoder.decode(""));
		if (newLogin == null) errorAlert.append(StringDecoder.decode(""));
		if (pwd1 	 == null) errorAlert.append(StringDecoder.decode(""));
		
		// For a new user there is normally no old login, so it defaults to the new one; later
		// lookups and the SecurityManager removal then act on that same login.
		if (oldLogin == null) oldLogin = newLogin;
		
		if (typeParam == null) typeParam = "";
		
		// The trimmed login is used for every lookup and for storage; the raw value only feeds the
		// null check.
		String newLogin1 = newLogin.trim();
		
		if (!isUpdate && newLogin1.equalsIgnoreCase("")) {
			errorAlert.append(StringDecoder.decode(""));
		}
		
		if (!isUpdate && UserManager.getInstance().fetchUserByLogin(newLogin1) != null) {
			errorAlert.append(StringDecoder.decode(""));
		}
		
		if (!isUpdate) {
			// When configured, the home directory path is calculated from the login
			if (AppConfig.getInstance().getStringValue("").trim().length() > 0) {
				homePath = UserManager.getInstance().calculateHomeDirectoryPath(newLogin1, true);
				LoggingFW.log(10000, "", StringDecoder.decode("") + homePath);
			}
		}
		
		if (!newLogin1.equalsIgnoreCase(UserManager.templateUserName)) {
			// The template user's password is not validated; it gets a generated one
			String msg = new PasswordValidator().validate(pwd1);
			
			// PasswordValidator returns null for an acceptable password and a message otherwise.
			if (msg != null) {
				errorAlert.append(new StringBuilder(StringDecoder.decode("")).append(msg).append(StringDecoder.decode("")).toString());
			}
		}
		
		// Show an error if the maximum number of users has been reached
		if (!isUpdate && UserManager.getInstance().isMaxUsersReached()) {
			errorAlert.append(StringDecoder.decode("")).append("").append(StringDecoder.decode(""));
		}
		
		
		
		// New user without errors: register the credentials
		if (errorAlert.length() == 0 && !isUpdate) {
			
			// Only the template user gets a random 12-character password here, replacing whatever
			// was submitted.
			if (newLogin1.equalsIgnoreCase(UserManager.templateUserName)) {
				pwd1 = FileUtils.randomString(12);
			}
			
			// The entry for the old login is removed before the new one is added, so no stale
			// credentials stay behind. Updates never reach this block, so SecurityManager is not
			// changed on an update here.
			SecurityManager.getInstance().removeUser(oldLogin);
			SecurityManager.SecurityHolder secHolder = SecurityManager.getInstance().addUser(newLogin1, pwd1,  "", 1);
			if (AppConfig.getInstance().getBooleanValue("")) {
				// This sets the forced-change-password flag
				secHolder.setLmdToForcePwdChange();
			}
		
			SecurityManager.getInstance().saveConfig();
		}
		
		// typeFlag is 1 only when the type parameter equals the compared value; a missing
		// parameter was replaced earlier and gives 0.
		int typeFlag = typeParam.equals("") ? 1 : 0;
		if (errorAlert.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), 
					new StringBuilder(StringDecoder.decode(""))
					.append(errorAlert.toString())
					.append(StringDecoder.decode("")).toString());
			
		} else {
			// Add/update the user.
			
			if (isUpdate) {
				// The confirmation page is chosen only for an update of an existing user that is
				// not yet encrypted while the option is checked.
				UserHolder g = UserManager.getInstance().fetchUserByLogin(oldLogin);
				if (g != null && !g.isHfEncrypted() && originalChkIsSelected) {
					originalSelected = true;
				}
			}
			
			String allowMP = request.getParameter("");
			// A non-empty multi-prefix value selects the overload that takes it; otherwise the
			// shorter overload is used.
			if (allowMP != null && allowMP.length() > 0) {
				UserManager.getInstance().addOrModifyUser(fullName, oldLogin, newLogin1, pwd1, "", allowMP, typeFlag, homePath, layoutVersion, originalChkIsSelected, alamNeverExpire, alamDays);
			
			} else {
				UserManager.getInstance().addOrModifyUser(fullName, oldLogin, newLogin1, pwd1, "", typeFlag, homePath, layoutVersion, originalChkIsSelected, alamNeverExpire, alamDays);
			}
			
		}
		
		
		// The page is chosen in this order: an explicit settings-page request, then the
		// confirmation page, then the list. The list redirects only when there were no errors,
		// otherwise it is rendered with the error attribute.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			showUserPage(licType);
			
		} else if (originalSelected) {
			showMessage(oldLogin);
			
		} else {
			showUsersOrRedirect(errorAlert.length() == 0);
		}
	}

	/**
	 * Applies one quota string to every user except level-2 users and the template user, saves,
	 * then recalculates everyone's disk usage. A missing parameter only redraws the page.
	 */
	private void setQuotaForAllUsers(int licType) {
		String quota = request.getParameter(StringDecoder.decode(""));
		if (quota != null) {
			Iterator iter = UserManager.getInstance().getUsers().iterator();
			while (iter.hasNext()) {
				UserHolder g = (UserHolder)iter.next();
				if (g.getLevel() == 2) continue;
				if (g.matches(UserManager.templateUserName)) continue;
				
				g.setQuota(quota);
			}
			
			UserManager.getInstance().save();
			// Recalculation runs after save(), so it sees the quotas just stored.
			UserManager.getInstance().calculateDiskUsageForEveryOne(false);
		}
		
		showUserPage(licType);
	}
}
