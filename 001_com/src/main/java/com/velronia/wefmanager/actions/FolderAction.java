package com.velronia.wefmanager.actions;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.branding.FileView;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.cache.CacheEntry2;
import com.velronia.wefmanager.license2.ScanLogWriter;
import com.velronia.wefmanager.recycle.FileRecord;
import com.velronia.wefmanager.recycle.RecycleBin;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import unnamed.StringDecoder;

public class FolderAction extends BaseDiagnosticServlet 
{
	public FolderAction()
	{
		super();
	}
	
	private void saveFolder() 
	{
		String folderName		= request.getParameter("");
		String folderPath  		= request.getParameter(StringDecoder.decode(""));
		boolean hidden 			= request.getParameter("") 	!= null && request.getParameter("").equals("");
		boolean archived 		= request.getParameter(StringDecoder.decode("")) 	!= null && request.getParameter(StringDecoder.decode("")).equals("");

		// Check folder name
		if (folderName == null  || folderName.trim().length() == 0)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareView();
			return;
		}

		// Check folder path
		if (folderPath == null  || folderPath.trim().length() == 0)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareView();
			return;
		}

		folderName 	= folderName.trim();
		folderPath 	= folderPath.trim();
		CacheEntry2 entry 	= AccountManager.getInstance().findEntry(folderName);
		File directory 		= new File(folderPath);
		String msg			= "";

		if (!directory.exists())
		{
			Logger2.log(20000, this, StringDecoder.decode("") 
			+ folderName 
			+ StringDecoder.decode("") 
			+ folderPath);

			boolean b = directory.mkdirs();
			if (!b)
			{
				Logger2.log(40000, this, StringDecoder.decode("") + folderPath);
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + folderPath + StringDecoder.decode(""));
				prepareView();
				return;
			}
			else
				msg = StringDecoder.decode("") + folderPath + StringDecoder.decode("");
		}

		if (entry == null)
			AccountManager.getInstance().addEntry(folderName, folderPath, request.getParameter("") != null, request.getParameter("") != null, hidden, archived);
		else
		{
			entry.setPath(folderPath);
			entry.setEnabled(request.getParameter("") != null);
			entry.setDirectory(request.getParameter("") != null);			
			entry.setHidden(hidden);
			entry.setArchived(archived);
		}

		if (AccountManager.getInstance().save())
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + msg);
		}

		prepareView();
		return;

	}

	private void prepareView()
	{
		request.setAttribute(StringDecoder.decode(""), AccountManager.getInstance().getStatus());		

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 

		if (LicenseLimits.getInstance().isEnterpriseLevel())
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));				
		}

		if (Settings.getInstance().getBoolean(""))
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
		}

		if (LicenseLimits.getInstance().getLevel() >= 3)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));				
		}

		if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")))
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		else
			request.setAttribute(StringDecoder.decode(""), "");
		redirectTo(StringDecoder.decode(""));
	}

	@Override
	public boolean process()
	{
		super.process();
		
		String action = request.getParameter(StringDecoder.decode(""));
		// Set screen title
		storeString(StringDecoder.decode(""));

		// Set Menu Items
		storeTable(new String[][]{{"",	StringDecoder.decode("")},
			{StringDecoder.decode(""),	StringDecoder.decode("")}});

		if (action != null && action.equals(StringDecoder.decode("")))
			saveFolder();
		else if (action != null && action.equals(StringDecoder.decode("")))
			removeFolder();
		else if (action != null && action.equals(StringDecoder.decode("")))
				purgeFolder();
		else if (action != null && action.equals(StringDecoder.decode("")))
			showFolderDetails();
		else if (action != null && action.equals(StringDecoder.decode("")))
			updateFolder();
		else if (action != null && action.equals(StringDecoder.decode("")))
			listEntries();
		else if (action != null && action.equals(StringDecoder.decode("")))
			removeEntry();
		else if (action != null && action.equals(StringDecoder.decode("")))
			disableFolder();
		else 
			prepareView();

		return true;
	}

	/**
	 * Removes a specific item and shows the folder's entries again.
	 */
	private void removeEntry() 
	{
		String entryId = request.getParameter(StringDecoder.decode(""));
		FileRecord fr = RecycleBin.getInstance().getItem(entryId);
		RecycleBin.getInstance().removeItem(fr);

		listEntries();
	}

	/**
	 * Updates the folder settings (not the files)
	 */
	private void updateFolder() 
	{
		String folderId 		= request.getParameter(StringDecoder.decode(""));				
		String folderPath 		= request.getParameter(StringDecoder.decode(""));
		String keyFile			= request.getParameter(StringDecoder.decode(""));		
		boolean hidden  		= request.getParameter(StringDecoder.decode("")) 		!= null;
		boolean archived  		= request.getParameter(StringDecoder.decode("")) 		!= null;
		CacheEntry2 entry 		= AccountManager.getInstance().findEntry(folderId);

		if (entry == null){
			prepareView();
			return;
		}

		entry.setPath(folderPath);
		entry.setHidden(hidden);
		entry.setArchived(archived);

		if (keyFile != null && keyFile.length() > 0 && FileUtils.sizeOf(keyFile) > 0L)
		{
			if (hasMinimumRecords())
				entry.setSource(keyFile);
			else
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else
		{
			entry.setSource(null);
		}

		entry.refresh(true);
		AccountManager.getInstance().save();			

		prepareView();
	}

	/**
	 * Lists the files that came from a folder.
	 */
	private void listEntries()
	{
		String key 		= StringDecoder.decode("");
		String folderId = request.getParameter(StringDecoder.decode(""));

		// Fall back to the folder id remembered in the session
		if (folderId == null)
			folderId = (String)request.getSession().getAttribute(key);

		if (folderId == null)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareView();
			return;
		}

		// Requires a license level of at least 3
		if (LicenseLimits.getInstance().getLevel() < 3)
		{
			redirectTo(StringDecoder.decode(""));
			return;
		}

		storeString(StringDecoder.decode("") + folderId + StringDecoder.decode(""));
		storeTable(new String[][]{{"", 			StringDecoder.decode("")},
			{StringDecoder.decode(""),	response.encodeURL(StringDecoder.decode(""))},
			{StringDecoder.decode(""), 	StringDecoder.decode("")}});

		String index 	= request.getParameter(StringDecoder.decode(""));
		SortMode sm 	= RecycleBin.getInstance().parseSortMode(index);		
		List<FileRecord> frs = RecycleBin.getInstance().listByOrigin(sm, folderId);
		List<FileView> fvs 	= new ArrayList<FileView>();
		Iterator<FileRecord> it = frs.iterator();
		while (it.hasNext())
		{
			FileRecord fr = (FileRecord)it.next();
			fvs.add(new FileView(fr));
		}

		request.setAttribute(StringDecoder.decode(""), fvs);	
		request.getSession().setAttribute(key, folderId);
		redirectTo(StringDecoder.decode(""));
	}

	/**
	 * Purges the files from a folder
	 */
	private void purgeFolder()
	{
		String id = request.getParameter(StringDecoder.decode(""));
		if (id == null)
		{			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareView();
			return;
		}

		CacheEntry2 ce =  AccountManager.getInstance().findEntry(id);
		if (ce != null && ce.isHidden())
		{
			new ScanLogWriter(true).scanAsync(new File(ce.getPath()), true);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + Settings.getInstance().getString("") + StringDecoder.decode("") );
		}
		prepareView();
	}

	/**
	 * Removes the folder as a monitor
	 */
	private void removeFolder()
	{
		String id = request.getParameter(StringDecoder.decode(""));
		if (id == null || id.trim().length() == 0)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareView();
			return;
		}

		AccountManager.getInstance().remove(id);			
		AccountManager.getInstance().save();			
		prepareView();
	}

	/**
	 * Disables the folder.
	 */
	private void disableFolder()
	{		
		String id = request.getParameter(StringDecoder.decode(""));
		CacheEntry2 entry = AccountManager.getInstance().findEntry(id);

		if (entry == null)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			prepareView();
			return;
		}
		else
		{
			entry.refresh(false);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		prepareView();
	}

	/**
	 * Shows detail of a folder
	 */
	private void showFolderDetails()
	{
		String exhibit  			= request.getParameter(StringDecoder.decode(""));		
		CacheEntry2 ce	 	= AccountManager.getInstance().findEntry(exhibit);

		if (ce ==  null)
		{
			prepareView();			
			return;
		}
		else
		{
			request.setAttribute(StringDecoder.decode(""), exhibit);
			request.setAttribute(StringDecoder.decode(""), ce.getPath());	
			request.setAttribute(StringDecoder.decode(""), 		ce.getSource() == null ? "" : ce.getSource());	
			request.setAttribute(StringDecoder.decode(""), 	ce.isHidden() 	? StringDecoder.decode("") : "");	
			request.setAttribute(StringDecoder.decode(""), 	ce.isArchived() ? StringDecoder.decode("") : "");	
			redirectTo(StringDecoder.decode(""));
		}		
	}
}
