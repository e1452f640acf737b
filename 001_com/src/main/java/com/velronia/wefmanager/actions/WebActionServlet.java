/*
 * Turns one action parameter per request into a change or a view over the shared singleton stores:
 * AccountManager folders and entries, Settings, UserRegistry, RecycleBin and TwoFactorManager.
 * handleRequest first calls the base class and copies the username between the request and the
 * session. It then reads the license level and makes sure folders are loaded before the action is
 * dispatched. Each handler reads its parameters, changes a store and usually saves it, and sets
 * request attributes. It ends with one of redirectTo, redirectOrForward, showError or a direct
 * write to the response body. Handlers that take the level show their status or recycle-bin views
 * only at level 3 or above.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.server2.AuthEntry;
import com.velronia.server2.TwoFactorManager;
import com.velronia.util.FileNode;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PasswordPolicy;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.handlers.LoginHandler;
import com.velronia.wefmanager.branding.FileView;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.cache.CacheFolder;
import com.velronia.wefmanager.license2.AccessRouter;
import com.velronia.wefmanager.license2.ScanLogWriter;
import com.velronia.wefmanager.recycle.FileRecord;
import com.velronia.wefmanager.recycle.RecycleBin;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

   /**
    * Handles the web actions of the WEF Manager web interface.
    * Maps the incoming action request parameter to the corresponding operation
    * such as account management, recycle bin access, and status display.
    */
   public class WebActionServlet extends BaseDiagnosticServlet {

	/**
	 * Role values. ROLE_USER is the level saveEntry passes to UserRegistry when it creates a user.
	 */
	public static final byte ROLE_ADMIN = 3;
	/**
	 * Name matched against the action parameter in handleRequest to select showStatus.
	 */
	private static final String ACTION_PARAM = "";
	public static final byte ROLE_USER = 1;
	public static final byte ROLE_GUEST = 2;
	/**
	 * Parameter names saveEntry reads for the file reference (NAME) and the password (VALUE).
	 */
	public static final String FORM_FIELD_NAME 				= "";
	public static final String FORM_FIELD_VALUE 			= "";
	
	/**
	 * Builds one text block that lists every cache entry across all accounts that is neither
	 * enabled nor a directory. When the folder parameter names a known folder, entries whose key
	 * already appears in that folder are left out. With no folder, or an unknown one, nothing is
	 * excluded. The text is stored as a request attribute before the view is shown.
	 */
	private void writeEntryList()
	{
		String folder = request.getParameter(StringDecoder.decode(""));
		List<CacheEntry> entryList = null;
		CacheFolder selected = AccountManager.getInstance().getFolder(folder);
		if (selected != null)
		{
			entryList = selected.getEntries();
		}

		List cacheEntryList = AccountManager.getInstance().getAllEntries();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cacheEntryList.size(); i++)
		{
			CacheEntry2 entry = (CacheEntry2)cacheEntryList.get(i);
			// Enabled entries and directories are never listed, whether or not a folder was
			// selected.
			if (entry.isEnabled() || entry.isDirectory()) continue;
			
			if (entryList != null)
			{
				boolean found = false;
				// The scan does not stop at the first match, so its cost is always the folder's
				// full entry count for each candidate entry.
				Iterator itr = entryList.iterator();
				while (itr.hasNext())
				{
					CacheEntry cacheEntry = (CacheEntry)itr.next();
					String t = cacheEntry.getKey();
					// Folder entries without a key are skipped, so they can never hide a
					// candidate.
					if (t == null) continue;
					if (t.equals(entry.getKey()))
					{
						found = true;
					}
				}
				if (found) continue;
			}
			// Each candidate adds one fragment. The key, or the name when used by getKeyOrName,
			// goes through escapeText before it is embedded; the display name is appended as it
			// stands.
			sb.append(StringDecoder.decode(""))
			  .append(FileUtils.escapeText(entry.getKeyOrName(), '"', '"'))
			  .append(StringDecoder.decode(""))
			  .append(entry.getName())
			  .append(StringDecoder.decode("")); 
		}
		request.setAttribute(StringDecoder.decode(""), sb.toString());
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * The two-factor entry is removed and saved only when deleteFolder reports success, so a
	 * failed delete leaves the second-factor data in place. The main view is shown in both cases.
	 */
	private void deleteEntry() {
		String key = request.getParameter(StringDecoder.decode(""));
		if ( AccountManager.getInstance().deleteFolder(key, true) )
		{
			TwoFactorManager.getInstance().removeEntry(key);
			TwoFactorManager.getInstance().save();
		}
		forwardToMain();
	}
	
	/**
	 * Passing false skips sendRedirect, so this always publishes the folder list and forwards, and
	 * request attributes set earlier reach the view.
	 */
	private void forwardToMain() {
		redirectOrForward(false);                     
	}

	/**
	 * Starts an asynchronous scan of the folder's directory and returns at once with an
	 * informational attribute built around a Settings string.
	 */
	private void reloadFile() 
	{
		String key = request.getParameter(StringDecoder.decode(""));
		// A missing key shows an alert and returns without the main view; an unknown folder or a
		// directory that does not exist falls through to the main view silently.
		if (key == null)
		{
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		CacheFolder folder = AccountManager.getInstance().getFolder(key);
		if (folder != null)
		{
			File path = folder.ensureDirectory();
			if (path != null && path.exists())
			{
				new ScanLogWriter(true).scanAsync(path, true);
				
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") 
					+ Settings.getInstance().getString("") + StringDecoder.decode(""));
			}
		}
		forwardToMain();
	}

	/**
	 * The page string and table are stored before the level check, so callers below level 3 get
	 * them too before they are redirected elsewhere.
	 */
	private void showStatus(int level) {
		storeString(StringDecoder.decode(""));
		storeTable(new String[][] {{ "", StringDecoder.decode("") }, 
				                   { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, 
				                   { StringDecoder.decode(""), StringDecoder.decode("") }});
		if (level < 3)
		{
			redirectTo(StringDecoder.decode(""));
			return;
		}
		
		String staticAvg = "";
		String staticMax = "";

		// Only level 3 and above reach this point, which publishes all folders for the status
		// view.
		List folders = AccountManager.getInstance().getFolders();
		request.setAttribute("", folders);
			
		if (Settings.getInstance().containsKey(""))
		{
			request.setAttribute(StringDecoder.decode(""), Settings.getInstance().getString(""));
		}
		// The stored number picks one of three attribute layouts: 3, 2, or any other value. A
		// missing key takes a fourth branch. The branches differ only in which attribute receives
		// which value.
		if (Settings.getInstance().containsKey(""))
		{
			if (Settings.getInstance().getLongValue("") == 3)
			{
				request.setAttribute(StringDecoder.decode(""), staticAvg);
				request.setAttribute(StringDecoder.decode(""), staticMax);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			else if (Settings.getInstance().getLongValue("") == 2)
			{
				request.setAttribute(StringDecoder.decode(""), staticMax);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), staticAvg);
			}
			else
			{
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), staticAvg);
				request.setAttribute(StringDecoder.decode(""), staticMax);
			}
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), staticAvg);
			request.setAttribute(StringDecoder.decode(""), staticMax);
		}

		
		redirectTo(StringDecoder.decode(""));
		
	}

	/**
	 * Copies one folder's properties into request attributes for the details view. The demo flag
	 * comes from a system property with a default, and enterprise-level options appear only when
	 * the license allows them (one of them also needs non-demo mode).
	 */
	private void showDetails() {
		String key = request.getParameter(StringDecoder.decode(""));
		CacheFolder folder = AccountManager.getInstance().getFolder(key);
		if (folder != null)
		{
			request.setAttribute(StringDecoder.decode(""), folder.getDescription());
			request.setAttribute(StringDecoder.decode(""), folder.getName());
			request.setAttribute(StringDecoder.decode(""), folder.getName());
		}

		boolean isDemo = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), !isDemo && LicenseLimits.getInstance().isEnterpriseLevel() ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), LicenseLimits.getInstance().isEnterpriseLevel() ? StringDecoder.decode("") : "");	

		// Sort order 1 selects the marked option; any other order leaves it empty.
		request.setAttribute(StringDecoder.decode(""), folder.getSortOrder() == 1 ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), folder.getDirectory());
		request.setAttribute(StringDecoder.decode(""), folder.getTitle());
		request.setAttribute(StringDecoder.decode(""), folder.isMatchingName() + "");
		request.setAttribute("", folder.getSizeSpec());
		request.setAttribute("", folder.isSelected() ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), folder.getMaxAgeDays() + "");
		if (folder.isEnabled())
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), "");					
		}

		// An optional Settings flag adds one more attribute before the view is shown.
		if (Settings.getInstance().getBoolean(""))
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		redirectTo(StringDecoder.decode(""));				
	}

	/**
	 * Removes one recycle-bin record by id and then re-renders the list through listEntries. That
	 * call repeats the username and level checks, so the view after a purge follows the same rules
	 * as a plain listing.
	 */
	private void purgeItem(int level) {
		String itemId = request.getParameter(StringDecoder.decode(""));
		FileRecord rec = RecycleBin.getInstance().getItem(itemId);
		RecycleBin.getInstance().removeItem(rec);
		listEntries(level);
	}

	/**
	 * The order is fixed: base handling, page string and table, username propagation, level,
	 * folder loading, then dispatch. Handlers rely on the session username and the loaded folders
	 * being in place.
	 */
	@Override
	public boolean handleRequest() {
		super.handleRequest();
		storeString(StringDecoder.decode(""));
		storeTable(new String[][] {{ "", StringDecoder.decode("") }, 
                				   { StringDecoder.decode(""), StringDecoder.decode("") }});
		String action = request.getParameter(StringDecoder.decode(""));
		String username = request.getParameter(StringDecoder.decode(""));
		// A username in the request is also saved in the session. Later requests without the
		// parameter then fall back to the session value.
		if (username != null)
		{
			request.setAttribute(StringDecoder.decode(""), username);
			request.getSession().setAttribute("", username);
		}
		else if (request.getSession().getAttribute("") != null)
		{
			request.setAttribute(StringDecoder.decode(""), request.getSession().getAttribute(""));
		}
		// The license level is read once and passed to every handler that gates views on it
		// (threshold 3).
		int level = LicenseLimits.getInstance().getLevel();
		request.setAttribute(StringDecoder.decode(""), (level >= 3) ? "" : "");
		
		// Folders must be loaded before any handler looks one up by key.
		ensureLoaded();

		// The first matching action wins. A null or unknown action falls through to forwardToMain.
		if (action != null && action.equals(StringDecoder.decode("")))
		{
			showSummary(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			saveEntry(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			writeEntryList();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			updateFlags();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			deleteEntry();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			showDetails();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			deleteItemAt();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			reportCount();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			toggleAttribute(); 
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			buildShareLinks();
		}
		else if (action != null && action.equals(ACTION_PARAM))
		{
			showStatus(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			// The same handler serves two actions: true sets the expiry to 0, false sets it to now
			// plus the configured minutes.
			setExpiry(true);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			setExpiry(false);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			toggleLock(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			assignOwner(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			applyPassword(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			flushEntry(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			reloadFile();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			listEntries(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			purgeItem(level);
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			showUptime();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			exportEntries();
		}
		else if (action != null && action.equals(StringDecoder.decode("")))
		{
			disableEntry();
		}
		else
		{
			forwardToMain();
		}
		
		// The result is always true, whichever branch ran and however it ended.
		return true;
	}

	/**
	 * A null password leaves Settings untouched. Otherwise set is tried first, and only when it
	 * returns false is the key defined, with the short argument 2, before saving.
	 */
	private void applyPassword(int level) {
		String pwd = request.getParameter(StringDecoder.decode(""));
		if (pwd != null)
		{
			try {
				if (Settings.getInstance().set("", pwd) == false)
				{
					Settings.getInstance().define("", pwd, (short) 2);
				}
				Settings.getInstance().save();
			} catch (InvalidInputException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			}
		}
		showStatus(level);
	}

	/**
	 * Without a usable threshold (missing, not numeric, or exactly -1, because -1 is the parse
	 * default), a form is shown that is prefilled with a day count from Settings (default 0).
	 */
	private void exportEntries() {
		int threshold = FileUtils.parseIntOr(request.getParameter(StringDecoder.decode("")), -1);
		if (threshold == -1)
		{
			storeString(StringDecoder.decode(""));
			storeTable(new String[][] {{ "", StringDecoder.decode("") }, 
	                				   { StringDecoder.decode(""), StringDecoder.decode("") }});
			int days = Settings.getInstance().getInt("", 0);
			request.setAttribute(StringDecoder.decode(""), days + "");
			redirectTo(StringDecoder.decode(""));
			return;
		}
		
		// With a threshold, the report is written straight to the response stream and no view is
		// forwarded. Each folder writes its own lines and returns a FileNode, which is merged into
		// one root total.
		List folders = AccountManager.getInstance().getFolders();
		try {
			FileNode root = new FileNode(0, 0L);
			response.setContentType(StringDecoder.decode(""));
			OutputStream out = response.getOutputStream();
			Iterator itr = folders.iterator();
			while (itr.hasNext())
			{
				CacheFolder folder = (CacheFolder)itr.next();
				FileNode node = folder.listOldFiles(out, threshold, true, null);
				root.add(node);
			}
			// The summary follows all folder output as UTF-8 text, with a line holding the total
			// count and lines formatted from the root's total size.
			out.write((StringDecoder.decode("") + root.getCount() + "\r\n" 
					+ StringDecoder.decode("") + FileUtils.formatSize(root.getTotalSize())
					+ StringDecoder.decode("") + FileUtils.formatTime(root.getTotalSize())
					+ StringDecoder.decode("")).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
	}

	/**
	 * Applies one size specification to every folder except type 2 folders and those matching the
	 * default account filter. Saving once after the loop and then clearing the dirty flag keeps
	 * the stored and in-memory states in step. A null parameter changes nothing, but the status
	 * view is still shown.
	 */
	private void assignOwner(int level) {
		String sizeSpec = request.getParameter(StringDecoder.decode(""));
		if (sizeSpec != null)
		{
			List folders = AccountManager.getInstance().getFolders();
			Iterator itr = folders.iterator();
			while (itr.hasNext())
			{
				CacheFolder folder = (CacheFolder)itr.next();
				if (folder.getType() == 2)
				{
					continue;
				}
				if (folder.matchesFilter(AccountManager.DEFAULT_ACCOUNT))
				{
					continue;
				}
				folder.setSizeSpec(sizeSpec);
			}
			AccountManager.getInstance().save();
			AccountManager.getInstance().setDirty(false);
		}
		showStatus(level);
	}

	/**
	 * Only a positive total adds the message, formatted by formatTime; zero or a negative value
	 * shows the main view without it.
	 */
	private void showUptime() {
		long diff = AccountManager.getInstance().getTotalSize();
		if (diff > 0)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") 
				+ FileUtils.formatTime(diff));
		}
		forwardToMain();
	}

	/**
	 * Stores the given text as a message attribute and shows the view; saveEntry passes the old
	 * username here.
	 */
	private void forwardWithMessage(String message) {
		request.setAttribute(StringDecoder.decode(""), message);
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Flips one boolean flag of the entry at a numeric position within a folder. The field name is
	 * compared in a fixed order, and an unmatched name flips nothing but still saves. For example,
	 * index "2" selects the third entry of the folder's list.
	 */
	private void toggleAttribute() {
		String key = request.getParameter(StringDecoder.decode(""));
		String index = request.getParameter(StringDecoder.decode(""));
		String field = request.getParameter(StringDecoder.decode(""));
		try {
			CacheFolder folder = AccountManager.getInstance().getFolder(key);
			List list = folder.getEntries();
			CacheEntry f = (CacheEntry)list.get(Integer.parseInt(index));
			if (field.equals(""))
			{
				f.setEnabled(!f.isEnabled());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setHidden(!f.isHidden());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setArchived(!f.isArchived());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setLocked(!f.isLocked());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setPinned(!f.isPinned());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setShared(!f.isShared());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setReadOnly(!f.isReadOnly());
			}
			else if (field.equals(StringDecoder.decode("")))
			{
				f.setFavorite(!f.isFavorite());
			}
			AccountManager.getInstance().save();
			forwardToMain();
		} catch (Exception ex) {
			showError();
		}
	}

	/**
	 * A missing key and an unknown folder each set a message and return early.
	 */
	private void disableEntry() {
		String key = request.getParameter(StringDecoder.decode(""));
		if (key == null)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardToMain();
			return;
		}
		CacheFolder folder = AccountManager.getInstance().getFolder(key);
		if (folder == null) 
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardToMain();
			return;
		}
		
		// Files are rotated first and expired ones purged second. A newly rotated file is
		// therefore subject to the expiry purge in the same request.
		folder.rotateFiles();
		folder.purgeExpired();
		forwardToMain();
	}

	/**
	 * Builds ten login links for one folder, each pairing the folder name with its registry
	 * password and a different expiry. -1L is passed for the first, and the others run 1, 2, 3, 7,
	 * 14, 21, 30, 90 and 180 days from now. An unknown folder forwards without parameters.
	 */
	private void buildShareLinks() {
		String key = request.getParameter(StringDecoder.decode(""));
		
		CacheFolder folder = AccountManager.getInstance().getFolder(key);
		if (folder == null) 
		{
			forwardWithoutParams(StringDecoder.decode(""));
			return;
		}
		
		request.setAttribute(StringDecoder.decode(""), folder.getDisplayName());
		String pwd = UserRegistry.getInstance().getPassword(key);

		try
		{
			// The 1000L literal makes each product a long. The 180-day case is 1000*60*60*24*30*6
			// = 15,552,000,000 ms, which exceeds the int limit of 2,147,483,647, so int arithmetic
			// would wrap. Each call reads the clock separately, so the expiries can differ by a
			// few milliseconds.
			String l0 = LoginHandler.encodeToken(folder.getName(), pwd, -1L);
			String l1 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24));
			String l2 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 48));
			String l3 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 72));
			String l7 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 7));
			String l14 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 14));
			String l21 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 21));
			String l30 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30));
			String l90 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30 * 3));
			String l180 = LoginHandler.encodeToken(folder.getName(), pwd, System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 30 * 6));
			
			// Every link shares one prefix from AccessRouter.buildPrefix(true), so all ten differ
			// only in the token.
			String prefix = AccessRouter.buildPrefix(true) + StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), prefix + l0);
			request.setAttribute(StringDecoder.decode(""), prefix + l1);	
			request.setAttribute(StringDecoder.decode(""), prefix + l2);	
			request.setAttribute(StringDecoder.decode(""), prefix + l3);	
			request.setAttribute(StringDecoder.decode(""), prefix + l7);	
			request.setAttribute(StringDecoder.decode(""), prefix + l14);	
			request.setAttribute(StringDecoder.decode(""), prefix + l21);	
			request.setAttribute(StringDecoder.decode(""), prefix + l30);	
			request.setAttribute(StringDecoder.decode(""), prefix + l90);	
			request.setAttribute(StringDecoder.decode(""), prefix + l180);	
			
			redirectTo(StringDecoder.decode(""));
		}
		catch (VelroniaException ex)
		{
			LoggingFW.log(40000, this, ex.getMessage());
			forwardWithoutParams(StringDecoder.decode(""));
		}
	}

	/**
	 * Shows a user's recycle-bin items. The username comes from the request, or else from the
	 * session under SESSION_KEY. Without one, a message is shown on the main view; below level 3
	 * the user is redirected elsewhere.
	 */
	private void listEntries(int level) {
		final String SESSION_KEY = StringDecoder.decode("");
		String username = request.getParameter(StringDecoder.decode(""));
		if (username == null)
		{
			username = (String)request.getSession().getAttribute(SESSION_KEY);
		}
		if (username == null)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardToMain();
			return;
		}
		
		if (level < 3)
		{
			redirectTo(StringDecoder.decode(""));
			return;
		}
		
		storeString(StringDecoder.decode("") + username + StringDecoder.decode(""));
		storeTable(new String[][] {{ "", StringDecoder.decode("") }, 
								   { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, 
								   { StringDecoder.decode(""), StringDecoder.decode("") }});
		
		// Sort mode
		SortMode sortBy = 
			RecycleBin.getInstance().parseSortMode(request.getParameter(StringDecoder.decode("")));
		// Records are returned in the parsed sort mode and wrapped one by one in FileView, keeping
		// that order for the view.
		List files = RecycleBin.getInstance().listForUser(sortBy, username);

		
		List <FileView> fileViews = new ArrayList<>();
		Iterator itr = files.iterator();
		while (itr.hasNext())
		{
			FileRecord f = (FileRecord)itr.next();
			fileViews.add(new FileView(f));
		}
		
		request.setAttribute(StringDecoder.decode(""), fileViews);
		// Saving the username back to the session lets later requests, such as purgeItem's
		// re-render, omit the parameter.
		request.getSession().setAttribute(SESSION_KEY, username);
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Loading happens lazily, only when the folder list is empty, so an installation with no
	 * folders reloads on every request.
	 */
	private void ensureLoaded() {
		if (AccountManager.getInstance().getFolders().size() == 0)
		{
			AccountManager.getInstance().loadFolders(); 
		}
	}

	/**
	 * Integer.parseInt returns an int, so List.remove(int) removes by position, not by matching an
	 * object. For example, index "0" drops the first entry before saving.
	 */
	private void deleteItemAt() {
		String key = request.getParameter(StringDecoder.decode(""));
		String index = request.getParameter(StringDecoder.decode(""));
		try {
			CacheFolder folder = AccountManager.getInstance().getFolder(key);
			List list = folder.getEntries();
			list.remove(Integer.parseInt(index));
			AccountManager.getInstance().save();
			forwardToMain();
		} catch (Exception ex) {
			showError();
		}
	}

	/**
	 * When any account exists, the summary is cut short with one attribute and a redirect.
	 * Otherwise demo, expiry, license and Settings flags select the attributes for the fuller
	 * view.
	 */
	private void showSummary(int level) {
		if (AccountManager.getInstance().hasAccounts())
		{
			request.setAttribute(StringDecoder.decode(""), "");
			redirectTo(StringDecoder.decode(""));
			return;
		}
		boolean isDemo = System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		// Unlike the demo check, the expiry check uses equals, so its comparison is
		// case-sensitive.
		boolean expired = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), "");
		request.setAttribute(StringDecoder.decode(""), (!isDemo && LicenseLimits.getInstance().isEnterpriseLevel()) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), (LicenseLimits.getInstance().isEnterpriseLevel()) ? StringDecoder.decode("") : "");
		if (expired)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), "");
		}

		if (Settings.getInstance().getBoolean(""))
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Unlike applyPassword, this checks containsKey first: an existing key is set, and a new one
	 * is defined with the short argument 1. A null parameter changes nothing, but status is still
	 * shown.
	 */
	private void toggleLock(int level) {
		String pwd = request.getParameter(StringDecoder.decode(""));
		if (pwd != null)
		{
			try {
				if (Settings.getInstance().containsKey(""))
				{
					Settings.getInstance().set("", pwd);
				}
				else
				{
					Settings.getInstance().define("", pwd, (short) 1);
				}
				Settings.getInstance().save();
			} catch (InvalidInputException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
			}
		}
		showStatus(level);
		
	}

	/**
	 * Validates an account form, collecting every problem in one buffer instead of stopping at the
	 * first. When disable2FA is true, the blank-name, duplicate-folder and existing-accounts
	 * checks, the key resolution and the user-registry update are all skipped. Only the password
	 * policy applies in both modes.
	 */
	private void saveEntry(int level) {
		String originalKey = request.getParameter(StringDecoder.decode(""));
		String rawUsername = request.getParameter(StringDecoder.decode(""));
		String oldUsername = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter(FORM_FIELD_VALUE);
		String fileRef = request.getParameter(FORM_FIELD_NAME);
		String userKey = request.getParameter(StringDecoder.decode(""));
		boolean forceLogout = (request.getParameter(StringDecoder.decode("")) != null);
		int maxConnections = FileUtils.parseIntOr(request.getParameter(StringDecoder.decode("")), 0);
		if (fileRef == null || fileRef.trim().equals(""))
		{
			fileRef = StringDecoder.decode("");
		}
		// This parameter is dereferenced directly, so every form posted to this action has to
		// carry it.
		boolean disable2FA = request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		String hiddenEntry = request.getParameter(StringDecoder.decode(""));
		boolean liveSync = (request.getParameter("") != null && request.getParameter("").equals(""));

		boolean showMessage = false;
		StringBuffer error = new StringBuffer();
		if (originalKey == null)
		{
			error.append(StringDecoder.decode(""));
		}
		if (rawUsername == null)
		{
			error.append(StringDecoder.decode(""));
		}
		if (password == null)
		{
			error.append(StringDecoder.decode(""));
		}
		if (oldUsername == null)
		{
			oldUsername = rawUsername;
		}
		if (hiddenEntry == null)
		{
			hiddenEntry = "";
		}
		
		// The name may not be blank
		String privatePath = rawUsername.trim();
		// The name is compared after trimming, so leading or trailing spaces neither make a blank
		// name valid nor produce a different folder key.
		if (disable2FA == false && privatePath.equalsIgnoreCase(""))
		{
			error.append(StringDecoder.decode(""));
		}
		
		CacheFolder existingFolder = AccountManager.getInstance().getFolder(privatePath);

		if (disable2FA == false && existingFolder != null)
		{
			error.append(StringDecoder.decode(""));
		}
		
		// When the Settings value is non-blank, the user key from the form is replaced by one the
		// AccountManager resolves from the name.
		if (disable2FA == false && Settings.getInstance().getString("").trim().length() > 0)
		{
			userKey = AccountManager.getInstance().resolveKey(privatePath, true);
			LoggingFW.log(10000, "", StringDecoder.decode("") + userKey);
		}
		
		// Enforce password policy
		if ( !privatePath.equalsIgnoreCase(AccountManager.DEFAULT_ACCOUNT)) {
			PasswordPolicy pwdPolicy = new PasswordPolicy();
			String policyFailure = pwdPolicy.validate(password);
			if (policyFailure != null) {
				error.append(StringDecoder.decode("") + policyFailure + StringDecoder.decode("")); 
			}
		}
		
		// In this mode, the presence of any account is an error by itself.
		if (disable2FA == false && AccountManager.getInstance().hasAccounts())
		{
			error.append(StringDecoder.decode("") 
					+ "" + StringDecoder.decode(""));
		}
		
		if ((error.length() == 0) && (disable2FA == false))
		{
			if (privatePath.equalsIgnoreCase(AccountManager.DEFAULT_ACCOUNT))
			{
				// Default account gets a generated password
				password = FileUtils.generateRandomString(12);
			}
			// Remove any previous entry for the old name
			UserRegistry.getInstance().removeUser(oldUsername);
			// The old name is removed before the new user is added, so renaming does not leave two
			// registry users.
			var user = UserRegistry.getInstance().addUserWithLevel(privatePath, password, "", ROLE_USER);
			if (Settings.getInstance().getBoolean(""))
			{
				user.applyDefaults();
			}
			UserRegistry.getInstance().save();
		}

		// A missing hidden-entry parameter was turned into an empty string above, so it yields
		// matchingSpec 1.
		int matchingSpec = hiddenEntry.equals("") ? 1 : 0;
	
		String numDays;
		// validate and forward
		if (error.length() > 0)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") 
					+ error.toString() + StringDecoder.decode(""));
		}
		else
		{
			CacheFolder folder;
			// The message path is taken only when all three hold: disable2FA is set, the old
			// folder exists but is not selected, and live sync is requested.
			if (disable2FA && (folder = AccountManager.getInstance().getFolder(oldUsername)) != null
					&& !folder.isSelected() && liveSync)
			{
				showMessage = true;
			}

			// A non-empty day count selects the addUser overload that takes it; otherwise the
			// overload without it is used.
			if ((numDays = request.getParameter(StringDecoder.decode(""))) != null && numDays.length() > 0)
			{
				AccountManager.getInstance().addUser(originalKey, oldUsername, privatePath, password, "", numDays, 
						matchingSpec, userKey, fileRef, liveSync, forceLogout, maxConnections);
			}
			else
			{
				AccountManager.getInstance().addUser(originalKey, oldUsername, privatePath, password, "", 
						matchingSpec, userKey, fileRef, liveSync, forceLogout, maxConnections);
			}
		}
		
		// A particular value of this parameter sends the caller to the status view, even after a
		// validation error.
		if (request.getParameter(StringDecoder.decode("")) != null)
		{
			if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")))
			{
				showStatus(level);
				return;
			}
		}
		if (showMessage)
		{
			forwardWithMessage(oldUsername);
		}
		else
		{
			// Only a successful save redirects. On error the request is forwarded, because a
			// redirect would drop the error attribute set above.
			redirectOrForward(error.length() == 0 ? true : false);
		}
	}
	
	/**
	 * The expiry length is read in minutes from a system property with a default. For example, 15
	 * minutes gives now plus 900,000 ms. An unknown key changes nothing.
	 */
	private void setExpiry(boolean setToNowToCancel) {
		String key = request.getParameter(StringDecoder.decode(""));
		AuthEntry f = TwoFactorManager.getInstance().getEntry(key);
		if (f != null)
		{
			int minutes = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
			if (setToNowToCancel)
			{
				f.setExpiry(0L);
			}
			else
			{
				f.setExpiry(System.currentTimeMillis() + (60000L * minutes));
			}
		}
		forwardToMain();
	}

	/**
	 * The index parameter is passed to findEntry as an entry identifier, not used as a list
	 * position. Each flag is true whenever its parameter is present, whatever its value.
	 */
	private void updateFlags() {
		String key = request.getParameter(StringDecoder.decode(""));
		String index = request.getParameter(StringDecoder.decode(""));
		
		if (key != null && index != null)
		{
			CacheEntry2 f = AccountManager.getInstance().findEntry(index, (CacheFolder) null);
			CacheFolder folder = AccountManager.getInstance().getFolder(key);
			if (f != null && folder != null)
			{
				boolean enabled = (request.getParameter(StringDecoder.decode("")) != null) ? true : false;
				boolean pinned = (request.getParameter("") != null) ? true : false;
				boolean archived = (request.getParameter("") != null) ? true : false;
				boolean locked = (request.getParameter(StringDecoder.decode("")) != null) ? true : false; 
				boolean hidden = (request.getParameter(StringDecoder.decode("")) != null) ? true : false;
				boolean readOnly = (request.getParameter(StringDecoder.decode("")) != null) ? true : false;
				boolean shared = (request.getParameter(StringDecoder.decode("")) != null) ? true : false;
				boolean favorite = (request.getParameter(StringDecoder.decode("")) != null) ? true : false;

				folder.updateEntry(f, enabled, pinned, archived, locked, hidden, readOnly, shared, favorite);
				AccountManager.getInstance().save();
				forwardToMain();
				return;
			}
			// A missing entry and a missing folder are logged separately, so both can appear for
			// one request.
			if (f == null)
			{
				LoggingFW.log(20000, this, StringDecoder.decode("") + index);
			}
			if (folder == null)
			{
				LoggingFW.log(20000, this, StringDecoder.decode("") + key);
			}
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forwardToMain();
			return;
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		forwardToMain();
	}

	/**
	 * The store is saved only when the count is positive.
	 */
	private void reportCount() {
		int cnt = AccountManager.getInstance().countReports();
		if (cnt > 0)
		{
			AccountManager.getInstance().save();
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + cnt + StringDecoder.decode(""));
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		forwardToMain();
	}

	/**
	 * With redirect true and a successful sendRedirect, the method returns at once. If
	 * sendRedirect throws, the error is logged and the method falls through to the forward path,
	 * so the user still gets a page.
	 */
	private void redirectOrForward(boolean redirect) {
		if (redirect)
		{
			try {
				response.sendRedirect(StringDecoder.decode(""));
				return;
			} catch (IOException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
		List folders = AccountManager.getInstance().getFolders();
		request.setAttribute("", folders);
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Recomputes the cached size of one folder, when it exists, and then shows the status view.
	 */
	private void flushEntry(int level) {
		String key = request.getParameter(StringDecoder.decode(""));
		CacheFolder folder = AccountManager.getInstance().getFolder(key);
		if (folder != null)
		{
			folder.refreshSize();
		}
		showStatus(level);
	}

	

}
